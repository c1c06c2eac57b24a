/*
 * Holds one row's name label, follow button and checkmark, and shows exactly one of the two
 * controls depending on whether the story is joined. Tapping anywhere on the row forwards the
 * click to whichever control is visible, so the listeners attached to those controls also handle
 * row taps. The target field stays null until bind is called.
 */
package no.bridadex.gobi.gui.sendimage;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.SearchedStory;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.view.CustomFontButton;

class StoryViewHolder extends RecyclerView.ViewHolder {
	public final TextView nameView;
	public final View checkmark;
	public final CustomFontButton followButton;
	public StoryToSendTo target;

	private final int privateColor;
	private final int openColor;

	public StoryViewHolder(View itemView) {
		super(itemView);
		nameView           = (TextView) itemView.findViewById(R.id.textView_listItemSendOrFollow_name);
		checkmark          = itemView.findViewById(R.id.view_listItemSendOrFollow_checkmark);
		followButton       = (CustomFontButton) itemView.findViewById(R.id.imageButton_listItemSendOrFollow_follow);

		Resources r = itemView.getResources();
		privateColor = r.getColor(R.color.gobicore_groupPrivate);
		openColor    = r.getColor(R.color.gobicore_groupOpen);

		// The visibility test relies on showCheckmark keeping exactly one of the two controls
		// visible.
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (followButton.getVisibility() == View.VISIBLE) {
					followButton.performClick();
				} else {
					checkmark.performClick();
				}
			}
		});
	}

	public void bind(SearchedStory story, StoryToSendTo target, boolean joined,
									 boolean selected) {
		// The label shows the story's name, not its display name.
		nameView.setText(story.getName());

		// Joined stories show the checkmark, whose activated state marks selection; others show
		// only the follow button.
		showCheckmark(joined);
		setCheckmarkActivated(selected);

		this.target = target;
	}

	private void setCheckmarkActivated(boolean activated) {
		checkmark.setActivated(activated);
	}

	public void showCheckmark(boolean join) {
		if (join) {
			followButton.setVisibility(View.GONE);
			checkmark.setVisibility(View.VISIBLE);
		} else {
			followButton.setVisibility(View.VISIBLE);
			checkmark.setVisibility(View.GONE);
		}
	}
}
