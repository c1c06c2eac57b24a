package no.bridadex.gobi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import timber.log.Timber;
import no.bridadex.gobi.R;

/**
 * A {@link FrameLayout} whose content is clipped to a rounded rectangle, with a stroke drawn
 * along its outline. During {@link #dispatchDraw(Canvas)}, the drawing of the superclass is
 * cropped to the path, and the path is stroked on top.
 * <p>
 * This class uses a {@link PathClipStrategy} first. If that throws
 * {@link UnsupportedOperationException}, a {@link BitmapClipStrategy} is used, which renders the
 * contents to an offscreen {@link Bitmap}, uses PorterDuff-filter (SRC_IN) to mask the
 * content, then draws the resulting bitmap to the canvas.
 */
public class ClippedFrameLayout extends FrameLayout {
    /**
     * The Path to clip the canvas with. This Path contains a rounded rectangle with the
     * radii {@link #radiusX} and {@link #radiusY}.
     *
     * @see #onLayout(boolean, int, int, int, int)
     */
    private Path clipPath;
    /**
     * Internal strategy used for clipping the content.
     *
     * @see #dispatchDraw(Canvas)
     */
    private ClipStrategy clipStrategy;
    /**
     * Paint used to stroke the clip path.
     */
    private Paint strokePaint;
    /**
     * X-radius value from Path and BitmapClipStrategy.
     */
    private float radiusX;
    /**
     * Y-radius value from Path and BitmapClipStrategy.
     */
    private float radiusY;
    /**
     * Value from {@link AppR.AppStyleable#ClippedFrameLayout_gobicore_pathColor}.
     */
    private int pathColor;
    /**
     * Value from {@link AppR.AppStyleable#ClippedFrameLayout_gobicore_pathWidth}.
     */
    private float pathWidth;

    public ClippedFrameLayout(Context context) {
        this(context, null);
    }

    public ClippedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClippedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read attributes and initialize members
        clipPath = new Path();
        // This must run before any drawing: it sets the radii and strokePaint that the strategies
        // and dispatchDraw use.
        readAttributes(context, attrs);

        // Start with the PathClipStrategy. If we get UnsupportedOperationException,
        // dispatchDraw() falls back to a less efficient but compatible strategy.
        clipStrategy = new PathClipStrategy();

        // Use a software layer below API level 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 18, hardware-accelerated canvases throw UnsupportedOperationException from
            // clipPath. A software layer lets PathClipStrategy work there.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Sets the color of the stroke drawn along the clip path.
     *
     * @param color New color.
     */
    public void setPathColor(int color) {
        // strokePaint is always created in readAttributes during construction, so it is never null
        // here.
        strokePaint.setColor(color);
    }

    /**
     * The path is built at the first layout and built again whenever a layout changes the view's
     * bounds, so it always follows the current size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Create the path, or create it anew for new bounds.
        if (clipPath.isEmpty() || changed) {
            clipPath.reset();
            // Bounds of the rounded rectangle: the full size of this view.
            final RectF rect = new RectF(0, 0, getWidth(), getHeight());

            // Adds a round rectangle with the corner radii in clockwise direction
            // to the Path (ClipStrategies then crop to this)
            clipPath.addRoundRect(rect, radiusX, radiusY, Path.Direction.CW);
        }
    }

    /**
     * Reads attributes from XML using the {@link AppR.AppStyleable#ClippedFrameLayout}
     * AttrSet. Also initializes the {@link #strokePaint} using these values as well.
     *
     * @param context The context for resources.
     * @param attrs   The attribute set.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Defaults are in dp. On a density-3 screen, the 20 dp radius becomes 60 px and the 3 dp
        // stroke becomes 9 px.
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (attrs != null) {
            // Resources.obtainAttributes applies no theme or defStyleAttr. Only attributes written
            // on the XML tag are read.
            final TypedArray typedArray = context.getResources()
                    .obtainAttributes(attrs, R.styleable.ClippedFrameLayout);

            // Initialize values, falling back to defaults if the attribute is missing
            radiusX = typedArray.getDimension(R.styleable.ClippedFrameLayout_gobicore_ringRadiusX,
                    20 * displayMetrics.density);
            radiusY = typedArray.getDimension(R.styleable.ClippedFrameLayout_gobicore_ringRadiusY,
                    20 * displayMetrics.density);
            pathColor = typedArray.getColor(R.styleable.ClippedFrameLayout_gobicore_pathColor, Color.WHITE);
            pathWidth = typedArray.getDimension(R.styleable.ClippedFrameLayout_gobicore_pathWidth,
                    3 * displayMetrics.density);

            // Recycle TypedArray so that it can be re-used
            typedArray.recycle();

        } else {
            // If not set, fall back to default values
            radiusX = 20 * displayMetrics.density;
            radiusY = 20 * displayMetrics.density;
            pathColor = Color.WHITE;
            pathWidth = 3 * displayMetrics.density;
        }

        // Initialize stroke paint
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(pathColor);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is centred on the path, which lies on the view edge, so about half its width
        // falls outside the visible area.
        strokePaint.setStrokeWidth(pathWidth);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // PathClipStrategy clips this canvas without save/restore, so the stroke below is
            // drawn inside the same clip.
            clipStrategy.draw(canvas, getWidth(), getHeight());
            canvas.drawPath(clipPath, strokePaint);

        } catch (UnsupportedOperationException e) {
            // Clipping with the current strategy is not supported by this canvas.
            Timber.e(e, "dispatchDraw: Unsupported operand!");

            // Fallback order is path, then bitmap, then none. Falling back to the bitmap redraws
            // this same frame.
            if (clipStrategy instanceof PathClipStrategy) {
                // Release clipStrategy resources and assign new strategy
                clipStrategy.release();
                clipStrategy = new BitmapClipStrategy();
                clipStrategy.draw(canvas, getWidth(), getHeight());
                canvas.drawPath(clipPath, strokePaint);

            } else {
                // Clipping is not supported at all, so draw without clipping from now on.
                clipStrategy.release();
                // Nothing is drawn in this pass. From the next dispatchDraw onward, content is
                // drawn without clipping or stroke.
                clipStrategy = new NoClipStrategy();
            }
        }
    }

    /**
     * This interface defines the necessary methods to draw the contents of a ViewGroup to a
     * canvas, so that it is cropped by a {@link #clipPath}.
     * <p/>
     * The draw method should be called to draw the contents of this view.
     * For instance, {@link BitmapClipStrategy} invokes the
     * {@link #dispatchDraw(Canvas)} method in the outer class to render content to a bitmap,
     * and then masks the bitmap with a PorterDuff filter. In that case,
     * {@link #release()} should free any dynamically allocated bitmaps so far,
     * allowing them to be garbage collected.
     */
    private interface ClipStrategy {
        /**
         * Draw this viewgroup to the Canvas, cropped to a {@link #clipPath},
         * using this strategy. See {@link ClipStrategy} for more information.
         *
         * @param canvas The canvas to draw to.
         * @param width  The width of the viewgroup.
         * @param height The height of the viewgroup.
         */
        void draw(Canvas canvas, int width, int height);

        /**
         * Release all resources from the {@link #draw(Canvas, int, int)} method.
         */
        void release();
    }

    /**
     * Calls to {@code super.dispatchDraw} without performing any clipping, and does not allocate
     * any additional memory. This strategy is used when the other strategies throw
     * {@link UnsupportedOperationException}.
     */
    private final class NoClipStrategy implements ClipStrategy {

        @Override
        public void draw(Canvas canvas, int width, int height) {
            // Calls FrameLayout's dispatchDraw directly to avoid recursing into the outer
            // override.
            ClippedFrameLayout.super.dispatchDraw(canvas);
        }

        @Override
        public void release() {
            // No resources initialized to free
        }
    }

    /**
     * Calls {@code super.dispatchDraw} on a {@link Bitmap} and applies PorterDuff.Mode.SRC_IN
     * filter to the bitmap. Uses lots of memory. Bitmaps must be freed using the
     * {@link #release()} method. Only use this as a fallback.
     */
    private final class BitmapClipStrategy implements ClipStrategy {

        // Set default paint values which does not need to be recreated
        private final Paint srcInPaint;
        private final Paint maskPaint;
        // Created lazily in draw() and freed in release()
        private Bitmap maskBitmap;
        private Bitmap contentBitmap;
        private Canvas maskCanvas;
        private Canvas contentCanvas;

        /**
         * Creates an empty {@code BitmapClipStrategy}. Use the
         * {@link #release()} method to free the resources, when it's not in use.
         */
        public BitmapClipStrategy() {
            // SRC_IN keeps source pixels only where the destination (the mask) already has alpha.
            srcInPaint = new Paint();
            srcInPaint.setAntiAlias(true);
            srcInPaint.setStyle(Paint.Style.FILL);
            srcInPaint.setColor(Color.WHITE);
            srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            srcInPaint.setFilterBitmap(true);

            maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setColor(Color.WHITE);
        }

        /**
         * Lazily initialize bitmaps and create masked bitmap of ClippedFrameLayout.
         * Then draw the resulting content to the Canvas targeting the ClippedFrameLayout.
         */
        @Override
        public void draw(Canvas canvas, int width, int height) {
            // Bitmaps of an earlier size are freed, so they are made again at this one.
            if (maskBitmap != null && (maskBitmap.getWidth() != width || maskBitmap.getHeight() != height)) {
                release();
            }
            // Lazily initialize bitmaps if they either have been freed or never initialized
            if (maskBitmap == null || contentBitmap == null) {
                // Create bitmap for mask and content views based on the view size
                maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The bitmaps keep the size of the draw that made them until the size changes or
                // release() runs. Two ARGB_8888 bitmaps cost 8 bytes per pixel, so 1080x1920 is
                // about 16.6 MB.
                maskCanvas = new Canvas(maskBitmap);
                contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                contentCanvas = new Canvas(contentBitmap);

                // Set background of mask to clear
                maskCanvas.drawARGB(0, 0, 0, 0);
            }

            // Draw content to the contentCanvas. Fill the rounded rectangle on the mask.
            // Draw content SRC_IN onto the mask, then the mask to the main canvas.
            // The content bitmap is cleared first, so nothing of the last frame shows through.
            contentBitmap.eraseColor(Color.TRANSPARENT);
            ClippedFrameLayout.super.dispatchDraw(contentCanvas);
            // Refilling the rounded rect each frame resets its inside to opaque white before the
            // content is composited. Pixels outside it stay transparent.
            maskCanvas.drawRoundRect(new RectF(0, 0, width, height),
                    radiusX, radiusY, maskPaint);
            // This step must follow the fill: SRC_IN with an empty mask would leave nothing.
            maskCanvas.drawBitmap(contentBitmap, 0, 0, srcInPaint);
            canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        }

        /**
         * Release the bitmaps and canvases.
         */
        @Override
        public void release() {
            // Avoid memory leaks by freeing bitmaps
            maskCanvas = null;
            contentCanvas = null;

            // The isRecycled() check prevents a double recycle. Nulling the fields makes the next
            // draw allocate new bitmaps.
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
                maskBitmap = null;
            }

            if (contentBitmap != null && !contentBitmap.isRecycled()) {
                contentBitmap.recycle();
                contentBitmap = null;
            }
        }
    }

    /**
     * Uses {@link Canvas#clipPath(Path)} to crop the canvas before drawing.
     * Compared to BitmapClipStrategy, PathClipStrategy is less memory intensive.
     */
    private final class PathClipStrategy implements ClipStrategy {

        /**
         * Clip the canvas with {@code clipPath} before drawing.
         *
         * @param canvas The canvas to draw to.
         */
        @Override
        public void draw(Canvas canvas, int width, int height) {
            // On hardware canvases that cannot clip to a path, this throws
            // UnsupportedOperationException, which dispatchDraw catches to switch strategy.
            canvas.clipPath(clipPath);
            ClippedFrameLayout.super.dispatchDraw(canvas);
        }

        /**
         * Does nothing.
         */
        @Override
        public void release() {
            // No resources to free!
        }
    }

}
