/*
 * UploadTask for a VideoFile payload. MediaUploader.uploadVideo supplies the UploadState stream,
 * and a VideoUploadSubscriber built from the same stories, context, payload and metadata consumes
 * it once execute runs.
 */
package no.bridadex.gobi.manager.upload.task;

import android.content.Context;

import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.manager.upload.MediaUploader;
import no.bridadex.gobi.manager.upload.VideoFile;
import no.bridadex.gobi.manager.upload.VideoUploadSubscriber;
import no.bridadex.gobi.manager.upload.state.UploadState;
import no.bridadex.gobi.sdk.MetaData;

import rx.Observable;
import rx.Subscriber;

public class ObjectUploadTask extends UploadTask {

    private final VideoFile payload;

    public ObjectUploadTask(
            MediaUploader manager,
            Context context,
            List<StoryToSendTo> stories,
            MetaData metaData,
            VideoFile payload
    ) {
        super(manager, context, stories, metaData);
        this.payload = payload;
    }

    @Override
    protected Subscriber<UploadState> createObserver() {
        // Gets the same stories list and payload instance that the observable uses, so the
        // subscriber tracks the upload being performed.
        return new VideoUploadSubscriber(stories, context, payload, getMetaData());
    }

    @Override
    protected Observable<UploadState> createObservable(MediaUploader manager) {
        return manager.uploadVideo(stories, getMetaData(), payload);
    }
}
