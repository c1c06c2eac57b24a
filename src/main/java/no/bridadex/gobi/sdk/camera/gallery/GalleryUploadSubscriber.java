/*
 * An RxJava subscriber of module load results that opens the gallery upload picker, with the given
 * picked-media callback, only when an ErrorResult with code 5 arrives. Other results and
 * completion are ignored, and errors are only logged.
 */
package no.bridadex.gobi.sdk.camera.gallery;

import android.support.v4.app.FragmentManager;

import timber.log.Timber;

import no.bridadex.gobi.sdk.camera.feature.GalleryUploadLauncher;
import no.bridadex.gobi.sdk.camera.feature.GalleryUploadLauncher.OnMediaPickedCallback;
import no.bridadex.gobi.sdk.media.modules.ModuleLoadResult;

import rx.Subscriber;

public class GalleryUploadSubscriber extends Subscriber<ModuleLoadResult> {
    private final FragmentManager fragmentManager;
    private OnMediaPickedCallback listener;

    public GalleryUploadSubscriber(FragmentManager fragmentManager, OnMediaPickedCallback listener) {
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Timber.e(e, "Failed to open gallery upload");
    }

    @Override
    public void onNext(ModuleLoadResult moduleLoadResult) {
        if (moduleLoadResult instanceof ModuleLoadResult.ErrorResult) {
            if (((ModuleLoadResult.ErrorResult) moduleLoadResult).code == 5) {
                GalleryUploadLauncher.showGalleryUpload(this.fragmentManager, this.listener);
            }
        }
    }
}
