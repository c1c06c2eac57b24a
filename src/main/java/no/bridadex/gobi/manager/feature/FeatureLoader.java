/*
 * Reads the "enabled" and "disabled" key sets that FeatureSaver writes to the user's "features"
 * preferences and turns them back into Feature objects, doing the read only when the returned
 * Single is subscribed.
 */
package no.bridadex.gobi.manager.feature;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.util.PrefsHelper;

import rx.Single;

/**
 * Loads the stored features asynchronously from the user's preferences.
 */
public class FeatureLoader {

    /**
     * SharedPreferences used to save the features.
     */
    private final SharedPreferences preferences;

    public FeatureLoader(Context context, Credentials credentials) {
        preferences = PrefsHelper.getUserPostfixPrefs(context, credentials.username, "features");
    }

    public Single<List<Feature>> loadFeatures() {
        // fromCallable runs readFeatures again on each subscription, and any exception it throws
        // reaches the subscriber as an error.
        return Single.fromCallable(this::readFeatures);
    }

    private List<Feature> readFeatures() throws Exception {
        final Set<String> enabled = getStringSet("enabled");
        final Set<String> disabled = getStringSet("disabled");

        // Enabled features come first in the list, then disabled ones, each in its set's iteration
        // order.
        List<Feature> result = new ArrayList<>(enabled.size() + disabled.size());

        for (String key : enabled) {
            FeatureKeys.FeatureKey featureKey = FeatureKeys.decodeKey(key);
            result.add(new Feature(featureKey.feature, featureKey.featureGroup, true));
        }

        for (String key : disabled) {
            FeatureKeys.FeatureKey featureKey = FeatureKeys.decodeKey(key);
            result.add(new Feature(featureKey.feature, featureKey.featureGroup, false));
        }

        return result;
    }

    private Set<String> getStringSet(String key) {
        // A missing key yields an empty set, so a user with nothing saved gets an empty list
        // rather than an error.
        return preferences.getStringSet(key, Collections.emptySet());
    }

}
