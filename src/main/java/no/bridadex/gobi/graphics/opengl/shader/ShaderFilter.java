package no.bridadex.gobi.graphics.opengl.shader;

/**
 * A program source built by a filter from its fragment and vertex shaders.
 */
public abstract class ShaderFilter extends ProgramSource {

    protected ShaderFilter(ShaderSource fragment, ShaderSource vertex) {
        super(fragment, vertex);
    }
}
