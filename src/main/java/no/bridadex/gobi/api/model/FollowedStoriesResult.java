/*
 * Carries a status and a list of StoryStatus entries, read from the JSON "data" key. The
 * two-argument constructor stores the given list reference without copying.
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FollowedStoriesResult
{
    private String status;
    @SerializedName("data")
    private List<StoryStatus> stories;

    public FollowedStoriesResult(String status, List<StoryStatus> storyStatuses)
    {
        this.status = status;
        this.stories = storyStatuses;
    }

    /**
     * Supplies an empty ArrayList so a status-only result still lets callers iterate getStories
     * without a null check.
     */
    public FollowedStoriesResult(String status)
    {
        this.status = status;
        this.stories = new ArrayList<>();
    }

    public String getStatus() {
        return status;
    }

    private void setStatus(String status) {
        this.status = status;
    }

    public List<StoryStatus> getStories() {
        return stories;
    }

    private void setStories(List<StoryStatus> storyStatuses) {
        this.stories = storyStatuses;
    }
}
