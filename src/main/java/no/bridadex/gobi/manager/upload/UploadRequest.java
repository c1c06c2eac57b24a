/*
 * Holds the already converted fields of one multipart upload and sends them through the shared API
 * service when execute() is called. The constructor rejects missing required fields, and execute()
 * maps the server reply either to the returned image address or to an error.
 */
package no.bridadex.gobi.manager.upload;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.model.PhotoUploadResult;

import okhttp3.RequestBody;

import rx.Single;

class UploadRequest implements Upload2 {
	private final String      username;
	private final String      token;
	private final RequestBody video;
	private final RequestBody image;
	private final RequestBody thumbnail;

	private final String duration;

	private final String stories;

	private final String stickerJson;

	private final int    ghostMode;
	private final int cameraPosition;
	private final String overlayText;

	public UploadRequest(final String username, final String token, final RequestBody image,
						 final RequestBody video, final RequestBody thumbnail, final String duration,
						 final String stories, final String stickerJson, final int ghostMode,
						 final int cameraPosition, final String overlayText) {
		// Duration, stories, token and username are required; thumbnail, sticker JSON and overlay
		// text may be null.
		if (duration == null) {
			throw new IllegalArgumentException("Duration can not be null");
		}
		// At least one media body must be present; either one alone is accepted.
		if (image == null && video == null) {
			throw new IllegalArgumentException("both image and video can not be null");
		}
		if (stories == null) {
			throw new IllegalArgumentException("Story list can not be null");
		}
		if (token == null) {
			throw new IllegalArgumentException("Token can not be null");
		}
		if (username == null) {
			throw new IllegalArgumentException("Username can not be null");
		}

		this.username = username;
		this.token = token;
		this.video = video;
		this.image = image;
		this.thumbnail = thumbnail;
		this.duration = duration;
		this.stories = stories;
		this.stickerJson = stickerJson;
		this.ghostMode = ghostMode;
		this.cameraPosition = cameraPosition;
		this.overlayText = overlayText;
	}

	@Override
	public Single<String> execute() {
		// toSingle turns a reply stream that is empty or has more than one item into an error.
		return ApiClient.getService()
				.uploadImage(username, token, image, video, thumbnail, duration, stories,
						stickerJson, ghostMode, cameraPosition, overlayText)
				.map(result -> toImageUrl(result))
				.toSingle();
	}

	private static String toImageUrl(PhotoUploadResult result) {
		// Only the exact status "success" passes; any other value, including null, throws, and the
		// map turns that into an onError of the Single.
		if (!"success".equals(result.getStatus())) {
			throw new RuntimeException("Status was not success: " + result.getStatus());
		}
		return result.getImage();
	}
}
