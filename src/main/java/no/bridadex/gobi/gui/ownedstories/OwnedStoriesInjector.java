/*
 * Assigns the given credentials to the fragment's package-visible session field, which its request
 * reads.
 */
package no.bridadex.gobi.gui.ownedstories;

import no.bridadex.gobi.auth.Credentials;

public final class OwnedStoriesInjector {

    public static void inject(OwnedStoriesFragment target, Credentials sesh) {
        target.session = sesh;
    }
}
