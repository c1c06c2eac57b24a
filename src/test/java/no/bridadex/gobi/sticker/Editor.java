package no.bridadex.gobi.sticker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.fragment.SendFlow;
import no.bridadex.gobi.gui.main.fragment.EditPhotoFragment;
import no.bridadex.gobi.media.StoryThumbnail;
import no.bridadex.gobi.sticker.picker.ui.StickerCollectionFragment;
import no.bridadex.gobi.sticker.picker.ui.StickerView;
import no.bridadex.gobi.sticker.picker.ui.dialog.StoryPickerDialog;

/** The editor as the camera opens it (a captured photo posted on the main bus), and its stickers. */
final class Editor {

    final FragmentActivity main;
    final EditPhotoFragment fragment;
    /** {username, token} */
    final String[] user;
    /** The user's story on the stand-in: its display name and its name. */
    final String story;
    private final String storyName;

    /** Signs a new user in who has a story, starts the app and opens the editor on a grey photo. */
    Editor() {
        user = AppDriver.signedInUser();
        story = "Club " + user[0];
        try {
            storyName = AppDriver.api().createStory(user[0], user[1], story, "", "10.75", "59.91").execute().body().getStory();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        main = (FragmentActivity) AppDriver.launch();
        Bitmap photo = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        SendFlow.RenderedFrame.photo = photo.copy(Bitmap.Config.ARGB_8888, false);
        BusProvider.getMainBus().post(new StoryThumbnail("photo.jpg", false, false, false, photo));
        AppDriver.idle();
        fragment = (EditPhotoFragment) main.getSupportFragmentManager().findFragmentByTag("EditPhotoFragment");
    }

    View view(int id) {
        return fragment.getView().findViewById(id);
    }

    /** The fragment shown under the tag, once its view is there. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T shown(String tag) {
        AppDriver.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    boolean gone(String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || !f.isAdded() || ((DialogFragment) f).getDialog() == null;
    }

    /** Opens the picker from the sticker button and waits for its tabs. */
    StickerCollectionFragment picker() {
        view(R.id.imageButton_fragment_editPhoto_sticker).performClick();
        StickerCollectionFragment picker = shown("sticker");
        TabLayout tabs = picker.getView().findViewById(R.id.tabLayout_fragment_stickerCollection);
        AppDriver.idleUntil(() -> tabs.getTabCount() > 0);
        return picker;
    }

    /** The picker's sticker views by sticker name, once their images have loaded. */
    static Map<String, StickerView> stickers(StickerCollectionFragment picker) {
        Map<String, StickerView> found = new LinkedHashMap<>();
        AppDriver.idleUntil(() -> {
            found.clear();
            collect(picker.getView(), found);
            return !found.isEmpty() && found.values().stream().allMatch(v -> v.getDrawable() != null);
        });
        return found;
    }

    private static void collect(View view, Map<String, StickerView> found) {
        if (view instanceof StickerView) {
            found.put(((StickerView) view).getSticker().getName(), (StickerView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Opens the picker and taps the named sticker. */
    void pick(String name) {
        stickers(picker()).get(name).performClick();
        AppDriver.idle();
    }

    /** Places a vote sticker with the text typed in its dialog. */
    void placeVote(String text) {
        pick("vote");
        MessageDialogFragment dialog = shown("dialog_storyPicker");
        ((EditText) dialog.getView().findViewById(R.id.editText_vote_interactive_description)).setText(text);
        dialog.getView().findViewById(R.id.dialog_button_ok).performClick();
        AppDriver.idle();
    }

    /** Types the address in the link dialog and waits for its preview; returns the dialog. */
    MessageDialogFragment typeLink(String address) {
        pick("link2");
        MessageDialogFragment dialog = shown("dialog_linkPicker");
        ((EditText) dialog.getView().findViewById(R.id.editText_dialogStickerInteractiveLink_url)).setText(address);
        ImageView preview = dialog.getView().findViewById(R.id.imageView_stickerInteractiveLink_background);
        AppDriver.idleUntil(() -> preview.getDrawable() instanceof RoundedBitmapDrawable);
        return dialog;
    }

    /** Places a join sticker for the user's story: OK in its dialog, then a tap on the story. */
    void placeJoin() {
        pick("join");
        MessageDialogFragment dialog = shown("dialog_storyPicker");
        dialog.getView().findViewById(R.id.dialog_button_ok).performClick();
        StoryPickerDialog stories = Screens.await(main, StoryPickerDialog.class);
        // One story is picked with a single tap.
        Screens.row(stories.getView().findViewById(R.id.recyclerView_send_image), story).performClick();
        AppDriver.idle();
    }

    /** Sends the picture to the user's story from the send screen; returns it from the stand-in. */
    Image send() {
        view(R.id.send).performClick();
        View screen = shown("SendImageFragment").getView();
        Screens.row((RecyclerView) screen.findViewById(R.id.recyclerView_send_image), story).performClick();
        screen.findViewById(R.id.ImageView_fragmentSendImageNew_sendButton).performClick();
        AppDriver.idleUntil(() -> !SendFlow.images(user, storyName).isEmpty());
        return SendFlow.images(user, storyName).get(0);
    }
}
