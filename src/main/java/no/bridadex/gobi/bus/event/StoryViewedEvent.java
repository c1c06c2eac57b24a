package no.bridadex.gobi.bus.event;

import no.bridadex.gobi.bus.events.ImageCountChangedEvent;

/**
 * An image of a story was marked viewed. Its unseen count changes, so subscribers of
 * {@link ImageCountChangedEvent} receive it.
 */
public class StoryViewedEvent extends ImageCountChangedEvent {
    public final String storyName;
    public final int viewedItems;
    public final int index;

    public StoryViewedEvent(String storyName, int viewedItems, int index) {
        this.storyName = storyName;
        this.viewedItems = viewedItems;
        this.index = index;
    }
}
