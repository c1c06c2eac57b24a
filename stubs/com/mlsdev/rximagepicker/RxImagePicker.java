// Stand-in for RxImagePicker (com.mlsdev.rximagepicker), which is not served here. It asks Android
// for an image (ACTION_GET_CONTENT for the gallery, MediaStore.ACTION_IMAGE_CAPTURE for the camera)
// through a small headless fragment on the calling activity, and emits the Uri it gets back as an
// RxJava 2 Observable. Only what StoryPopupDialog and StorySettingsFragment call is here.
package com.mlsdev.rximagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public final class RxImagePicker {
    private final Context context;

    private RxImagePicker(Context context) {
        this.context = context;
    }

    public static RxImagePicker with(Context context) {
        return new RxImagePicker(context);
    }

    /**
     * Emits the picked image's Uri and completes; completes without a value when the user cancels.
     * The request starts on subscription, from the thread that subscribes (the main thread).
     */
    public Observable<Uri> requestImage(final Sources source) {
        return Observable.create(emitter -> {
            if (!(context instanceof FragmentActivity)) {
                emitter.onError(new IllegalStateException("The image picker needs a FragmentActivity"));
                return;
            }
            FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
            PickerFragment fragment = new PickerFragment();
            fragment.source = source;
            fragment.emitter = emitter;
            // The emitter's end or disposal takes the fragment off again.
            emitter.setCancellable(() -> fragment.remove());
            manager.beginTransaction().add(fragment, PickerFragment.TAG).commitNowAllowingStateLoss();
        });
    }

    /**
     * Headless fragment: starts the picking activity when created, hands its result on, and
     * removes itself.
     */
    public static class PickerFragment extends Fragment {
        static final String TAG = "rxImagePicker";
        static final int REQUEST_CODE = 0x1e6;

        Sources source;
        ObservableEmitter<Uri> emitter;
        private boolean removed;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated after a configuration change, it has nobody to report to.
            if (emitter == null) {
                remove();
                return;
            }
            Intent intent;
            if (source == Sources.CAMERA) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
            }
            try {
                startActivityForResult(intent, REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                // Ending the emitter removes this fragment (see requestImage).
                emitter.onError(e);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CODE || emitter == null) {
                return;
            }
            ObservableEmitter<Uri> target = emitter;
            emitter = null;
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = resultUri(data);
                    if (uri != null) {
                        target.onNext(uri);
                    }
                    target.onComplete();
                } catch (IOException e) {
                    target.onError(e);
                }
            } else {
                target.onComplete();
            }
        }

        /**
         * The gallery and most cameras return a Uri; a camera without one returns a small Bitmap
         * in the "data" extra, which is saved to the cache directory.
         */
        private Uri resultUri(Intent data) throws IOException {
            if (data == null) {
                return null;
            }
            if (data.getData() != null) {
                return data.getData();
            }
            Object extra = data.getExtras() != null ? data.getExtras().get("data") : null;
            if (!(extra instanceof Bitmap)) {
                return null;
            }
            File file = new File(getContext().getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                ((Bitmap) extra).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return Uri.fromFile(file);
        }

        /** Runs once, when the emitter ends or is disposed. */
        void remove() {
            FragmentManager manager = getFragmentManager();
            if (!removed && manager != null && !manager.isDestroyed()) {
                removed = true;
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
