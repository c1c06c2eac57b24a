/*
 * Turns a string into single-line Base64 text. Null is rejected with IllegalArgumentException, the
 * bytes come from the platform default charset, and NO_WRAP leaves out line breaks.
 */
package no.bridadex.gobi.util.encoding;

import android.util.Base64;

/**
 * Encodes strings to Base-64
 */
public class Base64Encoder implements StringEncoder {

    public Base64Encoder() {
    }

    @Override
    public String encode(String data) {
        if(data == null) {
            throw new IllegalArgumentException("Can not encode null");
        }

        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
    }


}
