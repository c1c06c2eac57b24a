/*
 * Converts analytics events into Google Analytics hits on a single Tracker that every handler
 * shares. Each of four event types has an Otto @Subscribe handler, which runs when the object is
 * registered on a bus that posts that type. Each handler builds the matching HitBuilders hit and
 * sends it. Screen views are the only case that also changes tracker state: the screen name is
 * stored on the tracker, and Tracker carries it into later hits.
 */
package no.bridadex.gobi.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import no.bridadex.gobi.analytics2.GeneralEvent;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.analytics2.SocialNetworkEvent;
import no.bridadex.gobi.analytics2.TimingEvent;

public class AnalyticsEventTracker implements AnalyticsEventSink {
	private final Tracker tracker;

	public AnalyticsEventTracker(final Tracker tracker) {
		this.tracker = tracker;
	}

	@com.squareup.otto.Subscribe
	public void onGeneralEvent(GeneralEvent event) {
		// Only category and action are set, so the hit has no label or value.
		tracker.send(new HitBuilders.EventBuilder(event.category, event.action).build());
	}

	@com.squareup.otto.Subscribe
	public void onScreenViewEvent(ScreenViewEvent event) {
		// The name is stored on the tracker even when it is null, but a screen-view hit is sent
		// only for a non-null name.
		tracker.setScreenName(event.screenName);
		if (event.screenName != null) {
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@com.squareup.otto.Subscribe
	public void onSocialNetworkEvent(SocialNetworkEvent event) {
		tracker.send(new HitBuilders.SocialBuilder().setNetwork(event.network).setAction(event.action).setTarget(event.target).build());
	}

	@com.squareup.otto.Subscribe
	public void onTimingEvent(TimingEvent event) {
		tracker.send(new HitBuilders.TimingBuilder(event.category, event.variable, event.value).build());
	}
}
