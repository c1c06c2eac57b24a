/*
 * Carries a recorded video's file path together with its thumbnail and preview bitmaps through
 * upload and cleanup.
 */
package no.bridadex.gobi.manager.upload;

import android.graphics.Bitmap;

public class VideoFile {
	public final String path;
	public final Bitmap thumbnail;
	public final Bitmap preview;

	public VideoFile(final String path, final Bitmap thumbnail, final Bitmap preview) {
		this.path = path;
		this.thumbnail = thumbnail;
		this.preview = preview;
	}
}
