/*
 * Pairs a story with its display name. The constructor sets only story, so storyDisplayName stays
 * null unless deserialization fills it from the "story_display_name" key.
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

public class AdminStory
{
    @SerializedName("story_display_name")
    private String storyDisplayName;
    private String story;

    public AdminStory(String story)
    {
        this.story = story;
    }

    public String getStoryDisplayName()
    {
        return storyDisplayName;
    }

    public String getStory()
    {
        return story;
    }
}
