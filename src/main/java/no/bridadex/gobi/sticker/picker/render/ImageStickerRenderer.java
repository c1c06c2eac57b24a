/*
 * Loads an image sticker from its url into the fragment's ImageView through the host's Glide
 * request manager. When the bitmap arrives, it sizes the view and its parent to the bitmap, shrunk
 * to fit the screen. The fragment is dismissed as soon as the load has been started, not when it
 * finishes.
 */
package no.bridadex.gobi.sticker.picker.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import timber.log.Timber;
import no.bridadex.gobi.sticker.picker.model.StickerItem;
import no.bridadex.gobi.sticker.picker.ui.StickerCollectionFragment;

public class ImageStickerRenderer {

    public void renderImage(final StickerCollectionFragment.StickerHost stickerHost,
                            final StickerItem item,
                            final StickerCollectionFragment fragment) {

        final ImageView view = fragment.screenRatio();
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


        final Context context = fragment.getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;

        // Decodes to an ARGB_8888 bitmap and caches the source data on disk. With atMost and
        // override, the bitmap stays within 1024 by 1024 px.
        stickerHost.getRequestManager()
                .load(item.getUrl())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .atMost()
                .override(1024, 1024)
                .dontAnimate()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Scale down to fit the screen, keeping the image ratio
                        final View top = (View) view.getParent();
                        int w = resource.getWidth();
                        int h = resource.getHeight();
                        // Width is fitted first and height second, each keeping the ratio. For
                        // example, a 1000 by 500 bitmap on a 720 by 1280 screen becomes 720 by
                        // 360.
                        if (w > screenWidth) {
                            h = h * screenWidth / w;
                            w = screenWidth;
                        }
                        if (h > screenHeight) {
                            w = w * screenHeight / h;
                            h = screenHeight;
                        }
                        Timber.d("Sticker loaded: %s. W: %s, H: %s", model, w, h);

                        // The parent and the ImageView both take the fitted size, and
                        // CENTER_INSIDE keeps the bitmap within it.
                        ViewGroup.LayoutParams lp = top.getLayoutParams();
                        lp.width = w;
                        lp.height = h;
                        top.setLayoutParams(lp);
                        view.setLayoutParams(new FrameLayout.LayoutParams(w, h));
                        // Returning false lets Glide go on to set the bitmap into the view itself.
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default target
                        // behaviour.
                        return false;
                    }
                })
                .into(view);

        fragment.dismiss();
    }

}
