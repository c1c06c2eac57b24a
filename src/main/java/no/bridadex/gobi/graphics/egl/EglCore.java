package no.bridadex.gobi.graphics.egl;

import android.opengl.EGL14;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import timber.log.Timber;

/**
 * A low-level abstraction of the Android Egl (EGL10)
 */
public final class EglCore {

    /*
    The underlying EGL api
     */
    public final EGL10 egl;

    private EglConfigWrapper config;
    private EGLDisplay display;
    private EGLContext context;


    public static EglCore create() throws EglException {
        EGL10 eglApi = (EGL10) EGLContext.getEGL();

        // In order to check for errors:
        EglCore eglWrapper = new EglCore(eglApi);

        // The core exists before the display so checkEglError can be used on failure.
        EGLDisplay display = eglApi.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // checkEglError throws only when EGL has set an error code.
        if (display == EGL10.EGL_NO_DISPLAY) {
            EglUtils.checkEglError("Failed to get display", eglWrapper);
        }

        // Initialize the version.
        if (!eglApi.eglInitialize(display, null)) {
            EglUtils.checkEglError("Failed to initialize", eglWrapper);
        }

        // The display is stored only after initialization has passed its check.
        eglWrapper.display = display;

        return eglWrapper;
    }

    /**
     * A private constructor. Instances shall only be created using the {@link EglCore#create} factory method.
     *
     * @param eglApi the underlying EGL api to use
     */
    private EglCore(EGL10 eglApi) {
        this.egl = eglApi;
    }

    public EGLDisplay getDisplay() {
        return display;
    }

    public EGLContext getContext() {
        return context;
    }

    public void createContext(EglConfigWrapper config) throws EglException {
        // Requests an OpenGL ES 2 context, matching the ES2 renderable type chosen in
        // EglConfigWrapper.
        int[] ctxAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        EGLContext eglContext = this.egl.eglCreateContext(this.display, config.config, EGL10.EGL_NO_CONTEXT, ctxAttribs);

        // Quite a dirty way to check for errors.
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            String errMsg = String.format(
                    Locale.ENGLISH,
                    "Failed to create context using config id %d and client version %d:",
                    config.getConfigId(),
                    ctxAttribs[1]
            );
            EglUtils.checkEglError(errMsg, this);
        }

        // Query which client version the created context got
        int[] returnedClientVersion = new int[1];
        // The granted version is only reported, not compared with the requested 2.
        this.egl.eglQueryContext(this.display, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, returnedClientVersion);
        Timber.i("EglContext created. Context client version %d", returnedClientVersion[0]);

        this.context = eglContext;
        this.config = config;
    }

    // Close the Egl10 object
    public void release() {
        // EglWindowSurface.release reads getDisplay, so release surfaces before this while the
        // display is still set; afterwards every getter returns null.
        egl.eglDestroyContext(this.display, this.context);
        egl.eglTerminate(this.display);
        Timber.i("Egl cleaned up");

        this.config = null;
        this.context = null;
        this.display = null;
    }
}
