/*
 * A CustomFontTextView that the attribute-taking constructors mark clickable, so it reacts to
 * taps. The context-only constructor does not set clickability itself.
 */
package no.bridadex.gobi.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A clickable {@link CustomFontTextView}.
 */
public class CustomFontButton extends CustomFontTextView {
    public CustomFontButton(Context context) {
        super(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
