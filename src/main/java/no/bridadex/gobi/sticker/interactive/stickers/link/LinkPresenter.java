/*
 * Renders a link sticker as an image that shows a loader, a circular preview image or a default
 * image, following the preview states in LinkData. In interact mode a tap opens the link in a
 * custom tab. createContentView subscribes a LinkPreviewSubscriber to the preview stream on the
 * main thread. clearView cancels that subscription so no later state touches a discarded view.
 */
package no.bridadex.gobi.sticker.interactive.stickers.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.Glide;

import logging.core.Logger;
import no.bridadex.gobi.core.R;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.util.ViewUtils;

import rx.Subscriber;
import rx.Subscription;

/**
 * ViewPresenter for linked pages. Has an optional preview image to be shown
 * in the sticker view.
 */
public class LinkPresenter extends StickerController<LinkSticker> {
    /**
     * Subscription for the current view's preview updates; null before the first view is created
     * and after clearView.
     */
    private Subscription subscription;

    public LinkPresenter(LinkSticker sticker) {
        super(sticker);

        // Disable rotating and scaling for this sticker
        rotateEnabled = false;
        scaleEnabled = false;
    }

    @Override
    protected View createContentView(final Context context, LayoutInflater inflater, ViewGroup parent) {

        View view = inflater.inflate(R.layout.gobicore_sticker_interactive_link, parent, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView_stickerInteractiveLink_background);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar_stickerInteractiveLink_loader);
        final String url = getSticker().getData().getUrl();

        if (isInteractMode()) {
            // The ripple background is set before the subscriber is built below, so the
            // subscriber's saved default background includes it.
            imageView.setBackgroundDrawable(ViewUtils.withRipple(imageView.getBackground()));
            // Resolved once per view, so every tap reuses the same toolbar color.
            final int color = ResourcesCompat.getColor(context.getResources(), R.color.gobicore_darkGobiBlue, context.getTheme());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context viewContext = v.getContext();
                    android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
                    builder.setToolbarColor(color);
                    builder.setStartAnimations(viewContext, R.anim.gobicore_dialog_enter, android.R.anim.fade_out);
                    builder.setExitAnimations(viewContext, android.R.anim.fade_in, R.anim.gobicore_dialog_exit);
                    builder.enableUrlBarHiding();
                    builder.setShowTitle(true);
                    android.support.customtabs.CustomTabsIntent intent = builder.build();
                    // Intent.EXTRA_REFERRER exists only from API 22, so older versions skip the
                    // referrer built from the app's package name.
                    if (Build.VERSION.SDK_INT >= 22) {
                        intent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("2//" + viewContext.getPackageName()));
                    }
                    Uri uri = Uri.parse(url);
                    // A url written without a scheme, such as "example.com", parses with a null
                    // scheme, so http is set before launching.
                    if (uri.getScheme() == null) {
                        uri = uri.buildUpon().scheme("http").build();
                    }
                    // Uses the context passed to createContentView, which must be an Activity or
                    // this cast throws ClassCastException.
                    intent.launchUrl((Activity) context, uri);
                }
            });
        }

        // Update the preview image as the preview states arrive
        subscription = getSticker().getData().getPreviewObservable()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new LinkPreviewSubscriber(progressBar, context, imageView, isInteractMode()));
        return view;
    }

    @Override
    public void clearView() {
        super.clearView();
        // Unsubscribing stops later onNext calls from updating the old views. The null check
        // covers clearView running before any view was created.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Applies each preview state to the given views, keeping the image view's original background
     * and image so that failed or unknown states can restore them.
     */
    public static class LinkPreviewSubscriber extends Subscriber<LinkData.LinkPreview> {
        final ProgressBar progressBar;
        final Context context;
        final ImageView imageView;
        final boolean tinted;
        final Drawable defaultBackground;
        final Drawable defaultDrawable;

        public LinkPreviewSubscriber(ProgressBar progressBar, Context context, ImageView imageView,
                                     boolean tinted) {
            this.progressBar = progressBar;
            this.context = context;
            this.imageView = imageView;
            this.tinted = tinted;
            // Captured at construction, before any preview replaces them, so these are the values
            // to restore.
            this.defaultBackground = imageView.getBackground();
            this.defaultDrawable = imageView.getDrawable();
        }

        @Override
        public void onCompleted() { }

        @Override
        public void onError(Throwable t) {
            // Errors are only logged; the views keep whatever the last state set.
            Logger.e(t, "Failed to get url for link sticker");
        }

        @Override
        public void onNext(LinkData.LinkPreview linkPreview) {
            // Status 0 shows the loader, status 1 loads the preview url, anything else restores the defaults
            switch (linkPreview.getStatus()) {
                case 1:
                    Glide
                            .with(context)
                            .load(linkPreview.getPreviewUrl())
                            .asBitmap()
                            .dontAnimate()
                            .centerCrop()
                            .listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target,
                                                 boolean isFromMemoryCache, boolean isFirstResource) {

                                    // Returning true below tells Glide the resource was handled,
                                    // so the target doesn't set the bitmap itself. This listener
                                    // shows the bitmap instead as a circular drawable.
                                    progressBar.setVisibility(View.INVISIBLE);
                                    android.support.v4.graphics.drawable.RoundedBitmapDrawable drawable =
                                            android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                                    drawable.setAntiAlias(true);
                                    drawable.setCircular(true);
                                    Drawable displayed = tinted ? ViewUtils.withRipple(drawable) : drawable;
                                    // The background is cleared so the default background doesn't
                                    // show around the circular image.
                                    imageView.setBackgroundDrawable(null);
                                    imageView.setImageDrawable(displayed);
                                    return true;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target,
                                                 boolean isFirstResource) {
                                    // Returning true keeps Glide from applying its own failure
                                    // handling to the target; the saved defaults are restored
                                    // instead.
                                    progressBar.setVisibility(View.INVISIBLE);
                                    imageView.setBackgroundDrawable(defaultBackground);
                                    imageView.setImageDrawable(defaultDrawable);
                                    return true;
                                }
                            })
                            .into(imageView);

                    break;
                case 0:
                    // Status 0 only shows the loader and leaves the image as it is until a later
                    // state arrives.
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    progressBar.setVisibility(View.INVISIBLE);
                    imageView.setImageDrawable(defaultDrawable);
                    imageView.setBackgroundDrawable(defaultBackground);
                    break;
            }
        }
    }
}
