package no.bridadex.gobi.gui.main.fragment;

import static no.bridadex.gobi.gui.main.fragment.SendFlow.assertClose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.http.HttpClientProvider;
import no.bridadex.gobi.util.encoding.Base64Encoder;
import no.bridadex.gobi.util.media.ImageSaveTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Someone's posted image, downloaded and saved to the device with its sticker layer drawn over it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadSaveTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Gobi");
    private final String[] result = new String[1];

    @Test
    public void aPostedImageIsSavedWithItsStickersOverIt() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] other = AppDriver.newUser();
        String story = SendFlow.story(other, "Lighthouse", "")[0];
        Bitmap posted = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        posted.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        posted.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String url = AppDriver.api().uploadImage(other[0], other[1], RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()),
                null, null, "5", new Base64Encoder().encode(story), null, 0, 0, null).toBlocking().first().getImage();
        // The sticker layer, at screen size: a sticker in its top-left quarter.
        Bitmap stickers = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
        stickers.eraseColor(Color.TRANSPARENT);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(stickers).drawRect(0, 0, 50, 75, red);

        save(url, stickers);
        assertEquals("true", result[0]);
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(200, image.getWidth());
        assertClose(Color.RED, image.getPixel(50, 70));
        assertClose(Color.BLUE, image.getPixel(150, 220));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImageThatCannotBeFetchedIsNotSaved() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver.api();
        save(System.getProperty("gobi.api.url") + "files/nothing-here.jpg", null);
        assertEquals("false", result[0]);
        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast());
    }

    private void save(String url, Bitmap stickers) {
        ImageSaveTask task = new ImageSaveTask(context, url, stickers, HttpClientProvider.getClient());
        task.setListener((success, path) -> result[0] = String.valueOf(success));
        task.execute();
        AppDriver.idleUntil(() -> result[0] != null);
    }
}
