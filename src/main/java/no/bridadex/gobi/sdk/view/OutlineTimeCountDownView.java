package no.bridadex.gobi.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;

import no.bridadex.gobi.sdk.R;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.view.TimerView;

/**
 * A {@link TimerView} drawn as a stroked rounded rectangular outline of the view bounds that
 * starts in the middle-top and continues clockwise. The corners are rounded by the smallest of
 * the specified corner radius or half of the smallest side of the view.
 */
public class OutlineTimeCountDownView extends TimerView {
    private final int outlineCornerRadius; // defines the corner radius.
    private final int outlineColor; // defines the stroke color
    private final int outlineThickness; // defines the stroke thickness

    private RectF bounds; // bounds for corner radius
    private Paint paint;
    private Path outlinePath;
    private Path segmentPath; // path that gets updated with the progress
    private PathMeasure pathMeasure; // measures and updates the segmentPath

    /**
     * The internal progress: the fraction of the outline length that is drawn.
     */
    private float progress;

    /**
     * The path length of the total outline.
     */
    private float pathLength;

    /* The current radius. This value is 0 if the view hasn't been measured yet. */
    private int radius;

    public OutlineTimeCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults: a 16 dp corner radius and a 4 dp stroke.
        int defaultRadius = (int) ViewUtils.dpToPx(16, context);
        int defaultColor = getResources().getColor(R.color.gobicore_mags_red);
        int defaultThickness = (int) ViewUtils.dpToPx(4, context);

        // Parsing some custom attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OutlineTimeCountDownView, 0, 0);

        try {
            outlineCornerRadius = a.getDimensionPixelSize(R.styleable.OutlineTimeCountDownView_outlineCornerRadius, defaultRadius);
            outlineColor = a.getColor(R.styleable.OutlineTimeCountDownView_outlineColor, defaultColor);
            outlineThickness = a.getDimensionPixelSize(R.styleable.OutlineTimeCountDownView_outlineThickness, defaultThickness);
        } finally {
            a.recycle();
        }

        init();
    }

    /**
     * Initializes the paint, paths and rect. Call this once (e.g. in the constructor).
     */
    private void init() {
        outlinePath = new Path();
        segmentPath = new Path();
        pathMeasure = new PathMeasure();
        bounds = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(outlineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineThickness);
        paint.setStrokeCap(Paint.Cap.ROUND);

        if(isInEditMode()) {
            setProgress(0.66f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        segmentPath.reset();
        // Draws the first fraction of the outline, clockwise from top center. For example,
        // progress 0.5 of a 400 px outline draws 200 px.
        pathMeasure.getSegment(0, progress * pathLength, segmentPath , true);
        canvas.drawPath(segmentPath, paint);
    }

    /**
     * On canvas size changes, a new outline is drawn and path lengths are calculated. It checks
     * whether the corner radius fits into the view. It assumes that the thickness of the stroke
     * doesn't influence the outline of the view.
     *
     * @param w the new width
     * @param h the new height
     * @param oldw the old width
     * @param oldh the old height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Adjust radius when view sticks out on the top or bottom
        int adjustedRadius = Math.min(Math.min(w / 2, h / 2), outlineCornerRadius);

        // Don't draw when the radius and the size are the same
        if (adjustedRadius != radius || w != oldw || h != oldh) {
            radius = adjustedRadius;
            // Since the stroke is drawn from the center of the stroke width, adjust the outline
            int adjustment = outlineThickness / 2;
            bounds.set(0, 0, radius, radius);
            buildOutline(w, h, adjustment);
            pathMeasure.setPath(outlinePath, false);
            pathLength = pathMeasure.getLength();
            invalidate();
        }
    }


    /**
     * Creates the path to be measured by the path measure.
     *
     * @param w the layout width
     * @param h the layout height
     * @param adjustment half of the stroke thickness
     */
    private void buildOutline(int w, int h, int adjustment) {
        final float s = this.radius;
        // Cubic control distance that approximates a quarter circle. For example, radius 16 gives
        // about 8.84.
        final float c = 0.5522847498f * s; // bezier circle approximation factor

        outlinePath.rewind();
        // Every edge is inset by half the stroke so the stroke stays inside the view.
        outlinePath.moveTo(w / 2f, adjustment);
        outlinePath.lineTo(w - s - adjustment, adjustment);
        outlinePath.rCubicTo(c, 0, s, s - c, s, s);
        outlinePath.lineTo(w - adjustment, h - s - adjustment);
        outlinePath.rCubicTo(0, c, c - s, s, -s, s);
        outlinePath.lineTo(s + adjustment, h - adjustment);
        outlinePath.rCubicTo(-c, 0, -s, c - s, -s, -s);
        outlinePath.lineTo(adjustment, adjustment + s);
        outlinePath.rCubicTo(0, -c, s - c, -s, s, -s);

        outlinePath.close(); // connects last point with the start point
    }

    /**
     * Sets the fraction of the outline that is drawn, where 1.0 is the full outline.
     *
     * @param progress the new progress value
     */
    @Override
    public void setProgress(float progress) {
        this.progress = progress;
        // The redraw waits for the next animation frame, so frequent updates do not draw more than
        // once per frame.
        postInvalidateOnAnimation();
    }
}
