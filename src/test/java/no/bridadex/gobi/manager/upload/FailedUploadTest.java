/*
 * Sends a photo with the network down and checks the failure path end to end. SendFlow signs in,
 * makes the story "Harbour" and opens its send screen. The test subscribes to CacheKey events on
 * the main bus, cuts the network and taps send. It waits for a CacheKey and a non-empty
 * failedUploads2.txt, then checks the queued list, the files in failed_uploads, the failure
 * notification and that the server received no images.
 */
package no.bridadex.gobi.manager.upload;

import static no.bridadex.gobi.gui.main.fragment.SendFlow.images;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.gui.main.fragment.SendFlow;
import no.bridadex.gobi.storage.CacheKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotification;

/** An upload sent while the server can't be reached: queued and notified (MyUploadsTest retries it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SendFlow.RenderedFrame.class)
public class FailedUploadTest {

    /**
     * Counts CacheKey events received on the main bus; it is read by the wait below.
     */
    private int cacheKeys;

    /**
     * Otto calls this for each CacheKey posted on the main bus while the test is registered.
     */
    @Subscribe
    public void onCacheKey(CacheKey key) {
        cacheKeys++;
    }

    @Test
    public void aFailedUploadIsQueuedAndNotified() throws Exception {
        String[] me = AppDriver.signedInUser();
        // harbour[1] picks the row on the send screen; harbour[0] is the value expected in the
        // queued list and in the server query.
        String[] harbour = SendFlow.story(me, "Harbour", "");
        FragmentActivity main = SendFlow.launch();
        View send = SendFlow.sendScreen(main, harbour[1]);
        row(send, harbour[1]).performClick();
        // Registering after the row click and before send means counting starts only just before
        // the upload.
        BusProvider.getMainBus().register(this);
        File dir = new File(main.getFilesDir(), "failed_uploads");
        AppDriver.networkDown();
        // The finally block brings the network back even if the wait fails, so later tests do not
        // run offline.
        try {
            send.findViewById(R.id.ImageView_fragmentSendImageNew_sendButton).performClick();
            // An upload an earlier test left running may post its own CacheKey: the list written counts too.
            AppDriver.idleUntil(() -> cacheKeys > 0 && new File(dir, "failedUploads2.txt").length() > 0);
        } finally {
            AppDriver.networkUp();
        }

        String list = new String(Files.readAllBytes(new File(dir, "failedUploads2.txt").toPath()), "UTF-8");
        // The written list must name the story the upload was meant for.
        assertTrue(list, list.contains("\"story\":\"" + harbour[0] + "\""));
        // The failed_uploads directory holds two entries: the list file and one other.
        assertEquals(2, dir.list().length);
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("UPLOAD_FAILED", 1);
        assertEquals(main.getString(R.string.notification_title_upload_failed), ((ShadowNotification) shadowOf(shown)).getContentTitle());
        // Nothing reached the story on the server.
        assertEquals(0, images(me, harbour[0]).size());
    }
}
