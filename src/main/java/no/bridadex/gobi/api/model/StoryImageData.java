/*
 * Pairs an int userpos with a list of Image objects; both are stored and returned as given.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class StoryImageData {
    private int userpos;
    private List<Image> images;

    public StoryImageData(int userpos, List<Image> images) {
        this.userpos = userpos;
        this.images = images;
    }

    public int getUserpos() {
        return userpos;
    }

    public List<Image> getImages() {
        return images;
    }
}
