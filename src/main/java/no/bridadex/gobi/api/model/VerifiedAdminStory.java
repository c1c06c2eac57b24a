package no.bridadex.gobi.api.model;

import com.google.gson.annotations.SerializedName;

public class VerifiedAdminStory {
    private String name;
    private int followers;
    private int elementCount;
    private long newestDate;
    private int newestId;
    @SerializedName(value = "story_display_name")
    private String storyDisplayName;
    private String thumbnail;
    @SerializedName(value = "private")
    private int privateType;

    public VerifiedAdminStory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getFollowers() {
        return followers;
    }

    public int getElementCount() {
        return elementCount;
    }

    public int getPrivateType() {
        return privateType;
    }

    public void setElementCount(int elementCount) {
        this.elementCount = elementCount;
    }

    @Override public int hashCode() {
        int result = getName().hashCode();
        result = 31 * result + getElementCount();
        return result;
    }

    @Override public boolean equals(Object obj) {
        return obj instanceof VerifiedAdminStory && (getName().equalsIgnoreCase(((VerifiedAdminStory) obj).getName()) && getNewestDate() == ((VerifiedAdminStory) obj).getNewestDate() && getElementCount() == ((VerifiedAdminStory) obj).getElementCount()) && getStoryDisplayName().equalsIgnoreCase(((VerifiedAdminStory) obj).getStoryDisplayName());
    }

    public long getNewestDate() {
        return newestDate;
    }

    public String getStoryDisplayName() {
        return storyDisplayName;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
