package no.bridadex.gobi.gui.sendtostory;

import java.util.Locale;

import no.bridadex.gobi.R;

/**
 * Case-insensitive substring filter over story strings. Headers always match.
 */
public class StoryFilter {

    private String query = null;

    public StoryFilter() {
    }

    /**
     * Set a new filtering query
     *
     * @param query A string
     */
    public void setQuery(String query) {
        // Upper-casing with a fixed locale keeps matching the same on every device locale. Without
        // it, a Turkish locale would map i to a dotted capital I.
        if (query != null)
            this.query = query.toUpperCase(Locale.ENGLISH);
        else
            this.query = query;
    }

    /**
     * Return true if the item matches the current query
     *
     * @param item The item to match
     * @return True if matching
     */
    public boolean matches(SendImageItem item) {
        // A null query matches everything. An empty query also matches every story, since every
        // string contains "".
        return query == null || item.viewType == R.layout.list_item_send_image_header || (item.story != null && item.story.getStory().toUpperCase(Locale.ENGLISH).contains(query));
    }
}
