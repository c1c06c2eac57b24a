/*
 * Checks that ImageSaveTask reports failure to its listener and shows its error toast when the
 * image URL under the API base address serves nothing.
 */
package no.bridadex.gobi.gui.main.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.http.HttpClientProvider;
import no.bridadex.gobi.util.media.ImageSaveTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saving a posted image to the device (MyUploadsTest saves one): an image that cannot be fetched is not saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadSaveTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is a one-element array so the listener lambda can store its result. It stays null until
     * the listener runs, which is what idleUntil waits for.
     */
    private final String[] result = new String[1];

    @Test
    public void anImageThatCannotBeFetchedIsNotSaved() {
        // With storage mounted, the failure can only come from the fetch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver.api();
        ImageSaveTask task = new ImageSaveTask(context, System.getProperty("gobi.api.url") + "files/nothing-here.jpg", null,
                HttpClientProvider.getClient());
        task.setListener((success, path) -> result[0] = String.valueOf(success));
        task.execute();
        AppDriver.idleUntil(() -> result[0] != null);
        // The listener's success flag arrives as the string "false".
        assertEquals("false", result[0]);
        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast());
    }
}
