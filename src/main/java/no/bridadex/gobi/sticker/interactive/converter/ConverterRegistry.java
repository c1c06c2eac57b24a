/*
 * Maps sticker type strings to converters and turns remote InteractiveSticker models into
 * StickerController presenters. Converters are registered first. getPresenter then looks up the
 * sticker's type, builds a StickerRect from its position and has the matching converter build the
 * presenter. The presenter is cached per sticker instance.
 */
package no.bridadex.gobi.sticker.interactive.converter;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import logging.core.Logger;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;
import no.bridadex.gobi.sticker.interactive.model.remote.Position;

public class ConverterRegistry {
    /**
     * One converter per type string; registering the same type again replaces the earlier one.
     */
    private HashMap<String, StickerConverter> converters = new HashMap<>(3);
    /**
     * Keyed by object identity rather than equals(), so only the very same sticker instance hits
     * the cache.
     */
    private Map<InteractiveSticker, StickerController> presenters =
            new IdentityHashMap<>(4);

    public interface StickerConverter {
        StickerController convert(InteractiveSticker sticker,
                                  StickerRect rect,
                                  Image image);
        String getType();
    }

    public void registerConverter(StickerConverter converter) {
        String type = converter.getType();
        // A duplicate is logged but not rejected; the put below still overwrites, so the last
        // converter registered for a type wins.
        if (converters.containsKey(type)) {
            Logger.e("Already handles %s, but converter was still registered: %s", type, converter
                .getClass().getSimpleName());
        }
        converters.put(type, converter);
    }

    public StickerController getPresenter(InteractiveSticker sticker, Image image) {
        // A cache hit returns before any lookup, so the image argument is ignored for a sticker
        // that was already converted.
        if (presenters.containsKey(sticker)) {
            Logger.debug("Reusing cached sticker presenter");
            return presenters.get(sticker);
        }

        Position boundingBox = sticker.getPosition();
        StickerRect pos = new StickerRect(boundingBox.x,
                boundingBox.y,
                boundingBox.w,
                boundingBox.h,
                0.0F);
        String type = sticker.getType();
        StickerConverter converter = converters.get(type);
        // An unknown type returns null and caches nothing, so each later call for that sticker
        // logs the error again.
        if (converter == null) {
            Logger.e("No converter found for type %s! %s", type, sticker.toString());
            return null;
        }
        StickerController presenter = converter.convert(sticker, pos, image);
        presenters.put(sticker, presenter);
        return presenter;
    }
}
