/*
 * Describes a sticker: a name from the "sticker" key, a url, a category, unlock and new flags, and
 * requirement and progress strings. The constructors set only url, category and name; the other
 * fields come from deserialization.
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

public class Sticker
{
    @SerializedName("sticker")
    private String name;
    private String url;
    private String category;
    /**
     * isUnlocked and isNew treat only 1 as true. 0, any other value, or a missing key all mean
     * false.
     */
    private int unlocked;
    @SerializedName("new")
    private int isNew;
    private String requirement;
    private String progress;

    public Sticker(String url)
    {
        this.url = url;
    }
    public Sticker(String url, String category)
    {
        this.url = url;
        this.category = category;
    }
    public Sticker(String name, String url, String category)
    {
        this.name = name;
        this.url = url;
        this.category = category;
    }

    public String getName()
    {
        return name;
    }

    public String getCategory()
    {
        return category;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isUnlocked()
    {
        return unlocked == 1;
    }

    public boolean isNew()
    {
        return isNew == 1;
    }

    public String getRequirement()
    {
        return requirement;
    }

    public String getProgress()
    {
        return progress;
    }
}
