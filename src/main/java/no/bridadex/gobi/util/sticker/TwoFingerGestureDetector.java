/*
 * Turns raw touch events into drag, pinch-scale, rotate and tap callbacks on a GestureListener.
 * onTouchEvent tracks up to two pointers in slots A and B, keyed by pointer id, and sends each
 * move either to a one-finger drag or to the two-finger path, depending on how many pointers are
 * down. The two-finger path feeds the vector between the pointers into rotation and scale, and
 * their midpoint into drag. Each of these keeps a previous value marked by a sentinel, so the
 * first sample after a reset only records a baseline. Up or cancel clears all state.
 */
package no.bridadex.gobi.util.sticker;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import timber.log.Timber;

/**
 * Gesture detector to handle two point-gestures.
 */
public class TwoFingerGestureDetector {

    /**
     * Pointers down as counted by this detector from down and pointer-up events, not reread from
     * the event; it is set to zero on up or cancel.
     */
    private int pointerCount = 0;
    /**
     * Pointer id held in slot A, or -1 when the slot is empty. Ids stay stable across events while
     * indexes can shift, so every position lookup goes through findPointerIndex.
     */
    private int pointerIdA = -1;
    private int pointerIdB = -1;
    /**
     * Last angle of the A-to-B vector in radians; positive infinity means no baseline, so the next
     * rotation update only stores one.
     */
    private float angle = Float.POSITIVE_INFINITY;
    /**
     * Last distance between the two pointers; zero means no baseline, so no scale is reported
     * until a second sample arrives.
     */
    private float prevDistance = 0.0f;
    /**
     * Last midpoint of the two pointers; infinity marks the first two-finger move after a reset,
     * which records the midpoint without dragging.
     */
    private float prevCenterX = Float.POSITIVE_INFINITY;
    private float prevCenterY = Float.POSITIVE_INFINITY;
    private final GestureListener listener;

    /**
     * Touch position: x and y follow the pointer, while startX and startY keep where it went down.
     * The first give per-move deltas and the second give total travel.
     */
    protected static final class Point2 {
        public float x;
        public float y;
        public final float startX;
        public final float startY;
        public Point2(final float x, final float y) {
            this.x = this.startX = x;
            this.y = this.startY = y;
        }
    }

    private Point2 pointerA;
    private Point2 pointerB;
    private final int touchSlop;
    /**
     * Slop squared, so travel can be compared against squared distance without taking a square
     * root.
     */
    private final int touchSlopSquare;

    public TwoFingerGestureDetector(Context context, GestureListener listener) {
        this.listener = listener;
        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        touchSlopSquare = touchSlop * touchSlop;
    }


    /**
     * Set on first down and cleared by a second pointer, by travel past the slop or by a hold
     * longer than 150ms.
     */
    private boolean isTap;
    private long downTime;
    private Point2 downPoint;

    /**
     * Always returns true, consuming every event it is given.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int actionIndex;
        switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pointerCount++;
                // First point down, can be a tap
                isTap = true;
                downPoint = new Point2(event.getX(), event.getY());
                downTime = System.currentTimeMillis();
                // Down, reset all pointer info
                pointerIdA = event.getPointerId(0);
                pointerA = new Point2(event.getX(), event.getY());

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                actionIndex = getActionIndex(event);
                final int pointerId = event.getPointerId(actionIndex);
                pointerCount++;
                // A new pointer fills A first when A is empty, which happens after A's pointer
                // lifted, and fills B otherwise. A third or later pointer gets no slot but still
                // raises pointerCount.
                if(pointerIdA == -1) {
                    pointerIdA = pointerId;
                    pointerA = new Point2(event.getX(actionIndex), event.getY(actionIndex));
                } else if(pointerIdB == -1) {
                    pointerIdB = pointerId;
                    pointerB = new Point2(event.getX(actionIndex), event.getY(actionIndex));
                }

                // Cant be tap..
                isTap = false;

                break;
            case MotionEvent.ACTION_MOVE:
                // Any count above one takes the two-finger path, even when a slot is empty;
                // handleDoubleMove then logs and ignores the move.
                if(pointerCount == 1) {
                    handleSingleMove(event);
                } else {
                    handleDoubleMove(event);
                }

                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                // Not used
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The count drops straight to zero because up or cancel ends the whole gesture.
                pointerCount = 0;

                // A tap must not be held longer than 150ms
                if((System.currentTimeMillis() - downTime) > 150) {
                    isTap = false;
                }

                // Dispatch Tap event!
                if(isTap && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                    listener.onTap(true);
                }

                // Reset all pointer state
                pointerIdA = pointerIdB = -1;
                pointerA = pointerB = null;
                angle = Float.POSITIVE_INFINITY;
                prevDistance = 0f;
                prevCenterY = prevCenterX = Float.POSITIVE_INFINITY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                actionIndex = getActionIndex(event);
                final int removedPointerId = event.getPointerId(actionIndex);
                --pointerCount;
                // Both indexes are looked up before either slot is cleared, so they still include
                // the lifted pointer, and findNewPointerIndex then skips both it and the kept
                // pointer.
                int idxA = event.findPointerIndex(pointerIdA);
                int idxB = event.findPointerIndex(pointerIdB);
                int newIndex;
                if(removedPointerId == pointerIdA) {
                    pointerIdA = -1;
                    pointerA = null;
                    // Dropping the angle, distance and midpoint baselines keeps the next
                    // two-finger move from jumping against the old pair.
                    angle = Float.POSITIVE_INFINITY;
                    prevDistance = 0f;
                    prevCenterY = prevCenterX = Float.POSITIVE_INFINITY;
                } else if(removedPointerId == pointerIdB) {
                    pointerIdB = -1;
                    pointerB = null;
                    angle = Float.POSITIVE_INFINITY;
                    prevDistance = 0f;
                    prevCenterY = prevCenterX = Float.POSITIVE_INFINITY;
                } else { // Uninteresting
                    break;
                }

                // Assign one of the remaining pointers to the freed slot
                if(pointerCount >= 2) {
                    if(pointerIdA == -1) {
                        newIndex = findNewPointerIndex(idxA, idxB);
                        if(newIndex == -1) {
                            pointerIdA = -1;
                            pointerA = null;
                        } else {
                            pointerIdA = event.getPointerId(newIndex);
                            pointerA = new Point2(event.getX(newIndex), event.getY(newIndex));
                        }

                        Timber.d("New id for A is %d", pointerIdA);
                    } else {
                        // Example: three pointers at indexes 0, 1 and 2, with A at 0 and B at 1. B
                        // lifts, so pointerCount goes from 3 to 2, idxA is 0 and idxB is 1. The
                        // search returns 2, and the pointer at index 2 becomes B.
                        newIndex = findNewPointerIndex(idxA, idxB);
                        if(newIndex == -1) {
                            pointerIdB = -1;
                            pointerB = null;
                        } else {
                            pointerIdB = event.getPointerId(newIndex);
                            pointerB = new Point2(event.getX(newIndex), event.getY(newIndex));
                        }

                        Timber.d("New id for B is %d", pointerIdB);
                    }
                }
            // ACTION_POINTER_UP falls through to here, which only breaks.
            default:
                break;
        }

        return true;
    }

    /**
     * Drags with whichever slot is filled, preferring A, and ignores the move when both are empty.
     * The drag delta is measured from the last move, while the tap check uses total travel from
     * the down point. With a slop of 8 pixels the square is 64, so moving 6 by 6 from the start
     * (72) cancels the tap.
     */
    private void handleSingleMove(MotionEvent event) {
        Point2 pointer;
        int pointerId;
        if(pointerIdA != -1) {
            pointerId = pointerIdA;
            pointer = pointerA;
        } else if(pointerIdB != -1) {
            pointerId = pointerIdB;
            pointer = pointerB;
        } else {
            return;
        }

        final int index = event.findPointerIndex(pointerId);

        float x = event.getX(index);
        float y = event.getY(index);

        float distanceX = x - pointer.x;
        float distanceY = y - pointer.y;

        float totalDistanceX = x - pointer.startX;
        float totalDistanceY = y - pointer.startY;

        // See if its a tap or not..
        if((totalDistanceX * totalDistanceX + totalDistanceY * totalDistanceY) > (touchSlopSquare)) {
            isTap = false;
        }

        // Stored after the delta is taken, so the next move is measured from here.
        pointer.x = x;
        pointer.y = y;

        notifyDrag(distanceX, distanceY);
    }

    private void handleDoubleMove(MotionEvent event) {
        if(pointerIdA == -1 || pointerIdB == -1) {
            Timber.e("Invalid pointer id for two pointers: a: %d, b: %d", pointerIdA, pointerIdB);
            return;
        }

        // Calculate x + y for distance, unnecessary to reallocate, and might as well just assume they exist.
        final Point2 a = pointerA;
        final Point2 b = pointerB;
        final int idxA = event.findPointerIndex(pointerIdA);
        final int idxB = event.findPointerIndex(pointerIdB);
        final float xA = event.getX(idxA);
        final float yA = event.getY(idxA);
        final float xB = event.getX(idxB);
        final float yB = event.getY(idxB);
        // Find distance between hands, effectively rotation vector.
        final float dx = xA - xB;
        final float dy = yA - yB;

        // Find center for drag handling.
        final float centerX = (xA + xB) / 2f;
        final float centerY = (yA + yB) / 2f;

        a.x = xA; a.y = yA;
        b.x = xB; b.y = yB;

        // Rotation and scale keep their own baselines, so they run even on the first move, where
        // the drag below only records the midpoint.
        updateRotation(dx, dy, centerX, centerY);
        updateScale(dx, dy);

        if(prevCenterX == Float.POSITIVE_INFINITY) {
            prevCenterX = centerX;
            prevCenterY = centerY;
            return; // This is the first delta event..
        }

        final float distanceX = (centerX - prevCenterX);
        final float distanceY = centerY - prevCenterY;

        prevCenterX = centerX;
        prevCenterY = centerY;

        notifyDrag(distanceX, distanceY);
    }

    /**
     * Reports the relative change in distance: going from 100 to 110 pixels gives 0.1, and from
     * 100 to 80 gives -0.2.
     */
    private void updateScale(float dx, float dy) {
        // Distance between the two pointers
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Make sure we have something to diff against
        if(prevDistance != 0) {
            // Find scale-change, aka how much to increase or decrease the scale by
            float scale = ((dist / prevDistance) - 1.0f);
            notifyScale(scale);
        }


        prevDistance = dist;
    }

    private void updateRotation(float dx, float dy, float centerX, float centerY) {
        if(dx == 0 && dy == 0) { // Dont do anything on touch duplicates.
            return;
        }

        // Find angle compared to last time
        final float newAngle = (float) Math.atan2(dy, dx);
        // Make sure we are somewhere.
        if(angle != Float.POSITIVE_INFINITY) {
            float diff = newAngle - angle;
            // atan2 results lie in (-π, π], so a raw difference can come close to a full turn.
            // Example: the previous angle is 3.0 rad and the new one is -3.0, giving -6.0. Adding
            // 2π yields about 0.283 rad, which is 16.2 degrees.
            if(diff >= Math.PI) {
                diff -= 2.0 * Math.PI;
            } else if(diff <= -Math.PI) {
                diff += 2.0 * Math.PI;
            }

            // Finally, rotate by this angle
            notifyRotate((float) Math.toDegrees(diff), centerX, centerY);
        }

        angle = newAngle;
    }

    protected void notifyDrag(float distanceX, float distanceY) {
        listener.onDrag(distanceX, distanceY);
    }

    protected void notifyScale(float scale) {
        listener.onScale(scale);
    }

    /**
     * Only the angle, in degrees, reaches the listener; subclasses overriding this protected hook
     * also receive the center.
     */
    protected void notifyRotate(final float angle, final float centerX, final float centerY) {
        listener.onRotate(angle);
    }

    /**
     * Returns the lowest index that is neither a nor b, or -1 once it exceeds pointerCount. An
     * argument of -1 never matches, so it does not block index 0.
     */
    public int findNewPointerIndex(int a, int b){
        int newPointerIndex = 0;
        // if a is the old pointer, b is lowest new index
        while(newPointerIndex == a || newPointerIndex == b) {
            newPointerIndex++;
        }

        return newPointerIndex > pointerCount ? -1 : newPointerIndex;
    }


    /**
     * Pulls the pointer index out of the action's upper bits: action 0x0105 is ACTION_POINTER_DOWN
     * for pointer index 1.
     */
    public static int getActionIndex(MotionEvent ev) {
        return (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }


    /**
     * onDrag gets pixel deltas, onScale a relative change centered on zero, and onRotate a signed
     * delta in degrees. This detector calls onTap only with true, on the up event.
     */
    public interface GestureListener {
        void onDrag(float distanceX, float distanceY);
        void onScale(float scaleFactor);
        void onRotate(float rotation);
        void onTap(boolean upEvent);
    }
}
