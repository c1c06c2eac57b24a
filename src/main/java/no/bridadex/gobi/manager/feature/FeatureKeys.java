/*
 * Builds and parses the string keys used to store features, joining the feature name and its group
 * with a colon.
 */
package no.bridadex.gobi.manager.feature;

class FeatureKeys {

    public static String encodeKey(String feature, String featureGroup) {
        return feature + ":" + featureGroup;
    }

    public static FeatureKey decodeKey(String key) {
        // The split limit of 2 cuts only at the first colon, so "upload:media:x" gives feature
        // "upload" and group "media:x".
        String[] parts = key.split(":", 2);
        return new FeatureKey(parts[0], parts[1]);
    }

    public static class FeatureKey {
        public final String feature;
        public final String featureGroup;

        FeatureKey(String feature, String featureGroup) {
            this.feature = feature;
            this.featureGroup = featureGroup;
        }
    }

}
