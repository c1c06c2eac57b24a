package no.bridadex.gobi.gui.main.stories;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.bridadex.gobi.api.model.SearchedStory;

public abstract class BaseStoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Stores the state for this adapter
    public static final int SEARCH_STATE_SEARCHING = 2;
    public static final int SEARCH_STATE_FINISHED = 1;
    public static final int SEARCH_STATE_DEFAULT = 0;
    // View types
    protected static final int TYPE_STORY_EMPTY = 1;
    protected static final int TYPE_STORY_DEFAULT = 0;
    protected static final int TYPE_STORY_HEADER = 2;
    protected static final int TYPE_STORY_PADDING = 4;
    /**
     * Never null: setStories replaces a null list with an empty one.
     */
    protected List<SearchedStory> stories = new ArrayList<>(0);
    protected Set<String> joinedStoryNames = new HashSet<>(0);
    /**
     * The search query applied to the adapter
     */
    protected String query;
    private int searchState;

    /**
     * Check if stories have been set for this adapter
     */
    protected boolean hasNoStories() {
        return getStories().size() == 0;
    }

    /**
     * Get the story at the specified position
     *
     * @param position The position to fetch story for
     * @return The story
     */
    public SearchedStory getStory(int position) {
        return stories.get(position);
    }

    /**
     * Add a joined story name
     *
     * @param name The name of the story that has been joined
     */
    public void addJoinedStoryName(String name) {
        joinedStoryNames.add(name);
    }

    /**
     * Get the list of story stories
     */
    public List<SearchedStory> getStories() {
        return stories;
    }

    /**
     * Set the list of stories to show in this adapter and refresh it
     */
    public void setStories(List<SearchedStory> stories) {
        // The list is kept by reference, not copied. Changes a caller makes to it afterwards show
        // up in the adapter.
        this.stories = (stories == null) ? new ArrayList<SearchedStory>(0) : stories;
        notifyDataSetChanged();
    }

    /**
     * Set the search state displayed by this adapter
     *
     * @param state The state to apply, see SEARCH_STATE_* variables
     */
    public void setSearchState(int state) {
        // No refresh is triggered here. The new state is read the next time rows are bound.
        this.searchState = state;
    }

    /**
     * Get the current search state for the adapter
     */
    protected int getSearchState() {
        return searchState;
    }

    /**
     * Returns the live set, which StorySearchLoader clears and refills in place.
     */
    public Set<String> getJoinedStoryNames() {
        return joinedStoryNames;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
