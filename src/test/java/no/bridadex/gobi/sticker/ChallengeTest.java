/*
 * Checks the challenges that unlock stickers: a post made at 13:37, and a run of days on which the
 * app is started. Most checks drive an ApiChallengeReporter directly with fixed calendars, then
 * read the result back from the API through sticker(). The 13:37 check also goes through the real
 * editor and send screen, with the default time zone shifted so that the local clock reads 13:37.
 * The zone is restored afterwards.
 */
package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.api.model.Sticker;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.gui.Ui;
import no.bridadex.gobi.gui.main.fragment.SendFlow;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.sticker.challenge.ApiChallengeReporter;
import no.bridadex.gobi.sticker.challenge.StreakStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Challenges that unlock stickers on the stand-in: a post at 13:37 and days in a row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SendFlow.RenderedFrame.class)
public class ChallengeTest {

    /**
     * Builds a calendar in the default time zone for a day of one fixed month, so that days in a
     * row can be written as plain day numbers; at(2, 23, 0) and at(3, 0, 5) are only 65 minutes
     * apart but fall on consecutive days.
     */
    private static Calendar at(int day, int hour, int minute) {
        return new GregorianCalendar(2026, Calendar.MARCH, day, hour, minute);
    }

    /**
     * Fetches the user's whole sticker list and returns the one with the given name; get() throws
     * if no sticker has that name.
     */
    private static Sticker sticker(String[] user, String name) {
        try {
            return AppDriver.api().getStickersUpdate(user[0], user[1]).execute().body().getStickers().stream()
                    .filter(s -> name.equals(s.getName())).findFirst().get();
        } catch (IOException e) {
            // The IOException is wrapped so this helper can be called inside the lambdas passed to
            // idleUntil.
            throw new IllegalStateException(e);
        }
    }

    private static ApiChallengeReporter reporter(String[] user) {
        // The streak store is backed by the app's private shared preferences file "streak", so the
        // streak count is kept between reports within a test.
        return new ApiChallengeReporter(AppDriver.api(), new Credentials(user[0], user[1]),
                new StreakStore(RuntimeEnvironment.getApplication().getSharedPreferences("streak", 0)));
    }

    /**
     * Sets the phone's time zone, the default one that GregorianCalendar reads, so that its clock
     * reads 13:37:00 now.
     */
    private static void clockTo1337() {
        long day = 24 * 3600000L;
        // The current time modulo a day is the UTC time of day, so this offset moves UTC onto
        // 13:37; at 09:00 UTC it is 49,020,000 − 32,400,000 = 16,620,000 ms (+4:37), and at 20:00
        // UTC floorMod gives 63,420,000 ms (+17:37).
        long offset = Math.floorMod((13 * 60 + 37) * 60000L - System.currentTimeMillis(), day);
        // Offsets beyond half a day are folded back by one day, so +17:37 becomes −6:23, keeping
        // the zone within ±12 hours; a day in ms fits in an int, so the cast is exact.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Leet"));
    }

    @Test
    public void aPostSentFromTheEditorAt1337UnlocksTheLeetStickerAndOtherMinutesDoNot() {
        Editor editor = new Editor();
        ApiChallengeReporter reporter = reporter(editor.user);
        MetaData metaData = new MetaData("[]", 7f, "", MetaData.CameraPosition.BACK);
        StoryToSendTo story = new StoryToSendTo("beach", 1, StoryToSendTo.OPEN);
        // 13:36 and 14:37 each miss 13:37 by one field only, so neither may unlock the sticker.
        reporter.reportStickerSent(metaData, Collections.singleton(story), at(1, 13, 36)).await();
        reporter.reportStickerSent(metaData, Collections.singleton(story), at(1, 14, 37)).await();
        assertFalse(sticker(editor.user, "leet").isUnlocked());

        // The default zone is JVM-wide, so it is saved here and restored in finally to keep the
        // shifted clock out of other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            clockTo1337();
            editor.send();
            // The send runs asynchronously, so this polls the API until it reports the sticker
            // unlocked.
            AppDriver.idleUntil(() -> sticker(editor.user, "leet").isUnlocked());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theAppReportsTheLoginStreakAtItsStart() {
        String[] user = AppDriver.signedInUser();
        AppDriver.launch();
        // Launching the app as a signed-in user who has no earlier starts should count one day out
        // of three.
        AppDriver.idleUntil(() -> "1/3".equals(sticker(user, "streak3").getProgress()));
    }

    @Test
    public void theStreakCountsDaysInARowAndStartsOverAfterAGap() {
        String[] user = AppDriver.newUser();
        ApiChallengeReporter reporter = reporter(user);
        // Traced: day 1 gives a count of 1, day 2 at 08:00 gives 2, and day 2 at 23:00 is the same
        // day, so the count stays 2.
        reporter.reportStreak(at(1, 22, 0)).await();
        reporter.reportStreak(at(2, 8, 0)).await();
        reporter.reportStreak(at(2, 23, 0)).await();
        assertEquals("2/3", sticker(user, "streak3").getProgress());
        // Five minutes past midnight is already day 3, so the count reaches 3 and the sticker
        // unlocks.
        reporter.reportStreak(at(3, 0, 5)).await();
        assertTrue(sticker(user, "streak3").isUnlocked());
        // A day without a start: the count starts over.
        String sent = Ui.requestsDuring(() -> reporter.reportStreak(at(5, 9, 0)).await());
        // Day 4 is skipped, so the count must go back to 1 in the reported query; the captured
        // requests serve as the failure message.
        assertTrue(sent, sent.contains("channel=userStreak&count=1"));
    }
}
