/*
 * Holds a status and a list of OwnedStory items. The status-only constructor leaves stories null,
 * so getStories can return null.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class OwnedStoriesResult
{
    private String status;
    private List<OwnedStory> stories;

    public OwnedStoriesResult(String status)
    {
        this.status = status;
    }

    public OwnedStoriesResult(String status, List<OwnedStory> stories)
    {
        this.status = status;
        this.stories = stories;
    }

    public String getStatus()
    {
        return status;
    }

    public List<OwnedStory> getStories()
    {
        return stories;
    }
}
