/*
 * Exercises the story viewer's touch controls through the Stories helpers. In each test, an owner
 * posts one-second photos to a followed story, and the viewer is opened either from the main list
 * or by starting ViewStoryActivity with the story name in its intent. The test then feeds taps or
 * touch sequences and runs the paused clock with Stories.play until the counter, the overlay or
 * the recorded reports reach the expected state. For reporting, a Requests handler collects the
 * logged sendViewedData body and viewedEvents collects bus events; both are set up before the
 * viewer opens.
 */
package no.bridadex.gobi.gui.story3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.bus.event.StoryViewedEvent;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.sdk.internal.viewstory.ViewStoryActivity;
import no.bridadex.gobi.view.SwipeableClippedFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The story viewer's controls: taps, pauses (the screen's and a held swipe) and closing by swipe. */
@RunWith(RobolectricTestRunner.class)
public class TapPauseCloseTest {

    @Test
    public void aTapInTheLeftFifthGoesBackAnyOtherForwardAndEachTapIsRecorded() {
        Stories story = Stories.followed();
        for (int rgb : new int[] {0xCC3333, 0x33CC33, 0x3333CC}) {
            story.post(Stories.jpeg(rgb), null, null);
        }
        // The image list is read from the server before viewing, so the expected media and
        // positions come from it.
        List<Image> images = story.images(story.viewer);
        // Created before launch, so its handler is attached before any viewed data is logged.
        Stories.Requests sent = new Stories.Requests("sendViewedData");
        MainActivity main = (MainActivity) AppDriver.launch();
        StoryImageFragment viewer = story.openFromList(main);
        assertEquals("01", Stories.counter(viewer));

        // 0.25 of the width is past the left fifth, so this tap goes forward: the counter moves
        // from 01 to 02.
        Stories.tap(viewer, 0.25f);
        Stories.play(() -> "02".equals(Stories.counter(viewer)));
        // 0.15 lies inside the left fifth (0.2), so this tap goes back: the counter moves from 02
        // to 01.
        Stories.tap(viewer, 0.15f);
        Stories.play(() -> "01".equals(Stories.counter(viewer)));
        // The body shows up once the story has played to its end, as its final "complete" exit
        // entry shows.
        Stories.play(() -> story.body(sent) != null);

        String body = story.body(sent);
        // The first entry is image 0, marked "yes" for the forward tap; view() stops at
        // "duration":, so its duration is not compared.
        assertTrue(body, body.startsWith("{\"story\":\"" + story.name + "\",\"interactions\":[" + Stories.view(images.get(0), "yes")));
        assertTrue(body, body.contains("},"  + Stories.view(images.get(1), "back")));
        // Image 2 ran its full second untapped, so it is "no" with 1.0, followed by the exit entry
        // whose method is complete.
        assertTrue(body, body.endsWith(Stories.view(images.get(2), "no") + "1.0,\"type\":\"view\"},{\"method\":\"complete\",\"type\":\"exit\"}]}"));
    }

    @Test
    public void theTimerHoldsWhileTheScreenIsPausedAndWhileASwipeIsHeld() {
        Stories story = Stories.followed();
        for (int rgb : new int[] {0xCC3333, 0x33CC33, 0x3333CC}) {
            story.post(Stories.jpeg(rgb), null, null);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewStoryActivity.class)
                .putExtra("no.bridadex.gobi.ViewStoryActivity.storyName", story.name);
        ActivityController<ViewStoryActivity> screen = Robolectric.buildActivity(ViewStoryActivity.class, intent).setup();
        StoryImageFragment viewer = Stories.viewer(screen.get());

        // While paused, three seconds of clock (three image durations) leave the counter at 01;
        // after resume the timer carries on to 02.
        screen.pause();
        long paused = SystemClock.uptimeMillis();
        Stories.play(() -> SystemClock.uptimeMillis() - paused > 3000);
        assertEquals("01", Stories.counter(viewer));
        screen.resume();
        Stories.play(() -> "02".equals(Stories.counter(viewer)));

        long down = SystemClock.uptimeMillis();
        // A press at 30% of the swipe layout's height, dragged to 50% and kept down, holds the
        // timer for three seconds.
        Stories.touch(viewer, MotionEvent.ACTION_DOWN, down, 0.3f);
        Stories.touch(viewer, MotionEvent.ACTION_MOVE, down, 0.5f);
        Stories.play(() -> SystemClock.uptimeMillis() - down > 3000);
        assertEquals("02", Stories.counter(viewer));
        // Releasing the press lets the timer run on to the third image.
        Stories.touch(viewer, MotionEvent.ACTION_UP, down, 0.5f);
        Stories.play(() -> "03".equals(Stories.counter(viewer)));
    }

    @Test
    public void aSwipeTheSystemCancelsSettlesBackAndLetsTheStoryPlayOn() {
        Stories story = Stories.followed();
        for (int rgb : new int[] {0xCC3333, 0x33CC33, 0x3333CC}) {
            story.post(Stories.jpeg(rgb), null, null);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewStoryActivity.class)
                .putExtra("no.bridadex.gobi.ViewStoryActivity.storyName", story.name);
        StoryImageFragment viewer = Stories.viewer(Robolectric.buildActivity(ViewStoryActivity.class, intent).setup().get());
        SwipeableClippedFrameLayout layout = (SwipeableClippedFrameLayout) viewer.getView().getParent();
        // The swipe begins only once the overlay position reads 0.
        Stories.play(() -> layout.getOverlayPosition() == 0);

        long down = SystemClock.uptimeMillis();
        Stories.touch(viewer, MotionEvent.ACTION_DOWN, down, 0.3f);
        Stories.touch(viewer, MotionEvent.ACTION_MOVE, down, 0.5f);
        // The gesture ends with a cancel mid-drag instead of an up.
        Stories.touch(viewer, MotionEvent.ACTION_CANCEL, down, 0.5f);
        // Each image lasts a second.
        Stories.play(() -> SystemClock.uptimeMillis() - down > 1500);
        // 1.5 s after the press the second image is up, so the timer ran on after the cancel, and
        // the overlay is back at 0.
        assertEquals("02", Stories.counter(viewer));
        assertEquals(0f, layout.getOverlayPosition(), 0f);
    }

    @Test
    public void swipingTheStoryAwayClosesItAndReportsTheImageSeen() {
        Stories story = Stories.followed();
        story.post(Stories.jpeg(0xCC3333), null, null);
        story.post(Stories.jpeg(0x33CC33), null, null);
        List<Image> images = story.images(story.viewer);
        Stories.Requests sent = new Stories.Requests("sendViewedData");
        MainActivity main = (MainActivity) AppDriver.launch();
        // Registered before opening, so the single expected StoryViewedEvent is caught.
        List<StoryViewedEvent> viewed = story.viewedEvents();
        StoryImageFragment viewer = story.openFromList(main);

        long down = SystemClock.uptimeMillis();
        // A press at 10% of the height, dragged to 80% and released, is a long downward swipe that
        // closes the viewer.
        Stories.touch(viewer, MotionEvent.ACTION_DOWN, down, 0.1f);
        Stories.touch(viewer, MotionEvent.ACTION_MOVE, down, 0.8f);
        Stories.touch(viewer, MotionEvent.ACTION_UP, down, 0.8f);
        // Waits for every effect: the viewer gone, the server's userpos at the first image's
        // position, the body logged and one bus event.
        Stories.play(() -> !Stories.open(main) && story.userpos() == images.get(0).getPosition() && story.body(sent) != null
                && viewed.size() == 1);

        // Only the first image appears, untapped with a full 1.0, and the exit method is close
        // rather than complete.
        assertEquals("{\"story\":\"" + story.name + "\",\"interactions\":[" + Stories.view(images.get(0), "no")
                + "1.0,\"type\":\"view\"},{\"method\":\"close\",\"type\":\"exit\"}]}", story.body(sent));
        // The event's index is 0, the first image's place in the list, matching the single image
        // reported above.
        assertEquals(0, viewed.get(0).index);
    }
}
