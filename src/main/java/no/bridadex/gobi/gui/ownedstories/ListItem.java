/*
 * Pairs a layout resource id with a payload; the list adapter uses the id as view type and binds
 * the payload.
 */
package no.bridadex.gobi.gui.ownedstories;

public abstract class ListItem<T> {
    private final int layoutId;
    private final T data;

    public ListItem(int layoutId, T data) {
        this.layoutId = layoutId;
        this.data = data;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public T getData() {
        return data;
    }
}
