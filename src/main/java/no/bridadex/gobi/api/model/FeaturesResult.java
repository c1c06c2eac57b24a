/*
 * Holds a status, a message and a list of Feature entries, each a feature name with its
 * featureGroup. No constructor assigns these fields, so they are filled by deserialization.
 */
package no.bridadex.gobi.api.model;

import java.util.Collections;
import java.util.List;

public class FeaturesResult
{
    private String status;
    private String message;
    private List<Feature> features;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns an immutable empty list when features was never set. Callers can iterate without a
     * null check, but must not add to the result.
     */
    public List<Feature> getFeatures() {
        return features == null ? Collections.<Feature>emptyList() : features;
    }

    public static class Feature
    {
        private String feature;
        private String featureGroup;

        public String getFeature() {
            return feature;
        }

        public String getFeatureGroup() {
            return featureGroup;
        }

        /**
         * Prints both fields; for example, feature "x" in group "y" gives Feature{feature='x',
         * featureGroup='y'}.
         */
        @Override
        public String toString() {
            return "Feature{" +
                    "feature='" + feature + '\'' +
                    ", featureGroup='" + featureGroup + '\'' +
                    '}';
        }
    }
}
