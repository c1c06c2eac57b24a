package no.bridadex.gobi.sdk.camera2;

import static no.bridadex.gobi.sdk.camerascreen.CameraPage.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import no.bridadex.gobi.R;
import no.bridadex.gobi.sdk.camerascreen.CameraPage;
import no.bridadex.gobi.sdk.camerascreen.HostCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A QR code in the preview: decoded from the frame's brightness, offered as a link, opened in a Custom Tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.Device.class, HostCamera.Session.class})
public class QrLinkTest {

    @Test
    public void aLinkInAQrCodeIsOfferedAndOpensInACustomTab() throws Exception {
        CameraPage page = new CameraPage();
        String link = QrDecoder.INSTANCE.decode(frame("Join us: https://bnc.lt/hikers", 240), 240, 240);
        assertEquals("Join us: https://bnc.lt/hikers", link);

        // What the frame reader does with a decoded code.
        page.camera.showQrPopup(link);
        later(100);
        DialogFragment offer = (DialogFragment) page.main.getSupportFragmentManager().findFragmentByTag("dialog_UnfollowStory");
        offer.getView().findViewById(R.id.dialog_button_ok).performClick();

        Intent tab = shadowOf(page.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://bnc.lt/hikers"), tab.getData());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        page.close();
    }

    @Test
    public void aFrameWithoutACodeDecodesToNothing() {
        byte[] grey = new byte[240 * 240];
        java.util.Arrays.fill(grey, (byte) 128);
        assertNull(QrDecoder.INSTANCE.decode(grey, 240, 240));
    }

    /** The Y plane of a square frame showing a QR code of the text. */
    private static byte[] frame(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] luminance = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                luminance[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return luminance;
    }
}
