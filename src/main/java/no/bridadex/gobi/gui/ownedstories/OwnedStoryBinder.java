/*
 * Hands a session to an owned-story fragment by writing its package-visible session field
 * directly.
 */
package no.bridadex.gobi.gui.ownedstories;

import no.bridadex.gobi.auth.Credentials;

public final class OwnedStoryBinder {
    public static void bind(OwnedStoryFragment fragment, Credentials session) {
        fragment.session = session;
    }
}
