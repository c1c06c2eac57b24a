package no.bridadex.gobi.graphics.opengl.shader;

/**
 * A uniform a render loop keeps up to date: bound to the program once, then updated each pass.
 */
public interface ShaderUniform extends Updater {

    /**
     * Looks up the uniform's location in the program, which must be in use.
     */
    void bind(ShaderProgram program);

    @Override
    default void init(ShaderProgram program) {
        bind(program);
    }
}
