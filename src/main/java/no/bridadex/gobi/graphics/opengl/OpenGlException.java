package no.bridadex.gobi.graphics.opengl;

/**
 * Unchecked, so GL helpers can throw it without declaring it.
 */
public class OpenGlException extends RuntimeException {

    public OpenGlException() {
    }

    public OpenGlException(String message) {
        super(message);
    }

}
