/*
 * Shows one of the user's uploads full screen with its stickers, and offers delete, save or
 * accept/remove buttons depending on imageType. newInstance() packs the upload into the arguments,
 * onCreate() unpacks them, and onCreateView() builds the views. For a video, onCreateView()
 * downloads a zip, extracts the video and a thumbnail, sizes the player and loops playback. Saving
 * an image passes the sticker layer's drawing cache to ImageSaveTask. Saving a video runs
 * screenRatio(), then TempImageSaveTask, saveVideo(), runFfmpeg() and finally VideoSaveTask. The
 * extracted video path is shared, under a lock, between the UI thread and a background delete
 * started in onDetach().
 */
package no.bridadex.gobi.gui.main.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ffmpeg.android.core.FFmpeg;
import ffmpeg.android.core.FFmpegTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import lombok.SneakyThrows;

import net.jcip.annotations.GuardedBy;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.api.model.MyUpload;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.sticker.StickerManager;
import no.bridadex.gobi.gui.sticker.ViewStickerRenderer;
import no.bridadex.gobi.sdk.camera.CacheFileProvider;
import no.bridadex.gobi.sdk.media.save.SaveTask;
import no.bridadex.gobi.sdk.media.save.TempImageSaveTask;
import no.bridadex.gobi.sdk.media.save.VideoSaveTask;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;
import no.bridadex.gobi.util.BitmapScaler;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.media.ImageSaveTask;
import no.bridadex.gobi.util.zip.ZipUtil;
import no.bridadex.gobi.view.VideoView;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit.Callback;

import retrofit2.Response;
import timber.log.Timber;

/**
 * Implementing the retrofit Callback lets the fragment pass itself to CallbackAdapter.enqueue for
 * the delete request, so the outcome arrives in success() or failure().
 */
public class MyUploadImageFragment extends FullScreenDialogFragment implements View.OnClickListener, Callback {

    /**
     * Name of the upload on the server; it goes into the delete request and the sticker Image, and
     * a "self.zip" suffix switches on mirrored preview and an hflip during video export.
     */
    private String fileName;

    /**
     * imageUrl is the still image's URL, and for videos the source of the ".zip" download URL;
     * likesText holds the like count formatted in onCreate().
     */
    private String imageUrl,likesText;


    private ImageView fullscreenView;
    /**
     * Which of these buttons are visible is decided by isTallScreen() and by the imageType checks
     * in onCreateView().
     */
    private Button deleteButton, saveButton,acceptPendingButton,removePendingButton;

    /**
     * userId and sessionToken are read from PrefsHelper in onCreateView() and sent only with the
     * delete request.
     */
    private String userId;
    private String sessionToken;
    /**
     * Internal story name: used in the delete request and to build the StickerManager;
     * storyDisplayName is the text shown to the user.
     */
    private String storyName;

    private String storyDisplayName;

    /**
     * Package-private rather than private so FragmentClientSetter can assign it; it serves both
     * the video zip download and ImageSaveTask.
     */
    @Inject
    OkHttpClient okHttpClient;


    /**
     * Static and created lazily, in newInstance() or onCreate(), whichever runs first; every
     * instance shares the one Gson.
     */
    public static Gson gson;


    /**
     * Seen count taken from MyUpload.getSeen(), shown as a number in viewsView.
     */
    private int views;

    private TextView viewsView;

    private TextView storyNameView;

    /**
     * Chooses the video path in onCreateView() and in screenRatio(); when false, videoView stays
     * null.
     */
    private boolean isVideo;

    /**
     * Created in code only for videos and wrapped in a rounded CardView; its size is set once the
     * downloaded video's dimensions are known.
     */
    private VideoView videoView;

    private View videoIndicator;


    /**
     * The video path is written by the UI-thread block after download and read by the background
     * delete in onDetach(). Both sides hold videoFileToDeleteLock. It stays null when the download
     * response is not successful, and then nothing is deleted.
     */
    @GuardedBy("videoFileToDeleteLock")
    private String videoFile;
    /**
     * Final, so the same monitor is used on the UI thread and on the AsyncTask thread even though
     * videoFile itself changes.
     */
    private final Object videoFileToDeleteLock = new Object();

    /**
     * Sets behaviour by value: 1 shows the accept-pending and remove-pending buttons, 2 shows only
     * delete, and any other value shows delete, the view count and the save button. Delete toasts
     * appear only for 0 and 2, and the screen-view event is sent only for 0.
     */
    private int imageType;
    /**
     * Application context captured in onCreate(); the delete callbacks use it because the fragment
     * is already dismissed by the time the server answers.
     */
    private Context context;


    /**
     * Receives true after a successful server delete or a remove-pending tap, and false after an
     * accept-pending tap.
     */
    public interface DeleteListener {
        void onResult(boolean wasDeleted);
    }

    /**
     * Optional; every call site checks it for null, so leaving it unset just skips notification.
     */
    private DeleteListener listener;
    /**
     * Parsed from the "stickers" argument; never null after onCreate() runs with arguments.
     */
    private List<InteractiveSticker> stickers;

    /**
     * Cast without a check: the delete call is the only request that uses this fragment as its
     * callback, so the body is expected to be a Result.
     */
    @Override
    public void success(Object o, Response response) {
        onDeleteResult((Result) o, response);
    }

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }



    /**
     * Holds the rendered stickers; for an image save its drawing cache is the overlay bitmap, and
     * the cache is destroyed after the save completes.
     */
    FrameLayout    stickerContainer;

    /**
     * Stays null if initFfmpeg() failed or was never called (images), in which case runFfmpeg()
     * falls into its catch block.
     */
    private FFmpeg ffmpeg;
    /**
     * Non-cancelable "converting video" dialog shown for the whole video export; each success and
     * failure path dismisses it.
     */
    private MessageDialogFragment progressDialog;
    /**
     * Still image scaled to the video's portrait dimensions, used as the ffmpeg overlay source.
     */
    private Bitmap bitmap;
    /**
     * Handle to the running export, kept so onDestroy() and the IOException path in saveVideo()
     * can cancel it.
     */
    private FFmpegTask ffmpegProcess;


    /**
     * All upload fields go into the arguments, so onCreate() can rebuild state from the Bundle alone.
     */
    public static MyUploadImageFragment newInstance(MyUpload uploadImage, int imageType) {

        Timber.d("path: %s", uploadImage.getName());

        MyUploadImageFragment f = new MyUploadImageFragment();
        Bundle args = new Bundle();
        args.putString("file_name", uploadImage.getName());
        args.putString("image", uploadImage.getUrl());
        args.putString("story_name", uploadImage.getStory());
        args.putString("story_display_name", uploadImage.getStoryDisplayName());
        // Likes and views are stored as ints; onCreate() turns likes into text, and onCreateView()
        // formats views when it sets the label.
        args.putInt("likes", uploadImage.getLikes());
        args.putBoolean("is_video", uploadImage.isVideo());
        // imageType is not part of MyUpload, so the caller supplies it separately.
        args.putInt("image_type", imageType);
        args.putInt("views", uploadImage.getSeen());


        if (gson == null) {
            gson = new Gson();
        }
        // Stickers travel as JSON in the Bundle and are parsed back in onCreate() with "[]" as the
        // default.
        args.putString("stickers", gson.toJson(uploadImage.getStickers()));


        f.setArguments(args);



        return f;
    }

    // Injects dependencies before attaching.
    @Override
    public void onAttach(Context context) {
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    // Reads the upload's details from the arguments.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default: fileName and imageUrl stay null and
        // stickers stays null.
        if (getArguments() != null) {
            this.fileName = getArguments().getString("file_name");
            this.imageUrl = getArguments().getString("image");
            this.storyName = getArguments().getString("story_name");
            this.storyDisplayName = getArguments().getString("story_display_name");
            this.views = getArguments().getInt("views");
            // Uses the default locale so the digits match the user's number format.
            this.likesText = String.format(Locale.getDefault(), "%d", getArguments().getInt("likes"));
            imageType = getArguments().getInt("image_type");
            isVideo = getArguments().getBoolean("is_video");

            String s = getArguments().getString("stickers", "[]");
            if (gson == null) {
                gson = new Gson();
            }
            // The anonymous TypeToken subclass keeps the generic List<InteractiveSticker> type,
            // which a plain List.class would lose to erasure.
            this.stickers = gson.fromJson(s, new com.google.gson.reflect.TypeToken<List<InteractiveSticker>>() {
            }.getType());

            // Gson serialises a null sticker list as "null", and parsing that gives null back, so
            // this replaces it with an empty list.
            if (stickers == null) {
                stickers = new ArrayList<>();
            }

        }
        // The application context outlives this fragment, so delete toasts can still be shown
        // after dismissal.
        context = getContext().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment framework attaches the returned view
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_view_my_uploads_image, container, false);

        fullscreenView = rootView.findViewById(R.id.image_my_uploads_fullscreen_view);
        viewsView = rootView.findViewById(R.id.textView_my_uploads_image_views);
        deleteButton = rootView.findViewById(R.id.button_my_uploads_image_delete);
        storyNameView = rootView.findViewById(R.id.textView_my_uploads_image_story_name);
        saveButton = rootView.findViewById(R.id.button_my_uploads_image_save);
        videoIndicator = rootView.findViewById(R.id.textView_my_uploads_image_is_video);
        acceptPendingButton = rootView.findViewById(R.id.button_my_uploads_accept_pending);
        removePendingButton = rootView.findViewById(R.id.button_my_uploads_image_remove_pending);
        stickerContainer = rootView.findViewById(R.id.frameLayout_fragmentViewMyUploadsImage_stickerContainer);

        viewsView.setText(String.format(Locale.getDefault(), "%d", views));
        storyNameView.setText(storyDisplayName);
        Timber.d("isVideo + %S", isVideo);


        if (isVideo) {
            // ffmpeg is only needed to export videos, so it is set up here and not for images.
            initFfmpeg();

            videoIndicator.setVisibility(View.VISIBLE);

            // addView at this index puts the card just before fullscreenView among the root's
            // children, so fullscreenView draws on top of it.
            int index = rootView.indexOfChild(fullscreenView);
            videoView = new VideoView(getContext());

            CardView cardView = new CardView(getContext());
            cardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            float rounding = 16.0f;
             // 16 dp converted to pixels with the system density: at a density of 3.0 the radius
             // is 48 px.
             cardView.setRadius(rounding* Resources.getSystem().getDisplayMetrics().density);

            cardView.setCardElevation(0);
            cardView.addView(videoView, 0);
            
            rootView.addView(cardView, index);

            // self-recorded videos are shown flipped
            if (fileName.endsWith(("self.zip"))) {
                videoView.flip();
            }

            // Every ".jpg" in the URL becomes ".zip"; for example ".../clip.jpg" becomes
            // ".../clip.zip".
            String zipUrl = imageUrl.replace(".jpg", ".zip");

            videoView.setLooping(true);

            // Captured now because the OkHttp callbacks run on a background thread, where
            // getActivity() may already return null.
            final android.support.v4.app.FragmentActivity activity = getActivity();

            Request request = new Request.Builder().url(zipUrl).get().build();
            // enqueue runs the request asynchronously; both callbacks arrive off the main thread,
            // so UI work is posted with runOnUiThread.
            okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                
                @Override
                public void onFailure(Call call, IOException e) {
                    Timber.e("Failed to load video for my uploads: %s", e.getMessage());
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    Toast.makeText(activity, "Failed to load video", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // Closing the response releases the connection when the fragment has gone away
                    // before the download finished.
                    if (!isAdded()) {
                        response.close();
                        return;
                    }

                    if (!response.isSuccessful()) {
                        Timber.e("Failed to load video for my uploads: %s", response.message());
                        response.close();
                        return;
                    }

                    // The whole body is read into memory and passed to ZipUtil.unzip. result.first
                    // is a file path to the extracted video, used by the metadata retriever, the
                    // player and the deletes; result.second holds name and byte pairs for the
                    // entries.
                    final Pair<String, ArrayList<Pair<String, byte[]>>> result = ZipUtil.unzip("vid1.mp4", ".mp4", response.body().bytes());


                    for (Pair<String, byte[]> entry : result.second) {

                        // Only the first "image.png" entry is used; it is decoded, passed through
                        // BitmapScaler with 1080 and 1920 as arguments, and posted to
                        // fullscreenView.
                        if ("image.png".equals(entry.first)) {
                            final Bitmap thumbnail =
                                    BitmapScaler.scaleIfWider(1080,
                                    BitmapFactory.decodeByteArray(entry.second, 0, entry.second.length), 1080, 1920);

                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            fullscreenView.setImageBitmap(thumbnail);
                                        }
                                    }
                                });

                            }
                            break;

                        }


                    }

                    // Unlike the thumbnail post above, this call is made without checking activity
                    // for null.
                    activity.runOnUiThread(new Runnable() {
                        @SneakyThrows
                        @Override
                        public void run() {

                            try {

                                // The isAdded() check repeats on the UI thread because the
                                // fragment can detach between the download and this post.
                                if (!isAdded()) {
                                 return;
                                }
                                // A null path skips sizing and playback; the finally block still
                                // records null, so nothing is deleted later.
                                if (result.first != null) {

                                    // The size stays 0 × 0 if no window manager or display is
                                    // available, which makes the scale factor below zero.
                                    Point size = new Point();
                                    WindowManager wm = (WindowManager) videoView.getContext().getSystemService(Context.WINDOW_SERVICE);
                                    //noinspection ConstantConditions
                                    if (wm != null) {
                                        Display display = wm.getDefaultDisplay();
                                        if (display != null) {
                                            //noinspection deprecation
                                            display.getSize(size);
                                        }
                                    }

                                    MediaMetadataRetriever mdr = new MediaMetadataRetriever();
                                    mdr.setDataSource(result.first);

                                    int videoWidthCal = Integer.valueOf(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                    int videoHeightCal = Integer.valueOf(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                                    // The width and height are logged at error level.
                                    Timber.e("Video size on REview w " + videoWidthCal + " h " + videoHeightCal);
                                    if (videoWidthCal > videoHeightCal) {
                                        //Swap Values of w  & h     video widescreen like 960x540
                                        int tempW = videoHeightCal;
                                        videoHeightCal = videoWidthCal;
                                        videoWidthCal = tempW;
                                    }

                                    // The video is scaled so its width matches the screen width.
                                    // For example, a 960 × 540 video becomes 540 × 960 after the
                                    // swap; on a 1080 px wide screen rateW is 2.0, which gives
                                    // 1080 × 1920.
                                    float rateW = (float) size.x / videoWidthCal;
                                    Timber.e("rate  " + rateW);
                                    videoWidthCal = Math.round(videoWidthCal * rateW);
                                    videoHeightCal = Math.round(videoHeightCal * rateW);
                                    Timber.e("calcul size  w " + videoWidthCal + " h " + videoHeightCal);
                                    // FrameLayout.LayoutParams fits because the parent is the
                                    // CardView, a FrameLayout subclass.
                                    videoView.setLayoutParams(new FrameLayout.LayoutParams(videoWidthCal, videoHeightCal));
                                    // The retriever is released only after a successful read; if
                                    // extractMetadata or Integer.valueOf throws first, control
                                    // jumps to the finally block without releasing it.
                                    mdr.release();


                                    videoView.playVideo(result.first);

                                    // For videos the save button is shown only after the video is
                                    // ready, and the same UI-thread block then records videoFile,
                                    // so saveVideo() has a path to give ffmpeg.
                                    if (imageType != 1 && imageType != 2) {
                                        saveButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            } finally {
                                // This runs in a finally block, so videoFile is recorded even when
                                // the code above returns early or throws. An example is
                                // Integer.valueOf getting absent metadata. Recording the path lets
                                // the background delete in onDetach() remove the downloaded video anyway.
                                synchronized (videoFileToDeleteLock) {
                                    videoFile = result.first;
                                    if (!isAdded() && videoFile != null) {
                                        // If the fragment is no longer added, the onDetach()
                                        // delete may already have run and found no path, so the
                                        // file is deleted here instead.
                                        new File(videoFile).delete();
                                    }
                                    videoFileToDeleteLock.notify();
                                }
                            }


                        }
                    });

                }
            });
        } else {
            // Images need no download, so save is offered at once for the same imageType values.
            if (imageType != 1 && imageType != 2) {
                saveButton.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the save-button logic above; for types 1 and 2 it hides save again, and for
        // other types it leaves save as that logic set it.
        isTallScreen();


        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        userId = PrefsHelper.getUsername(getActivity());
        sessionToken = PrefsHelper.getToken(getActivity());


        // For videos this still image also fills fullscreenView, and screenRatio() later reads its
        // bitmap as the source for the overlay.
        Glide.with(this).load(imageUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(fullscreenView);


        // A tap on the picture dismisses the dialog (see onClick).
        fullscreenView.setOnClickListener(this);
        acceptPendingButton.setOnClickListener(this);
        removePendingButton.setOnClickListener(this);


        // The manager is built from the internal story name and renders this upload's stickers
        // into stickerContainer in VIEW mode.
        StickerManager stickerManager = new StickerManager(storyName);
        stickerManager.setEditable(true);
        stickerManager.setMode(StickerController.Mode.VIEW);
        Context context = getContext();
        stickerManager.setRenderer(new ViewStickerRenderer(context, inflater, stickerContainer));
        stickerManager.attachStickers(new Image(fileName, imageUrl, stickers));

        return rootView;
    }

    /**
     * Sets button and label visibility from imageType. INVISIBLE keeps the space the views take
     * up, so the layout does not shift between types.
     */
    private void isTallScreen() {


        Timber.d("setup imagetype: %s", imageType);
        if (imageType == 1) {

            deleteButton.setVisibility(View.INVISIBLE);
            removePendingButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            viewsView.setVisibility(View.INVISIBLE);
            acceptPendingButton.setVisibility(View.VISIBLE);

        } else if (imageType == 2) {
            deleteButton.setVisibility(View.VISIBLE);
            removePendingButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            viewsView.setVisibility(View.INVISIBLE);
            acceptPendingButton.setVisibility(View.INVISIBLE);

        } else {
            deleteButton.setVisibility(View.VISIBLE);
            removePendingButton.setVisibility(View.INVISIBLE);
            viewsView.setVisibility(View.VISIBLE);
            acceptPendingButton.setVisibility(View.INVISIBLE);
        }

    }

    // Reports a screen view when showing one of the user's own uploads.
    @Override
    public void onResume() {
        super.onResume();

        // Only imageType 0 counts as viewing one's own upload for analytics.
        if (imageType == 0) {
            BusProvider.getBackgroundBus().post(new ScreenViewEvent("Show My Upload"));
        }
    }

    // Deletes the downloaded video file in the background.
    @Override
    public void onDetach() {
        super.onDetach();

        // The file delete runs off the UI thread, under the same lock as the UI block that records
        // videoFile.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                synchronized (videoFileToDeleteLock) {
                    if (videoFile != null) {
                        Timber.d("Deleting video %s", videoFile);
                        new File(videoFile).delete();
                    }

                    videoFileToDeleteLock.notify();
                }

                return null;
            }
        }.execute();
    }

    // Stops video playback.
    @Override
    public void onPause() {
        super.onPause();

        // videoView is null for images, so only video playback is stopped.
        if (videoView != null) {
            videoView.stopVideo();
        }
    }

    // Stops a running ffmpeg process and frees the overlay bitmap.
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (ffmpegProcess != null) {
            // Cancelling ends an unfinished export when the fragment is destroyed; a later save on
            // a new instance builds its own overlay bitmap.
            ffmpegProcess.cancel();
        }

        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * The listener hears only about successes; failures are reported by toast. Toasts appear only
     * for imageType 0 and 2 and use the application context, because the fragment was dismissed
     * when the request was sent.
     */
    public void onDeleteResult(Result result, Response response) {



        if (result.isSuccess()) {
            if (listener != null) {
                listener.onResult(true);
            }

            if (imageType == 0 ||  imageType == 2) {
                 if (context != null) {
                     Toast.makeText(context, context.getString(R.string.dialog_story_delete_post_deleted), Toast.LENGTH_SHORT).show();
                 }
             }

        } else {

            if (imageType == 0 ||  imageType == 2) {
                if (context != null) {
                    Toast.makeText(context, context.getString(R.string.dialog_story_delete_post_delete_fail), Toast.LENGTH_SHORT).show();
                }
            }


        }


    }

    /**
     * Called for transport errors; it shows the same failure toast as an unsuccessful Result,
     * under the same imageType rule.
     */
    @Override
    public void failure(Throwable throwable) {

        if (imageType == 0 ||  imageType == 2) {
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.dialog_story_delete_post_delete_fail), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onClick(View v) {

        // Views are matched by identity against the fields set in onCreateView().
        if (v == fullscreenView) {
            dismissAllowingStateLoss();

        } else if (v == deleteButton) {



                MessageDialogFragment dialogF = new MessageDialogFragment.Builder()
                        .setTitle(R.string.dialog_title_delete_from_story)
                        .setMessage(getResources().getString(R.string.dialog_story_delete_text,
                                getString(R.string.this_post)))
                        .setPositiveButton(R.string.yes, new MessageDialogFragment.ClickListener() {
                            @Override
                            public void onClick(MessageDialogFragment dialogFragment, int index) {

                                // This fragment is the callback, so success() or failure() runs
                                // after both dialogs below are dismissed, which is why those
                                // methods do not touch views.
                                CallbackAdapter.enqueue(ApiClient.getService().deleteImage(userId, sessionToken, storyName, fileName
                                ), MyUploadImageFragment.this);

                                dialogFragment.dismissAllowingStateLoss();
                                dismissAllowingStateLoss();
                            }
                        }).setNegativeButton(R.string.no, MessageDialogFragment.NoOpClickListener.INSTANCE).build();
                dialogF.show(getFragmentManager(), "dialog_deleteImage");



        } else if (v == saveButton) {

            // Starts the save flow, which may first ask for the storage permission.
            screenRatio();
        } else if (v == acceptPendingButton) {
            if (listener != null) {
                // Accept reports false and remove reports true to the same listener, then both
                // dismiss.
                listener.onResult(false);

            }

            dismissAllowingStateLoss();
        } else if (v == removePendingButton) {
            if (listener != null) {
                listener.onResult(true);
            }

            dismissAllowingStateLoss();
        }
    }

    /**
     * Saves the current upload. Without the write-storage permission it requests it and returns,
     * and onRequestPermissionsResult() calls back here once it is granted. Videos take the ffmpeg
     * export path and images take ImageSaveTask.
     */
    @SneakyThrows
    private void screenRatio() {

        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission((Context) activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (isVideo) {
                    Toast.makeText(activity,  "Permission needed to save video", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity,  "Permission needed to save image", Toast.LENGTH_LONG).show();
                }
                // Both branches request the permission with request code 1337; the rationale
                // branch only adds a toast first.
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1337);
            } else {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1337);
            }
            return;
        }

        // Hidden so a second tap cannot start a parallel save; each failure path and each final OK
        // button show it again.
        saveButton.setVisibility(View.INVISIBLE);
        final Context context = getContext();
        if (isVideo) {
            try {
                progressDialog = new MessageDialogFragment.Builder().setTitleText(context.getString(R.string.gobisdk_converting_video)).build();
                progressDialog.setCancelable(false);
                progressDialog.show(getChildFragmentManager(), "dialogGalleryFailed");

                // The overlay bitmap is built once per fragment, reused on later saves, and
                // recycled in onDestroy().
                if (bitmap == null) {
                    MediaMetadataRetriever mdr = new MediaMetadataRetriever();
                    int videoWidthCal;
                    int videoHeightCal;
                    try {
                        mdr.setDataSource(videoFile);

                        videoWidthCal = Integer.valueOf(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        videoHeightCal = Integer.valueOf(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    } finally {
                        mdr.release();
                    }

                    Bitmap targetBitmap = Bitmap.createBitmap(videoView.getWidth(), videoView.getHeight(), Bitmap.Config.ARGB_8888);
                    Bitmap originalBitmap = ((BitmapDrawable) fullscreenView.getDrawable()).getBitmap();
                    // The overlay is scaled to portrait orientation with min and max: a 960 × 540
                    // video gives a 540 × 960 bitmap, matching the orientation used for the
                    // on-screen sizing.
                    bitmap = Bitmap.createScaledBitmap(originalBitmap, Math.min(videoWidthCal, videoHeightCal), Math.max(videoWidthCal, videoHeightCal),false);
                    targetBitmap.recycle();
                }

                // TempImageSaveTask writes the overlay to a file and passes the path to
                // saveVideo(), which hands it to ffmpeg. It gets the application context captured
                // in onCreate().
                TempImageSaveTask tempImageSaveTask = new TempImageSaveTask(this.context, bitmap);
                tempImageSaveTask.setListener((result, path) -> MyUploadImageFragment.this.saveVideo(context, result, path));
                tempImageSaveTask.execute();
            } catch (IllegalArgumentException e){
                Timber.e("Save file exception" +e.getMessage());
                // The dialog's add is still pending here; dismiss queues its removal after it
                progressDialog.dismiss();
                saveButton.setVisibility(View.VISIBLE);
                Toast.makeText(context, R.string.toast_save_video_failed, Toast.LENGTH_SHORT).show();
            }

        } else {
            // The sticker layer's drawing cache is the overlay passed to ImageSaveTask; every
            // completion path destroys the cache.
            stickerContainer.buildDrawingCache();
            Bitmap bm = stickerContainer.getDrawingCache();
            ImageSaveTask imageSaveTask = new ImageSaveTask(context, imageUrl, bm, okHttpClient);
            imageSaveTask.setListener(new SaveTask.OnCompleteListener() {
                @Override
                public void onComplete(boolean result, String path) {
                    // The callback may fire after the fragment is gone, so views are only touched
                    // while it is still added.
                    if (isAdded()) {
                        // ImageSaveTask has already shown its failure toast
                        if (!result) {
                            saveButton.setVisibility(View.VISIBLE);
                            stickerContainer.destroyDrawingCache();
                            return;
                        }
                        MessageDialogFragment dialogF = new MessageDialogFragment.Builder()
                                .setTitle(R.string.dialog_title_save_story)
                                .setMessage(getResources().getString(R.string.dialog_text_save_story))
                                .setPositiveButton(R.string.gobicore_gobi_dialog_ok, new MessageDialogFragment.ClickListener() {
                                    @Override
                                    public void onClick(MessageDialogFragment dialogFragment, int i) {
                                        dialogFragment.dismissAllowingStateLoss();
                                        saveButton.setVisibility(View.VISIBLE);
                                    }
                                })
                                .build();
                        dialogF.show(getFragmentManager(), "dialog_deleteImage");
                        stickerContainer.destroyDrawingCache();
                    }
                }
            });

            imageSaveTask.execute();
        }

    }


    /**
     * Builds the ffmpeg export: the video plus the overlay image at 0,0, audio copied unchanged,
     * the ultrafast preset and a 3 Mbit/s video bitrate, written over a new temp file. The result
     * flag from TempImageSaveTask is not checked here.
     */
    private void saveVideo(final Context context, final boolean result, final String path) {

        try {
            CacheFileProvider cacheFileProvider = new CacheFileProvider(context);
            final File tempFile = cacheFileProvider.createTempFile();

            // Self-recorded clips get hflip so the saved file matches the mirrored preview; the
            // overlay is not flipped.
            if (fileName.endsWith(("self.zip"))) {
                runFfmpeg(new String[]{"-y", "-i", videoFile,
                        "-vf", "[in] hflip [top]; " +
                        "movie=" + path + " [logo]; " +
                        "[top][logo] overlay=0:0 [out]",
                        "-c:a", "copy",
                        "-preset", "ultrafast",
                        "-b:v", "3M", tempFile.getAbsolutePath()}, tempFile.getPath());

            } else {

                runFfmpeg(new String[]{"-y", "-i", videoFile, "-i", path,
                        "-vf", "movie=" + path + " [logo];[logo]rotate=" + 0
                        + "*PI/180[logo]; " + "[in][logo] overlay=0:0 [out]",
                        "-c:a", "copy",
                        "-preset", "ultrafast",
                        "-b:v", "3M", tempFile.getAbsolutePath()}, tempFile.getPath());
            }
        } catch (
                IOException e) {
            // createTempFile can throw before any export starts; this path undoes the UI state set
            // by screenRatio().
            if (ffmpegProcess != null) {
                ffmpegProcess.cancel();
            }
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isAdded()) {
                progressDialog.dismiss();
            }
            saveButton.setVisibility(View.VISIBLE);
            Toast.makeText(context, R.string.toast_save_video_failed, Toast.LENGTH_SHORT).show();


        }


    }

    // Retries saving once the storage permission is granted.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1337 matches the requests in screenRatio(), so only that flow is retried, and only
        // when the first result is granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1337) {
            screenRatio();
        }
    }

    /**
     * Leaves ffmpeg unchanged on failure. Repeated calls reuse an existing instance instead of
     * fetching a new one.
     */
    private void initFfmpeg() {

        try {
            if (ffmpeg == null) {

                Timber.d("ffmpeg : null");


                ffmpeg = FFmpeg.getInstance(getContext());

            }
        } catch (Exception e) {
            // Handle if FFmpeg is not supported by device
            Timber.d("EXception not supported : %s", e);
        }

    }

    /**
     * Starts the export and keeps the task in ffmpegProcess. On success the output file goes to
     * VideoSaveTask, whose completion dismisses the progress dialog and shows either a failure
     * toast or the saved dialog.
     */
    private void runFfmpeg(final String[] command, final String outputPath) {
        try {
            ffmpegProcess = ffmpeg.execute(command, new ffmpeg.android.core.ExecuteResponseAdapter() {
                @Override
                public void onFailure(String s) {
                    // Unlike onSuccess below, this dismisses without null or isAdded() checks.
                    MyUploadImageFragment.this.progressDialog.dismiss();
                    MyUploadImageFragment.this.saveButton.setVisibility(View.VISIBLE);
                    Timber.d("FAILED with output : " + s);

                    Toast.makeText(MyUploadImageFragment.this.getContext(), R.string.toast_save_video_failed, Toast.LENGTH_SHORT).show();


                }

                @Override
                public void onSuccess(String s) {

                    // VideoSaveTask receives the temp file path, and its listener receives the
                    // final saved path.
                    final VideoSaveTask task = new VideoSaveTask(outputPath);
                    task.setListener(new SaveTask.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean result, final String path) {
                            if (MyUploadImageFragment.this.progressDialog != null && MyUploadImageFragment.this.progressDialog.isAdded()) {
                                MyUploadImageFragment.this.progressDialog.dismiss();
                            }

                            Context context = MyUploadImageFragment.this.getContext();

                            if (context != null) {
                                if (!result) {
                                    MyUploadImageFragment.this.saveButton.setVisibility(View.VISIBLE);
                                    Toast.makeText(context, R.string.toast_save_video_failed, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                MessageDialogFragment dialogF = new MessageDialogFragment.Builder()
                                        .setTitle(R.string.dialog_title_save_story)
                                        .setMessage(getResources().getString(R.string.dialog_text_save_story))
                                        .setPositiveButton(R.string.gobicore_gobi_dialog_ok, new MessageDialogFragment.ClickListener() {
                                            @Override
                                            public void onClick(MessageDialogFragment dialogFragment, int i) {
                                                MyUploadImageFragment.this.saveButton.setVisibility(View.VISIBLE);

                                                // Scanning the saved path makes it show up in media
                                                // queries such as the gallery; result is already
                                                // known to be true here because of the early return.
                                                if (result) {
                                                    MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
                                                }
                                                dialogFragment.dismissAllowingStateLoss();
                                            }
                                        })
                                        .build();
                                dialogF.show(getFragmentManager(), "dialog_deleteImage");
                            }

                        }
                    });
                    // Hidden again during the copy; the OK button or the failure branch shows it.
                    MyUploadImageFragment.this.saveButton.setVisibility(View.INVISIBLE);

                    task.execute();
                    Timber.d("SUCCESS with output : %s", s);
                }

                @Override
                public void onProgress(String s) {
                    Timber.d("progress : " + s);
                }

                @Override
                public void onStart() {
                    Timber.d("Started command : ffmpeg %s", command);
                }

                @Override
                public void onFinish() {
                    Timber.d("Finished command : ffmpeg %s", command);
                }
            });
        } catch (Exception e) {
            // Handle if FFmpeg is already running
            progressDialog.dismiss();
            Timber.d("FFmpegCommandAlreadyRunningException EXception: %s", e);
            saveButton.setVisibility(View.VISIBLE);
            Context c = getContext();
            if (c != null) {
                Toast.makeText(c, R.string.toast_save_video_failed, Toast.LENGTH_SHORT).show();
            }
        }


    }
}
