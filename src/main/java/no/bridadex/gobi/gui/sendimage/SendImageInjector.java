/*
 * Static setters that let injection code fill SendImageFragment's package-private storyManager and
 * userSession fields, which onViewCreated and the join calls read.
 */
package no.bridadex.gobi.gui.sendimage;

import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;

public final class SendImageInjector {

    public static void injectStoryManager(SendImageFragment target, FrequencyTracker storyManager) {
        target.storyManager = storyManager;
    }

    public static void injectUserSession(SendImageFragment target, Credentials userSession) {
        target.userSession = userSession;
    }
}
