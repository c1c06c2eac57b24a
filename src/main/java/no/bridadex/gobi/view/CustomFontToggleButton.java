package no.bridadex.gobi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import no.bridadex.gobi.R;

/**
 * A {@link CustomFontButton} that switches its text and text color when
 * {@link #setActivated(boolean)} is called.
 */
public class CustomFontToggleButton extends CustomFontButton {

    /**
     * Text shown while inactive.
     */
    private String inactiveText;
    /**
     * Text shown while active.
     */
    private String activeText;
    /**
     * Text color while inactive.
     */
    private int inactiveTextColor;
    /**
     * Text color while active.
     */
    private int activeTextColor;

    /**
     * Only the constructors taking attributes read them. Otherwise both texts stay null and both
     * colours stay 0, which is fully transparent.
     */
    public CustomFontToggleButton(Context context) {
        super(context);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.getResources()
                .obtainAttributes(attrs, R.styleable.CustomFontToggleButton);
        // The raw indices must match the attribute order in
        // ResourceIds.CoreStyleable.CustomFontToggleButton: 0 active colour, 1 active text, 2
        // inactive colour, 3 inactive text.
        inactiveTextColor = typedArray.getColor(2, 0);
        activeTextColor = typedArray.getColor(0, 0);
        inactiveText = typedArray.getString(3);
        activeText = typedArray.getString(1);

        // Recycle TypedArray so that it can be re-used
        typedArray.recycle();
    }

    /**
     * Activate or disable the button.
     *
     * @param activated {@code True} to change drawing to {@link #activeText}
     * with {@link #activeTextColor} and
     * {@code false} to change drawing to {@link #inactiveText}
     * with {@link #inactiveTextColor}
     */
    @Override
    public void setActivated(boolean activated) {
        // A null text is shown as empty.
        if (activated) {
            this.setText(activeText);
            this.setTextColor(activeTextColor);

        } else {
            this.setText(inactiveText);
            this.setTextColor(inactiveTextColor);
        }
        // The text and colour are set before the activated state itself changes.
        super.setActivated(activated);
    }
}
