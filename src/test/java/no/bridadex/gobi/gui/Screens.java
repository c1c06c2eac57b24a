package no.bridadex.gobi.gui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryFragment;
import no.bridadex.gobi.gui.story.StorySettingsFragment;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;
import no.bridadex.gobi.gui.story2.PickStoryTypeFragment;
import no.bridadex.gobi.manager.upload.MediaUploader;
import no.bridadex.gobi.manager.upload.task.BitmapUploadTask;
import no.bridadex.gobi.sdk.MetaData;

/** Finds the app's dialog screens and their rows, and drives the main screen, for the job tests. */
public final class Screens {

    private Screens() {
    }

    /** Signs the user {username, token} in on the device and starts the app: the main screen. */
    public static MainActivity start(String[] user) {
        AppDriver.signIn(user);
        return (MainActivity) AppDriver.launch();
    }

    public static String unique(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 6);
    }

    /**
     * AppDriver.idleUntil, with the main looper's clock moved on 100 ms a round, so delayed work
     * (reloads, frames) runs too.
     */
    public static void waitFor(BooleanSupplier condition) {
        AppDriver.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The added fragment of this type anywhere under the activity, or null. */
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return type.cast(find(activity.getSupportFragmentManager(), f -> type.isInstance(f)));
    }

    static Fragment find(FragmentManager manager, Predicate<Fragment> wanted) {
        for (Fragment f : manager.getFragments()) {
            if (f == null || !f.isAdded()) {
                continue;
            }
            if (wanted.test(f) && !f.isRemoving()) {
                return f;
            }
            Fragment child = find(f.getChildFragmentManager(), wanted);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits for the dialog fragment shown under this tag; returns its view. */
    public static View dialog(FragmentActivity activity, String tag) {
        waitFor(() -> find(activity.getSupportFragmentManager(), f -> tag.equals(f.getTag()) && f.getView() != null) != null);
        return find(activity.getSupportFragmentManager(), f -> tag.equals(f.getTag())).getView();
    }

    /** Waits for the message dialog shown under this tag and presses its OK (positive) button. */
    public static void confirm(FragmentActivity activity, String tag) {
        dialog(activity, tag).findViewById(R.id.dialog_button_ok).performClick();
    }

    /** Waits until a fragment of this type shows its view, and lays that view out. */
    public static <T extends Fragment> T await(FragmentActivity activity, Class<T> type) {
        waitFor(() -> find(activity, type) != null && find(activity, type).getView() != null);
        T fragment = find(activity, type);
        layout(fragment.getView());
        return fragment;
    }

    public static void gone(FragmentActivity activity, Class<? extends Fragment> type) {
        waitFor(() -> find(activity, type) == null);
    }

    /** Dialog windows get no frame here: measure and lay the view out at the screen's size. */
    public static void layout(View view) {
        View root = view.getRootView();
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
    }

    /** Waits until the list holds a row with the text, scrolls it into view and returns it. */
    public static View row(RecyclerView list, String text) {
        waitFor(() -> laidOutRow(list, text) != null);
        // Found again after the wait's last idle, which may have changed the list's data: the
        // row's holder then has its adapter position again.
        return laidOutRow(list, text);
    }

    private static View laidOutRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            for (int c = 0; c < list.getChildCount(); c++) {
                if (AppDriver.texts(list.getChildAt(c)).contains(text)) {
                    return list.getChildAt(c);
                }
            }
        }
        return null;
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Creates an open story from the main screen's create button; returns the server's name for it. */
    public static String createStory(MainActivity main, String displayName) {
        return createStory(main, displayName, R.id.cardView_fragmentCreateStoryTypePicker_standard);
    }

    /** As createStory(main, displayName), picking that lifetime's card. */
    public static String createStory(MainActivity main, String displayName, int lifetime) {
        main.findViewById(R.id.Button_fragmentMainListContainer_create).performClick();
        CreateStoryFragment create = await(main, CreateStoryFragment.class);
        type(create.getView(), R.id.text_create_story_name, displayName);
        // The name check (debounced) marks the name good and enables the create button.
        waitFor(() -> create.getView().findViewById(R.id.view_fragmentCreateGroup_groupNameValid).getVisibility() == View.VISIBLE);
        click(create.getView(), R.id.button_create);
        PickStoryTypeFragment pick = await(main, PickStoryTypeFragment.class);
        String name = pick.getArguments().getString("story name");
        click(pick.getView(), lifetime);
        gone(main, PickStoryTypeFragment.class);
        return name;
    }

    /** Sends a picture to a story as the send screen does (BitmapUploadTask, MediaUploader). */
    public static void send(FragmentActivity activity, String[] user, String story, int colour) {
        Bitmap picture = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        new BitmapUploadTask(new MediaUploader(user[0], user[1], MediaUploader.observeOffline(activity)), activity.getApplicationContext(),
                Collections.singletonList(new StoryToSendTo(story, 1, StoryToSendTo.OPEN)),
                new MetaData(null, 0f, "", MetaData.CameraPosition.values()[0]), picture).execute();
    }

    /** Settings, then the stories the user moderates. */
    public static OwnedStoriesFragment ownedStories(MainActivity main) {
        main.findViewById(R.id.ImageButton_fragmentMainListContainer_settings).performClick();
        click(await(main, SettingsFragment.class).getView(), R.id.button_settings_moderate_groups);
        return await(main, OwnedStoriesFragment.class);
    }

    /** From the moderated stories, one story's screen and then its settings. */
    public static StorySettingsFragment storySettings(MainActivity main, String displayName) {
        row(ownedStories(main).getView().findViewById(R.id.recyclerView_owned_stories), displayName).performClick();
        click(await(main, OwnedStoryFragment.class).getView(), R.id.imageView_fragmentAdminOwnedStory_settings);
        return await(main, StorySettingsFragment.class);
    }
}
