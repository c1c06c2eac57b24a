/*
 * Supplies a fixed separator row for the uploads list: its layout resource is also the view type,
 * the view is inflated as is, and binding has nothing to set, so the holder only wraps the view.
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

public class SeparatorDelegate extends UploadsAdapter.ViewTypeDelegate {

    public SeparatorDelegate() {
        super(R.layout.list_item_my_uploads_separator);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new SeparatorViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ListItem item, Context context) {
        // nothing to do
    }

    private static class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }
}
