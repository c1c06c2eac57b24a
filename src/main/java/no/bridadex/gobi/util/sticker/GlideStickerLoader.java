/*
 * Loads a URL into an ImageView with Glide, bound to the fragment's lifecycle. The image is
 * decoded as a bitmap and center-cropped, and only the transformed result is kept in the disk
 * cache.
 */
package no.bridadex.gobi.util.sticker;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import no.bridadex.gobi.sdk.camera2.ImageLoader;

public class GlideStickerLoader implements ImageLoader {

    private final Fragment fragment;

    public GlideStickerLoader(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void load(ImageView imageView, String url) {
        Glide.with(fragment)
                .fromString()
                .asBitmap()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .load(url)
                .into(imageView);
    }



}
