package no.bridadex.gobi.analytics;

import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.h;

import no.bridadex.gobi.analytics2.GeneralEvent;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.analytics2.SocialNetworkEvent;
import no.bridadex.gobi.analytics2.TimingEvent;

/**
 * Event fields are forwarded as they are, with no null checks.
 */
public class AnalyticsEventTracker implements AnalyticsEventSink {
	private final h tracker;

	public AnalyticsEventTracker(final h tracker) {
		this.tracker = tracker;
	}

	@com.squareup.otto.Subscribe
	public void onGeneralEvent(GeneralEvent event) {
		tracker.a(new e.a_2(event.category, event.action).a());
	}

	@com.squareup.otto.Subscribe
	public void onScreenViewEvent(ScreenViewEvent event) {
		// The screen name goes to the tracker even when null; the second call runs only for a
		// non-null name.
		tracker.a(event.screenName);
		if (event.screenName != null) {
			tracker.a(new e.d_2().a());
		}
	}

	@com.squareup.otto.Subscribe
	public void onSocialNetworkEvent(SocialNetworkEvent event) {
		tracker.a(new e.e_2().a(event.network).b(event.action).c(event.target).a());
	}

	@com.squareup.otto.Subscribe
	public void onTimingEvent(TimingEvent event) {
		tracker.a(new e.f(event.category, event.variable, event.value).a());
	}
}
