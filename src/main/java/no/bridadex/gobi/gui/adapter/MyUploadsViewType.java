/*
 * Renders a grid cell for a published upload: a square thumbnail with its stickers and a video
 * badge, sized for a two-column grid. StorySectionController builds MyUploadRow values through
 * createRow and hands them to StoryAdapter. The adapter calls createViewHolder once per new cell
 * and bindViewHolder each time a row is shown in it. MyUploadData is the plain payload each row
 * carries, and a tap on a cell goes to the shared StoryActionListener with the flag false.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.sticker.StickerManager;
import no.bridadex.gobi.gui.sticker.StickerPresenter;
import no.bridadex.gobi.gui.sticker.ViewStickerRenderer;
import no.bridadex.gobi.model.IdentifiedValue;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;
import no.bridadex.gobi.util.sticker.StickerLoaderApi;
import no.bridadex.gobi.view.CustomFontTextView;

public class MyUploadsViewType extends ListItemDelegate {

    private StickerLoaderApi imageLoader;
    private StorySectionController.StoryActionListener listener;

    public MyUploadsViewType(StickerLoaderApi imageLoader, StorySectionController.StoryActionListener listener) {
        // StoryAdapter registers delegates under getLayoutId() and looks them up by each row's
        // getId(), and createRow uses this same layout resource as the row id.
        super(R.layout.list_item_my_uploads_old);

        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    /**
     * The layout resource doubles as the row id, so StoryAdapter routes these rows back to this
     * delegate.
     */
    public static MyUploadRow createRow(MyUploadData data) {
        return new MyUploadRow(R.layout.list_item_my_uploads_old, data);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater) {

        // Layout for uploaded images in admin view

        int layoutId = R.layout.list_item_my_uploads_old;

        View root = inflater.inflate(layoutId, parent, false);

        CustomFontTextView views = (CustomFontTextView) root.findViewById(R.id.customFontTextView_item_owned_story_image_views);
        ImageView imageThumbnail = (ImageView) root.findViewById(R.id.imageView_list_item_my_uploads);

        View videoCamera = root.findViewById(R.id.view_list_item_my_uplaods_is_video);
        FrameLayout stickerContainer = (FrameLayout) root.findViewById(R.id.frameLayout_listItemMyUploads_stickerContainer);

        CustomFontTextView usernameText = (CustomFontTextView) root.findViewById(R.id.customFontTextView_item_owned_story_image_username);
        CustomFontTextView timeText = (CustomFontTextView) root.findViewById(R.id.customFontTextView_item_owned_story_image_time);

        // Each holder gets its own sticker manager in VIEW mode, drawing into that cell's sticker
        // container.
        StickerManager stickerHolder = new StickerManager("");
        stickerHolder.setMode(StickerController.Mode.VIEW);
        stickerHolder.setRenderer(new ViewStickerRenderer(parent.getContext(), inflater, stickerContainer));
        // square item sized to half the screen width, minus margins

        GridLayoutManager.LayoutParams configParams = (GridLayoutManager.LayoutParams) root.getLayoutParams();

        Resources resources = parent.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // The margin is 8dp converted to pixels. The cell is half the screen width minus two
        // margins: at density 2.0 and widthPixels 1080, margin is 16 and size is 540 - 32 = 508.
        // The cast above assumes the root is laid out by a GridLayoutManager.
        int margin = (int) (metrics.density * 8.0f);
        int size = (int) ((float) metrics.widthPixels / 2.0f - (2* margin));

        configParams.leftMargin = margin;
        configParams.bottomMargin = margin;
        configParams.width = size;
        configParams.height = size;

        root.setLayoutParams(configParams);

        return
            new MyUploadHolder(
                root,
                views,
                videoCamera,
                imageThumbnail,
                stickerContainer,
                stickerHolder,
                usernameText,
                timeText
            );
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, final IdentifiedValue item, Context context) {
        MyUploadHolder myHolder = (MyUploadHolder) holder;
        MyUploadRow row = (MyUploadRow) item;
        // Loading runs on every bind, so a recycled cell is redrawn for the row it now shows.
        this.imageLoader.loadStickers(myHolder.thumbnail, row.value.url, row.value.stickers);

        // Both branches are needed because holders are recycled; without the GONE branch a cell
        // reused from a video row would keep its badge.
        if (row.value.isVideo) {
            myHolder.videoBadge.setVisibility(View.VISIBLE);
        } else {
            myHolder.videoBadge.setVisibility(View.GONE);
        }
        // A new listener is attached on each bind and captures this row, so a recycled cell
        // reports the item it currently shows.
        myHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyUploadsViewType.this.listener.onStoryToggled(item, false);
            }
        });


    }

    /**
     * Holds the views found once in createViewHolder, so binding needs no findViewById calls.
     */
    private static class MyUploadHolder extends RecyclerView.ViewHolder {


        CustomFontTextView viewsText;
        View videoBadge;
        ImageView thumbnail;
        StickerPresenter stickerHolder;
        FrameLayout stickerContainer;
        CustomFontTextView usernameText;
        CustomFontTextView timeText;

        public MyUploadHolder(View itemView, CustomFontTextView views, View videoCamera, ImageView thumbnail, FrameLayout stickerContainer, StickerPresenter stickerHolder, CustomFontTextView usernameText, CustomFontTextView timeText) {
            super(itemView);

            //ViewHolder for my uploads admin view

            this.viewsText = views;
            this.videoBadge = videoCamera;
            this.thumbnail = thumbnail;
            this.stickerContainer = stickerContainer;
            this.stickerHolder = stickerHolder;
            this.usernameText = usernameText;
            this.timeText = timeText;
        }
    }

    public static class MyUploadRow extends IdentifiedValue<MyUploadData> {
        public MyUploadRow(int id, MyUploadData value) {
            super(id, value);
        }

        /**
         * StoryAdapter uses this as the item id. It is the data object's hashCode widened to long,
         * so rows whose data share a hash code also share an id.
         */
        @Override
        public long getTimestamp() {
            return this.value.hashCode();
        }
    }

    /**
     * Mutable payload. addUploads builds it from a server upload, and clearItems builds it from a
     * converted pending image with likes and seen set to 0 and an empty story.
     */
    public static class MyUploadData {
        public String url;
        public int likes;
        public int seen;
        public boolean isVideo;
        public List<InteractiveSticker> stickers;
        public String story;
        public String name;

        public MyUploadData(String url, int likes, int seen, boolean isVideo, String story, String name, List<InteractiveSticker> stickers) {
            this.url = url;
            this.likes = likes;
            this.seen = seen;
            this.isVideo = isVideo;
            this.stickers = stickers;
            this.story = story;
            this.name = name;
        }
    }


}
