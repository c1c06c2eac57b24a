/*
 * Turns app events into challenge reports. The Otto bus subscriber for posted images and
 * reportLogin for logins each pass the current time to the reporter and subscribe at once, so the
 * work starts on the call. One shared subscriber only logs completion or errors.
 */
package no.bridadex.gobi.sticker.challenge;

import com.squareup.otto.Subscribe;

import java.util.GregorianCalendar;

import rx.Subscription;
import timber.log.Timber;

public class ChallengeTrigger {

	private final ChallengeReporter reporter;

	public ChallengeTrigger(ChallengeReporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * Broadcasted whenever an image is posted
	 */
	@Subscribe
	public void onImagePostedEvent(no.bridadex.gobi.sdk.camera2.ShareRequest request) {
		reporter
				.reportStickerSent(request.metaData, request.stories, GregorianCalendar.getInstance())
				.subscribe(subscriber);
	}

	/**
	 * Reports user login.
	 */
	public void reportLogin() {
		reporter.reportStreak(GregorianCalendar.getInstance()).subscribe(subscriber);
	}

	/**
	 * No result goes back to callers, and failures end up only in the log.
	 */
	private rx.CompletableSubscriber subscriber = new rx.CompletableSubscriber() {
		@Override
		public void onSubscribe(Subscription nVar) {

		}

		@Override
		public void onCompleted() {
			Timber.d("Done");
		}

		@Override
		public void onError(Throwable throwable) {
			Timber.e(throwable, "Failed to register friend invite");
		}
	};

}
