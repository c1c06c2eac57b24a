package no.bridadex.gobi.sdk.camera.feature.gallery_upload;

import android.content.Intent;

/**
 * Opens the system picker for one image or video; the pick comes back to the fragment's
 * onActivityResult under request code 136.
 */
public class GalleryLoadTask {

    public interface ActivityStarter {
        void startActivityForResult(Intent intent, int requestCode);
    }

    private final ActivityStarter starter;

    public GalleryLoadTask(ActivityStarter starter) {
        this.starter = starter;
    }

    public void launch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        starter.startActivityForResult(intent, 136);
    }
}
