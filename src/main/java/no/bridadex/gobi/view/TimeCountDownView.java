/*
 * Draws a filled circle with an arc stroke over it whose sweep is progress times 360 degrees, fed
 * by TimerView's animator through setProgress. Colours, stroke width, direction and a count type
 * come from XML attributes read by position, or from fixed defaults when there are none.
 * onSizeChanged derives the radius from the padded size and rebuilds the arc bounds that onDraw
 * uses with the current sweep.
 */
package no.bridadex.gobi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewDebug;

import no.bridadex.gobi.R;

public class TimeCountDownView extends TimerView
{
	private int countType;
	private int direction;

	private int fillColor;
	private int lineColor;
	private int lineWidth;

	private Paint fillPaint;
	private Paint linePaint;
	private float radius = 1.0f;
	private RectF arcBounds = new RectF();

	private float sweepAngle = 0.0f;
	private float startAngle = 270.0f;

	public TimeCountDownView(Context context)
	{
		super(context);
		init(context, null);
	}

	public TimeCountDownView(Context context,
	                         AttributeSet attributeSet)
	{
		super(context, attributeSet);
		init(context, attributeSet);
	}

	private void init(Context context, AttributeSet attributeSet)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// One dp in whole pixels, raised to 1 if rounding gives 0, serves as the default stroke
		// width.
		int px = Math.round((float) 1 * metrics.density);
		if (px == 0) {
			px = 1;
		}

		if (attributeSet == null) {
			countType = 1;
			direction = 0;
			fillColor = 0x55666666;
			lineColor = 0xFFFFFFFF;
			lineWidth = px;
			setArcBounds(radius);
			init();
			return;
		}

		final TypedArray a;
		a = context.getTheme().obtainStyledAttributes(
				attributeSet,
				R.styleable.TimeCountDownView,
				0,
				0);

		try {
			// Attributes are read by raw index into the styleable array, so these positions must
			// stay in line with that array.
			countType = a.getInteger(0, 1);
			direction = a.getInteger(1, 0);
			fillColor = a.getColor(2, 0x55666666);
			lineColor = a.getColor(3, 0xFFFFFFFF);
			lineWidth = a.getDimensionPixelSize(4, px);
		} finally {
			a.recycle();
		}

		setArcBounds(radius);
		init();

		// The layout editor preview shows a fixed 80 degree arc starting at the top.
		if (isInEditMode()) {
			startAngle = 270.0f;
			sweepAngle = 80.0f;
		}
	}

	private void init()
	{
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Paint.Style.FILL);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(lineColor);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidth);
	}

	public int getCountType()
	{
		return countType;
	}

	public void setCountType(int countType)
	{
		this.countType = countType;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public int getFillColor()
	{
		return fillColor;
	}

	public void setFillColor(int color)
	{
		fillColor = color;
		fillPaint.setColor(color);
		invalidate();
	}

	@ViewDebug.ExportedProperty
	public int getLineColor()
	{
		return lineColor;
	}

	public void setLineColor(int color)
	{
		lineColor = color;
		linePaint.setColor(color);
		invalidate();
	}

	public int getLineWidth()
	{
		return lineWidth;
	}

	public void setLineWidth(int width)
	{
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int px = Math.round((float) width * metrics.density);
		// The width is taken as dp; a nonzero width that rounds to 0 pixels, such as 1 at density
		// 0.3, is raised to 1. The bounds are rebuilt because they are inset by half the stroke.
		lineWidth = (px == 0 && width != 0) ? 1 : px;
		linePaint.setStrokeWidth(lineWidth);
		setArcBounds(radius);
		invalidate();
		requestLayout();
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		return super.onSaveInstanceState();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Half the smaller padded side: a 100 by 80 view with 10 px padding all round gets min(80,
		// 60) / 2 = 30.
		radius = Math.min((float) w - (getPaddingLeft() + getPaddingRight()),
		                  (float) h - (getPaddingBottom() + getPaddingTop())) / 2.0f;
		setArcBounds(radius);
	}

	private void setArcBounds(float radius)
	{
		// The box is inset by half the stroke because a stroke is centred on its path; with radius
		// 30 and width 4 it runs from 2 to 58, keeping the line within the 60 px circle.
		float halfWidth = lineWidth / 2.0f;
		float diameter = radius * 2.0f;
		arcBounds = new RectF(0.0f + halfWidth,
		                      0.0f + halfWidth,
		                      diameter - halfWidth,
		                      diameter - halfWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measuredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		int measuredHeight = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();

		int minimumDimension = Math.min(measuredWidth, measuredHeight);
		setMeasuredDimension(resolveSize(minimumDimension, widthMeasureSpec),
		                     resolveSize(minimumDimension, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The circle is centred at (radius, radius), so it sits in the top-left square of side 2 *
		// radius.
		canvas.drawCircle(radius, radius, radius, fillPaint);

		// Angle 270 is the top. The default direction sweeps clockwise from there, while direction
		// 1 starts sweep degrees earlier so the arc always ends at the top; for example, sweep 90
		// runs from 180 to 270.
		if (direction != 1)
			canvas.drawArc(arcBounds, startAngle, sweepAngle, false, linePaint);
		else {
			float startAngle = 270.0f - sweepAngle;
			canvas.drawArc(arcBounds, startAngle, sweepAngle, false, linePaint);
		}
	}

	public void setMArcSweepAngle(float angle)
	{
		sweepAngle = angle;
		invalidate();
	}

	public void setArcDegrees(float degrees)
	{
		setMArcSweepAngle(degrees);
	}

	@Override
	public void setProgress(float progress)
	{
		// Progress from 0 to 1 maps to 0 to 360 degrees, so 0.25 gives a 90 degree arc.
		float angle = progress * 360.0f;
		setMArcSweepAngle(angle);
	}
}
