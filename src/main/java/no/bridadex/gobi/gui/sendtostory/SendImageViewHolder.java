package no.bridadex.gobi.gui.sendtostory;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base holder for both row types; the adapter picks the subclass by view type.
 */
abstract class SendImageViewHolder extends RecyclerView.ViewHolder {
    public SendImageViewHolder(View view) {
        super(view);
    }

    /**
     * Bind the holder to the given data item.
     * @param item the data item.
     */
    abstract void bind(SendImageItem item);
}
