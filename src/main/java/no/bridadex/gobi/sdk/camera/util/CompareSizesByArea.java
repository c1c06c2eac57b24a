package no.bridadex.gobi.sdk.camera.util;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by their area (width times height).
 */
public class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        // Long products, so large sizes cannot overflow.
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}
