/*
 * Writes a list of features, fixed at construction, to the user's "features" preferences as two
 * sets of encoded keys, one for enabled and one for disabled, which is the form FeatureLoader
 * reads back. save returns a Completable that does the write on the io scheduler once it is
 * subscribed.
 */
package no.bridadex.gobi.manager.feature;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;

import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.util.PrefsHelper;
import timber.log.Timber;

/**
 * Stores features asynchronously in the user's preferences.
 * <p>
 * If there are no features to store it will not write.
 */
public class FeatureSaver {

    /**
     * Features to save.
     */
    private final List<Feature> features;

    /**
     * SharedPreferences used to save the features.
     */
    private final SharedPreferences preferences;

    public FeatureSaver(Context context, Credentials credentials, List<Feature> features) {
        this.features = features;
        preferences = PrefsHelper.getUserPostfixPrefs(context, credentials.username, "features");
    }

    public rx.Completable save() {
        // An empty list completes at once without touching preferences, so the features already
        // stored stay as they are.
        if (features.isEmpty()) {
            return rx.Completable.complete();
        } else {
            return rx.Completable
                    .fromAction(this::writeFeatures)
                    .subscribeOn(rx.schedulers.Schedulers.io());
        }
    }

    private void writeFeatures() {
        try {
            SharedPreferences.Editor editor = preferences.edit();

            final HashSet<String> enabled = new HashSet<>();
            final HashSet<String> disabled = new HashSet<>();

            for (Feature feature : features) {
                String key = FeatureKeys.encodeKey(feature.feature, feature.featureGroup);

                if (feature.enabled) {
                    enabled.add(key);
                } else {
                    disabled.add(key);
                }
            }

            // Both sets are replaced whole, so any key that is not in this list is dropped from
            // storage.
            editor.putStringSet("enabled", enabled);
            editor.putStringSet("disabled", disabled);

            // commit writes synchronously, which is acceptable here because this runs on the io
            // scheduler.
            editor.commit();
        } catch (Exception e) {
            // Failures are only logged, so the Completable still completes normally.
            Timber.e(e, "Failed to edit preferences");
        }
    }

}
