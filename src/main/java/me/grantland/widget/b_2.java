/*
 * Each AutofitTextView index constant is a position in the array below, so the constants and the
 * array must change together.
 */
package me.grantland.widget;

public final class b_2 {

    public static final class a_2 {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int[] AutofitTextView = {2130968981, 2130969012, 2130969050};
    }
}
