/*
 * Reads and clears the pending EGL error; if it is not EGL_SUCCESS, throws EglException with the
 * message, the code and its readable name, otherwise returns quietly.
 */
package no.bridadex.gobi.graphics.egl;

import android.opengl.EGL14;
import android.opengl.GLUtils;

import java.util.Locale;

public class EglUtils {

    public static void checkEglError(String msg, EglCore eglWrapper) throws EglException {
        int error = eglWrapper.egl.eglGetError();

        if (error != EGL14.EGL_SUCCESS) {
            String errMsg = String.format(
                    Locale.ENGLISH,
                    "%s. Error: %d (%s)", msg, error, GLUtils.getEGLErrorString(error));
            throw new EglException(errMsg);
        }
    }
}
