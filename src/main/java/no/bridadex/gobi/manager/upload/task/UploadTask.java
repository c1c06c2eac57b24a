/*
 * Base class for one media upload. Subclasses supply the Observable of UploadState from
 * MediaUploader and the Subscriber that reacts to it, and execute wires the two together. The
 * fields are set once in the constructor and are shared by both factory methods.
 */
package no.bridadex.gobi.manager.upload.task;

import android.content.Context;

import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.manager.upload.MediaUploader;
import no.bridadex.gobi.manager.upload.state.UploadState;
import no.bridadex.gobi.sdk.MetaData;

import rx.Observable;
import rx.Subscriber;

public abstract class UploadTask {

    private final MediaUploader manager;
    private final MetaData metaData;
    protected final Context context;
    protected final List<StoryToSendTo> stories;

    public UploadTask(
            MediaUploader manager,
            Context context,
            List<StoryToSendTo> stories,
            MetaData metaData
    ) {
        this.metaData = metaData;
        this.manager = manager;
        this.context = context;
        this.stories = stories;
    }

    protected MetaData getMetaData() {
        return metaData;
    }

    protected abstract Observable<UploadState> createObservable(MediaUploader manager);

    protected abstract Subscriber<UploadState> createObserver();

    public void execute() {
        // The observable is built before the observer, and both are created anew on each execute
        // call.
        Observable<UploadState> observable = createObservable(manager);
        Subscriber<UploadState> observer = createObserver();

        // observeOn moves the subscriber's callbacks onto an io thread, while where the upload
        // work runs depends on the observable that MediaUploader returns.
        observable
                .observeOn(rx.schedulers.Schedulers.io())
                .subscribe(observer);
    }
}
