/*
 * Row for one story status in a section; its stable id is keyed by the status object's hashCode.
 */
package no.bridadex.gobi.gui.main.list.item;

import no.bridadex.gobi.api.model.StoryStatus;

public class StatusListItem extends ListItem {

    private StoryStatus status;

    public StatusListItem(StoryStatus status, int section) {
        super(TYPE_STORY_LOCATION, section);
        this.status = status;
    }

    public StoryStatus getStatus() {
        return status;
    }

    @Override
    protected long computeHash() {
        return getStatus().hashCode();
    }

    /**
     * Replacing the status can change the stable id, because the hash is read from the current
     * status on each call.
     */
    public void setStatus(StoryStatus status) {
        this.status = status;
    }
}
