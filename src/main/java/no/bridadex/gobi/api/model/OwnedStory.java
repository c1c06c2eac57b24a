/*
 * Describes a story the user owns: its name, codeword and follower count, plus a protection flag
 * read from the JSON "private" key.
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

public class OwnedStory
{
    private String name;
    private String codeword;

    /**
     * Kept as the int received; getPasswordProtected returns it without turning it into a boolean.
     */
    @SerializedName(value = "private")
    private int passwordProtected;

    private int followers;

    /**
     * Sets codeword to an empty string rather than null, so getCodeword is non-null for stories
     * built this way.
     */
    public OwnedStory(String name, int passwordProtected, int followers)
    {
        this.name = name;
        this.passwordProtected = passwordProtected;
        this.codeword = "";
        this.followers = followers;
    }

    public OwnedStory(String name, String codeword, int passwordProtected, int followers)
    {
        this.name = name;
        this.codeword = codeword;
        this.passwordProtected = passwordProtected;
        this.followers = followers;
    }

    public String getName()
    {
        return name;
    }

    public String getCodeword()
    {
        return codeword;
    }

    public int getPasswordProtected()
    {
        return passwordProtected;
    }

    public int getFollowers()
    {
        return followers;
    }
}
