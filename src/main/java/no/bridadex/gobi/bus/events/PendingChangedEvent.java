package no.bridadex.gobi.bus.events;

/**
 * The number of pending items of one story has changed.
 */
public class PendingChangedEvent {
    private final String storyName;
    private final int count;

    public PendingChangedEvent(String storyName, int count) {
        this.storyName = storyName;
        this.count = count;
    }

    public String getStoryName() {
        return storyName;
    }

    public int getCount() {
        return count;
    }
}
