/*
 * Checks that FeatureSaver and FeatureLoader keep features per user in the Robolectric
 * application's storage. What is saved for one Credentials loads back for the same credentials,
 * and another user loads nothing. Saving an empty list leaves earlier entries in place.
 * FeatureKeys packs a feature and its group into one key and splits them apart again.
 */
package no.bridadex.gobi.manager.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import no.bridadex.gobi.auth.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Credentials credentials = new Credentials("ola", "token");

    @Test
    public void savedFeaturesLoadBackForTheSameUser() {
        // await() blocks until the save finishes, so the load below sees the write.
        new FeatureSaver(context, credentials, Arrays.asList(
                new Feature("gallery", "upload", true),
                new Feature("stickers", "group:beta", false))).save().await();

        List<Feature> loaded = new FeatureLoader(context, credentials).loadFeatures().toBlocking().value();

        // describe flattens the loaded features into a set, so the comparison ignores their order.
        assertEquals(new HashSet<>(Arrays.asList("gallery/upload/true", "stickers/group:beta/false")), describe(loaded));
        // A different user, "kari", loads an empty list from the same context.
        assertTrue(new FeatureLoader(context, new Credentials("kari", "t")).loadFeatures().toBlocking().value().isEmpty());
    }

    @Test
    public void anEmptyListLeavesTheStoredFeatures() {
        new FeatureSaver(context, credentials, Arrays.asList(new Feature("gallery", "upload", true))).save().await();
        // Saving an empty list after one feature was stored still leaves exactly that one feature.
        new FeatureSaver(context, credentials, Arrays.<Feature>asList()).save().await();

        assertEquals(1, new FeatureLoader(context, credentials).loadFeatures().toBlocking().value().size());
    }

    @Test
    public void aKeyIsSplitAtItsFirstColon() {
        // The group "b:c" contains a colon; decoding keeps everything after the first colon as the
        // group, so the feature stays "a".
        FeatureKeys.FeatureKey key = FeatureKeys.decodeKey(FeatureKeys.encodeKey("a", "b:c"));
        assertEquals("a", key.feature);
        assertEquals("b:c", key.featureGroup);
    }

    /**
     * Turns each feature into "feature/group/enabled", for example "gallery/upload/true".
     */
    private static HashSet<String> describe(List<Feature> features) {
        HashSet<String> out = new HashSet<>();
        for (Feature f : features) {
            out.add(f.feature + "/" + f.featureGroup + "/" + f.enabled);
        }
        return out;
    }
}
