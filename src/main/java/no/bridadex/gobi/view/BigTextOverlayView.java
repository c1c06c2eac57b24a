package no.bridadex.gobi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import no.bridadex.gobi.sdk.view.TextOverlayView;

/**
 * This class is used to display a text overlay.
 * This class has an {@link #onDraw(Canvas)} method that will render the text.
 * This class has {@link #onTouchEvent(MotionEvent)} method that will handle touch interactions,
 * It has support for being able to move around, rotate around the center of the view, and pinch to zoom.
 */
public class BigTextOverlayView extends TextOverlayView {

    /**
     * Current scale factor.
     */
    private float scale = 1.0F;
    /**
     * Base angle relative to root.
     */
    private float baseAngle = 0.0F;
    /**
     * Current angle relative to root.
     */
    private float angle = 0.0F;

    /**
     * Pivot for the rotation in onDraw. It is 0,0 until the first two-finger move sets it to the
     * view centre.
     */
    private float pivotX;
    private float pivotY;
    /**
     * Horizontal offset from left.
     */
    private float viewStartX;
    /**
     * Vertical offset from top.
     */
    private float viewStartY;
    /**
     * Current horizontal value for first pointer.
     */
    private float firstTouchX;
    /**
     * Current vertical value for first pointer.
     */
    private float firstTouchY;
    /**
     * Current horizontal value for second pointer.
     */
    private float secondTouchX;
    /**
     * Current vertical value for second pointer.
     */
    private float secondTouchY;
    /**
     * Set to {@code true} when the view is being drawn to a {@link Bitmap}.
     *
     * @see #getBitmap()
     */
    private boolean capturing = false;
    /**
     * Set to {@code true} when {@code onTouchEvent(MotionEvent)} receives a
     * {@link MotionEvent#ACTION_POINTER_UP} event, and {@code false} on the next single-pointer
     * {@link MotionEvent#ACTION_MOVE}, which then restarts the drag from the current position.
     * This is used to skip any jumps in continuous gestures from hindering the smooth motion.
     */
    private boolean newGesture = false;

    public BigTextOverlayView(Context context) {
        this(context, null);
    }

    public BigTextOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The overlay starts at the top edge of its parent.
        setY(0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rotate around the pivot, except when capturing to a bitmap.
        canvas.save();

        if (!capturing) {
            // While capturing, the rotation is left out, so getBitmap() returns the unrotated
            // text.
            canvas.rotate(angle, pivotX, pivotY);
        }

        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Returns a {@link Bitmap} representation of this overlay view.
     */
    public Bitmap getBitmap() {
        // The view must be laid out first: createBitmap throws when the width or height is 0.
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // onDraw reads this flag, so it must be set only around this one call.
        capturing = true;
        onDraw(canvas);
        capturing = false;

        return bitmap;
    }

    /**
     * {@inheritDoc}
     * Causes the Moveable sticker to be dragged around the screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isFrozen()) {
            // ACTION_MASK strips the pointer index, so a POINTER_DOWN or POINTER_UP from any
            // finger matches below.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Get distance to finger
                    float rawFirstX = event.getRawX();
                    float rawFirstY = event.getRawY();
                    viewStartX = getX();
                    viewStartY = getY();

                    firstTouchX = rawFirstX;
                    firstTouchY = rawFirstY;
                    break;

                // When a finger lifts, the remaining pointers become the new baseline and the
                // current angle becomes the base. The next single-finger move re-anchors the drag.
                case MotionEvent.ACTION_POINTER_UP: // Second or higher index finger was released
                    distanceSquared(event);
                    baseAngle = angle;
                    newGesture = true;
                    // fall through
                case MotionEvent.ACTION_POINTER_DOWN: // A second or higher index finger touched the screen
                    distanceSquared(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(event.getPointerCount() == 1) {
                        // distanceSquared stored view-local coordinates, but the drag below uses
                        // raw ones. Re-anchoring on the raw position avoids a jump.
                        if (newGesture) {
                            final float rawSecondX = event.getRawX();
                            final float rawSecondY = event.getRawY();
                            firstTouchX = rawSecondX;
                            firstTouchY = rawSecondY;
                            newGesture = false;
                        }
                        final float rawSecondX = event.getRawX();
                        final float rawSecondY = event.getRawY();
                        // The view moves by the finger's raw displacement since the anchor. For
                        // example, a finger 30 px right of the anchor gives dX = -30, so x = start
                        // + 30.
                        final float dX = firstTouchX - rawSecondX;
                        final float dY = firstTouchY - rawSecondY;
                        setY(viewStartY - dY);
                        setX(viewStartX - dX);

                    } else {
                        //First and second span, or diameter
                        final MotionEvent.PointerCoords firstSpan = new MotionEvent.PointerCoords();
                        final MotionEvent.PointerCoords secondSpan = new MotionEvent.PointerCoords();
                        event.getPointerCoords(0, firstSpan);
                        event.getPointerCoords(1, secondSpan);

                        //Distance
                        final double dxFirst = firstTouchX - secondTouchX;
                        final double dyFirst = firstTouchY - secondTouchY;
                        final double distanceFirst = Math.sqrt((dxFirst * dxFirst) + (dyFirst * dyFirst));
                        final double dxSecond = event.getX(0) - event.getX(1);
                        final double dyDelta = event.getY(0) - event.getY(1);
                        final double distanceSecond = Math.sqrt((dxSecond * dxSecond) + (dyDelta * dyDelta));

                        // Distance and Pan Translator
                        final float scale = distanceFirst == 0 ? 1 : (float) (distanceSecond / distanceFirst) - 1;

                        //Apply scale to view
                        applyScale(scale);

                        //Use distance
                        final float first = (float) Math.toDegrees(Math.atan2(dyFirst, dxFirst));
                        final float second = (float) Math.toDegrees(Math.atan2(dyDelta, dxSecond));
                        // The angle is the base angle plus the turn of the pointer vector since
                        // the gesture began. For example, a vector at 10° now at 40°, with a base
                        // of 5, gives 35°.
                        angle = second + baseAngle - first;

                        //Center:
                        pivotX = getWidth() / 2F;
                        pivotY = getHeight() / 2F;

                        //No translation
                        setScaleX(this.scale);
                        setScaleY(this.scale);
                        invalidate();
                    }
                    break;
            }
            // Consumes the whole gesture while not frozen. When frozen it returns false, so events
            // pass to other views.
            return true;
        }
        return false;
    }

    /**
     * Performs ensures scale is within reasonable boundaries.
     */
    private void applyScale(float scale) {
        this.scale += scale;

        // Scale is kept within [0.4, 3.3].
        if (this.scale > 3.3F) this.scale = 3.3F;
        else if (this.scale < 0.4F) this.scale = 0.4F;
    }

    /**
     * Returns the view's scale. Unit is not in px nor dp.
     */
    public float getViewScale() {
        return this.scale;
    }

    /**
     * Returns the view's rotation. Unit is degrees.
     */
    public float getAngle() {
        // This returns baseAngle, which matches angle only after a pointer goes down or up, not
        // during a move.
        return baseAngle;
    }

    /**
     * Stores the current pointer positions, view position and angle as the start of a gesture.
     */
    private void distanceSquared(MotionEvent event) {
        // These are view-local coordinates, unlike the raw ones used by ACTION_DOWN.
        firstTouchX = event.getX(0);
        firstTouchY = event.getY(0);
        viewStartX = getX();
        viewStartY = getY();
        baseAngle = angle;

        // With a single pointer, the previous second-pointer values are kept.
        if (event.getPointerCount() >= 2) {
            secondTouchX = event.getX(1);
            secondTouchY = event.getY(1);
        }
    }
}
