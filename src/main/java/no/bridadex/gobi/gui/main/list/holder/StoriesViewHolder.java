/*
 * Binds a row of the user's story list. bind fills in the title, the follower count and either a
 * time-ago label or, for two fixed story names, a fixed label. It then colours an indicator and
 * its top and bottom caps, which HalfCircleDrawable clips to rounded ends; the top cap shows only
 * on a group's first row and the bottom cap only on its last. The thumbnail goes through the
 * shared sticker loader, with a letter circle as the fallback when there is no image URL. The
 * private and open colours are read once in the constructor.
 */
package no.bridadex.gobi.gui.main.list.holder;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.gui.main.list.item.StatusListItem;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.sticker.StickerLoaderApi;
import no.bridadex.gobi.view.CustomFontTextView;
import no.bridadex.gobi.view.LetterCircleView;

public class StoriesViewHolder extends RecyclerView.ViewHolder {

    final CustomFontTextView title;
    final ImageView preview;
    final LetterCircleView placeholder;
    final View colorIndicator;
    final View colorIndicatorTop;
    final View colorIndicatorBottom;
    final TextView followers;
    final TextView freshness;
    final TextView trending;

    /**
     * Supplied by the caller; each bind hands it the preview view, the image URL and the story's
     * stickers.
     */
    private final StickerLoaderApi imageLoader;

    private final int groupPrivateColor;
    private final int groupOpenColor;


    public StoriesViewHolder(View view, StickerLoaderApi imageLoader) {
        super(view);

        this.imageLoader = imageLoader;

        title = (CustomFontTextView) view.findViewById(R.id.textView_item_stories_story);
        preview = (ImageView) view.findViewById(
                R.id.imageview_list_item_join_story_preview);
        placeholder = (LetterCircleView) view.findViewById(R.id.letterCircleView_list_item_stories_placeholder);
        colorIndicator = view.findViewById(R.id.view_list_item_stories_colorIndicator);
        colorIndicatorTop = view.findViewById(R.id.view_list_item_stories_colorIndicatorTop);
        colorIndicatorBottom = view.findViewById(R.id.view_list_item_stories_colorIndicatorBottom);
        followers = (TextView) view.findViewById(R.id.textView_list_item_stories_followers);
        freshness = (TextView) view.findViewById(R.id.textView_list_item_stories_time_ago);
        trending = (TextView) view.findViewById(R.id.textView_list_item_stories_trending);

        // Each cap gets its own drawable instance because the drawable caches its clip path for
        // its own bounds.
        colorIndicatorTop.setBackground(new HalfCircleDrawable(false));
        colorIndicatorBottom.setBackground(new HalfCircleDrawable(true));

        view.setLongClickable(true);

        // Before API 18, clipPath is not supported on hardware-accelerated canvases, so the caps
        // use software layers for their clipping to take effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            colorIndicatorTop.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            colorIndicatorBottom.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Resources resources = view.getResources();
        groupOpenColor = resources.getColor(R.color.gobicore_groupOpen);
        groupPrivateColor = resources.getColor(R.color.gobicore_groupPrivate);
    }

    public void bind(StatusListItem statusItem, boolean isFirst, boolean isLast) {
        StoryStatus status = statusItem.getStatus();

        // Rows in the opened section get no indicator colour, as the colour choice below shows.
        boolean isOpenGroup = statusItem.getSection() == StatusListItem.SECTION_OPENED;

        title.setText(status.getStoryDisplayName());

        // The port image is used when it is non-empty; otherwise the plain thumbnail is used,
        // which may be null.
        String thumbnail = TextUtils.isEmpty(status.getPortImage()) ?
                status.getThumbnail() :
                status.getPortImage();

        // The two special story names are matched case-insensitively. They hide followers and
        // freshness and show a fixed label instead.
        if ("Gobi Trending".equalsIgnoreCase(status.getStoryName())) {
            freshness.setVisibility(View.GONE);
            followers.setVisibility(View.GONE);
            trending.setVisibility(View.VISIBLE);
            trending.setText(R.string.gobicore_join_story_list_item_gobi_trending);
        } else if ("How to Gobi".equalsIgnoreCase(status.getStoryName())) {
            freshness.setVisibility(View.GONE);
            followers.setVisibility(View.GONE);
            trending.setVisibility(View.VISIBLE);
            trending.setText(R.string.join_story_list_item_example_story);
        } else {
            followers.setVisibility(View.VISIBLE);
            trending.setVisibility(View.GONE);

            // A freshness of 0 shows no time; any other value is formatted as a time ago.
            if (status.getFreshness() != 0L) {
                freshness.setVisibility(View.VISIBLE);
                String time = ViewUtils.timeAgo(status.getFreshness());
                freshness.setText(time);
            } else {
                freshness.setVisibility(View.GONE);
            }
        }

        // Set on every path, even when the followers view is hidden, so a recycled row always
        // holds this story's count.
        followers.setText(String.valueOf(status.getUsers()));

        // The top cap shows only on the first row of a group and the bottom cap only on the last.
        if (!isFirst) {
            colorIndicatorTop.setVisibility(View.GONE);
        } else {
            colorIndicatorTop.setVisibility(View.VISIBLE);
        }

        if (!isLast) {
            colorIndicatorBottom.setVisibility(View.GONE);
        } else {
            colorIndicatorBottom.setVisibility(View.VISIBLE);
        }

        // Stays 0, the fully transparent colour, for opened-section rows, which hides the
        // indicator and its caps.
        int paintColor = 0;
        if (!isOpenGroup) {
            // Story types 1 and 2 get the private colour; 3 and every other value get the open
            // colour.
            switch (status.getStoryType()) {
                case 1:
                case 2:
                    paintColor = groupPrivateColor;
                    break;
                case 3:
                default:
                    paintColor = groupOpenColor;
                    break;
            }
        }

        // Each cap's background is a ColorDrawable, so setBackgroundColor recolours that drawable
        // in place instead of replacing it, and the half-circle clip is kept.
        colorIndicator.setBackgroundColor(paintColor);
        colorIndicatorTop.setBackgroundColor(paintColor);
        colorIndicatorBottom.setBackgroundColor(paintColor);

        // A null URL shows the letter circle, using the display name or, when that is empty, the
        // story name.
        if (thumbnail == null) {
            preview.setVisibility(View.INVISIBLE);
            placeholder.setVisibility(View.VISIBLE);
            placeholder.setCircleText(TextUtils.isEmpty(status.getStoryDisplayName()) ?
                    status.getStoryName(): status.getStoryDisplayName());
        } else {
            preview.setVisibility(View.VISIBLE);
            // The placeholder goes INVISIBLE, not GONE, so the row keeps its layout while the
            // preview shows the image.
            placeholder.setVisibility(View.INVISIBLE);
            imageLoader.loadStickers(preview, thumbnail, status.getStickers());
        }
    }

    /**
     * Color drawable clipped to a rectangle capped by a half circle, at the top or at the bottom.
     */
    final static class HalfCircleDrawable extends ColorDrawable {

        /**
         * True puts the rounded end at the bottom; false puts it at the top.
         */
        private final boolean isBottom;

        /**
         * Built on the first draw from the bounds at that moment and reused on every later draw.
         */
        private Path path;

        public HalfCircleDrawable(boolean isBottom) {
            this.isBottom = isBottom;
        }

        @Override
        public void draw(Canvas canvas) {
            if (path == null) {
                path = new Path();

                Rect bounds = getBounds();
                // The radius is half the width, so the round end is exactly as wide as the
                // drawable. Example with bounds 0,0,20,30: a top cap gives a circle at (10,10) and
                // a rectangle from y 10 to 30; a bottom cap gives a circle at (10,20) and a
                // rectangle from y 0 to 20.
                float radius = bounds.width() / 2f;

                float startX = bounds.left;
                float endX = bounds.right;

                float rectBottom = bounds.bottom;
                float centerY = bounds.top + radius;
                float rectTop;

                if (isBottom) {
                    rectTop = bounds.top;
                    centerY = bounds.bottom - radius;
                    rectBottom = centerY;
                } else {
                    rectTop = centerY;
                }

                // The circle and the rectangle form one clip region; the half of the circle
                // outside the rectangle makes the rounded end.
                path.addCircle(bounds.exactCenterX(), centerY, radius, Path.Direction.CCW);
                path.addRect(startX, rectTop, endX, rectBottom, Path.Direction.CCW);
            }


            // Restoring to the saved count undoes the clip, so later drawing on the same canvas is
            // not clipped.
            int save = canvas.save();

            canvas.clipPath(path);

            super.draw(canvas);

            canvas.restoreToCount(save);
        }

    }

}
