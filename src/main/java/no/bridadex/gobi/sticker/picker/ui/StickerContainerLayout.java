/*
 * Hosts draggable sticker children and watches their touches without taking them over. On a down
 * event it picks the topmost child under the finger, preferring one with an opaque pixel there,
 * brings that child to the front and reports the drag start. On move and up events it asks the
 * listener for the trash bounds, widens them by 32dp, shifts the touch y by the status bar height,
 * and reports hover, drop or cancel. setTrashCanView must be called first; until then touches only
 * log and pass through.
 */
package no.bridadex.gobi.sticker.picker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import timber.log.Timber;
import no.bridadex.gobi.view.GestureTransformLayout;

public class StickerContainerLayout extends FrameLayout {
    private Rect trashRect;
    private TrashViewEventListener listener;
    private View draggedView;
    private boolean frozen = false;
    /**
     * The top system inset, subtracted from the touch y before each trash hit test.
     */
    private int statusBarHeight = 0;

    public StickerContainerLayout(Context context) {
        super(context);
    }

    public StickerContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StickerContainerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        // Only the first non-zero value is kept, and the API level check keeps the call on
        // platforms that have it.
        if (this.statusBarHeight == 0 && Build.VERSION.SDK_INT >= 21) {
            this.statusBarHeight = insets.getSystemWindowInsetTop();
        }
        return super.dispatchApplyWindowInsets(insets);
    }

    /**
     * Fills trashRect from the listener and widens it by 32dp on every side; at density 2 that is
     * 64 pixels on each edge.
     */
    public void setTrashCanView(TrashViewEventListener listener) {
        trashRect = new Rect();
        listener.getTrashBounds(trashRect);
        // Increase bounds 32 dp
        int increaseBy = (int) (getResources().getDisplayMetrics().density * 32f);
        trashRect.inset(-increaseBy, -increaseBy);
        this.listener = listener;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning true takes every gesture away from the children while frozen.
        if (frozen) return true;
        if (listener == null) {
            Timber.d("TrashViewEventListener is null");
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // First looks for a child with an opaque pixel under the finger, then falls back
                // to the topmost child whose bounds contain the touch.
                View touchedView = findTouchedView(e, true);
                draggedView = touchedView == null ? findTouchedView(e, false) : touchedView;
                if (draggedView != null) {
                    listener.onDragStart();
                    // Moving the dragged child to the end of the list makes it draw on top, so it
                    // is found first next time.
                    bringChildToFront(draggedView);
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The bounds are fetched again because the trash view may have moved. A gesture
                // that started on no child still reports a drop or cancel, with a null view.
                listener.getTrashBounds(trashRect);
                int increaseBy = (int) (getResources().getDisplayMetrics().density * 32f);
                trashRect.inset(-increaseBy, -increaseBy);
                if (trashRect.contains((int) e.getX(), (int) e.getY() - statusBarHeight)) {
                    listener.onDroppedOnTrash(draggedView);
                } else {
                    listener.onDragCancel();
                }
                draggedView = null;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                listener.getTrashBounds(trashRect);
                int increaseBy = (int) (getResources().getDisplayMetrics().density * 32f);
                trashRect.inset(-increaseBy, -increaseBy);
                if (trashRect.contains((int) e.getX(), (int) e.getY() - statusBarHeight)) {
                    listener.onTrashHover(true);
                } else {
                    listener.onTrashHover(false);
                }
            }
            break;
        }
        // Returning false lets the children keep receiving the gesture, so this layout only
        // observes it.
        return false;
    }

    private View findTouchedView(MotionEvent e, boolean checkPixel) {
        float[] point = {e.getX(), e.getY()};
        float[] localPoint = new float[2];
        // Children are scanned from last to first, the same order in which they draw from top
        // down.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // The original point is copied in each time because transformPointToChild changes the
            // array in place.
            System.arraycopy(point, 0, localPoint, 0, 2);
            transformPointToChild(localPoint, child);
            float x = localPoint[0];
            float y = localPoint[1];
            if (isInsideView(x, y, child)) {
                if (checkPixel) {
                    if (hasVisiblePixel(x, y, child)) {
                        return child;
                    }
                } else {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Maps parent coordinates into the child's local space. Left and top are subtracted, scroll is
     * added, and the inverse of the child's transform matrix is applied. Example: with left 100,
     * top 50 and no scroll or transform, the point (130, 80) becomes (30, 30). A matrix that
     * cannot be inverted leaves the point untransformed.
     */
    private static void transformPointToChild(float[] point, View child) {
        point[0] += (child.getScrollX() - child.getLeft());
        point[1] += (child.getScrollY() - child.getTop());
        Matrix matrix = child.getMatrix();
        Matrix inverseMatrix = new Matrix();
        if (!matrix.isIdentity() && matrix.invert(inverseMatrix)) {
            inverseMatrix.mapPoints(point);
        }
    }

    /**
     * Half-open bounds: a point on the right or bottom edge counts as outside.
     */
    private static boolean isInsideView(float x, float y, View child) {
        return x >= 0 && x < (child.getRight() - child.getLeft()) &&
                y >= 0 && y < (child.getBottom() - child.getTop());
    }

    /**
     * The container is expected to be a GestureTransformLayout whose first child is an ImageView.
     * A first child of another type gives false. A missing or unknown drawable gives true, and any
     * exception also ends in true.
     */
    private static boolean hasVisiblePixel(float x, float y, View container) {
        try {
            View child = ((GestureTransformLayout) container).getChildAt(0);
            if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                Drawable drawable = imageView.getDrawable();
                Bitmap source = null;
                if (drawable instanceof BitmapDrawable) {
                    source = ((BitmapDrawable) drawable).getBitmap();
                } else if (drawable instanceof GlideBitmapDrawable) {
                    source = ((GlideBitmapDrawable) drawable).getBitmap();
                }
                if (source == null) return true;
                if (container.getWidth() != source.getWidth()) {
                    // Only logs; the pixel is still sampled by scaling the coordinates
                    // proportionally.
                    Timber.d("Scale mismatch for %s", container);
                }
                // Get scaled pixel color
                int pixel = source.getPixel(
                        (int) (x * source.getWidth() / container.getWidth()),
                        (int) (y * source.getHeight() / container.getHeight())
                );
                // If alpha is not transparent, then we have our view
                int transparentAlpha = 0;
                if (Color.alpha(pixel) != transparentAlpha) {
                    return true;
                } else {
                    Timber.d("Touch invisible pixel");
                    return false;
                }
            } else {
                return false;
            }
        } catch (Throwable e) {
            Timber.e(e, "Stupid code didn't work too well...");
        }

        return true;
    }

    /**
     * Callbacks used during interception; getTrashBounds must fill outRect in the same space as
     * the touch coordinates after the status bar shift.
     */
    public interface TrashViewEventListener {
        void onDragStart();

        void onDroppedOnTrash(View droppedView);

        void onDragCancel();

        void onTrashHover(boolean needHighlight);

        void getTrashBounds(Rect outRect);
    }
}
