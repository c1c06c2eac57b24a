/*
 * Plays a story of still images and zipped videos one item at a time, advancing on taps or when
 * the TimerView countdown finishes, and collects ViewInteraction and ExitInteraction records of
 * what was seen. Three ImageBuffer slots hold the bytes for the previous, current and next item.
 * Navigation changes index, then either rotates an already loaded neighbour into the current slot
 * or asks ImageDownloader for it, and onImageLoaded rotates the item in once it arrives. Display
 * decodes the current slot into a bitmap, reusing the overlay field, or unzips a video and its
 * overlay image, then moves to the UI thread to show it and start the countdown.
 */
package no.bridadex.gobi.manager.story;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.api.model.viewed.ExitInteraction;
import no.bridadex.gobi.api.model.viewed.ViewInteraction;
import no.bridadex.gobi.api.model.viewed.ViewedDataInteraction;
import no.bridadex.gobi.util.BitmapScaler;
import no.bridadex.gobi.util.zip.ZipUtil;
import no.bridadex.gobi.view.TimerView;

import okhttp3.OkHttpClient;
import timber.log.Timber;

public class StoryViewer implements ImageDownloader.Listener, TimerView.TimerListener
{
    public interface StoryView
    {
        public enum Transform
        {
            NONE,
            FLIP,
            ROTATE,
            FLIP_ROTATE
        }

        void showImage(final Bitmap bitmap);
        void resetPlayer();
        void pausePlayer();
        void resumePlayer();
        int getVideoDuration(String srcPath);
        void setOverlay(Bitmap overlay);
        void clearOverlay();
        void setTransform(Transform transform);
    }

    public interface StoryListener
    {
        public void onProgressChanged(int imagesLeft);
        public void onStoryEnded();
        public void onImageShown(Image image);
    }

    /**
     * Holds one downloaded item. The fields are volatile because the downloader's callback thread
     * writes them while the navigation thread and the UI thread read them.
     */
    public static class ImageBuffer
    {
        /**
         * Downloaded image data
         */
        public volatile byte[] bytes;
        /**
         * Set true only after the downloader has stored bytes and url, and set false by load()
         * when a new download targets this buffer, so showNextImage and showPreviousImage do not
         * rotate in a half-filled slot.
         */
        public volatile boolean loaded;
        /**
         * Address of the image whose data this is
         */
        public volatile String url;

        public ImageBuffer()
        {
            bytes = null;
            loaded = false;
        }

        /**
         * Copies the three fields by reference, so after a rotation the byte array is shared until
         * clear() drops the source's reference.
         */
        void copyFrom(ImageBuffer other)
        {
            this.bytes = other.bytes;
            this.loaded = other.loaded;
            this.url = other.url;
        }

        void clear()
        {
            bytes = null;
            loaded = false;
            url = null;
        }
    }

    /**
     * Taps are queued here so that navigation steps run one at a time, in tap order, off the UI
     * thread.
     */
    private Executor navigationExecutor = Executors.newSingleThreadExecutor();
    /**
     * File deletion runs on its own thread, so deleteCachedFiles only enqueues work and returns.
     */
    private Executor cleanupExecutor = Executors.newSingleThreadExecutor();

    private List<Image> images = Collections.emptyList();
    private boolean started = false;

    /**
     * Paths of unzipped video files waiting for deletion. It is a concurrent queue because
     * showVideoBytes adds to it from the thread showing the item while the cleanup thread polls
     * it.
     */
    private Queue<String> cacheFiles = new ConcurrentLinkedQueue<>();

    private volatile boolean loading = false;
    /**
     * forward and backward record a move whose target slot was not ready yet; onImageLoaded
     * rotates the matching buffer in and clears the flag.
     */
    private boolean forward = false;
    private boolean backward = false;
    /**
     * Counts consecutive download failures. It is reset by navigation and by any successful load,
     * and onImageFailed stops at three.
     */
    private final AtomicInteger failCount = new AtomicInteger(0);
    /**
     * Set by stop() and cleared by start(). Only onImageNotFound reads it, so a missing image does
     * not skip ahead after stopping.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    private boolean paused = false;
    /**
     * Position of the current item. showNextImage can push it to images.size(), which marks the
     * end of the story.
     */
    private AtomicInteger index = new AtomicInteger(0);
    /**
     * Set when the story ends through onStoryCompleted, so that getInteractions does not append a
     * second exit.
     */
    private boolean completed = false;

    /**
     * Marks that the system is deleting video cache. Prevents concurrent deletion.
     */
    private volatile boolean deleting = false;

    private ArrayList<ViewedDataInteraction> interactions;

    private final Activity activity;
    private final ImageDownloader downloader;

    private TimerView timer;
    private StoryView view;

    /**
     * Bitmap in which the decoded image is stored, to build video overlay
     */
    volatile Bitmap overlay;

    /**
     * Set by showCurrent from the image name; pause and resume touch the video player only while
     * it is true.
     */
    private boolean isVideo;

    private String viewerId;
    private String storyId;
    private String sessionId;
    private String currentUrl;
    private Image currentImage;
    /**
     * Image that is currently preloaded or being preloaded
     */
    private Image preloadImage;

    /**
     * The three slots are fixed objects and navigation moves their contents with copyFrom and
     * clear, so the buffer a download writes into is always one of these three and the identity
     * checks in onImageLoaded hold.
     */
    private final ImageBuffer previousSlot;
    private final ImageBuffer currentSlot;
    private final ImageBuffer nextSlot;

    private StoryListener listener;

    /**
     * Creates an instance
     *
     * Call {@link #setStoryInfo(String, String, String)} and {@link #setListener(StoryListener)} before starting
     *
     * @param view View that displays the story
     * @param timer Timer view that will be controlled by the viewer itself
     * @param activity Activity that this class was created in
     * @param client Http client to use for requests
     */
    public StoryViewer(StoryView view, TimerView timer, Activity activity, OkHttpClient client)
    {
        this.view = view;
        setTimer(timer);

        this.activity = activity;
        interactions = new ArrayList<>();
        downloader = new ImageDownloader(client, this);

        activity.getResources().getDisplayMetrics();
        // The overlay bitmap is allocated up front as the reuse target for later decodes. On an
        // OutOfMemoryError the first retry drops to RGB_565 at the same size, and later retries
        // shrink both sides to 70%, truncated: 1440x2464, then 1008x1724, then 705x1206. The
        // seventh failure (counter 7 > 6) rethrows, so at most seven allocations are tried before
        // the constructor fails.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        boolean done = false;
        int counter = 0;
        int width = 1440;
        int height = 2464;

        do
        {
            try
            {
                overlay = Bitmap.createBitmap(width, height, config);
                done = true;
            }
            catch (OutOfMemoryError e)
            {
                Runtime runtime = Runtime.getRuntime();
                Timber.e(e, "No memory for bitmap cache. Memory left: %s. Total memory: %s, Max memory: %s. Try number %s", runtime.freeMemory(), runtime.totalMemory(), runtime.maxMemory(), counter);

                // could not create bitmap
                if (config == Bitmap.Config.ARGB_8888)
                {
                    config = Bitmap.Config.RGB_565;
                }
                else
                {
                    width *= 0.7;
                    height *= 0.7;
                }

                if (++counter > 6)
                {
                    Timber.e(e, "Failed too many times. Giving up");
                    throw e;
                }
            }
        }
        while (!done);

        previousSlot = new ImageBuffer();
        currentSlot = new ImageBuffer();
        nextSlot = new ImageBuffer();

    }

    public void setListener(StoryListener listener)
    {
        this.listener = listener;
    }

    /**
     * Records COMPLETE and sets completed only when a listener is attached; with no listener
     * nothing is recorded here, and getInteractions adds the exit later.
     */
    private void onStoryCompleted()
    {
        if (listener != null)
        {
            interactions.add(new ExitInteraction(ExitInteraction.Method.COMPLETE));

            Timber.d("ViewData added: Story completed");
            completed = true;

            listener.onStoryEnded();
        }
    }

    private void notifyImageShown(Image image)
    {
        if (listener != null)
        {
            listener.onImageShown(image);
        }
    }

    /**
     * Unregisters from any previous timer first, so its countdown can no longer drive this viewer.
     * timer must not be null, since addTimerListener is called on it.
     */
    public void setTimer(TimerView timer)
    {
        if (this.timer != null)
        {
            this.timer.removeTimerListener(this);
        }

        this.timer = timer;
        timer.addTimerListener(this);
    }

    /**
     * Meta info about the story
     *
     * @param viewerId user id of the viewer
     * @param storyId id of the story
     * @param sessionId sessionId for the app
     */
    public void setStoryInfo(String viewerId, String storyId, String sessionId)
    {
        this.viewerId = viewerId;
        this.storyId = storyId;
        this.sessionId = sessionId;
    }

    /**
     * Does nothing before an item has been chosen. A timed-out view (TAP.NO) records the item's
     * full duration. A tap records the timer progress divided by 1000, so a progress of 2500
     * becomes 2.5, the same unit as getDuration, which showBitmap multiplies by 1000 for the
     * countdown.
     */
    private void recordView(ViewInteraction.TAP tapType)
    {
        if (currentImage != null)
        {
            float timeViewed = tapType == ViewInteraction.TAP.NO
                    ? currentImage.getDuration()
                    : (timer.getProgress() / 1000f);

            int position = currentImage.getPosition();
            String currentMedia = currentImage.getImage();

            Timber.d("ViewData added: 'media: %s', 'Tap type: %s','position: %s, 'time viewed: %s'", currentMedia, tapType, position, timeViewed);
            interactions.add(new ViewInteraction(currentMedia, tapType, position, timeViewed));
        }
    }

    public List<ViewedDataInteraction> getInteractions()
    {
        if (!completed)
        {
            // images.size() - index - 1 counts the items after the current one. With 5 items at
            // index 3 it is 1, so a full view plus CLOSE are recorded; at index 4 it is 0 and
            // COMPLETE is recorded. Nothing here sets completed, so each call made while not
            // completed appends again.
            if (!images.isEmpty() &&
                    images.size() - index.get() - 1 > 0)
            {
                // Add last image
                recordView(ViewInteraction.TAP.NO);

                // add exit to be correct. Should end up after ViewInteraction
                Timber.d("ViewData added: Story exited");
                interactions.add(new ExitInteraction(ExitInteraction.Method.CLOSE));
            }
            else
            {
                // Empty list or last image; indicate complete
                interactions.add(new ExitInteraction(ExitInteraction.Method.COMPLETE));

                Timber.d("ViewData added: Story completed");
            }
        }
        return interactions;
    }

    public void onTapForward()
    {
        // The view is recorded on the tapping thread, so the timer progress is read before the
        // queued navigation cancels the countdown.
        recordView(ViewInteraction.TAP.FORWARD);

        navigationExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                showNextImage();
            }
        });
    }

    /**
     * Shows the next image.
     */
    public void showNextImage()
    {
        index.incrementAndGet();
        failCount.set(0);
        deleteCachedFiles();

        if (!started)
        {
            Timber.e("Next image called before start!");
            return;
        }

        view.resetPlayer();

        // index now points past the last item; completion runs on the UI thread, where the
        // listener is notified.
        if (index.get() >= images.size())
        {
            Timber.d("No more images, thread %s", Thread.currentThread().getName());
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onStoryCompleted();
                }
            });
            return;
        }

        currentImage = images.get(index.get());

        // The countdown is cancelled first so that the previous item's timer cannot fire
        // onFinished and advance a second time.
        showCurrentUi();

        // If next already holds this image, the slots rotate: current becomes previous, next
        // becomes current, and next is emptied and refilled.
        if (nextSlot.loaded && currentImage.getUrl().equals(nextSlot.url))
        {
            previousSlot.copyFrom(currentSlot);
            currentSlot.copyFrom(nextSlot);
            nextSlot.clear();

            // showCurrent decodes and displays the new current slot. The next neighbour is fetched
            // only if one exists, because preloadNext reads index + 1 without a bounds check.
            showCurrent();

            // Load next image
            if (index.get() + 1 < images.size())
            {
                preloadNext();
            }
        }
        else
        {
            // The wanted item is not buffered yet, so the forward move is marked pending and the
            // item is downloaded into nextSlot, where onImageLoaded will find it.
            backward = false;
            forward = true;

            // If preloadImage is already this item (compared by reference, both come from images),
            // its preload into nextSlot is in flight, so no second request is made; the forward
            // flag lets that download's completion rotate it in.
            if (preloadImage != currentImage)
            {
                loadSlot(currentImage, nextSlot);
            }
        }
    }

    public void onTapBackward()
    {
        recordView(ViewInteraction.TAP.BACKWARD);

        navigationExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                showPreviousImage();
            }
        });
    }

    private void showPreviousImage()
    {
        int newIndex = index.get();
        // At the first item there is nothing earlier: the current slot is shown again if it is
        // loaded, which restarts its display and countdown, and index stays 0.
        if (newIndex <= 0)
        {
            Timber.d("At the beginning of the story, restarts");
            // Replay current image and timer
            showCurrent();
            return;
        }

        index.decrementAndGet();

        Timber.d("Going backwards");
        failCount.set(0);
        deleteCachedFiles();

        if (!started)
        {
            Timber.e("Previous image called before start!");
            return;
        }

        view.resetPlayer();

        currentImage = images.get(index.get());

        showCurrentUi();

        if (previousSlot.loaded && currentImage.getUrl().equals(previousSlot.url))
        {
            // Mirror of the forward rotation: current moves into next, previous becomes current,
            // and the emptied previous slot is refilled with the item before it when index > 0.
            nextSlot.copyFrom(currentSlot);
            currentSlot.copyFrom(previousSlot);
            previousSlot.clear();

            showCurrent();

            // Load previous image
            if (index.get() > 0)
            {
                preloadPrevious();
            }
        }
        else
        {
            // The backward move is pending, and the item is downloaded into previousSlot unless
            // the preload in flight is already this same item.
            forward = false;
            backward = true;

            if (preloadImage != currentImage)
            {
                loadSlot(currentImage, previousSlot);
            }
        }
    }

    private void showCurrentUi()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                timer.cancelCountDown();
                notifyProgress();
            }
        });
    }

    private void deleteCachedFiles()
    {
        // Draining runs on the cleanup thread. Only regular files that still exist are deleted,
        // and a failed delete is ignored because the path has already left the queue.
        if (!cacheFiles.isEmpty())
        {
            cleanupExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!deleting)
                    {
                        deleting = true;
                        String pathToDelete = cacheFiles.poll();
                        while (pathToDelete != null)
                        {
                            File fileToDelete = new File(pathToDelete);
                            if (fileToDelete.exists() && fileToDelete.isFile())
                            {
                                fileToDelete.delete();
                            }

                            pathToDelete = cacheFiles.poll();
                        }

                        deleting = false;
                    }
                }
            });
        }
    }

    private void notifyProgress()
    {
        if (listener != null)
        {
            // The current image's zero-based index: at index 1 the viewer shows "02".
            listener.onProgressChanged(index.get());
        }
    }

    /**
     * Caller must ensure index + 1 < images.size().
     */
    private void preloadNext()
    {
        Image nextImage = images.get(index.get() + 1);
        preloadImage = nextImage;

        loadSlot(nextImage, nextSlot);
    }

    /**
     * Caller must ensure index > 0.
     */
    private void preloadPrevious()
    {
        Image previousImage = images.get(index.get() - 1);
        preloadImage = previousImage;

        loadSlot(previousImage, previousSlot);
    }

    public void pause()
    {
        paused = true;
        timer.pauseCountDown();

        if (isVideo)
        {
            view.pausePlayer();
        }
    }

    /**
     * resume restarts the countdown and the player only after a prior pause(); called otherwise,
     * it only leaves paused false.
     */
    public void resume()
    {
        if (paused)
        {
            timer.resumeCountDown();

            if (isVideo)
            {
                view.resumePlayer();
            }
        }

        paused = false;
    }

    /**
     * Given a set of images, it will immediately start viewing the story with the supplied images.
     *
     * @param images Images to be shown to the user
     * @param startIndex beginning index. If it is larger than the number of images, last image will be selected
     */
    public void start(List<Image> images, int startIndex)
    {
        // stopped is cleared even for a null or empty list. A null list leaves started false, so
        // later navigation returns early; an empty list ends the story at once.
        stopped.set(false);

        if (images == null)
        {
            Timber.e("Null image list supplied!");
            started = false;
            return;
        }
        else if (images.size() == 0)
        {
            Timber.d("No more images already at start.");
            onStoryCompleted();
            return;
        }
        else
        {
            started = true;
        }

        this.images = images;

        // startIndex is clamped from above only: 4 items with startIndex 9 give index 3, while a
        // negative value makes images.get throw.
        int usableIndex = Math.min(images.size() - 1, startIndex);

        currentImage = images.get(usableIndex);

        index.set(usableIndex);
        notifyProgress();

        // The first item goes into nextSlot with forward set, so onImageLoaded rotates it into
        // current, shows it and starts preloading the item after it.
        forward = true;
        loadSlot(currentImage, nextSlot);
    }

    /**
     * Stops the viewer, cancelling the countdown and the current download
     */
    public void stop()
    {
        // Cancelling the countdown keeps onFinished from advancing, the live download is
        // cancelled, and unzipped videos are queued for deletion.
        timer.cancelCountDown();
        downloader.cancel();
        deleteCachedFiles();
        stopped.set(true);
    }

    /**
     * Timer callback, also reached from showBitmap when decoding failed. It records a full view
     * and advances directly on the calling thread, not through the navigation executor.
     */
    @Override
    public void onFinished()
    {
        recordView(ViewInteraction.TAP.NO);

        Timber.d("Timer done. Thread: %s", Thread.currentThread().getName());
        showNextImage();
    }

    @Override
    public void onCancelled()
    {

    }

    /**
     * A buffer is promoted only if it matches the pending direction and holds the image now
     * current; a move that has gone on since leaves it in its slot. Clearing the flag stops a
     * second callback from rotating again. A preload that finishes with no move waiting stays in
     * its slot for the next tap.
     */
    @Override
    public void onImageLoaded(final ImageBuffer buffer)
    {
        // Runs on the downloader's callback thread. The slot decision is moved to the UI thread,
        // where currentImage and the direction flags are read.
        failCount.set(0);

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loading = true;

                if (forward && buffer == nextSlot && currentImage.getUrl().equals(buffer.url))
                {
                    forward = false;

                    previousSlot.copyFrom(currentSlot);
                    currentSlot.copyFrom(nextSlot);
                    nextSlot.clear();

                    showCurrent();
                    // After rotating, the next neighbour is requested only if one exists.
                    if (index.get() + 1 < images.size())
                    {
                        preloadNext();
                    }
                }
                else if (backward && buffer == previousSlot && currentImage.getUrl().equals(buffer.url))
                {
                    backward = false;

                    nextSlot.copyFrom(currentSlot);
                    currentSlot.copyFrom(previousSlot);
                    previousSlot.clear();

                    showCurrent();

                    if (index.get() - 1 >= 0)
                    {
                        preloadPrevious();
                    }
                }
            }
        });

    }

    /**
     * Retries the image last asked for (preloadImage) into the same buffer. Failures 1 and 2 retry;
     * the third resets the count and stops, so there are three attempts at most.
     */
    @Override
    public void onImageFailed(String url, StoryViewer.ImageBuffer buffer)
    {
        Timber.v("Failed to get image %s", url);

        // Retry again
        loading = false;

        failCount.getAndIncrement();
        if (failCount.get() >= 3)
        {
            Timber.e("Failed to get image too many times. Aborting");
            failCount.set(0);
            return;
        }

        // The retry targets preloadImage, the item last requested through loadSlot, and reuses the
        // buffer that failed.
        loadSlot(preloadImage, buffer);
    }

    @Override
    public void onImageNotFound(String url)
    {
        Timber.w("Image not found, skipping: %s", url);
        // A missing preload is not the shown image: forget it, so it is asked for (and skipped)
        // once it becomes current
        Image shown = currentImage;
        if (shown != null && !url.equals(shown.getUrl()))
        {
            preloadImage = null;
            return;
        }
        // The shown item itself is missing, so unless the viewer is stopped, the story skips to
        // the next item on the UI thread.
        if (!stopped.get())
        {
            // load next
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showNextImage();
                }
            });
        }
    }

    /**
     * Each call supersedes the downloader's previous download, whose callbacks are then ignored,
     * so only the most recently requested item can fill a slot. preloadImage records that item for
     * retries and for the in-flight checks in navigation.
     */
    private void loadSlot(Image image, StoryViewer.ImageBuffer buffer)
    {
        preloadImage = image;
        loading = false;

        String url = image.getUrl();
        currentUrl = url;
        downloader.load(url, buffer);
    }

    private void showCurrent()
    {
        // There is nothing to show until the download has filled the current slot; the rotation in
        // onImageLoaded shows the item later.
        if (!currentSlot.loaded)
        {
            return;
        }

        // The item counts as a video when its image name, not its URL, ends in zip.
        isVideo = currentImage.getImage().endsWith("zip");

        if (isVideo)
        {
            showVideoBytes(currentSlot.bytes, currentImage.getImage());
        }
        else
        {
            showImageBytes(currentSlot.bytes);
        }
    }

    private void showImageBytes(byte[] bytes)
    {
        try
        {
            Bitmap bitmap;
            try
            {
                // Decoding into the preallocated overlay through inBitmap reuses its memory.
                // BitmapFactory throws IllegalArgumentException when that bitmap cannot be reused,
                // and the fallback then decodes into a new bitmap.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inBitmap = overlay;
                options.inMutable = true;

                bitmap = BitmapScaler.scaleIfWider(1080, BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options), 1080, 1920);
            }
            catch (IllegalArgumentException reuseFailed)
            {
                bitmap = BitmapScaler.scaleIfWider(1080, BitmapFactory.decodeByteArray(bytes, 0, bytes.length), 1080, 1920);
            }
            catch (Exception failed)
            {
                // Any other decode error passes null, which showBitmap turns into a skip to the
                // next item.
                showBitmap(null);
                return;
            }

            showBitmap(bitmap);
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory while decoding skips the item instead of showing it.
            Timber.e(e, "Failed to load image");
            showNextImage();
        }
    }

    private void showBitmap(final Bitmap bitmap)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                view.resetPlayer();

                // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
                // A dead activity gets nothing shown and no countdown.
                if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()))
                {
                    Timber.d("Activity is finishing or destroyed; aborting image viewing for %s", currentImage.getImage());
                    return;
                }

                // force showNext if error / exception occurred
                if (bitmap == null)
                {
                    // A null bitmap is handled like an expired timer: a full view is recorded and
                    // the story advances.
                    onFinished();
                    return;
                }

                view.showImage(bitmap);
                // getDuration is multiplied by 1000 for the countdown, the inverse of the division
                // in recordView.
                timer.startCountDown((long) (currentImage.getDuration() * 1000));

                // The shown bitmap becomes the inBitmap target for the next decode.
                overlay = bitmap;

                notifyImageShown(currentImage);
            }
        });
    }

    private void showVideoBytes(final byte[] bytes, final String name)
    {
        // videoJ.first is queued for deletion on the next navigation or stop, and is also passed to
        // the player.
        final Pair<String, ArrayList<Pair<String, byte[]>>> videoJ = ZipUtil.unzip("vid1.mp4", ".mp4", bytes);

        // The overlay is decoded before the path is checked, so overlay can change even when the
        // video is then skipped.
        loadOverlayFromArchive(videoJ);

        if (videoJ.first != null)
        {
            cacheFiles.add(videoJ.first);
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A paused viewer also aborts here, so no countdown starts while paused.
                    if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) || paused)
                    {
                        Timber.d("Activity is finishing or destroyed; or player is paused; aborting image viewing for %s", currentImage.getImage());
                        return;
                    }

                    applyFlip(name);

                    // duration stays 0 if the view throws, and a negative value is replaced by
                    // 700. It goes to the countdown as returned, without the multiplication
                    // applied to image durations.
                    int duration = 0;
                    try
                    {
                        duration = view.getVideoDuration(videoJ.first);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (duration < 0)
                    {
                        Timber.e("Invalid duration %d for video %s", duration, name);
                        duration = 700;
                    }

                    timer.startCountDown(duration);

                    // A null or recycled overlay cannot be drawn, so the overlay is cleared
                    // instead.
                    if (overlay != null && !overlay.isRecycled())
                    {
                        view.setOverlay(overlay);
                        Timber.d("Overlaying image over video");
                    }
                    else
                    {
                        Timber.d("Not overlaying image over video");
                        view.clearOverlay();
                    }

                    notifyImageShown(currentImage);
                }
            });
        }
        else
        {
            // Without an extracted file nothing can play, so the story advances.
            Timber.e("displayVideoInUI: video path is null! Video name: %s", name);

            // force story continue
            showNextImage();
        }
    }

    private void loadOverlayFromArchive(Pair<String, ArrayList<Pair<String, byte[]>>> videoJ)
    {
        for (Pair<String, byte[]> entry : videoJ.second)
        {
            // Only an entry named image.png is decoded. The loop stops after the first one that
            // decodes without running out of memory, even if decoding yielded null.
            if ("image.png".equals(entry.first))
            {
                try
                {
                    try
                    {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inBitmap = overlay;
                        options.inMutable = true;

                        overlay = BitmapScaler.scaleIfWider(1080, BitmapFactory.decodeByteArray(entry.second, 0, entry.second.length, options), 1080, 1920);
                    }
                    catch (IllegalArgumentException reuseFailed)
                    {
                        overlay = BitmapScaler.scaleIfWider(1080, BitmapFactory.decodeByteArray(entry.second, 0, entry.second.length), 1080, 1920);
                    }

                    // A null result leaves overlay null, so the video is shown without an overlay
                    // and the next image decode has no bitmap to reuse.
                    if (overlay == null)
                    {
                        Timber.e(new RuntimeException("Failed to decode bitmap"), "displayVideoInUI: failed to decode bitmap! Length: %d", entry.second.length);
                    }
                    break;
                }
                catch (OutOfMemoryError e)
                {
                    // An out-of-memory error here leaves overlay as it was, and the scan goes on
                    // to any later image.png entry.
                    Timber.e(e, "Failed to decode overlay: %s", e.getMessage());
                }
            }
        }
    }

    private void applyFlip(String name)
    {
        // Only names ending in "self.zip" are flipped. Other names reset the transform to NONE.
        if (name != null && name.endsWith("self.zip"))
        {
            Timber.d("displayVideoInUI flipping video. Not rotating video");
            view.setTransform(StoryView.Transform.FLIP);
        }
        else
        {
            Timber.d("displayVideoInUI not flipping video. Not rotating video");
            view.setTransform(StoryView.Transform.NONE);
        }
    }
}
