package no.bridadex.gobi.util;

import android.graphics.Bitmap;

/**
 * Scales a bitmap if it's wider than a given width
 */
public class BitmapScaler {
    /**
     * Only the source's width is checked. The caller picks newWidth and newHeight, so keeping the
     * aspect ratio is up to the caller.
     */
    public static Bitmap scaleIfWider(int width, Bitmap source, int newWidth, int newHeight) {
        if (source != null && source.getWidth() > width) {
            return Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
        }
        // A null source, or one no wider than width, is returned as the same instance.
        return source;
    }
}
