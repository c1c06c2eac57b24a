/*
 * Picks each dynamic sticker from the editor in turn and checks that every pick adds one sticker
 * whose bitmap has visible ink on it.
 */
package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import no.bridadex.gobi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Dynamic stickers: the time and date drawn in the app's fonts when picked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicStickerTest {

    @Test
    public void eachDynamicStickerIsDrawnIntoTheEditor() {
        Editor editor = new Editor();
        ViewGroup container = (ViewGroup) editor.view(R.id.stickerContainerLayout_fragment_editPhoto);
        String[] names = {"clock", "dateShort", "dateLong", "skam", "skam2"};
        for (int i = 0; i < names.length; i++) {
            editor.pick(names[i]);
            // The picker is reopened for every pick, and each pick adds exactly one child, so
            // after pick i the container holds i + 1 stickers.
            assertEquals(names[i], i + 1, container.getChildCount());
            // The sticker's first child is the ImageView that holds the rendered bitmap.
            ImageView sticker = (ImageView) ((ViewGroup) container.getChildAt(i)).getChildAt(0);
            Bitmap drawn = ((BitmapDrawable) sticker.getDrawable()).getBitmap();
            int inked = 0;
            for (int x = 0; x < drawn.getWidth(); x++) {
                for (int y = 0; y < drawn.getHeight(); y++) {
                    // A pixel counts as inked when it is more than half opaque; more than 20 such
                    // pixels shows that text was drawn rather than an empty bitmap.
                    inked += Color.alpha(drawn.getPixel(x, y)) > 128 ? 1 : 0;
                }
            }
            assertTrue(names[i], inked > 20);
        }
    }
}
