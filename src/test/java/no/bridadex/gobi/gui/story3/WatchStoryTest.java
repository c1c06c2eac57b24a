/*
 * Runs the story viewer under Robolectric through the Stories helper. Each test posts JPEGs, or a
 * zip, to a followed story, opens the story from the main list, the popup menu or
 * ViewStoryActivity, and then waits through Stories.play until a condition holds. The tests check
 * the viewer's two-digit counter text, for example "02" for the second image, the visibility of
 * views, temporary video files and what the app sent to the server. The last test checks
 * ClippedFrameLayout on its own, drawing with native graphics.
 */
package no.bridadex.gobi.gui.story3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.bus.event.StoryViewedEvent;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.dialogs.StoryPopupDialog;
import no.bridadex.gobi.sdk.internal.viewstory.ViewStoryActivity;
import no.bridadex.gobi.util.zip.ZipUtil;
import no.bridadex.gobi.view.ClippedFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Watching a story: from the main list, from ViewStoryActivity, rewound, and with a video in it. */
@RunWith(RobolectricTestRunner.class)
public class WatchStoryTest {

    @Test
    public void fromTheListItStartsAfterTheUsersPositionPlaysToTheEndAndReportsTheViews() throws IOException {
        Stories story = Stories.followed();
        // Three solid-colour JPEGs are posted, so the story holds three images, indexed 0 to 2.
        for (int rgb : new int[] {0xCC3333, 0x33CC33, 0x3333CC}) {
            story.post(Stories.jpeg(rgb), null, null);
        }
        List<Image> images = story.images(story.viewer);
        // Marking the first image as viewed with the viewer's name and token sets the user's
        // position there, so opening from the list starts at the second image and the counter
        // reads "02".
        AppDriver.api().setViewed(story.viewer[0], story.viewer[1], story.name, images.get(0).getImage()).execute();
        // Records the requests made for sendViewedData; lines() and story.body(sent) read them
        // back below.
        Stories.Requests sent = new Stories.Requests("sendViewedData");

        MainActivity main = (MainActivity) AppDriver.launch();
        // The event list is taken before the story opens, so a StoryViewedEvent posted during
        // playback is counted.
        List<StoryViewedEvent> viewed = story.viewedEvents();
        StoryImageFragment viewer = story.openFromList(main);
        assertEquals("02", Stories.counter(viewer));
        Stories.play(() -> "03".equals(Stories.counter(viewer)));
        // One condition waits for all four outcomes: the viewer has closed, the position is on the
        // last image, a report body exists and one event arrived. The order in which they happen
        // therefore does not matter.
        Stories.play(() -> !Stories.open(main) && story.userpos() == images.get(2).getPosition() && story.body(sent) != null
                && viewed.size() == 1);

        List<String> request = sent.lines();
        // The username header is "B64-" followed by standard Base64 of the UTF-8 name; the name
        // "ab", for example, is sent as "B64-YWI=".
        assertTrue(request.toString(), request.contains("X-Gobi-Token: " + story.viewer[1]) && request.contains("X-Gobi-Username: B64-"
                + Base64.getEncoder().encodeToString(story.viewer[0].getBytes(StandardCharsets.UTF_8))));
        // Views are reported only for images 1 and 2, not for image 0, which was already seen, and
        // they are followed by an exit with method "complete". Stories.view builds the start of
        // each interaction, and the test appends the rest.
        assertEquals("{\"story\":\"" + story.name + "\",\"interactions\":[" + Stories.view(images.get(1), "no") + "1.0,\"type\":\"view\"},"
                + Stories.view(images.get(2), "no") + "1.0,\"type\":\"view\"},{\"method\":\"complete\",\"type\":\"exit\"}]}", story.body(sent));
        // The event's index is 2, the zero-based index of the third and last image.
        assertEquals(2, viewed.get(0).index);
    }

    @Test
    public void viewStoryActivityPlaysTheStoryAndFinishesAtItsEnd() {
        Stories story = Stories.followed();
        story.post(Stories.jpeg(0xCC9933), null, null);
        // The activity finds the story only through these two extras: the story name and its
        // display name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewStoryActivity.class)
                .putExtra("no.bridadex.gobi.ViewStoryActivity.storyName", story.name)
                .putExtra("no.bridadex.gobi.ViewStoryActivity.storyDisplayName", story.display);
        // setup() takes the activity through create, start and resume, so the viewer fragment
        // exists before it is looked up.
        FragmentActivity activity = Robolectric.buildActivity(ViewStoryActivity.class, intent).setup().get();

        StoryImageFragment viewer = Stories.viewer(activity);
        // With a single image the counter reads "01", and playing past it must finish the
        // activity.
        assertEquals("01", Stories.counter(viewer));
        assertTrue(AppDriver.texts(viewer.getView()).contains(story.display));
        Stories.play(activity::isFinishing);
    }

    @Test
    public void rewindPlaysFromTheFirstImageThoughAllWereSeen() throws IOException {
        Stories story = Stories.followed();
        story.post(Stories.jpeg(0x339999), null, null);
        story.post(Stories.jpeg(0x993399), null, null);
        // Marking the second and last image as viewed means every image has been seen, yet rewind
        // must still restart at "01".
        AppDriver.api().setViewed(story.viewer[0], story.viewer[1], story.name, story.images(story.viewer).get(1).getImage()).execute();

        MainActivity main = (MainActivity) AppDriver.launch();
        story.tapRow(main);
        StoryPopupDialog popup = Screens.await(main, StoryPopupDialog.class);
        // The rewind click comes only after Stories.waitOutTapLimit returns, so it does not fall
        // within that tap limit.
        Stories.waitOutTapLimit();
        popup.getView().findViewById(R.id.story_popup_menu_rewind_layout).performClick();

        StoryImageFragment viewer = Stories.viewer(main);
        assertEquals("01", Stories.counter(viewer));
        Stories.play(() -> "02".equals(Stories.counter(viewer)));
    }

    @Test
    public void aZipPlaysAsAVideoUnderItsOverlayAndItsTemporaryVideoIsDeleted() {
        Stories story = Stories.followed();
        // A 120x80 white PNG serves as the overlay; its width identifies it when it is shown
        // below.
        byte[] overlay = Stories.picture(0xFFFFFF, 120, 80, "png");
        // The zip holds a short byte string as "vid1.mp4" and the overlay as "image.png"; a plain
        // JPEG follows it as the second image.
        story.post(null, ZipUtil.zip(Pair.create("video frames".getBytes(StandardCharsets.UTF_8), "vid1.mp4"), Pair.create(overlay, "image.png")), null);
        story.post(Stories.jpeg(0x3399CC), null, null);
        // The temporary videos that exist beforehand are noted, so only the file this playback
        // writes is counted.
        Set<String> before = videos();

        MainActivity main = (MainActivity) AppDriver.launch();
        story.tapRow(main);
        // The host decodes no video: it lasts no time, until the next frame.
        Stories.play(1, () -> {
            StoryImageFragment viewer = Screens.find(main, StoryImageFragment.class);
            return viewer != null && viewer.getView() != null
                    && viewer.getView().findViewById(R.id.view_view_story).getVisibility() == View.GONE;
        });
        StoryImageFragment viewer = Screens.find(main, StoryImageFragment.class);
        ImageView image = viewer.getView().findViewById(R.id.imageView_view_story);
        // A bitmap width of 120 shows that the image view displays the zip's overlay, not a JPEG.
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, viewer.getView().findViewById(R.id.view_view_story).getVisibility());
        // Exactly one new vid*.mp4 file must have appeared, the one unpacked for playback.
        Set<String> played = videos();
        played.removeAll(before);
        assertEquals(1, played.size());

        // Once the viewer reaches the second image, view_view_story is visible again. The next
        // wait then holds until the unpacked video is gone from the temporary directory.
        Stories.play(() -> "02".equals(Stories.counter(viewer)));
        assertEquals(View.VISIBLE, viewer.getView().findViewById(R.id.view_view_story).getVisibility());
        Stories.play(() -> !videos().containsAll(played));
    }

    private static Set<String> videos() {
        // Lists names in the JVM temporary directory that start with "vid" and end with ".mp4";
        // the returned set is mutable, so callers can remove entries from it.
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("vid") && name.endsWith(".mp4"));
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRoundedFrameAroundAStoryClipsToItsNewSizeAfterAResize() {
        ClippedFrameLayout frame = new ClippedFrameLayout(RuntimeEnvironment.getApplication());
        View content = new View(RuntimeEnvironment.getApplication());
        content.setBackgroundColor(Color.BLUE);
        frame.addView(content);
        // Laying out first at 100 and then at 300 tests the resize: if clipping kept the first
        // size, pixel (200, 150) would lie outside the 100x100 area and would not be blue.
        for (int size : new int[] {100, 300}) {
            frame.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
            frame.layout(0, 0, size, size);
        }

        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(drawn));
        assertEquals(Color.BLUE, drawn.getPixel(200, 150));
    }
}
