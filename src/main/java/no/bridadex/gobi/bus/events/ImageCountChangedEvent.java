package no.bridadex.gobi.bus.events;

/**
 * The number of images of a story has changed.
 */
public class ImageCountChangedEvent {
}
