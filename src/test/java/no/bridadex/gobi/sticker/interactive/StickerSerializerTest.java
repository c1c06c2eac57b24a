package no.bridadex.gobi.sticker.interactive;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;
import no.bridadex.gobi.sticker.interactive.stickers.join.JoinPresenter;
import no.bridadex.gobi.sticker.interactive.stickers.join.JoinSticker;
import no.bridadex.gobi.sticker.interactive.stickers.join.StoryData;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkData;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkPresenter;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkSticker;
import no.bridadex.gobi.sticker.interactive.vote.VoteData;
import no.bridadex.gobi.sticker.interactive.vote.VoteSticker;
import no.bridadex.gobi.sticker.interactive.vote.VoteStickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

/** Stickers placed in the editor's way, serialised into the upload's MetaData. */
@RunWith(RobolectricTestRunner.class)
public class StickerSerializerTest {

    @Test
    public void placedStickersBecomeTheMetaDatasJsonWithTheirDataAndPlace() {
        String preview = AppDriver.api().getThumbnailForUrl("example.org").toBlocking().first().getUrl();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        FrameLayout overlay = new FrameLayout(activity);
        activity.setContentView(overlay);
        Screens.layout(overlay);

        // As the sticker picker adds them: in edit mode, a quarter into the overlay.
        StickerRect rect = new StickerRect(0.25f, 0.25f, 0.5f, 0.5f, 0f);
        Observable<LinkData.LinkPreview> previews = Observable.just(new LinkData.LinkPreview(0))
                .concatWith(Observable.just(new LinkData.LinkPreview(1, preview)));
        StickerController[] stickers = {
                new LinkPresenter(new LinkSticker(rect, new LinkData("http://example.org/docs", null, previews))),
                new VoteStickerView(new VoteSticker(rect, new VoteData(0, "Ferry or bridge?", "", "", "", 0))),
                new JoinPresenter(new JoinSticker(rect, new StoryData("pier")))};
        for (StickerController sticker : stickers) {
            sticker.enterEditMode();
            sticker.attach(activity, LayoutInflater.from(activity), overlay);
        }
        Screens.layout(overlay);

        MetaData data = new MetaData(StickerSerializer.serialize(overlay), 2.5f, "", MetaData.CameraPosition.BACK);
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        JsonArray json = new JsonParser().parse(MetaData.CREATOR.createFromParcel(parcel).getInteractiveStickerJson()).getAsJsonArray();

        assertEquals(3, json.size());
        JsonObject link = json.get(0).getAsJsonObject();
        assertEquals("link2", link.get("sticker").getAsString());
        assertEquals("http://example.org/docs", link.getAsJsonObject("data").get("url").getAsString());
        assertEquals(preview, link.getAsJsonObject("data").get("previewurl").getAsString());
        JsonObject place = link.getAsJsonObject("position");
        assertEquals(0.25, place.get("x").getAsDouble(), 0.01);
        assertEquals(0.25, place.get("y").getAsDouble(), 0.01);
        assertEquals(overlay.getChildAt(0).getWidth() / (double) overlay.getWidth(), place.get("w").getAsDouble(), 0.01);
        JsonObject vote = json.get(1).getAsJsonObject();
        assertEquals("vote", vote.get("sticker").getAsString());
        assertEquals("Ferry or bridge?", vote.getAsJsonObject("data").get("text").getAsString());
        assertEquals(0, vote.getAsJsonObject("data").get("votes").getAsInt());
        assertEquals("{\"story\":\"pier\"}", json.get(2).getAsJsonObject().getAsJsonObject("data").toString());
    }
}
