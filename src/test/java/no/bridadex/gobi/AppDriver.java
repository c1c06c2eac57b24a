package no.bridadex.gobi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;

import com.squareup.otto.Bus;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.events.GobiApi;
import no.bridadex.gobi.api.model.LoginResult;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.http.HttpClientProvider;
import no.bridadex.gobi.util.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Runs the app the way Android starts it, for the tests and the start command: the stand-in
 * backend (stubs/backend), the launcher intent from the manifest, and each activity the app
 * starts after it.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the stand-in backend once per JVM and points the app at it. */
    public static GobiApi api() {
        if (System.getProperty("gobi.api.url") == null) {
            try {
                System.setProperty("gobi.api.url", BackendServer.start(0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return ApiClient.getService();
    }

    /** Signs a new user up on the stand-in and returns {username, token}. */
    public static String[] newUser() {
        return newUser("u" + UUID.randomUUID().toString().substring(0, 8));
    }

    public static String[] newUser(String name) {
        try {
            LoginResult result = api().signUp(name, "secret1", name + "@example.org", "robolectric").execute().body();
            return new String[] {name, result.getToken()};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new user, stored as signed in on the device. */
    public static String[] signedInUser() {
        return signIn(newUser());
    }

    /** Stores the user {username, token} as signed in on the device. */
    public static String[] signIn(String... user) {
        if (user.length == 1) {
            user = newUser(user[0]);
        }
        PrefsHelper.saveSignIn(RuntimeEnvironment.getApplication(), user[0], user[1]);
        return user;
    }

    /**
     * The device: the permissions the app asks for, granted, and a back and a front camera with
     * what the camera screen reads of them.
     */
    public static void device() {
        clearMainBus();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        try {
            if (cameras.getCameraIdList().length == 0) {
                camera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
                camera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT);
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void camera(CameraManager cameras, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        // The builder takes the camera HAL's formats.
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)}) {
            sizes.addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size)
                    .addOutputSize(0x21 /* HAL's BLOB, ImageFormat.JPEG outside */, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(cameras).addCamera(id, characteristics);
        // What MediaRecorder records with: MPEG-4, H.264 720p, AAC.
        ShadowCamcorderProfile.addProfile(Integer.parseInt(id), CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                15, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 3000000, 30,
                1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /**
     * The app's main bus is static and outlives each test's application, so the screens earlier
     * tests left open are still registered there (only screens register there): take them off.
     */
    private static void clearMainBus() {
        try {
            Object wrapper = BusProvider.getMainBus();
            Field delegate = wrapper.getClass().getDeclaredField("delegate");
            delegate.setAccessible(true);
            Field handlers = Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(delegate.get(wrapper))).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The network gone, as a phone without signal sees it: every new connection is refused (sent
     * through a proxy port nothing listens on), open ones dropped. networkUp() brings it back.
     */
    public static void networkDown() {
        try (ServerSocket closed = new ServerSocket(0)) {
            through(closed.getLocalPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the app's requests through a proxy on this machine's port. */
    public static void through(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        HttpClientProvider.getClient().connectionPool().evictAll();
    }

    public static void networkUp() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        HttpClientProvider.getClient().connectionPool().evictAll();
    }

    /** Launches the manifest's launcher activity and follows the activities it starts. */
    public static Activity launch() {
        return launch(screen -> { });
    }

    /** As launch(), handing each screen to onScreen as it comes up. */
    public static Activity launch(Consumer<Activity> onScreen) {
        api();
        device();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(intent);
        onScreen.accept(activity);
        return follow(activity, onScreen);
    }

    /** Builds each activity started from here on, until none is started; returns the last. */
    public static Activity follow(Activity activity) {
        return follow(activity, screen -> { });
    }

    private static Activity follow(Activity activity, Consumer<Activity> onScreen) {
        idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            activity = start(next);
            onScreen.accept(activity);
        }
        return activity;
    }

    private static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (server answers come on other threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** The texts of the visible text views under the activity's window. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File picture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
