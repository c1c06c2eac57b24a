package no.bridadex.gobi.graphics.opengl.shader;

/**
 * Render-loop hook: init gets the active program once, and update returning true forces a redraw.
 */
public interface Updater {

    public void init(ShaderProgram p);

    public boolean update();

}
