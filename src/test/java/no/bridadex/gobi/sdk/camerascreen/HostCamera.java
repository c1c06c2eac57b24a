package no.bridadex.gobi.sdk.camerascreen;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/** The camera device as the tests see it: what sessions it was asked for and what requests it got. */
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
