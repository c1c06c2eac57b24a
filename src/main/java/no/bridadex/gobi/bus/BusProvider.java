package no.bridadex.gobi.bus;

import com.d.a.b_2;
import com.d.a.i;

public final class BusProvider {
    public interface EventBus {
        void register(Object subscriber);
        void unregister(Object subscriber);
        void post(Object event);
    }

    /**
     * Both wrappers are created once with the class. Every call to a getter returns the same
     * shared instance.
     */
    final static private BusWrapper mainBus = new BusWrapper(new b_2(i.b));
    final static private BusWrapper backgroundBus = new BusWrapper(new b_2(i.a));


    static public EventBus getMainBus() {
        return mainBus;
    }

    static public EventBus getBackgroundBus() {
        return backgroundBus;
    }
}
