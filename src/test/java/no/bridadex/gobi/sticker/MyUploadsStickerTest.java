/*
 * Places a vote sticker, sends the picture, then opens My uploads from settings and checks that
 * the thumbnail for the user's story shows more than a flat grey picture. The editor's photo is
 * plain grey, so any strongly coloured pixels must come from the sticker drawn over it.
 */
package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.fragment.SendFlow;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;
import no.bridadex.gobi.gui.settings.account.MyUploadsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** My uploads shows a sent picture with its interactive stickers drawn over it (StickerLoader). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SendFlow.RenderedFrame.class)
public class MyUploadsStickerTest {

    @Test
    public void myUploadsDrawsTheStoredStickersOverThePicture() {
        Editor editor = new Editor();
        editor.placeVote("Pizza tonight?");
        editor.send();
        // Closing the editor returns to the main list, where the settings button lives.
        editor.fragment.dismiss();
        AppDriver.idle();

        editor.main.findViewById(R.id.ImageButton_fragmentMainListContainer_settings).performClick();
        Screens.click(Screens.await(editor.main, SettingsFragment.class).getView(), R.id.button_settings_my_uploads);
        RecyclerView list = Screens.await(editor.main, MyUploadsFragment.class).getView().findViewById(R.id.recyclerView_fragment_my_uploads);
        ImageView thumbnail = Screens.row(list, editor.story).findViewById(R.id.imageView_list_item_my_uploads);
        // The thumbnail loads asynchronously, so the check waits until it holds a bitmap.
        AppDriver.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        // The sent picture is plain grey: the vote sticker travelled as data and is drawn here.
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        int drawn = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                int p = shown.getPixel(x, y);
                // Sums each channel's distance from mid-grey 128; the photo's Color.GRAY (0x88 =
                // 136 per channel) scores 8 × 3 = 24 and is not counted, while white scores 127 ×
                // 3 = 381 and is counted.
                drawn += Math.abs(Color.red(p) - 128) + Math.abs(Color.green(p) - 128) + Math.abs(Color.blue(p) - 128) > 60 ? 1 : 0;
            }
        }
        // More than 50 pixels that differ from grey show that the sticker was drawn over the
        // picture.
        assertTrue(drawn > 50);
    }
}
