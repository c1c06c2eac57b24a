/*
 * Wraps the list of verified admin stories that a VerifiedAdminStoryResult carries as its data.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class VerifiedAdminStoryData {

    private List<VerifiedAdminStory> stories;

    public VerifiedAdminStoryData(List<VerifiedAdminStory> stories) {
        this.stories = stories;
    }

    public List<VerifiedAdminStory> getStories() {
        return stories;
    }
}
