package no.bridadex.gobi.gui.sendtostory;

import android.support.v7.widget.util.SortedListAdapterCallback;

import no.bridadex.gobi.R;

class SendImageDiffCallback extends SortedListAdapterCallback {

    /**
     * Delegates to sameContent.
     */
    @Override
    public boolean areContentsTheSame(Object item1, Object item2) {
        return sameContent((SendImageItem) item1, (SendImageItem) item2);
    }

    /**
     * Delegates to sameId.
     */
    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        return sameId((SendImageItem) oldItem, (SendImageItem) newItem);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((SendImageItem) o1, (SendImageItem) o2);
    }

    public SendImageDiffCallback(SendImageAdapter adapter) {
        super(adapter);
    }

    /**
     * Returns whether two items have the same stable key.
     *
     * @param item1 The item to check.
     * @param item2 The item in the new list.
     * @return True if both items have the same key.
     */
    public boolean sameId(SendImageItem item1, SendImageItem item2) {
        // Two rows with the same story string and section share a key, so they count as the same
        // entry.
        return item1.key == item2.key;
    }

    /**
     * Returns whether two items are equal, including their selection state.
     *
     * @param item1 The item to check.
     * @param item2 The item in the new list.
     * @return True if the contents of the items are the same or false if they are different.
     */
    public boolean sameContent(SendImageItem item1, SendImageItem item2) {
        return item1.equals(item2);
    }

    /**
     * Orders items by section; within a section the header comes first and the stories
     * follow ordered by their story string.
     *
     * @param item1 The first item to compare.
     * @param item2 The second item to compare.
     * @return A negative, zero or positive value as for a comparator.
     */
    public int compareItems(SendImageItem item1, SendImageItem item2) {
        // Sections are small non-negative ints, so the subtraction cannot overflow.
        int result = item1.section - item2.section;
        if (result != 0) {
            return result;
        } else if (item1.viewType == item2.viewType) {
            if (item1.viewType == R.layout.list_item_send_image_header) {
                // Headers of one section compare equal, so at most one header per section can be
                // held.
                return 0;
            } else {
                // Only stories reach here, so story is non-null. Two stories with the same string
                // in one section compare 0.
                return item1.story.getStory().compareTo(item2.story.getStory());
            }
        } else {
            // The header sorts before every story of its own section.
            if (item1.viewType == R.layout.list_item_send_image_header) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
