/*
 * Headless fragment that runs one gallery pick. On attach it checks read-storage permission,
 * asking for it if needed, and then hands startActivityForResult to GalleryLoadTask; the result
 * comes back in onActivityResult. Videos are copied to a cache file, and images are decoded and
 * rotated by their stored orientation, both on the io scheduler. Each result is zipped with the
 * first true from visibilitySubject, so it reaches the callback on the main thread only while the
 * fragment is resumed. A cancelled pick, a denied permission and a load failure all go to the
 * callback's onError.
 */
package no.bridadex.gobi.sdk.camera.feature.gallery_upload;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;

import java.io.File;

import no.bridadex.gobi.sdk.camera.feature.GalleryUploadLauncher;
import no.bridadex.gobi.sdk.camera.feature.GalleryUploadLauncher.PickedMedia;
import no.bridadex.gobi.sdk.camera.util.BitmapRotator;
import rx.functions.Func2;
import rx.subjects.Subject;
import rx.Single;
import timber.log.Timber;

public class GalleryUploadFragment extends Fragment {

    /**
     * Starts false. onResume pushes true, onPause pushes false, and onDetach ends the stream. Picked media waits here
     * until a true arrives.
     */
    private final Subject<Boolean, Boolean> visibilitySubject = rx.subjects.BehaviorSubject.create(false);

    /**
     * Set by showGalleryUpload before the commit; every use checks for null because it may never
     * be set.
     */
    private GalleryUploadLauncher.OnMediaPickedCallback mediaPickedCallback;

    public void setOnMediaPickedCallback(GalleryUploadLauncher.OnMediaPickedCallback callback) {
        this.mediaPickedCallback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Request code 123 is matched again in onRequestPermissionsResult; when the permission is
        // already held, the pick starts at once.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        } else {
            new GalleryLoadTask(this::startActivityForResult)
                    .launch();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as a denial and is reported as an error.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new GalleryLoadTask(this::startActivityForResult)
                    .launch();
        } else {
            if (mediaPickedCallback != null) {
                mediaPickedCallback.onError(new RuntimeException("Missing permission " + Manifest.permission.READ_EXTERNAL_STORAGE));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Timber.d("Activity result (%s): intent=%s", requestCode, intent);

        // A cancelled pick is reported, so the camera is switched back on.
        if (resultCode == android.app.Activity.RESULT_CANCELED && (requestCode == 136 || requestCode == 135) && mediaPickedCallback != null) {
            mediaPickedCallback.onError(new RuntimeException("Gallery pick cancelled"));
        }
        // Only an OK result for request code 135 or 136 goes on; anything else returns here,
        // including a cancel that was just reported.
        if (resultCode != android.app.Activity.RESULT_OK
                || !(requestCode == 136 || requestCode == 135)) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        Uri uri = intent.getData();
        // A result without data is dropped, so the callback hears nothing for that pick.
        if (uri == null) {
            return;
        }

        Timber.i("Loaded using REQUEST_OPEN_DOCUMENT: type=\"%s\" - uri=\"%s\" - path=\"%s\"",
                intent.getType(), intent.getData().toString(), intent.getData().getPath());

        MediaUtils.queryMetadata(getContext(), uri);
        boolean isVideo = MediaUtils.isVideoUri(getContext(), uri);
        Timber.d("Is video: %s", isVideo);

        // Both loaders only build a Single, and no work starts until the subscribe below. The zip
        // emits once the load has finished and a true visibility value has arrived. If onDetach
        // completes the subject before any true, first() fails and onLoadError is called.
        Single<PickedMedia> loadMediaTask = isVideo
                ? loadVideo(uri, getContext().getApplicationContext())
                : loadImage(uri, getContext().getApplicationContext());

        // Wait until the fragment is visible before delivering the loaded media
        loadMediaTask.zipWith(
                visibilitySubject
                        .filter(visible -> visible)
                        .first()
                        .toSingle(),
                (Func2<PickedMedia, Boolean, PickedMedia>) (pickedMedia, visible) -> pickedMedia)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::deliverMedia, e -> onLoadError(uri, e));
    }

    private void onLoadError(Uri uri, Throwable error) {
        Timber.e(error, "Failed to load file \"%s\"", uri);
        if (mediaPickedCallback != null) {
            mediaPickedCallback.onError(error);
        }
    }

    protected Single<PickedMedia> loadImage(Uri imageUri, Context context) {
        return Single.fromCallable(() -> decodeImage(context, imageUri));
    }

    /**
     * The ORIENTATION column is read first, and orientation stays -1 when the cursor has no row.
     * Only a positive value rotates: 90 goes to BitmapRotator.rotate, while 0 and -1 keep the
     * decoded bitmap. Any failure, a null cursor included, is rethrown wrapped together with the
     * uri.
     */
    static private PickedMedia decodeImage(Context context, Uri imageUri) throws Exception {
        try {
            long loadFileStart = System.currentTimeMillis();

            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
            int orientation = -1;
            try {
                int orientationColumnIndex = 0;
                String[] imageColumns = {MediaStore.Images.Media.ORIENTATION};
                orientationColumnIndex = cur.getColumnIndexOrThrow(imageColumns[0]);
                if (cur.moveToFirst()) {
                    orientation = cur.getInt(orientationColumnIndex);
                }
            } finally {
                cur.close();
            }

            Bitmap original = MediaUtils.decodeBitmap(context, imageUri);

            Bitmap rotated = original;
            if (orientation > 0) {
                rotated = BitmapRotator.rotate(original, orientation);
            }

            long duration = System.currentTimeMillis() - loadFileStart;

            Timber.e("Converting time " + duration);
            return new PickedMedia(false, rotated, null, imageUri);
        } catch (Exception e) {
            throw new RuntimeException("Unable to load bitmap for editing (" + imageUri.toString() + ")", e);
        }
    }

    protected Single<PickedMedia> loadVideo(Uri videoUri, Context context) {
        return Single.fromCallable(() -> copyVideoToCache(context, videoUri));
    }

    /**
     * A video pick is copied into the app cache and reported by path, with bitmap and uri left
     * null.
     */
    private static PickedMedia copyVideoToCache(Context context, Uri videoUri) throws Exception {
        try {
            File copyFile = MediaUtils.copyToTempFile(context, videoUri);
            return new PickedMedia(true, null, copyFile.getPath(), null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to copy file", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets a waiting pick through the zip. BehaviorSubject replays its latest value, so a load
        // that finishes after resume meets true at once.
        visibilitySubject.onNext(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        visibilitySubject.onNext(false);
    }

    protected void deliverMedia(PickedMedia figure) {
        // A null figure is never passed on to the callback.
        if (mediaPickedCallback != null && figure != null) {
            mediaPickedCallback.onMediaPicked(figure);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Completing the subject makes a pick that is still waiting fail through onLoadError
        // instead of waiting forever.
        visibilitySubject.onCompleted();
    }
}
