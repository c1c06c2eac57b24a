package no.bridadex.gobi.gui.story2;

import no.bridadex.gobi.auth.Credentials;

/**
 * Assigns the injected session to a {@link CreateStoryFragment}.
 */
public final class CreateStoryFragmentInjector {
    /**
     * Assigns the field directly; submitStory reads session.username and session.token.
     */
    public static void injectSession(CreateStoryFragment instance, Credentials session) {
        instance.session = session;
    }
}
