/*
 * Tests the camera page's gallery button under Robolectric. A ContentProvider serves files from
 * the activity's files dir as the phone's gallery. pick() taps the button and answers the picker
 * with one of its content URIs. The test then waits for the StoryThumbnail the page posts on the
 * bus, or for the failure dialog. Pictures are written with Bitmap.compress, and videos with
 * ffmpeg through HostCamera.film, into that same files dir. A fresh CameraPage is built before
 * each test and closed after it, so the page's bus subscribers do not carry over to the next test.
 */
package no.bridadex.gobi.sdk.camera.gallery;

import static no.bridadex.gobi.sdk.camerascreen.CameraPage.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraDevice;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.graphics.texture.TouchZoomSurfaceListener;
import no.bridadex.gobi.media.StoryThumbnail;
import no.bridadex.gobi.sdk.camerascreen.CameraPage;
import no.bridadex.gobi.sdk.camerascreen.HostCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The gallery button on the camera page: the picker, then the picked image or video into the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.Device.class, HostCamera.Session.class, HostCamera.MediaReader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryUploadTest {

    /** The phone's gallery: files in the app's files dir under content://gallery/NAME. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            // There is nothing to set up: each file is looked up when it is asked for.
            return true;
        }

        private File file(Uri uri) {
            // Maps a URI to the file named by its last path segment, so a URI ending in beach.png
            // reads beach.png from the files dir.
            return new File(getContext().getFilesDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets one row with the file's name, its size in bytes and an orientation
            // of 0, whatever projection is asked for; a missing file reports size 0.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                    MediaStore.Images.Media.ORIENTATION});
            cursor.addRow(new Object[] {file(uri).getName(), file(uri).length(), 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the extension alone: a path ending in ".mp4" is video/mp4, and
            // anything else is treated as a PNG.
            return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only; a missing file makes this throw FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The app only reads from the gallery, so every write is a no-op.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private CameraPage page;

    @Before
    public void openCameraPage() {
        page = new CameraPage();
        // Registers the provider under the authority "gallery", so the URIs that pick() hands back
        // resolve to it.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
    }

    @After
    public void closeApp() {
        page.close();
    }

    @Test
    public void aPickedLandscapeImageReachesTheEditorCroppedToPortrait() throws Exception {
        // A 320x180 landscape picture.
        Bitmap beach = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(page.main.getFilesDir(), "beach.png"))) {
            beach.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick("content://gallery/beach.png");
        // The thumbnail reaches the bus only after the app has finished with the picked image, so
        // the test idles until it arrives.
        AppDriver.idleUntil(() -> !page.media.isEmpty());

        StoryThumbnail photo = page.media.get(0);
        // A picked image is posted visible, whereas a picked video is posted hidden.
        assertFalse(photo.hidden);
        // The thumbnail is 180 wide and 320 tall, which is the source's sides swapped into
        // portrait.
        assertEquals(180, photo.thumbnail.getWidth());
        assertEquals(320, photo.thumbnail.getHeight());
        // The editor's filter preview gets its lookup tables (OpenGL itself does not run here).
        View editor = page.main.getSupportFragmentManager().findFragmentByTag("EditPhotoFragment").getView();
        AppDriver.idleUntil(() -> filterPreview(editor));
    }

    // Searches the view tree depth first for a TextureView whose surface listener is a
    // TouchZoomSurfaceListener.
    private static boolean filterPreview(View view) {
        if (view instanceof TextureView) {
            return ((TextureView) view).getSurfaceTextureListener() instanceof TouchZoomSurfaceListener;
        }
        // The instanceof check runs on every round, so a leaf View that is not a ViewGroup returns
        // false at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (filterPreview(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPickedLandscapeVideoIsCroppedAndTrimmedOnTheWayToTheEditor() throws Exception {
        // 16 s of landscape, over the 15 s limit.
        HostCamera.film(new File(page.main.getFilesDir(), "match.mp4"), "testsrc=size=640x360:rate=10", 16);
        pick("content://gallery/match.mp4");
        AppDriver.idleUntil(() -> !page.media.isEmpty());

        StoryThumbnail video = page.media.get(0);
        // Videos are posted hidden, unlike the picked image.
        assertTrue(video.hidden);
        // The centred window that computeCropSize gives unrotated landscape (its example: 1920x1080
        // gives 1080x607), cut at the limit.
        assertEquals("width=360\nheight=202\nduration=15.000000\n", HostCamera.probe(new File(video.name), "stream=width,height:format=duration"));
    }

    @Test
    public void aPickedVideoWhoseCopyIsGoneEndsTheConvertingDialogWithNothingInTheEditorAndTheCameraBackOn() throws Exception {
        // The device is kept so the test can show that a different CameraDevice is open
        // afterwards, meaning the camera was reopened.
        CameraDevice before = page.camera.getCameraDevice();
        List<Fragment> dialogs = new ArrayList<>();
        // Collects the failure dialog when it attaches to the camera fragment's child manager, so
        // the test can later see that it was shown and then removed; the false argument limits
        // this to direct children.
        page.camera.getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager manager, Fragment fragment, Context context) {
                if ("dialogGalleryFailed".equals(fragment.getTag())) {
                    dialogs.add(fragment);
                }
            }
        }, false);
        HostCamera.film(new File(page.main.getFilesDir(), "gone.mp4"), "testsrc=size=640x360:rate=10", 1);
        pick("content://gallery/gone.mp4");
        // The cache copy is deleted as soon as copyOf sees it, so the conversion that follows
        // finds no input.
        assertTrue(copyOf("gone").delete());
        // ffmpeg, handed the missing file, fails: its failure closes the dialog.
        AppDriver.idleUntil(() -> !dialogs.isEmpty() && !dialogs.get(0).isAdded());
        // The failure must post no media.
        assertTrue(page.media.isEmpty());
        later(100);
        // A new device object shows that the camera was turned back on after the failure.
        assertNotEquals(before, page.camera.getCameraDevice());
    }

    @Test
    public void aCancelledPickTurnsTheCameraBackOn() {
        CameraDevice before = page.camera.getCameraDevice();
        page.tap(page.main.findViewById(R.id.button_fragmentCamera_galleryUpload));
        later(100);
        ShadowActivity.IntentForResult picker = shadowOf(page.main).getNextStartedActivityForResult();
        // The picker answers with RESULT_CANCELED and no data.
        shadowOf(page.main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        later(100);
        assertNotEquals(before, page.camera.getCameraDevice());
        // The reopened camera is the back one, "0".
        assertEquals("0", page.camera.getCameraDevice().getId());
    }

    /** Taps the gallery button and picks that item in the system picker. */
    private void pick(String item) {
        page.tap(page.main.findViewById(R.id.button_fragmentCamera_galleryUpload));
        // Lets the tap's start of the picker run on the main looper before the test reads the
        // started activity.
        later(100);
        ShadowActivity.IntentForResult picker = shadowOf(page.main).getNextStartedActivityForResult();
        // The gallery button must open the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Answers the way the picker would, with RESULT_OK and the chosen URI as the intent's
        // data.
        shadowOf(page.main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(item)));
    }

    /** The app's cache copy of a picked video, once it exists (the copy is made off the main thread). */
    private File copyOf(String name) throws InterruptedException {
        // Looks in the cache's tmp dir for any file whose name starts with "vid"; the name
        // argument is used only in the failure message.
        File dir = new File(page.main.getCacheDir(), "tmp");
        // Polls 500 times at 20 ms, about 10 s, before failing; listFiles returns null while the
        // dir does not exist yet, which is treated as no copy.
        for (int i = 0; i < 500; i++) {
            File[] copies = dir.listFiles((d, n) -> n.startsWith("vid"));
            if (copies != null && copies.length > 0) {
                return copies[0];
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No copy of " + name);
    }
}
