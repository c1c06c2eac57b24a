package no.bridadex.gobi.manager.feature;

import java.util.HashMap;
import java.util.Map;

/**
 * Map used to store features and whether they are enabled.
 */
public class FeatureRegistry {

    protected final Map<String, Boolean> features = new HashMap<>(4);

    private com.jakewharton.rxrelay.Relay<String, String> listener = com.jakewharton.rxrelay.BehaviorRelay.create();

    public FeatureRegistry() {
    }

    /**
     * Sets whether a feature is enabled and passes the feature name on to the listener.
     */
    public void setFeature(String feature, boolean enabled) throws IllegalArgumentException {
        if (feature == null) {
            throw new IllegalArgumentException("Feature can not be null");
        }

        // Replaces any earlier value for the name. The listener runs afterwards, so it sees the
        // new value.
        features.put(feature, enabled);

        listener.call(feature);
    }

    /**
     * Does not call the listener.
     */
    public void clear() {
        features.clear();
    }
}
