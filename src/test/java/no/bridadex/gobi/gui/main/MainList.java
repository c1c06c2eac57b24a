package no.bridadex.gobi.gui.main;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.story3.Stories;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** The main screen's story list, and stories on the stand-in set up by other users, for the job tests. */
public final class MainList {

    private MainList() {
    }

    /** A new open story of the user on the stand-in; returns its name. */
    public static String story(String[] owner, String display) {
        try {
            return AppDriver.api().createStory(owner[0], owner[1], display, "", "10.7", "59.9").execute().body().getStory();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void follow(String[] user, String story) {
        try {
            AppDriver.api().addStory(user[0], user[1], story).execute();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user posts a photo to the story (pending if the user does not follow it); returns its name. */
    public static String post(String[] user, String story) {
        String url = AppDriver.api().uploadImage(user[0], user[1], RequestBody.create(MediaType.parse("image/jpeg"), Stories.jpeg(0x3366cc)),
                null, null, "1", Base64.getEncoder().encodeToString(story.getBytes(StandardCharsets.UTF_8)), null, 0, 0, "")
                .toBlocking().first().getImage();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The user's followed story of that name as the stand-in lists it, or null. */
    public static StoryStatus followed(String[] user, String name) {
        try {
            for (StoryStatus status : AppDriver.api().getFollowedStoriesUpdate(user[0], user[1]).execute().body().getStories()) {
                if (status.getStoryName().equals(name)) {
                    return status;
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static RecyclerView list(Activity main) {
        return main.findViewById(R.id.RefreshableRecyclerView_fragmentMainListContainer_content);
    }

    /** The texts of the list's rows, top to bottom, that are among the given ones. */
    public static List<String> shown(Activity main, String... among) {
        RecyclerView list = list(main);
        Screens.layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String text : AppDriver.texts(list.getChildAt(i))) {
                if (Arrays.asList(among).contains(text)) {
                    out.add(text);
                }
            }
        }
        return out;
    }

    /** Waits until the list shows these texts (among the given ones) in this order. */
    public static void await(Activity main, List<String> expected, String... among) {
        AppDriver.idleUntil(() -> shown(main, among).equals(expected));
    }

    /** A tap on a row, once the list's tap limit allows one (Stories.waitOutTapLimit). */
    public static void tap(Activity main, String text) {
        Stories.waitOutTapLimit();
        Screens.row(list(main), text).performClick();
    }

    public static void longPress(Activity main, String text) {
        Stories.waitOutTapLimit();
        Screens.row(list(main), text).performLongClick();
    }

    /** The first row holding the text, below the row holding the other text. */
    public static View rowBelow(Activity main, String above, String text) {
        RecyclerView list = list(main);
        Screens.row(list, above);
        boolean below = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = AppDriver.texts(list.getChildAt(i));
            if (below && texts.contains(text)) {
                return list.getChildAt(i);
            }
            below |= texts.contains(above);
        }
        throw new AssertionError(text + " not below " + above);
    }

    /**
     * The screen of this type just opened, looked for before the main looper runs again: its
     * animation frames move the clock on, so a story would play to its end and close.
     */
    public static <T extends Fragment> T opened(FragmentActivity activity, Class<T> type) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return Screens.find(activity, type);
    }

    public static void dismiss(DialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        AppDriver.idle();
    }
}
