package no.bridadex.gobi.manager.feature;

/**
 * A class representing a feature that has been granted to the user.
 */
public class Feature {

    /**
     * The name of the feature.
     */
    public final String feature;

    /**
     * The group that this feature belongs to.
     */
    public final String featureGroup;

    /**
     * Whether the feature is enabled or not
     */
    public final boolean enabled;

    /**
     * Both names must be non-null. FeatureFetcher relies on this IllegalArgumentException to skip
     * bad entries, and FeatureKeys needs both names to build a key.
     */
    public Feature(String feature, String featureGroup, boolean enabled) {
        if (feature == null) {
            throw new IllegalArgumentException("Feature can not be null");
        }
        if (featureGroup == null) {
            throw new IllegalArgumentException("FeatureGroup can not be null");
        }

        this.feature = feature;
        this.featureGroup = featureGroup;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "Feature{" +
                "feature='" + feature + '\'' +
                ", featureGroup='" + featureGroup + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
