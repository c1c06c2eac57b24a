/*
 * Drives the camera page from a signed-in start, with HostCamera's shadows recording every session
 * and request and standing in for frames, recordings and media metadata. Tests press the capture
 * button, tap or pinch the preview and click buttons. They then advance time with
 * CameraPage.later, so that both the main looper and the camera's background thread run.
 * Afterwards they read the last CaptureRequest the session got, or the flags and media posted on
 * the bus. A recording is produced by writing an ffmpeg video into the file the recorder opened,
 * found by recordingFile, before the button is released; the result is checked with ffprobe.
 */
package no.bridadex.gobi.sdk.camerascreen;

import static no.bridadex.gobi.sdk.camerascreen.CameraPage.later;
import static no.bridadex.gobi.sdk.camerascreen.CameraPage.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ToggleButton;

import java.io.File;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.media.StoryThumbnail;
import no.bridadex.gobi.view.LayeredPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/** The camera page, from the app's start: preview, recording, flipping, flash, focus and zoom. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.Device.class, HostCamera.Session.class, HostCamera.Frame.class, HostCamera.MediaReader.class})
public class CameraScreenTest {

    private CameraPage page;
    private MainActivity main;
    private View capture;
    private TextureView texture;

    @Before
    public void openCameraPage() {
        page = new CameraPage();
        main = page.main;
        capture = page.capture;
        texture = page.texture;
    }

    @After
    public void closeApp() {
        page.close();
    }

    @Test
    public void theCameraPageOpensTheBackCameraIntoThePreviewAndAFrameReader() {
        // The pager's active page must be index 0 once the capture tap has moved the app to the
        // camera.
        assertEquals(0, ((LayeredPager) main.findViewById(R.id.LayeredPager_activityDebugMain_container)).getActivePage());
        assertEquals("0", page.camera.getCameraDevice().getId());
        // The newest session has two outputs, the preview's surface and the frame reader's, which
        // is the order deliver relies on.
        assertEquals(2, HostCamera.sessions.get(HostCamera.sessions.size() - 1).size());
        assertTrue(HostCamera.requests.size() > 0);
    }

    @Test
    public void aTapFocusesAsksForAStillOnceFocusAndExposureSettleAndTheStillOpensTheEditor() {
        // A quick press and release is a photo tap, unlike the held press in the recording tests.
        touch(capture, MotionEvent.ACTION_DOWN);
        touch(capture, MotionEvent.ACTION_UP);
        // 400 ms is enough for the focus trigger request to reach the session.
        later(400);
        HostCamera.Sent focus = HostCamera.last();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) focus.request.get(CaptureRequest.CONTROL_AF_TRIGGER));

        // Feeds the focus request's own callback a result with focus locked and exposure
        // converged, the state in which the still is asked for.
        focus.callback.onCaptureCompleted(focus.session, focus.request, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build());
        // Portrait, with the back sensor turned 90 degrees: the still is tagged to be turned 90.
        assertEquals(90, (int) last().get(CaptureRequest.JPEG_ORIENTATION));
        // The same last request, the still, also asks for continuous-picture focus.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) last().get(CaptureRequest.CONTROL_AF_MODE));

        // The still reaches the image reader: the editor opens with it, the reader's 1280x720 frame turned upright.
        HostCamera.deliver(null);
        later(100);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EditPhotoFragment"));
        Bitmap picture = main.getCapturedBitmap();
        // The reader's 1280x720 frame turned a quarter turn is 720 wide and 1280 tall.
        assertEquals(List.of(720, 1280), List.of(picture.getWidth(), picture.getHeight()));
    }

    @Test
    public void aPreviewFrameBeforeFocusSettlesDoesNotBecomeThePhoto() {
        touch(capture, MotionEvent.ACTION_DOWN);
        touch(capture, MotionEvent.ACTION_UP);
        later(400);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) last().get(CaptureRequest.CONTROL_AF_TRIGGER));

        // The reader gets an ordinary preview frame while the camera is still focusing.
        HostCamera.deliver(null);
        later(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EditPhotoFragment"));
    }

    @Test
    public void aLongPressRecordsAndTheVideoReachesTheEditorScaled() throws Exception {
        touch(capture, MotionEvent.ACTION_DOWN);
        // Held for 1500 ms, the press starts a recording, posted as a single true flag.
        later(1500);
        assertEquals(List.of(true), page.recording);
        // The recorder's 720p video, grainy: more than the 7 MB that may go out uncompressed.
        File recording = HostCamera.film(recordingFile(), "testsrc=size=1280x720:rate=30", 1, "-vf", "noise=alls=30:allf=t", "-qp", "28");
        touch(capture, MotionEvent.ACTION_UP);
        // After the release the video is processed before the media is posted, so the test idles
        // until it appears.
        AppDriver.idleUntil(() -> !page.media.isEmpty());

        assertEquals(List.of(true, false), page.recording);
        StoryThumbnail video = page.media.get(0);
        assertTrue(video.hidden);
        // The editor gets a new file, not the recorder's own.
        assertNotEquals(recording.getPath(), video.name);
        // 1280x720 scaled to 1080 wide gives 720*1080/1280 = 607.5, which comes out as 608.
        assertEquals("profile=Constrained Baseline\nwidth=1080\nheight=608\n", HostCamera.probe(new File(video.name), "stream=profile,width,height"));
        assertEquals(video.name, main.getSupportFragmentManager().findFragmentByTag("EditPhotoFragment")
                .getArguments().getString("no.bridadex.gobi.VIDEO_PATH"));
    }

    @Test
    public void theFlipButtonAndADoubleTapSwitchCameras() {
        page.tap(main.findViewById(R.id.flipButton));
        later(100);
        // Device "1" is the front camera, and the flash toggle is hidden while it is in use.
        assertEquals("1", page.camera.getCameraDevice().getId());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.toggleFlashButton).getVisibility());

        // Flips wait out a cooldown, so the double tap must come after it ends or it is ignored.
        AppDriver.idleUntil(() -> !page.camera.isInFlipCooldown());
        touch(texture, MotionEvent.ACTION_DOWN);
        touch(texture, MotionEvent.ACTION_UP);
        later(100);
        // A second tap 100 ms after the first counts as a double tap and flips back to "0".
        touch(texture, MotionEvent.ACTION_DOWN);
        touch(texture, MotionEvent.ACTION_UP);
        later(100);
        assertEquals("0", page.camera.getCameraDevice().getId());
    }

    @Test
    public void flippingWhileRecordingJoinsTheSegmentsIntoOneVideo() throws Exception {
        touch(capture, MotionEvent.ACTION_DOWN);
        later(1500);
        // Fills the back camera's segment, in the file the recorder opened, before the flip makes
        // it open another.
        HostCamera.film(recordingFile(), "testsrc=size=1280x720:rate=30", 1);
        main.findViewById(R.id.flipButton).performClick();
        later(1000);
        assertEquals("1", page.camera.getCameraDevice().getId());
        // After the flip the recorder is writing to a new file, whose name marks the front camera.
        File front = recordingFile();
        assertTrue(front.getName().contains("front_camera_"));
        // The front camera sees red on its left, blue on its right.
        HostCamera.film(front, "color=red:size=1280x720:rate=30,drawbox=x=640:w=640:h=720:color=blue:t=fill", 1);
        touch(capture, MotionEvent.ACTION_UP);
        AppDriver.idleUntil(() -> !page.media.isEmpty());

        StoryThumbnail video = page.media.get(0);
        assertTrue(video.hidden);
        // Two 1 s segments at 30 fps join into 60 frames.
        assertEquals("nb_frames=60\n", HostCamera.probe(new File(video.name), "stream=nb_frames"));
        // The second segment is turned half round and flipped upside down: blue comes out on the left.
        byte[] last = HostCamera.run(List.of("ffmpeg", "-v", "error", "-sseof", "-0.5", "-i", video.name,
                "-vf", "format=rgb24,scale=2:1:flags=area", "-frames:v", "1", "-f", "rawvideo", "-"));
        // Byte 2 is the left pixel's blue and byte 3 is the right pixel's red; both being high
        // means blue came out on the left.
        assertTrue((last[2] & 0xFF) > 200 && (last[3] & 0xFF) > 200);
    }

    @Test
    public void flashTapToFocusAndZoomReachTheCamera() {
        ToggleButton flash = main.findViewById(R.id.toggleFlashButton);
        // Flash is switched on first, so the recording request later carries the torch mode.
        flash.performClick();
        assertTrue(flash.isChecked());

        touch(texture, MotionEvent.ACTION_DOWN);
        touch(texture, MotionEvent.ACTION_UP);
        later(400);
        CaptureRequest focus = last();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) focus.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The tap yields a single focus region.
        assertEquals(1, focus.get(CaptureRequest.CONTROL_AF_REGIONS).length);

        // The fingers spread from 200 to 240 px apart, which zooms in and narrows the crop region.
        pinch(200, 240);
        int pinched = last().get(CaptureRequest.SCALER_CROP_REGION).width();
        assertTrue(pinched < 4000);

        touch(capture, MotionEvent.ACTION_DOWN);
        later(1500);
        CaptureRequest recording = last();
        // While recording, the torch stays on, autofocus is off and the pinch's zoom carries over
        // unchanged.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) recording.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) recording.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(pinched, recording.get(CaptureRequest.SCALER_CROP_REGION).width());
        // Sliding the finger up off the capture button zooms in further.
        touch(capture, MotionEvent.ACTION_MOVE, capture.getWidth() / 2f, -100);
        assertTrue(last().get(CaptureRequest.SCALER_CROP_REGION).width() < pinched);
        HostCamera.film(recordingFile(), "testsrc=size=1280x720:rate=30", 1);
        touch(capture, MotionEvent.ACTION_UP);
        // Lets the recording stop run before the page is closed.
        later(500);
    }

    private static CaptureRequest last() {
        return HostCamera.last().request;
    }

    /** The file the recorder is writing to: the newest empty one in the cache. */
    private File recordingFile() {
        File newest = null;
        for (File file : main.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"))) {
            // Only empty .mp4 files count; on equal modification times the later one listed wins,
            // and null is returned when there is none.
            if (file.length() == 0 && (newest == null || file.lastModified() >= newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }

    /** Two fingers on the preview, moving apart from `from` to `to` pixels. */
    private void pinch(float from, float to) {
        // The first finger goes down alone at (100, 500).
        touch(texture, MotionEvent.ACTION_DOWN, 100, 500);
        // The second pointer's index, 1, is packed into the action's pointer-index bits, so this
        // event marks that second finger going down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        // Passes through the midpoint first, (200 + 240) / 2 = 220 px apart.
        fingers(MotionEvent.ACTION_MOVE, (from + to) / 2);
        fingers(MotionEvent.ACTION_MOVE, to);
        // The second pointer is lifted before the first finger's final up.
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to);
        touch(texture, MotionEvent.ACTION_UP, 100, 500);
    }

    private void fingers(int action, float apart) {
        // Both pointers sit at x 100; pointer 0 is at y 500 and pointer 1 at 500 + apart, so an
        // apart of 220 puts it at y 720.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100;
            coords[i].y = 500 + i * apart;
        }
        long now = SystemClock.uptimeMillis();
        texture.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
