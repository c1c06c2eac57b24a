/*
 * Checks QR reading on the camera page. HostCamera.deliver pushes a frame into the last session's
 * image reader, and the Frame shadow paints the zxing BitMatrix black on a white ground. When a
 * frame decodes to text containing a link, the page shows an offer dialog under the tag
 * "dialog_UnfollowStory". Its OK button must then start a VIEW intent for the link alone, carrying
 * the Custom Tabs session extra.
 */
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
import com.google.zxing.qrcode.QRCodeWriter;

import no.bridadex.gobi.R;
import no.bridadex.gobi.sdk.camerascreen.CameraPage;
import no.bridadex.gobi.sdk.camerascreen.HostCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A QR code before the camera: the frame reader decodes it, offers the link and opens it in a Custom Tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.Device.class, HostCamera.Session.class, HostCamera.Frame.class})
public class QrLinkTest {

    @Test
    public void aLinkInAQrCodeBeforeTheCameraIsOfferedAndOpensInACustomTab() throws Exception {
        CameraPage page = new CameraPage();
        // A frame without a code offers nothing.
        HostCamera.deliver(null);
        later(100);
        assertNull(page.main.getSupportFragmentManager().findFragmentByTag("dialog_UnfollowStory"));

        // The encoded text has words before the link, and the intent below must carry only the
        // link, so the link has to be picked out of that text.
        HostCamera.deliver(new QRCodeWriter().encode("Join us: https://bnc.lt/hikers", BarcodeFormat.QR_CODE, 300, 300));
        later(100);
        DialogFragment offer = (DialogFragment) page.main.getSupportFragmentManager().findFragmentByTag("dialog_UnfollowStory");
        offer.getView().findViewById(R.id.dialog_button_ok).performClick();

        Intent tab = shadowOf(page.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://bnc.lt/hikers"), tab.getData());
        // The session extra is what marks this VIEW intent as a Custom Tab launch rather than a
        // plain browser open.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        page.close();
    }
}
