/*
 * A vertical list that, when a drag runs past the top, stops scrolling its items and moves the
 * whole view down through setTranslationY instead, with resistance that grows with the offset. The
 * nested layout manager spots an upward scroll it couldn't fully take, sets SCROLL_ELASTIC_TOP and
 * passes the rest to scheduleElasticReturn. While an elastic state holds, onTouchEvent drives the
 * offset itself through scrollWithElastic. When the finger lifts, snapBack removes a fifth of the
 * offset per animation frame until it falls under one pixel, then restores SCROLL_INTERNAL.
 * elasticScrollPadTop, scrollingState and lastTouchY are shared by all these paths.
 */
package no.bridadex.gobi.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ElasticRecyclerView extends RecyclerView {

  public static enum ScrollingState {
    SCROLL_INTERNAL,
    SCROLL_ELASTIC_TOP,
    SCROLL_ELASTIC_BOTTOM,
  }

  public static interface OnScrolledListener {
    void onScrolled(ScrollingState state, int dy);
  }

  public static class ElasticLinearLayoutManager extends LinearLayoutManager {
    ElasticRecyclerView recyclerView;

    protected ElasticLinearLayoutManager(Context context, ElasticRecyclerView recyclerView) {
      super(context);
      this.recyclerView = recyclerView;
    }

    @Override
    public boolean canScrollVertically() {
      // Returning false in an elastic state stops RecyclerView from scrolling items, so drags in
      // that state reach only the elastic handling.
      return recyclerView.getScrollingState() == ScrollingState.SCROLL_INTERNAL && super.canScrollVertically();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
      int scrolled = super.scrollVerticallyBy(dy, recycler, state);
      // Listeners get the consumed amount under the state as it was before this call may switch to
      // elastic.
      recyclerView.notifyScrolled(recyclerView.getScrollingState(), scrolled);
      // Only an upward scroll (negative dy) that the list couldn't fully consume enters the
      // elastic state; dy -30 with -10 consumed hands -20 to scheduleElasticReturn.
      if (Math.abs(scrolled) < Math.abs(dy) && dy < 0) {
        recyclerView.setScrollingState(ScrollingState.SCROLL_ELASTIC_TOP);
        recyclerView.scheduleElasticReturn(dy - scrolled);
      }
      return scrolled;
    }
  }

  private ElasticLinearLayoutManager elasticLayoutManager;
  private ScrollingState scrollingState;
  private OnScrolledListener scrollListener;
  public void setOnScrolledListener(OnScrolledListener listener) {
    this.scrollListener = listener;
  }

  /**
   * Elastic offset in pixels, mirrored into translationY as a whole number; 0 means at rest.
   */
  private double elasticScrollPadTop;

  public ElasticRecyclerView(Context context) {
    super(context);
    init();
  }

  public ElasticRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ElasticRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    elasticLayoutManager = new ElasticLinearLayoutManager(getContext(), this);

    scrollingState = ScrollingState.SCROLL_INTERNAL;

    elasticScrollPadTop = 0;

    // Goes to the superclass directly because this class's setLayoutManager(LayoutManager) throws.
    super.setLayoutManager(elasticLayoutManager);
    setOverScrollMode(OVER_SCROLL_NEVER);
  }

  /**
   * Moves the offset one unit of dy at a time and returns how much of dy it consumed, signed like
   * dy, so scrollWithElastic can give the rest to the list. Positive dy shrinks the offset and
   * negative dy grows it.
   */
  private int scrollElasticBy(int dy) {
    double y = getElasticScrollPadTop();
    int absDy = Math.abs(dy);
    int dist = Integer.signum(dy);

    int i;
    for (i = 0; i < absDy; i++) {
      // Reaching zero while shrinking ends the loop and leaves the rest of dy unconsumed; growing
      // is never cut short.
      if (y <= 0 && dist > 0) {
        y = 0;
        break;
      }

      // From 0 with dy -3 the offset grows by 1, then 0.990, then 0.981, ending near 2.97 with all
      // of -3 consumed. From 1.5 with dy 5 it shrinks by 0.985 and 0.995, stops on the third pass,
      // and 2 is returned.
      y -= dampingFactor(y) * dist;
    }

    this.setElasticScrollPadTop(y);

    int offset = i * dist;

    ScrollingState state = getScrollingState();
    notifyScrolled(state, offset);

    return offset;
  }

  private void notifyScrolled(ScrollingState state, int dy) {
    if (scrollListener != null) {
      scrollListener.onScrolled(state, dy);
    }
  }

  private void scrollWithElastic(int dy) {
    int scrolled = scrollElasticBy(dy);
    // A part the offset couldn't absorb means it is back at zero, so the list resumes and scrolls
    // the remainder, 3 of dy 5 in the example above.
    if (scrolled != dy) {
      setScrollingState(ScrollingState.SCROLL_INTERNAL);
      scrollBy(0, dy - scrolled);
    }
  }

  protected void settleElastic(double current, double target, Runnable finisher) {
    // A target under one pixel ends the return and re-enables item scrolling; otherwise the
    // finisher is posted for the next frame, which keeps the snapBack loop going.
    if (target < 1) {
      setElasticScrollPadTop(0);
      setScrollingState(ScrollingState.SCROLL_INTERNAL);
    } else {
      setElasticScrollPadTop(target);

      if (finisher != null)
        ViewCompat.postOnAnimation(this, finisher);
    }
  }

  protected void releaseElastic() {
    snapBack(0);
  }

  protected void snapBack(double velocity) {
    if (getElasticScrollPadTop() <= 0) {
      settleElastic(0, 0, null);
      return;
    }

    ViewCompat.postOnAnimation(this, new Runnable() {
      @Override
      public void run() {
        // A new touch stops the loop without settling; the elastic state stays, so onTouchEvent
        // takes over the drag.
        if (touchInProgress)
          return;

        double ptY = getElasticScrollPadTop();
        double offset = elasticDelta(ptY);

        // Each frame keeps 80% of the offset: from 10 the targets are 8, 6.4 and so on, and the
        // eleventh, about 0.86, ends the return.
        settleElastic(ptY, ptY - offset, this);
      }
    });
  }

  private int touchSlop = -1;

  private boolean touchInProgress = false;
  private boolean dragging;
  private int activePointerId;
  private int lastTouchY;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Outside the elastic states the drag bookkeeping is still refreshed, so a later switch to
    // elastic starts from this event's pointer and position.
    if (getScrollingState() != ScrollingState.SCROLL_ELASTIC_TOP && getScrollingState() != ScrollingState.SCROLL_ELASTIC_BOTTOM) {
      boolean ended = event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
      dragging = !ended;
      if (ended)
        touchInProgress = false;
      activePointerId = event.getPointerId(0);
      lastTouchY = (int) event.getY();
      snapBack(0);
      // A press on no item is refused, so the rest of that gesture isn't delivered to this view.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN && findChildViewUnder(event.getX(), event.getY()) == null) {
        return false;
      }
      return super.onTouchEvent(event);
    }

    if (touchSlop < 0) {
      touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        dragging = false;
        activePointerId = -1;
        touchInProgress = false;

        snapBack(0);
        return super.onTouchEvent(event);
      }

      case MotionEvent.ACTION_DOWN: {
        touchInProgress = true;
        lastTouchY = (int) event.getY();
        activePointerId = event.getPointerId(0);

        return true;
      }

      case MotionEvent.ACTION_MOVE: {
        touchInProgress = true;

        int actualIndex = event.findPointerIndex(activePointerId);
        if (actualIndex == -1) {
          return false;
        }

        int y = (int) event.getY(actualIndex);
        int dy = lastTouchY - y;
        // The first move beyond the touch slop starts the drag and removes the slop from dy, so
        // the offset doesn't jump by that distance.
        if (!dragging && Math.abs(dy) > touchSlop) {
          dragging = true;
          if (dy > 0) {
            dy -= touchSlop;
          } else {
            dy += touchSlop;
          }
        }

        if (dragging) {
          lastTouchY = y;

          if (dy != 0) {
            scrollWithElastic(dy);
          }
        }

        return true;
      }

      default: return true;
    }
  }

  /**
   * Posting runs the work after the layout manager's scroll call has returned; leftover is
   * negative.
   */
  private void scheduleElasticReturn(final int leftover) {
    post(new Runnable() {
      @Override
      public void run() {
        scrollElasticBy(leftover);
        snapBack(0);

        postDelayed(new Runnable() {
          @Override
          public void run() {
            // One second later the return is restarted if no drag is active and an offset remains,
            // such as after a touch halted the earlier loop.
            if (!dragging && getElasticScrollPadTop() > 0)
              snapBack(0);
          }
        }, 1000);
      }
    });
  }

  private double getElasticScrollPadTop() {
    return elasticScrollPadTop;
  }

  private void applyElasticTranslation(double offset, boolean bottom) {
    this.elasticScrollPadTop = offset;

    int oldY = (int) getTranslationY();
    int newY = (int) offset;
    setTranslationY(newY);

    // Touch y is measured in the view's own coordinates, which shift with its translation; moving
    // down 5 px lowers a still finger's y by 5, so lastTouchY drops by 5 too and dy reflects only
    // real finger travel.
    lastTouchY -= newY - oldY;
  }

  private void setElasticScrollPadTop(double offset) {
    applyElasticTranslation(offset, true);
  }

  private ScrollingState getScrollingState() {
    return scrollingState;
  }

  private void setScrollingState(ScrollingState state) {
    scrollingState = state;
  }

  public void setLayoutManager(ElasticLinearLayoutManager manager) {
    super.setLayoutManager(manager);
  }

  @Override
  public final void setLayoutManager(RecyclerView.LayoutManager layout) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Cannot set custom layout manager on ElasticRecyclerView");
  }

  // Resistance grows as the elastic offset increases
  protected static double dampingFactor(double distance) {
    // Gives 1 at offset 0, 0.5 at 100 and 0.25 at 300.
    return 100.0 / (100.0 + distance);
  }

  protected static double elasticDelta(double distance) {
    return distance * 0.2;
  }
}
