/*
 * Groups the target stories, the metadata and the saved files for one queued upload; it is the
 * element type the store serializes.
 */
package no.bridadex.gobi.manager.offline.upload2;

import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.sdk.MetaData;

public final class Upload {

    private List<StoryToSendTo> stories;
    private MetaData metaData;
    private SavedUpload savedUpload;

    public Upload(List<StoryToSendTo> stories, MetaData metaData, SavedUpload savedUpload) {
        // The list is kept by reference, and removeStories and clearAll change it in place through
        // getStories.
        this.stories = stories;
        this.metaData = metaData;
        this.savedUpload = savedUpload;
    }

    public List<StoryToSendTo> getStories() {
        return stories;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public SavedUpload getSavedUpload() {
        return savedUpload;
    }
}
