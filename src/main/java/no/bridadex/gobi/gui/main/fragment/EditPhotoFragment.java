/*
 * Shows a just-captured photo or video full screen and lets the user layer freehand drawing,
 * stickers, an editable caption and a movable big-text caption over it, then send or save the
 * result. The factory methods store the media type and path in the arguments. onCreate reads them
 * and, for photos, rotates the bitmap supplied earlier through setPhotoBitmap. onCreateView sizes
 * the media view to the screen, wires every control to this fragment, and starts the sticker
 * request and the filter texture load. The toggles move between caption, big-text and draw modes
 * by showing, hiding and freezing the overlay views, and send and save both flatten those overlays
 * through composeBitmap, with ffmpeg laying the flattened image over the clip when a video is
 * saved.
 */
package no.bridadex.gobi.gui.main.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ffmpeg.android.core.FFmpeg;
import ffmpeg.android.core.FFmpegTask;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Sticker;
import no.bridadex.gobi.api.model.StickerResult;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.graphics.opengl.GlUtils;
import no.bridadex.gobi.graphics.opengl.shader.GlFilter;
import no.bridadex.gobi.graphics.texture.TouchZoomSurfaceListener;
import no.bridadex.gobi.gui.insets.InsetsDispatcher;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.dialogs.TimerDialog;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.sdk.camera.CacheFileProvider;
import no.bridadex.gobi.sdk.camera.listener.RecordListener;
import no.bridadex.gobi.sdk.camera.util.BitmapRotator;
import no.bridadex.gobi.sdk.media.save.ImageSaveTask;
import no.bridadex.gobi.sdk.media.save.SaveTask;
import no.bridadex.gobi.sdk.media.save.TempImageSaveTask;
import no.bridadex.gobi.sdk.media.save.VideoSaveTask;
import no.bridadex.gobi.sdk.view.ColorPickerView;
import no.bridadex.gobi.sdk.view.DrawingView;
import no.bridadex.gobi.sdk.view.TextOverlayView;
import no.bridadex.gobi.sticker.interactive.StickerSerializer;
import no.bridadex.gobi.sticker.picker.ui.StickerCollectionFragment;
import no.bridadex.gobi.sticker.picker.ui.StickerContainerLayout;
import no.bridadex.gobi.sticker.picker.ui.TrashCanDragListener;
import no.bridadex.gobi.util.BitmapScaler;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.view.CustomFontTextView;
import no.bridadex.gobi.view.GestureTransformLayout;
import no.bridadex.gobi.view.VideoView;

import retrofit.Callback;

import retrofit2.Response;

import rx.Single;

import jonathanfinerty.once.Once;
import timber.log.Timber;

/**
 * Implements many listener interfaces so the buttons, the drawing view, the caption overlay, the
 * timer dialog, the sticker picker and the sticker request all report back to this one object.
 * onClick and onCheckedChanged tell their sources apart by comparing the view identity against the
 * stored fields.
 */
public class EditPhotoFragment extends FullScreenDialogFragment implements
        View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener,
        FullScreenDialogFragment.OnDismissListener, TimerDialog.OnTimerSelectedListener,
        RecordListener, DrawingView.OnDrawingListener,
        TextOverlayView.EditModeListener, StickerCollectionFragment.StickerHost,
        GestureTransformLayout.OnGestureLayoutClickListener, Callback {

    /**
     * Argument keys and values written by the two factory methods and read back in onCreate. Video
     * mode is chosen only when PARAM_TYPE equals TYPE_VIDEO, so any other value, or a missing one,
     * is handled as a photo.
     */
    private static final String PARAM_TYPE = "no.bridadex.gobi.PARAM_TYPE";
    private static final String TYPE_PICTURE = "type_picture";
    private static final String PARAM_IMAGE_PATH = "no.bridadex.gobi.ARG_PARAM_IMAGE_PATH";
    public static final String PARAM_ROTATEBLE = "no.bridadex.gobi.ARG_PARAM_ROTATEBLE";
    private static final String TYPE_VIDEO = "type_video";
    private static final String PARAM_VIDEO_PATH = "no.bridadex.gobi.VIDEO_PATH";

    /**
     * Display time in seconds for a photo. 7 is the fallback when the user's prefs hold no
     * "editPhotoDuration"; onTimerSelected overwrites and persists it. For videos
     * getDurationSeconds ignores this and uses the clip length instead.
     */
    protected int duration = 7;

    private boolean isVideo;
    /**
     * Only setFrontCamera changes this, so the caller must call it before onCreate for the photo
     * rotation, the video flip and the ffmpeg hflip to follow it.
     */
    private boolean isFrontCamera = false;
    private int stickerIndex;
    private int fontIndex = 0;
    TextOverlayView textOverlay;

    private Button sendButton, saveButton, crossButton;
    private TextView usernameView;
    private Button timeButton, textButton;
    private View stickerButton;
    private ToggleButton bigTextToggle;

    Bitmap photoBitmap;
    private Button undoButton;
    private ToggleButton drawToggle;
    GestureTransformLayout bigTextLayout;
    private CustomFontTextView captionText;

    private Context appContext;

    private SendImageFragment sendImageFragment;
    private RecordListener cameraListener;

    private DrawingView drawingView;
    private StickerContainerLayout stickerContainer, interactiveStickerContainer;
    private String mediaPath;

    /**
     * Set to true only in onRecordStart. onDismiss then keeps the video file and reports
     * onRecordStart to cameraListener, instead of deleting the clip and reporting onRecordStop.
     */
    private boolean isSaved = false;

    private FFmpeg ffmpeg;

    private FFmpegTask ffmpegTask;
    private BackKeyListener backKeyListener = new BackKeyListener();

    private Animation clickAnimation;
    private ColorPickerView colorPicker;
    private VideoView videoView;
    public TextureView photoView;
    TouchZoomSurfaceListener glRenderer;
    private boolean isDrawMode = false;
    /**
     * Set once a stroke exists or the caption text is non-empty. Together with any stickers, it
     * decides whether the back key asks before discarding.
     */
    private boolean hasEdits = false;
    /**
     * Either videoView or photoView. It is wrapped in a rounded CardView, and its click listener
     * opens the caption editor; onDestroyView sets it back to null.
     */
    private TextureView mediaView;
    private MessageDialogFragment progressDialog;

    /**
     * Photo mode stores the path only in the arguments; the pixels come from setPhotoBitmap, which
     * must be called before onCreate because onCreateView reads the bitmap size. isBackCamera
     * lands in PARAM_ROTATEBLE and gates the rotation in onCreate.
     */
    public static EditPhotoFragment newPhotoInstance(final String filePath, boolean isBackCamera) {
        EditPhotoFragment f = new EditPhotoFragment();
        Bundle b = new Bundle();
        b.putString(PARAM_IMAGE_PATH, filePath);
        b.putString(PARAM_TYPE, TYPE_PICTURE);
        b.putBoolean(PARAM_ROTATEBLE, isBackCamera);
        f.setArguments(b);
        return f;
    }

    private boolean isRotatable = true;
    /**
     * True while the send screen is open, set by sendVideo and sendPhoto. It stops onResume from
     * restarting video playback until onRecordStop clears it.
     */
    private boolean isSending = false;

    /**
     * Video mode reads its size and frames from the file at filePath. onDismiss deletes that file
     * unless isSaved was set first.
     */
    public static EditPhotoFragment newVideoInstance(final String filePath) {
        EditPhotoFragment f = new EditPhotoFragment();
        Bundle b = new Bundle();
        b.putString(PARAM_VIDEO_PATH, filePath);
        b.putString(PARAM_TYPE, TYPE_VIDEO);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onRecordStart() {
        isSaved = true;
        dismissAllowingStateLoss();
    }

    @Override
    public void onRecordStop() {
        if (isVideo) {
            videoView.playVideo(mediaPath);
            isSending = false;
        }
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Edit Media"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(backKeyListener);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutMode(LayoutMode.NORMAL);
        super.onCreate(savedInstanceState);

        isVideo = TYPE_VIDEO.equals(getArguments().getString(PARAM_TYPE));
        if (isVideo) {
            mediaPath = getArguments().getString(PARAM_VIDEO_PATH);
        } else {
            MainActivity a = (MainActivity) getActivity();
            // If no bitmap was given yet, nothing is rotated here. onCreateView still dereferences
            // photoBitmap, so photo mode depends on setPhotoBitmap having run.
            if (photoBitmap != null) {
                isRotatable = getArguments().getBoolean(PARAM_ROTATEBLE, true);
                if (isRotatable) {
                    // A landscape bitmap is turned -90 degrees to portrait; for example, 1920x1080
                    // becomes 1080x1920. A portrait bitmap from the front camera is turned 180
                    // degrees and mirrored instead. Neither step runs when PARAM_ROTATEBLE is
                    // false.
                    if (photoBitmap.getWidth() > photoBitmap.getHeight()) {
                        photoBitmap = BitmapRotator.rotate(photoBitmap, -90f);
                    } else {
                        if (isFrontCamera) {
                            photoBitmap = BitmapRotator.rotate(photoBitmap, 180f);
                            photoBitmap = BitmapRotator.flip(photoBitmap);
                        }
                    }
                }

                // On this single device model, back-camera pictures get a further 180 degree turn
                // after the steps above, whatever the rotatable flag says.
                if (Build.MODEL.equals("Nexus 5X") && isFrontCamera == false) {
                    photoBitmap = BitmapRotator.rotate(photoBitmap, 180f);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        if (getActivity() != null) {
            // Keeps the keyboard hidden on entry and stops it from resizing or panning the window.
            // The media and the overlays therefore keep their pixel positions while the caption is
            // typed, which composeBitmap relies on.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_edit_photo, container, false);
        int videoWidth;
        int videoHeight;

        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_edit_photo_container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, window insets reaching the container layout are handed to an
            // InsetsDispatcher built around that layout.
            layout.setOnApplyWindowInsetsListener(new InsetsDispatcher(layout));
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Screen size in pixels, used as the target width below. If the window manager or the
        // display is unavailable it stays 0x0, which gives a scale factor of 0.
        Point size = new Point();
        WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (w != null) {
            Display d = w.getDefaultDisplay();
            if (d != null) {
                d.getSize(size);
            }
        }

        float scaleFactor = 1.0f;
        if (isVideo) {
            createFfmpeg();
            videoView = new VideoView(getContext());
            // Width and height come from the file's metadata. If the width is the larger of the
            // two, they are swapped, so the view is always laid out taller than it is wide.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(mediaPath);
            videoWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            Timber.e("Video size on edit w " + videoWidth + " h " + videoHeight);
            if (videoWidth > videoHeight) {
                int t = videoHeight;
                videoHeight = videoWidth;
                videoWidth = t;
            }
            // Scales the clip so its width matches the screen width. A clip wider than the screen
            // is scaled down to fit. For example, a 1440 px screen and a 1080x1920 clip give 1.333,
            // so the view is 1440x2560.
            scaleFactor = size.x / (float) videoWidth;
            lp = new RelativeLayout.LayoutParams(Math.round(videoWidth * scaleFactor), Math.round(videoHeight * scaleFactor));
            videoView.setLayoutParams(lp);
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                Timber.e(e, "Failed to release the retriever");
            }
            mediaView = videoView;
        } else {
            photoView = new TextureView(getContext());
            // The photo is scaled so its width matches the screen width. For example, a 1080 px
            // wide screen and a 720x1280 bitmap give 1.5, so the view is 1080x1920.
            scaleFactor = size.x / (float) photoBitmap.getWidth();
            if (size.x > photoBitmap.getWidth() && size.y > photoBitmap.getHeight()) {
                if (scaleFactor < 1.0f) {
                    scaleFactor = 1 / scaleFactor;
                }
            }
            lp = new RelativeLayout.LayoutParams(Math.round(photoBitmap.getWidth() * scaleFactor), Math.round(photoBitmap.getHeight() * scaleFactor));
            photoView.setLayoutParams(lp);
            mediaView = photoView;
        }
        // The media view sits inside a CardView of the same size that clips it to 16 dp rounded
        // corners; at density 3.0 that is 48 px. Elevation 0 removes the card shadow. The card is
        // inserted at index 0, so every control and overlay in the layout draws above the media.
        CardView frame = new CardView(getContext());
        frame.setLayoutParams(mediaView.getLayoutParams());
        float cornerRadius = 16; // default
        float scale = Resources.getSystem().getDisplayMetrics().density;
        cornerRadius *= scale; // dp to px
        frame.setRadius(cornerRadius);
        frame.setCardElevation(0);
        frame.addView(mediaView, 0);
        ((ViewGroup) rootView).addView(frame, 0);

        usernameView = (TextView) rootView.findViewById(R.id.mShowUsername);
        sendButton = (Button) rootView.findViewById(R.id.send);

        crossButton = (Button) rootView.findViewById(R.id.cross);
        saveButton = (Button) rootView.findViewById(R.id.save);
        timeButton = (Button) rootView.findViewById(R.id.time);
        textButton = (Button) rootView.findViewById(R.id.text);
        drawToggle = (ToggleButton) rootView.findViewById(R.id.draw);
        undoButton = (Button) rootView.findViewById(R.id.undo);
        bigTextToggle = (ToggleButton) rootView.findViewById(R.id.Btext);

        tapHereCenterEdit = rootView.findViewById(R.id.view_tap_here_center_edit);
        tapHereEdit = rootView.findViewById(R.id.view_tap_here_edit);
        tapToAddCaption = (CustomFontTextView) rootView.findViewById(R.id.customFontText_tap_to_add_caption);

        stickerButton = rootView.findViewById(R.id.imageButton_fragment_editPhoto_sticker);
        stickerContainer = (StickerContainerLayout) rootView.findViewById(R.id.stickerContainerLayout_fragment_editPhoto);
        interactiveStickerContainer = (StickerContainerLayout) rootView.findViewById(R.id.interactiveStickerContainerLayout_fragment_editPhoto);

        stickerIndex = rootView.indexOfChild(stickerContainer);


        final FragmentActivity activity = getActivity();
        final String username = PrefsHelper.getUsername(activity);
        // Requests the sticker list asynchronously with the stored username and token. This
        // fragment is the callback: success builds the picker through onStickersLoaded, and
        // failure only logs.
        CallbackAdapter.enqueue(ApiClient.getService().getStickersUpdate(username, PrefsHelper.getToken(activity)), this);

        final Resources r = getResources();
        Drawable alertIcon = ResourcesCompat.getDrawable(r, R.drawable.ic_gobicore_info, null);
        Drawable trashCan = ResourcesCompat.getDrawable(r, R.drawable.ic_gobisdk_delete, null);

        // Each sticker container gets its own TrashCanDragListener. Both are tied to the sticker
        // button, its current background and the two icons loaded above, so drags from either
        // container use the same button.
        TrashCanDragListener list = new TrashCanDragListener(stickerButton, stickerButton.getBackground(), alertIcon, trashCan);
        list.attachTo(stickerContainer);
        TrashCanDragListener list2 = new TrashCanDragListener(stickerButton, stickerButton.getBackground(), alertIcon, trashCan);
        list2.attachTo(interactiveStickerContainer);

        stickerButton.setOnClickListener(this);

        appContext = getContext().getApplicationContext();

        textOverlay = (TextOverlayView) rootView.findViewById(R.id.editText_edit_photo_custom_text);
        captionText = (CustomFontTextView) rootView.findViewById(R.id.big_text);
        captionText.setOnClickListener(this);
        captionText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        bigTextLayout = (GestureTransformLayout) rootView.findViewById(R.id.gestureTransformLayout_bigText_edit_photo);
        // Limits pinch zoom on the big caption to between 0.6x and 3.5x of its laid-out size.
        bigTextLayout.setMaxScale(3.5f);
        bigTextLayout.setMinScale(0.6f);
        bigTextLayout.setOnGestureLayoutClickListener(this);

        // Once.needToDo stays true until the media click listener below calls markDone. The
        // animated hints and the "tap to add caption" label therefore reappear on every opening
        // until the user taps the media once.
        boolean firstEditPhoto = Once.needToDo("firstOpenEditPhotoText");
        if (firstEditPhoto) {
            {
                tapHereCenterEdit.setVisibility(View.VISIBLE);
                tapHereEdit.setVisibility(View.VISIBLE);

                Animation scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.gobicore_tap_here_center);
                Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.gobicore_tap_here);
                rotateAnim.setRepeatMode(Animation.RESTART);
                tapHereEdit.startAnimation(rotateAnim);
                tapHereCenterEdit.startAnimation(scaleAnim);
                tapToAddCaption.setVisibility(View.VISIBLE);
            }
        }
        captionText.setTypeface("proximanovasoft-regular.otf");
        textOverlay.setTypeface(FontManager.INSTANCE.getTypeface(activity, "proximanovasoft-regular.otf"));
        drawingView = (DrawingView) rootView.findViewById(R.id.drawingView_edit_photo);
        colorPicker = (ColorPickerView) rootView.findViewById(R.id.colorPicker_edit_photo);

        final View decorView = getDialog().getWindow().getDecorView();

        if (isVideo) {
            // The clip loops. Playback starts when the surface becomes available, again from
            // onResume while not sending, and from onRecordStop; onPause stops it.
            videoView.setLooping(true);

            if (isFrontCamera) {
                videoView.flip();
            } else {
                videoView.setNormalTransform();
            }

            videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    videoView.playVideo(mediaPath);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });

            // The display timer does not apply to video, so its button is disabled and the save
            // button takes over its layout position.
            timeButton.setEnabled(false);
            saveButton.setLayoutParams(timeButton.getLayoutParams());

        } else {
            // Loads the colour-lookup filter textures off the main thread and delivers them to the
            // main thread, because the renderer is attached to a view there.
            Single.fromCallable(new Callable<List<GlFilter>>() {
                @Override
                public List<GlFilter> call() throws Exception {
                    List<GlFilter> filters = new ArrayList<>(5);

                    try {
                        // Loads six textures, filter_lut_0.png to filter_lut_5.png, bound to
                        // uniforms u_lut0 to u_lut5. The first IOException aborts the load, and
                        // the message counts the textures that did load. onError only logs, so
                        // photoView then gets no renderer and shows nothing.
                        for (int i = 0; i < 6; i++) {
                            filters.add(GlUtils.loadTexture(r.getAssets(), "filter_lut_" + i + ".png", GLES20.GL_RGBA, "u_lut" + i));
                        }
                    } catch (IOException e) {
                        throw new RuntimeException("Failed to load texture after " + filters.size() + " successes", e);
                    }

                    return filters;
                }
            })
                    .subscribeOn(rx.schedulers.Schedulers.computation())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.SingleSubscriber<List<GlFilter>>() {
                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, "Failed to load textures");
                            unsubscribe();
                        }

                        @Override
                        public void onSuccess(List<GlFilter> filters) {
                            // The renderer takes the photo bitmap and the filters. It draws into
                            // photoView and also handles its touches, for zoom and filter changes.
                            glRenderer = new TouchZoomSurfaceListener(photoBitmap, filters);
                            photoView.setSurfaceTextureListener(glRenderer);
                            photoView.setOnTouchListener(glRenderer);
                            // TextureView reports a surface only to the listener it has when the
                            // surface is created. If the surface already exists at this point, the
                            // callback is invoked by hand with the view's current size.
                            if (photoView.isAvailable()) {
                                glRenderer.onSurfaceTextureAvailable(photoView.getSurfaceTexture(), photoView.getWidth(), photoView.getHeight());
                            }

                            unsubscribe();
                        }
                    });
        }

        colorPicker.setOnColorPickedListener(new ColorPickerView.OnColorPickedListener() {
            @Override
            public void onColorPicked(int color) {
                // drawingView is enabled only in draw mode, so a picked colour goes to the pen
                // there. Otherwise it goes to the big caption, unless cancelCaptionEdit has frozen
                // that layout.
                if (drawingView.isEnabled()) {
                    drawingView.setPenColor(color);
                } else {
                    if (!bigTextLayout.isFrozen()) {
                        // The text itself is drawn opaque, and the picked alpha is applied once, to
                        // the view. For example, 0x80FF0000 gives red text at alpha 128/255, about 0.5.
                        captionText.setTextColor(color | 0xFF000000);
                        float alphaRatio = Color.alpha(color) / 255.0f;
                        captionText.setAlpha(alphaRatio);
                    }
                }
            }
        });

        // Every new stroke makes undo available again, even after an earlier undo had hidden the
        // button.
        drawingView.setOnPathAddedListener(new DrawingView.OnPathAddedListener() {
            @Override
            public void onPathAdded(int index) {
                undoButton.setEnabled(true);
                undoButton.setVisibility(View.VISIBLE);
            }
        });

        textOverlay.setListener(this);
        drawingView.setOnDrawingListener(this);
        sendButton.setOnClickListener(this);
        crossButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);

        // The toggles and the sticker button get a touch listener only for the press animation;
        // the click and checked listeners do the actual work. onClick skips the animation for
        // stickerButton because onTouch already plays it.
        drawToggle.setOnTouchListener(this);
        bigTextToggle.setOnTouchListener(this);
        stickerButton.setOnTouchListener(this);
        bigTextToggle.setOnCheckedChangeListener(this);
        drawToggle.setOnCheckedChangeListener(this);
        clickAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.anim_clicked);
        usernameView.setText(username);
        SharedPreferences defaultUserPrefs = PrefsHelper.getUserPrefs(activity, username);
        // Restores the last timer value chosen by this user, stored per user by onTimerSelected,
        // or keeps 7 if none was stored.
        duration = defaultUserPrefs.getInt("editPhotoDuration", duration);
        timeButton.setText(String.format(Locale.US, "%s", duration));

        bigTextToggle.setVisibility(View.VISIBLE);
        // Start state: the caption editor is positioned from the decor view but hidden and not
        // editing, and the big caption is gone, so the first tap on the media opens the editor.
        textOverlay.setValuesFromDecorView(decorView);
        textOverlay.setVisibility(View.INVISIBLE);
        textOverlay.setEditMode(false);
        bigTextLayout.setVisibility(View.GONE);
        mediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap checks the first-run flag again. The first tap marks it done and stops
                // and removes the hint views, so later openings do not show them.
                boolean firstEditPhoto = Once.needToDo("firstOpenEditPhotoText");

                if (firstEditPhoto) {
                    Once.markDone("firstOpenEditPhotoText");
                    tapHereEdit.clearAnimation();
                    tapHereCenterEdit.clearAnimation();
                    tapHereCenterEdit.setVisibility(View.GONE);
                    tapHereEdit.setVisibility(View.GONE);
                    tapToAddCaption.setVisibility(View.GONE);
                }
                Timber.d("PhotoImageView onClick");
                // A tap opens the editor only when neither the editor nor the big caption is
                // showing. Otherwise it only ends editing and keeps the current text visible.
                if (textOverlay.getVisibility() == View.INVISIBLE && bigTextLayout.getVisibility() == View.GONE) {
                    showCaptionEditor();
                } else {
                    textOverlay.setEditMode(false);
                }
            }
        });

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.e("EDITPHOTO onViewCreated");
        // Puts the screen in the non-draw layout at start, because the draw toggle starts
        // unchecked and onCheckedChanged does not run for that initial state.
        exitDrawModeLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback on every resume unless the send screen is open. onPause stops the
        // video, so the preview does not keep playing in the background.
        if (isVideo) {
            if (!isSending) {
                videoView.playVideo(mediaPath);
            }
        }
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Edit Media"));
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        Timber.e("EDITPHOTO onDismiss");
        // Deletion applies only to an unsaved video, and only when the path is an existing,
        // writable regular file. The path is recorded as a crash-report key, and a failed delete
        // is only logged.
        if (isVideo) {
            if (!isSaved) {
                if (mediaPath != null) {
                    Timber.d("onDismissed: Deleting video %s", mediaPath);
                    File toDelete = new File(mediaPath);
                    if (toDelete.exists() && toDelete.isFile() && toDelete.canWrite()) {
                        boolean isDeleted = toDelete.delete();
                        Crashlytics.setString("EditPhotoFragment.video.lastDeletedPath", mediaPath);
                        if (!isDeleted) {
                            Timber.e("onDismissed: Failed to delete captured video %s", mediaPath);
                        }
                    }
                }
            }
        }
        // The camera listener hears onRecordStart if the media was kept and onRecordStop if it was
        // discarded; this happens after any file deletion and before the base class handles the
        // dismissal.
        if (cameraListener != null) {
            if (isSaved) {
                cameraListener.onRecordStart();
            } else {
                cameraListener.onRecordStop();
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isVideo) {
            videoView.stopVideo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles whichever photo bitmap the fragment holds at destruction, possibly the rotated
        // copy. It also cancels any ffmpeg job still running from a save.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
        }
        if (ffmpegTask != null) {
            ffmpegTask.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mediaView = null;
    }

    @Override
    public void onDismissed(final FullScreenDialogFragment fragment) {

    }

    @Override
    public void isTallScreen() {
    }

    @Override
    public void onTimerSelected(int seconds) {
        duration = seconds;
        timeButton.setText(Integer.toString(duration));

        FragmentActivity a = getActivity();
        PrefsHelper.getUserPrefs(a, PrefsHelper.getUsername(a)).edit().putInt("editPhotoDuration", seconds).apply();

    }

    private boolean handleBackPressed() {
        // In draw mode the back key only unchecks the draw toggle, which runs exitDrawModeLayout
        // through onCheckedChanged. Returning true consumes the key, so the dialog stays open.
        if (isDrawMode) {
            drawToggle.setChecked(false);
            return true;
        }
        // With edits or any sticker present, back asks first, and choosing discard dismisses this
        // fragment, which deletes an unsaved video in onDismiss. With nothing to lose it returns
        // false, and the dialog closes as usual.
        boolean hasDiscardableContent = hasEdits || stickerContainer.getChildCount() > 0 || interactiveStickerContainer.getChildCount() > 0;
        if (hasDiscardableContent) {
            int messageRes = isVideo ? R.string.dialog_text_discard_video : R.string.dialog_text_discard_photo;
            new MessageDialogFragment.Builder()
                    .setMessageRes(messageRes)
                    .setPositiveButton(R.string.dialog_action_discard, new MessageDialogFragment.ClickListener() {
                        @Override
                        public void onClick(final MessageDialogFragment dialog, int which) {
                            dialog.dismiss();

                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                    .build()
                    .show(getFragmentManager(), "discard");
            return true;
        }
        return false;
    }

    @Override
    public void screenRatio() {
        // Counts non-empty caption text as an edit for the back-key discard prompt.
        getDialog();
        if (!TextUtils.isEmpty(textOverlay.getText())) {
            hasEdits = true;
        }
    }

    protected float getDurationSeconds() {
        // A video reports its length converted from milliseconds, so 4500 ms gives 4.5. A photo
        // reports the timer value in whole seconds.
        return isVideo ? videoView.getDuration() / 1000.0f : duration;
    }

    protected MetaData.CameraPosition getCameraPosition() {
        return isFrontCamera ? MetaData.CameraPosition.FRONT : MetaData.CameraPosition.BACK;
    }

    @Override
    public void onClick(View v) {
        // stickerButton is left out because onTouch already animated it on press.
        if (v != stickerButton) {
            v.startAnimation(clickAnimation);
        }
        if (v == sendButton) {

            // Interactive stickers travel as serialized metadata with the send, not as pixels:
            // sending composes with liveMode false, and only saving draws them in.
            String stickerMD = StickerSerializer.serialize(interactiveStickerContainer);
            MetaData data = new MetaData(stickerMD, getDurationSeconds(), getCaptionText(), getCameraPosition());

            if (isVideo) {
                // The overlay is drawn onto a blank bitmap the size of the view, which
                // BitmapScaler may first shrink against the 1080 and 1920 limits. The current
                // video frame, mirrored for the front camera, then gets that overlay drawn at 0,0
                // to form the thumbnail that is sent alongside it.
                Bitmap videoBitmap = Bitmap.createBitmap(videoView.getWidth(), videoView.getHeight(), Bitmap.Config.ARGB_8888);
                videoBitmap = BitmapScaler.scaleIfWider(1080, videoBitmap, 1080, 1920);
                Bitmap tempBitmap = composeBitmap(videoBitmap, false);
                videoBitmap.recycle();

                Bitmap bitmap = videoView.getBitmap();
                if (isFrontCamera) {
                    bitmap = BitmapRotator.flip(bitmap);
                }

                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(tempBitmap, 0, 0, null);

                videoView.stopVideo();
                sendVideo(mediaPath, tempBitmap, bitmap, data);
            } else {
                // photoView.getBitmap captures the frame as rendered on screen, including the GL
                // filter and zoom, and the overlays are composed onto a copy of it.
                sendPhoto(composeBitmap(photoView.getBitmap(), false), data);
            }
        } else if (v == bigTextLayout || v == captionText) {
            // Taps on the big caption are consumed here; font changes come through onGestureClick
            // instead.
            Timber.d("onClick bigText");
            return;

        } else if (v == crossButton) {
            // Hides the keyboard before closing, since the caption editor may still hold focus.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textOverlay.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            dismiss();

            return;
        } else if (v == timeButton) {
            FragmentManager manager = getFragmentManager();
            // A second tap while a timer dialog with this tag is already showing does nothing.
            if (manager.findFragmentByTag("TimerDialog") != null) {
                return;
            }
            TimerDialog timerDialog = new TimerDialog();
            timerDialog.setTargetFragment(this, 0);
            timerDialog.show(manager, "TimerDialog");
            return;
        } else if (v == undoButton) {
            // Removes the last stroke. Undo is hidden and disabled once no strokes remain, and
            // onPathAdded shows it again on the next stroke.
            drawingView.undo();

            if (drawingView.getDrawingCount() == 0) {
                undoButton.setEnabled(false);
                undoButton.setVisibility(View.INVISIBLE);
            }
            return;
        } else if (v == saveButton) {
            saveMedia();
            return;
        } else if (v == stickerButton) {
            // If the sticker list has not arrived yet, an empty picker is created here;
            // onStickersLoaded replaces it later. An already visible picker is not shown twice,
            // and caption editing ends first.
            if (stickerPicker == null) {
                stickerPicker = new StickerCollectionFragment();
                stickerPicker.setTargetFragment(this, 0);
            }
            if (stickerPicker.isVisible()) {
                return;
            }
            if (textOverlay.getVisibility() == View.VISIBLE) {
                textOverlay.setEditMode(false);
            }
            stickerPicker.show(getFragmentManager(), "sticker");
            return;
        }
    }

    private void saveMedia() {
        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }

        // Without storage permission, saving stops here after requesting it. A rationale toast
        // appears only when the system advises one, but the request is always made. A grant
        // arrives in onRequestPermissionsResult with request code 1997, which calls saveMedia
        // again.
        boolean hasPermission = ActivityCompat.checkSelfPermission((Context) a, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // explain the user why we need the permission, then
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(a, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                if (isVideo) {
                    Toast.makeText(a, "Permission needed to save video", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(a, "Permission needed to save image", Toast.LENGTH_LONG).show();
                }
            }
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1997);
            return;
        }

        if (isVideo) {
            final Context context = getContext();
            // Shows a non-cancelable progress dialog in the child fragment manager. It is
            // dismissed on every ffmpeg outcome and when the temp file cannot be created.
            progressDialog = new MessageDialogFragment.Builder().setTitle(context.getString(R.string.gobisdk_converting_video)).build();
            progressDialog.setCancelable(false);
            progressDialog.show(getChildFragmentManager(), "dialogGalleryFailed");
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(mediaPath);
            int videoWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                Timber.e(e, "Failed to release the retriever");
            }

            // Video save draws the overlays, including interactive stickers, onto a transparent
            // bitmap the size of the view. It is then scaled to the clip's portrait size, so a
            // 1920x1080 clip gives a 1080x1920 image that lines up with the frames when overlaid
            // at 0,0.
            Bitmap bitmap = Bitmap.createBitmap(videoView.getWidth(), videoView.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap tempBitmap = composeBitmap(bitmap, true);
            tempBitmap = Bitmap.createScaledBitmap(tempBitmap, Math.min(videoWidth, videoHeight), Math.max(videoWidth, videoHeight), false);
            bitmap.recycle();
            // The overlay image is written to a temporary file, and its path then goes to
            // overlayMovieOnVideo, which builds the ffmpeg command.
            TempImageSaveTask tempImageSaveTask = new TempImageSaveTask(appContext, tempBitmap);
            final EditPhotoFragment frag = this;
            tempImageSaveTask.setListener(new SaveTask.OnCompleteListener() {
                @Override
                public void onComplete(boolean success, final String path) {
                    frag.overlayMovieOnVideo(context, success, path);
                }
            });
            tempImageSaveTask.execute();
        } else {
            // Photo save hides the save button until the save finishes, so it cannot be pressed
            // twice. The composed bitmap is recycled once the task completes, and a successful
            // file is passed to the media scanner so it appears in the gallery.
            final Bitmap bitmap = composeBitmap(photoView.getBitmap(), true);
            ImageSaveTask task = new ImageSaveTask(appContext, bitmap);
            task.setListener(new SaveTask.OnCompleteListener() {
                @Override
                public void onComplete(boolean success, String mediaPath) {
                    saveButton.setVisibility(View.VISIBLE);
                    bitmap.recycle();
                    if (success) {
                        MediaScannerConnection.scanFile(appContext, new String[]{mediaPath}, null, null);
                    }
                }
            });
            saveButton.setVisibility(View.INVISIBLE);
            task.execute();
        }
    }

    private void overlayMovieOnVideo(Context context, boolean success, final String path) {
        // Builds the ffmpeg command: overwrite the output (-y), read the clip, load the overlay
        // through the movie filter and place it at 0:0, copy the audio unchanged, and encode video
        // with the ultrafast preset at 3 Mbit/s into a new temp file.
        final String[] cmd;
        try {
            CacheFileProvider cacheFileProvider = new CacheFileProvider(context);
            File tempFile = cacheFileProvider.createTempFile();

            // For the front camera, hflip mirrors the clip before the overlay is placed, so the
            // overlay itself stays unmirrored.
            if (isFrontCamera) {
                cmd = new String[]{"-y", "-i", mediaPath, "-vf", "[in] hflip [top]; movie=" + path + " [logo]; [top][logo] overlay=0:0 [out]", "-c:a", "copy", "-preset", "ultrafast", "-b:v", "3M", tempFile.getAbsolutePath()};
            } else {
                // The overlay is rotated by i2 degrees converted to radians; with i2 = 0 the
                // expression is 0*PI/180, which leaves the overlay unturned.
                int i2 = 0;
                cmd = new String[]{"-y", "-i", mediaPath, "-i", path, "-vf", "movie=" + path + " [logo];[logo]rotate=" + i2 + "*PI/180[logo]; [in][logo] overlay=0:0 [out]", "-c:a", "copy", "-preset", "ultrafast", "-b:v", "3M", tempFile.getAbsolutePath()};
            }
            runFfmpeg(cmd, tempFile.getPath());
        } catch (IOException e) {
            // If no temp file could be created, ffmpeg is not run and only the progress dialog is
            // closed.
            progressDialog.dismiss();
            e.printStackTrace();
        }

    }

    private void createFfmpeg() {
        try {
            // Creates the FFmpeg instance once per fragment. Any exception is only logged and
            // leaves ffmpeg null.
            if (ffmpeg == null) {
                Timber.d("ffmpeg : null");
                ffmpeg = FFmpeg.getInstance(getContext());
            }
        } catch (Exception e) {
            Timber.d("EXception not supported : %s", e);
        }
    }

    private void runFfmpeg(final String[] cmd, final String outputPath) {
        try {
            // The task handle is kept so onDestroy can cancel a conversion that is still running.
            ffmpegTask = ffmpeg.execute(cmd, new ffmpeg.android.core.ExecuteResponseAdapter() {

                @Override
                public void onFailure(String s) {
                    // On failure the progress dialog is closed and the output is logged; no file
                    // is saved.
                    progressDialog.dismiss();
                    Timber.d("FAILED with output : " + s);
                }

                @Override
                public void onSuccess(String s) {
                    // The ffmpeg output file is handed to VideoSaveTask, and the save button stays
                    // hidden until it finishes. The completion handler closes the dialog if still
                    // visible, returns early if the fragment has lost its context, and on success
                    // shows a toast and scans the new video into the gallery.
                    final VideoSaveTask task = new VideoSaveTask(outputPath);
                    task.setListener(new SaveTask.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success, String videoPath) {
                            if (progressDialog != null && progressDialog.isVisible()) {
                                progressDialog.dismiss();
                            }

                            Context context = getContext();
                            if (context == null) {
                                return;
                            }
                            saveButton.setVisibility(View.VISIBLE);
                            if (success) {
                                Toast.makeText(EditPhotoFragment.this.getActivity(), "Video saved", Toast.LENGTH_SHORT).show();
                                MediaScannerConnection.scanFile(context, new String[]{videoPath}, null, null);
                            }
                        }
                    });
                    saveButton.setVisibility(View.INVISIBLE);
                    task.execute();
                    Timber.d("SUCCESS with output : %s", s);
                }

                @Override
                public void onProgress(String s) {
                    Timber.d("progress : " + s);
                }

                @Override
                public void onStart() {
                    Timber.d("Started command : ffmpeg %s", cmd);
                }

                @Override
                public void onFinish() {
                    Timber.d("Finished command : ffmpeg %s", cmd);
                }
            });

        } catch (Exception e) {
            // Any exception from starting the job closes the progress dialog, so the screen is not
            // left blocked.
            progressDialog.dismiss();
            // FFmpegCommandAlreadyRunningException
            Timber.d("FFmpegCommandAlreadyRunningException EXception: %s", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because saveMedia requests a single permission. A
        // denial ends the flow without a message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1997) {
                saveMedia();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Plays the press animation on ACTION_DOWN. Returning false lets the view go on to toggle
        // or report its click.
        boolean isDown = event.getAction() == MotionEvent.ACTION_DOWN;
        if (isDown && (v == bigTextToggle || v == drawToggle || v == stickerButton)) {
            v.startAnimation(clickAnimation);

        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == bigTextToggle) {
            // Checking the toggle while the editor holds text hides the editor and moves the text
            // into the big caption. Any other case forces the toggle unchecked, hides the big
            // caption and reopens the editor.
            if (isChecked && textOverlay.length() > 0) {
                hideCaptionEditor();
                commitCaption();
            } else {
                bigTextToggle.setChecked(false);
                cancelCaptionEdit();
                showCaptionEditor();
            }
        } else if (buttonView == drawToggle) {
            if (isChecked) {
                enterDrawModeLayout();
            } else {
                exitDrawModeLayout();
            }
        }
    }

    protected String getCaptionText() {
        Editable text = textOverlay.getText();
        // Returns null when the overlay has no Editable, and an empty string when it is empty.
        return text == null ? null : text.toString();
    }

    private Bitmap composeBitmap(Bitmap bitmap, boolean liveMode) {
        // Works on a mutable ARGB_8888 copy, so the source bitmap is left unchanged and the caller
        // owns and recycles the result.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(bitmap);

        // Layers are painted in order, each over the last: strokes, then plain stickers, then
        // interactive stickers in live mode only, with the caption always on top.
        drawDrawing(canvas);
        drawStickers(canvas);

        if (liveMode) {
            drawInteractiveStickers(canvas);
        }

        drawCaption(canvas);

        return bitmap;
    }

    /**
     * Draws the overlays straight into the bitmap returned by the media view. Interactive stickers
     * are left out, as in the send path.
     */
    public Bitmap renderToBitmap() {
        Bitmap bitmap;
        if (isVideo) {
            bitmap = videoView.getBitmap();
        } else {
            bitmap = photoView.getBitmap();
        }
        Canvas canvas = new Canvas(bitmap);

        drawDrawing(canvas);
        drawStickers(canvas);
        drawCaption(canvas);
        return bitmap;
    }

    protected void drawStickers(Canvas canvas) {
        stickerContainer.draw(canvas);
    }

    protected void drawInteractiveStickers(Canvas canvas) {
        interactiveStickerContainer.draw(canvas);
    }

    private void drawDrawing(Canvas canvas) {
        drawingView.redraw(canvas);
    }

    protected void drawCaption(Canvas canvas) {
        // The editor overlay is drawn only while visible, rendered to its own bitmap and placed at
        // the view's x and y.
        if (textOverlay.getVisibility() == View.VISIBLE) {
            Bitmap textBitmap = Bitmap.createBitmap(textOverlay.getWidth(), textOverlay.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanavs = new Canvas(textBitmap);
            textOverlay.draw(tempCanavs);
            canvas.drawBitmap(textBitmap, textOverlay.getX(), textOverlay.getY(), null);
            textBitmap.recycle();
        }
        // The big caption is drawn with the same translation, scale and rotation its view has on
        // screen, both taken about the layout's centre, so the saved text matches what the user
        // positioned.
        if (bigTextLayout.getVisibility() == View.VISIBLE) {
            canvas.save();
            canvas.translate(bigTextLayout.getX(), bigTextLayout.getY());
            canvas.scale(
                    bigTextLayout.getScaleX(), bigTextLayout.getScaleY(),
                    bigTextLayout.getWidth() / 2.0f, bigTextLayout.getHeight() / 2.0f);
            canvas.rotate(bigTextLayout.getRotation(), bigTextLayout.getWidth() / 2, bigTextLayout.getHeight() / 2);
            Bitmap textBitmap = Bitmap.createBitmap(bigTextLayout.getWidth(), bigTextLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanavs = new Canvas(textBitmap);
            bigTextLayout.draw(tempCanavs);
            // The caption view's alpha is already part of the layout draw, so the saved caption is
            // as transparent as the one on screen.
            canvas.drawBitmap(textBitmap, 0, 0, null);
            textBitmap.recycle();
            canvas.restore();
        }
    }

    protected void sendVideo(String path, Bitmap pictureBitMap, Bitmap videoThumbnail, MetaData metaData) {
        FragmentManager manager = getFragmentManager();

        // Returns without doing anything while a send screen with this tag is already attached,
        // which stops a double tap from opening two.
        if (manager.findFragmentByTag("SendImageFragment") != null) {
            return;
        }
        MainActivity a = (MainActivity) getActivity();

        // The overlay bitmap is parked on MainActivity and read back through getCapturedBitmap for
        // the send screen.
        a.setCapturedBitmap(pictureBitMap);

        // The send fragment is created once with this fragment as its target, and later sends
        // refill it with the new thumbnail, path and metadata.
        if (sendImageFragment == null) {
            sendImageFragment = SendImageFragment.createFragment(a, appContext, videoThumbnail, path, "", metaData);
            sendImageFragment.setTargetFragment(this, 0);
        } else {
            sendImageFragment.prepareImage(a, appContext, videoThumbnail, path, metaData);
        }
        sendImageFragment.setPicture(a.getCapturedBitmap());
        sendImageFragment.show(manager, "SendImageFragment");

        // Marks the send screen as open, so onResume will not restart playback behind it.
        isSending = true;
    }

    protected void sendPhoto(Bitmap bitmap, MetaData metaData) {
        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag("SendImageFragment") != null) {
            return;
        }
        if (sendImageFragment == null) {
            sendImageFragment = SendImageFragment.newPictureInstance("", metaData);
            sendImageFragment.setTargetFragment(this, 0);
        } else {
            sendImageFragment.setPictureMetaData("", metaData);
        }
        MainActivity a = (MainActivity) getActivity();
        a.setCapturedBitmap(bitmap);
        sendImageFragment.setPicture(a.getCapturedBitmap());
        isSending = true;
        sendImageFragment.show(manager, "SendImageFragment");
    }

    @Override
    public void success(Object stickerResult, Response response) {
        onStickersLoaded((StickerResult) stickerResult, response);
    }

    public void setFrontCamera() {
        isFrontCamera = true;
    }

    @Override
    public void onDrawingStopped() {
        colorPicker.setVisibility(View.VISIBLE);
        undoButton.setVisibility(View.VISIBLE);
        drawToggle.setVisibility(View.VISIBLE);
        if (drawingView.getDrawingCount() > 0) {
            hasEdits = true;
        }
    }

    @Override
    public void onDrawingStarted() {
        colorPicker.setVisibility(View.INVISIBLE);
        undoButton.setVisibility(View.INVISIBLE);
        drawToggle.setVisibility(View.INVISIBLE);
    }

    private void showCaptionEditor() {
        textOverlay.setVisibility(View.VISIBLE);
        // Places the editor at 40% of the screen height (1/2.5); for example, a 2000 px tall view
        // puts it at y = 800.
        textOverlay.setY(getView().getHeight() / 2.5f);
        textOverlay.setEditMode(true);
        textOverlay.setIsFrozen(false);
    }

    private void hideCaptionEditor() {
        textOverlay.setVisibility(View.INVISIBLE);
        textOverlay.setEditMode(false);
        textOverlay.setIsFrozen(true);
    }

    /**
     * Copies the text into the big caption, then shows and unfreezes its layout. It also shows the
     * colour picker, which colours the caption while not drawing.
     */
    private void commitCaption() {
        captionText.setText(textOverlay.getText());

        bigTextLayout.setVisibility(View.VISIBLE);
        bigTextLayout.setFrozen(false);
        colorPicker.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the colour picker and the big caption and freezes the layout. onColorPicked checks
     * that freeze, so colours are ignored while the caption is cancelled.
     */
    private void cancelCaptionEdit() {
        colorPicker.setVisibility(View.INVISIBLE);

        bigTextLayout.setVisibility(View.GONE);

        bigTextLayout.setFrozen(true);
    }

    protected void enterDrawModeLayout() {
        // Draw mode freezes every overlay layer, hides the other controls and enables drawingView,
        // which also makes picked colours go to the pen. isDrawMode lets the back key leave this
        // mode first. Undo is shown only when strokes already exist.
        isDrawMode = true;

        stickerContainer.setFrozen(true);

        stickerButton.setVisibility(View.INVISIBLE);
        bigTextToggle.setVisibility(View.INVISIBLE);
        timeButton.setVisibility(View.INVISIBLE);
        crossButton.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        usernameView.setVisibility(View.INVISIBLE);

        textOverlay.setIsFrozen(true);

        bigTextLayout.setFrozen(true);

        interactiveStickerContainer.setFrozen(true);

        if (drawingView.getDrawingCount() == 0) {
            undoButton.setEnabled(false);
            undoButton.setVisibility(View.INVISIBLE);
        } else {
            undoButton.setVisibility(View.VISIBLE);
            undoButton.setEnabled(true);
        }
        colorPicker.setVisibility(View.VISIBLE);
        drawingView.setEnabled(true);
    }

    private void updateBottomButtons() {
        // The timer stays hidden for video, since the clip length sets the duration.
        if (isVideo) {
            timeButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            timeButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    protected void exitDrawModeLayout() {
        // Reverses enterDrawModeLayout: the overlays are unfrozen, the controls are shown again,
        // undo is removed, and drawing and the colour picker are turned off.
        isDrawMode = false;
        stickerContainer.setFrozen(false);

        stickerButton.setVisibility(View.VISIBLE);

        bigTextToggle.setVisibility(View.VISIBLE);
        undoButton.setVisibility(View.GONE);
        crossButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        updateBottomButtons();
        drawToggle.setVisibility(View.VISIBLE);
        usernameView.setVisibility(View.VISIBLE);

        textOverlay.setIsFrozen(false);
        bigTextLayout.setFrozen(false);

        interactiveStickerContainer.setFrozen(false);

        colorPicker.setVisibility(View.INVISIBLE);
        drawingView.setEnabled(false);
    }

    private void showStickerPicker(final List<Sticker> stickers) {
        // Replaces any earlier picker with one that holds the loaded stickers; it is only shown
        // when the sticker button is tapped.
        stickerPicker = StickerCollectionFragment.newInstance(stickers);
        stickerPicker.setTargetFragment(this, 0);
    }

    public void onStickersLoaded(final StickerResult stickerResult, final Response response) {
        // Only a "success" status replaces the picker; any other status keeps the current one.
        if ("success".equals(stickerResult.getStatus())) {
            List<Sticker> stickers = stickerResult.getStickers();
            showStickerPicker(stickers);
        }
    }

    @Override
    public ViewGroup getStickerContainer() {
        return stickerContainer;
    }

    @Override
    public ViewGroup getOverlayContainer() {
        return interactiveStickerContainer;
    }

    @Override
    public void failure(Throwable error) {
        Timber.e(error, "Failed to get stickers from edit photo: %s", error.getMessage());
    }

    @Override
    public com.bumptech.glide.RequestManager getRequestManager() {
        // Image loading for the sticker picker, tied to this fragment's lifecycle.
        return Glide.with(this);
    }
    private StickerCollectionFragment stickerPicker;

    View tapHereEdit;
    View tapHereCenterEdit;
    CustomFontTextView tapToAddCaption;

    @Override
    public void onGestureClick() {
        // Each tap on the big caption moves to the next font and wraps around; with four fonts the
        // index runs 0, 1, 2, 3, 0.
        fontIndex++;
        if (fontIndex == FontManager.BIGTEXT_FONTS.length) {
            fontIndex = 0;
        }
        captionText.setTypeface(FontManager.BIGTEXT_FONTS[fontIndex]);
    }

    public void setCameraListener(final RecordListener listener) {
        // Receives onRecordStart or onRecordStop from onDismiss, depending on whether the media
        // was kept.
        cameraListener = listener;
    }

    public void setPhotoBitmap(final Bitmap photoBitmap) {
        // Stored as given. onCreate may swap in a rotated copy, and onDestroy recycles whichever
        // bitmap is held then.
        this.photoBitmap = photoBitmap;
    }

    /**
     * Acts only on ACTION_DOWN of the back key, so a single press is handled once. The result of
     * handleBackPressed decides whether the dialog closes; other keys pass through untouched.
     */
    private class BackKeyListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleBackPressed();
            }
            return false;
        }
    }

}
