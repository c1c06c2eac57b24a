/*
 * Admin row for one story, always of type TYPE_PENDING_STORY in SECTION_PENDING.
 */
package no.bridadex.gobi.gui.main.list.item;

import no.bridadex.gobi.api.model.VerifiedAdminStory;

public class StoryListItem extends ListItem {

    private final VerifiedAdminStory story;

    public StoryListItem(VerifiedAdminStory story) {
        super(TYPE_PENDING_STORY, SECTION_PENDING);
        this.story = story;
    }

    public VerifiedAdminStory getStory() {
        return story;
    }

    @Override
    protected long computeHash() {
        // The hash comes from the story name, or 0 when it is null, so stories with the same name
        // share a stable id.
        return getStory().getName() != null ? getStory().getName().hashCode() : 0;
    }
}
