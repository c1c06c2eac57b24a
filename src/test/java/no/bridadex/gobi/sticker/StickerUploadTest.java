/*
 * Drives the photo editor through placing one image sticker and four interactive ones, then sends
 * the photo and checks the upload. Native graphics mode and the rendered-frame shadow let the test
 * read real pixels from the sent picture. The interactive stickers must come back in the sent
 * image's sticker list, keyed by type, each with the data its dialog gathered. The heart is
 * checked only as colour drawn into the downloaded picture.
 */
package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.gui.main.fragment.SendFlow;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Stickers placed in the editor, each kind with what it asks for first, go out with the picture it sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SendFlow.RenderedFrame.class)
public class StickerUploadTest {

    @Test
    public void eachKindOfStickerIsPlacedAndGoesOutWithTheUpload() throws Exception {
        Editor editor = new Editor();
        editor.pick("heart");
        // The heart becomes the first child of the sticker container, and its own first child is
        // the ImageView.
        View heart = ((ViewGroup) editor.view(R.id.stickerContainerLayout_fragment_editPhoto)).getChildAt(0);
        // This waits for both a drawable and a positive width because the pixel check at the end
        // reads the heart's bounds. With width 0 it would sample the view's corner instead of its
        // centre.
        AppDriver.idleUntil(() -> ((ImageView) ((ViewGroup) heart).getChildAt(0)).getDrawable() != null && heart.getWidth() > 0);
        // Each interactive sticker is placed on the overlay, after what its dialog asks, and the picker closes.
        ViewGroup overlay = (ViewGroup) editor.view(R.id.interactiveStickerContainerLayout_fragment_editPhoto);
        editor.pick("likeDislike");
        // The like/dislike pick is followed by no dialog call, so the picker must already be
        // closed after the pick.
        assertTrue(editor.gone("sticker"));
        editor.placeVote("Pizza tonight?");
        assertTrue(editor.gone("sticker"));
        editor.typeLink("example.org/news").getView().findViewById(R.id.dialog_button_ok).performClick();
        AppDriver.idle();
        assertTrue(editor.gone("sticker"));
        ImageView preview = overlay.findViewById(R.id.imageView_stickerInteractiveLink_background);
        // The rounded preview shows that the link's thumbnail has loaded before the join sticker
        // is placed.
        AppDriver.idleUntil(() -> preview.getDrawable() instanceof RoundedBitmapDrawable);
        editor.placeJoin();
        assertTrue(editor.gone("sticker"));
        // The four children are the like/dislike, vote, link and join stickers. The heart lives in
        // the other container.
        assertEquals(4, overlay.getChildCount());
        assertTrue(AppDriver.texts(overlay).containsAll(List.of("Pizza tonight?", "Follow " + editor.story)));

        Image sent = editor.send();
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two stickers of one
        // type fail here, before the size check.
        Map<String, Map<String, Object>> stickers = sent.getStickers().stream()
                .collect(Collectors.toMap(InteractiveSticker::getType, InteractiveSticker::getData));
        // Four entries also shows that the heart is not sent as an interactive sticker.
        assertEquals(4, stickers.size());
        assertTrue(stickers.containsKey("likeDislike"));
        assertEquals("Pizza tonight?", stickers.get("vote").get("text"));
        assertEquals("http://example.org/news", stickers.get("link2").get("url"));
        assertEquals(editor.story, stickers.get("join").get("story"));
        // The image sticker is drawn into the picture; the interactive ones travel as data.
        Bitmap picture = SendFlow.download(sent.getUrl());
        // The expected colour ORs the opaque alpha byte over "heart".hashCode(). The pixel is
        // taken at the heart's centre, for example left 100 and width 50 give x = 125.
        SendFlow.assertClose(0xFF000000 | "heart".hashCode(), picture.getPixel(heart.getLeft() + heart.getWidth() / 2, heart.getTop() + heart.getHeight() / 2));
    }
}
