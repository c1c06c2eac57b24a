package no.bridadex.gobi.graphics.egl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import timber.log.Timber;
import net.jcip.annotations.NotThreadSafe;

/**
 * An EGL window surface created through an {@link EglCore}.
 */
@NotThreadSafe
public final class EglWindowSurface {

    private EglCore eglWrapper;
    public final EGLSurface surface;

    /**
     * Creates a new {@see EGL14.EGL_WINDOW_BIT} surface
     *
     * @param eglWrapper The core of this container
     * @param textureView The SurfaceTexture to render into
     *
     * @throws EglException if the surface could not be created
     */
    public static EglWindowSurface create(EglCore eglWrapper, EglConfigWrapper eglConfig, SurfaceTexture textureView) throws EglException {
        // Empty attribute list holding only the EGL_NONE terminator.
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };

        EGLSurface surface = eglWrapper.egl.eglCreateWindowSurface(eglWrapper.getDisplay(), eglConfig.config, textureView, surfaceAttribs);
        // Checks both the EGL sentinel and null before asking EGL for an error code.
        if (surface == EGL10.EGL_NO_SURFACE || surface == null) {
            EglUtils.checkEglError("Failed to initialize surface", eglWrapper);
        }

        Timber.i("EglSurface of type Window created");

        return new EglWindowSurface(surface, eglWrapper);
    }

    /**
     * Private primary constructor
     *
     * @param surface    The opaque {@link EGLSurface} which we wrap
     * @param eglWrapper The parent
     */
    private EglWindowSurface(EGLSurface surface, EglCore eglWrapper) {
        this.surface = surface;
        this.eglWrapper = eglWrapper;
    }

    /**
     * Performs the buffer swap
     *
     */
    public void swapBuffers() {
        this.eglWrapper.egl.eglSwapBuffers(this.eglWrapper.getDisplay(), this.surface);
    }

    /**
     * Sets this a the current EGLSurface and checks for errors.
     *
     */
    public void makeCurrent() throws EglException {
        // Binds this surface for both draw and read with the core's context; createContext must
        // have run first, or the context is null.
        boolean success = this.eglWrapper.egl.eglMakeCurrent(
                this.eglWrapper.getDisplay(),
                this.surface,
                this.surface,
                this.eglWrapper.getContext()
        );
        if (!success) {
            EglUtils.checkEglError("Failed to set surface as current", eglWrapper);
        }
        Timber.i("EglSurface successfully made current");
    }

    /**
     * Destroys and cleans up.
     */
    public void release() {
        EGL10 egl = this.eglWrapper.egl;
        EGLDisplay dpy = this.eglWrapper.getDisplay();

        // Unbinds first if this surface is current on this thread, so it isn't destroyed while
        // bound.
        if (egl.eglGetCurrentSurface(EGL14.EGL_DRAW) == surface) {
            egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }

        egl.eglDestroySurface(dpy, surface);
        // After this, any further call on this object throws NullPointerException, so release only
        // once.
        this.eglWrapper = null;
    }
}
