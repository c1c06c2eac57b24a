/*
 * UploadTask for an in-memory Bitmap. It asks MediaUploader.uploadImage for the stream of
 * UploadState values and subscribes an ImageUploadSubscriber built from the same stories, context,
 * bitmap and metadata, so both sides refer to a single upload.
 */
package no.bridadex.gobi.manager.upload.task;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.manager.upload.ImageUploadSubscriber;
import no.bridadex.gobi.manager.upload.MediaUploader;
import no.bridadex.gobi.manager.upload.state.UploadState;
import no.bridadex.gobi.sdk.MetaData;

import rx.Observable;
import rx.Subscriber;

public class BitmapUploadTask extends UploadTask {

    private final Bitmap bitmap;

    public BitmapUploadTask(
            MediaUploader manager,
            Context context,
            List<StoryToSendTo> stories,
            MetaData metaData,
            Bitmap bitmap
    ) {
        super(manager, context, stories, metaData);
        this.bitmap = bitmap;
    }

    @Override
    protected Subscriber<UploadState> createObserver() {
        return new ImageUploadSubscriber(stories, context, bitmap, getMetaData());
    }

    @Override
    protected Observable<UploadState> createObservable(MediaUploader manager) {
        // execute calls this before createObserver, with the manager that was passed in at
        // construction.
        return manager.uploadImage(stories, getMetaData(), bitmap);
    }
}
