/*
 * Holds a status and a list of StoryToSendTo entries. The status-only constructor leaves the list
 * null.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class StoriesToSendToResult
{
    private String status;
    private List<StoryToSendTo> stories;


    public StoriesToSendToResult(String status)
    {
        this.status = status;
    }
    public StoriesToSendToResult(String status, List<StoryToSendTo> stories)
    {
        this.status = status;
        this.stories = stories;
    }

    public String getStatus()
    {
        return status;
    }
    public List<StoryToSendTo> getStories()
    {
        return stories;
    }

    /**
     * An exact, case-sensitive match on "success". A null status gives false instead of throwing.
     */
    public boolean isSuccess()
    {
        return "success".equals(status);
    }
}
