/*
 * Contract for showing the image found at a URL in an ImageView.
 */
package no.bridadex.gobi.sdk.camera2;

import android.widget.ImageView;

public interface ImageLoader {

    void load(ImageView imageView, String url);
}
