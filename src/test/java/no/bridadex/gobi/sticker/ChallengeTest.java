package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.api.model.Sticker;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.sdk.camera2.ShareRequest;
import no.bridadex.gobi.sticker.challenge.ApiChallengeReporter;
import no.bridadex.gobi.sticker.challenge.ChallengeReporter;
import no.bridadex.gobi.sticker.challenge.ChallengeTrigger;
import no.bridadex.gobi.sticker.challenge.StreakStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Completable;

/** Challenges that unlock stickers on the stand-in: a post at 13:37 and days in a row. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    private static Calendar at(int day, int hour, int minute) {
        return new GregorianCalendar(2026, Calendar.MARCH, day, hour, minute);
    }

    private static Sticker sticker(String[] user, String name) {
        try {
            return AppDriver.api().getStickersUpdate(user[0], user[1]).execute().body().getStickers().stream()
                    .filter(s -> name.equals(s.getName())).findFirst().get();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("streak", 0);

    private ApiChallengeReporter reporter(String[] user) {
        return new ApiChallengeReporter(AppDriver.api(), new Credentials(user[0], user[1]), new StreakStore(prefs));
    }

    @Test
    public void aPostSharedAt1337UnlocksTheLeetSticker() {
        String[] user = AppDriver.newUser();
        ApiChallengeReporter reporter = reporter(user);
        MetaData metaData = new MetaData("[]", 7f, "", MetaData.CameraPosition.BACK);
        Collection<StoryToSendTo> stories = Collections.singleton(new StoryToSendTo("beach", 1, StoryToSendTo.OPEN));
        reporter.reportStickerSent(metaData, stories, at(1, 13, 36)).await();
        reporter.reportStickerSent(metaData, stories, at(1, 14, 37)).await();
        assertFalse(sticker(user, "leet").isUnlocked());

        // The trigger hears each shared post on the main bus; the reporter's clock reads 13:37.
        ChallengeTrigger trigger = new ChallengeTrigger(new ChallengeReporter() {
            @Override
            public Completable reportStickerSent(MetaData m, Collection<StoryToSendTo> s, Calendar now) {
                return reporter.reportStickerSent(m, s, at(1, 13, 37));
            }

            @Override
            public Completable reportStreak(Calendar now) {
                return reporter.reportStreak(now);
            }
        });
        BusProvider.getMainBus().register(trigger);
        BusProvider.getMainBus().post(new ShareRequest(metaData, Collections.singleton(stories.iterator().next())));
        BusProvider.getMainBus().unregister(trigger);
        AppDriver.idleUntil(() -> sticker(user, "leet").isUnlocked());
    }

    @Test
    public void theAppReportsTheLoginStreakAtItsStart() {
        String[] user = AppDriver.signedInUser();
        AppDriver.launch();
        AppDriver.idleUntil(() -> "1/3".equals(sticker(user, "streak3").getProgress()));
    }

    @Test
    public void theStreakCountsDaysInARowAndStartsOverAfterAGap() {
        String[] user = AppDriver.newUser();
        ApiChallengeReporter reporter = reporter(user);
        reporter.reportStreak(at(1, 22, 0)).await();
        reporter.reportStreak(at(2, 8, 0)).await();
        reporter.reportStreak(at(2, 23, 0)).await();
        assertEquals("2/3", sticker(user, "streak3").getProgress());
        reporter.reportStreak(at(3, 0, 5)).await();
        assertTrue(sticker(user, "streak3").isUnlocked());
        // A day without a start: the count starts over.
        reporter.reportStreak(at(5, 9, 0)).await();
        assertEquals(1, prefs.getInt("loginCount", 0));
    }
}
