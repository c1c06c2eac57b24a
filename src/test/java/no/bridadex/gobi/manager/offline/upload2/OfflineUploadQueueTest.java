/*
 * Tests the on-disk queue of failed uploads. Every call goes through a new OfflineUploadQueue over
 * the same directory, so each result reflects what was written to disk, not state held by one
 * instance. Image and video entries are queued and then read back newest first, each with its
 * files, metadata and target stories. Entries leave when their last story is removed or when the
 * queue is cleared.
 */
package no.bridadex.gobi.manager.offline.upload2;

import static no.bridadex.gobi.gui.main.fragment.SendFlow.assertClose;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.manager.upload.VideoFile;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.sdk.camerascreen.HostCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The failed-upload queue on disk: what it keeps of each upload and how entries leave it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineUploadQueueTest {

    /**
     * The directory sits under the application's files dir; it is the only state the queue
     * instances share.
     */
    private final File dir = OfflineUploadQueue.getFailedUploadsDir(RuntimeEnvironment.getApplication().getFilesDir());
    private final StoryToSendTo alpha = new StoryToSendTo("alpha", "Alpha", 1, 3, null);
    private final StoryToSendTo beta = new StoryToSendTo("beta", "Beta", 1, 1, null);

    /** A new queue over the same directory, as the app builds one each time it needs it. */
    private OfflineUploadQueue queue() {
        // The store and the file saver both work in the same directory.
        return new OfflineUploadQueue(new FailedUploadStore(new JsonUploadCodec(new Gson()), dir), new UploadFileSaver(dir));
    }

    private List<Upload> pending() {
        // Blocks for the first emission, the current list of entries.
        return queue().pendingUploads().toBlocking().first();
    }

    @Test
    public void uploadsAreRestoredNewestFirstWithTheirFilesAndMetadata() throws IOException {
        // The image is queued first, for both alpha and beta.
        queue().queueImage(new ArrayList<>(Arrays.asList(alpha, beta)), new MetaData("[]", 5f, "Hi", MetaData.CameraPosition.FRONT),
                bitmap(Color.RED)).await();
        // Saved files are named by the clock's milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        // A real MP4 is filmed into the cache, so its bytes can be compared after it is queued.
        File clip = HostCamera.film(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"), "testsrc=size=720x1280:rate=30", 1);
        byte[] frames = Files.readAllBytes(clip.toPath());
        queue().queueVideo(new ArrayList<>(Arrays.asList(beta)), new MetaData(null, 3f, null, MetaData.CameraPosition.BACK),
                new VideoFile(clip.getPath(), bitmap(Color.YELLOW), bitmap(Color.GREEN))).await();

        List<Upload> restored = pending();
        assertEquals(2, restored.size());
        // Newest first: the video, queued second, is entry 0.
        SavedUpload video = restored.get(0).getSavedUpload();
        assertTrue(video.isVideo());
        // Queuing moves the clip; the cache copy is gone and the saved video has identical bytes.
        assertFalse(clip.exists());
        assertArrayEquals(frames, Files.readAllBytes(new File(video.getVideoPath()).toPath()));
        assertEquals(Color.YELLOW, BitmapFactory.decodeFile(video.getOverlayPath()).getPixel(4, 4));
        // The frame image is compared with assertClose, which allows small colour differences,
        // while the overlay must match exactly.
        assertClose(Color.GREEN, BitmapFactory.decodeFile(video.getImagePath()).getPixel(4, 4));
        assertEquals(Arrays.asList(beta), restored.get(0).getStories());

        Upload image = restored.get(1);
        assertFalse(image.getSavedUpload().isVideo());
        // An image entry has no video path.
        assertNull(image.getSavedUpload().getVideoPath());
        assertClose(Color.RED, BitmapFactory.decodeFile(image.getSavedUpload().getImagePath()).getPixel(4, 4));
        // Stories come back in the order they were queued.
        assertEquals(Arrays.asList(alpha, beta), image.getStories());
        assertEquals("Hi", image.getMetaData().getOverlayText());
        // A delta of 0 demands the exact duration of 5.
        assertEquals(5f, image.getMetaData().getDuration(), 0f);
        assertEquals(MetaData.CameraPosition.FRONT, image.getMetaData().getCameraPosition());
    }

    @Test
    public void anEntryLeavesWhenItsLastStoryIsRemovedOrAllAreCleared() {
        MetaData meta = new MetaData(null, 7f, null, MetaData.CameraPosition.BACK);
        queue().queueImage(new ArrayList<>(Arrays.asList(alpha, beta)), meta, bitmap(Color.RED)).await();
        SavedUpload saved = pending().get(0).getSavedUpload();
        // Removing only alpha keeps the entry, now for beta alone.
        queue().removeStories(Arrays.asList(alpha), saved).await();
        assertEquals(Arrays.asList(beta), pending().get(0).getStories());
        // Removing the last story removes the whole entry.
        queue().removeStories(Arrays.asList(beta), saved).await();
        assertTrue(pending().isEmpty());

        queue().queueImage(new ArrayList<>(Arrays.asList(alpha)), meta, bitmap(Color.BLUE)).await();
        // clearAll is not awaited, so the test idles until a fresh read finds no entries.
        queue().clearAll();
        AppDriver.idleUntil(() -> pending().isEmpty());
    }

    private static Bitmap bitmap(int colour) {
        // A solid 16x16 bitmap, so pixel (4, 4) carries the fill colour.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }
}
