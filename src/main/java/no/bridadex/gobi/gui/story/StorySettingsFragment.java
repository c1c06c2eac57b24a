/*
 * Full-screen admin panel for one story, built from the name, display name, thumbnail and type
 * that newInstance stores. Dagger fills ids in onAttach, which must come before onCreateView,
 * because that method sends a story-info request with those credentials and then wires every
 * button to the single onClick dispatcher. Each action either opens another dialog or calls the
 * API, through CallbackAdapter callbacks or Rx subscriptions observed on the main thread. On
 * success it posts CacheEntry or StoryEntry events to the main bus and notifies the optional
 * StorySettingsListener. Picker work and the Rx subscriptions are held in fields so onDismiss can
 * stop them.
 */
package no.bridadex.gobi.gui.story;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import javax.inject.Inject;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.PhotoUploadResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.StoryInfoResult;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.storage.StoryEntry;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.main.dialogs.ThumbnailPickerDialog;
import no.bridadex.gobi.gui.ownedstories.ManageAdminsFragment;
import no.bridadex.gobi.gui.groupusers.ManageGroupUsersFragment;
import no.bridadex.gobi.gui.story2.PickStoryTypeFragment;
import no.bridadex.gobi.util.FileUtils;
import no.bridadex.gobi.util.invite.InviteLinks;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.view.CustomFontButton;
import no.bridadex.gobi.view.CustomFontTextView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit.Callback;

import retrofit2.Response;

import rx.Subscription;
import rx.Subscriber;
import timber.log.Timber;

/**
 * Also acts as the Callback for the story-info request and implements the thumbnail picker's
 * listener interface, taking the chosen action in onActionSelected.
 */
public class StorySettingsFragment extends FullScreenDialogFragment
        implements View.OnClickListener, ThumbnailPickerDialog.ThumbnailListener, Callback<StoryInfoResult> {

    /**
     * Supplies the username and token for every API call here; set by Dagger in onAttach or by
     * StorySettingsInjector.
     */
    @Inject
    Credentials ids;
    /**
     * Application context, used for toasts in callbacks that may arrive after the fragment has
     * left its activity.
     */
    Context appContext;
    /**
     * Optional; set through setLayoutMode and checked for null before each call.
     */
    StorySettingsListener listener;

    /**
     * Identifier passed to every API call; storyDisplayName is the editable title shown in the
     * header.
     */
    String storyName;
    String storyDisplayName;
    /**
     * Current thumbnail URL. It is replaced after an upload and set to null after removal, and
     * isTallScreen reads it.
     */
    String storyThumbnail;
    private int storyType;

    private CustomFontButton setStoryTypeButton;
    private CustomFontButton editNameButton;
    private CustomFontButton removePendingButton;
    private CustomFontButton addAdminsButton;
    private CustomFontButton seeAdminsButton;
    private CustomFontButton addMembersButton;
    private CustomFontButton seeMembersButton;
    private CustomFontButton deleteGroupButton;
    private View backButton;
    private CustomFontTextView storyNameView;
    private int defaultTextColor;
    private MessageDialogFragment progressDialog;
    private View thumbnailContainer;
    private CircleImageView thumbnailImage;
    /**
     * Holds the camera and gallery picker subscriptions; onDismiss disposes them all at once.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Thumbnail removal subscription; inviteSubscription and uploadSubscription hold the
     * invite-link fetch and the thumbnail upload.
     */
    private Subscription storySubscription;
    private Subscription inviteSubscription;
    private Subscription uploadSubscription;

    /**
     * Values are stored under these keys and read back by the same keys in onCreate, so both places must
     * change together.
     */
    public static StorySettingsFragment newInstance(String storyName, String storyDisplayName, String storyThumbnail, int storyType) {
        // Arguments survive recreation of the fragment, unlike constructor parameters.
        StorySettingsFragment instance = new StorySettingsFragment();
        Bundle args = new Bundle();
        args.putString("storyName", storyName);
        args.putString("storyDisplayName", storyDisplayName);
        args.putString("storyThumbnail", storyThumbnail);
        args.putInt("storyType", storyType);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so ids are ready before onCreateView sends its
        // first request.
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When getArguments() returns null, the string fields stay null and storyType stays 0.
        if (getArguments() != null) {
            storyName = getArguments().getString("storyName");
            storyDisplayName = getArguments().getString("storyDisplayName");
            storyType = getArguments().getInt("storyType");
            storyThumbnail = getArguments().getString("storyThumbnail");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_admin_story_settings, container, false);

        thumbnailImage = v.findViewById(R.id.thumbnail_image);
        thumbnailContainer = v.findViewById(R.id.thumbnail_image_container);

        // The story-info request is sent each time the view is created, with storyName null if no
        // arguments were given; its answer arrives in success or failure below.
        CallbackAdapter.enqueue(ApiClient.getService().getStoryInfo(ids.username, ids.token, storyName), this);
        editNameButton = v.findViewById(R.id.customFontButton_admin_stories_edit_name);
        removePendingButton = v.findViewById(R.id.customFontButton_admin_stories_remove_pending);
        addAdminsButton = v.findViewById(R.id.customFontButton_admin_stories_add_admins);
        seeAdminsButton = v.findViewById(R.id.customFontButton_admin_stories_see_all_admins);
        addMembersButton = v.findViewById(R.id.customFontButton_admin_stories_add_members);
        seeMembersButton = v.findViewById(R.id.customFontButton_admin_stories_see_members);
        deleteGroupButton = v.findViewById(R.id.customFontButton_admin_delete_group);
        backButton = v.findViewById(R.id.button_admin_settings_back);
        storyNameView = v.findViewById(R.id.textview_admin_settings_story_name);
        setStoryTypeButton = v.findViewById(R.id.customFontButton_admin_stories_set_story_type);
        storyNameView.setText(storyDisplayName);
        // Shows the thumbnail passed in through the arguments until an upload or removal replaces
        // it.
        loadThumbnail(storyThumbnail);
        // Records the button's starting text color from the inflated layout.
        defaultTextColor = addAdminsButton.getCurrentTextColor();

        removePendingButton.setOnClickListener(this);
        addAdminsButton.setOnClickListener(this);
        seeAdminsButton.setOnClickListener(this);
        addMembersButton.setOnClickListener(this);
        seeMembersButton.setOnClickListener(this);
        deleteGroupButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        setStoryTypeButton.setOnClickListener(this);
        thumbnailContainer.setOnClickListener(this);
        editNameButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Picks the action by comparing the clicked view's identity with the stored views; a view
        // not listed here is ignored.
        if (view == backButton) {
            // dismissAllowingStateLoss lets the screen close even after its state has been saved.
            this.dismissAllowingStateLoss();
        } else if (view == addAdminsButton) {
            showAddAdminDialog();
        } else if (view == deleteGroupButton) {
            showDeleteDialog();
        } else if (view == seeMembersButton) {
            // Sub-screens get the same story name and display name and open on the parent fragment
            // manager.
            ManageGroupUsersFragment.newInstance(storyName, storyDisplayName)
                    .show(getFragmentManager(), "Manage_group_users");

        } else if (view == seeAdminsButton) {
            ManageAdminsFragment.newInstance(storyName, storyDisplayName)
                    .show(getFragmentManager(), "manage admin story");

        } else if (view == removePendingButton) {
            removePendingRequests();
        } else if (view == setStoryTypeButton) {
            PickStoryTypeFragment.newInstance(storyName).show(getFragmentManager(), "pick story type fragment");

        } else if (view == thumbnailContainer) {
            // Shown on the child fragment manager, so the picker belongs to this fragment rather
            // than to its host.
            new ThumbnailPickerDialog().show(getChildFragmentManager(), ThumbnailPickerDialog.class.getName());

        } else if (view == editNameButton) {
            showEditNameDialog();

        } else if (view == addMembersButton) {
            // Adding members goes through screenRatio, which fetches an invite link and opens a
            // share for it.
            screenRatio();
        }
    }

    /**
     * Asks for a user name and sends addAdmin for it; the dialog closes as soon as the request is
     * queued, before any answer comes.
     */
    private void showAddAdminDialog() {
        MessageDialogFragment addAdminDialog = new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_title_add_admin)
                .setCustomLayout(R.layout.dialog_add_admin_to_verified_story, new MessageDialogFragment.ViewCreatedListener() {
                    @Override
                    public void onViewCreated(View view) {
                        EditText adminNamePut =  view.findViewById(R.id.dialog_addAdminToVerifiedStory_editText);
                        // Applies the thin typeface to the input once the custom layout has been
                        // created.
                        Typeface typeface = FontManager.INSTANCE.getTypeface(getActivity(), "proximanova-thin.otf");
                        adminNamePut.setTypeface(typeface);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                .setPositiveButton(R.string.dialog_add_admin, new MessageDialogFragment.ClickListener() {
                    @Override
                    public void onClick(MessageDialogFragment dialog, int which) {
                        EditText adminNamePut =  dialog.getView().findViewById(R.id.dialog_addAdminToVerifiedStory_editText);
                        // Read as typed and untrimmed, so an empty string is still sent.
                        final String adminName = adminNamePut.getText().toString();

                        Callback<Result> callback = new Callback<Result>() {
                            @Override
                            public void success(Result configRegionResult, Response response) {
                                // Only a successful result gives the toast and the CacheEntry
                                // event; a non-success result shows nothing.
                                if (configRegionResult.isSuccess()) {
                                    Toast.makeText(appContext, adminName + " added as admin", Toast.LENGTH_SHORT).show();
                                    BusProvider.getMainBus().post(new CacheEntry());
                                }
                            }

                            @Override
                            public void failure(Throwable t) {
                                Timber.e(t,"Failed to add %s as admin to %s", adminName, storyName);
                            }
                        };

                        CallbackAdapter.enqueue(ApiClient.getService().addAdmin(ids.username, ids.token, storyName, adminName), callback);

                        dialog.dismiss();
                    }
                })
                .build();

        addAdminDialog.show(getFragmentManager(), "dialog_add_admin");
    }

    /**
     * Confirms deletion, naming the story by its display name, and sends deleteStory on yes.
     */
    private void showDeleteDialog() {
        MessageDialogFragment deleteDialog = new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_story_title_delete)
                .setMessage(getResources().getString(R.string.dialog_story_delete_text, this.storyDisplayName))
                .setPositiveButton(R.string.yes, new MessageDialogFragment.ClickListener() {
                    @Override
                    public void onClick(MessageDialogFragment dialog, int which) {

                        Callback<Result> callback = new Callback<Result>() {
                            @Override
                            public void success(Result result, Response response) {
                                // Only a successful result posts CacheEntry, posts the DELETE
                                // StoryEntry keyed by storyName, and calls onStoryDeleted.
                                if (result.isSuccess()) {
                                    BusProvider.getMainBus().post(new CacheEntry());
                                    BusProvider.getMainBus().post(new StoryEntry(storyName, StoryEntry.EditAction.DELETE));
                                    if (listener != null) {
                                        listener.onStoryDeleted();
                                    }
                                }
                                // Any delivered response closes this settings screen, success or
                                // not; only a failed call leaves it open.
                                dismissAllowingStateLoss();
                            }

                            @Override
                            public void failure(Throwable t) {
                                Timber.e(t,"Failed to delete %s", storyName);
                            }
                        };

                        CallbackAdapter.enqueue(ApiClient.getService().deleteStory(ids.username, ids.token, storyName), callback);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                .build();

        deleteDialog.show(getFragmentManager(), "dialog_unfollow");
    }

    /**
     * Sends removeAllPendingInStory at once, with no confirmation dialog; the listener hears of it
     * only when the server reports success.
     */
    private void removePendingRequests() {
        Callback<Result> callback = new Callback<Result>() {
            @Override
            public void success(Result result, Response response) {
                if (result.isSuccess()) {
                    Toast.makeText(appContext, R.string.toast_success, Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onPendingRequestsRemoved();
                    }
                }
            }

            @Override
            public void failure(Throwable t) {
                Timber.e(t,"Failed to remove all pending from %s", storyName);
            }
        };

        CallbackAdapter.enqueue(ApiClient.getService().removeAllPendingInStory(ids.username, ids.token, storyName), callback);

    }

    /**
     * Glide, bound to this fragment's context, loads the given source into the round thumbnail
     * view.
     */
    private void loadThumbnail(String source) {
        Glide.with(getContext())
                .load(source)
                .into(thumbnailImage);
    }

    @Override
    public void onActionSelected(ThumbnailPickerDialog.ThumbnailAction action) {
         // Camera and gallery picks go through RxImagePicker and end in uploadImage. Their
         // subscriptions join disposables so onDismiss can cancel them, and picker errors are only
         // logged at debug level.
         switch (action) {
             case PICK_FROM_CAMERA:
                 disposables.add(RxImagePicker.with(getActivity())
                         .requestImage(Sources.CAMERA)
                         .subscribe(this::pickCameraImage, Timber::d));
                 break;
             case PICK_FROM_GALLERY:
                 disposables.add(RxImagePicker.with(getActivity())
                         .requestImage(Sources.GALLERY)
                         .subscribe(this::pickGalleryImage, Timber::d));

                 break;
             case DELETE:
                 deleteThumbnail();
                 break;
         }
    }

    /**
     * Camera and gallery results take the same upload path.
     */
    private void pickCameraImage(Uri uri) throws Exception {
        uploadImage(uri);
    }

    private void pickGalleryImage(Uri uri) throws Exception {
        uploadImage(uri);
    }

    /**
     * True exactly when storyThumbnail is non-null and non-empty, since TextUtils.isEmpty treats
     * null as empty.
     */
    public boolean isTallScreen() {

        if (TextUtils.isEmpty(storyThumbnail)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the listener that receives onPendingRequestsRemoved and onStoryDeleted.
     */
    public void setLayoutMode(StorySettingsListener listener) {
        this.listener = listener;
    }

    public void handleStoryInfo(StoryInfoResult storyInfo, Response response){
        "success".equals(storyInfo.getStatus());
    }

    @Override
    public void success(StoryInfoResult storyInfoResult, Response response) {
        handleStoryInfo(storyInfoResult, response);
    }

    /**
     * A failed story-info request is only logged; the screen keeps the values from the arguments.
     */
    @Override
    public void failure(Throwable t) {
        Timber.e(t,"Failed to get story info for %s", storyName);
    }

    /**
     * Stops picker work and the thumbnail upload, thumbnail removal and invite subscriptions before
     * handing on to super.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Once disposed, a CompositeDisposable disposes anything added later at once, so a picker
        // started after dismissal is cancelled straight away.
        disposables.dispose();

        // Each Rx subscription is stopped only if it is set and still active, so actions never
        // started are skipped.
        if (storySubscription != null && !storySubscription.isUnsubscribed()) {
            storySubscription.unsubscribe();
        }

        if (inviteSubscription != null && !inviteSubscription.isUnsubscribed()) {
            inviteSubscription.unsubscribe();
        }

        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }

        super.onDismiss(dialog);
    }

    /**
     * Shows a blocking progress dialog, then uploads the picked file with the MIME type
     * MimeTypeMap gives for the jpg extension, whatever the source format; hideProgress runs on
     * both the success and the error path.
     */
    private void uploadImage(Uri imageUri) {
        showProgress(getContext().getString(R.string.dialog_waiting_image_uploading));

        String ext = "jpg";

        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext);

        // FileUtils turns the picked URI into a file path for the request body.
        String path = FileUtils.getPath(getContext(), imageUri);
        File file = new File(path);
        RequestBody file_body = RequestBody.create(MediaType.parse(type), file);

        // Work runs on the IO scheduler and results come back on the main thread, where the view
        // updates happen.
        uploadSubscription = ApiClient.getService().uploadStoryThumbnail(file_body, ids.username, ids.token, storyName)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onImageUploaded(result), e -> {
                    onUploadFailed(e);
                });
    }

    /** Success */
    private void onImageUploaded(PhotoUploadResult result) {
        // Closes the progress dialog first; only a success status changes the thumbnail, and any
        // other status is logged.
        hideProgress();

        Timber.d("Uploaded");
        if ("success".equals(result.getStatus())) {
            loadThumbnail(result.getImage());
            storyThumbnail = result.getImage();

            StoryEntry storyEntry = new StoryEntry();
            storyEntry.setAction(StoryEntry.EditAction.THUMBNAIL);
            // The event carries the new image URL in its name field, not the story name.
            storyEntry.setName(storyThumbnail);
            BusProvider.getMainBus().post(storyEntry);
        } else {
            Timber.e("Failed to upload image.");
        }
    }

    private void onUploadFailed(Throwable e) {
        hideProgress();
        Timber.v(e);
        Timber.e("Failed to upload image");
    }

    /**
     * Not cancelable, so the user waits for hideProgress; the field keeps only the latest dialog.
     */
    private void showProgress(String message) {
        progressDialog = new MessageDialogFragment.Builder()
                .setTitle(message)
                .build();
        progressDialog.setCancelable(false);
        progressDialog.show(getChildFragmentManager(), "dialogProgress");
    }

    /**
     * Clearing the field after dismissing makes a second call do nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Removes the thumbnail on the server; clearThumbnail runs when the call completes, and errors
     * are only logged at debug level.
     */
    private void deleteThumbnail() {

        storySubscription = ApiClient.getService().removeStoryThumbnail(ids.username, ids.token, storyName)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> clearThumbnail(), StorySettingsFragment::logError);
    }

    /**
     * Blanks the image and nulls storyThumbnail before building the event, so the THUMBNAIL event
     * carries a null name and isTallScreen then returns false.
     */
    private void clearThumbnail() {
        loadThumbnail("");
        storyThumbnail = null;

        StoryEntry storyEntry = new StoryEntry();
        storyEntry.setAction(StoryEntry.EditAction.THUMBNAIL);
        storyEntry.setName(storyThumbnail);
        BusProvider.getMainBus().post(storyEntry);
    }

    /**
     * Used as a method reference for the error path of thumbnail removal.
     */
    private static void logError(Throwable e) {
        Timber.d(e);
    }

    /**
     * Both lambdas hand off to the methods below: one styles the input, the other checks and
     * submits it.
     */
    private void showEditNameDialog() {
        MessageDialogFragment nameDialog = new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_title_change_story_name)
                .setCustomLayout(R.layout.dialog_change_story_name, view -> {
                    applyDialogTypeface(view);
                })
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                .setPositiveButton(R.string.dialog_apply, (dialog, which) -> {
                    onNameDialogConfirmed(dialog, which);
                }).build();
        nameDialog.show(getFragmentManager(), "dialog_add_admin");
    }

    private void applyDialogTypeface(View view) {
        EditText changeNamePut =  view.findViewById(R.id.dialog_change_story_name_editText);
        Typeface typeface = FontManager.INSTANCE.getTypeface(getActivity(), "proximanova-thin.otf");
        changeNamePut.setTypeface(typeface);
    }

    private void onNameDialogConfirmed(MessageDialogFragment dialog, int which) {
        EditText changeNamePut =  dialog.getView().findViewById(R.id.dialog_change_story_name_editText);
        String newName = changeNamePut.getText().toString();

        // Needs at least two characters, counted untrimmed: "A" shows the error toast and keeps
        // the dialog open, while "Ab" or two spaces send the rename and close it.
        if (newName.length() >= 2) {
            changeStoryName(newName);
            dialog.dismiss();

        } else {
            Toast.makeText(getContext(), R.string.error_invalid_name_length, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends updateStoryName with the typed text. On success the header text, storyDisplayName, a
     * STORY_NAME bus event and a toast all follow; otherwise the server's message is shown in a
     * toast.
     */
    private void changeStoryName(String newName) {
        Callback<Result> callback = new Callback<Result>() {

            @Override
            public void success(Result configRegionResult, Response response) {
                // Returns early once the fragment is no longer added, before any view or toast is
                // touched.
                if (!isAdded()) {
                    return;
                }

                if (configRegionResult.isSuccess()) {
                    // storyDisplayName changes only after the server confirms, so a refused name
                    // never reaches the header.
                    storyDisplayName = newName;
                    storyNameView.setText(storyDisplayName);

                    StoryEntry storyEntry = new StoryEntry();
                    storyEntry.setAction(StoryEntry.EditAction.STORY_NAME);
                    storyEntry.setName(storyDisplayName);
                    BusProvider.getMainBus().post(storyEntry);

                    Toast.makeText(getContext(),
                            R.string.dialog_story_name_changed_success,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), configRegionResult.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(Throwable t) {
                Timber.e(t,"Failed to change name to %s for story %s", newName, storyName);
            }
        };

        CallbackAdapter.enqueue(ApiClient.getService().updateStoryName(ids.username, ids.token, storyName, newName), callback);
    }
    /**
     * Shows a progress dialog, fetches an invite link for this story off the main thread and opens
     * a share with its URL.
     */
    public void screenRatio() {

        showProgress(getContext().getString(R.string.dialog_waiting));

        inviteSubscription = InviteLinks.fetchInviteLink(getContext(), ids.username, ids.token, storyName, storyDisplayName)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<InviteLinks.LinkResult>() {
                    @Override
                    public void onCompleted() {
                        /* nothing */
                    }

                    @Override
                    public void onError(Throwable e) {
                        // hideProgress runs on an error as well as on a link, so the blocking
                        // dialog is not left open after a failed fetch.
                        hideProgress();
                        Timber.d(e);
                    }

                    @Override
                    public void onNext(InviteLinks.LinkResult linkResult) {
                        hideProgress();
                        InviteLinks.shareText(getContext(), "Trailmix invite link", linkResult.getLink().getUrl()
                         );
                    }
                });
    }

    /**
     * Callbacks for the host, fired only after the server reports success for the matching action.
     */
    public interface StorySettingsListener {
         void onPendingRequestsRemoved();
         void onStoryDeleted();
    }
}
