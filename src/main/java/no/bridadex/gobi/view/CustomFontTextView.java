package no.bridadex.gobi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import no.bridadex.gobi.R;
import no.bridadex.gobi.util.sticker.FontManager;

/**
 * This class is used to create a {@link AppCompatTextView} with a custom typeface.
 * Default typeface is proximanovasoft-regular.otf.
 * Other typefaces can be set with {@link #setTypeface(String)}.
 * Paint flags {@link Paint#SUBPIXEL_TEXT_FLAG} and {@link Paint#LINEAR_TEXT_FLAG} are added.
 */
public class CustomFontTextView extends AppCompatTextView {

    /**
     * Passing null attributes applies the default font and adds the paint flags.
     */
    public CustomFontTextView(Context context) {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // obtainAttributes applies no theme or style, so only values on the XML tag are read.
            final TypedArray typedArray = context.getResources()
                    .obtainAttributes(attrs, R.styleable.CustomFontTextView);
            String fontFile = typedArray.getString(R.styleable.CustomFontTextView_gobicore_fontFile);

            // fontFile is the name of the asset-file. If the attribute value is not set, fall back to the default font
            if (fontFile == null) {
                fontFile = "proximanovasoft-regular.otf";
            }

            // Set the typeface unless in edit mode
            if (!this.isInEditMode()) {
                this.setTypeface(fontFile);
            }

            // Recycle TypedArray so that it can be re-used
            typedArray.recycle();
        } else if (!this.isInEditMode()) {
            this.setTypeface("proximanovasoft-regular.otf");
        }

        // Enable subpixel and linear text rendering
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
    }

    /**
     * Create {@link android.graphics.Typeface} object from asset-file specified in parameter, and assign it to this object.
     * @param file File name of asset-file containing the font.
     */
    public final void setTypeface(String file) {
        // This overloads setTypeface(Typeface) by asset file name. It is final, so subclasses
        // cannot change how the name is resolved.
        setTypeface(FontManager.INSTANCE.getTypeface(getContext(), file));
    }

}
