package no.bridadex.gobi.sticker.challenge;

import android.content.SharedPreferences;

/**
 * The streak lives in two preference keys, challengeLastLogin and loginCount. Both are written
 * together, except by saveLastLogin.
 */
public class StreakStore {

	private final SharedPreferences prefs;

	public StreakStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Increment user login streak. Call when user is logged in and previous
	 * login was yesterday.
	 *
	 * @param now Current time
	 * @return	New consecutive login count
	 */
	public int incrementLoginCount(long now) {
		// A missing count reads as 0, so the first increment yields 1.
		int loginCount = prefs.getInt("loginCount", 0) + 1;
		// apply() writes asynchronously, so the computed count is returned instead of being read
		// back.
		prefs.edit().putLong("challengeLastLogin", now).putInt("loginCount", loginCount).apply();
		return loginCount;
	}

	/**
	 * Start the streak over.
	 *
	 * @param now Current time
	 * @return	Login count after resetting (= 1)
	 */
	public int resetLoginCount(long now) {
		prefs.edit().putLong("challengeLastLogin", now).putInt("loginCount", 1).apply();
		return 1;
	}

	/**
	 * Save the given time as last login time without changing the login count.
	 *
	 * @param now	Current time
	 */
	public void saveLastLogin(long now) {
		prefs.edit().putLong("challengeLastLogin", now).apply();
	}

	/**
	 * Return time of last login in millis since 1970-01-01, or -1 if none is saved.
	 *
	 * @return	Time of last login
	 */
	public long getLastLogin() {
		return prefs.getLong("challengeLastLogin", -1);
	}

}
