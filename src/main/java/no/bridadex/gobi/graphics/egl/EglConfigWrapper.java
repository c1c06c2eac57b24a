package no.bridadex.gobi.graphics.egl;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import timber.log.Timber;

/**
 * Represents a mid-level abstraction around an {@link EGLConfig}
 */
public final class EglConfigWrapper {

    private final EglCore egl;
    public final EGLConfig config;
    private final int configId;

    /**
     * <p>Chooses a preferred {@link EGLConfig}</p>
     * <p/>
     * <p>Basic utility function for choosing an {@link EGLConfig}</p>
     */
    public static EglConfigWrapper choose(EglCore egl) throws EglException {

        // Pairs of attribute and value ended by EGL_NONE; 8 + 8 + 8 bits per channel gives the
        // 24-bit buffer size.
        int[] attribList = new int[]{
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                // No alpha, 8 bits per color component
                EGL14.EGL_ALPHA_SIZE, 0,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                // 24 bits color buffer
                EGL14.EGL_BUFFER_SIZE, 24,
                // Don't need depth or stencil buffer
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                // Terminate attribute list with = NONE
                EGL14.EGL_NONE};

        // Single-element out-parameter that EGL fills with the number of matching configs.
        int[] nConfigs = new int[1];

        EGL10 eglApi = egl.egl;
        EGLDisplay eglDisplay = egl.getDisplay();

        // get number of configs that meet specifications
        if (!eglApi.eglChooseConfig(eglDisplay, attribList, null, 0, nConfigs)) {
            // Throws only if EGL reports an error code; otherwise execution continues with the
            // count as returned.
            EglUtils.checkEglError("Failed to get EGLConfigs", egl);
        }

        // Get the count of fitting EGLConfigs
        int numConfigs = nConfigs[0];

        // Throws before allocating, because with a zero-length array configs[0] would fail.
        if (numConfigs == 0) {
            Timber.w("Number of suited EglConfigs is 0!");
            throw new EglException("No EGLConfig is suited");
        } else {
            Timber.i("Found %d EglConfigs", numConfigs);
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];

        //get the actual EGLConfigs and check for any errors
        if (!eglApi.eglChooseConfig(eglDisplay, attribList, configs, configs.length, nConfigs)) {
            EglUtils.checkEglError("Failed to get EGLConfigs", egl);
        }

        // choose the first as they should come in priority order
        EGLConfig chosenConfig = configs[0];

        // Covers the case where EGL fills fewer entries than it counted.
        if (chosenConfig == null) {
            throw new EglException("EGLConfig not initialized!");
        }

        int[] idHolder = new int[1];
        // This method writes into the idHolder pointer.
        eglApi.eglGetConfigAttrib(eglDisplay, chosenConfig, EGL10.EGL_CONFIG_ID, idHolder);
        int configId = idHolder[0];

        return new EglConfigWrapper(chosenConfig, egl);
    }

    /**
     * Wraps an {@link EGLConfig} and reads its config id
     *
     * @param config     The config to wrap
     * @param eglWrapper The EglCore the config belongs to
     */
    public EglConfigWrapper(EGLConfig config, EglCore eglWrapper) {
        this.config = config;
        this.egl = eglWrapper;

        final int[] holder = new int[1];
        // The holder starts at 0, and that value remains if EGL writes nothing.
        eglWrapper.egl.eglGetConfigAttrib(eglWrapper.getDisplay(), config, EGL14.EGL_CONFIG_ID, holder);
        configId = holder[0];
    }

    /**
     * Returns the EGL_CONFIG_ID of the wrapped config
     */
    public int getConfigId() {
        return configId;
    }

}
