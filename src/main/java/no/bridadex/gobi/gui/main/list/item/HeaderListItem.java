/*
 * Section title row holding a title string.
 */
package no.bridadex.gobi.gui.main.list.item;

public class HeaderListItem extends ListItem {

    private final String title;

    public HeaderListItem(String title, int section) {
        super(TYPE_HEADER, section);

        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    protected long computeHash() {
        // The hash comes from the title, or 0 for a null title, so equal titles in one section
        // share a stable id.
        return getTitle() != null ? getTitle().hashCode() : 0;
    }

}
