/*
 * Binds one story row. It points the holder's click listener at the item, sets the title and
 * colors the type mark by private type. It also mirrors the item's selected flag on the check mark
 * and on the row through the activated state.
 */
package no.bridadex.gobi.gui.sendtostory;

import android.view.View;
import android.widget.TextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryToSendTo;

final class StoryViewHolder extends SendImageViewHolder {

    /* Check mark shown when the story is selected */
    private final View checkmarkView;
    /* Colored mark showing whether the story is private or open */
    private final View typeMarkView;

    /* Title of the story */
    private final TextView titleView;
    /**
     * Created once for this holder and reused on every bind. setItem must run in bind before a
     * click can report the right item.
     */
    private final SendImageAdapter.StoryClickListener clickListener;

    public StoryViewHolder(View view, TextView titleView, View checkmarkView, View typeMarkView, SendImageAdapter.StoryClickListener clickListener) {
        super(view);
        this.titleView = titleView;
        this.checkmarkView = checkmarkView;
        this.typeMarkView = typeMarkView;
        this.clickListener = clickListener;
    }

    @Override
    public void bind(SendImageItem item) {
        clickListener.setItem(item);
        itemView.setOnClickListener(clickListener);
        StoryToSendTo story = item.story;
        titleView.setText(story.getStoryDisplayName());
        // Private type 1 picks the private color, and any other value uses the open color.
        if (story.getPrivateType() == 1) {
            typeMarkView.setBackgroundResource(R.color.gobicore_groupPrivate);
        } else {
            typeMarkView.setBackgroundResource(R.color.gobicore_groupOpen);
        }
        // An activated story is shown selected with its title disabled.
        if (story.getActivated() == 1) {
            titleView.setSelected(true);
            titleView.setEnabled(false);
        } else {
            titleView.setAlpha(1.0f);
            titleView.setEnabled(true);
        }
        // The activated state carries the selection, so the layout drawables can style the
        // selected look.
        checkmarkView.setActivated(item.selected);
        itemView.setActivated(item.selected);
    }
}
