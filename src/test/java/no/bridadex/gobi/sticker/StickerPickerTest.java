/*
 * Opens the sticker picker from the editor and checks its tabs, the stickers it lists and their
 * order. It also checks the popup that a locked sticker opens instead of being placed.
 */
package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.sticker.picker.ui.StickerCollectionFragment;
import no.bridadex.gobi.sticker.picker.ui.StickerView;
import no.bridadex.gobi.sticker.picker.ui.dialog.StickerLockedPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sticker picker, opened from the editor. */
@RunWith(RobolectricTestRunner.class)
public class StickerPickerTest {

    @Test
    public void thePickerShowsTheStandInsStickersByCategory() {
        Editor editor = new Editor();
        StickerCollectionFragment picker = editor.picker();
        TabLayout tabs = picker.getView().findViewById(R.id.tabLayout_fragment_stickerCollection);
        // Three tabs, in the category order that the list below follows.
        assertEquals(3, tabs.getTabCount());
        assertEquals(Arrays.asList("stickers", "interactive", "special"),
                Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
        // Each grid shows its images (Glide); the locked streak3 hides the next in its series, streak7.
        Map<String, StickerView> stickers = Editor.stickers(picker);
        // The keys are in the order a depth-first walk of the picker's view tree meets the sticker
        // views; streak7 is absent because the locked streak3 hides it.
        assertEquals(Arrays.asList("clock", "dateLong", "dateShort", "heart", "skam", "skam2", "star", "sun",
                "join", "likeDislike", "link2", "vote", "leet", "streak3"), new ArrayList<>(stickers.keySet()));
    }

    @Test
    public void aLockedStickerShowsItsSeriesInThePopup() {
        Editor editor = new Editor();
        // Tapping a locked sticker opens its popup instead of placing it.
        Editor.stickers(editor.picker()).get("streak3").performClick();
        StickerLockedPopup popup = editor.shown("sticker_popup");
        RecyclerView series = popup.getView().findViewById(R.id.recyclerView_dialogStickerLockedPopup_stickers);
        ViewGroup dots = popup.getView().findViewById(R.id.linearLayout_dialogStickerLockedPopup_tabIndicator);
        // The series has two entries, with one indicator dot for each.
        assertEquals(2, series.getAdapter().getItemCount());
        assertEquals(2, dots.getChildCount());
        // The first dot is fully opaque and the second is dimmed to 0.6.
        assertEquals(1f, dots.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.6f, dots.getChildAt(1).getAlpha(), 0f);
        // The series shows the text of the unlock condition.
        assertTrue(AppDriver.texts(series).contains("Open the app three days in a row"));
        // Nothing is placed, and the picker stays open.
        assertEquals(0, ((ViewGroup) editor.view(R.id.stickerContainerLayout_fragment_editPhoto)).getChildCount());
        // The picker, tagged "sticker", stays open behind the popup.
        assertFalse(editor.gone("sticker"));
    }
}
