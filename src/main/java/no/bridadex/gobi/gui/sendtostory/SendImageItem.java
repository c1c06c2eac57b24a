/*
 * Holds one row of the send-to-story list, either a header without a story or a story within a
 * section, together with its selection flag and a key used as the RecyclerView id.
 */
package no.bridadex.gobi.gui.sendtostory;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryToSendTo;

public final class SendImageItem {
    public final int viewType;
    public final int section;
    public final StoryToSendTo story;
    public final long key;
    public boolean selected = false;

    public SendImageItem(int viewType, int section, StoryToSendTo story) {
        this.viewType = viewType;
        this.section = section;
        this.story = story;
        // Bits 1 and 2 carry the section masked to 0–3, and bit 0 tells headers from stories. For
        // section 2, (2 << 1) & 6 = 4, so a header key ends in binary 101 and a story key in 100.
        if (viewType == R.layout.list_item_send_image_header) {
            // LSB == 1 for headers, so always odd
            key = (viewType << 3) | ((section << 1) & 6) | 1;
        } else {
            // LSB == 0 for items, so always even
            key = (story.getStory().hashCode() << 3) | ((section << 1) & 6);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SendImageItem that = (SendImageItem) o;

        if (viewType != that.viewType) return false;
        if (section != that.section) return false;
        if (key != that.key) return false;
        // Selection is part of equality, so flipping it makes the diff callback see changed
        // contents.
        if (selected != that.selected) return false;
        return story != null ? story.equals(that.story) : that.story == null;

    }

    @Override
    public int hashCode() {
        int result = viewType;
        result = 31 * result + section;
        result = 31 * result + (story != null ? story.hashCode() : 0);
        result = 31 * result + (int) (key ^ (key >>> 32));
        result = 31 * result + (selected ? 1 : 0);
        return result;
    }
}
