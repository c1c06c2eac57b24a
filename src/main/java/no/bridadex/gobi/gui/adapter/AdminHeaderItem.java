/*
 * Renders section headers in a recycler list. createHeader builds a HeaderEntry whose layout type
 * is the same header layout id this delegate passes to super. createViewHolder inflates that
 * layout and keeps its title view, and bindViewHolder writes the entry's string into it.
 */
package no.bridadex.gobi.gui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.bridadex.gobi.R;
import no.bridadex.gobi.model.IdentifiedValue;
import no.bridadex.gobi.view.CustomFontTextView;

public class AdminHeaderItem extends ListItemDelegate {

    public AdminHeaderItem() {
        super(R.layout.list_item_manage_admin_header);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_item_manage_admin_header, parent, false);
        CustomFontTextView titleView = (CustomFontTextView) view.findViewById(R.id.customFontTextView_recyclerView_list_item_header);
        return new HeaderViewHolder(view, titleView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, IdentifiedValue item, Context context) {
        // Both casts assume the holder came from createViewHolder here and that the item carries a
        // String value, such as an entry from createHeader.
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        viewHolder.titleView.setText((String) item.value);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        public HeaderViewHolder(View v, CustomFontTextView titleView) {
            super(v);
            this.titleView = titleView;
        }
    }

    public static HeaderEntry createHeader(String header) {
        return new HeaderEntry(R.layout.list_item_manage_admin_header, header);
    }

    public static class HeaderEntry extends IdentifiedValue<String> {

        public HeaderEntry(int layoutType, String header) {
            super(layoutType, header);
        }

        /**
         * Taken from the header text, so two headers with equal text give the same value; a null
         * header throws here.
         */
        @Override
        public long getTimestamp() {
            return value.hashCode();
        }
    }
}
