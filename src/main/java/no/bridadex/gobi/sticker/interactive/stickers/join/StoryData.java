package no.bridadex.gobi.sticker.interactive.stickers.join;

/**
 * Represents remote data for interactive stickers.
 */
public class StoryData {

    /**
     * Story name shown on the join label and sent with the join request.
     */
    private String story;

    public StoryData(String story) {
        this.story = story;
    }

    public String getStory() {
        return story;
    }
}
