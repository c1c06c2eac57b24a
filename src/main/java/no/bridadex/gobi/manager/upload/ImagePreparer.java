/*
 * Encodes a bitmap as a JPEG request body and fills it into an upload builder; the returned Single
 * is lazy, so encoding runs only when it is subscribed.
 */
package no.bridadex.gobi.manager.upload;

import android.graphics.Bitmap;

import okhttp3.RequestBody;

import no.bridadex.gobi.util.media.BitmapEncoder;

import rx.Single;
import timber.log.Timber;

class ImagePreparer {
	public Single<Upload2> compressAndBuild(final UploadRequestBuilder builder,
									   final Bitmap bitmap) {
		return Single.fromCallable(() -> compressImage(bitmap))
				.map(requestBodies -> buildRequest(builder, requestBodies));
	}

	private static RequestBody compressImage(final Bitmap bitmap) throws Exception {
		Timber.d("Beginning compression at %s - %s", System.currentTimeMillis(), Thread.currentThread()
				.getName());
		return new BitmapEncoder(Bitmap.CompressFormat.JPEG).encode(bitmap)[0];
	}

	private static Upload2 buildRequest(final UploadRequestBuilder builder,
										final RequestBody requestBody) {
		// The JPEG goes in through setVideo, which build() passes on as UploadRequest's image
		// argument.
		builder.setVideo(requestBody);
		return builder.build();
	}
}
