/*
 * Archives a recorded video into request bodies and fills them into an upload builder; the
 * returned Single is lazy, so archiving runs only when it is subscribed.
 */
package no.bridadex.gobi.manager.upload;

import okhttp3.RequestBody;

import no.bridadex.gobi.util.media.VideoArchiver;

import rx.Single;
import timber.log.Timber;

class VideoPreparer {
	public Single<Upload2> compressAndBuild(final UploadRequestBuilder builder,
									   final VideoFile video) {
		return Single.fromCallable(() -> compressVideo(video))
				.map(requestBodies -> buildRequest(builder, requestBodies));
	}

	private static RequestBody[] compressVideo(final VideoFile video) throws Exception {
		Timber.d("Beginning compression at %s - %s", System.currentTimeMillis(), Thread.currentThread()
				.getName());
		return new VideoArchiver().archive(video);
	}

	private static Upload2 buildRequest(final UploadRequestBuilder builder,
										final RequestBody[] requestBodies) {
		// The archiver's first body goes in through setImage, so build() sends it as
		// UploadRequest's video; the second body is the thumbnail.
		builder.setImage(requestBodies[0]);
		builder.setThumbnail(requestBodies[1]);
		// A null thumbnail fails the Single with this exception before build() runs.
		if (requestBodies[1] == null) {
			throw new NullPointerException("Thumbnail is null");
		}
		return builder.build();
	}
}
