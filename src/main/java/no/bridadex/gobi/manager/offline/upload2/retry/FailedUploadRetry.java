/*
 * Re-sends an upload that failed earlier and, once it completes, removes it from the offline
 * queue. retry() chooses the video or image branch from the saved upload. Each branch decodes the
 * stored files into bitmaps lazily and passes them to MediaUploader with the upload's stories and
 * metadata. The uploader's UploadState stream is what gets returned. Removal from
 * OfflineUploadQueue is a side effect of completion, and the result is cached so extra subscribers
 * share one upload run.
 */
package no.bridadex.gobi.manager.offline.upload2.retry;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.Callable;

import no.bridadex.gobi.manager.offline.upload2.SavedUpload;
import no.bridadex.gobi.manager.offline.upload2.Upload;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.manager.upload.MediaUploader;
import no.bridadex.gobi.manager.upload.VideoFile;
import no.bridadex.gobi.manager.upload.state.UploadState;

import rx.functions.Func2;
import rx.Observable;
import rx.Single;
import rx.Subscriber;
import timber.log.Timber;

public class FailedUploadRetry {

    final MediaUploader uploader;
    final Upload upload;
    final OfflineUploadQueue failedUploadStore;

    public FailedUploadRetry(final MediaUploader uploader, final Upload upload, final OfflineUploadQueue failedUploadStore) {
        this.uploader = uploader;
        this.upload = upload;
        this.failedUploadStore = failedUploadStore;
    }

    public Observable<UploadState> retry() {
        Observable<UploadState> result;

        // The saved upload's video flag picks the branch; both branches yield the uploader's
        // stream of states.
        if (upload.getSavedUpload().isVideo()) {
            result = retryVideo();
        } else {
            result = retryImage();
        }

        // subscribeOn moves the subscription onto the io scheduler, and with it the bitmap
        // decoding and the uploader call; nothing starts until someone subscribes. The trailing
        // cache runs the upload once for the first subscriber and replays its states to later
        // ones, with 2 as only the initial buffer size.
        return result.subscribeOn(rx.schedulers.Schedulers.io())
                .doOnCompleted(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // This runs only on normal completion, so a retry that ends in error
                        // leaves the upload queued for another try. The removal is subscribed
                        // fire-and-forget: a failure there is only logged and never reaches the
                        // retry's subscribers.
                        failedUploadStore.removeStories(upload.getStories(), upload.getSavedUpload())
                                .subscribe(new Subscriber<Object>() {
                                    @Override
                                    public void onCompleted() {
                                        Timber.d("Removed upload from failed uploads");
                                    }

                                    @Override
                                    public void onError(final Throwable e) {
                                        Timber.e(e, "Failed to remove %s from uploads", upload.getSavedUpload().getImagePath());
                                    }

                                    @Override
                                    public void onNext(final Object o) {

                                    }
                                });
                    }
                })
                .cache(2);
    }

    private Observable<UploadState> retryVideo() {
        final SavedUpload savedUpload = upload.getSavedUpload();

        // Decoding is deferred until subscription; the overlay and the base image come from the
        // paths saved with the failed upload.
        final Single<Bitmap> overlayBitmap = Single.fromCallable(
                new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() throws Exception {
                        return BitmapFactory.decodeFile(savedUpload.getOverlayPath());
                    }
                });
        final Single<Bitmap> imageBitmap = Single.fromCallable(
                new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() throws Exception {
                        return BitmapFactory.decodeFile(savedUpload.getImagePath());
                    }
                });

        // zip waits for both decodes, then builds the VideoFile from the saved video path with the
        // overlay bitmap first and the image bitmap second.
        final Single<VideoFile> videoFile = Single.zip(overlayBitmap, imageBitmap, new Func2<Bitmap, Bitmap, VideoFile>() {
            @Override
            public VideoFile call(final Bitmap bitmap, final Bitmap bitmap2) {
                return new VideoFile(savedUpload.getVideoPath(), bitmap, bitmap2);
            }
        });

        // The single VideoFile turns into the uploader's stream of states for this upload.
        return videoFile
                .flatMapObservable(new rx.functions.Func1<VideoFile, Observable<UploadState>>() {
                    @Override
                    public Observable<UploadState> call(final VideoFile videoFile) {
                        return uploader.uploadVideo(upload.getStories(), upload.getMetaData(), videoFile);
                    }
                });
    }

    private Observable<UploadState> retryImage() {
        final SavedUpload savedUpload = upload.getSavedUpload();

        // An image upload needs only the saved image decoded; the bitmap goes straight to
        // uploadImage.
        return Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return BitmapFactory.decodeFile(savedUpload.getImagePath());
            }
        }).flatMapObservable(new rx.functions.Func1<Bitmap, Observable<UploadState>>() {
            @Override
            public Observable<UploadState> call(final Bitmap bitmap) {
                    return uploader.uploadImage(upload.getStories(), upload.getMetaData(), bitmap);
                }
            });
        }
    }
