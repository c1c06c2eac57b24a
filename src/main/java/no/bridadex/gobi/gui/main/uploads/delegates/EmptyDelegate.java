/*
 * Supplies the placeholder row shown while the uploads list has no entries; its layout resource
 * doubles as the view type. The layout needs no data, so binding does nothing, and createEmptyItem
 * builds an item with a null value whose id is that same view type.
 */
package no.bridadex.gobi.gui.main.uploads.delegates;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.main.uploads.ListItem;
import no.bridadex.gobi.gui.main.uploads.UploadsAdapter;

public class EmptyDelegate extends UploadsAdapter.ViewTypeDelegate {

    public EmptyDelegate() {
        super(R.layout.list_item_my_uploads_empty);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new EmptyViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ListItem item, Context context) {
        // do nothing
    }

    /**
     * Each call makes a new item; UploadsListController keeps one and finds it by identity.
     */
    public static ListItem createEmptyItem() {
        return new EmptyItem(R.layout.list_item_my_uploads_empty, null);
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class EmptyItem extends ListItem<Void> {
        public EmptyItem(int viewType, Void value) {
            super(viewType, value);
        }

        @Override
        public long getItemId() {
            return getViewType();
        }
    }
}
