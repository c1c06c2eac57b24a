package logging.core;

import timber.log.Timber;

/** Replacement for the logger that the sticker code imports: hands on to Timber. */
public final class Logger {

    private Logger() {
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void e(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }
}
