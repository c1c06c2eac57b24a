package no.bridadex.gobi.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.util.List;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.gui.sticker.StickerManager;
import no.bridadex.gobi.gui.sticker.ViewStickerRenderer;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

import rx.Observable;
import timber.log.Timber;

/**
 * Stickers loader.. Render stickers onto a Bitmap and attach to the ImageView.
 */
public class StickerLoader implements StickerLoaderApi {

    private Fragment fragment;

    /**
     * Create new sticker-loader..
     * @param fragment Fragment to load to.
     */
    public StickerLoader(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Load the image into the view, including stickers.
     * @param imageView Image view to load into
     * @param imageUrl Image url to load
     * @param stickers Stickers, NULL or empty for no stickers..
     */
    @Override
    public void loadStickers(ImageView imageView, String imageUrl, List<InteractiveSticker> stickers) {

        // ALL caches both the source and the transformed result on disk.
        BitmapRequestBuilder<String, Bitmap> glideBuilder = Glide.with(fragment)
                .fromString()
                .asBitmap()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL) // Cache result and original size...
                .load(imageUrl);
        

        // Configure if it has stickers or not..
        if(stickers != null && stickers.size() > 0) {
            // Signature derived from the sticker data
            StringBuilder cacheFactor = new StringBuilder();
            // The signature is built from every sticker's data, keys and values, in list order; it
            // changes the cache key when any sticker value or the sticker order changes.
            for(InteractiveSticker sticker : stickers) {
                cacheFactor.append(sticker.getData()).append(';');
            }

            // Apply cache factor
            glideBuilder.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(cacheFactor)));

            // Apply stickers as overlay
            glideBuilder.transform(new StickerTransformation(fragment.getContext(), stickers));
        } else {
            // Without stickers, no signature or sticker transformation is applied.
            glideBuilder.centerCrop();
        }

        // Apply to view
        glideBuilder.into(imageView);
    }

    /**
     * Renders the stickers onto the loaded bitmap.
     */
    private static class StickerTransformation extends BitmapTransformation {

        WindowManager windowManager; // Attached as overlay, need this to remove it later
        FrameLayout overlay; // Sticker view container
        StickerManager stickerView = new StickerManager("");

        final Canvas canvas = new Canvas();
        final Context context;
        final List<InteractiveSticker> stickers;

        /**
         * The list is held, not copied, so later changes to it affect rendering.
         */
        public StickerTransformation(Context context, List<InteractiveSticker> stickers) {
            super(Glide.get(context).getBitmapPool());
            this.context = context;
            this.stickers = stickers;
        }

        /**
         * Must run on the main thread. Adds a full-screen window with alpha 0, not focusable or
         * touchable, so sticker views can be laid out and drawn without being seen or taking
         * input.
         */
        protected void attachOverlay(Context context) {
            // detachOverlay drops the manager, so each render gets its own
            stickerView = new StickerManager("");
            overlay = new FrameLayout(context);
            overlay.setDrawingCacheEnabled(false);
            // Add an overlay so we can draw in it
            windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Set the width and height parameters.
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            int frameFlag;

            lp.gravity = Gravity.TOP | Gravity.LEFT;
            frameFlag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    frameFlag | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

            lp.format = PixelFormat.TRANSLUCENT;
            lp.windowAnimations = 0;
            lp.alpha = 0.0f;


            windowManager.addView(overlay, lp);

            stickerView.setMode(StickerController.Mode.VIEW);
            stickerView.setRenderer(new ViewStickerRenderer(context, LayoutInflater.from(context), overlay));
        }

        /**
         * Picks a pooled bitmap of the output size, keeping the source config or ARGB_8888 when
         * the source has none.
         */
        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap bitmap;

            if (toTransform.getConfig() != null) {
                bitmap = pool.get(outWidth, outHeight, toTransform.getConfig());
            } else {
                bitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            }

            // Kaboom, render it!
            try {
                // Stickers are drawn into toTransform itself; a failure while starting the render
                // is only logged, so the image still loads.
                renderStickers(stickers, toTransform);
            } catch (Throwable t) {
                Timber.e(t, "Failed to render stickers");
            }

            final Bitmap transform = TransformationUtils.centerCrop(bitmap, toTransform, outWidth, outHeight);
            // If centerCrop did not use the pooled bitmap, it goes back to the pool, or is
            // recycled when the pool refuses it.
            if (bitmap != null && bitmap != transform && !pool.put(bitmap)) {
                bitmap.recycle();
            }

            return transform;
        }

        private void renderStickers(final List<InteractiveSticker> stickers, final Bitmap bitmap) {
            // An empty list starts no render and adds no overlay.
            if(stickers.size() > 0) {
                // Needs to run on Main-thread, since it will be attached to WindowManager View hierarchy
                Observable.fromCallable(() -> {
                    // Setup StickerView so we can render it
                    attachOverlay(context);

                    overlay.removeAllViews();
                    // Force it to always use max bitmap-size
                    overlay.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));

                    // Setup stickers
                    stickerView.attachStickers(new Image("", "", stickers));
                    // Perform layout before we use it
                    overlay.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    return null;
                }).flatMap(prepareLayout -> Observable.<Void>create(emitter -> {
                            // Always perform drawing on the Main-thread
                            final FrameLayout layout = overlay;
                            // post() returns false when the runnable cannot be queued; that is
                            // reported as an error so the overlay is still detached.
                            if (!layout.post(() -> {
                                canvas.setBitmap(bitmap);

                                canvas.save();

                                // The layout was sized to the bitmap, so this is normally 1; e.g.
                                // a bitmap 1080 px wide and a layout 540 px wide gives 2.
                                final float scale = (float) bitmap.getWidth() / layout.getWidth();
                                canvas.scale(scale, scale);
                                layout.draw(canvas);

                                canvas.restore();

                                // Done rendering
                                emitter.onCompleted();
                            })) {
                                emitter.onError(new RuntimeException("Failed to post runnable"));
                            }
                        }, rx.Emitter.BackpressureMode.LATEST)
                ).subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .observeOn(rx.schedulers.Schedulers.newThread())
                        .toBlocking().subscribe(new rx.Observer<Void>() {
                    @Override
                    public void onError(Throwable error) {
                        // Both terminal paths detach, so the overlay window is removed either way.
                        detachOverlay();
                        Timber.e(error, "Failed to render");
                    }

                    @Override
                    public void onCompleted() {
                        detachOverlay();
                    }

                    @Override
                    public void onNext(Void s) {

                    }

                });
            }
        }

        /**
         * Removal is posted to the overlay's queue, so it runs after an already posted draw.
         */
        void detachOverlay() {
            final FrameLayout current = overlay;
            if (current != null) {
                current.post(() -> {
                    windowManager.removeView(current);
                    windowManager = null;
                    overlay = null;
                    stickerView = null;
                    Timber.d("Cleanup");
                });
            }
        }


        @Override
        public String getId() {
            // Glide uses this id in cache keys; changing it makes existing transformed cache
            // entries unused.
            return "CenterCropStickerBitmapTransformation.no.bridadex.gobi.util.gui";
        }
    }

}
