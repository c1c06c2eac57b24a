package no.bridadex.gobi.util;

import android.util.Base64;

public final class StringUtils {
    /**
     * Makes sure we don't end in the middle of a surrogate.
     */
    public static String substringSafe(String msg, int start, int end) {
        // start must be less than end, or the empty substring makes charAt(-1) throw. The result
        // may be one char longer than end - start.
        String sub = msg.substring(start, end);
        if (Character.isHighSurrogate(sub.charAt(sub.length() - 1))) {
            return msg.substring(start, end + 1);
        }
        return sub;
    }

    /**
     * Removes known emoji color modifiers, such as skin tones
     * @param message text to strip
     * @return the text without skin tone modifiers
     */
    public static String stripSkinTones(String message) {
        StringBuilder strBuilder = new StringBuilder(message);
        // Walks backwards so deletions do not shift indices still to be visited.
        for (int i = strBuilder.length() - 1; i >= 0; i--) {
            // At a high surrogate this gives the full code point, and at a low surrogate only that
            // unit. So a match happens only at the high half, at index i.
            int letter = strBuilder.codePointAt(i);
            // Skin tones
            if (letter == 127995 || letter == 127996 || letter == 127997 || letter == 127998 || letter == 127999) {
                // We need to delete one more char because the skin tone values are surrogate pairs
                strBuilder.deleteCharAt(i);
                strBuilder.deleteCharAt(i);
            }
        }
        return strBuilder.toString();
    }

    public static String base64Encode(String s) {
        // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP leaves out line breaks.
        // Padding '=' is kept.
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE |  Base64.NO_WRAP);
    }
}
