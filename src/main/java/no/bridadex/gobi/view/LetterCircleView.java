/*
 * A text view showing one letter centred on a filled, anti-aliased circle. The circle is a
 * ShapeDrawable whose Paint is held in paint, so setBackgroundColor recolors the circle rather
 * than replacing it. Color and letter may come from the LetterCircleView styleable attributes.
 */
package no.bridadex.gobi.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;

import no.bridadex.gobi.R;
import no.bridadex.gobi.util.StringUtils;

public class LetterCircleView extends CustomFontTextView {

  private Paint paint;

  private String circleText = "";
  private int circleColor = 0;

  public LetterCircleView(Context context) {
    this(context, null);
  }

  public LetterCircleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LetterCircleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
    paint = drawable.getPaint();
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);

    setGravity(Gravity.CENTER);

    if (attrs != null) {
      Resources.Theme theme = context.getTheme();
      TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.LetterCircleView, 0, 0);
      try {
        // Index 0 is the circle color and index 1 the letter; without them the color is 0 and no
        // text is set.
        circleColor = array.getColor(0, 0);

        String letter = array.getString(1);
        if (letter != null) {
          setCircleText(letter);
        }
      } finally {
        array.recycle();
      }
    }

    paint.setColor(circleColor);
    setBackgroundDrawable(drawable);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
    int desiredHeight = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();

    // Both sides resolve against their specs and the smaller wins, so a resolved 48 by 40 yields a
    // 40 by 40 square.
    int width = Math.min(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    setMeasuredDimension(width, width);
  }

  public void setCircleText(String letter) {
    // Null or empty clears the shown text but leaves circleText at its last value.
    if (letter == null || letter.length() == 0) {
      setText("");
    } else {
      // Requests the range 0 to 1 from StringUtils.substringSafe.
      circleText = StringUtils.substringSafe(letter, 0, 1);
      setText(circleText);
    }
  }

  public String getCircleText() {
    return circleText;
  }

  @Override
  public void setBackgroundColor(int color) {
    // Changes only the circle's paint; invalidate makes it redraw.
    paint.setColor(color);
    invalidate();
  }
}
