package no.bridadex.gobi.gui.main.uploads;

/**
 * Wrapper for multiple {@link UploadsAdapter.ViewTypeDelegate} or {@link no.bridadex.gobi.gui.main.uploads.delegates.HeaderDelegate} items.
 */
public abstract class ListItem<T> {

    /**
     * Doubles as the key that selects the ListItem's delegate in UploadsAdapter. The delegates use
     * their layout resource id here.
     */
    private final int viewType;
    public final T value;

    /**
     * equals is not overridden, so adapter lookups compare items by identity.
     */
    public ListItem(int viewType, T value) {
        this.viewType = viewType;
        this.value = value;
    }

    public int getViewType() {
        return viewType;
    }

    // stable id reported by the adapter
    public abstract long getItemId();
}
