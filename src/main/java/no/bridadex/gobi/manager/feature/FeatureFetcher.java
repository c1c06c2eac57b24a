package no.bridadex.gobi.manager.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.bridadex.gobi.api.events.GobiApi;
import no.bridadex.gobi.api.model.FeaturesResult;
import no.bridadex.gobi.auth.Credentials;

import rx.Single;
import timber.log.Timber;

/**
 * Fetches the user's features asynchronously from the backend.
 * <p>
 * If the request does not succeed it does not return any features.
 */
public class FeatureFetcher {

    private final GobiApi api;

    private final Credentials config;

    public FeatureFetcher(GobiApi api, Credentials config) {
        this.api = api;
        this.config = config;
    }

    /**
     * Fetch the features from the backend.
     */
    public Single<List<Feature>> fetchFeatures() {
        return api.getUserFeatures(config.username, config.token)
                .flatMap(this::handleResult);
    }

    private Single handleResult(FeaturesResult result) {
        // Any status other than exactly "success" is logged and yields an empty list. Callers
        // therefore cannot tell a failed request from a user with no features.
        if ("success".equals(result.getStatus())) {
            return Single.just(mapFeatures(result.getFeatures()));
        } else {
            Timber.e("Failed to get features for user %s: \"%s\"", config.username, result.getMessage());
            return Single.just(Collections.emptyList());
        }
    }

    /**
     * Map the features from the api format to the internal format.
     *
     * @param features The FeaturesResult.Feature objects returned by the api
     * @return The Feature objects
     */
    private static ArrayList<Feature> mapFeatures(List<FeaturesResult.Feature> features) {
        // Every fetched feature is created as enabled.
        ArrayList<Feature> result = new ArrayList<>(features.size());

        for (FeaturesResult.Feature item : features) {
            String feature = item.getFeature();

            // The moderator feature is mapped to gallery upload
            if ("moderator".equals(feature)) {
                // GalleryUploadToggle writes this same name, so both refer to one entry.
                feature = "gallery_upload";
            }

            // An entry with a null name or group is logged and dropped; the other entries are
            // still returned.
            try {
                result.add(new Feature(feature, item.getFeatureGroup(), true));
            } catch (IllegalArgumentException e) {
                Timber.e(e, "Failed to map %s, null feature or group", item);
            }
        }

        return result;
    }

}
