package no.bridadex.gobi.manager.upload;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheKey;
import no.bridadex.gobi.manager.offline.upload2.FailedUploadStore;
import no.bridadex.gobi.manager.offline.upload2.JsonUploadCodec;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.manager.offline.upload2.UploadFileSaver;
import no.bridadex.gobi.manager.upload.state.UploadState;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.util.uploadfailure.UploadFailedBroadcaster;

import rx.Observable;
import rx.Subscriber;
import timber.log.Timber;

/**
 * Upload listener for one image. It keeps the bitmap so it can be recycled, or written to the
 * failed-uploads directory when onError(Throwable) runs.
 */
public class ImageUploadSubscriber extends Subscriber<UploadState> {
	private final List<StoryToSendTo> stories;
	private Context                   context;
	private       Bitmap            bitmap;
	private final MetaData          metaData;

	public ImageUploadSubscriber(final List<StoryToSendTo> stories, final Context context,
								 final Bitmap bitmap, final MetaData metaData) {
		this.stories = stories;
		this.context = context;
		this.bitmap = bitmap;
		this.metaData = metaData;
	}

	/**
	 * Recycles the bitmap at most once, because recycleBitmap skips null or already recycled
	 * bitmaps. It then drops the context reference.
	 */
	@Override
	public void onCompleted() {
		recycleBitmap(bitmap);
		context = null;
	}

	@Override
	public void onError(final Throwable e) {
		// bitmap and metaData must be non-null here, or logging throws.
		Timber.d("onFail: data.recycled: %b", bitmap.isRecycled());
		Timber.d("onFail() called with: data = [%s], storyNames = [%s], duration = [%s]", bitmap, stories,
				metaData.getDuration());

		// Needs context still set. Both onCompleted() and this method set it to null.
		final File failedUploadsDir = OfflineUploadQueue.getFailedUploadsDir(context.getFilesDir());
		final Observable<Object> saving = new OfflineUploadQueue(new FailedUploadStore(new JsonUploadCodec(new com.google.gson.Gson()),
				failedUploadsDir), new UploadFileSaver(failedUploadsDir)).queueImage(stories, metaData, bitmap)
				.toObservable().cache(1);
		final Bitmap savedBitmap = bitmap;
		// The no-argument onCompleted() here recycles the bitmap that queueImage was given.
		saving.subscribe(new Subscriber<Object>() {
			@Override
			public void onNext(final Object o) {

			}

			@Override
			public void onError(final Throwable throwable) {
				Timber.d(throwable, "Saving image failed");
			}

			@Override
			public void onCompleted() {
				recycleBitmap(savedBitmap);
			}
		});
		// This second subscription posts a new CacheKey to the main bus from its no-argument onCompleted().
		// Errors are ignored here because the first subscription logs them.
		saving.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Object>() {
					@Override
					public void onNext(final Object o) {

					}

					@Override
					public void onError(final Throwable throwable) {

					}

					@Override
					public void onCompleted() {
						BusProvider.getMainBus()
								.post(new CacheKey());
					}
				});
		// Uses context before it is cleared below.
		UploadFailedBroadcaster.broadcast(context);
		this.context = null;
		this.bitmap = null;
	}

	/**
	 * Every state falls into the default branch, so state values are ignored.
	 */
	@Override
	public void onNext(final UploadState uploadState) {
		switch (uploadState) {
		default:
			break;
		}
	}

	private static void recycleBitmap(final Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
