/*
 * Binds a search result row for a story that can be joined. bind fills in the name, the follower
 * count and the verified badge, and marks the whole row activated when the user has already
 * joined. It then picks one of three image states from the password-protection value: a lock over
 * an empty letter circle, a loaded thumbnail, or a letter circle showing the story name. The add
 * toggle button is only looked up here; its state and clicks are left to the caller.
 */
package no.bridadex.gobi.gui.main.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.SearchedStory;
import no.bridadex.gobi.view.CustomFontToggleButton;
import no.bridadex.gobi.view.LetterCircleView;

public class JoinStoryViewHolder extends RecyclerView.ViewHolder {

    public final TextView name;
    public final TextView users;
    public final TextView type;
    public final CircleImageView preview;
    public final LetterCircleView letterCircle;
    public final ImageView lock;
    public final CustomFontToggleButton addButton;
    public final View verifiedBadge;

    public JoinStoryViewHolder(View view) {
        super(view);

        name = (TextView) view.findViewById(R.id.textView_list_item_join_story);
        users = (TextView) view.findViewById(R.id.textView_list_item_join_users);
        type = (TextView) view.findViewById(R.id.textView_list_item_join_story_type);
        preview = (CircleImageView) view.findViewById(
                R.id.imageview_list_item_join_story_preview);
        letterCircle = (LetterCircleView) view.findViewById(R.id.letterCircleView_list_item_join_story_thumbnail_letter);
        lock = (ImageView) view.findViewById(R.id.imageView_list_item_join_story_lock);
        verifiedBadge = view.findViewById(R.id.view_listItemJoinStory_verified);

        addButton = (CustomFontToggleButton) view.findViewById(R.id.imageButton_list_item_join_add);
    }

    public void bind(SearchedStory story, boolean joined) {
        name.setText(story.getName());

        // The row's activated state carries the joined flag for any state-based styling of the row
        // and its children.
        itemView.setActivated(joined);

        verifiedBadge.setVisibility(story.isVerified() ? View.VISIBLE : View.GONE);

        // Formatting with %s gives the plain string form of the follower count.
        users.setText(String.format("%s", story.getFollowers()));

        // Values 1 and 2 show the lock. The preview is INVISIBLE rather than GONE so it keeps its
        // space, and the letter circle is cleared to empty text.
        if (story.getPasswordProtected() == 1 || story.getPasswordProtected() == 2) {
            preview.setVisibility(View.INVISIBLE);
            lock.setVisibility(View.VISIBLE);
            letterCircle.setVisibility(View.VISIBLE);
            letterCircle.setCircleText("");
        } else if (story.getPasswordProtected() == 3 || story.getPasswordProtected() == 0) {
            lock.setVisibility(View.GONE);

            String thumbnail = story.getThumbnailImageUrl();

            // Only URLs ending in .jpg are loaded; a null or any other URL falls back to the
            // letter circle with the story name.
            if (thumbnail != null && thumbnail.endsWith(".jpg")) {
                preview.setVisibility(View.VISIBLE);
                letterCircle.setVisibility(View.GONE);
                // Loads as a centre-cropped bitmap without a fade animation, caching the
                // transformed result on disk.
                Glide.with(itemView.getContext()).load(thumbnail).asBitmap().centerCrop().dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT).into(preview);
            } else {
                preview.setVisibility(View.INVISIBLE);
                letterCircle.setVisibility(View.VISIBLE);
                letterCircle.setCircleText(story.getName());
            }

        }
    }

}
