/*
 * Posts story images that carry interactive stickers and checks how the story viewer and the
 * followed-story list show them. Most tests build a followed story, post JPEG images with a JSON
 * sticker payload, launch the main activity and open the viewer from the list. They wait on the
 * sticker container before touching its views. The link, join, vote and like/dislike stickers are
 * each checked for what they show and what a tap does. The list test checks that the newest post's
 * stickers are drawn into the row preview, and the parcel test checks that StoryStatus keeps its
 * stickers through writeToParcel and CREATOR.
 */
package no.bridadex.gobi.sticker.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.MainList;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.dialogs.StoryPopupDialog;
import no.bridadex.gobi.gui.story3.Stories;
import no.bridadex.gobi.gui.story3.StoryImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Each interactive sticker kind on a story image, as the story viewer shows it; and on the story list's preview. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveStickersTest {

    /** One sticker as the stand-in holds it: its type, data and place on the image. */
    private static String sticker(String type, String data) {
        // The data is spliced in as raw JSON, so callers pass an object literal; neither type nor
        // data is escaped. Every sticker gets the same fixed position.
        return "{\"sticker\":\"" + type + "\",\"data\":" + data + ",\"position\":{\"x\":0.2,\"y\":0.3,\"w\":0.5,\"h\":0.2}}";
    }

    /** The sticker views on the image shown, once they show. */
    private static ViewGroup stickers(StoryImageFragment viewer, int count) {
        ViewGroup stickers = viewer.getView().findViewById(R.id.frameLayout_fragmentViewImage_interactiveStickerContainer);
        // The wait ends only when the container holds exactly count children and the last one is
        // visible. The count must be at least 1: with 0, getChildAt(-1) gives null and the
        // visibility check throws.
        Stories.play(() -> stickers.getChildCount() == count && stickers.getChildAt(count - 1).getVisibility() == View.VISIBLE);
        return stickers;
    }

    @Test
    public void aLinkStickerLoadsItsPreviewAndOpensItsPageInACustomTab() {
        Stories story = Stories.followed();
        // The preview URL is fetched from the API first, so the posted sticker's previewurl names
        // an image the link sticker can load.
        String preview = AppDriver.api().getThumbnailForUrl("example.org").toBlocking().first().getUrl();
        story.post("60", Stories.jpeg(0x555555), null, "[" + sticker("link2", "{\"text\":\"Docs\",\"url\":\"http://example.org/docs\",\"previewurl\":\"" + preview + "\"}") + "]");
        MainActivity main = (MainActivity) AppDriver.launch();
        StoryImageFragment viewer = story.openFromList(main);

        ImageView link = stickers(viewer, 1).findViewById(R.id.imageView_stickerInteractiveLink_background);
        // The loaded preview, rounded, under the tap ripple.
        Stories.play(() -> link.getDrawable() instanceof RippleDrawable
                && ((RippleDrawable) link.getDrawable()).getDrawable(0) instanceof RoundedBitmapDrawable);
        link.performClick();

        // The tap must start a VIEW intent for the sticker's URL, rather than handle the link
        // inside the viewer.
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("http://example.org/docs"), tab.getData());
        // This key is the support library's custom-tabs session extra, and its presence makes the
        // intent open as a custom tab.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // The referrer is expected as "2//" followed by the app's package name.
        assertEquals(Uri.parse("2//" + main.getPackageName()), tab.getParcelableExtra(Intent.EXTRA_REFERRER));
    }

    @Test
    public void aJoinStickerTappedFollowsItsStoryWhenTheImageIsLeft() throws IOException {
        Stories story = Stories.followed();
        String display = Screens.unique("Pier");
        // The join sticker points to this second story; other is its name, read from the create
        // response.
        String other = AppDriver.api().createStory(story.owner[0], story.owner[1], display, "", "10.7", "59.9").execute().body().getStory();
        story.post(Stories.jpeg(0x555555), null, "[" + sticker("join", "{\"story\":\"" + other + "\"}") + "]");
        MainActivity main = (MainActivity) AppDriver.launch();
        StoryImageFragment viewer = story.openFromList(main);

        View join = stickers(viewer, 1).getChildAt(0);
        TextView label = join.findViewById(R.id.textView_stickerInteractiveJoin_followStory);
        // The label is "Follow " plus the target story's name, not its display name.
        assertEquals("Follow " + other, label.getText().toString());
        join.performClick();
        // The label is activated at once on tap, before any server answer arrives.
        assertTrue(label.isActivated());
        Stories.play(() -> ("Joined " + other).equals(ShadowToast.getTextOfLatestToast()));
        // Finding a row with the other story's display name in the main list checks that the
        // follow took effect.
        Screens.row(main.findViewById(R.id.RefreshableRecyclerView_fragmentMainListContainer_content), display);
    }

    @Test
    public void aVoteStickerAddsTheVoteTappedAndTakesItBackOnALaterTap() {
        Stories story = Stories.followed();
        String vote = sticker("vote", "{\"text\":\"Ferry or bridge?\"}");
        story.post(Stories.jpeg(0x555555), null, "[" + vote + "]");
        // Both images carry the same vote sticker, so a vote on the first image can be checked to
        // leave the second at 0.
        story.post(Stories.jpeg(0x777777), null, "[" + vote + "]");
        // The recorder is created before launch so it catches the request sent by the tap.
        Stories.Requests add = new Stories.Requests("addVoteToVoteSticker");
        MainActivity main = (MainActivity) AppDriver.launch();
        StoryImageFragment viewer = story.openFromList(main);

        ViewGroup first = stickers(viewer, 1);
        first.findViewById(R.id.customfont_stickerInteractiveVote_vote_description).performClick();
        assertEquals("1", ((TextView) first.findViewById(R.id.customFont_stickerInteractiveVote_number_of_votes)).getText().toString());
        // Both the count and the "+1" marker update at once on tap.
        assertEquals("+1", ((TextView) first.findViewById(R.id.customFontText_vote_added)).getText().toString());
        // The server's figures are read only once the viewer is no longer open; votes and
        // hasInteracted come back as strings.
        Stories.play(() -> !Stories.open(main) && "1".equals(votes(story, 0).get("votes")));
        assertEquals("1", votes(story, 0).get("hasInteracted"));
        assertEquals("0", votes(story, 1).get("votes"));
        // Exactly one line starting with username= means the single tap sent one add-vote request.
        assertEquals(1, add.lines().stream().filter(line -> line.startsWith("username=")).count());

        story.tapRow(main);
        StoryPopupDialog popup = Screens.await(main, StoryPopupDialog.class);
        // The tap limit is waited out between the popup appearing and the rewind tap.
        Stories.waitOutTapLimit();
        popup.getView().findViewById(R.id.story_popup_menu_rewind_layout).performClick();
        ViewGroup again = stickers(Stories.viewer(main), 1);
        View text = again.findViewById(R.id.customfont_stickerInteractiveVote_vote_description);
        // An activated description shows that the reopened viewer knows about the earlier vote.
        // The second tap below takes it back, so the shown count and then the server's count drop
        // to 0.
        assertTrue(text.isActivated());
        text.performClick();
        assertEquals("0", ((TextView) again.findViewById(R.id.customFont_stickerInteractiveVote_number_of_votes)).getText().toString());
        Stories.play(() -> !Stories.open(main) && "0".equals(votes(story, 0).get("votes")));
    }

    private static Map<String, Object> votes(Stories story, int image) {
        // Reads the first sticker's data on the given image, fetched for story.viewer, so
        // hasInteracted reflects that account.
        return story.images(story.viewer).get(image).getStickers().get(0).getData();
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the pixel scan below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStoryListDrawsTheStickersOfTheNewestPostOnTheStorysPreview() {
        Stories story = Stories.followed();
        story.post(Stories.jpeg(0x555555), null, null);
        // The older post has no stickers and the newer one has a vote, so anything drawn on the
        // preview can only come from the newest post.
        story.post(Stories.jpeg(0x555555), null, "[" + sticker("vote", "{\"text\":\"Ferry or bridge?\"}") + "]");
        MainActivity main = (MainActivity) AppDriver.launch();

        ImageView preview = Screens.row(main.findViewById(R.id.RefreshableRecyclerView_fragmentMainListContainer_content), story.display)
                .findViewById(R.id.imageview_list_item_join_story_preview);
        Stories.play(() -> preview.getDrawable() instanceof BitmapDrawable);
        // The vote sticker drawn over the one-coloured picture.
        Bitmap drawn = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Any pixel that differs from the top-left one shows something was drawn over the
        // one-coloured JPEG. Index i maps to x = i % width and y = i / width, so width 100 and i
        // 250 give (50, 2).
        assertTrue(IntStream.range(0, drawn.getWidth() * drawn.getHeight())
                .anyMatch(i -> drawn.getPixel(i % drawn.getWidth(), i / drawn.getWidth()) != drawn.getPixel(0, 0)));
    }

    @Test
    public void aStoryStatusKeepsTheStickersOfItsPreviewThroughAParcel() {
        Stories story = Stories.followed();
        story.post(Stories.jpeg(0x555555), null, "[" + sticker("vote", "{\"text\":\"Ferry or bridge?\"}") + "]");
        Parcel parcel = Parcel.obtain();
        MainList.followed(story.viewer, story.name).writeToParcel(parcel, 0);
        // Rewinding the parcel to position 0 makes createFromParcel read from the start of what
        // was written.
        parcel.setDataPosition(0);

        StoryStatus read = StoryStatus.CREATOR.createFromParcel(parcel);
        assertEquals("vote", read.getStickers().get(0).getType());
        assertEquals("Ferry or bridge?", read.getStickers().get(0).getData().get("text"));
    }

    @Test
    public void aLikeDislikeStickerShowsItsCounts() {
        Stories story = Stories.followed();
        story.post(Stories.jpeg(0x555555), null, "[" + sticker("likeDislike", "{\"text\":\"\",\"likes\":\"3\",\"dislikes\":\"1\"}") + "]");
        MainActivity main = (MainActivity) AppDriver.launch();
        StoryImageFragment viewer = story.openFromList(main);

        List<String> texts = AppDriver.texts(stickers(viewer, 1));
        // The whole sticker must yield exactly one text: the counts sentence, with a line break
        // after the comma.
        assertEquals(List.of("This has 3 likes,\n and 1 dislikes."), texts);
    }
}
