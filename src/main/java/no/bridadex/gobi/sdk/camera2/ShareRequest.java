/*
 * Pairs media metadata with the set of stories it is meant for; the constructor stores both
 * references as given.
 */
package no.bridadex.gobi.sdk.camera2;

import java.util.Set;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.sdk.MetaData;

public class ShareRequest {

    public final MetaData metaData;
    public final Set<StoryToSendTo> stories;

    public ShareRequest(MetaData metaData, Set<StoryToSendTo> stories) {
        this.metaData = metaData;
        this.stories = stories;
    }
}
