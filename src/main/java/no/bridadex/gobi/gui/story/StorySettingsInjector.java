/*
 * Assigns credentials straight to the fragment's package-private ids field, apart from Dagger's
 * injection in onAttach.
 */
package no.bridadex.gobi.gui.story;

import no.bridadex.gobi.auth.Credentials;

public final class StorySettingsInjector {

    public static void inject(StorySettingsFragment fragment, Credentials credentials) {
        fragment.ids = credentials;
    }
}
