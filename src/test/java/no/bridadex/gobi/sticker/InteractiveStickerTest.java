package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Interactive stickers placed from the picker, each kind with what it asks for first. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveStickerTest {

    private static ViewGroup overlay(Editor editor) {
        return (ViewGroup) editor.view(R.id.interactiveStickerContainerLayout_fragment_editPhoto);
    }

    @Test
    public void likeDislikeIsPlacedAtOnce() {
        Editor editor = new Editor();
        editor.pick("likeDislike");
        assertEquals(1, overlay(editor).getChildCount());
        assertTrue(editor.gone("sticker"));
    }

    @Test
    public void voteIsPlacedWithTheTextTypedInItsDialog() {
        Editor editor = new Editor();
        editor.placeVote("Pizza tonight?");
        assertEquals(1, overlay(editor).getChildCount());
        assertTrue(AppDriver.texts(overlay(editor)).contains("Pizza tonight?"));
        assertTrue(editor.gone("sticker"));
    }

    @Test
    public void linkIsPlacedWithItsPreviewAfterItsDialog() {
        Editor editor = new Editor();
        MessageDialogFragment dialog = editor.typeLink("example.org/news");
        dialog.getView().findViewById(R.id.dialog_button_ok).performClick();
        AppDriver.idle();
        assertEquals(1, overlay(editor).getChildCount());
        ImageView placed = overlay(editor).getChildAt(0).findViewById(R.id.imageView_stickerInteractiveLink_background);
        AppDriver.idleUntil(() -> placed.getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(editor.gone("sticker"));
    }

    @Test
    public void aLinkDialogRefusesABadAddressAndItsCancelPlacesNothing() {
        Editor editor = new Editor();
        editor.pick("link2");
        MessageDialogFragment dialog = editor.shown("dialog_linkPicker");
        EditText address = dialog.getView().findViewById(R.id.editText_dialogStickerInteractiveLink_url);
        address.setText("");
        dialog.getView().findViewById(R.id.dialog_button_ok).performClick();
        AppDriver.idle();
        assertEquals("Invalid url", String.valueOf(address.getError()));
        assertFalse(editor.gone("dialog_linkPicker"));
        dialog.getView().findViewById(R.id.dialog_button_cancel).performClick();
        AppDriver.idle();
        assertTrue(editor.gone("dialog_linkPicker"));
        assertEquals(0, overlay(editor).getChildCount());
        assertFalse(editor.gone("sticker"));
    }

    @Test
    public void joinIsPlacedForTheStoryPickedAfterItsDialog() {
        Editor editor = new Editor();
        editor.placeJoin();
        assertEquals(1, overlay(editor).getChildCount());
        assertEquals("Follow " + editor.story, AppDriver.texts(overlay(editor)).get(0));
        assertTrue(editor.gone("sticker"));
    }
}
