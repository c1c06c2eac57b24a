/*
 * Holds a status and a list of SearchedStory entries from a search.
 */
package no.bridadex.gobi.api.model;

import java.util.ArrayList;
import java.util.List;

public class StorySearchResult
{
    private String status;

    private List<SearchedStory> stories;

    /**
     * Supplies an empty ArrayList so a status-only result still returns a non-null list from
     * getStories. The two-argument constructor keeps the caller's list reference as given.
     */
    public StorySearchResult(String status)
    {
        this.status = status;
        this.stories = new ArrayList<>();
    }

    public StorySearchResult(String status, List<SearchedStory> searchedStories)
    {
        this.status = status;
        this.stories = searchedStories;
    }

    public String getStatus()
    {
        return status;
    }

    private void setStatus(String status)
    {
        this.status = status;
    }

    public List<SearchedStory> getStories()
    {
        return stories;
    }

    private void setStories(List<SearchedStory> searchedStories)
    {
        this.stories = searchedStories;
    }
}
