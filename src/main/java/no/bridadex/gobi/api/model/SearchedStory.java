/*
 * Describes a story returned by a search: its final name, display name, follower count, protection
 * flag, verified flag and thumbnail url. The JSON keys "story_display_name", "private" and
 * "portImageUrl" map to the matching fields.
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

public class SearchedStory
{
    private final String name;

    @SerializedName("story_display_name")
    private String storyDisplayName;

    private int followers;

    @SerializedName("private")
    private int passwordProtected;

    /**
     * Read as an int; isVerified counts only the value 1 as verified.
     */
    private int verified;

    @SerializedName("portImageUrl")
    private String thumbnailImageUrl;

    /**
     * Sets the thumbnail url to an empty string so getThumbnailImageUrl is non-null.
     * storyDisplayName stays null and the counts stay 0.
     */
    public SearchedStory(String name)
    {
        this.name = name;
        this.thumbnailImageUrl = "";
    }

    public SearchedStory(String name, String storyDisplayName, int passwordProtected, int followers, String thumbnailImageUrl)
    {
        this.name = name;
        this.storyDisplayName = storyDisplayName;
        this.followers = followers;
        this.passwordProtected = passwordProtected;
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public String getName()
    {
        return name;
    }

    public String getStoryDisplayName()
    {
        return storyDisplayName;
    }

    public int getFollowers()
    {
        return followers;
    }

    public String getThumbnailImageUrl()
    {
        return thumbnailImageUrl;
    }

    public int getPasswordProtected()
    {
        return passwordProtected;
    }

    public boolean isVerified()
    {
        return verified == 1;
    }
}
