package d.a;

import timber.log.Timber;

/**
 * Stand-in: the short name under which the app calls Timber (timber.log.Timber 4.7.1), kept
 * because about 540 lines call it. Each member hands on to Timber: a = v (a lone String = tag),
 * b = d, c = i, d = w, e = e.
 */
public final class a_2 {

    private a_2() {
    }

    /** Timber.Tree under its short name: subclasses implement a(..), Timber's log(..). */
    public abstract static class a_3 extends Timber.Tree {

        @Override
        protected final void log(int priority, String tag, String message, Throwable t) {
            a(priority, tag, message, t);
        }

        protected abstract void a(int priority, String tag, String message, Throwable t);
    }

    public static Timber.Tree a(String tag) {
        return Timber.tag(tag);
    }

    public static void a(String message, Object... args) {
        Timber.v(message, args);
    }

    public static void a(Throwable t, String message, Object... args) {
        Timber.v(t, message, args);
    }

    public static void a(Throwable t) {
        Timber.v(t);
    }

    public static void b(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void b(Throwable t, String message, Object... args) {
        Timber.d(t, message, args);
    }

    public static void b(Throwable t) {
        Timber.d(t);
    }

    public static void c(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void c(Throwable t, String message, Object... args) {
        Timber.i(t, message, args);
    }

    public static void d(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        Timber.w(t, message, args);
    }

    public static void e(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }
}
