package no.bridadex.gobi.sdk.camera2;

import android.content.res.Resources;

import timber.log.Timber;

/**
 * Helper to detect if screen ratio is high
 */
public class ScreenUtils {

    /*ratio of height vs width of the screen*/
    private static float measureScreenRatio() {
        // The cast makes the division floating point. Integer division would give 2340/1080 = 2
        // instead of about 2.17.
        float ratio = (float)
                Resources.getSystem().getDisplayMetrics().heightPixels /
                        Resources.getSystem().getDisplayMetrics().widthPixels;
        Timber.d("Screen ratio %s", ratio);
        return ratio;
    }

    /**
     * Example: 2340x1080 gives about 2.17 and is tall, while 1920x1080 gives about 1.78 and is
     * not.
     */
    public static boolean isTallScreen() {
        return measureScreenRatio() > 1.85f;
    }
}
