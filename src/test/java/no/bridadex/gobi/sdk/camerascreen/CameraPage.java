package no.bridadex.gobi.sdk.camerascreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.Flag;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.media.StoryThumbnail;

import org.robolectric.shadows.ShadowLooper;

/**
 * The app started signed in and moved from the story list to the camera page the way a user does
 * (a tap on the capture button), with the preview surface up. Its tests run with the shadows in
 * HostCamera.
 */
public class CameraPage {

    public final MainActivity main;
    public final CameraFragment camera;
    /** The capture button's touch area. */
    public final View capture;
    public final TextureView texture;
    /** Recording flags and media the camera page posts on the main bus. */
    public final List<Boolean> recording = new ArrayList<>();
    public final List<StoryThumbnail> media = new ArrayList<>();

    private static final long STEP = 10;

    public CameraPage() {
        HostCamera.reset();
        AppDriver.signedInUser();
        main = (MainActivity) AppDriver.launch();
        BusProvider.getMainBus().register(this);
        // The app settles on the story list and turns the camera off.
        later(3500);
        capture = main.findViewById(R.id.frameLayout_activityDebugMain_capture);
        touch(capture, MotionEvent.ACTION_DOWN);
        touch(capture, MotionEvent.ACTION_UP);
        later(1000);
        texture = surface(main);
        later(100);
        camera = (CameraFragment) main.getSupportFragmentManager().getFragments().get(0);
        // Flips and focus taps wait out a cooldown on the wall clock, counted from the page's start.
        AppDriver.idleUntil(() -> !camera.isInFlipCooldown());
    }

    /** The window hands the camera page's preview its surface, as a device's does once it is laid out. */
    public static TextureView surface(MainActivity main) {
        TextureView texture = main.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        return texture;
    }

    /** Closes the app, so its screens leave the shared bus. */
    public void close() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        BusProvider.getMainBus().unregister(this);
    }

    @Subscribe
    public void onFlag(Flag flag) {
        recording.add(flag.value);
    }

    @Subscribe
    public void onMedia(StoryThumbnail thumbnail) {
        media.add(thumbnail);
    }

    /**
     * Lets that much of the app's time pass. The camera's sessions answer on the fragment's own
     * "CameraBackground" thread, a real one that the main looper's clock does not drive: at each
     * step it finishes what it was handed, and the main thread runs what it posted back (such as
     * the recorder's start), as they would on a phone in that time.
     */
    public static void later(long ms) {
        for (long done = 0; done < ms; done += STEP) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP, ms - done)));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("CameraBackground".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            AppDriver.idle();
        }
    }

    /** A finger put on the window at the middle of that view and lifted, as a user taps it. */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(main.getWindow().getDecorView(), action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        }
    }

    public static void touch(View view, int action) {
        touch(view, action, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
