/*
 * Handles the end of one video upload. Success frees the thumbnail and deletes the local file.
 * Failure saves the video through an offline queue, posts a CacheKey once saving completes, and
 * broadcasts the failure. Both terminal paths drop the context, so one instance serves one upload.
 */
package no.bridadex.gobi.manager.upload;

import android.content.Context;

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
 * Upload listener for one video. On onError(Throwable), the video is queued in the failed-uploads
 * directory. The no-argument onCompleted() recycles the thumbnail and deletes the local file.
 */
public class VideoUploadSubscriber extends Subscriber<UploadState> {
	private final List<StoryToSendTo> stories;
	/**
	 * Set to null after either terminal event; onError needs it still set.
	 */
	private Context                   context;
	private       VideoFile           video;
	private final MetaData            metaData;

	public VideoUploadSubscriber(final List<StoryToSendTo> stories, final Context context,
								 final VideoFile video, final MetaData metaData) {
		this.stories = stories;
		this.context = context;
		this.video = video;
		this.metaData = metaData;
	}

	@Override
	public void onCompleted() {
		recycleVideo(video);
		context = null;
	}

	@Override
	public void onError(final Throwable e) {
		Timber.e(e, "Failed to upload video %s. Saving to failed uploads", video.path);
		// The failed-uploads directory is derived from the app's internal files directory, which
		// the context provides.
		final File failedUploadsDir = OfflineUploadQueue.getFailedUploadsDir(context.getFilesDir());
		// cache(1) makes the queue run once and replay its result, so the two subscriptions below
		// share one save instead of queueing the video twice.
		final Observable<Object> saving = new OfflineUploadQueue(new FailedUploadStore(new JsonUploadCodec(new com.google.gson.Gson()),
				failedUploadsDir), new UploadFileSaver(failedUploadsDir)).queueVideo(stories, metaData, video)
				.toObservable().cache(1);
		// Captured because the field is cleared at the end of this method, while the save may
		// still be running.
		final VideoFile savedVideo = video;
		// The no-argument onCompleted() here recycles the thumbnail and deletes the video file that
		// queueVideo was given.
		saving.subscribe(new Subscriber<Object>() {
			@Override
			public void onNext(final Object o) {

			}

			@Override
			public void onError(final Throwable throwable) {
				// Save errors are only logged, and in that case the thumbnail and the file are
				// kept.
				Timber.d(throwable, "Saving video failed");
			}

			@Override
			public void onCompleted() {
				recycleVideo(savedVideo);
			}
		});
		// Posts a CacheKey on the main thread once the save completes; save errors are left to the
		// first subscription to log.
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

		UploadFailedBroadcaster.broadcast(context);
		context = null;
		video = null;
	}

	@Override
	public void onNext(final UploadState uploadState) {
		// Progress states arrive here but are not acted on.
		switch (uploadState) {
		default:
			break;
		}
	}

	/**
	 * Null-safe: it skips a missing video, an already recycled thumbnail, and a path that is not
	 * an existing regular file; a failed delete is logged, not thrown.
	 */
	private static void recycleVideo(final VideoFile video) {
		if (video == null) {
			return;
		}

		if (video.thumbnail != null && !video.thumbnail.isRecycled()) {
			video.thumbnail.recycle();
		}

		final File videoFile = new File(video.path);
		if (videoFile.exists() && videoFile.isFile()) {
			if (!videoFile.delete()) {
				Timber.w("onComplete: failed to delete file %s", video.path);
			}
		}
	}
}
