/*
 * Shows a popup menu for one story whose visible actions depend on the caller's role: owner,
 * member or viewer. newInstance packs the StoryStatus as JSON into the fragment arguments, and
 * onCreate restores it. The buttons start rename, thumbnail, delete, invite and key-sharing flows.
 * Each flow calls the API and, on success, updates storyStatus and the views, then reports the
 * change through the StoryChangeListener. Bus events received between onStart and onStop apply the
 * same kind of updates from elsewhere in the app. onDismiss cancels every pending request and
 * closes the progress dialog.
 */
package no.bridadex.gobi.gui.main.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.PhotoUploadResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.storage.StoryEntry;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryFragment;
import no.bridadex.gobi.util.FileUtils;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.util.invite.InviteLinks;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit.Callback;

import retrofit2.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Implements ThumbnailListener so the ThumbnailPickerDialog, shown as a child fragment, can report
 * the chosen thumbnail action back to this popup.
 */
public class StoryPopupDialog extends DialogFragment implements ThumbnailPickerDialog.ThumbnailListener {

    /**
     * A single shared instance serializes the StoryStatus into the argument Bundle and parses it
     * back.
     */
    public static final Gson gson = new Gson();

    /**
     * These role codes are compared against menuType; 0 (owner) is also the value used when the
     * argument is absent.
     */
    public static int TYPE_OWNER = 0;
    public static int TYPE_MEMBER = 1;
    public static int TYPE_VIEWER = 2;

    /**
     * Receives the updated StoryStatus after a rename, thumbnail change or bus update, so the
     * caller can refresh its own copy.
     */
    public interface StoryChangeListener {
        void onStoryChanged(StoryStatus storyStatus);
    }

    /**
     * Resolved in onViewCreated from the target fragment, or else from the activity; the rewind
     * and non-owner remove actions call it without a null check.
     */
    public interface StoryActionListener {
        void onEditRequested(StoryStatus storyStatus);
        void onRemoveRequested(StoryStatus storyStatus);
    }

    Drawable notificationsOnIcon;
    Drawable notificationsOffIcon;

    private TextView storyNameView;
    private View storyNameContainer;

    private CircleImageView thumbnailImage;
    private View thumbnailContainer;

    private StoryPopupDialog.StoryActionListener popupListener;
    private StoryPopupDialog.StoryChangeListener storyChangeListener;

    /**
     * Must be set through setCameraListener before the view is created, or the camera row gets no
     * click handler.
     */
    private no.bridadex.gobi.gui.main.activity.CameraButtonClickListener cameraListener;

    private StoryStatus storyStatus;
    private String username;
    private String token;
    private int menuType;
    /**
     * Holds the image-picker subscriptions; onDismiss disposes all of them together.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Only one progress dialog is tracked at a time; hideProgress dismisses it and clears the
     * reference.
     */
    private MessageDialogFragment progressDialog;
    private Subscription inviteSubscription;
    private Subscription deleteSubscription;
    private Subscription uploadSubscription;
    final AtomicBoolean active = new AtomicBoolean(true);

    public StoryPopupDialog() {

    }

    /**
     * Stores the status as a JSON string so it survives in the argument Bundle when the fragment
     * is recreated.
     */
    public static StoryPopupDialog newInstance(StoryStatus storyStatus, String mUsername, String mToken, int menuType) {
        StoryPopupDialog f = new StoryPopupDialog();
        String json = gson.toJson(storyStatus);
        Bundle args = new Bundle();
        args.putString("storyStatus", json);
        args.putString("username", mUsername);
        args.putString("token", mToken);
        args.putInt("menuType", menuType);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the app dialog style with an empty title, so the inflated layout supplies all the
        // visible content.
        android.support.v7.app.AppCompatDialog dialog = new android.support.v7.app.AppCompatDialog(getContext(),
                R.style.GobiDialogStyle);

        dialog.setTitle("");
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the JSON is missing or malformed, storyStatus stays null, and later methods read it
        // without checking, so the dialog expects to be built through newInstance.
        Bundle args = getArguments();
        if (args != null) {
            String json = args.getString("storyStatus", null);

            try {
                storyStatus = gson.fromJson(json, StoryStatus.class);
                if (storyStatus == null) {
                    Timber.e("Story status json is null!");
                }
            } catch (JsonSyntaxException e) {
                Timber.e(e, "Failed to parse storyStatus json: %s", json);
            }

            // Missing credentials default to empty strings, and a missing role defaults to 0,
            // which is TYPE_OWNER.
            username = args.getString("username", "");
            token = args.getString("token", "");
            menuType = args.getInt("menuType", 0);
        } else {
            Timber.e("Created group popup without arguments!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_story_popup, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // A target fragment takes priority over the hosting activity as the action listener; if
        // neither implements it, popupListener stays null.
        Fragment parentFragment = getTargetFragment();

        if (parentFragment instanceof StoryPopupDialog.StoryActionListener) {
            popupListener = (StoryPopupDialog.StoryActionListener) parentFragment;
        } else if (getActivity() instanceof StoryPopupDialog.StoryActionListener) {
            popupListener = (StoryPopupDialog.StoryActionListener) getActivity();
        }

        Context context = view.getContext();

        notificationsOnIcon = context.getResources().getDrawable(R.drawable.dialog_notifications_on);
        notificationsOffIcon = context.getResources().getDrawable(R.drawable.dialog_notifications_off);

        storyNameView = (TextView) view.findViewById(R.id.dialog_story_storyName);

        storyNameContainer = view.findViewById(R.id.edit_story_name_container);

        storyNameView = (TextView) view.findViewById(R.id.dialog_story_storyName);
        thumbnailImage = (CircleImageView) view.findViewById(R.id.thumbnail_image);
        thumbnailContainer = view.findViewById(R.id.thumbnail_image_container);

        // The built-in-story check below uses the internal story name, while the header shows the
        // display name.
        final String name = storyStatus.getStoryName();

        storyNameView.setText(storyStatus.getStoryDisplayName());
        View cameraButton = view.findViewById(R.id.view_dialog_story_camera);

        // Runs after menuType has been read in onCreate, which loadThumbnail needs to decide
        // whether to hide an empty thumbnail.
        loadThumbnail(storyStatus.getThumbnail());

        LinearLayout rewindLayout = (LinearLayout) view.findViewById(R.id.story_popup_menu_rewind_layout);
        LinearLayout cameraLayout = (LinearLayout) view.findViewById(R.id.story_popup_menu_camera_layout);
        LinearLayout copyKeyLayout = (LinearLayout) view.findViewById(R.id.story_popup_menu_copy_key);
        LinearLayout administrateLayout = (LinearLayout) view.findViewById(R.id.story_popup_menu_administrate);
        LinearLayout addMembersLayout = (LinearLayout) view.findViewById(R.id.story_popup_menu_add_members);
        LinearLayout removeLayout = (LinearLayout) view.findViewById(R.id.story_popup_menu_remove_layout);

        // LibraryItem for viewer (rewind is hidden, camera moves to the first row)
        if (menuType == TYPE_VIEWER) {
            rewindLayout.setVisibility(View.GONE);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) cameraLayout.getLayoutParams();
            params.rowSpec = GridLayout.spec(0);
            cameraLayout.setLayoutParams(params);
        }
        // LibraryItem for owner (has administrate button and edit story name)
        else if (menuType == TYPE_OWNER) {
            administrateLayout.setVisibility(View.VISIBLE);
            // Only owners get rename and thumbnail editing; the pencil icon is drawn to the right
            // of the name as the visual cue.
            storyNameContainer.setOnClickListener(this::onNameClicked);
            storyNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getDrawable(R.drawable.ic_mode_edit_black), null);
            thumbnailContainer.setOnClickListener(this::onThumbnailClicked);
            cameraLayout.setVisibility(View.VISIBLE);
        }
        // LibraryItem for member (can invite and leave)
        else if (menuType == TYPE_MEMBER) {
            addMembersLayout.setVisibility(View.VISIBLE);
            removeLayout.setVisibility(View.VISIBLE);
        }

        // Click handlers are attached to every row regardless of role; rows left hidden by the
        // layout simply cannot be tapped.
        administrateLayout.setOnClickListener(this::onAdministrateClicked);
        copyKeyLayout.setOnClickListener(this::onCopyKeyClicked);
        addMembersLayout.setOnClickListener(this::onAddMembersClicked);
        removeLayout.setOnClickListener(this::onRemoveClicked);
        rewindLayout.setOnClickListener(this::onRewindClicked);

        // The camera is disabled for the built-in stories
        if (name.equalsIgnoreCase("Gobi Trending") || name.equalsIgnoreCase("How to Gobi")) {
            cameraButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gobi_implement_icons_dialog_camera_gray));
            cameraLayout.setEnabled(false);
        } else {
            cameraLayout.setEnabled(true);
            // The shared camera listener is told which dialog opened it before it is attached as
            // the click handler.
            if (cameraListener != null) {
                cameraListener.setDialog(this);
                cameraLayout.setOnClickListener(cameraListener);
            }
        }
    }

    private void onNameClicked(View v) {
        showChangeNameDialog();
    }

    private void onThumbnailClicked(View v) {
        new ThumbnailPickerDialog().show(getChildFragmentManager(), ThumbnailPickerDialog.class.getName());
    }

    private void onAdministrateClicked(View view) {
        showOwnedStoryDialog();
    }

    private void onCopyKeyClicked(View view) {
        showKeyDialog(storyStatus.getProjector());
    }

    private void onAddMembersClicked(View view) {
        inviteMembers();
    }

    private void onRemoveClicked(View view) {
        // An owner gets a delete confirmation handled here; any other role hands the removal to
        // the action listener.
        if (menuType == TYPE_OWNER) {
            showDeleteDialog();
        } else {
            popupListener.onRemoveRequested(storyStatus);
        }
    }

    private void onRewindClicked(android.view.View view) {
        // The popup is dismissed before the listener runs; the state-loss variant avoids an
        // exception if the activity has already saved its state.
        dismissAllowingStateLoss();
        popupListener.onEditRequested(storyStatus);
    }

    private void showOwnedStoryDialog() {
        // Opens the administration screen with the story's name, display name, thumbnail and type,
        // using the same fragment manager as this popup.
        OwnedStoryFragment fragment = OwnedStoryFragment
                .newInstance(storyStatus.getStoryName(), storyStatus.getStoryDisplayName(), storyStatus.getThumbnail(), storyStatus.getStoryType());
        fragment.show(getFragmentManager(), "ownedStoryFragment");
    }

    private void showDeleteDialog() {
        final String name = storyStatus.getStoryName();
        final String displayName = storyStatus.getStoryDisplayName();

        MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_story_title_delete)
                .setMessage(getResources().getString(R.string.dialog_story_delete_text, displayName))
                .setPositiveButton(R.string.yes, (messageDialogFragment, i) -> deleteStory(name, messageDialogFragment, i))
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                .build();
        dialog.show(getFragmentManager(), "dialog_unfollow");
    }

    /**
     * Called from the confirmation's Yes button; it enqueues the delete request and closes the
     * confirmation at once, without waiting for the response.
     */
    private void deleteStory(final String name, MessageDialogFragment dialog, int i) {
        Callback<Result> cb = new Callback<Result>() {
            @Override
            public void success(Result result, Response response) {
                // Only a successful result posts a CacheEntry on the main bus. Any response still
                // closes this popup if it is attached, but a network failure is only logged.
                if (result.isSuccess()) {
                    BusProvider.getMainBus().post(new CacheEntry());
                }
                if (isAdded()) dismissAllowingStateLoss();
            }

            @Override
            public void failure(Throwable error) {
                Timber.e(error, "Failed to delete %s", name);
            }
        };

        CallbackAdapter.enqueue(ApiClient.getService().deleteStory(username, token, name),
                cb);
        dialog.dismiss();
    }

    private void showKeyDialog(String projectorKey) {
        // A story without a projector key gets a warning dialog instead of the share-and-copy
        // dialog.
        if (projectorKey != null) {
            MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                    .setTitle("Key: " + projectorKey)
                    .setMessage(String.format(getString(R.string.dialog_key_share_text), storyStatus.getStoryDisplayName()))
                    .setPositiveButton(R.string.copy_key, (messageDialogFragment, i) -> copyKeyToClipboard(projectorKey, messageDialogFragment, i))
                    .build();
            dialog.show(getFragmentManager(), "Add members dialog");

        } else {
            MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                    .setTitleRes(R.string.dialog_warning)
                    .setMessage(getString(R.string.dialog_key_share_error))
                    .setPositiveButton(R.string.dialog_close, new MessageDialogFragment.ClickListener() {
                        @Override
                        public void onClick(MessageDialogFragment messageDialogFragment, int i) {
                            messageDialogFragment.dismissAllowingStateLoss();
                        }
                    })
                    .build();
            dialog.show(getFragmentManager(), "Add members dialog");
        }
    }

    private void copyKeyToClipboard(String projectorKey, MessageDialogFragment messageDialogFragment, int i) {
        // Puts the key on the clipboard as plain text, then closes the key dialog.
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Nimbus story key", projectorKey));
        messageDialogFragment.dismissAllowingStateLoss();
    }

    public void setCameraListener(no.bridadex.gobi.gui.main.activity.CameraButtonClickListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void inviteMembers() {
        // The progress dialog is closed in onNext or onError, or by onDismiss if the popup closes
        // first.
        showProgress(getContext().getString(R.string.dialog_waiting));

        // The link is fetched on the IO scheduler and shared on the main thread, because sharing
        // starts UI from the current context.
        inviteSubscription = InviteLinks.fetchInviteLink(getContext(), username, token, storyStatus.getStoryName(), storyStatus.getStoryDisplayName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<InviteLinks.LinkResult>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {
                        hideProgress();
                        Timber.d(error);
                    }

                    @Override
                    public void onNext(InviteLinks.LinkResult linkResult) {
                        hideProgress();
                        InviteLinks.shareText(getContext(), "Nimbus invite link", linkResult.getLink().getUrl());
                    }
                });
    }

    /**
     * Sends the rename request, using the internal story name as the key and the new value as the
     * display name.
     */
    private void changeStoryName(final String newName) {
        final Callback<Result> callback = new Callback<Result>() {
            @Override
            public void success(Result result, Response response) {
                // The response can arrive after the popup is gone, so it is ignored once the
                // fragment is detached and its views may no longer be valid.
                if (!isAdded()) {
                    return;
                }
                if (result.isSuccess()) {
                    // The model is updated before notifying the listener, so the listener receives
                    // the new display name.
                    storyStatus.setStoryDisplayName(newName);
                    storyNameView.setText(newName);
                    notifyStoryChanged();
                    Toast.makeText(getContext(), R.string.dialog_story_name_changed_success, Toast.LENGTH_SHORT).show();
                } else {
                    // A rejected rename shows the server's message instead of the success text.
                    Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(Throwable error) {
                Timber.e(error, "Failed to change name to %s for story %s", newName, storyNameView);
            }
        };
        CallbackAdapter.enqueue(ApiClient.getService().updateStoryName(username, token, storyStatus.getStoryName(), newName),
                callback);
    }

    private void showChangeNameDialog() {
        // The custom layout callback sets the edit field's typeface once the dialog view exists.
        MessageDialogFragment dialogFragment = new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_title_change_story_name)
                .setCustomLayout(R.layout.dialog_change_story_name, view -> applyEditTypeface(view))
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                .setPositiveButton(R.string.dialog_apply, (messageDialogFragment, i) -> onChangeNameConfirmed(messageDialogFragment, i))
                .build();
        dialogFragment.show(getFragmentManager(), "dialog_add_admin");
    }

    private void applyEditTypeface(View view) {
        ((EditText) view.findViewById(R.id.dialog_change_story_name_editText))
                .setTypeface(FontManager.INSTANCE.getTypeface(getActivity(), "proximanova-thin.otf"));
    }

    private void onChangeNameConfirmed(MessageDialogFragment messageDialogFragment, int i) {
        // Reads the text from the confirmation dialog's own view, because the EditText lives in
        // that dialog's layout, not in this popup.
        EditText editText = (EditText) messageDialogFragment.getView().findViewById(R.id.dialog_change_story_name_editText);
        String newName = editText.getText().toString();
        // Names shorter than 2 characters are rejected and the dialog stays open; for example, "a"
        // shows the error, while "ab" goes through. The text is not trimmed, so two spaces also
        // pass.
        if (newName.length() < 2) {
            Toast.makeText(getContext(), R.string.error_invalid_name_length, Toast.LENGTH_SHORT).show();
            return;
        }

        changeStoryName(newName);
        // The dialog closes as soon as the request is enqueued; the result only shows later as a
        // toast.
        messageDialogFragment.dismiss();
    }

    @Override
    public void onActionSelected(ThumbnailPickerDialog.ThumbnailAction action) {
        // Camera and gallery picks both end in uploadImage, and each picker subscription is kept
        // so onDismiss can dispose it.
        switch (action) {
            case PICK_FROM_CAMERA:
                subscriptions.add(
                        RxImagePicker.with(getActivity()).requestImage(Sources.CAMERA)
                                .subscribe(this::onCameraImagePicked, Timber::d));
                break;
            case PICK_FROM_GALLERY:
                subscriptions.add(
                        RxImagePicker.with(getActivity()).requestImage(Sources.GALLERY)
                                .subscribe(this::onGalleryImagePicked, Timber::d));
                break;
            case DELETE:
                deleteThumbnail();
                break;
        }
    }

    private void onCameraImagePicked(Uri imageUri) throws Exception {
        uploadImage(imageUri);
    }

    private void onGalleryImagePicked(Uri imageUri) throws Exception {
        uploadImage(imageUri);
    }

    @Override
    public boolean isTallScreen() {
        // True only when the story has a non-empty thumbnail. The picker uses this to decide
        // whether to offer the delete option.
        return storyStatus != null && !TextUtils.isEmpty(storyStatus.getThumbnail());
    }

    private void deleteThumbnail() {
        // clearThumbnail runs on the main thread when the removal completes; errors are only
        // logged.
        deleteSubscription = ApiClient.getService().removeStoryThumbnail(username, token, storyStatus.getStoryName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearThumbnail, this::logError);
    }

    private void clearThumbnail() {
        // Passing an empty string hides the thumbnail container for non-owners. Clearing the model
        // afterwards makes isTallScreen return false next time.
        loadThumbnail("");
        // Update story status
        storyStatus.setThumbnail(null);

        notifyStoryChanged();
    }

    private void logError(Throwable throwable) {
        Timber.d(throwable);
    }

    private void loadThumbnail(String picture) {
        // Owners keep the container visible even when there is no picture, so they can still tap
        // it to add one.
        if (TextUtils.isEmpty(picture) && menuType != TYPE_OWNER) {
            thumbnailContainer.setVisibility(View.GONE);
        }
        Glide.with(getContext()).load(picture)
                .into(thumbnailImage);
    }

    private void uploadImage(Uri imageUri) {
        showProgress(getContext().getString(R.string.dialog_waiting_image_uploading));
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The upload is always labelled with the MIME type for the jpg extension, whatever format
        // the picked file has.
        String extension = "jpg";
        String type = mimeTypeMap.getMimeTypeFromExtension(extension);
        // Turns the picked content URI into a file path, which the multipart body needs in order
        // to read the file from disk.
        String imagePath = FileUtils.getPath(getContext(), imageUri);
        File file = new File(imagePath);
        RequestBody requestFile = RequestBody.create(MediaType.parse(type), file);
        uploadSubscription = ApiClient.getService().uploadStoryThumbnail(requestFile, username, token, storyStatus.getStoryName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onImageUploaded,
                        e -> {
                            onUploadFailed(e);
                        }
                );
    }

    private void onImageUploaded(PhotoUploadResult result) {
        // The progress dialog is closed before checking the status, so it closes on both outcomes.
        hideProgress();
        Timber.d("Uploaded");
        // The literal is compared first, so a null status counts as a failure instead of throwing.
        if ("success".equals(result.getStatus())) {
            loadThumbnail(result.getImage());
            storyStatus.setThumbnail(result.getImage());
            notifyStoryChanged();
        } else {
            Timber.e("Failed to upload image.");
        }
    }

    private void onUploadFailed(Throwable throwable) {
        hideProgress();
        Timber.v(throwable);
        Timber.e("Failed to upload image");
    }

    public void notifyStoryChanged() {
        // Does nothing until a listener has been set through setStoryChangeListener.
        if (storyChangeListener != null) storyChangeListener.onStoryChanged(storyStatus);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels pending image picks and the delete, invite and upload requests, so their
        // callbacks cannot touch this dismissed popup. Any progress dialog is closed as well.
        subscriptions.dispose();
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
        if (inviteSubscription != null && !inviteSubscription.isUnsubscribed()) {
            inviteSubscription.unsubscribe();
        }
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }
        hideProgress();
        super.onDismiss(dialog);
    }

    private void showProgress(String message) {
        // The progress dialog cannot be cancelled by the user; it lives in the child fragment
        // manager and closes only through hideProgress.
        progressDialog = new MessageDialogFragment.Builder()
                .setTitle(message)
                .build();
        progressDialog.setCancelable(false);
        progressDialog.show(getChildFragmentManager(), "dialogProgress");
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public StoryPopupDialog setStoryChangeListener(StoryChangeListener storyChangeListener) {
        this.storyChangeListener = storyChangeListener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so story events posted while the popup is stopped are not
        // received.
        BusProvider.getMainBus().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getMainBus().unregister(this);
        super.onStop();
    }

    @com.squareup.otto.Subscribe
    public void onStoryUpdated(StoryEntry storyEntry) {
        // The entry's name field carries the new thumbnail for THUMBNAIL and the new display name
        // for STORY_NAME. For DELETE it is matched against this story's internal name, and the
        // popup closes only when they are equal.
        switch (storyEntry.getAction()) {
            case THUMBNAIL:
                storyStatus.setThumbnail(storyEntry.getName());
                loadThumbnail(storyEntry.getName());
                break;
            case STORY_NAME:
                storyStatus.setStoryDisplayName(storyEntry.getName());
                storyNameView.setText(storyEntry.getName());
                notifyStoryChanged();
                break;
            case DELETE:
                if (TextUtils.equals(storyStatus.getStoryName(), storyEntry.getName())) {
                    dismissAllowingStateLoss();
                }
        }
        // Runs after every action, including a DELETE for another story, so the listener always
        // receives the current status.
        notifyStoryChanged();
    }
}
