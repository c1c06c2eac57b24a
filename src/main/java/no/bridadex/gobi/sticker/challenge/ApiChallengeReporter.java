package no.bridadex.gobi.sticker.challenge;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

import no.bridadex.gobi.api.events.GobiApi;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.sdk.MetaData;

import rx.functions.Func1;
import timber.log.Timber;

public class ApiChallengeReporter implements ChallengeReporter {

	/**
	 * Shared by every request: maps a Result to its success flag.
	 */
	private static final Func1<Result, Boolean> successFilter = new Func1<Result, Boolean>() {
		@Override
		public Boolean call(Result result) {
			return result.isSuccess();
		}
	};

	private final StreakStore streakStore;
	private final Credentials userCredentials;
	final GobiApi api;

	public ApiChallengeReporter(GobiApi api, Credentials userCredentials, StreakStore streakStore) {
		this.api = api;
		this.userCredentials = userCredentials;
		this.streakStore = streakStore;
	}

	/**
	 * Reports that sticker has been sent
	 */
	@Override
	public rx.Completable reportStickerSent(MetaData metaData, Collection<StoryToSendTo> stories,
									Calendar cal) {
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		// Only that exact minute counts, read in cal's own time zone.
		if (hours == 13 && minutes == 37) {
			// Only counts when sent at 13:37
			return api
					.registerChallenge(userCredentials.username, userCredentials.token, "sent1337",
							0)
					.filter(successFilter).toCompletable();
		}
		else {
			// Outside 13:37 nothing is sent.
			return rx.Completable.complete();
		}
	}

	/**
	 * Reports login. Counts number of days in a row the user has been online and counts consequetive days.
	 */
	@Override
	public rx.Completable reportStreak(Calendar cal) {
		long now = cal.getTimeInMillis();
		long lastLogin = streakStore.getLastLogin();
		// -1 is what StreakStore returns when no login was ever saved.
		if (lastLogin < 0) {
			// First time
			int loginCount = streakStore.resetLoginCount(now);
			return api.registerChallenge(userCredentials.username, userCredentials.token, "userStreak",
					loginCount).filter(successFilter).toCompletable();
		}
		// Builds the whole calendar day after the last login. For a login Monday 22:00 the window
		// is Tuesday 00:00:00.000 to 23:59:59.999.
		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(lastLogin);

		// End of the day after the last login
		c.add(Calendar.DAY_OF_YEAR, 1);
		// The end is computed first because the same calendar is then rewound to midnight of that
		// day.
		c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
		c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
		long endOfYesterday = c.getTimeInMillis();

		// Start of the day after the last login
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long startOfToday = c.getTimeInMillis();

		if (startOfToday <= now && now <= endOfYesterday) {
			// Logged in yesterday and today. Counts as streak
			int loginCount = streakStore.incrementLoginCount(now);
			return api
					.registerChallenge(userCredentials.username, userCredentials.token, "userStreak",
							loginCount).filter(successFilter).toCompletable();
		}
		else if (now > endOfYesterday) {
			// Too long since last login. Start over!!!
			int loginCount = streakStore.resetLoginCount(now);
			return api
					.registerChallenge(userCredentials.username, userCredentials.token, "userStreak",
							loginCount).filter(successFilter).toCompletable();
		}
		else {
			// Reaching here means a login on the same day as the last one: the count and the
			// stored time stay. That keeps tomorrow's window anchored. Only a clock set backwards
			// moves the stored time.
			if (now < lastLogin) {
				// Time travelers beware...
				Timber.w("Time traveler detected! Watch out for Biff Tannen.");
				streakStore.saveLastLogin(now);
			}
		}
		return rx.Completable.complete();
	}


}
