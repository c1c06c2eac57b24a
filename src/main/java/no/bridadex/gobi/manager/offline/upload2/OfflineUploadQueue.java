/*
 * Queues image and video uploads for later: media is first written to files through FileSaver,
 * wrapped with its target stories and metadata in an Upload, and put at the front of the list held
 * by UploadStore. Each change is a load, modify and save cycle run under a lock on the class
 * object, so queue, remove and clear calls in one process do not overwrite each other.
 * removeStories drops stories from the matching upload and clearAll empties every upload; uploads
 * left without stories are not written back. pendingUploads exposes the stored list unchanged.
 */
package no.bridadex.gobi.manager.offline.upload2;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.manager.upload.VideoFile;
import no.bridadex.gobi.sdk.MetaData;

import rx.functions.Func1;
import rx.functions.Func3;
import rx.Observable;
import rx.Single;
import rx.Subscriber;
import timber.log.Timber;

public class OfflineUploadQueue {
    final UploadStore store;
    final FileSaver saver;

    public OfflineUploadQueue(UploadStore store, FileSaver saver) {
        this.store = store;
        this.saver = saver;
    }

    /**
     * Returns the directory whether it was just created or already existed.
     */
    public static File getFailedUploadsDir(File cacheDir) {
        File file = new File(cacheDir, "failed_uploads");
        file.mkdirs();
        return file;
    }

    public rx.Completable queueImage(final List<StoryToSendTo> stories, final MetaData metaData, final Bitmap bitmap) {
        return enqueueUpload(
                stories,
                metaData,
                saver.saveBitmap(bitmap, false).map(new Func1<File, SavedUpload>() {
                    @Override
                    public SavedUpload call(File file) {
                        // An image upload fills only imagePath; videoPath and overlayPath stay
                        // null, which SavedUpload's equals and hashCode accept.
                        return new SavedUpload(false, null, file.getAbsolutePath(), null);
                    }
                })
        );
    }

    public rx.Completable queueVideo(final List<StoryToSendTo> stories, final MetaData metaData, final VideoFile videoFile) {
        // moveFile renames the recorded video into the saver's directory, so after success the
        // original path no longer holds the file.
        Single<File> output = saver.moveFile(new File(videoFile.path), ".mp4");
        // The thumbnail is saved as PNG and later stored as overlayPath, while the preview is
        // saved as JPEG and stored as imagePath.
        Single<File> previewImage = saver.saveBitmap(videoFile.thumbnail, true);
        Single<File> previewVideo = saver.saveBitmap(videoFile.preview, false);

        return enqueueUpload(
                stories,
                metaData,
                Single.zip(output, previewImage, previewVideo,
                        new Func3<File, File, File, SavedUpload>() {
                            @Override
                            public SavedUpload call(File output, File image, File preview) {
                                return new SavedUpload(true, output.getAbsolutePath(), preview.getAbsolutePath(), image.getAbsolutePath());
                            }
                        })
        );
    }

    public rx.Completable removeStories(final List<StoryToSendTo> stories, final SavedUpload savedUpload) {
        return rx.Completable.fromAction(() -> {
            // This class-object lock is shared with clearAll and enqueueUpload, so their
            // load-to-save steps never interleave within one process.
            synchronized (OfflineUploadQueue.class) {
        store.load()
                .flatMapObservable(new Func1<List<Upload>, Observable<? extends Upload>>() {
                    @Override
                    public Observable<? extends Upload> call(List<Upload> uploads) {
                        return Observable.from(uploads);
                    }
                })
                .map(new Func1<Upload, Upload>() {
                    @Override
                    public Upload call(Upload uploads) {
                        // Matching uses SavedUpload value equality, so the upload with the same
                        // flag and paths loses the given stories; removeAll relies on
                        // StoryToSendTo.equals and edits the loaded list in place.
                        if (savedUpload.equals(uploads.getSavedUpload()))
                            uploads.getStories().removeAll(stories);

                        return uploads;
                    }
                })
                .filter(new Func1<Upload, Boolean>() {
                    @Override
                    public Boolean call(Upload uploads) {
                        // An upload with no stories left is dropped, so removing both of its two
                        // stories deletes its entry from the saved list.
                        return uploads.getStories().size() > 0;
                    }
                })
                .toList()
                .flatMap(new Func1<List<Upload>, Observable<?>>() {
                    @Override
                    public Observable<?> call(List<Upload> uploads) {
                        return store.save(uploads).toObservable();
                    }
                })
                .toCompletable()
                .await();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    public void clearAll() {
        // Unlike the other changes, this subscribes itself and returns at once; the caller only
        // sees the outcome in the log.
        rx.Completable.fromAction(() -> {
            synchronized (OfflineUploadQueue.class) {
        store.load()
                .flatMapObservable(Observable::from)
                .map(OfflineUploadQueue::clearStories)
                .filter(OfflineUploadQueue::hasStories)
                .toList()
                .flatMap(this::persistUploads)
                .toCompletable()
                .await();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        Timber.d("Removed all uploads from failed uploads");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Errors are only printed; nothing is retried or reported to the caller.
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    private static Upload clearStories(Upload upload) {
        upload.getStories().clear();
        return upload;
    }

    private static Boolean hasStories(Upload upload) {
        return upload.getStories().size() > 0;
    }

    /**
     * The raw Observable return type lets this method reference fit the flatMap step in clearAll.
     */
    private Observable persistUploads(List<Upload> uploads) {
        return store.save(uploads).toObservable();
    }

    /**
     * Saving the media runs first on the io scheduler; only its result is wrapped in an Upload and
     * added to the store.
     */
    private rx.Completable enqueueUpload(final List<StoryToSendTo> stories, final MetaData metaData, Single<SavedUpload> savedUpload) {
        return savedUpload
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(new Func1<SavedUpload, Upload>() {
                    @Override
                    public Upload call(final SavedUpload savedUpload) {
                        return new Upload(stories, metaData, savedUpload);
                    }
                })
                .flatMapCompletable(new Func1<Upload, rx.Completable>() {
                    @Override
                    public rx.Completable call(final Upload upload) {
                        return rx.Completable.fromAction(() -> {
                            synchronized (OfflineUploadQueue.class) {
                                // Loading blocks inside the lock, and inserting at index 0 keeps
                                // the newest upload first; the list from load must allow add.
                                List<Upload> uploads = store.load().toBlocking().value();
                                uploads.add(0, upload);
                                // await keeps the save inside the lock, so the next queued upload
                                // reads a list that already holds this one.
                                store.save(uploads).await();
                            }
                        });
                    }
                });
    }

    public Observable<List<Upload>> pendingUploads() {
        // Each subscription reads the file again and emits one list, then completes; later changes
        // are not pushed.
        return store.load().toObservable();
    }

    /**
     * Produces the files an upload refers to: saveBitmap writes a new image file, and moveFile
     * relocates an existing file under a new extension.
     */
    public static interface FileSaver {
        Single<File> saveBitmap(Bitmap bitmap, boolean png);
        Single<File> moveFile(File file, String extension);
    }

    public interface UploadStore {
        Single<List<Upload>> load();
        rx.Completable save(List<Upload> uploads);
    }
}
