/*
 * Row holder that keeps no references to child views; it only wraps the given view for the list.
 */
package no.bridadex.gobi.gui.main.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PlaceholderViewHolder extends RecyclerView.ViewHolder {

    public PlaceholderViewHolder(View view) {
        super(view);
    }

}
