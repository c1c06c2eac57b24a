/*
 * Lets the user drag this view vertically, moving it down by overlayPosition times its own height,
 * and on release animates it back to 0 or fully down to 1. onInterceptTouchEvent takes a gesture
 * from children once a move passes the touch slop and is more vertical than horizontal, while
 * onTouchEvent drives a drag it already owns. Both feed one VelocityTracker and share lastY, which
 * setOverlayPosition keeps in step with the view's translation. Scroll states reuse ViewPager's
 * constants, and a settle that ends with shouldDismissOnIdle set reports onSwipedAway.
 */
package no.bridadex.gobi.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class SwipeableClippedFrameLayout extends ClippedFrameLayout
{
	public interface OnScrollStateChangeListener
	{
		public void onScrollStateChanged(int state);
	}

	public interface OnSwipedAwayListener
	{
		public void onSwipedAway();
	}

	private boolean dragging, ignoreGesture, draggingEnabled;
	private int activePointerId, touchSlop, scrollState, maxFlingVelocity, minFlingVelocity;
	/**
	 * downY anchors the slop check, lastY is the local y of the last applied move, and
	 * overlayPosition is the offset as a fraction of the view's height, kept at 0 or above.
	 */
	private float downX, downY, lastY, overlayPosition;
	private VelocityTracker velocityTracker;
	private ValueAnimator overlayAnimator;
	private OnScrollStateChangeListener onScrollStateChangeListener;
	private OnSwipedAwayListener onSwipedAwayListener;
	private boolean shouldDismissOnIdle;

	public SwipeableClippedFrameLayout(Context context)
	{
		super(context);

		scrollState = ViewPager.SCROLL_STATE_IDLE;
		activePointerId = -1;
		overlayPosition = 0f;

		init();
	}

	public SwipeableClippedFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		scrollState = ViewPager.SCROLL_STATE_IDLE;
		activePointerId = -1;
		overlayPosition = 0f;

		init();
	}

	public SwipeableClippedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		scrollState = ViewPager.SCROLL_STATE_IDLE;
		activePointerId = -1;
		overlayPosition = 0f;

		init();
	}

	private void init()
	{
		draggingEnabled = true;
		ignoreGesture = false;

		ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
		touchSlop = viewConfig.getScaledPagingTouchSlop();
		maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
		minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
	}

	public boolean animateOverlayTo(final float position)
	{
		// Listeners are removed before cancelling, so the old animation's end callback neither
		// sets idle nor dismisses while a new settle starts.
		cancelOverlayAnimation();
		overlayAnimator = ValueAnimator.ofFloat(getOverlayPosition(), position);
		overlayAnimator.setDuration(250);
		overlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				setOverlayPosition(((Float) animation.getAnimatedValue()).floatValue());
			}
		});
		overlayAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				setScrollState(ViewPager.SCROLL_STATE_IDLE);

				if (shouldDismissOnIdle && onSwipedAwayListener != null) {
					onSwipedAwayListener.onSwipedAway();
				}
			}
		});
		// Settling is reported before the start, and idle comes from the end callback 250 ms
		// later; the method always returns true.
		setScrollState(ViewPager.SCROLL_STATE_SETTLING);
		overlayAnimator.start();
		return true;
	}

	public void setShouldDismissOnIdle(boolean shouldDismissOnIdle)
	{
		this.shouldDismissOnIdle = shouldDismissOnIdle;
	}

	private boolean shouldDismiss(float xvel)
	{
		// The argument is vertical velocity in pixels per second, positive downward, and true
		// sends the overlay back to 0. With a minimum fling velocity of 150, a 100 px/s release at
		// 0.3 returns to 0, while a downward release at 150 or more, or any release at 0.4 or
		// beyond, goes to 1.
		return xvel < minFlingVelocity && getOverlayPosition() < 0.4;
	}

	private void endDrag(float yvel)
	{
		dragging = false;
		ignoreGesture = false;

		if (shouldDismiss(yvel)) {
			shouldDismissOnIdle = false;
			animateOverlayTo(0);
		} else {
			animateOverlayTo(1);
			// Once this is set, a settle that ends calls onSwipedAway until a snap back to 0 or
			// the setter clears it.
			shouldDismissOnIdle = true;
		}

		if (this.velocityTracker != null) {
			this.velocityTracker.recycle();
			this.velocityTracker = null;
		}
	}

	private void onPointerUp(MotionEvent event)
	{
		int actionIndex = event.getActionIndex();
		if (event.getPointerId(actionIndex) == activePointerId) {
			// Only indexes 0 and 1 are considered, and the tracker is cleared so velocity restarts
			// from the remaining pointer.
			int newIndex = actionIndex == 0 ? 1 : 0;
			this.lastY = event.getY(newIndex);
			this.activePointerId = event.getPointerId(newIndex);
			if (this.velocityTracker != null) {
				this.velocityTracker.clear();
			}
		}
	}

	private void cancelOverlayAnimation()
	{
		if (overlayAnimator != null) {
			overlayAnimator.removeAllListeners();
			overlayAnimator.cancel();
		}
	}

	private boolean moveOverlay(float y)
	{
		// Finger movement becomes a fraction of the height: at height 1000, moving from 500 to 600
		// adds 0.1 and shifts the view down 100 px.
		float delta = lastY - y;
		lastY = y;

		float delta2 = delta / getHeight();
		setOverlayPosition(getOverlayPosition() - delta2);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (!draggingEnabled) {
			return false;
		}

		final int action = MotionEventCompat.getActionMasked(event);

		// The gesture ends here, so all drag state and the tracker are reset and the event is left
		// to children.
		if (action == MotionEvent.ACTION_CANCEL
		    || action == MotionEvent.ACTION_UP) {
			dragging = false;
			ignoreGesture = false;
			activePointerId = -1;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			return false;
		}

		if (action != MotionEvent.ACTION_DOWN) {
			if (dragging) {
				return true;
			}

			if (ignoreGesture) {
				return false;
			}
		}

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				lastY = downY = event.getY();
				downX = event.getX();
				activePointerId = event.getPointerId(0);
				ignoreGesture = false;

				// A touch during a settle catches the moving overlay at once, with no slop check.
				if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
					cancelOverlayAnimation();
					dragging = true;
					setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
				} else {
					dragging = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:

				if (activePointerId == -1) {
					break;
				}

				int index = event.findPointerIndex(activePointerId);
				float h = Math.abs(event.getX(index) - downX);
				float curY = event.getY(index);
				float v = Math.abs(curY - lastY);

				if (v > touchSlop && v > h) {
					dragging = true;
					setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
					float deltaY = curY - lastY;
					// Putting lastY at the slop edge makes the first drag step cover only the
					// distance beyond the slop: with downY 200, slop 16 and the finger at 240,
					// lastY becomes 216 and the view moves 24 px.
					lastY = deltaY > 0 ? downY + touchSlop : downY - touchSlop;
				}

				if (dragging) {
					moveOverlay(curY);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				onPointerUp(event);
				break;
		}

		// Events are recorded even before a drag starts, so the release velocity includes the
		// early movement.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!draggingEnabled) {
			return super.onTouchEvent(event);
		}

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (MotionEventCompat.getActionMasked(event))
		{
			case MotionEvent.ACTION_POINTER_UP:
				onPointerUp(event);
				// lastY is re-read from the active pointer's index in this event whether or not
				// onPointerUp switched pointers.
				int index = event.findPointerIndex(activePointerId);
				lastY = event.getY(index);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// the newly added pointer becomes the active one
				int pointerIndex = MotionEventCompat.getActionIndex(event);
				lastY = event.getY(pointerIndex);
				activePointerId = event.getPointerId(pointerIndex);
				break;
			case MotionEvent.ACTION_DOWN:
				// Dragging starts on the down itself, with no slop check, and any settle in
				// progress is stopped.
				cancelOverlayAnimation();
				dragging = true;
				setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
				lastY = downY = event.getY();
				activePointerId = event.getPointerId(0);

				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					index = event.findPointerIndex(activePointerId);
					float h = Math.abs(event.getX(index) - downX);
					float curY = event.getY(index);
					float v = Math.abs(curY - lastY);
					if (v > touchSlop && v > h) {
						dragging = true;
						float y = curY - downY;
						lastY = y > 0 ? downY + touchSlop : downY - touchSlop;
						setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
					}
				}

				if (dragging) {
					moveOverlay(event.getY(event.findPointerIndex(activePointerId)));
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					activePointerId = -1;
					// A cancelled drag ends with zero velocity, which is below the minimum fling,
					// so it snaps back below 0.4 and otherwise settles to 1.
					endDrag(0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					VelocityTracker velocityTracker = this.velocityTracker;
					// Velocity in pixels per second, capped at the system maximum fling velocity
					// and taken for the active pointer only.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int yvel = (int) VelocityTrackerCompat.getYVelocity(
							velocityTracker,
							activePointerId);
					endDrag(yvel);
				}
				break;
		}

		// All events are consumed while dragging is enabled, including those outside a drag.
		return true;
	}

	private void setScrollState(int state)
	{
		scrollState = state;
		if (onScrollStateChangeListener != null) {
			onScrollStateChangeListener.onScrollStateChanged(state);
		}
	}

	public float getOverlayPosition()
	{
		return overlayPosition;
	}

	public void setOverlayPosition(float position)
	{
		// Negative positions are clamped to 0, so the view never moves above its layout position;
		// there is no upper clamp.
		if (position < 0) {
			setOverlayPosition(0f);
			return;
		}

		float t = getTranslationY();
		overlayPosition = position;
		setTranslationY(getHeight() * position);
		// Event y is relative to the view, so when the view moves the finger's local y shifts by
		// the same amount; subtracting the translation change keeps the next delta measuring only
		// new finger movement.
		lastY -= (getTranslationY() - t);
	}

	public void setOnSwipedAwayListener(OnSwipedAwayListener onSwipedAwayListener)
	{
		this.onSwipedAwayListener = onSwipedAwayListener;
	}

	public void setOnScrollStateChangeListener(OnScrollStateChangeListener onScrollStateChangeListener)
	{
		this.onScrollStateChangeListener = onScrollStateChangeListener;
	}

	public void setDraggingEnabled(boolean enabled)
	{
		this.draggingEnabled = enabled;
	}
}
