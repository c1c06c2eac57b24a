/*
 * Drives the look of a trash-can view while a sticker is dragged in a StickerContainerLayout, and
 * removes a sticker dropped on it. attachTo posts the registration and caches the trash view's
 * screen rectangle, which the container reads through getTrashBounds to test for hits. A drag
 * start shows the touch drawable and hover changes enlarge or shrink the view. A cancel or a drop
 * resets it to the normal drawable and clears the hover state.
 */
package no.bridadex.gobi.sticker.picker.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import timber.log.Timber;

public class TrashCanDragListener implements StickerContainerLayout.TrashViewEventListener {
    private final View trashView;
    private final Drawable normalDrawable;
    private final Drawable touchDrawable;
    private final Drawable hoverDrawable;

    /**
     * Screen coordinates measured once in attachTo; they aren't refreshed if the trash view moves
     * later.
     */
    private Rect bounds = new Rect();
    /**
     * Last hover state reported; onTrashHover compares against it so the haptics and animations
     * fire only on a change.
     */
    private boolean hovered;
    private final Interpolator interpolator;

    public TrashCanDragListener(final View trashView, final Drawable normalDrawable,
            final Drawable touchDrawable, final Drawable hoverDrawable) {
        this.trashView = trashView;
        this.normalDrawable = normalDrawable;
        this.touchDrawable = touchDrawable;
        this.hoverDrawable = hoverDrawable;
        this.interpolator = new OvershootInterpolator();
    }

    /**
     * Posting delays registration and measuring until after the current pass, rather than reading
     * the size and position at once.
     */
    public void attachTo(final StickerContainerLayout container) {
        final ViewParent parent = trashView.getParent();
        final Runnable attachRunnable = new Runnable() {
            @Override public void run() {
                container.setTrashCanView(TrashCanDragListener.this);
                updateBounds();
            }
        };
        if (parent instanceof View) {
            ((View) parent).post(attachRunnable);
        } else {
            trashView.post(attachRunnable);
        }
    }

    /**
     * Example: a 120x80 view at screen position (40, 900) gives left 40, top 900, right 160,
     * bottom 980. These are screen coordinates, so the hit test must use screen coordinates too.
     */
    private void updateBounds() {
        final int[] xy = new int[2];
        trashView.getLocationOnScreen(xy);
        bounds.top = xy[1];
        bounds.left = xy[0];
        bounds.bottom = xy[1] + trashView.getHeight();
        bounds.right = xy[0] + trashView.getWidth();
    }

    @Override
    public void getTrashBounds(final Rect rect) {
        // Copies into the caller's rect so the cached bounds can't be changed from outside.
        rect.set(bounds);
    }

    @Override
    public void onDragStart() {
        Timber.d("Touch begin");
        trashView.setBackgroundDrawable(touchDrawable);
    }

    @Override
    public void onDragCancel() {
        Timber.d("Touch canceled");
        resetAppearance();
        hovered = false;
    }

    @Override
    public void onTrashHover(final boolean hovered) {
        // A repeat of the same state is ignored. Entering gives haptic feedback even when haptics
        // are off in system settings, and an overshoot scale to 1.6x over 250 ms; leaving scales
        // back to 1x over 200 ms.
        if (this.hovered != hovered) {
            if (hovered) {
                trashView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

                trashView.animate().scaleX(1.6f).scaleY(1.6f)
                         .setInterpolator(interpolator)
                         .setDuration(250L);
                trashView.setBackgroundDrawable(hoverDrawable);
            } else {
                trashView.setBackgroundDrawable(touchDrawable);
                trashView.animate().scaleX(1f).scaleY(1f)
                         .setInterpolator(interpolator)
                         .setDuration(200L);
            }
            this.hovered = hovered;
        }
    }

    @Override
    public void onDroppedOnTrash(final View view) {
        Timber.d("Trashed %s. Id %s", view.getClass().getSimpleName(), view.getId());
        // The appearance is reset before the sticker is removed from its parent, which is cast to
        // ViewGroup.
        resetAppearance();
        hovered = false;
        ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Shorter, 125 ms, return to normal size used for both cancel and drop.
     */
    private void resetAppearance() {
        trashView.setBackgroundDrawable(normalDrawable);
        trashView.animate().scaleX(1f).scaleY(1f)
                 .setInterpolator(interpolator)
                 .setDuration(125L);
    }
}
