/*
 * Renders a story's media for StoryViewer. Still images go into the ImageView with rounded corners
 * and are upscaled to the screen width, and videos go into the VideoView sized to the screen
 * width. Overlays reuse the ImageView at the video's bounds. The imageShown flag is set by
 * showImage and cleared by clearOverlay and by getVideoDuration, which also starts playback.
 */
package no.bridadex.gobi.gui.story3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import lombok.SneakyThrows;
import no.bridadex.gobi.manager.story.StoryViewer;
import no.bridadex.gobi.view.TimerView;
import no.bridadex.gobi.view.VideoView;
import timber.log.Timber;

public class StoryMediaPresenter implements StoryViewer.StoryView {

    private final ImageView imageView;
    private final VideoView videoView;
    private final TimerView timerView;
    private Bitmap bitmap;

    /**
     * True while a still image set by showImage is displayed; setOverlay leaves it unchanged.
     */
    boolean imageShown;

    public StoryMediaPresenter(ImageView imageView, VideoView videoView, TimerView timerView) {
        this.imageView = imageView;
        this.imageView.setDrawingCacheEnabled(true);

        this.videoView = videoView;
        this.timerView = timerView;
    }

    @Override
    public void showImage(Bitmap bitmap) {
        // Calculate the scale to fill the view width and round corners.
        final Point screenSize = new Point();
        // The screen size stays 0 by 0 if the window manager or display is missing, and then no
        // resize happens.
        WindowManager wm = (WindowManager) imageView.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                display.getSize(screenSize);
            }
        }
        // Scale is the screen width over the bitmap width, inverted when below 1, and it is
        // applied only when the screen is wider. A 1080 px screen and a 540 by 960 bitmap give
        // scale 2 and a 1080 by 1920 layout, while wider bitmaps keep the current layout params.
        float scale = screenSize.x / (float) bitmap.getWidth();
        if (scale < 1.0f) {
            scale = 1.0f / scale;
        }
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(Resources.getSystem(), bitmap);
        // The radius is 16 dp, converted with the system display density.
        rounded.setCornerRadius(16.0f * Resources.getSystem().getDisplayMetrics().density);

        // Display the image.
        if (screenSize.x > bitmap.getWidth()) {
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale)));
        }
        imageView.setImageDrawable(rounded);

        this.bitmap = bitmap;
        imageShown = true;
    }

    @Override
    public void setOverlay(Bitmap bitmap) {
        // Copying the video view's params lays the overlay exactly over the video.
        imageView.setLayoutParams(videoView.getLayoutParams());
        imageView.setImageBitmap(bitmap);
        this.bitmap = bitmap;
    }

    @Override
    public void clearOverlay() {
        imageView.setImageDrawable(null);
        imageShown = false;
    }

    @Override
    @SneakyThrows
    public int getVideoDuration(String videoUri) {
        final Point screenSize = new Point();
        WindowManager wm = (WindowManager) videoView.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                display.getSize(screenSize);
            }
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int videoWidth;
        int videoHeight;
        try {
            retriever.setDataSource(videoUri);

            // A missing width or height fails to parse, and release still runs in the finally
            // block.
            videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            retriever.release();
        }

        Timber.e("Video size  w " + videoWidth + " h " + videoHeight);
        Timber.e("Display size  w " + screenSize.x + " h " + screenSize.y);

        // XOR swap so width is the smaller side: 1920 by 1080 becomes 1080 by 1920.
        if (videoWidth > videoHeight) {
            videoWidth = videoWidth ^ videoHeight;
            videoHeight = videoWidth ^ videoHeight;
            videoWidth = videoWidth ^ videoHeight;
        }

        // Scales the short side to the screen width: a 1080 px screen and a 720 by 1280 video give
        // rate 1.5 and a 1080 by 1920 layout.
        float rate = (float) (screenSize.x) / (float) videoWidth;
        Timber.e("rate  " + rate);

        float calculateWidth = rate * videoWidth;
        int calculateWidthInt = Math.round(calculateWidth);

        float calculateHeight = rate * videoHeight;
        int calculateHeightInt = Math.round(calculateHeight);

        Timber.e("calcul size  w " + calculateWidthInt + " h " + calculateHeightInt);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(calculateWidth), Math.round(calculateHeight)));

        imageShown = false;
        videoView.playVideo(videoUri);

        // The duration is read right after playVideo starts the source.
        return videoView.getDuration();
    }

    @Override
    public void resetPlayer() {
        videoView.stopVideo();
    }

    @Override
    public void pausePlayer() {
        videoView.pauseVideo();
    }

    @Override
    public void resumePlayer() {
        videoView.resumeVideo();
    }

    @Override
    public void setTransform(StoryViewer.StoryView.Transform transform) {
        switch (transform) {
            case FLIP:
                videoView.flip();
                break;

            case ROTATE:
                videoView.setRotateTransform();
                break;

            case FLIP_ROTATE:
                videoView.setFlipRotateTransform();
                break;

            // Any other transform value resets the video to the normal transform.
            default:
                videoView.setNormalTransform();
                break;
        }
    }
}
