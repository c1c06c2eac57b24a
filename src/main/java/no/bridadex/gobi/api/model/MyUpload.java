/*
 * Describes one of the user's uploads: its story, display name, file name, likes, reports, seen
 * count, duration, video flag, deletion state, url and stickers. name is read from "name" or
 * "image", and storyDisplayName from "story_display_name". Two uploads are equal when name and
 * storyDisplayName match, and hashCode uses the same two fields, so equal uploads share a hash in
 * hash-based collections.
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

public class MyUpload
{
    private int reports;
    private int likes;
    private boolean local;
    private String story;

    @SerializedName(value = "name", alternate = "image")
    private String name;

    @SerializedName("story_display_name")
    private String storyDisplayName;
    private float duration;
    /**
     * The constructor does not set date, so getDate returns 0 unless deserialization fills it.
     */
    private long date;
    private boolean isVideo;
    /**
     * A code read by isDeleted and isPending: 1 means deleted, 2 means pending, and any other
     * value means neither.
     */
    private int deleted;
    private int seen;
    private String url;
    /**
     * Like date, user is set only by deserialization and is null otherwise.
     */
    private String user;
    private final List<InteractiveSticker> stickers;

    public MyUpload(int reports, int likes, boolean local, String story, String storyDisplayName, String name, float duration, boolean isVideo, int deleted, int seen, String url, List<InteractiveSticker> stickers)
    {
        this.reports = reports;
        this.likes = likes;
        this.local = local;
        this.story = story;
        this.name = name;
        this.storyDisplayName = storyDisplayName;
        this.duration = duration;
        this.isVideo = isVideo;
        this.deleted = deleted;
        this.url = url;
        this.stickers = stickers;
        this.seen = seen;
    }

    public int getReports()
    {
        return reports;
    }

    public String getUrl()
    {
        return url;
    }

    public int getLikes()
    {
        return likes;
    }

    public String getStory()
    {
        return story;
    }

    public String getName()
    {
        return name;
    }

    public String getStoryDisplayName()
    {
        return storyDisplayName;
    }


    public boolean isLocal()
    {
        return local;
    }

    public float getDuration()
    {
        return duration;
    }

    public long getDate()
    {
        return date;
    }

    /**
     * True when the flag is set or the file name ends in ".zip"; for example, "clip.zip" with
     * isVideo false still reports true.
     */
    public boolean isVideo()
    {
        return isVideo || name.endsWith(".zip");
    }

    public boolean isDeleted()
    {
        return deleted == 1;
    }

    public boolean isPending()
    {
        return deleted == 2;
    }

    public void setLocal(boolean local)
    {
        this.local = local;
    }

    public int getSeen()
    {
        return seen;
    }

    public String getUser()
    {
        return user;
    }

    public List<InteractiveSticker> getStickers()
    {
        return stickers;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof MyUpload)
        {
            MyUpload otherMyUpload = (MyUpload) other;
            return otherMyUpload.name.equals(this.name) && otherMyUpload.storyDisplayName.equals(this.storyDisplayName);
        }
        // Any argument that is not a MyUpload falls back to Object identity, which is false here
        // because this object is a MyUpload.
        return super.equals(other);
    }

    @Override
    public int hashCode()
    {
        // Combines storyDisplayName and name. For example, hashes 5 and 7 give 5*31+7 = 162.
        return Objects.hashCode(storyDisplayName) * 31 + name.hashCode();
    }
}
