package no.bridadex.gobi.sdk.camerascreen;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The camera device as the tests see it: what sessions it was asked for, what requests it got,
 * the frames it hands the image reader, and the videos it records, which Debian's ffmpeg makes
 * and ffprobe reads.
 */
public final class HostCamera {

    /** The outputs of each capture session asked for, in order. */
    public static final List<List<Surface>> sessions = Collections.synchronizedList(new ArrayList<>());
    /** Every request sent, single or repeating, in order (some from the camera's own thread). */
    public static final List<Sent> requests = Collections.synchronizedList(new ArrayList<>());

    /** A request as the camera got it, with the session and the callback that hears its results. */
    public static final class Sent {
        public final CameraCaptureSession session;
        public final CaptureRequest request;
        public final CameraCaptureSession.CaptureCallback callback;

        Sent(CameraCaptureSession session, CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
            this.session = session;
            this.request = request;
            this.callback = callback;
        }
    }

    /** The last request sent. */
    public static Sent last() {
        return requests.get(requests.size() - 1);
    }

    private HostCamera() {
    }

    public static void reset() {
        sessions.clear();
        requests.clear();
        Frame.scene = null;
    }

    /**
     * The camera hands a frame to the image reader of the last session (its outputs: the
     * preview's surface, then the reader's), as the sensor sees the scene.
     */
    public static void deliver(BitMatrix scene) {
        Frame.scene = scene;
        Surface reader = sessions.get(sessions.size() - 1).get(1);
        reader.unlockCanvasAndPost(reader.lockCanvas(null));
    }

    /** A YUV_420_888 frame in the reader: black where the scene is set, in the middle of a white ground. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        static BitMatrix scene;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth(), height = getHeight();
            byte[] luma = new byte[width * height];
            Arrays.fill(luma, (byte) 255);
            for (int y = 0; scene != null && y < scene.getHeight(); y++) {
                for (int x = 0; x < scene.getWidth(); x++) {
                    if (scene.get(x, y)) {
                        luma[(y + (height - scene.getHeight()) / 2) * width + x + (width - scene.getWidth()) / 2] = 0;
                    }
                }
            }
            byte[] chroma = new byte[(width / 2) * (height / 2)];
            Arrays.fill(chroma, (byte) 128);
            return new Image.Plane[] {plane(width, luma), plane(width / 2, chroma), plane(width / 2, chroma)};
        }

        private static Image.Plane plane(int rowStride, byte[] bytes) {
            return new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes);
                }
            };
        }
    }

    /** As Android has it, a session asked for without a handler reports to the caller's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            sessions.add(outputs);
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * A real short video, as the phone's camera or gallery keeps one: ffmpeg films the lavfi source
     * (such as "testsrc=size=1280x720:rate=30") for that many seconds with a tone, in H.264 and AAC.
     */
    public static File film(File file, String source, double seconds, String... options) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source,
                "-f", "lavfi", "-i", "sine", "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", "-preset", "ultrafast"));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        run(command);
        return file;
    }

    /** What ffprobe reads of the entries (such as "stream=width,height") of the file's video: "key=value" lines. */
    public static String probe(File file, String entries) {
        return new String(run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "default=nw=1", file.getPath())), StandardCharsets.UTF_8);
    }

    /** Runs the program and returns what it wrote out; it fails the test if the program fails. */
    public static byte[] run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            byte[] out = process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("Failed: " + command);
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's media reader: what a video file tells about itself, as ffprobe reads it. */
    @Implements(MediaMetadataRetriever.class)
    public static class MediaReader extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            String[] read = probe(new File(path), "stream=width,height:format=duration").split("[=\\n]");
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, read[1]);
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, read[3]);
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(read[5]) * 1000)));
            // The videos filmed here are not turned.
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            super.setDataSource(path);
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            requests.add(new Sent(session, request, callback));
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            requests.add(new Sent(session, request, callback));
            return super.capture(request, callback, handler);
        }

        /** Nothing is ever queued on this camera, so there is nothing to drop. */
        @Implementation
        protected void abortCaptures() {
        }
    }
}
