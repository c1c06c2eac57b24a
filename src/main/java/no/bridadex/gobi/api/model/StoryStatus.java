/*
 * Holds one story's status as Gson maps it from JSON, with @SerializedName covering keys that
 * differ from field names, and carries it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor write and read the same thirteen plain fields in the
 * same order, then the sticker list as one Gson JSON string. The transient hideNewImageCount is
 * left out of both the JSON and the parcel, so a copy always comes back with it false. Identity in
 * equals and hashCode is the story name alone.
 */
package no.bridadex.gobi.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

public class StoryStatus implements Parcelable {

    @SerializedName(value = "story_display_name")
    private String storyDisplayName;
    private String story;
    @SerializedName(value = "new")
    private int newCount;
    /**
     * The alternate name lets Gson fill this field from either a "users" or a "followers" key, so
     * both response shapes end up in the same count.
     */
    @SerializedName(value = "users", alternate = "followers")
    private int users;
    @Deprecated
    private int activated;
    private int notification;
    private String portImage;
    private long freshness;
    /**
     * Read from the JSON key "private" and exposed through getStoryType and setStoryType.
     */
    @SerializedName(value = "private")
    private int storyType;
    private String projector;
    private String viewKey;
    private String thumbnail;
    /**
     * Starts at -1 for objects built through the public constructors; the Parcel constructor
     * overwrites it with the parceled value.
     */
    private int positionInList = -1;

    @SerializedName(value = "interactiveStickers")
    private List<InteractiveSticker> stickers;

    /**
     * Because it is transient, Gson neither reads nor writes this flag, and it is not parceled, so
     * it is local state that resets to false on every copy.
     */
    private transient boolean hideNewImageCount = false;


    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
     * one side only would shift every later read onto the wrong value. The stickers arrive as a
     * JSON string and are parsed with a TypeToken so Gson keeps the element type; a null list was
     * written as JSON null and reads back as null.
     */
    protected StoryStatus(Parcel in) {
        story = in.readString();
        storyDisplayName = in.readString();
        newCount = in.readInt();
        users = in.readInt();
        activated = in.readInt();
        notification = in.readInt();
        portImage = in.readString();
        freshness = in.readLong();
        storyType = in.readInt();
        viewKey = in.readString();
        projector = in.readString();
        thumbnail = in.readString();
        positionInList = in.readInt();
        stickers = new Gson().fromJson(in.readString(), new TypeToken<List<InteractiveSticker>>() {
        }.getType());
    }

    /**
     * Leaves freshness and storyType at 0, projector and stickers null, and positionInList at -1.
     */
    public StoryStatus(String storyName, String storyDisplayName, int countNewImages, int users, int activated, int notification, String portImage, String viewkey,String thumbnail) {
        this.story = storyName;
        this.storyDisplayName = storyDisplayName;
        this.newCount = countNewImages;
        this.users = users;
        this.activated = activated;
        this.notification = notification;
        this.portImage = portImage;
        this.viewKey = viewkey;

        this.thumbnail = thumbnail;

    }

    public StoryStatus(String story, int newCount) {
        this.story = story;
        this.newCount = newCount;
    }

    public StoryStatus(String story) {
        this.story = story;
    }

    public String getStoryName() {
        return story;
    }

    public String getPortImage() {
        return portImage;
    }

    public void setPortImage(String portImage) {
        this.portImage = portImage;
    }

    public long getFreshness() {
        return freshness;
    }


    public int getStoryType() {
        return storyType;
    }

    private void setStory(String story) {
        this.story = story;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public int getUsers() {
        return users;
    }

    private void setUsers(int users) {
        this.users = users;
    }

    public int getActivated() {
        return activated;
    }

    private void setActivated(int activated) {
        this.activated = activated;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public String getProjector() {
        return projector;
    }

    public boolean isHideNewImageCount() {
        return hideNewImageCount;
    }

    public void setHideNewImageCount(boolean hideNewImageCount) {
        this.hideNewImageCount = hideNewImageCount;
    }

    public List<InteractiveSticker> getStickers() {
        return stickers;
    }

    public String getViewKey() {
        return viewKey;
    }

    /**
     * Lists only some fields; display name, viewKey, projector, thumbnail, position and stickers
     * are not shown.
     */
    @Override public String toString() {
        return "StoryStatus{" +
                "story='" + story + '\'' +
                ", newCount=" + newCount +
                ", users=" + users +
                ", activated=" + activated +
                ", notification=" + notification +
                ", portImage='" + portImage + '\'' +
                ", freshness='" + freshness + '\'' +
                ", storyType=" + storyType +
                '}';
    }

    /**
     * Two statuses are equal when their story names are equal or both null; counts, images and
     * every other field are ignored, so a refreshed status with new counts still matches the old
     * one in a collection.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoryStatus that = (StoryStatus) o;

        return !(getStoryName() != null ? !getStoryName().equals(that.getStoryName()) : that.getStoryName() != null);
    }

    /**
     * Matches equals by hashing only the name, with 0 for a null name.
     */
    @Override public int hashCode() {
        return getStoryName() != null ? getStoryName().hashCode() : 0;
    }

    public void setStoryType(int privateType) {
        this.storyType = privateType;
    }

    public String getStoryDisplayName() {
        return storyDisplayName;
    }

    public void setStoryDisplayName(String storyDisplayName) {
        this.storyDisplayName = storyDisplayName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getPositionInList() {
        return positionInList;
    }

    public void setPositionInList(int positionInList) {
        this.positionInList = positionInList;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract with the Parcel constructor. The stickers go out as a
     * single JSON string made by a new Gson instance rather than element by element.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(story);
        dest.writeString(storyDisplayName);
        dest.writeInt(newCount);
        dest.writeInt(users);
        dest.writeInt(activated);
        dest.writeInt(notification);
        dest.writeString(portImage);
        dest.writeLong(freshness);
        dest.writeInt(storyType);
        dest.writeString(viewKey);
        dest.writeString(projector);
        dest.writeString(thumbnail);
        dest.writeInt(positionInList);
        dest.writeString(new Gson().toJson(stickers));
    }

    /**
     * Android uses this to rebuild instances from a Parcel; each one it creates goes through the
     * Parcel constructor.
     */
    public static final Creator<StoryStatus> CREATOR = new Creator<StoryStatus>() {
        @Override public StoryStatus createFromParcel(Parcel in) {
            return new StoryStatus(in);
        }

        @Override public StoryStatus[] newArray(int size) {
            return new StoryStatus[size];
        }
    };

}
