/*
 * Builds a StoryViewer directly over a bare Activity and the inflated image layout, and feeds it
 * Image entries that point at a local HttpServer. The listener records which images were shown, at
 * what uptime, and whether the story ended. The server picks its behaviour from the prefix of each
 * request's file name and counts hits per name, so tests can assert retry counts and whether a
 * later image was ever asked for. The choreographer is paused in serve, so the clock advances only
 * as Stories.play idles the main looper. The fields from and seconds must be set before play(...)
 * is called, because the Image list and the start index are built from them at that point.
 */
package no.bridadex.gobi.gui.story3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.http.HttpClientProvider;
import no.bridadex.gobi.manager.story.StoryViewer;
import no.bridadex.gobi.view.TimerView;
import no.bridadex.gobi.view.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The downloader's error paths under the story player, as the viewer joins them: a small local
 * server answers each image address with a 404, failures, a body that is no image, or an answer held back.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryDownloadTest {

    private HttpServer server;
    /**
     * Request count per path name, updated from the server's worker threads; merge keeps each
     * increment atomic.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Filled by onImageShown in the order images appeared; shownAt holds the matching uptime
     * readings, so the gap between two shows can be measured.
     */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private final List<Long> shownAt = new CopyOnWriteArrayList<>();
    /**
     * Set by onStoryEnded and polled by Stories.play.
     */
    private boolean ended;
    /**
     * Start index handed to player.start; it stays zero unless a test sets it.
     */
    private int from;
    /**
     * Duration given to every Image built in play: 0.2 makes each image last a fifth of a second,
     * and 100 keeps one on screen for the whole test so only taps move the viewer.
     */
    private float seconds = 0.2f;
    /**
     * The ImageView the presenter draws into, kept so tests can read the width of the shown
     * bitmap.
     */
    private ImageView picture;
    /**
     * Answers for paths starting with "held" block on this after sending headers; it is released
     * by a test or by stop().
     */
    private final CountDownLatch held = new CountDownLatch(1);

    @Before
    public void serve() throws IOException {
        ShadowChoreographer.setPaused(true);
        byte[] jpeg = Stories.jpeg(0x336699);
        // Port 0 lets the system pick a free port; play() reads it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // hit is this request's 1-based count for the name, so "flaky" answers 500 on hits 1
            // and 2, and 200 from hit 3 on.
            int hit = hits.merge(name, 1, Integer::sum);
            try {
                // "slow" paths answer 300 ms late in real time, long enough for a neighbouring
                // image to arrive first.
                Thread.sleep(name.startsWith("slow") ? 300 : 0);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // For example, missing1.jpg gives 404, fails.jpg gives 500 every time, flaky.jpg gives
            // 500, 500, 200, and any other name gives 200.
            int code = name.startsWith("missing") ? 404 : name.startsWith("fails") || (name.startsWith("flaky") && hit < 3) ? 500 : 200;
            // A 200 for a name containing "wide" (wide.jpg, heldwide.jpg) carries a 180x160
            // picture instead of the 90x160 default; the bitmap width is how tests tell which
            // answer is on screen.
            byte[] body = name.startsWith("json") || code != 200 ? "{\"status\":\"moved\"}".getBytes(StandardCharsets.UTF_8)
                    : name.contains("wide") ? Stories.picture(0x336699, 180, 160, "jpg") : jpeg;
            // Only "json" paths are labelled application/json; everything else claims image/jpeg,
            // the error bodies included.
            exchange.getResponseHeaders().set("Content-Type", name.startsWith("json") ? "application/json" : "image/jpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Headers go out and are flushed, then the body waits on the latch, so the client
                // sees an answer that has started but does not finish.
                if (name.startsWith("held")) {
                    out.flush();
                    held.await();
                }
                out.write(body);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A cached pool lets a held answer tie up one thread while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stop() {
        // Releases any held answer first, so no handler thread is left waiting when the server
        // stops.
        held.countDown();
        server.stop(0);
    }

    /** Plays the images (each a fifth of a second, or seconds) from from, in the viewer's own views and player. */
    private StoryViewer play(String... names) {
        // A plain Activity is enough because the views come from inflating the image layout
        // directly, outside any fragment.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View views = LayoutInflater.from(activity).inflate(R.layout.gobicore_fragment_view_image, null);
        TimerView timer = views.findViewById(R.id.timeCountdown_view_story);
        StoryMediaPresenter media = new StoryMediaPresenter(picture = views.findViewById(R.id.imageView_view_story),
                (VideoView) views.findViewById(R.id.videoView_view_story), timer);
        StoryViewer player = new StoryViewer(media, timer, activity, HttpClientProvider.getClient());
        player.setListener(new StoryViewer.StoryListener() {
            @Override
            public void onProgressChanged(int index) {
            }

            @Override
            public void onStoryEnded() {
                ended = true;
            }

            @Override
            public void onImageShown(Image image) {
                shown.add(image.getImage());
                shownAt.add(SystemClock.uptimeMillis());
            }
        });
        List<Image> images = new ArrayList<>();
        for (String name : names) {
            // The position is images.size() + 1 before adding, so positions run 1, 2, 3... in the
            // order of names.
            images.add(new Image(name, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name, 0, 0, images.size() + 1, seconds));
        }
        // from indexes into names, so from = 2 starts at the third image.
        player.start(images, from);
        return player;
    }

    @Test
    public void aMissingImageIsSkippedWhetherShownOrPreloaded() {
        play("missing1.jpg", "a.jpg", "missing2.jpg", "b.jpg");
        Stories.play(() -> ended);
        // Both missing entries are dropped: missing1 when it was due on screen, and missing2 while
        // it was preloading behind a.jpg.
        assertEquals(List.of("a.jpg", "b.jpg"), shown);
        // The missing preload cut nothing short: a.jpg had its whole fifth of a second.
        assertTrue(shownAt.get(1) - shownAt.get(0) >= 200);
    }

    @Test
    public void aFailedImageIsAskedForThreeTimesAtMost() {
        play("a.jpg", "flaky.jpg", "fails.jpg");
        Stories.play(() -> shown.size() == 2);
        // With the clock held, flaky.jpg stays on screen: moving on would count fails.jpg's tries anew.
        AppDriver.idleUntil(() -> hits.getOrDefault("fails.jpg", 0) == 3);
        long now = SystemClock.uptimeMillis();
        // Two seconds of clock, ten image durations, give room for further tries or an end to show
        // up; neither does.
        Stories.play(() -> SystemClock.uptimeMillis() - now > 2000);

        assertEquals(List.of("a.jpg", "flaky.jpg"), shown);
        assertEquals(3, (int) hits.get("flaky.jpg"));
        assertEquals(3, (int) hits.get("fails.jpg"));
        assertFalse(ended);
    }

    @Test
    public void aBodyOfJsonIsOnlyLoggedAndTheViewerWaitsOnIt() {
        play("a.jpg", "json.jpg", "b.jpg");
        // Waits until a.jpg is up and json.jpg has been requested, then runs the clock for two
        // seconds.
        Stories.play(() -> shown.size() == 1 && hits.containsKey("json.jpg"));
        long now = SystemClock.uptimeMillis();
        Stories.play(() -> SystemClock.uptimeMillis() - now > 2000);
        assertEquals(List.of("a.jpg"), shown);
        // b.jpg was never even requested, so the viewer did not get past json.jpg.
        assertFalse(hits.containsKey("b.jpg") || ended);
    }

    @Test
    public void aForwardTapBeforeTheBackTapsImageArrivesShowsTheSameImageAgain() {
        // From the third of four, whose next (a wider picture) is in by then; the second comes slowly.
        from = 2;
        seconds = 100;
        StoryViewer player = play("a.jpg", "slow.jpg", "b.jpg", "wide.jpg");
        // Starts on b.jpg and waits until wide.jpg, the image after it, has been asked for.
        Stories.play(() -> shown.size() == 1 && hits.containsKey("wide.jpg"));
        long now = System.currentTimeMillis();
        // 200 ms of real time lets wide.jpg's answer arrive.
        Stories.play(() -> System.currentTimeMillis() - now > 200);
        // Back toward slow.jpg, whose image is not in, and then forward again before it arrives.
        player.onTapBackward();
        player.onTapForward();
        Stories.play(() -> shown.size() == 2);
        // b.jpg is shown twice: the forward tap returned to the image the back tap left, not to
        // wide.jpg.
        assertEquals(List.of("b.jpg", "b.jpg"), shown);
        // 90 is the default picture's width; the wide picture's width is 180.
        assertEquals(90, ((RoundedBitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aNextImageWhoseAnswerLandsAfterABackTapIsNotShownForTheImageBeforeIt() throws Exception {
        // From the second of four: a forward tap asks for the fourth (a wider picture), whose answer is held.
        from = 1;
        seconds = 100;
        StoryViewer player = play("a.jpg", "b.jpg", "c.jpg", "heldwide.jpg");
        Stories.play(() -> shown.size() == 1 && hits.containsKey("c.jpg"));
        long now = System.currentTimeMillis();
        Stories.play(() -> System.currentTimeMillis() - now > 200);
        // Forward to c.jpg, after which heldwide.jpg is requested and hangs on the latch.
        player.onTapForward();
        Stories.play(() -> shown.size() == 2 && hits.containsKey("heldwide.jpg"));
        // A real-time pause so the held request is in flight before the back tap.
        Thread.sleep(300);
        // As on a busy device, the downloader's cancel (an AsyncTask) waits behind other work.
        CountDownLatch busy = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor until busy is released, or for at most ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Back to b.jpg; the wait holds until it is shown and a.jpg, the image before it, has been
        // requested.
        player.onTapBackward();
        Stories.play(() -> shown.size() == 3 && hits.containsKey("a.jpg"));
        // Only now does heldwide.jpg's answer complete, after the back tap and while the executor
        // is still blocked.
        held.countDown();
        Thread.sleep(300);
        busy.countDown();
        player.onTapForward();
        Stories.play(() -> shown.size() == 4);
        // The late wide answer never reached the screen: the sequence is b, c, b, c, and the
        // bitmap is still 90 px wide.
        assertEquals(List.of("b.jpg", "c.jpg", "b.jpg", "c.jpg"), shown);
        assertEquals(90, ((RoundedBitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }
}
