/*
 * Shows the result of an exact-name story search: a header, the matching story with its joined
 * state and a trailing padding row, or a single empty-result row when nothing matches. setStories
 * keeps at most one story, the first whose name equals the query ignoring case, so the adapter's
 * query must be set before stories are passed in. Row clicks and add-button clicks go to a
 * StoryItemListener when one is set, and the empty row's create view gets the separate empty click
 * listener.
 */
package no.bridadex.gobi.gui.main.stories;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.SearchedStory;
import no.bridadex.gobi.gui.main.list.holder.EmptySearchViewHolder;
import no.bridadex.gobi.gui.main.list.holder.GroupHeaderViewHolder;
import no.bridadex.gobi.gui.main.list.holder.JoinStoryViewHolder;
import no.bridadex.gobi.gui.main.list.holder.PlaceholderViewHolder;

public class SuggestedStoryAdapter extends BaseStoryAdapter {
    private StoryItemListener listener;
    private View.OnClickListener emptyClickListener;

    public void setListener(StoryItemListener listener) {
        this.listener = listener;
    }

    public void setEmptyClickListener(View.OnClickListener emptyClickListener) {
        this.emptyClickListener = emptyClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        if (viewType == TYPE_STORY_EMPTY) {
            v = inflater.inflate(R.layout.list_item_empty_search, parent, false);
            return new EmptySearchViewHolder(v);
        } else if (viewType == TYPE_STORY_DEFAULT) {
            v = inflater.inflate(R.layout.list_item_join_story, parent, false);
            return new JoinStoryViewHolder(v);
        } else if (viewType == TYPE_STORY_HEADER) {
            v = inflater.inflate(R.layout.list_item_story_header, parent, false);
            return new GroupHeaderViewHolder(v);
        } else if (viewType == TYPE_STORY_PADDING) {
            v = inflater.inflate(R.layout.list_item_mainlist_padding, parent, false);
            return new PlaceholderViewHolder(v);
        }

        // Any view type other than the four constants is rejected.
        throw new IllegalArgumentException("Invalid view type");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_STORY_DEFAULT) {
            final JoinStoryViewHolder storyHolder = (JoinStoryViewHolder) holder;
            // position - 1 skips the header at position 0; with one story the rows are 0 header, 1
            // story, 2 padding.
            final SearchedStory story = getStory(position - 1);

            // The joined flag comes from the name set that StorySearchLoader fills from the
            // offline cache. Both click listeners are set again on every bind, so a recycled
            // holder reports the story it now shows, and listener is read at click time, so a
            // later setListener still applies.
            storyHolder.bind(story, joinedStoryNames.contains(story.getName()));

            // Listen for story and button clicks
            storyHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStoryClicked(story, storyHolder.itemView);
                    }
                }
            });

            storyHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onStoryButtonClicked(story, storyHolder.addButton);
                    }
                }
            });
        } else if (getItemViewType(position) == TYPE_STORY_EMPTY) {
            EmptySearchViewHolder emptyHolder = (EmptySearchViewHolder) holder;

            // The current query is formatted into the no-results message and a fixed suffix is
            // appended.
            String emptyMessage = emptyHolder.itemView.getContext().getString(R.string.search_no_results_message, query);
            emptyHolder.messageView.setText(emptyMessage + " \uD83D\uDE2D");
            emptyHolder.createView.setOnClickListener(emptyClickListener);
        } else if (getItemViewType(position) == TYPE_STORY_HEADER) {
            GroupHeaderViewHolder storyHolder = (GroupHeaderViewHolder) holder;
            storyHolder.setHeader(holder.itemView.getContext().getString(R.string.search_header));
            storyHolder.itemView.setBackgroundResource(R.drawable.rounded_rect_top_darker_on_click);
        }
    }

    @Override
    public void setStories(List<SearchedStory> stories) {
        // With a null query, or no name matching it, realStories stays empty and the adapter shows
        // only the empty row.
        List<SearchedStory> realStories = new ArrayList<>(1);

        if (query != null) {
            for (SearchedStory story : stories) {
                // Keep this story in the list only if it matches the one we're searching for exactly
                if (query.equalsIgnoreCase(story.getName())) {
                    // A query of "beach" keeps a story named "Beach", and the loop stops at that
                    // first match.
                    realStories.add(story);
                    break;
                }
            }
        }

        super.setStories(realStories);
    }

    /**
     * There are a few extra item in the recommended adapter - the header and the padding item
     */
    @Override
    public int getItemCount() {
        // An empty list gives one row for the empty message; otherwise header and padding add two,
        // so one story gives 3 rows.
        return (hasNoStories()) ? 1 : getStories().size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check comes first, so the single row of an empty adapter is the empty type
        // even though it is also the last position.
        if (hasNoStories()) {
            return TYPE_STORY_EMPTY;
        } else if (position == getItemCount() - 1) {
            return TYPE_STORY_PADDING;
        } else {
            int searchState = getSearchState();
            // Position 0 is the header in every search state.
            if (searchState == SEARCH_STATE_DEFAULT) {
                return position == 0 ? TYPE_STORY_HEADER : TYPE_STORY_DEFAULT;
            } else return position == 0 ? TYPE_STORY_HEADER : TYPE_STORY_DEFAULT;
        }
    }

    /**
     * Interface used to listen to story interactions in this adapter
     */
    public interface StoryItemListener {
        void onStoryClicked(SearchedStory story, View v);

        void onStoryButtonClicked(SearchedStory story, View v);
    }
}
