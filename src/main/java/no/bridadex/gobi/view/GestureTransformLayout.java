/*
 * A frame that moves, rotates and scales itself under two-finger gestures. Every touch is
 * intercepted, mapped through the view's own transform matrix and fed to TwoFingerGestureDetector,
 * whose listener only stores per-event deltas. onTouchEvent then adds those deltas to the view's
 * rotation, translation and clamped scale and clears them. Taps go to the click listener, and
 * through API 19 children may draw beyond the view's bounds.
 */
package no.bridadex.gobi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import no.bridadex.gobi.util.sticker.TwoFingerGestureDetector;

public class GestureTransformLayout extends FrameLayout {

  /**
   * Covers the whole int range, so a union with it lifts any clip limit.
   */
  private static Rect unclipRect;
  static {
    unclipRect = new Rect(
        Integer.MIN_VALUE, Integer.MIN_VALUE,
        Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public GestureTransformLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public GestureTransformLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  public GestureTransformLayout(Context context) {
    this(context, null);
  }

  public GestureTransformLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void init() {
    this.gestureDetector = new TwoFingerGestureDetector(getContext(), new GestureListener());

    setWillNotDraw(false);
    setScaleX(1.000001f);
    setScaleY(1.000001f);
  }

  public static interface OnGestureLayoutClickListener {
    void onGestureClick();
  }

  private OnGestureLayoutClickListener clickListener;
  public void setOnGestureLayoutClickListener(OnGestureLayoutClickListener listener) {
    this.clickListener = listener;
  }

  private TwoFingerGestureDetector gestureDetector;
  /**
   * Set by GestureListener during gestureDetector.onTouchEvent, then applied and zeroed before the
   * same onTouchEvent returns; each is a change, not an absolute value.
   */
  private float scaleDelta;
  private float rotationDelta;
  private float translateXDelta;
  private float translateYDelta;

  private boolean rotateEnabled = true;
  private boolean scaleEnabled = true;
  private boolean translateXEnabled = true;
  private boolean translateYEnabled = true;
  private boolean frozen = false;

  private float minScale = 0.2f;
  private float maxScale = 2.0f;

  public void setRotateEnabled(boolean enabled) {
    rotateEnabled = enabled;
  }

  public void setScaleEnabled(boolean enabled) {
    scaleEnabled = enabled;
  }

  public void setTranslateXEnabled(boolean enabled) {
    translateXEnabled = enabled;
  }

  public void setTranslateYEnabled(boolean enabled) {
    translateYEnabled = enabled;
  }

  public float getMinScale() {
    return minScale;
  }

  public void setMinScale(float minScale) {
    this.minScale = minScale;
  }

  public float getMaxScale() {
    return maxScale;
  }

  public void setMaxScale(float maxScale) {
    this.maxScale = maxScale;
  }

  public boolean isFrozen() {
    return frozen;
  }

  public void setFrozen(boolean frozen) {
    this.frozen = frozen;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A frozen layout reports touches as unhandled and its transform stays put.
    if (frozen)
      return false;

    MotionEvent translated = event;
    // translated is the same object as event, so the incoming event itself is rewritten through
    // the view's matrix (its current rotation, scale and translation) before the detector and the
    // superclass see it.
    translated.transform(getMatrix());

    boolean handled = false;

    handled |= gestureDetector.onTouchEvent(translated);

    if (rotateEnabled) {
      setRotation(getRotation() + rotationDelta);
    }
    if (translateXEnabled) {
      setTranslationX(getTranslationX() + translateXDelta);
    }
    if (translateYEnabled) {
      setTranslationY(getTranslationY() + translateYDelta);
    }
    if (scaleEnabled) {
      // Scale is additive and read from X: at 1.9 a delta of 0.3 gives 2.2, clamped to 2.0, and
      // both axes take that value.
      float scale = getScaleX() + scaleDelta;
      scale = Math.max(minScale, scale);
      scale = Math.min(maxScale, scale);
      setScaleX(scale);
      setScaleY(scale);
    }

    // Clearing stops a delta from being applied again on a later event the detector doesn't
    // update.
    scaleDelta = 0;
    rotationDelta = 0;
    translateXDelta = 0;
    translateYDelta = 0;

    return handled || super.onTouchEvent(translated);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Claims every touch, so children never receive touch events.
    return true;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
  }

  @Override
  protected void onDraw(Canvas canvas) {
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    canvas.save();

    // The clip is widened to the whole plane before each child draws; save and restore confine
    // that to one child.
    if (Build.VERSION.SDK_INT <= 19) {
      canvas.clipRect(unclipRect, Region.Op.UNION);
    }

    boolean more = super.drawChild(canvas, child, drawingTime);
    canvas.restore();

    return more;
  }

  private final class GestureListener implements TwoFingerGestureDetector.GestureListener {
    @Override
    public void onScale(float delta) {
      scaleDelta = delta;
    }

    @Override
    public void onRotate(float delta) {
      rotationDelta = delta;
    }

    @Override
    public void onDrag(float deltaX, float deltaY) {
      translateXDelta = deltaX;
      translateYDelta = deltaY;
    }

    @Override
    public void onTap(boolean longPress) {
      // Short and long taps both notify the listener.
      if (clickListener != null)
        clickListener.onGestureClick();
    }
  }
}
