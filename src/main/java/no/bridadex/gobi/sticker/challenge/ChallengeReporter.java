/*
 * Reports challenge events, a sticker send and a login streak, as rx Completables timed by the
 * given calendar.
 */
package no.bridadex.gobi.sticker.challenge;

import java.util.Calendar;
import java.util.Collection;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.sdk.MetaData;

public interface ChallengeReporter {
	rx.Completable reportStickerSent(MetaData metaData, Collection<StoryToSendTo> stories, Calendar cal);
	rx.Completable reportStreak(Calendar cal);
}
