/*
 * An image view that carries the StickerItem it shows, so code handling the view can get back to
 * the model and to its url.
 */
package no.bridadex.gobi.sticker.picker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import no.bridadex.gobi.sticker.picker.model.StickerItem;

public class StickerView extends AppCompatImageView {
    private StickerItem sticker;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {}

    public StickerItem getSticker() {
        return sticker;
    }

    /**
     * Stores the item and asks for a redraw; it does not load the image itself.
     */
    public void setSticker(StickerItem sticker) {
        this.sticker = sticker;
        invalidate();
    }

    /**
     * The item's url, or null when no sticker is set.
     */
    public String getStickerSource() {
        return sticker != null ? sticker.getUrl() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing is left entirely to the image view.
        super.onDraw(canvas);
    }
}
