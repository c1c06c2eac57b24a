/*
 * Holds a reply's status and its list of SearchedStory entries, read through two getters.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class SuggestedStoriesResult
{
    private String status;
    private List<SearchedStory> stories;

    public String getStatus()
    {
        return status;
    }

    public List<SearchedStory> getStories()
    {
        return stories;
    }
}
