package no.bridadex.gobi.gui.main.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.http.HttpClientProvider;
import no.bridadex.gobi.media.StoryThumbnail;

import okhttp3.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

/** Harness for the capture, editor and send screens (use with @Config(shadows = RenderedFrame.class)). */
public final class SendFlow {

    private SendFlow() {
    }

    /**
     * OpenGL and video decoding do not run on the host, so texture views never get a frame; this
     * hands back what the filter renderer draws with no filter chosen (the captured photo) or the
     * player's current frame, fit to the view.
     */
    @Implements(TextureView.class)
    public static class RenderedFrame extends ShadowTextureView {
        public static Bitmap photo;

        @Implementation
        protected Bitmap getBitmap() {
            return Bitmap.createScaledBitmap(photo, realView.getWidth(), realView.getHeight(), true);
        }
    }

    public static FragmentActivity launch() {
        return (FragmentActivity) AppDriver.launch();
    }

    /**
     * A story created on the stand-in by owner (who then follows it), its display name made unique
     * in this JVM from display (the stand-in outlives each test); returns {name, display name}.
     */
    public static String[] story(String[] owner, String display, String codeword) throws IOException {
        display = Screens.unique(display);
        return new String[] {AppDriver.api().createStory(owner[0], owner[1], display, codeword, "0", "0").execute().body().getStory(), display};
    }

    /** Posts a blue captured photo on the main bus, as the camera does, and returns the editor it opens. */
    public static EditPhotoFragment capture(FragmentActivity main) {
        Bitmap photo = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        RenderedFrame.photo = photo.copy(Bitmap.Config.ARGB_8888, false);
        BusProvider.getMainBus().post(new StoryThumbnail("", false, false, true, photo));
        frame();
        EditPhotoFragment editor = (EditPhotoFragment) main.getSupportFragmentManager().findFragmentByTag("EditPhotoFragment");
        assertNotNull(editor);
        return editor;
    }

    /** Captures a photo, taps send in the editor and returns the send screen once it lists wanted. */
    public static View sendScreen(FragmentActivity main, String wanted) {
        capture(main).getView().findViewById(R.id.send).performClick();
        frame();
        View send = main.getSupportFragmentManager().findFragmentByTag("SendImageFragment").getView();
        await(send, wanted);
        return send;
    }

    /** Waits until a view under root shows text, letting frames be laid out meanwhile. */
    public static View await(View root, String text) {
        AppDriver.idleUntil(() -> {
            frame();
            return find(root, text) != null;
        });
        return find(root, text);
    }

    /** A finger put down at one point, moved to another and lifted. */
    public static void touch(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x2, y2, 0));
        frame();
    }

    /** Lets the next frame be laid out and drawn, as happens between two taps. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible text view under root showing text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that shows text. */
    public static View row(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    public static List<Image> images(String[] user, String story) {
        return AppDriver.api().getImagesForStory(user[0], user[1], story).toBlocking().first().getData().getImages();
    }

    public static byte[] fetch(String url) throws IOException {
        return HttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    public static Bitmap download(String url) throws IOException {
        byte[] bytes = fetch(url);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** JPEG shifts colours a little. */
    public static void assertClose(int expected, int actual) {
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected %08x, got %08x", expected, actual), off < 40);
    }
}
