package no.bridadex.gobi.gui.story3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.events.GobiApi;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.event.StoryViewedEvent;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.robolectric.shadows.ShadowChoreographer;

/**
 * A story on the stand-in, posted to by its owner (another user) and followed by the signed-in
 * test user; and the story viewer as the test user watches it.
 */
public final class Stories {

    public final String[] owner;
    public final String[] viewer;
    public final String name;
    public final String display;

    private Stories(String[] owner, String[] viewer, String name, String display) {
        this.owner = owner;
        this.viewer = viewer;
        this.name = name;
        this.display = display;
    }

    /**
     * A new story of a new owner, followed by a new user who is signed in on the device. Pauses
     * the choreographer, so animations and the viewer's timer run only as play() runs the clock.
     */
    public static Stories followed() {
        ShadowChoreographer.setPaused(true);
        try {
            GobiApi api = AppDriver.api();
            String[] owner = AppDriver.newUser();
            String display = Screens.unique("Harbour");
            String name = api.createStory(owner[0], owner[1], display, "", "10.7", "59.9").execute().body().getStory();
            String[] viewer = AppDriver.signedInUser();
            api.addStory(viewer[0], viewer[1], name).execute();
            return new Stories(owner, viewer, name, display);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The owner posts a photo (or a video zip) lasting a second, with a sticker payload or null. */
    public void post(byte[] jpeg, byte[] zip, String stickers) {
        post("1", jpeg, zip, stickers);
    }

    /** As post(..), lasting the given seconds. */
    public void post(String seconds, byte[] jpeg, byte[] zip, String stickers) {
        MediaType type = MediaType.parse("application/octet-stream");
        AppDriver.api().uploadImage(owner[0], owner[1], jpeg == null ? null : RequestBody.create(type, jpeg),
                zip == null ? null : RequestBody.create(type, zip), null, seconds,
                Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)), stickers, 0, 0, "").toBlocking().first();
    }

    /** The story's images as the stand-in gives them to the user. */
    public List<Image> images(String[] user) {
        return AppDriver.api().getImagesForStory(user[0], user[1], name).toBlocking().first().getData().getImages();
    }

    public int userpos() {
        return AppDriver.api().getImagesForStory(viewer[0], viewer[1], name).toBlocking().first().getData().getUserpos();
    }

    /** A small real JPEG in one colour. */
    public static byte[] jpeg(int rgb) {
        return picture(rgb, 90, 160, "jpg");
    }

    /** A small real picture in one colour, in the given ImageIO format. */
    public static byte[] picture(int rgb, int width, int height, String format) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One entry of the viewed data the app sends: a view of the image, up to its duration. */
    public static String view(Image image, String tapped) {
        return "{\"media\":\"" + image.getImage() + "\",\"tapped\":\"" + tapped + "\",\"position\":" + image.getPosition()
                + ",\"duration\":";
    }

    /** The viewed data's JSON body as sent, or null. */
    public String body(Requests sent) {
        for (String line : sent.lines()) {
            if (line.startsWith("{\"story\":\"" + name + "\"")) {
                return line;
            }
        }
        return null;
    }

    /** Taps the story's row in the main list; returns the story's viewer once it shows an image. */
    public StoryImageFragment openFromList(MainActivity main) {
        tapRow(main);
        return viewer(main);
    }

    /** Taps the story's row in the main list, once the list's tap rate limit (500 ms) allows a tap. */
    public void tapRow(MainActivity main) {
        waitOutTapLimit();
        Screens.row(main.findViewById(R.id.RefreshableRecyclerView_fragmentMainListContainer_content), display).performClick();
    }

    /** The main list takes one tap in 500 ms (real time), counting the last test's taps too. */
    public static void waitOutTapLimit() {
        long start = System.currentTimeMillis();
        AppDriver.idleUntil(() -> System.currentTimeMillis() - start > 600);
    }

    /** The story viewer once it shows its first image, laid out at the screen's size. */
    public static StoryImageFragment viewer(FragmentActivity activity) {
        StoryImageFragment[] viewer = new StoryImageFragment[1];
        play(() -> (viewer[0] = Screens.find(activity, StoryImageFragment.class)) != null && viewer[0].getView() != null
                && ((ImageView) viewer[0].getView().findViewById(R.id.imageView_view_story)).getDrawable() != null);
        Screens.layout(viewer[0].getView());
        return viewer[0];
    }

    /** Whether a story viewer is still open under the activity. */
    public static boolean open(FragmentActivity activity) {
        return Screens.find(activity, ViewStoryFragment.class) != null;
    }

    /** The one-based number of the image shown, as the viewer shows it. */
    public static String counter(StoryImageFragment viewer) {
        return ((TextView) viewer.getView().findViewById(R.id.textView_view_story_num_images_left)).getText().toString();
    }

    /** Lets the clock run (timers, animations) and server answers arrive until the condition holds. */
    public static void play(BooleanSupplier condition) {
        play(50, condition);
    }

    /**
     * As play(), in steps of the given milliseconds. A step shorter than a frame (15 ms here) sees
     * each frame's results before the next frame.
     */
    public static void play(long step, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out playing");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A tap on the viewer at the given fraction of its width. */
    public static void tap(StoryImageFragment viewer, float fraction) {
        View click = viewer.getView().findViewById(R.id.click_view_story);
        Screens.layout(click);
        float x = click.getWidth() * fraction, y = click.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        click.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        click.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A touch on the viewer's swipe layout at a fraction of its height, timed now. */
    public static void touch(StoryImageFragment viewer, int action, long downTime, float fraction) {
        View layout = (View) viewer.getView().getParent();
        layout.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, layout.getWidth() / 2f,
                layout.getHeight() * fraction, 0));
    }

    /** The StoryViewedEvents posted on the main bus for this story from now on. */
    public List<StoryViewedEvent> viewedEvents() {
        List<StoryViewedEvent> events = new ArrayList<>();
        BusProvider.getMainBus().register(new Object() {
            @Subscribe
            public void on(StoryViewedEvent event) {
                if (event.storyName.equals(name)) {
                    events.add(event);
                }
            }
        });
        return events;
    }

    /** The requests the app logs (OkHttp's body log, one thread per request) to an endpoint, from now on. */
    public static final class Requests extends Handler {
        private final String endpoint;
        private final List<String> lines = new ArrayList<>();
        private final ThreadLocal<Boolean> open = ThreadLocal.withInitial(() -> false);

        public Requests(String endpoint) {
            this.endpoint = endpoint;
            Logger.getLogger("okhttp3.OkHttpClient").addHandler(this);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            String line = record.getMessage();
            open.set(line.startsWith("--> ") ? line.contains(endpoint) && !line.startsWith("--> END") : open.get());
            if (open.get()) {
                lines.add(line);
            }
        }

        public synchronized List<String> lines() {
            return new ArrayList<>(lines);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            Logger.getLogger("okhttp3.OkHttpClient").removeHandler(this);
        }
    }
}
