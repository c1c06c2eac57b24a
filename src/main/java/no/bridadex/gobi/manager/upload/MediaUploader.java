/*
 * Turns a bitmap or recorded video plus its metadata into one multipart upload and reports
 * progress as UploadState events. Each public upload method fills a fresh UploadRequestBuilder
 * with the stored username and token, lets a preparer compress the media into a lazy Single, and
 * hands that to upload(). upload() runs compression on the computation scheduler and the network
 * call on the io scheduler, and delivers results on the main thread. Success posts cache and share
 * events on the main bus; observeOffline is a separate network-state stream for callers.
 */
package no.bridadex.gobi.manager.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.storage.CacheKey;
import no.bridadex.gobi.manager.upload.serial.StoryListSerializer;
import no.bridadex.gobi.manager.upload.serial.TextConverterImpl;
import no.bridadex.gobi.manager.upload.state.UploadState;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.sdk.camera2.ShareRequest;
import no.bridadex.gobi.util.encoding.Base64Encoder;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import timber.log.Timber;

/**
 * Uploads a image or video to a list of stories
 */
public class MediaUploader {
    final Observable<Boolean> connectivity;
    private final String username;
    private final String token;

    /**
     * Maps each connectivity change to true when the device should be treated as offline.
     */
    public static Observable<Boolean> observeOffline(final Context ctx) {
        return com.github.pwittchen.reactivenetwork.library.ReactiveNetwork.observeNetworkConnectivity(ctx)
                .map(new rx.functions.Func1<com.github.pwittchen.reactivenetwork.library.Connectivity, Boolean>() {
                    @Override
                    public Boolean call(final com.github.pwittchen.reactivenetwork.library.Connectivity connectivityInfo) {
                        final NetworkInfo.State state = connectivityInfo.getState();
                        // CONNECTED, CONNECTING and SUSPENDED count as online, so SUSPENDED maps
                        // to true here and to false after the negation below; every other state,
                        // such as DISCONNECTED, ends as true.
                        return state == NetworkInfo.State.CONNECTED
                                || state == NetworkInfo.State.CONNECTING
                                || state == NetworkInfo.State.SUSPENDED;
                    }
                })
                .map(new rx.functions.Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(final Boolean isConnected) {
                        return !isConnected;
                    }
                });
    }

    /**
     * The username and token are copied into every request that createBuilder starts.
     */
    public MediaUploader(final String username, final String token,
                         final Observable<Boolean> connectivity) {
        this.username = username;
        this.token = token;
        this.connectivity = connectivity;
    }

    /**
     * The completion posts hang on the returned observable, so they run on the main thread once
     * for each subscriber that receives its completion.
     */
    public Observable<UploadState> uploadImage(final List<StoryToSendTo> stories, final MetaData metaData,
                                        final Bitmap data) {
        final UploadRequestBuilder builder = createBuilder(stories, metaData);
        final ImagePreparer imagePreparer = new ImagePreparer();
        final Single<Upload2> upload = imagePreparer.compressAndBuild(builder, data);
        return upload(upload)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnCompleted(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // The story list is copied into a HashSet, so entries that are equal
                        // appear only once in the ShareRequest.
                        BusProvider.getMainBus()
                                .post(new ShareRequest(metaData, new HashSet<StoryToSendTo>(stories)));
                        BusProvider.getMainBus()
                                .post(new CacheEntry());
                    }
                });
    }

    public Observable<UploadState> uploadVideo(final List<StoryToSendTo> stories, final MetaData metaData,
                                        final VideoFile video) {

        // Same path as uploadImage, but VideoPreparer archives the file and requires a thumbnail.
        final UploadRequestBuilder builder = createBuilder(stories, metaData);
        final VideoPreparer videoPreparer = new VideoPreparer();
        final Single<Upload2> upload = videoPreparer.compressAndBuild(builder, video);
        return upload(upload)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnCompleted(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        BusProvider.getMainBus()
                                .post(new ShareRequest(metaData, new HashSet<StoryToSendTo>(stories)));
                        BusProvider.getMainBus()
                                .post(new CacheEntry());
                    }
                });
    }

    /**
     * Progress states go through the subject, not through the upload chain, and the caller
     * receives subject.asObservable(). PROCESSING, UPLOADING, the no-argument onCompleted() and errors are all
     * forwarded into that one subject.
     */
    private Observable<UploadState> upload(final Single<Upload2> uploadObservable) {
        // Serialized because PROCESSING and UPLOADING arrive from the computation thread, while
        // completion and errors arrive from the main thread.
        final rx.subjects.SerializedSubject subject = new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create());
        // The chain is subscribed right here, before the caller gets the subject, so the upload
        // starts even if nobody subscribes, and the PublishSubject drops any state emitted before
        // a subscriber attaches.
        uploadObservable
                .doOnSubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // Runs on the computation thread because subscribeOn below moves the whole
                        // subscription there, and compression runs there too.
                        subject.onNext(UploadState.PROCESSING);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.computation())
                .flatMap(new rx.functions.Func1<Upload2, Single<String>>() {
                    @Override
                    public Single<String> call(final Upload2 upload) {
                        // Emitted only after compression and building succeeded, just before the
                        // network call.
                        subject.onNext(UploadState.UPLOADING);
                        Timber.d("Beginning upload at %s - %s", System.currentTimeMillis(),
                                Thread.currentThread().getName());
                        // The HTTP call is moved to the io scheduler, and its result is handed
                        // back to computation before the hop to the main thread.
                        return upload
                                .execute()
                                .subscribeOn(rx.schedulers.Schedulers.io())
                                .observeOn(rx.schedulers.Schedulers.computation());
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        subject.onCompleted();
                        Timber.d("Bus sent on thread %s", Thread.currentThread().getName());
                        // A CacheKey is posted after every successful upload, whether or not
                        // anyone subscribed to the subject.
                        BusProvider.getMainBus()
                                .post(new CacheKey());
                    }

                    @Override
                    public void onNext(final String result) {
                        Timber.d("Uploaded %s", result);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // Failures from compression, building, the HTTP call or a non-success
                        // status all end the subject here; nothing is retried.
                        subject.onError(e);
                    }
                });
        return subject.asObservable();
    }

    /**
     * A new builder per upload, since preparers call setters on it; metadata is copied in here,
     * and the media bodies are added later by a preparer.
     */
    private UploadRequestBuilder createBuilder(final List<StoryToSendTo> stories,
                                               final MetaData metaData) {
        final Base64Encoder encoder = new Base64Encoder();
        final StoryListSerializer storyListSerializer = new StoryListSerializer(encoder);
        final TextConverterImpl textEncoder = new TextConverterImpl(encoder);

        final UploadRequestBuilder builder = new UploadRequestBuilder(storyListSerializer, textEncoder);
        builder.setStories(stories)
                .setUsername(username)
                .setToken(token)
                .setDuration(metaData.getDuration())
                .setOverlayText(metaData.getOverlayText())
                .setStickerJson(metaData.getInteractiveStickerJson())
                .setGhostMode(metaData.isGhostMode())
                .setCameraPosition(metaData.getCameraPosition());
        return builder;
    }
}
