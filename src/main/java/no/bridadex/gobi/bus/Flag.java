package no.bridadex.gobi.bus;

/**
 * An event holding a fixed boolean value.
 */
public class Flag {
    /**
     * Final, so one instance can be posted repeatedly or shared without changing.
     */
    public final boolean value;

    public Flag(boolean value) {
        this.value = value;
    }
}
