/*
 * Takes media picked from the gallery, closes the picker fragment and sends photos and videos on
 * to the camera host. A video whose metadata already shows a 9:16 portrait frame and a duration
 * within BitmapRotator.MAX_VIDEO_DURATION goes straight to saveVideo. Any other video is cropped
 * and trimmed by an FFmpeg command into a cache temp file while a non-cancelable dialog shows, and
 * the FFmpeg callbacks either pass the output to saveVideo or reactivate the camera. A photo has
 * its EXIF orientation applied on API 24+, and a landscape bitmap is center-cropped before the
 * photo editor opens. The ffmpeg, ffmpegTask and loadingDialog fields are shared between
 * onMediaPicked and runFfmpeg.
 */
package no.bridadex.gobi.sdk.camera.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Size;

import ffmpeg.android.core.ExecuteResponseAdapter;
import ffmpeg.android.core.FFmpeg;
import ffmpeg.android.core.FFmpegTask;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.sdk.R;
import no.bridadex.gobi.sdk.camera.CacheFileProvider;
import no.bridadex.gobi.sdk.camera.feature.GalleryUploadLauncher;
import no.bridadex.gobi.sdk.camera.util.BitmapRotator;
import no.bridadex.gobi.sdk.camerascreen.CameraFragment;

public class GalleryUploadHandler implements GalleryUploadLauncher.OnMediaPickedCallback {

    private final FragmentManager fragmentManager;
    /**
     * Set by runFfmpeg and cancelled here when no crop is needed or when setting up the conversion
     * throws IOException.
     */
    private FFmpegTask ffmpegTask;
    private CameraFragment host;
    private MessageDialogFragment loadingDialog;
    /**
     * Created lazily by initFfmpeg and reused for later picks on this handler.
     */
    private FFmpeg ffmpeg;

    public GalleryUploadHandler(CameraFragment host, FragmentManager fragmentManager) {
        this.host = host;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onMediaPicked(GalleryUploadLauncher.PickedMedia media) {
        // The picker fragment is looked up by the tag "galleryUploadFragment" and taken off only
        // when isDetached() is false, as the two log messages state.
        Timber.d("Removing upload fragment");
        // The camera stays off while the media is handled; onError and the FFmpeg failure paths
        // turn it back on.
        host.deactivateCamera();
        Fragment fragment = this.fragmentManager.findFragmentByTag("galleryUploadFragment");
        if (!fragment.isDetached()) {
            this.fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        } else {
            Timber.d("GalleryUploadFragment already detached");
        }
        if (media.isVideo) {
            try {
                initFfmpeg();
                Size cropSize;
                String stringFilter;
                // The output file is created before the code knows whether a crop is needed. An
                // IOException from it goes to the catch below and on to onError.
                File to = new CacheFileProvider(host.getContext()).createTempFile();
                File from = new File(media.filePath);
                boolean failed = false;
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                // These defaults are used if reading the metadata fails. If parsing stops partway,
                // the values read before the failure are kept and the rest keep these defaults.
                int videoWidth = 360;
                int videoHeight = 640;
                long videoDuration = BitmapRotator.MAX_VIDEO_DURATION;
                int videoRotation = 0;
                try {
                    metaRetriever.setDataSource(from.getPath());
                    // A missing metadata key gives null, which Integer.valueOf rejects with
                    // NumberFormatException; the catch below turns that into failed = true.
                    videoWidth = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    videoHeight = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    videoDuration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    videoRotation = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    metaRetriever.release();
                } catch (Exception e) {
                    metaRetriever.release();
                    e.printStackTrace();
                    failed = true;
                }

                // A read failure always forces the crop path. Because of integer division the
                // sides must match exactly. For example, rotation 90 with 1920x1080 passes because
                // 1080*16/9 = 1920, and rotation 0 with 1080x1920 passes because 1920*9/16 = 1080.
                // Rotations other than 0, 90, 180 and 270 skip both ratio checks.
                if (!failed
                        && (!(videoRotation == 90 || videoRotation == 270) || videoWidth == (videoHeight * 16 / 9))
                        && (!(videoRotation == 0 || videoRotation == 180) || videoWidth == (videoHeight * 9 / 16))
                        && (videoDuration <= BitmapRotator.MAX_VIDEO_DURATION)
                        ) {
                    // Already the expected aspect ratio and within the length limit, so no crop is needed
                    host.saveVideo(media.filePath, true);
                    if (ffmpegTask != null) {
                        ffmpegTask.cancel();
                    }
                } else {
                    cropSize = computeCropSize(videoWidth, videoHeight, videoRotation);
                    long timeInSeconds;

                    // The duration is clamped so that -t trims longer clips to the limit.
                    if (videoDuration > BitmapRotator.MAX_VIDEO_DURATION) {
                        timeInSeconds = BitmapRotator.MAX_VIDEO_DURATION;
                    } else {
                        timeInSeconds = videoDuration;
                    }

                    stringFilter = String.format("crop=%d:%d:", cropSize.getWidth(), cropSize.getHeight());

                    // -y lets FFmpeg overwrite the temp file, which createTempFile has already
                    // created. The durations are milliseconds, as METADATA_KEY_DURATION reports,
                    // so 12500 becomes "12.5" seconds for -t.
                    String[] cmd = {"-y",
                            "-ss", "0",
                            "-i", from.getAbsolutePath(),
                            "-t", String.valueOf((double) timeInSeconds / 1000.0),
                            "-vf", stringFilter,
                            "-c:v", "libx264",
                            "-c:a", "aac",
                            "-preset", "superfast",
                            "-b:v", "3M",
                            to.getAbsolutePath()};
                    loadingDialog = new MessageDialogFragment.Builder().setTitle(host.getContext().getString(R.string.gobisdk_converting_video)).build();
                    loadingDialog.setCancelable(false);
                    loadingDialog.show(host.getChildFragmentManager(), "dialogGalleryFailed");
                    // The dialog shown above is dismissed by runFfmpeg's callbacks or its catch
                    // block.
                    runFfmpeg(cmd, to.getPath());
                }
            } catch (IOException e) {
                if (ffmpegTask != null) {
                    ffmpegTask.cancel();
                }
                e.printStackTrace();
                onError(e);
            }
        } else {
            Bitmap fullSize = media.bitmap;
            try {
                // The ExifInterface(InputStream) constructor used by applyExifRotation exists from
                // API 24. Any exception is swallowed, and fullSize keeps the unrotated bitmap.
                if (Build.VERSION.SDK_INT >= 24) {
                    fullSize = applyExifRotation(fullSize, media.uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only landscape bitmaps are cropped. For a 4000x3000 photo, computeCropSize gives a
            // 3000x5333 target, and extractThumbnail scales and center-crops to that size.
            // OPTIONS_RECYCLE_INPUT recycles the source bitmap.
            if (fullSize != null && !fullSize.isRecycled() && fullSize.getWidth() > fullSize.getHeight()) {
                Size cropSize = computeCropSize(fullSize.getWidth(), fullSize.getHeight(), 90);
                Bitmap croppedBitmap = ThumbnailUtils.extractThumbnail(fullSize, cropSize.getWidth(), cropSize.getHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                host.showPhotoEditor(croppedBitmap, false);
            } else {
                host.showPhotoEditor(fullSize, false);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        Timber.e(e, "Failed to load file from gallery");
        host.activateCamera();
    }

    /**
     * If getInstance throws, ffmpeg stays null. The execute call in runFfmpeg then lands in its
     * catch block, which dismisses the dialog and reactivates the camera.
     */
    private void initFfmpeg() {
        try {
            if (ffmpeg == null) {
                Timber.d("ffmpeg : null");

                ffmpeg = FFmpeg.getInstance(host.getContext());
            }
        } catch (Exception e) {
            Timber.d("EXception not supported : %s", e);
        }
    }

    /**
     * With a quarter turn, 1920x1080 gives (1920, 1080), which is returned as 1080x1920. Unrotated
     * portrait 1080x1800 gives (1012, 1800) because 1920 > 1800, while 1080x2400 gives (1080,
     * 1920).
     */
    private Size computeCropSize(int videoWidth, int videoHeight, int videoRotation) {
        Size cropSize;

        if (videoRotation == 90 || videoRotation == 270) {
            // Rotated a quarter turn
            if (videoWidth > videoHeight) {
                cropSize = new Size(videoHeight * 16 / 9, videoHeight);
            } else {
                cropSize = new Size(videoWidth, videoWidth * 9 / 16);
            }
        } else {
            // Not rotated, or upside down
            if (videoHeight > videoWidth) {
                if (videoWidth * 16 / 9 > videoHeight) {
                    cropSize = new Size(videoHeight * 9 / 16, videoHeight);
                } else {
                    cropSize = new Size(videoWidth, videoWidth * 16 / 9);
                }
            } else {
                // This branch returns early without the final ordering. For example, 1280x720
                // gives cropHeight 405 and returns (720, 405).
                int cropHeight = videoHeight * 9 / 16;
                return new Size(Math.max(cropHeight, videoHeight), Math.min(cropHeight, videoHeight));
            }
        }

        // Orders the pair so the width is never larger than the height.
        return new Size(Math.min(cropSize.getWidth(), cropSize.getHeight()), Math.max(cropSize.getWidth(), cropSize.getHeight()));
    }

    private void runFfmpeg(final String[] args, final String outputPath) {
        try {

            // The returned task is kept so onMediaPicked can cancel it. The callbacks dismiss the
            // dialog and hand off the result.
            ffmpegTask = ffmpeg.execute(args, new ExecuteResponseAdapter() {

                @Override
                public void onFailure(String s) {
                    // On failure the camera is reactivated and the output path is never passed on.
                    loadingDialog.dismiss();
                    Timber.d("FAILED with output : " + s);
                    host.activateCamera();
                }

                @Override
                public void onSuccess(String s) {
                    // Dismissing is guarded because the dialog may be null or no longer added by
                    // the time FFmpeg finishes.
                    try {
                        if (loadingDialog != null) {
                            if (loadingDialog.isAdded()) {
                                loadingDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (host != null) {
                        // Passes the cropped and trimmed temp file instead of the original gallery
                        // path.
                        host.saveVideo(outputPath, true);
                    }

                    Timber.d("SUCCESS with output : %s", s);
                }

                @Override
                public void onProgress(String s) {
                    Timber.d("progress : " + s);
                }

                @Override
                public void onStart() {
                    Timber.d("Started command : ffmpeg %s", args);
                }

                @Override
                public void onFinish() {
                    Timber.d("Finished command : ffmpeg %s", args);
                }
            });
        } catch (Exception e) {
            // Reached when execute throws, including when ffmpeg was left null by initFfmpeg.
            loadingDialog.dismiss();
            Timber.d("FFmpegCommandAlreadyRunningException EXception: %s", e);
            host.activateCamera();
        }
    }

    /**
     * A null URI returns the bitmap unchanged. The stream is closed as soon as ExifInterface has
     * read it, and orientations not listed in the switch fall to the default, which also returns
     * the bitmap unchanged.
     */
    private Bitmap applyExifRotation(Bitmap bitmap, Uri imageUri) throws Exception {
        if (imageUri == null) {
            return bitmap;
        }
        InputStream oriInputStream = host.getContext().getContentResolver().openInputStream(imageUri);
        ExifInterface exif = new ExifInterface(oriInputStream);
        oriInputStream.close();

        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90F);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180F);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270F);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flipBitmap(bitmap, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flipBitmap(bitmap, false, true);
            default:
                return bitmap;
        }
    }

    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Each call allocates a new bitmap with filtering on. Rotating by 90 or 270 swaps the
        // width and height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private Bitmap flipBitmap(Bitmap source, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A scale factor of -1 mirrors the image on that axis.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
