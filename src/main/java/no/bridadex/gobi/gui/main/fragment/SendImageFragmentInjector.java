/*
 * Lets code outside SendImageFragment fill its package-private FrequencyTracker field during
 * dependency injection.
 */
package no.bridadex.gobi.gui.main.fragment;

import no.bridadex.gobi.manager.frequency.FrequencyTracker;

public final class SendImageFragmentInjector {
    public static void setRecentStoriesManager(SendImageFragment instance, FrequencyTracker recentStoriesManager) {
        instance.recentStoriesManager = recentStoriesManager;
    }
}
