package no.bridadex.gobi.bus.events;

/**
 * The stories stored on the device have changed.
 */
public class LocalStoriesChangedEvent {
}
