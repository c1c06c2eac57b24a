package no.bridadex.gobi.bus.event;

import no.bridadex.gobi.bus.events.PendingChangedEvent;

/**
 * Posted by the pending-items screen of a story with its new count, so subscribers of
 * {@link PendingChangedEvent} receive it.
 */
public class StoryCountEvent extends PendingChangedEvent {
    public StoryCountEvent(String storyName, int count) {
        super(storyName, count);
    }
}
