/*
 * Holds the views of the list row shown when a search finds nothing: a message text and a layout
 * for creating something. Both are looked up once and exposed as public fields for the adapter to
 * fill and wire.
 */
package no.bridadex.gobi.gui.main.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.bridadex.gobi.R;

public class EmptySearchViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout createView;
    public TextView messageView;

    public EmptySearchViewHolder(View view) {
        super(view);

        messageView = (TextView) view.findViewById(R.id.CustomFontTextView_listItemEmptySearch_message);
        createView = (LinearLayout) view.findViewById(R.id.LinearLayout_listItemEmptySearch_create);

    }


}
