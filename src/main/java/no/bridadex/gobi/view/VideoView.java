/*
 * Plays local video files on a TextureView by building a MediaPlayer each time the texture surface
 * becomes available and releasing it when the surface is destroyed. The view registers itself as
 * its own SurfaceTextureListener and forwards each event to an optional caller-supplied listener
 * after handling it. Playback can be requested before the surface exists; the latest path is
 * parked and started once the player is built. The player, the parked path and the looping flag
 * are accessed under one lock, and the orientation matrices are rebuilt on every size change and
 * reapplied through the current choice.
 */
package no.bridadex.gobi.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import timber.log.Timber;

import java.io.File;

import net.jcip.annotations.GuardedBy;

public class VideoView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Shared by all instances and never mutated here, so selecting it leaves the video
     * untransformed.
     */
    private static final Matrix identityMatrix = new Matrix();

    private final Matrix flipMatrix = new Matrix();
    private final Matrix rotateMatrix = new Matrix();
    private final Matrix flipRotateMatrix = new Matrix();
    private final Matrix rotate180Matrix = new Matrix();
    /**
     * Refers to one of the matrices above; those are mutated in place on size changes, so
     * reapplying this reference picks up their new values.
     */
    private Matrix currentMatrix = VideoView.identityMatrix;

    private MediaPlayer.OnCompletionListener completionListener;
    private SurfaceTextureListener surfaceTextureListener;

    private boolean surfaceReady = false;
    /**
     * Zero means no session yet; the first player's session id is recorded here and handed to
     * every later player, so audio keeps one session across surface recreations.
     */
    private int audioSessionId = 0;
    private boolean looping = false;

    private final Object lock = new Object();
    @GuardedBy("mediaPlayerLock")
    private MediaPlayer mediaPlayer;
    /**
     * Path requested while no player existed; it is played and cleared once the surface arrives.
     */
    private String pendingPath;

    /**
     * Reads the public listener field at completion time, so setOnCompletionListener can swap it
     * at any moment without touching the player.
     */
    private final MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        }
    };

    public VideoView(Context context) {
        super(context);
        setupListener();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListener();
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener surfaceTextureListener) {
        // The view stays the texture's listener itself and forwards the events to this one
        this.surfaceTextureListener = surfaceTextureListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Goes through super because the override above only stores the external listener.
     */
    private void setupListener() {
        super.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        Timber.d("onSurfaceTextureAvailable() called with surface = [%s], width = [%d], height = [%d]", surface, width, height);
        surfaceReady = true;
        // The matrices depend on the view size, so they are built before the current one is
        // applied.
        calculateMatrices2(width, height);
        setTransform(currentMatrix);
        Timber.d("Creating new media player from thread %s", Thread.currentThread().getName());
        synchronized (lock) {
            mediaPlayer = new MediaPlayer();
            final Surface s = new Surface(surface);
            mediaPlayer.setSurface(s);
            s.release();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                mediaPlayer.setAudioAttributes(audioAttributes);
            }
            mediaPlayer.setLooping(looping);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            // A path queued by playVideo before the surface existed starts now; the lock is
            // reentrant, so the nested playVideo call does not block.
            if (pendingPath != null) {
                playVideo(pendingPath);
                pendingPath = null;
            }
        }

        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Timber.d("onSurfaceTextureSizeChanged() called with surface = [%s], width = [%d], height = [%d]", surface, width, height);
        // The selected matrix object was just recomputed in place, so it is set again to take
        // effect at the new size.
        calculateMatrices2(width, height);
        setTransform(currentMatrix);
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }


    /**
     * Builds transforms that map the view rectangle onto itself. The flip gives x' = w - x, a
     * horizontal mirror. For the rotation, a 90 degree turn maps (x, y) to (-y, x), the shift
     * gives (h - y, x), and the scale yields ((h - y)·w/h, x·h/w); with w = 1080 and h = 1920, the
     * corner (0, 1920) lands at (0, 0) and (1080, 0) at (1080, 1920).
     */
    private void calculateMatrices2(final int screenWidth, final int screenHeight) {
        Timber.d("calculateMatrices() called with screenWidth = [%d], screenHeight = [%d]", screenWidth, screenHeight);
        flipMatrix.reset();
        flipMatrix.setScale(-1, 1);
        flipMatrix.postTranslate(screenWidth, 0);

        // rotate 90 and scale to fit
        rotateMatrix.reset();
        rotateMatrix.setRotate(90);
        rotateMatrix.postTranslate(screenHeight, 0);
        rotateMatrix.postScale(screenWidth / (float) screenHeight, screenHeight / (float) screenWidth);

        // postConcat applies flipMatrix after rotateMatrix, so this rotates first and then
        // mirrors.
        flipRotateMatrix.set(rotateMatrix);
        flipRotateMatrix.postConcat(flipMatrix);

        //normal rotate 180
        rotate180Matrix.reset();
        rotate180Matrix.setRotate(180);
        rotate180Matrix.postTranslate(screenWidth, screenHeight);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Timber.d("onSurfaceTextureDestroyed ");
        synchronized (lock) {
            surfaceReady = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            Timber.e("onSurfaceTextureDestroyed mediaPlayer");
        }

        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureDestroyed(surface);
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureUpdated(surface);
        }
    }

    /**
     * Set repeat flag.
     */
    public void setLooping(boolean looping) {
        // The stored flag is what a player created later picks up.
        synchronized (lock) {
            this.looping = looping;
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(looping);
            }
        }
    }

    /**
     * Start playing video file.
     * @param filepath local file path
     */
    public void playVideo(String filepath) {
        synchronized (lock) {
            // Without a surface there is no player, so only the most recent path is remembered.
            if (mediaPlayer == null) {
                Timber.e("playVideo texture is not available yet!!!");
                pendingPath = filepath;
                return;
            } else {
                pendingPath = null;
            }
            // reset() returns the player to idle, so a new data source can be set whether or not
            // something was playing.
            mediaPlayer.reset();
            try {
                final long t = System.currentTimeMillis();
                Timber.d("playVideo start" + t);
                Timber.d("playVideo setting datasource to %s", filepath);
                final Uri local = Uri.fromFile(new File(filepath));
                mediaPlayer.setDataSource(getContext(), local);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    Timber.d("playVideo scaling mode set");
                }
                Timber.d("playVideo preparing...");
                // prepare() blocks the calling thread until the file is ready, and the lock is
                // held meanwhile, so other calls on this view wait.
                mediaPlayer.prepare();
                Timber.d("playVideo prepared");
                mediaPlayer.start();
                Timber.d("playVideo started");
                // Applied again after the reset so the stored flag holds for each new file.
                mediaPlayer.setLooping(looping);
                Timber.d("playVideo video size:%d, %d", mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                Timber.d("playVideo end" + (System.currentTimeMillis() - t));
            } catch (Exception e) {
                Timber.e(e, "playVideo failed to play %s", filepath);
            }
        }
    }

    public void flip() {
        Timber.d("flip with matrix \n%s", flipMatrix.toShortString());
        // Always selects the mirror; calling it again does not undo it, setNormalTransform does.
        setTransform(currentMatrix = flipMatrix);
    }

    public void setNormalTransform() {
        Timber.d("setNormalTransform ");
        setTransform(currentMatrix = identityMatrix);
    }

    public void setRotateTransform() {
        Timber.d("transformSetRotate ");
        setTransform(currentMatrix = rotateMatrix);
    }

    public void setFlipRotateTransform() {
        Timber.d("transformSetFlipRotate ");
        currentMatrix = flipRotateMatrix;
        setTransform(currentMatrix);
    }

    public int getDuration() {
        final int duration;
        synchronized (lock) {
            // Zero when no player exists, for example before the surface is available.
            duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        }
        Timber.d("getDuration() returned %d", duration);
        return duration;
    }

    public void stopVideo() {
        synchronized (lock) {
            // Clearing the queued path keeps a file requested before the surface existed from
            // starting later.
            pendingPath = null;
            // stop() is skipped unless playing, so a paused or prepared player is left as is.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    Timber.e(e, "stopVideo illegal state when stopping video");
                }
            }
        }
    }

    public void pauseVideo() {
        synchronized (lock) {
            // Pausing is skipped when nothing is playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public void resumeVideo() {
        synchronized (lock) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    Timber.e(e, "Exception when resuming mediaplayer");
                }
            }
        }
    }
}
