package no.bridadex.gobi.util.encoding;

/**
 * Base64Encoder, one implementation, throws IllegalArgumentException on null input.
 */
public interface StringEncoder {

    /**
     * Encodes a string to the configured format
     */
    String encode(String data);
}
