/*
 * Binds a row for a story with items waiting for the admin: the story name, a large count, a
 * pluralised label with an icon, and how long ago the newest item arrived. Both icons are read
 * from resources once per holder in the constructor and reused on every bind.
 */
package no.bridadex.gobi.gui.main.list.holder;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.VerifiedAdminStory;
import no.bridadex.gobi.gui.main.list.item.StoryListItem;
import no.bridadex.gobi.util.ViewUtils;

public class PendingStoryViewHolder extends RecyclerView.ViewHolder {

    public final TextView storyText;
    public final TextView countBig;
    public final TextView countText;
    public final TextView timeAgo;

    public final Drawable photosIcon;
    public final Drawable keyIcon;

    public PendingStoryViewHolder(View view) {
        super(view);

        // Loading the icons here means bind only swaps references and does not read resources for
        // every row.
        photosIcon = view.getResources().getDrawable(R.drawable.admin_photos);
        keyIcon = view.getResources().getDrawable(R.drawable.admin_key);

        storyText = (TextView) view.findViewById(R.id.textView_listItemMainlistPending_story);
        countBig = (TextView) view.findViewById(R.id.textView_listItemMainlistPending_countBig);
        countText = (TextView) view.findViewById(R.id.textView_listItemMainlistPending_countText);
        timeAgo = (TextView) view.findViewById(R.id.textView_listItemMainlistPending_timeAgo);
    }

    public void bind(StoryListItem item) {
        VerifiedAdminStory story = item.getStory();

        storyText.setText(story.getStoryDisplayName());
        // The element count is both the big number and the quantity that picks the plural label.
        countBig.setText(String.valueOf(story.getElementCount()));

        // Private type 1 uses the join-requests plural with the key icon; any other value uses the
        // pending-approval plural with the photos icon.
        if (story.getPrivateType() == 1) {
            // The count is passed twice: first to choose the plural form, then as the format
            // argument. A count of 1 therefore picks the singular text with 1 inside it.
            countText.setText(itemView.getResources().getQuantityString(
                    R.plurals.list_item_my_uploads_manage_group_requests_to_join,
                    story.getElementCount(), story.getElementCount()));
            // Puts the icon on the left at its intrinsic size and clears the other three sides.
            countText.setCompoundDrawablesWithIntrinsicBounds(keyIcon, null, null, null);
        } else {
            countText.setText(itemView.getResources().getQuantityString(
                    R.plurals.list_item_my_uploads_manage_group_pending_approve,
                    story.getElementCount(), story.getElementCount()));
            countText.setCompoundDrawablesWithIntrinsicBounds(photosIcon, null, null, null);
        }

        timeAgo.setText(ViewUtils.timeAgo(story.getNewestDate()));
    }


}
