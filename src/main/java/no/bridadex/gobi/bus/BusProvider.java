/*
 * Provides two shared Otto buses behind a small EventBus interface, each wrapped so that every
 * post and registration is logged before it is forwarded.
 */
package no.bridadex.gobi.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {
    public interface EventBus {
        void register(Object subscriber);
        void unregister(Object subscriber);
        void post(Object event);
    }

    /**
     * The main bus uses ThreadEnforcer.MAIN, so Otto rejects calls made off the main thread; the
     * background bus accepts calls from any thread.
     */
    final static private BusWrapper mainBus = new BusWrapper(new Bus(ThreadEnforcer.MAIN));
    final static private BusWrapper backgroundBus = new BusWrapper(new Bus(ThreadEnforcer.ANY));


    static public EventBus getMainBus() {
        return mainBus;
    }

    static public EventBus getBackgroundBus() {
        return backgroundBus;
    }
}
