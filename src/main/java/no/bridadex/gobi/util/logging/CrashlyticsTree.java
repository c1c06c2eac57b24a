/*
 * Timber tree that sends any priority except verbose, debug and info to Crashlytics, setting
 * priority, tag and message as custom keys before logging an exception.
 */
package no.bridadex.gobi.util.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import timber.log.Timber;

public final class CrashlyticsTree extends Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Verbose, debug and info messages are not reported.
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO)
            return;

        Crashlytics.setInt("priority", priority);
        Crashlytics.setString("tag", tag);
        Crashlytics.setString("message", message);

        // Without a throwable, a StackTrimmedException carries the message so the report's stack
        // starts at the code that logged.
        if (t == null) Crashlytics.logException(new StackTrimmedException(message));
        else Crashlytics.logException(t);
    }
}
