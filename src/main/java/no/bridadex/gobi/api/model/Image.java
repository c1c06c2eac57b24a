/*
 * Describes one image in a story: its name, url, like counts, position, display duration, posting
 * data and any InteractiveSticker objects. Each constructor sets a different subset of fields.
 * Fields such as time, user, seen, followers and storyPosted are set by no constructor or setter,
 * so they come from deserialization. The url is read from either "url" or "requestUrl" and written
 * as "url".
 */
package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

public class Image
{
    private String image;

    @SerializedName(value = "url", alternate = "requestUrl")
    private String url;

    private int liked;
    private int likes;
    private int position;
    private float duration;
    private String followers;
    private String storyPosted;
    private long time;
    private String user;
    /**
     * This is a boxed Integer, so getSeenCount returns null when the input had no seen value,
     * unlike the int fields, which default to 0.
     */
    private Integer seen;
    private List<InteractiveSticker> stickers;

    public Image(String image, int likes, String url)
    {
        this.image = image;
        this.likes = likes;
        this.url = url;
    }

    /**
     * The int duration widens to float; url stays null in this form.
     */
    public Image(String image, int likes, int duration)
    {
        this.image = image;
        this.likes = likes;

        this.duration = duration;
    }

    public Image(String image, String url, int liked, int likes, int position, float duration)
    {
        this.image = image;
        this.url = url;
        this.liked = liked;
        this.likes = likes;
        this.position = position;
        this.duration = duration;
    }

    public Image(String image)
    {
        this.image = image;
    }

    public Image(String image, String url, List<InteractiveSticker> stickers)
    {
        this.image = image;
        this.url = url;
        this.stickers = stickers;
    }

    public long getTimePosted()
    {
        return time;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public Integer getSeenCount()
    {
        return seen;
    }

    public int getLiked()
    {
        return liked;
    }

    public void setLiked(int liked)
    {
        this.liked = liked;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    /**
     * From outside this class, an int argument such as setDuration(3) widens to float and reaches
     * this overload, because the int overload below is private and so not applicable there.
     */
    public void setDuration(float duration)
    {
        this.duration = duration;
    }

    public String getImage()
    {
        return image;
    }

    private void setImage(String image)
    {
        this.image = image;
    }

    public int getLikes()
    {
        return likes;
    }

    private void setLikes(int likes)
    {
        this.likes = likes;
    }

    public float getDuration()
    {
        return duration;
    }

    private void setDuration(int duration)
    {
        this.duration = duration;
    }

    public String getFollowers()
    {
        return followers;
    }

    public String getStoryPosted()
    {
        return storyPosted;
    }

    /**
     * Lists only image, url, liked, likes, position and duration. time, user, seen, followers,
     * storyPosted and stickers are left out.
     */
    @Override
    public String toString()
    {
        return "Image{" +
                "image='" + image + '\'' +
                ", url='" + url + '\'' +
                ", liked=" + liked +
                ", likes=" + likes +
                ", position=" + position +
                ", duration=" + duration +
                '}';
    }

    public String getUser()
    {
        return user;
    }

    public List<InteractiveSticker> getStickers()
    {
        return stickers;
    }
}
