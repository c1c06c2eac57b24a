/*
 * Describes a story chosen as a send destination, identified by its name plus a privacy type, and
 * parcels it through a Bundle keyed by field name rather than by position. Because values are
 * looked up by key, their order in the bundle does not matter, and a key that is absent gets a
 * default on the way back. Equality and hashing use only the story name and the privacy type.
 */
package no.bridadex.gobi.api.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class StoryToSendTo implements Parcelable {

    private String story;
    @SerializedName(value = "story_display_name")
    private String storyDisplayName;
    private int activated;
    @SerializedName(value = "private")
    private int privateType;
    private String thumbnail;

    /**
     * Values for privateType; when the key is absent, the parcel reader falls back to 3, which is
     * neither of these.
     */
    public final static int OPEN = 0;
    public final static int PRIVATE = 1;

    public StoryToSendTo(String story, String storyDisplayName, int activated, int privateType, String thumbnail) {
        this.story = story;
        this.storyDisplayName = storyDisplayName;
        this.activated = activated;
        this.privateType = privateType;
        this.thumbnail = thumbnail;
    }

    /**
     * Leaves storyDisplayName and thumbnail null.
     */
    public StoryToSendTo(String story, int activated, int privateType) {
        this.story = story;
        this.activated = activated;
        this.privateType = privateType;
    }

    public StoryToSendTo(String story, int activated, int privateType, String thumbnail) {
        this.story = story;
        this.activated = activated;
        this.privateType = privateType;
        this.thumbnail = thumbnail;
    }

    public String getStory() {
        return story;
    }

    public String getStoryDisplayName() {
        return storyDisplayName;
    }

    public int getActivated() {
        return activated;
    }

    public int getPrivateType() {
        return privateType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override public String toString() {
        return "StoryToSendTo{" +
                "story='" + story + '\'' +
                "storyDisplayName='" + storyDisplayName + '\'' +
                ", activated=" + activated +
                ", privateType=" + privateType +
                ", thumbnail=" + thumbnail +
                '}';
    }

    /**
     * Compares the privacy type first and then the story name; display name, activated and
     * thumbnail are ignored. story must be non-null here and in hashCode.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoryToSendTo that = (StoryToSendTo) o;

        if (privateType != that.privateType) return false;
        return story.equals(that.story);

    }

    /**
     * Uses the same two fields as equals. Example: a story whose name hashes to 100, with
     * privateType 1, gives 31*100+1 = 3101.
     */
    @Override public int hashCode() {
        int result = story.hashCode();
        result = 31 * result + privateType;
        return result;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes named entries into one Bundle so that createFromParcel can look each value up by key.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(getClass().getClassLoader());
        bundle.putString("story", story);
        bundle.putString("storyDisplayName", storyDisplayName);
        bundle.putInt("activated", activated);
        bundle.putInt("privateType", privateType);
        bundle.putString("thumbnail", thumbnail);
        dest.writeBundle(bundle);
    }

    @SuppressWarnings({ "unused", "unchecked" })
    public static final Creator<StoryToSendTo> CREATOR = new Creator<StoryToSendTo>() {

        @Override public StoryToSendTo createFromParcel(Parcel source) {
            Bundle bundle = source.readBundle(getClass().getClassLoader());
            // Bundle.getString returns the default both for a missing key and for a stored null. A
            // story built without a display name therefore comes back with "" rather than null,
            // while thumbnail stays null because its default is null.
            String story = bundle.getString("story", "");
            String storyDisplayName = bundle.getString("storyDisplayName", "");
            // These defaults apply only when the key is missing: activated becomes 1 and
            // privateType becomes 3.
            int activated = bundle.getInt("activated", 1);
            int privateType = bundle.getInt("privateType", 3);
             String thumbnail = bundle.getString("thumbnail", null);

            return new StoryToSendTo(story, storyDisplayName, activated, privateType, thumbnail);
                }

        @Override public StoryToSendTo[] newArray(int size) {
            return new StoryToSendTo[size];
        }
    };

}
