package no.bridadex.gobi.bus;

/**
 * A notification count shown for one tab of the main screen.
 */
public class TabNotificationUpdatedEvent {
    public final int tab;
    private final int count;

    public TabNotificationUpdatedEvent(int count, int tab) {
        this.count = count;
        this.tab = tab;
    }

    public int getCount() {
        return count;
    }
}
