package no.bridadex.gobi.util.init;

import android.content.Context;

/**
 * Application start-up hook.
 */
public class AppInit {

    /**
     * Currently performs no initialization.
     *
     * @param application The application context.
     */
    public static void init(Context application) {
    }
}
