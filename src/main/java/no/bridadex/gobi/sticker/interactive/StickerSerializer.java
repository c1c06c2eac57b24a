package no.bridadex.gobi.sticker.interactive;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.bridadex.gobi.res.R;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;
import timber.log.Timber;

/**
 * Converts between view transforms and positions stored as fractions of the parent's size.
 */
public class StickerSerializer {

    private static final int viewTagKey = R.id.interactiveSticker_viewTag_model;

    /**
     * Produces a json string of with all the models in this layout
     *
     * @return json string from this layout
     */
    public static String serialize(ViewGroup ancestor) {
        StickerJsonWriter writer = new StickerJsonWriter(new Gson());
        int count = ancestor.getChildCount();
        List<InteractiveSticker2> models = new ArrayList<>(count);
        // Only direct children are read. Any without a model tag is logged and skipped.
        for (int i = 0; i < count; ++i) {
            View child = ancestor.getChildAt(i);
            try {
                InteractiveSticker2 model = getModelTag(child);
                // Overwrites the model's stored position with the view's current one.
                model.setPosition(readModel(child, ancestor));
                models.add(model);
            } catch (IllegalStateException e) {
                Timber.e(e, "Failed to get model for view");
            }
        }
        return writer.toJson(models);
    }

    /**
     * Reads model from the given view and returns it.
     *
     * @param view view to read model from
     * @param parent parent whose size the model is relative to
     * @return a model read from view.
     */
    private static StickerRect readModel(View view, ViewGroup parent) {
        // Views scale about their center, so the scaled overhang is removed to get the visual left
        // edge. For width 100, scale 1.5, translation 125 and parent 1000: x = 0.1, w = 0.15.
        float x = (view.getTranslationX() - (view.getWidth() * view.getScaleX() - view.getWidth()) / 2) / parent.getWidth();
        float y = (view.getTranslationY() - (view.getHeight() * view.getScaleY() - view.getHeight()) / 2) / parent.getHeight();
        float w = view.getWidth() * view.getScaleX() / parent.getWidth();
        float h = view.getHeight() * view.getScaleY() / parent.getHeight();
        float rot = view.getRotation();
        return new StickerRect(x, y, w, h, rot);
    }

    /**
     * Apply the given model to the given view, scale and position; relative to that of parent, a ancestor of view.
     *
     * @param view view to apply model to
     * @param parent parent of view
     * @param model a model containing the attributes to set
     */
    static void applyModel(View view, ViewGroup parent, StickerRect model) {
        float parentWidth = parent.getWidth() * model.getWidth();
        float parentHeight = parent.getHeight() * model.getHeight();
        float scaleX = 1;
        float scaleY = 1;
        // An unmeasured view of size 0 keeps scale 1 on that axis.
        if (view.getWidth() != 0) {
            scaleX = parentWidth / view.getWidth();
        }
        if (view.getHeight() != 0) {
            scaleY = parentHeight / view.getHeight();
        }
        // One uniform scale, taken from the axis that differs more from 1. For 1.2 and 0.9 the
        // squares are 0.04 and 0.01, so 1.2 wins.
        float scale = (float) Math.pow(scaleX - 1, 2) > (float) Math.pow(scaleY - 1, 2) ? scaleX : scaleY;
        view.setScaleX(scale);
        view.setScaleY(scale);
        // Inverse of readModel: adds back the overhang from center-pivot scaling.
        float translationY = model.getY() * parent.getHeight() + (view.getHeight() * view.getScaleY() - view.getHeight()) / 2;
        float translationX = model.getX() * parent.getWidth() + (view.getWidth() * view.getScaleX() - view.getWidth()) / 2;
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
    }

    /**
     * The IllegalStateException thrown here is caught in serialize, which skips that view.
     */
    private static InteractiveSticker2 getModelTag(View view) {
        Object tag = view.getTag(viewTagKey);
        if (!(tag instanceof InteractiveSticker2)) {
            String clazz = tag == null ? "null" : tag.getClass().getName();
            throw new IllegalStateException(
                    String.format(Locale.US, "Tag %s does not extend BaseStickerModel: %s", tag, clazz)
            );
        }
        return (InteractiveSticker2) tag;
    }

    static void setModelTag(View view, InteractiveSticker2 model) {
        view.setTag(viewTagKey, model);
    }
}
