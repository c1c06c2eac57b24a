package no.bridadex.gobi.bus.events;

/**
 * The number of uploads that failed.
 */
public class FailedUploadCountEvent {
    private final int count;

    public FailedUploadCountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
