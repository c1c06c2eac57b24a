/*
 * Holds a list of AdminStory entries stored as data and returned by getStories; the constructor
 * does not set status.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class YourAdminStories {

    private List<AdminStory> data;

    private String status;

    public YourAdminStories(List<AdminStory> data) {
        this.data = data;
    }

    public List<AdminStory> getStories() {
        return data;
    }
}
