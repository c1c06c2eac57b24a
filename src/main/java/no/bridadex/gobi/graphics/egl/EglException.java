/*
 * Unchecked exception for EGL failures, so callers need not declare or catch it.
 */
package no.bridadex.gobi.graphics.egl;

public class EglException extends RuntimeException {
    public EglException() {
    }

    public EglException(String msg) {
        super(msg);
    }
}
