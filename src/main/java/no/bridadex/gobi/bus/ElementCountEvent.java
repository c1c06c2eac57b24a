package no.bridadex.gobi.bus;

/**
 * The number of elements waiting under a tab. It is a tab notification, so subscribers of
 * {@link TabNotificationUpdatedEvent} receive it.
 */
public class ElementCountEvent extends TabNotificationUpdatedEvent {
    public ElementCountEvent(int total, int tab) {
        super(total, tab);
    }
}
