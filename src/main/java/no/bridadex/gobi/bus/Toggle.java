package no.bridadex.gobi.bus;

/**
 * An event carrying an on/off state.
 */
public class Toggle {
    /**
     * Mutable, so a subscriber changing enabled alters the instance every other receiver sees.
     */
    public boolean enabled;
}
