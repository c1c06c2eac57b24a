/*
 * Extends Result with the name of the created story, passing status and message up to the Result
 * constructor.
 */
package no.bridadex.gobi.api.model;

public class CreateStoryResult extends Result
{
    private String story;

    public CreateStoryResult(String status, String message, String story) {
        super(status, message);
        this.story = story;
    }

    public String getStory() {
        return story;
    }
}
