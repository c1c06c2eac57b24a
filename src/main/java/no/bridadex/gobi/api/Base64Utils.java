/*
 * Encodes a string with the static encoder and adds the prefix "B64-" to the result.
 */
package no.bridadex.gobi.api;

import no.bridadex.gobi.util.encoding.Base64Encoder;
import no.bridadex.gobi.util.encoding.StringEncoder;

public class Base64Utils {
    static StringEncoder encoder = new Base64Encoder();

    public static String encodeWithPrefix(String value) {
        // Null is rejected with IllegalArgumentException before it reaches the encoder.
        if (value == null) {
            throw new IllegalArgumentException("Data can not be null");
        }

        return "B64-" + encoder.encode(value);
    }

}
