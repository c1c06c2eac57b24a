/*
 * Describes a verified admin story read from JSON, with the "story_display_name" and "private"
 * keys mapped onto camel-case fields. equals compares the name and display name without regard to
 * case, and also newestDate and elementCount. hashCode stays consistent with that by hashing the
 * name through the same upper-then-lower case folding that equalsIgnoreCase applies, combined with
 * elementCount.
 */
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

    /**
     * elementCount feeds hashCode, so changing it on an object already stored in a hash-based
     * collection leaves that object filed under its old hash.
     */
    public void setElementCount(int elementCount) {
        this.elementCount = elementCount;
    }

    /**
     * Both this and equals need a non-null name. Example: the names "Ab" and "aB" both fold to
     * 31*97+98 = 3105, and with elementCount 2 the result is 31*3105+2 = 96257.
     */
    @Override public int hashCode() {
        int result = caseInsensitiveHash(getName());
        result = 31 * result + getElementCount();
        return result;
    }

    @Override public boolean equals(Object obj) {
        return obj instanceof VerifiedAdminStory && (getName().equalsIgnoreCase(((VerifiedAdminStory) obj).getName()) && getNewestDate() == ((VerifiedAdminStory) obj).getNewestDate() && getElementCount() == ((VerifiedAdminStory) obj).getElementCount()) && (getStoryDisplayName() == null ? ((VerifiedAdminStory) obj).getStoryDisplayName() == null : getStoryDisplayName().equalsIgnoreCase(((VerifiedAdminStory) obj).getStoryDisplayName()));
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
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
