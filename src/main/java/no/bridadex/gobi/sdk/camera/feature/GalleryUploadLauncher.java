/*
 * Opens the gallery picker by adding a headless GalleryUploadFragment to the given FragmentManager
 * and handing it the caller's callback. That callback later receives either a PickedMedia or an
 * error. If building or committing the fragment throws, the failure is logged and passed to the
 * callback's onError when a callback is set.
 */
package no.bridadex.gobi.sdk.camera.feature;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import no.bridadex.gobi.sdk.camera.feature.gallery_upload.GalleryUploadFragment;
import timber.log.Timber;

public interface GalleryUploadLauncher {

    static void showGalleryUpload(final FragmentManager fm, OnMediaPickedCallback callback) {
        try {
            GalleryUploadFragment uploadFigure = new GalleryUploadFragment();
            uploadFigure.setOnMediaPickedCallback(callback);
            // commitNow runs the transaction synchronously, so exceptions it throws are caught
            // here and reported through the callback.
            fm.beginTransaction().add(uploadFigure, "galleryUploadFragment").commitNow();
        } catch (Exception e) {
            Timber.e(e, "Failed to load gallery upload fragment");
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Image picks fill bitmap and uri and leave filePath null; video picks fill only filePath,
     * pointing at a copy in the cache directory.
     */
    public static class PickedMedia {
        public final boolean isVideo;
        public final Bitmap bitmap;
        public final String filePath;
        public final Uri uri;

        public PickedMedia(boolean isVideo, Bitmap bitmap, String filePath, Uri uri) {
            this.isVideo = isVideo;
            this.bitmap = bitmap;
            this.filePath = filePath;
            this.uri = uri;
        }
    }

    public interface OnMediaPickedCallback {
        void onMediaPicked(PickedMedia figure);

        void onError(Throwable t);
    }
}
