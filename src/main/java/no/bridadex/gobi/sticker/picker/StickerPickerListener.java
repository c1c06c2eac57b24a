/*
 * Callback a sticker picker uses to report that an item was added or removed.
 */
package no.bridadex.gobi.sticker.picker;

import no.bridadex.gobi.sticker.picker.model.StickerItem;

public interface StickerPickerListener {
    void onStickerAdded(StickerItem stickerItem);

    void onStickerRemoved(StickerItem stickerItem);
}
