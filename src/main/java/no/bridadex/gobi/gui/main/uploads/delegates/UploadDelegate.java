/*
 * Creates and binds the rows for single uploads and turns touches on them into UploadActions
 * calls. createViewHolder inflates the row, looks up its child views once and, when actions were
 * given, attaches one UploadClickHandler for both tap and long press; bindViewHolder hands each
 * UploadData to UploadViewHolder.bindItem, which sets texts, image, overlay and grayscale state. A
 * tap on a non-pending upload calls onUploadClicked, while a long press on a pending one calls
 * onUploadLongPressed with three callbacks that update the row as a retry starts, succeeds or
 * fails. The grayscale filter is shared by every holder, the retry animation by every holder of
 * one delegate.
 */
package no.bridadex.gobi.gui.main.uploads.delegates;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.main.uploads.ListItem;
import no.bridadex.gobi.gui.main.uploads.UploadsAdapter;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.sticker.StickerLoaderApi;

import rx.Subscription;

import timber.log.Timber;

public class UploadDelegate extends UploadsAdapter.ViewTypeDelegate {

    // shared static Grayscale filter
    private static ColorMatrixColorFilter grayscaleFilter = null;

    private final StickerLoaderApi imageLoader;
    private final UploadActions actions;
    /**
     * Loaded on the first createViewHolder call and reused for all rows this delegate creates,
     * since the click handlers start it on their icons.
     */
    private Animation retryAnimation;

    public UploadDelegate(StickerLoaderApi imageLoader, UploadActions actions) {
        super(R.layout.list_item_my_uploads);

        this.imageLoader = imageLoader;
        this.actions = actions;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(getViewType(), parent, false);

        if (retryAnimation == null) {
            retryAnimation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.gobi_retry_upload);
        }

        // get views
        final ImageView imageView = view.findViewById(R.id.imageView_list_item_my_uploads);
        final TextView storyView = view.findViewById(R.id.textView_list_item_my_uploads_story);
        final ImageView retryIcon = view.findViewById(R.id.retry_list_item_my_uploads);
        final TextView retryTextView = view.findViewById(R.id.textView_list_item_my_uploads_retry);
        final View pendingOverlay = view.findViewById(R.id.my_uploads_pendingOverlay);
        final TextView viewsView = view.findViewById(R.id.textView_list_item_my_uploads_views);
        final TextView timerView = view.findViewById(R.id.textView_list_item_my_uploads_timer);

        // final view holder
        UploadViewHolder viewHolder = new UploadViewHolder(view, imageView, storyView, viewsView, pendingOverlay, timerView, retryIcon, retryTextView);

        // Without actions rows get no listeners, so taps and long presses do nothing.
        if (actions != null) {
            // prepare clickHandler
            UploadClickHandler clickHandler = new UploadClickHandler(viewHolder, getAdapter(), actions);
            // getAdapter() is set by registerDelegate, so the delegate must be registered before
            // any holder is created; the handler reads rows from that adapter at click time.
            viewHolder.itemView.setOnClickListener(clickHandler);
            viewHolder.itemView.setLongClickable(true);
            viewHolder.itemView.setOnLongClickListener(clickHandler);
        }

        return viewHolder; // bind new ViewHolder to view with its children views
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ListItem listItem, Context context) {
        // The casts rely on the adapter pairing this view type only with UploadListItem rows and
        // UploadViewHolder holders.
        UploadViewHolder mHolder = (UploadViewHolder) holder;
        UploadListItem item = (UploadListItem) listItem;

        mHolder.bindItem(context, item.value, imageLoader);
    }

    public static ListItem createUploadItem(UploadData upload) {
        return new UploadListItem(R.layout.list_item_my_uploads, upload);
    }

    private static class UploadListItem extends ListItem<UploadData> {

        public UploadListItem(int viewType, UploadData value) {
            super(viewType, value);
        }

        @Override
        public long getItemId() {
            // Combines caption and title in int arithmetic, overflow allowed, before widening to
            // long: caption "a" (hash 97) and title "b" (hash 98) give 97 * 31 + 98 = 3105.
            // Uploads with the same caption and title share an id, and both strings must be
            // non-null.
            return value.caption.hashCode() * 31 + value.title.hashCode();
        }
    }

    /**
     * ViewHolder with converted access to certain fields
     */
    private static class UploadViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final TextView storyView;
        private final TextView viewsView;
        private final ImageView retryIcon;
        private final TextView retryTextView;
        private final View pendingOverlay;
        private final TextView timerView;
        /**
         * The layout's own retry label text, read in the constructor so setGrayscale can restore
         * it after markUploaded replaced it.
         */
        private final CharSequence retryText;

        private Subscription imageSubscription;

        public UploadViewHolder(View itemView, ImageView imageView, TextView storyView, TextView viewsView, View pendingOverlay, TextView timerView, ImageView retryIcon, TextView retryTextView) {
            super(itemView);

            this.imageView = imageView;
            this.storyView = storyView;
            this.viewsView = viewsView;
            this.retryIcon = retryIcon;
            this.retryTextView = retryTextView;
            this.retryText = retryTextView.getText();
            this.pendingOverlay = pendingOverlay;
            this.timerView = timerView;
        }

        private void bindItem(final Context c, final UploadData item, StickerLoaderApi loaderApi) {
            // set texts
            storyView.setText(item.title);

            if (imageSubscription != null && !imageSubscription.isUnsubscribed()) {
                imageSubscription.unsubscribe();
            }

            // The StickerLoaderApi gets the image view, the image URL and the sticker list for
            // this upload.
            loaderApi.loadStickers(imageView, item.imageUrl, item.stickers);

            // Pending uploads are drawn in grayscale with the retry hint; the call also clears
            // state left by a long press on this holder's earlier item.
            setGrayscale(item.isPending);

            if (item.isDeleted) {
                Timber.d("getView: image '%s | %s' is deleted", item.caption, item.title);
            }

            timerView.setText(ViewUtils.timeAgo(item.durationMs));

            // Rows still uploading or pending show neither the sortOrder text nor the timer; other
            // rows show both.
            if (item.isUploading || item.isPending) {
                viewsView.setVisibility(View.GONE);
                timerView.setVisibility(View.GONE);

            } else {
                viewsView.setText(String.valueOf(item.sortOrder));
                viewsView.setVisibility(View.VISIBLE);
                timerView.setVisibility(View.VISIBLE);
            }

            // The overlay follows isUploading alone, so a pending row that is not uploading stays
            // grayscale without it.
            if (item.isUploading) {
                pendingOverlay.setVisibility(View.VISIBLE);
            } else {
                pendingOverlay.setVisibility(View.GONE);
            }
        }

        private void setGrayscale(final boolean grayscale) {
            // Runs on every bind because a recycled holder may still carry the retry animation or
            // the uploaded text set by the long-press callbacks.
            retryIcon.clearAnimation();
            retryTextView.setText(retryText);
            if (grayscale) {
                if (grayscaleFilter == null) {
                    ColorMatrix cm = new ColorMatrix();
                    // Saturation 0 removes all color; the filter is built once and kept in the
                    // static field for every later grayscale row.
                    cm.setSaturation(0);
                    grayscaleFilter = new ColorMatrixColorFilter(cm);
                }
                imageView.setColorFilter(grayscaleFilter);
                retryIcon.setVisibility(View.VISIBLE);
                retryTextView.setVisibility(View.VISIBLE);

            } else {
                imageView.clearColorFilter();
                retryIcon.setVisibility(View.GONE);
                retryTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles click and long press click events for a {@link UploadViewHolder}.
     */
    private class UploadClickHandler implements View.OnClickListener, View.OnLongClickListener {

        final UploadViewHolder viewHolder;
        private final UploadsAdapter adapter;
        private final UploadActions actions;

        public UploadClickHandler(UploadViewHolder holder, UploadsAdapter adapter, UploadActions actions) {
            viewHolder = holder;
            this.adapter = adapter;
            this.actions = actions;
        }

        @Override
        public void onClick(View v) {
            // -1 means the holder has no adapter position, for example while it is being removed,
            // so the event is ignored.
            int position = viewHolder.getAdapterPosition();
            if (position != -1) {
                try {
                    UploadDelegate.UploadData value = (UploadDelegate.UploadData) adapter.getItem(position).value;

                    // Pending uploads are not opened by a tap; they react only to a long press.
                    if (!value.isPending) {
                        actions.onUploadClicked(value);
                    }

                } catch (ClassCastException cce) {
                    // A row under this view type whose value is not UploadData is logged instead
                    // of crashing.
                    Timber.e(cce, "Failed to cast %s for ViewHolder %s",
                            adapter.getItem(position).value, viewHolder.getClass().getName());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = viewHolder.getAdapterPosition();
            if (position != -1) {
                try {
                    UploadDelegate.UploadData value = (UploadDelegate.UploadData) adapter.getItem(position).value;

                    // Only pending uploads start a retry; the three callbacks change this holder's
                    // views, so the UploadActions implementer must run them on the main thread as
                    // the retry starts, succeeds or fails.
                    if (value.isPending) {
                        Runnable startRetry = new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.retryTextView.setVisibility(View.GONE);
                                viewHolder.retryIcon.startAnimation(retryAnimation);
                            }
                        };

                        Runnable markUploaded = new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the filter shows the image in color again, and the
                                // label keeps the uploaded text until the holder is next bound.
                                viewHolder.imageView.setColorFilter(null);

                                viewHolder.retryTextView.setText(R.string.list_item_my_uploads_upload_uploaded);
                                viewHolder.retryTextView.setVisibility(View.VISIBLE);
                                viewHolder.retryIcon.clearAnimation();
                                viewHolder.retryIcon.setVisibility(View.GONE);
                            }
                        };

                        Runnable stopRetry = new Runnable() {
                            @Override
                            public void run() {
                                // On failure the retry label comes back and the icon stays visible
                                // but stops animating; the item is still pending, so another long
                                // press retries again.
                                viewHolder.retryTextView.setVisibility(View.VISIBLE);
                                viewHolder.retryIcon.clearAnimation();
                            }
                        };

                        actions.onUploadLongPressed(value, startRetry, markUploaded, stopRetry);
                    }

                } catch (ClassCastException cce) {
                    Timber.e(cce, "Failed to cast %s for ViewHolder %s",
                            adapter.getItem(position).value, viewHolder.getClass().getName());
                }
            }

            // Returning false reports the long press as not consumed.
            return false;
        }
    }

    /**
     * Interactions with Adapter's item
     */
    public interface UploadActions {

        /**
         * Called for a tap on a row whose upload is not pending.
         */
        void onUploadClicked(UploadData upload);

        /**
         * Called for a long press on a pending row; the runnables are the startRetry, markUploaded
         * and stopRetry callbacks built in UploadClickHandler, in that order.
         */
        void onUploadLongPressed(UploadData upload, Runnable uploadStarted, Runnable uploadFinished, Runnable uploadFailed);
    }

    /**
     * Models model for all uploads list object
     */
    public final static class UploadData {
        public final int localId;
        public final String title;
        public final float progress;
        public final String caption;
        public final String imageUrl;
        public final long durationMs;
        public final boolean isFlagged;
        public final boolean isPending;
        public final boolean isUploading;
        public final boolean isDeleted;
        public final int sortOrder;
        public final List<InteractiveSticker> stickers;

        /**
         * Slot for callers to attach their own object to an upload; nothing in this delegate reads
         * it.
         */
        Object tag;

        /**
         * durationMs is the last argument, after sortOrder and stickers, although it is declared
         * earlier among the fields.
         */
        public UploadData(int localId, String title, float progress, String caption, String imageUrl, boolean isFlagged, boolean isPending, boolean isUploading, boolean isDeleted, int sortOrder, List<InteractiveSticker> stickers, long durationMs) {
            this.localId = localId;
            this.title = title;
            this.progress = progress;
            this.caption = caption;
            this.imageUrl = imageUrl;
            this.isFlagged = isFlagged;
            this.isPending = isPending;
            this.isUploading = isUploading;
            this.isDeleted = isDeleted;
            this.stickers = stickers;
            this.sortOrder = sortOrder;
            this.durationMs = durationMs;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(final Object tag) {
            this.tag = tag;
        }
    }
}
