/*
 * A multi-line text field laid over the screen that the user can drag up and down while idle and
 * tap to edit. onTouchEvent tells a drag from a tap. Drags move the view through setPosition,
 * within bounds built from the window top and bottom, the bar heights and a drag padding. A tap
 * calls setEditMode, which toggles focus, keyboard and position and then notifies the listener.
 * Window bounds should be supplied through the setters or setValuesFromDecorView before dragging,
 * or the clamps stay off.
 */
package no.bridadex.gobi.sdk.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import timber.log.Timber;

public class TextOverlayView extends AppCompatEditText {

	private EditModeListener listener;

	/**
	 * statusBarHeight is written both by setValuesFromDecorView and by onApplyWindowInsets, and
	 * whichever ran last is used in setPosition; navBarHeight comes only from the insets.
	 */
	private int statusBarHeight = 0;
	private int navBarHeight = 0;
	private float dragPadding;
	/**
	 * -1 means the bound is unknown, and setPosition skips the matching clamp while it stays -1.
	 */
	private int windowTop = -1;
	private int windowBottom = -1;
	private float touchDownX;
	private float touchDownY;
	float startY;
	/**
	 * Y to restore on leaving edit mode; it is updated on touch down and on every drag step, so it
	 * follows the last dragged position.
	 */
	private float savedY;
	private boolean editMode = false;
	private boolean frozen = false;
	private boolean hasMoved;
	private boolean repositionOnExit = true;
	private InputMethodManager inputMethodManager;
	private boolean pending = false;

	public TextOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.textViewStyle);
		initView(context);
	}

	public TextOverlayView(Context context) {
		this(context, null);
	}

	/**
	 * editMode is still false here, so the view starts out neither focusable nor clickable and
	 * shows no cursor until setEditMode(true).
	 */
	private void initView(Context context) {

		// TextView
		// ---------------------------------------------------------------------
		setMaxLines(6);

		// EditText
		// ---------------------------------------------------------------------
		setFocusable(editMode);
		setFocusableInTouchMode(editMode);
		setClickable(editMode);
		setCursorVisible(editMode);

		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// 45 dp converted to pixels (90 px at density 2) and kept free at the top and bottom edges
		// while dragging.
		dragPadding = context.getResources().getDisplayMetrics().density * 45;
	}

	public void setListener(EditModeListener listener) {
		this.listener = listener;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	public void setWindowTop(int windowTop) {
		this.windowTop = windowTop;
	}

	public void setWindowBottom(int windowBottom) {
		this.windowBottom = windowBottom;
	}

	public void setValuesFromDecorView(View decorView) {
		Rect rect = new Rect();
		decorView.getWindowVisibleDisplayFrame(rect);

		// Get status bar height if not fullscreen
		if ((decorView.getSystemUiVisibility() & 0x0004) == 0) {
			// When bit 0x0004 of the system UI visibility is clear, the top of the visible frame
			// is taken as the status bar height; otherwise the earlier value stays.
			setStatusBarHeight(rect.top);
			Timber.d("Status bar is %d px high.", rect.top);
		}

		setWindowTop(rect.top);
		setWindowBottom(rect.bottom);
	}

	public void setEditMode(boolean editMode) {
		// Calls with the current value return here, so taps while editing and back presses while
		// idle change nothing.
		if (editMode == this.editMode) return;
		this.editMode = editMode;

		setFocusable(editMode);
		setFocusableInTouchMode(editMode);
		setClickable(editMode);
		setCursorVisible(editMode);

		if (editMode) {

			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

			requestFocus();
			inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

			getText();

			// While editing, the view is lifted to a third of the window bottom (y = 640 for a
			// bottom of 1920), and its old Y is kept for the way back.
			savedY = getY();
			setY(windowBottom / 3f);
		} else {
			setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			clearFocus();
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			if (repositionOnExit) setY(savedY);

			// Make invisible if empty
			if (getText().length() == 0) setVisibility(INVISIBLE);
		}

		// The listener hears isTallScreen on entering and screenRatio on leaving, after the view
		// has already been updated.
		if (listener != null) {
			if (editMode) listener.isTallScreen();
			else listener.screenRatio();
		}
	}
	public boolean getEditMode() {
		return editMode;
	}
	@Override
	protected boolean getDefaultEditable() {
		return true;
	}
	public void setRepositionOnExitEditMode(boolean value) {
		repositionOnExit = value;
	}
	public void setIsFrozen(boolean value) {
		frozen = value;
		// Freezing forces edit mode off first, and onTouchEvent then ignores every touch until the
		// view is unfrozen.
		if (value) setEditMode(false);
	}
	public boolean isFrozen() {
		return this.frozen;
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			statusBarHeight = insets.getSystemWindowInsetTop();
			navBarHeight = insets.getSystemWindowInsetBottom();
		}
		return insets;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Exit edit mode on back
		if (event.getAction() == KeyEvent.ACTION_UP &&
				keyCode == KeyEvent.KEYCODE_BACK) {
			// The release of the back key exits edit mode and is consumed even when the view was
			// not editing.
			setEditMode(false);
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (frozen) return false;

		switch (event.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				hasMoved = false;
				if (!editMode) {
					touchDownX = event.getRawX();
					touchDownY = event.getRawY();
					startY = getY();
					savedY = getY();
					// The down event is consumed here without reaching the base text view, and the
					// starting finger and view positions are recorded for the drag.
					return true;
				}
				break;

			case (MotionEvent.ACTION_MOVE):
				if (!editMode) {
					float distSq = distanceSquared(event);
					// 64 is the square of an 8 px radius. Moves inside it still reposition the
					// view but do not count as a drag, and the first move beyond it marks the drag
					// while skipping repositioning for that one event.
					if (!hasMoved && distSq > 64) {
						hasMoved = true;
					} else {
						setPosition(event);
					}
				}
				break;

			case (MotionEvent.ACTION_UP):
			case (MotionEvent.ACTION_CANCEL):
				// A completed touch without a drag enters edit mode. In edit mode this repeats harmlessly
				// because setEditMode ignores an unchanged value.
				if (!hasMoved && event.getAction() == MotionEvent.ACTION_UP) enterEditMode();
		}

		return super.onTouchEvent(event);
	}

	private void setPosition(MotionEvent event) {
		float minY = windowTop + dragPadding + statusBarHeight;
		float maxY = windowBottom - dragPadding - getHeight() - navBarHeight;
		// Y follows the finger's raw offset from the down point. With 90 px padding, windowTop 0,
		// status bar 48, windowBottom 1920, height 200 and nav bar 96, y is clamped to the range
		// 138 to 1534.
		float y = event.getRawY() - touchDownY + startY;

		if (y < minY && windowTop > -1) y = minY;
		else if (y > maxY && windowBottom > -1) y = maxY;

		setY(y);
		// Saved so that leaving edit mode returns the view to where it was last dragged.
		savedY = y;
	}

	private float distanceSquared(MotionEvent event) {
		float x = event.getRawX() - touchDownX;
		float y = event.getRawY() - touchDownY;
		return x*x + y*y;
	}

	private void enterEditMode() {
		Timber.d("onTapped: Entering edit mode");
		setEditMode(true);
	}

	public interface EditModeListener {
		public void isTallScreen();
		public void screenRatio();
	}

}
