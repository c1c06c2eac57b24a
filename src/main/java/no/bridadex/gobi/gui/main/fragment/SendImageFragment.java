/*
 * Prepares captured media for sending and uploads it to the stories the user picks. A video
 * arrives through createFragment or prepareImage: a background task saves a bitmap to a temp file,
 * then setVideo checks the video file, stores the paths in fields and arguments, and marks the
 * fragment ready. A picture uses newPictureInstance or setPictureMetaData together with
 * setPicture. onStoriesSubmitted shows a progress dialog while the media is not ready; otherwise
 * it starts one upload task for all selected stories, records them as recent and dismisses. The
 * sent flag decides whether that dismissal reports onRecordStop to the target listener.
 */
package no.bridadex.gobi.gui.main.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.manager.upload.MediaUploader;
import no.bridadex.gobi.manager.upload.VideoFile;
import no.bridadex.gobi.manager.upload.task.BitmapUploadTask;
import no.bridadex.gobi.manager.upload.task.ObjectUploadTask;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.sdk.camera.listener.RecordListener;
import no.bridadex.gobi.sdk.media.save.TempImageSaveTask;

import rx.CompletableSubscriber;
import rx.Subscription;
import timber.log.Timber;

public class SendImageFragment extends no.bridadex.gobi.gui.sendimage.SendImageFragment {
    private MessageDialogFragment progressDialog;
    /**
     * Set once metaData and the media are in place; onStoriesSubmitted will not upload while it is
     * false.
     */
    private boolean isReady = false;
    /**
     * Set when stories were submitted before the media was ready, so setVideo knows to close the
     * progress dialog once it finishes.
     */
    private boolean sendPending = false;
    private MetaData metaData;
    private RecordListener listener;
    /**
     * Captured bitmap, used as the background in onCreateView and as the payload of a picture
     * upload or part of a VideoFile.
     */
    private Bitmap picture;
    private String imagePath;
    private String videoPath;
    private String thumbnailPath;
    /**
     * Decoded from thumbnailPath in setVideo and again in onCreate after the fragment is
     * recreated.
     */
    private Bitmap thumbnail;
    private boolean isVideo;
    /**
     * Becomes true just before the fragment dismisses itself after starting an upload; onDismiss
     * reads it.
     */
    private boolean sent = false;

    /**
     * Must be assigned before onStoriesSubmitted runs; SendImageFragmentInjector sets it.
     */
    FrequencyTracker recentStoriesManager;

    /**
     * Builds a picture-type fragment that is ready at once; only metaData and the type go into
     * arguments, so the bitmap itself must be supplied with setPicture.
     */
    public static SendImageFragment newPictureInstance(String path, MetaData metaData) {
        SendImageFragment fragment = new SendImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_metadata", metaData);
        args.putString("param_type", "arg_picture");
        fragment.setArguments(args);

        // isReady is a plain field, not in the Bundle, so a fragment recreated from its arguments
        // starts with it false.
        fragment.isReady = true;

        return fragment;
    }

    /**
     * Switches an existing instance to picture mode and marks it ready, writing nothing to
     * arguments.
     */
    public void setPictureMetaData(String path, MetaData metaData) {
        this.metaData = metaData;
        isVideo = false;
        isReady = true;
    }

    public void setPicture(Bitmap bitmap) {
        this.picture = bitmap;
    }

    /**
     * Returns at once; the fragment becomes ready only after the save task calls back, so a send
     * before then is deferred through sendPending.
     */
    public static SendImageFragment createFragment(final MainActivity activity, final Context context, final Bitmap bitmap, final String videoPath, final String imagePath, final MetaData metaData) {
        SendImageFragment fragment = new SendImageFragment();
        fragment.prepareThumbnail(activity, context, bitmap, videoPath, imagePath, metaData);

        return fragment;
    }

    /**
     * Saves the bitmap to a temporary file in the background; the listener receives the saved flag
     * and the file path, and that path becomes the thumbnail path in onThumbnailReady.
     */
    public void prepareThumbnail(final MainActivity activity, final Context context, final Bitmap bitmap, final String videoPath, final String imagePath, final MetaData metaData) {
        TempImageSaveTask task = new TempImageSaveTask(context, bitmap);
        final SendImageFragment fragment = this;
        task.setListener((saved, path) -> fragment.onThumbnailReady(videoPath, imagePath, metaData, activity, saved, path));
        task.execute();
    }

    /**
     * Runs when the save task finishes; setVideo may throw IllegalArgumentException for a bad
     * videoPath, which stops the rest of this method. Then the thumbnail file is decoded again as
     * the background, and the activity's captured bitmap becomes picture for the upload.
     */
    private void onThumbnailReady(final String videoPath, final String imagePath, final MetaData metaData, final MainActivity activity, final boolean saved, final String path) {
        setVideo(videoPath, imagePath, path, metaData);
        // Decode problems are only printed, so the captured bitmap is still set below.
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            final Bitmap scaledBitmap = BitmapFactory.decodeFile(path, options);
            setBackgroundBitmap(scaledBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPicture(activity.getCapturedBitmap());
    }

    /**
     * videoPath must be non-null and must name an existing, readable regular file, or
     * IllegalArgumentException is thrown before any state changes. The paths go into the Bundle as
     * well as the fields, so onCreate() can restore them when the fragment is recreated.
     */
    public void setVideo(String videoPath, String imagePath, String thumbnailPath, MetaData metaData) {
        if (videoPath == null) {
            throw new IllegalArgumentException("VideoPath can not be null when creating SendImageFragment!");
        }
        File file = new File(videoPath);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException("File in videoPath does not exist or is not a file, when creating SendImageFragment! Supplied: " +
                    videoPath + ", exsists: " + file.exists() + ", isFile: " + file.isFile() + ". canRead: " + file.canRead());
        }
        // A fresh Bundle replaces any earlier arguments, so afterwards the type always reads
        // arg_video.
        Bundle arguments = new Bundle();
        arguments.putString("param_image_path", imagePath);
        arguments.putString("param_thumbnail_path", thumbnailPath);
        arguments.putParcelable("param_metadata", metaData);
        arguments.putString("param_video", videoPath);
        arguments.putString("param_type", "arg_video");

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // If the file cannot be decoded, decodeFile returns null and thumbnail stays null instead
        // of throwing.
        thumbnail = BitmapFactory.decodeFile(thumbnailPath, options);

        this.thumbnailPath = thumbnailPath;
        this.imagePath = imagePath;
        this.metaData = metaData;
        this.videoPath = videoPath;

        isVideo = true;

        setArguments(arguments);

        // Set last, after every field, so a later onStoriesSubmitted sees complete data.
        isReady = true;

        // A send was requested before the media was ready: hide the progress and send now
        if (sendPending) {
            updateSelectedText();
            isTallScreen();
        }
    }

    /**
     * Passes s as the video path and an empty image path; the thumbnail is made from
     * capturedBitmap.
     */
    public void prepareImage(MainActivity activity, Context context, Bitmap capturedBitmap, String s, MetaData metaData) {
        prepareThumbnail(activity, context, capturedBitmap, s, "", metaData);
    }

    @Override public void onAttach(Context context) {
        // Injection comes before super.onAttach so injected fields are set before later lifecycle
        // steps use them.
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist after setVideo or newPictureInstance; with none, the fields keep
        // whatever the setters put there.
        if (getArguments() != null) {
            imagePath = getArguments().getString("param_image_path");
            BitmapFactory.Options options = new BitmapFactory.Options();
            metaData = getArguments().getParcelable("param_metadata");
            // Anything other than arg_video, a missing type included, counts as a picture.
            isVideo = "arg_video".equals(getArguments().getString("param_type"));

            // Only video fragments store paths; a picture fragment's bitmap is not in the Bundle
            // and is not restored here.
            if (isVideo) {
                thumbnailPath = getArguments().getString("param_thumbnail_path");
                videoPath = getArguments().getString("param_video");
                try {
                    thumbnail = BitmapFactory.decodeFile(thumbnailPath, options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The target fragment, if any, must implement RecordListener; otherwise the cast failure
        // is logged and listener stays null.
        Fragment target = getTargetFragment();
        if (target != null) {
            try {
                listener = ((RecordListener) target);
            } catch (ClassCastException e) {
                Timber.e(e, "Target %s does not implement SendImageFragmentEventListener", target.getClass().getName());
            }
        }

        // picture is already set only when setPicture ran before the view was created.
        if (picture != null)
            setBackgroundBitmap(picture);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Send Media"));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal without a send tells the listener that recording stopped; after a send,
        // onRecordStart was called instead.
        if (!sent) {
            if (listener != null)
                listener.onRecordStop();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The thumbnail temp file is deleted only when the fragment goes away for good; on a
        // configuration change neither check is true, so onCreate of the recreated fragment can
        // still decode it.
        if (isVideo && (isRemoving() || getActivity().isFinishing())) {
            File toDelete = new File(thumbnailPath);
            if (toDelete.exists())
                toDelete.delete();
        }
    }

    /**
     * Shows a non-cancelable "Preparing media..." dialog in the child fragment manager after
     * updateSelectedText closes any earlier one, so at most one is open.
     */
    private void clearSearch() {
        updateSelectedText();
        progressDialog = new MessageDialogFragment.Builder()
                .setTitle("Preparing media...")
                .build();

        progressDialog.setCancelable(false);
        progressDialog.show(getChildFragmentManager(), "dialogEditFragment");
    }

    /**
     * Dismisses and forgets the progress dialog; does nothing when none is shown.
     */
    private void updateSelectedText() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onStoriesSubmitted(List<StoryToSendTo> stories) {
        // Media not ready yet: show progress and send once it is
        if (!isReady) {
            // The submitted list is not kept here; when setVideo later sees sendPending, it closes
            // the progress dialog.
            sendPending = true;
            clearSearch();
            return;
        }

        // An empty selection does nothing, and the fragment stays open.
        if (stories.size() == 0) {
            Timber.d("Tried to send image, but no stories are selected :(");
            return;
        }

        Timber.d("Sending to %d stories", stories.size());
        // The application context outlives this fragment, which is dismissed right after the
        // upload task starts.
        final Context context = getContext().getApplicationContext();
        // One uploader serves a single task: for example, three selected stories give one task
        // that carries all three, not three tasks.
        final MediaUploader mediaUploader = new MediaUploader(username, token, MediaUploader.observeOffline(context));
        // isVideo picks the task: the video path, picture and thumbnail travel together in a
        // VideoFile, while a picture upload sends only the bitmap.
        if (isVideo) {
            VideoFile videoFile = new VideoFile(videoPath, picture, thumbnail);
            new ObjectUploadTask(mediaUploader, context, stories, metaData, videoFile).execute();
        } else {
            new BitmapUploadTask(mediaUploader, context, stories, metaData, picture).execute();
        }

        // Recording recents is independent of the upload; a failure here is only logged and does
        // not stop the send.
        recentStoriesManager.recordStories(stories)
                .subscribe(new CompletableSubscriber() {
                    @Override
                    public void onCompleted() {
                        Timber.d("Updated recents");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to update recents with %s", stories);
                    }

                    @Override
                    public void onSubscribe(Subscription s) {

                    }
                });

        listener.onRecordStart();

        // sent is set before dismissAllowingStateLoss() so that any later onDismiss skips onRecordStop.
        sent = true;
        dismissAllowingStateLoss();
    }
}
