/*
 * Supplies divider rows. createSeparator makes an entry with no value under the separator layout
 * id, createViewHolder inflates that layout, and binding leaves the view unchanged.
 */
package no.bridadex.gobi.gui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.bridadex.gobi.R;
import no.bridadex.gobi.model.IdentifiedValue;

/**
 * A separator delegate you know!.
 *
 */

public class SeparatorItem extends ListItemDelegate {

    /**
     * Shared by the constructor, createSeparator and createViewHolder, so the delegate and its
     * entries use one layout id.
     */
    private static int separatorLayout = R.layout.list_item_my_uploads_separator;

    public SeparatorItem() {
        super(separatorLayout);
    }

    public static SeparatorEntry createSeparator() {
        return new SeparatorEntry(separatorLayout);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(separatorLayout, parent, false);
        return new SeparatorViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, IdentifiedValue item, Context context) {
        // nothing to do really
    }

    public static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }



    public static class SeparatorEntry extends IdentifiedValue {

        public SeparatorEntry(int layoutType) {
            super(layoutType, null);
        }

        /**
         * Based on object identity rather than content, since the value is null; separate
         * separator instances therefore usually give different numbers.
         */
        @Override
        public long getTimestamp() {
            return System.identityHashCode(this);
        }
    }
}
