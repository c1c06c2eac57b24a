/*
 * Draws a horizontal bar with rounded ends whose filled length follows the progress value that
 * TimerView's animator pushes in through setProgress. onMeasure fixes the bar's size and corner
 * radius, and onDraw turns progress into a fill length from them. Direction is left at -1 by init,
 * so the bar shrinks from full width at progress 0 down to one end-cap diameter at progress 1.
 */
package no.bridadex.gobi.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.LinkedHashSet;

import no.bridadex.gobi.R;
import no.bridadex.gobi.util.ViewUtils;

public class LinearTimeCountDownView extends TimerView
{
	private int direction;
	private int progressBarColor;
	private Path path;
	private RectF rect;
	private Paint paint;
	private float progress, filledLength;
	private int measuredWidth, measuredHeight, defaultHeight, defaultWidth, radius;

	public LinearTimeCountDownView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LinearTimeCountDownView, 0, 0);
		try {
			progressBarColor = a.getColor(R.styleable.LinearTimeCountDownView_gobicore_progressBarColor, 0x99FFFFFF);
		} finally {
			a.recycle();
		}

		init();
	}

	private void init()
	{
		defaultHeight = (int) ViewUtils.dpToPx(4, getContext());
		defaultWidth = (int) ViewUtils.dpToPx(128, getContext());

		path = new Path();
		rect = new RectF();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(progressBarColor);

		timerListeners = new LinkedHashSet<>(0);

		// Until startCountDown cancels and replaces it, this unstarted animator is what
		// TimerView's pause, resume and cancel calls act on, so cancelCountDown before any start
		// notifies listeners rather than resetting progress.
		animator = ValueAnimator.ofFloat(0f, 1f);
		direction = -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		if (heightMode == MeasureSpec.UNSPECIFIED) {
			measuredHeight = defaultHeight;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			measuredHeight = Math.min(defaultHeight, heightSize);
		} else if (heightMode == MeasureSpec.EXACTLY) {
			measuredHeight = heightSize;
		}

		if (widthMode == MeasureSpec.UNSPECIFIED) {
			measuredWidth = defaultWidth;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			measuredWidth = Math.min(defaultWidth, widthSize);
		} else if (widthMode == MeasureSpec.EXACTLY) {
			measuredWidth = widthSize;
		}

		// Half the shorter side serves as both the corner radius and half the minimum fill, so the
		// rounded ends always fit; a 128 by 4 px bar gets radius 2.
		radius = Math.min(measuredHeight / 2, measuredWidth / 2);

		setMeasuredDimension(measuredWidth,
		                     measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The fill is always at least 2 * radius and shares the remaining width by progress; with
		// width 128 and radius 2, progress 0.25 in the shrinking branch gives 0.75 * 124 + 4 = 97
		// px.
		if (direction == 1) {
			filledLength = progress * (measuredWidth - (2 * radius)) + (2 * radius);
		} else {
			filledLength = (1 - progress) * (measuredWidth - (2 * radius)) + (2 * radius);
		}
		rect.set(0, 0, filledLength, measuredHeight);

		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	@Override
	public void setProgress(float progress)
	{
		this.progress = progress;
		// The animator calls this on every frame, so the redraw is scheduled for the next
		// animation frame instead of drawing here.
		postInvalidateOnAnimation();
	}
}
