/*
 * Binds a section header row: setHeader sets the title text, and setMenu decides whether an
 * overflow button appears and which popup menu it opens. Call setMenu on every bind, because it
 * both rebuilds and clears the menu, so a recycled holder does not keep the previous row's menu.
 */
package no.bridadex.gobi.gui.main.list.holder;

import android.support.annotation.MenuRes;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import no.bridadex.gobi.R;

public class GroupHeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView header;
    public View moreButton;

    private PopupMenu popupMenu;

    public GroupHeaderViewHolder(View view) {
        super(view);

        header = (TextView) view.findViewById(R.id.textView_listItemGroupsHeader_header);
        moreButton = view.findViewById(R.id.imageView_listItemGroupsHeader_more);
    }

    public void setHeader(CharSequence text) {
        header.setText(text);
    }

    public void setMenu(@MenuRes int menuRes, PopupMenu.OnMenuItemClickListener menuListener) {
        // A menu resource of 0 means no menu, so the button is hidden and its click listener is
        // dropped.
        if (menuRes == 0) {
            this.popupMenu = null;
            moreButton.setVisibility(View.GONE);
            moreButton.setOnClickListener(null);
            return;
        }

        // A new popup anchored at the more button is built on every call that passes a real menu.
        this.popupMenu = new PopupMenu(itemView.getContext(), moreButton);
        this.popupMenu.inflate(menuRes);

        moreButton.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read at click time, so the click always shows the most recently set
                // menu.
                popupMenu.show();
            }
        });

        // With a null listener, item clicks are not handled by this holder.
        if (menuListener != null) {
            this.popupMenu.setOnMenuItemClickListener(menuListener);
        }
    }

}
