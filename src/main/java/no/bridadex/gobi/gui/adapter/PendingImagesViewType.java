/*
 * Renders a pending image in the admin moderation grid and lets the admin mark it selected,
 * rejected or neither. Each cell shows the thumbnail with stickers, the owner, the age and a
 * colored ring. Its buttons first update the selection and rejection lists in
 * StorySectionController, then redraw the cell through one of three private state methods. The
 * chosen state and the 1-based selection position are stored on the row's PendingImageData, so
 * updateState can redraw the same look when the cell is rebound after scrolling or an adapter
 * change.
 */
package no.bridadex.gobi.gui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.List;
import java.util.Locale;

import no.bridadex.gobi.R;
import no.bridadex.gobi.model.IdentifiedValue;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.sticker.StickerLoaderApi;
import no.bridadex.gobi.view.ClippedFrameLayout;
import no.bridadex.gobi.view.CustomFontTextView;

public class PendingImagesViewType extends ListItemDelegate {

    private StickerLoaderApi imageLoader;
    /**
     * Owns the selected and rejected lists; every button handler reports to it before redrawing
     * the cell.
     */
    private StorySectionController controller;
    private StorySectionController.StoryActionListener listener;

    /**
     * Colors are resolved on the first bind because the constructor gets no Context; 0 means not
     * yet loaded.
     */
    private int redColor = 0;
    private int gobiColor = 0;
    private int transparentColor = 0;

    public PendingImagesViewType(StickerLoaderApi imageLoader, StorySectionController.StoryActionListener listener, StorySectionController controller) {
        super(R.layout.list_item_pending_image);
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.controller = controller;
    }

    public static PendingImageRow createRow(PendingImageData data) {
        return new PendingImageRow(R.layout.list_item_pending_image, data);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {

        int layoutId = R.layout.list_item_pending_image;

        // Layout of admin view for accepting or rejecting images

        View root = inflater.inflate(layoutId, parent, false);

        ImageView thumbnail = (ImageView) root.findViewById(R.id.imageView_list_item_verified_story);
        View videoCamera = root.findViewById(R.id.view_list_item_verified_stories_is_video);

        ImageButton acceptButton = (ImageButton) root.findViewById(R.id.button_verified_story_accept);
        CustomFontTextView pendingIndexText = (CustomFontTextView) root.findViewById(R.id.button_verified_story_accept_activated);
        ImageButton declineButton = (ImageButton) root.findViewById(R.id.button_verified_story_decline);
        ImageButton deleteButton = (ImageButton) root.findViewById(R.id.button_verified_story_delete_activated);
        CustomFontTextView timeText = (CustomFontTextView) root.findViewById(R.id.customFontTextView_item_pending_time);
        CustomFontTextView usernameText = (CustomFontTextView) root.findViewById(R.id.customFontTextView_item_image_username);
        ClippedFrameLayout progressRing = (ClippedFrameLayout) root.findViewById(R.id.view_list_item_verifired_story);

        GridLayoutManager.LayoutParams configParams = (GridLayoutManager.LayoutParams) root.getLayoutParams();

        Resources resources = parent.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        int margin = (int) (metrics.density * 8.0f);
        // Same two-column sizing as the upload cells: at density 2.0 and 1080 px width, margin is
        // 16 px and each square is 508 px.
        int size = (int) ((float) metrics.widthPixels / 2.0f - (2* margin));

        configParams.leftMargin = margin;
        configParams.bottomMargin = margin;
        configParams.width = size;
        configParams.height = size;

        root.setLayoutParams(configParams);

        PendingImageHolder holder =
            new PendingImageHolder(
                root,
                thumbnail,
                videoCamera,
                acceptButton,
                declineButton,
                deleteButton,
                pendingIndexText,
                timeText,
                progressRing,
                usernameText
            );

        return holder;
    }

    @Override
    public void bindViewHolder(final RecyclerView.ViewHolder holder, final IdentifiedValue item, final Context context) {

        final PendingImageHolder myHolder = (PendingImageHolder) holder;
        final PendingImageRow row = (PendingImageRow) item;

        // Only the red and gobi colors are checked; if either resolves to 0, all three lookups run
        // again on the next bind.
        if (redColor == 0 || gobiColor == 0) {
            redColor = context.getResources().getColor(R.color.gobicore_sexyRed);
            gobiColor = context.getResources().getColor(R.color.gobicore_supremeGobiColor);
            transparentColor = context.getResources().getColor(R.color.gobicore_transparent);
        }

        String timeAgo = ViewUtils.timeAgo(row.value.date);
        myHolder.timeText.setText(timeAgo);

        String user = row.value.owner;
        if (row.value.isVideo) {
            myHolder.videoBadge.setVisibility(View.VISIBLE);
        } else {
            myHolder.videoBadge.setVisibility(View.GONE);
        }

        // A null owner leaves the earlier text on a recycled cell. addPendingImages turns a null
        // user into an empty string, so rows built there never hit this case.
        if (user != null) {
            myHolder.usernameText.setText(user);
        }
        this.imageLoader.loadStickers(myHolder.thumbnail, row.value.url, row.value.stickers);

        myHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true marks the tap as coming from a pending image, while upload cells pass
                // false.
                PendingImagesViewType.this.listener.onStoryToggled(item, true);
            }
        });

        // The stored state is restored before the listeners are attached, because a recycled
        // holder may still show another row's state.
        updateState(row, myHolder);
        // The position number is visible only while selected. Tapping it removes the row from the
        // selected list, renumbers the rest, and returns this cell to the default look with
        // position -1.
        myHolder.pendingIndexText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.deselectItem(row);
                setRejectedState(myHolder, row);
            }
        });

        // The delete button is visible only in the rejected look. It takes the row out of the
        // rejected list and redraws it in the default state.
        myHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.unrejectItem(row);
                setRejectedState(myHolder, row);
            }
        });

        // Order matters. selectItem reads the old state to drop a rejected row from the rejected
        // list, then sets position to the row's 1-based index. setPendingState prints that
        // position and overwrites the state, so calling it first would skip the removal and show a
        // stale number such as -1.
        myHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.selectItem(row);
                setPendingState(myHolder, row);
            }
        });

        // rejectItem deselects a selected row first, so the remaining positions are renumbered,
        // then adds it to the rejected list; setAcceptedState draws the matching look.
        myHolder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.rejectItem(row);
                setAcceptedState(myHolder, row);
            }
        });

    }

    /**
     * Gobi-colored ring, position number and decline button shown, accept and delete hidden. With
     * three selected rows, the second one shows 2.
     */
    private void setPendingState(PendingImageHolder holder, PendingImageRow row) {
        holder.progressRing.setPathColor(gobiColor);
        holder.deleteButton.setVisibility(View.GONE);
        holder.acceptButton.setVisibility(View.GONE);
        holder.pendingIndexText.setVisibility(View.VISIBLE);
        holder.declineButton.setVisibility(View.VISIBLE);
        holder.pendingIndexText.setText(String.format(Locale.getDefault(), "%d", row.value.position));
        row.value.state = PendingImageData.STATE_SELECTED;
    }

    /**
     * Draws and records the rejected state: red ring, accept and delete shown, number and decline
     * hidden, position reset to -1.
     */
    private void setAcceptedState(PendingImageHolder holder, PendingImageRow row) {
        holder.progressRing.setPathColor(redColor);
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.acceptButton.setVisibility(View.VISIBLE);
        holder.pendingIndexText.setVisibility(View.GONE);
        holder.declineButton.setVisibility(View.GONE);
        row.value.position = -1;
        row.value.state = PendingImageData.STATE_REJECTED;
    }

    /**
     * Draws and records the default state: transparent ring, accept and decline shown, number and
     * delete hidden, position -1.
     */
    private void setRejectedState(PendingImageHolder holder, PendingImageRow row) {
        holder.progressRing.setPathColor(transparentColor);
        holder.deleteButton.setVisibility(View.GONE);
        holder.acceptButton.setVisibility(View.VISIBLE);
        holder.pendingIndexText.setVisibility(View.GONE);
        holder.declineButton.setVisibility(View.VISIBLE);
        row.value.position = -1;
        row.value.state = PendingImageData.STATE_DEFAULT;
    }

    /**
     * Any state other than REJECTED or SELECTED, including STATE_DEFAULT, falls through to the
     * default look.
     */
    private void updateState(PendingImageRow row, PendingImageHolder holder) {
        if (row.value.state == PendingImageData.STATE_REJECTED) {
            setAcceptedState(holder, row);
        } else if (row.value.state == PendingImageData.STATE_SELECTED) {
            setPendingState(holder, row);
        } else {
            setRejectedState(holder, row);
        }
    }

    public static class PendingImageRow extends IdentifiedValue<PendingImageData> {
        public PendingImageRow(int layoutId, PendingImageData data) {
            super(layoutId, data);
        }

        @Override
        public long getTimestamp() {
            // Serves as the adapter item id, taken from the data object's hashCode.
            return this.value.hashCode();
        }
    }

    public static class PendingImageHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View videoBadge;
        ImageButton acceptButton;
        ImageButton declineButton;
        ImageButton deleteButton;
        CustomFontTextView pendingIndexText;
        CustomFontTextView timeText;
        ClippedFrameLayout progressRing;
        CustomFontTextView usernameText;

        public PendingImageHolder(View itemView, ImageView thumbnail, View videoCamera, ImageButton acceptButton, ImageButton declineButton, ImageButton deleteButton, CustomFontTextView pendingIndexText, CustomFontTextView timeText, ClippedFrameLayout progressRing, CustomFontTextView usernameText) {
            super(itemView);

            this.thumbnail = thumbnail;
            this.videoBadge = videoCamera;
            this.acceptButton = acceptButton;
            this.declineButton = declineButton;
            this.deleteButton = deleteButton;
            this.pendingIndexText = pendingIndexText;
            this.timeText = timeText;
            this.progressRing = progressRing;
            this.usernameText = usernameText;

        }
    }

    public static class PendingImageData {
        /**
         * The state field holds one of these three values, and a new row starts at STATE_DEFAULT.
         */
        public static int STATE_DEFAULT = 0;
        public static int STATE_SELECTED = 1;
        public static int STATE_REJECTED = 2;

        public String url;
        public String name;
        public boolean isVideo;
        public List<InteractiveSticker> stickers;
        public long date;
        /**
         * addPendingImages fills this from the upload's name, and encodeKeys sends it back
         * Base64-encoded.
         */
        public String nameKey;
        public int state;
        /**
         * The row's 1-based place in the controller's selected list while selected, and -1
         * otherwise.
         */
        public int position;
        public String owner;

        public PendingImageData(String url, String name, boolean isVideo, List<InteractiveSticker> stickers, long date, String nameKey, String owner) {
            this.url = url;
            this.name = name;
            this.isVideo = isVideo;
            this.stickers = stickers;
            this.date = date;
            this.nameKey = nameKey;
            this.state = PendingImageData.STATE_DEFAULT;
            this.position = -1;
            this.owner = owner;
        }

    }


}
