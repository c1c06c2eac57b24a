package no.bridadex.gobi.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import no.bridadex.gobi.sdk.R;

/**
 * A drawing view with the ability to undo single finger strokes
 *
 * Actually it is a group of paths.
 * Every time a new finger stroke takes place, a new Path is added.
 */
public class DrawingView extends View {

    /** Default color of the pen when no color is set */
    private static final int DEFAULT_PEN_COLOR = Color.parseColor("#FF0000");

    /** The width of the pen in pixels */
    private float penWidth;

    /** The color of the pen, in ARGB */
    private int penColor;

    /** Alpha value of the drawing, from 0 (transparent) to 255 (opaque) */
    private int alpha = 255;

    /** All drawn paths, most recent first */
    private Deque<DrawnPath> drawnPaths = new ArrayDeque<>(8);

    /** The path currently being drawn with the finger */
    private Path currentPath = new Path();

    /** The paint with which Paths are drawn */
    private Paint paint;

    private OnPathAddedListener pathAddedListener;
    private OnDrawingListener drawingListener;

    /**
     * Touches are handled by state: DOWN only while NOT_DRAWING, and MOVE, UP and CANCEL only
     * while DRAWING.
     */
    private DrawingState state = DrawingState.NOT_DRAWING;

    /** If the current path length is equal to 1 */
    private boolean firstSegment = true;

    /** Last touch points; x0 = lastPoints[0], y0 = lastPoints[1] etc. */
    private float[] lastPoints = new float[4];

    /** Construct a drawing view in code */
    public DrawingView(final Context context) {
        super(context);
        initAttributes(context, null);
    }

    /** Construct a drawing view from an XML layout */
    public DrawingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(final Context context, final AttributeSet attrs) {
        final float density = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DrawingView, 0, 0);
            // Read as a plain number in dp and scaled below. For example, 7 at density 3 gives 21
            // px.
            penWidth = typedArray.getFloat(R.styleable.DrawingView_penWidth, 7);
            penColor = typedArray.getColor(R.styleable.DrawingView_penColor, DEFAULT_PEN_COLOR);
            typedArray.recycle();
        } else {
            penWidth = 7;
            penColor = DEFAULT_PEN_COLOR;
        }

        // Resize to density
        penWidth *= density;

        // Initialize paint
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(penColor);
        paint.setStrokeWidth(penWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Draw count
     *
     * @return number of drawings on the canvas
     */
    public int getDrawingCount() {
        return drawnPaths.size();
    }

    /**
     * Color of the pen.
     *
     * @return color of pen
     */
    public int getPenColor() {
        return penColor;
    }

    /**
     * Opaqueness of future draws on canvas
     *
     * @param a Alpha value of future draws on canvas (0..255)
     */
    public void setAlpha(final int a) {
        alpha = a;

        // Change alpha value on pen color
        setPenColorRGB(penColor);
    }

    /**
     * Sets the RGB pen color (without alpha).
     *
     * @param c The RGB color
     */
    public void setPenColorRGB(final int c) {
        // The shifts isolate each byte and drop any alpha in c. For example, 0x80123456 gives r
        // 0x12, g 0x34 and b 0x56.
        final int r = (c << 8) >>> 24;
        final int g = (c << 16) >>> 24;
        final int b = (c << 24) >>> 24;
        penColor = Color.argb(alpha, r, g, b);
        paint.setColor(penColor);
    }

    /**
     * Sets the pen color including its alpha value.
     *
     * @param color ARGB representation of the color
     */
    public void setPenColor(final int color) {
        penColor = color;
        paint.setColor(penColor);
        // Alpha is taken from the color, so a later setPenColorRGB keeps it.
        alpha = Color.alpha(penColor);
    }

    /**
     * Assume the most recent drawings are relevant to the user
     * We want to highlight those in the represented area
     *
     * @return color of most recent (i.e. relevant) drawings
     */
    public int getLastPathColor() {
        // Returns 0 when nothing is drawn. peek returns the newest path, because paths are pushed
        // to the front.
        if (drawnPaths.size() == 0) return 0;
        return drawnPaths.peek().color;
    }
    /**
     * Size of the stroke of the pen.
     *
     * @return width of the pen in pixels
     */
    public float getPenWidth() {
        return penWidth;
    }

    /**
     * Sets a listener for the touch event
     *
     * @param listener The listener for when a new stroke is added
     */
    public void setOnPathAddedListener(final OnPathAddedListener listener) {
        pathAddedListener = listener;
    }


    public void setOnDrawingListener(OnDrawingListener listener) {
        drawingListener = listener;
    }

    /**
     * Set the pen width for the brush.
     *
     * @param penWidth The width in densitiy pixels ({@code dp})
     */
    public void setPenWidth(float penWidth) {
        // Takes dp, whereas getPenWidth returns px. For example, 5 at density 2 gives 10 px.
        penWidth *= getContext().getResources().getDisplayMetrics().density;
        this.penWidth = penWidth;
        paint.setStrokeWidth(penWidth);
    }

    /**
     * To be called when the user presses the undo button
     */
    public void undo() {
        // Undo with nothing drawn does nothing.
        if (drawnPaths.size() == 0) return;

        // Remove latest item and draw
        drawnPaths.pop();
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

    /**
     * Redraw the whole drawing onto the canvas.
     *
     * @param canvas The canvas to draw on
     */
    public void redraw(final Canvas canvas) {
        onDraw(canvas);
    }

    /**
     * Enable or disable the capability of drawing.
     *
     * @param enabled If the drawing capability should be enabled
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
    }

    private void notifyPathAdded() {
        if (pathAddedListener != null) {
            pathAddedListener.onPathAdded(penColor);
        }
    }

    private void notifyDrawingStarted() {
        if (drawingListener != null) {
            drawingListener.onDrawingStarted();
        }
    }

    private void notifyDrawingStopped() {
        if (drawingListener != null) {
            drawingListener.onDrawingStopped();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventConsumed = super.onTouchEvent(event);
        final int action = event.getAction();

        // While disabled, an UP or CANCEL still stores the current path, but listeners are not
        // notified.
        if (!isEnabled()) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                state = DrawingState.NOT_DRAWING;
                finishPath(event.getX(), event.getY());
            }
            return eventConsumed;
        } else {
            switch (state) {
                case DRAWING:

                    switch (action) {
                        case MotionEvent.ACTION_MOVE:
                            // Extend path if the distance is greater than 5 pixels
                            if (squaredDistance(event) > 25) {
                                final float x = event.getX();
                                final float y = event.getY();
                                extendPath(x, y);
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            state = DrawingState.NOT_DRAWING;
                            finishPath(event.getX(), event.getY());
                            notifyPathAdded();
                            notifyDrawingStopped();
                            break;
                    }

                    break;

                case NOT_DRAWING:
                    if (action == MotionEvent.ACTION_DOWN) {
                        state = DrawingState.DRAWING;
                        startPath(event.getX(), event.getY());
                        notifyDrawingStarted();
                        // Consuming DOWN makes the view receive the MOVE and UP events that
                        // follow.
                        eventConsumed = true;
                    }
                    break;
            }
        }

        // Every event redraws, so the stroke in progress is visible.
        invalidate();
        return eventConsumed;
    }

    /** @return squared distance from last event */
    private float squaredDistance(final MotionEvent event) {
        // Measured from the last stored point rather than the last event, so small moves add up
        // until one passes 5 px.
        final float dx = event.getX(0) - lastPoints[2];
        final float dy = event.getY(0) - lastPoints[3];
        return dx * dx + dy * dy;
    }

    /**
     * Only keeps the last two points by replacing old points
     *
     * @param x Touched x-coordinate
     * @param y Touched y-coordinate
     */
    private void pushPoint(final float x, final float y) {
        // Shift x2 and y2 to x1 and y1
        lastPoints[0] = lastPoints[2];
        lastPoints[1] = lastPoints[3];

        lastPoints[2] = x;
        lastPoints[3] = y;
    }

    /** Start building path and draw current stroke */
    private void startPath(final float x, final float y) {
        currentPath.reset();
        currentPath.moveTo(x, y);
        // After this, slots 2 and 3 hold the down point, while slots 0 and 1 keep older values
        // until the first extension shifts them.
        pushPoint(x, y);

        firstSegment = true;
    }

    /** Complete a stroke onto the canvas and save path data */
    private void finishPath(final float x, float y) {
        /*
         * This is necessary so that the canvas will draw
         * the path as an unbroken shape.
         * Sometimes, the action_up event occurs at the same
         * coordinates as the action_down event, and the
         * path won't get recorded.
         */

        if (firstSegment) {
            currentPath.lineTo(x, y + 1);
        }

        // Save path data
        final DrawnPath drawnPath = new DrawnPath(currentPath, penColor);
        // push adds at the front, which keeps the deque newest-first; undo and getLastPathColor
        // rely on that order.
        drawnPaths.push(drawnPath);

        // Set up a new current path
        currentPath = new Path();
    }

    /**
     * Adds an extension to the current path
     *
     * Magic voodoo for magically making paths into curves instead of lines
     *
     * @param x The new x-coordinate
     * @param y The new y-coordinate
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void extendPath(final float x, final float y) {
        // Magic voodoo
        if (firstSegment) {
            // The first control point is the midpoint, which draws a straight segment. For
            // example, (0,0) to (10,20) uses (5,10).
            final float xx = ((lastPoints[2] + x) / 2);
            final float yy = ((lastPoints[3] + y) / 2);
            currentPath.quadTo(xx, yy, x, y);

            firstSegment = false;

            // First two strokes
            pushPoint(x, y);
            return;
        }

        // Fancy calculations
        final float x0 = lastPoints[2];
        final float y0 = lastPoints[3];
        // The control point continues from the last point, a quarter of the way along the
        // direction from two points back to the new point. For example, (0,0), (10,0) and new
        // (20,10) give (15,2.5).
        final float xx0 = x0 + (x - lastPoints[0]) / 4;
        final float yy0 = y0 + (y - lastPoints[1]) / 4;

        currentPath.quadTo(xx0, yy0, x, y);

        pushPoint(x, y);
    }

    private DrawnPath currentDrawnPath;
    private Iterator<DrawnPath> pathIterator;
    @Override
    protected void onDraw(final Canvas canvas) {

        // Iterate backwards
        pathIterator = drawnPaths.descendingIterator();
        while (pathIterator.hasNext()) {
            currentDrawnPath = pathIterator.next();
            paint.setColor(currentDrawnPath.color);
            canvas.drawPath(currentDrawnPath.path, paint);
        }

        // Draw current finger stroke
        paint.setColor(penColor);
        canvas.drawPath(currentPath, paint);
    }

    private enum DrawingState {
        NOT_DRAWING,
        DRAWING,
    }

    /** Wrapper for paths that keeps color information */
    private static final class DrawnPath {
        /**
         * The color is captured when the stroke ends, so later pen changes leave stored strokes
         * unchanged.
         */
        public final Path path;
        public final int color;

        public DrawnPath(Path path, int color) {
            this.path = path;
            this.color = color;
        }
    }

    // Listener
    public interface OnPathAddedListener {
        void onPathAdded(int color);
    }

    public interface OnDrawingListener {
        void onDrawingStarted();
        void onDrawingStopped();
    }
}
