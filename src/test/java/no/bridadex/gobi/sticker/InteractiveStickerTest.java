/*
 * Checks that the link sticker's dialog rejects an empty address with an error and stays open, and
 * that its cancel closes the dialog, places no interactive sticker and leaves the picker open.
 */
package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.dialog.MessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link sticker's dialog refuses a bad address (StickerUploadTest places each kind of sticker). */
@RunWith(RobolectricTestRunner.class)
public class InteractiveStickerTest {

    @Test
    public void aLinkDialogRefusesABadAddressAndItsCancelPlacesNothing() {
        Editor editor = new Editor();
        editor.pick("link2");
        MessageDialogFragment dialog = editor.shown("dialog_linkPicker");
        EditText address = dialog.getView().findViewById(R.id.editText_dialogStickerInteractiveLink_url);
        // An empty address must be rejected on OK.
        address.setText("");
        dialog.getView().findViewById(R.id.dialog_button_ok).performClick();
        AppDriver.idle();
        // getError returns a CharSequence that may be null, and String.valueOf turns it into text
        // so the assert can compare it.
        assertEquals("Invalid url", String.valueOf(address.getError()));
        assertFalse(editor.gone("dialog_linkPicker"));
        dialog.getView().findViewById(R.id.dialog_button_cancel).performClick();
        AppDriver.idle();
        // Only cancel closes the dialog, and after it no interactive sticker may have been placed.
        assertTrue(editor.gone("dialog_linkPicker"));
        assertEquals(0, ((ViewGroup) editor.view(R.id.interactiveStickerContainerLayout_fragment_editPhoto)).getChildCount());
        // Under the tag "sticker", the picker stays open after the cancel.
        assertFalse(editor.gone("sticker"));
    }
}
