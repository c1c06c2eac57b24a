package logging.log;

import timber.log.Timber;

/** Replacement for the logger that LayeredPager and LoginFaceCallback import: hands on to Timber. */
public final class Logger {

    private Logger() {
    }

    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }
}
