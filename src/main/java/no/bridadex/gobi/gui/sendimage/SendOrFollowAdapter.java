/*
 * Binds each story row as either a follow button or a selectable checkmark, depending on whether
 * the story's name is among the joined names held by the base adapter. Clicks on either control
 * are passed, with the story and its holder, to an optional ItemListener set through setListener.
 * Selection state is read from a set of send targets supplied by the caller.
 */
package no.bridadex.gobi.gui.sendimage;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.SearchedStory;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.gui.main.stories.BaseStoryAdapter;

public class SendOrFollowAdapter extends BaseStoryAdapter {

	/**
	 * Both callbacks have empty defaults, so a subclass overrides only the clicks it cares about.
	 */
	public static abstract class ItemListener {
		/**
		 * Will be called with a bound holder.
		 */
		void onFollowClick(SearchedStory story, StoryViewHolder holder) {

		}
		void onSelectClick(SearchedStory story, StoryViewHolder holder) {

		}
	}

	private ItemListener listener;
	private Set<StoryToSendTo> selectedStories;

	/**
	 * The set is kept by reference, so changes the caller makes to it show up on the next bind.
	 */
	public SendOrFollowAdapter(Set<StoryToSendTo> selectedStories) {
		this.selectedStories = selectedStories;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// The view type is the layout resource id itself; getItemViewType returns only that id, so
		// the default branch is reached only if it changes.
		switch (viewType) {
			case R.layout.list_item_send_or_follow:
				View v = inflater.inflate(R.layout.list_item_send_or_follow, parent, false);
				return new StoryViewHolder(v);
			default:
				throw new IllegalArgumentException("Invalid view type");
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);
		if (type == R.layout.list_item_send_or_follow) {
			final StoryViewHolder holder2 = (StoryViewHolder)holder;
			final SearchedStory story = getStory(position);
			boolean isJoined = joinedStoryNames.contains(story.getName());
			// A new target is built on every bind, so the contains check below can match only
			// through StoryToSendTo's equals and hashCode, not identity.
			final StoryToSendTo target = new StoryToSendTo(story.getName(), story.getStoryDisplayName(), 1, story.getPasswordProtected(), null);
			holder2.bind(story, target, isJoined, selectedStories.contains(target));

			// Listeners are reattached on each bind so they capture this position's story and
			// holder; a click before setListener is called does nothing.
			holder2.followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onFollowClick(story, holder2);
					}
				}
			});

			holder2.checkmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onSelectClick(story, holder2);
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return stories.size();
	}

	public void setListener(ItemListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		return R.layout.list_item_send_or_follow;
	}
}
