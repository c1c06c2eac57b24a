/*
 * Static helpers that assign FollowedStoriesFragment's two injected fields directly, which works
 * because those fields are package-visible.
 */
package no.bridadex.gobi.gui.settings.stories;

import dagger.Lazy;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;

public final class FollowedStoriesInjector {

	public static void injectSession(FollowedStoriesFragment instance, Credentials session) {

		instance.session = session;
	}

	public static void injectManagerProvider(FollowedStoriesFragment instance, Lazy<FrequencyTracker> managerProvider) {

		instance.managerProvider = managerProvider;
	}

}
