/*
 * Stacks two fragment containers: a background frame filling the view, and an overlay frame whose
 * top sits at overlayPosition times the height, so position 0 covers the background and 1 pushes
 * the overlay fully below it. A vertical drag caught in onInterceptTouchEvent moves
 * overlayPosition by a fraction of the height; settleOverlay or animateToPage then animate it to 0
 * or 1, and activePage records the end (page 1 for position 0, page 0 for position 1). Each
 * position change is reported to the position listener, and scrollState (0 idle, 1 dragging, 2
 * settling) is reported on change.
 */
package no.bridadex.gobi.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import logging.log.Logger;

public class LayeredPager extends ViewGroup {

  public interface ScrollStateListener {
    // 0 = idle, 1 = dragging, 2 = settling
    void onScrollStateChanged(int state);
  }

  public interface OverlayPositionListener {
    void onOverlayPositionChanged(float fraction, int position);
  }

  private FrameLayout backgroundFrame;
  private FrameLayout overlayFrame;
  private ScrollStateListener scrollStateListener;
  private OverlayPositionListener overlayPositionListener;
  private boolean pagesSet = false;
  public int activePage = 0;
  private int scrollState = 0;

  public boolean pagingEnabled;
  public boolean dragging;
  public float lastY;
  public float downX;
  public float downY;
  /**
   * -1 means no pointer is followed.
   */
  public int activePointerId = -1;
  public int touchSlop;

  public int maxFlingVelocity;
  private int minFlingVelocity;

  public VelocityTracker velocityTracker;

  public LayeredPager(Context context) {
    super(context);
    init();
  }

  public LayeredPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    pagingEnabled = true;

    Context ctx = getContext();
    ViewConfiguration conf = ViewConfiguration.get(ctx);

    touchSlop = conf.getScaledPagingTouchSlop();
    maxFlingVelocity = conf.getScaledMaximumFlingVelocity();
    minFlingVelocity = conf.getScaledMinimumFlingVelocity();

    backgroundFrame = new FrameLayout(ctx);
    // Generated ids let setPages name these frames as fragment containers.
    backgroundFrame.setId(View.generateViewId());

    overlayFrame = new FrameLayout(ctx);
    overlayFrame.setId(View.generateViewId());
    overlayFrame.setFitsSystemWindows(true);

    addView(backgroundFrame);
    // Added after the background, so the overlay draws on top.
    addView(overlayFrame);
  }

  private String tagFor(String suffix) {
    // The view id keeps tags distinct when several pagers share a FragmentManager, e.g.
    // "gobi:layerpager:7:overlay" for id 7.
    return "gobi:layerpager:" + getId() + ":" + suffix;
  }

  public void setPages(Fragment background, Fragment overlay, FragmentManager fragmentManager) {
    if (pagesSet)
      throw new UnsupportedOperationException("LayeredPager only supports setting pages once");

    Logger.log("Insets: SetPages to Layered Pager");
    FragmentTransaction txn = fragmentManager.beginTransaction();
    txn.add(backgroundFrame.getId(), background, tagFor("background"));
    txn.add(overlayFrame.getId(), overlay, tagFor("overlay"));
    txn.commit();

    // Runs the commit at once, so both fragments are attached before setPages returns.
    fragmentManager.executePendingTransactions();

    pagesSet = true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Takes the size the parent offers (0 when unspecified) and gives each visible frame exactly
    // that size minus padding.
    setMeasuredDimension(
        getDefaultSize(0, widthMeasureSpec),
        getDefaultSize(0, heightMeasureSpec));

    int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

    int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

    if (overlayFrame.getVisibility() != GONE) {
      overlayFrame.measure(wSpec, hSpec);
    }

    if (backgroundFrame.getVisibility() != GONE) {
      backgroundFrame.measure(wSpec, hSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int height = b - t;

    if (backgroundFrame.getVisibility() != GONE) {
      backgroundFrame.layout(0, 0, backgroundFrame.getMeasuredWidth(), backgroundFrame.getMeasuredHeight());
    }

    if (overlayFrame.getVisibility() != GONE) {
      // The overlay keeps its full height at this offset: at position 0.3 in a 1000 px view it
      // spans 300 to 1300.
      int top = overlayOffset(height);
      overlayFrame.layout(0, top, overlayFrame.getMeasuredWidth(), top + overlayFrame.getMeasuredHeight());
    }
  }

  public void animateToPage(int page) {
    // animateOverlay returns true unconditionally, so activePage is set at once, before the
    // animation ends.
    if (animateOverlay(1f - page)) {
      activePage = page;
    }
  }

  private ValueAnimator overlayAnimator;

  private boolean animateOverlay(float to) {
    // Stops a running animator so two never drive the position together.
    cancelAnimation();

    overlayAnimator = ValueAnimator.ofFloat(getOverlayPosition(), to);
    overlayAnimator.setDuration(250);
    overlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animation) {
        setOverlayPosition((Float) animation.getAnimatedValue());
      }
    });

    overlayAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Runs only on a normal finish, since cancelAnimation strips this listener before
        // cancelling.
        setScrollState(0);
      }
    });

    setScrollState(2);
    overlayAnimator.start();

    return true;
  }

  private boolean shouldSnapToBackground(float velocityY) {
    // Negative velocity is upward: an upward fling faster than the minimum, or a position under
    // 0.5, goes to 0. At 0.4 with no velocity it goes to 0; at 0.7 it goes back to 1.
    return (velocityY < -minFlingVelocity || getOverlayPosition() < 0.5);
  }

  /**
   * Ends a drag and releases the velocity tracker; velocityY comes from the caller.
   */
  public void settleOverlay(float velocityY) {
    dragging = false;
    dragRejected = false;

    // Snap fully open on an upward fling or once dragged past halfway
    if (shouldSnapToBackground(velocityY)) {
      animateOverlay(0);
      activePage = 1;
    } else {
      animateOverlay(1);
      activePage = 0;
    }

    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }

  @Override
  @TargetApi(20)
  public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    if (Build.VERSION.SDK_INT >= 20) {
      int count = getChildCount();

      Logger.log("Insets: OnAPplyWindowInsetsToLayeredPager");
      Logger.log("childcount = %s", count);

      // Each frame gets the same insets directly, whatever the other consumes.
      for (int i = 0; i < count; i++) {
        View child = getChildAt(i);
        child.dispatchApplyWindowInsets(insets);
      }
    }

    return super.onApplyWindowInsets(insets);
  }

  private void notifyOverlayPosition(float fraction, int position) {
    // Called with no null check, so a listener must be registered before the overlay first moves.
    overlayPositionListener.onOverlayPositionChanged(fraction, position);
  }

  public void onPointerUp(MotionEvent ev) {
    int upPointerIndex = ev.getActionIndex();
    if (ev.getPointerId(upPointerIndex) == activePointerId) {
      // Follows the remaining pointer at the other index and resets lastY so the overlay doesn't
      // jump; clearing the tracker drops the old pointer's motion.
      final int newPointerIndex = upPointerIndex == 0 ? 1 : 0;

      lastY = ev.getY(newPointerIndex);
      activePointerId = ev.getPointerId(newPointerIndex);

      if (velocityTracker != null) {
        velocityTracker.clear();
      }
    }
  }

  public void cancelAnimation() {
    if (overlayAnimator != null) {
      // Removing listeners first keeps cancel from running onAnimationEnd, which would reset the
      // state to idle just as a drag takes over.
      overlayAnimator.removeAllListeners();
      overlayAnimator.cancel();
    }
  }

  public boolean dragOverlay(float y) {
    // A finger moving down makes deltaY negative and raises the position: 14 px down in a 1000 px
    // view adds 0.014.
    float deltaY = lastY - y;
    lastY = y;

    float delta = deltaY / getHeight();
    setOverlayPosition(getOverlayPosition() - delta);

    return true;
  }

  private boolean dragRejected;

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (!pagingEnabled)
      return false;

    // First pass: up or cancel ends the gesture; other events short-circuit once the gesture is
    // decided, intercepting while dragging and declining after a rejection.
    switch (MotionEventCompat.getActionMasked(ev)) {
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP: {
        dragging = false;
        dragRejected = false;
        activePointerId = -1;

        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }

        return false;

      }
      case MotionEvent.ACTION_DOWN:
        break;
      default: {
        if (dragging) {
          return true;
        } else if (dragRejected) {
          return false;
        }
      }
    }

    switch (MotionEventCompat.getActionMasked(ev)) {
      case MotionEvent.ACTION_DOWN: {
        downY = ev.getY();
        lastY = downY;
        downX = ev.getX();
        activePointerId = ev.getPointerId(0);
        dragRejected = false;

        // A press during settling stops the animation and grabs the overlay, so this ACTION_DOWN
        // is intercepted.
        if (scrollState == 2) {
          cancelAnimation();
          dragging = true;
          setScrollState(1);
        } else {
          dragging = false;
        }

        break;
      }

      case MotionEvent.ACTION_POINTER_UP: {
        onPointerUp(ev);
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        // Only single-pointer moves with a tracked pointer count, and positions are read from
        // pointer index 0.
        if (ev.getPointerCount() == 1 && activePointerId != -1) {
          float dx = Math.abs(ev.getX() - downX);
          float y = ev.getY();
          float dy = y - lastY;
          float yDiff = Math.abs(dy);

          // Vertical travel beyond the slop that exceeds horizontal travel since the press starts
          // a drag; horizontal travel beyond the slop rejects the gesture until the next press.
          if (yDiff > touchSlop && yDiff > dx) {
            dragging = true;
            setScrollState(1);
            // Starts the drag one slop from the press so the slop isn't applied: press at 100,
            // slop 16, move to 130 gives lastY 116 and a 14 px drag.
            lastY = dy > 0 ? downY + touchSlop : downY - touchSlop;
          } else if (dx > touchSlop) {
            dragRejected = true;
          }

          if (dragging) {
            dragOverlay(y);
          }
        }

        break;
      }
    }

    // The tracker is released on up, cancel or settleOverlay.
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }

    velocityTracker.addMovement(ev);

    return dragging;
  }

  public void enablePaging() {
    pagingEnabled = true;
  }

  public void disablePaging() {
    pagingEnabled = false;
  }

  public void setBackgroundBackground(Drawable bg) {
    backgroundFrame.setBackground(bg);
  }

  @Override
  public void setClipChildren(boolean clips) {
    super.setClipChildren(clips);
    backgroundFrame.setClipChildren(clips);
    overlayFrame.setClipChildren(clips);
  }

  public void setOnScrollStateChangedListener(ScrollStateListener listener) {
    scrollStateListener = listener;
  }

  public void setOnOverlayPositionChangedListener(OverlayPositionListener listener) {
    overlayPositionListener = listener;
  }

  private float overlayPosition = 1;

  private float getOverlayPosition() {
    return overlayPosition;
  }

  private void setOverlayPosition(float y) {
    // Values below 0 become 0.
    if (y < 0) {
      setOverlayPosition(0);
    } else {
      int top = getOverlayTop();
      overlayPosition = y;

      // Relayout only when the whole-pixel top moves.
      if (top != getOverlayTop())
        overlayFrame.requestLayout();

      notifyOverlayPosition(y, getOverlayTop());
    }
  }

  private int getOverlayTop() {
    return overlayOffset(getHeight());
  }

  private int overlayOffset(int height) {
    return (int) (overlayPosition * height);
  }

  public void setActivePage(int page) {
    activePage = page;
    // Jumps straight to the page's position, with no animation and no scroll-state change.
    setOverlayPosition(1f - (float) page);
  }

  public int getActivePage() {
    return activePage;
  }

  public int getScrollState() {
    return scrollState;
  }

  public void setScrollState(int state) {
    int oldState = scrollState;
    if (scrollState != 0 && state == 0) {
      int foo = activePage;
    }

    if (state != scrollState) {
      if (scrollStateListener != null) {
        scrollStateListener.onScrollStateChanged(state);
      }
    }

    scrollState = state;
  }
}
