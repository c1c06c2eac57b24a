package no.bridadex.gobi.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import no.bridadex.gobi.sdk.R;
import timber.log.Timber;

/**
 * A linear color picker.
 *  - Single bar
 *  - Hue spectrum followed by highlight, white and black; alpha picked by touching left of the bar
 *  - Color selection finger indicator
 */
public class ColorPickerView extends View {

    /** Size in pixels of the swatch ring radius */
    private float ringRadius;

    /** Width of the ring, i.e. letting the painting color show */
    private float ringWidth;

    /** Width in pixels of the picker */
    private float pickerWidth;

    /** Width in pixels of the outline of the picker */
    private float pickerBorderWidth;

    /** Color for the outline of the picker */
    private int borderColor;

    /** Whether the indicator dot is visible */
    private boolean indicatorVisible = false;

    /** Y-coordinate of the indicator dot inside the view in pixels */
    private float indicatorY;

    /** X-coordinate for the center of the gradient in the view in pixels */
    private float gradientCenterX;

    /** The color that was last picked */
    private int pickedColor = Color.RED;

    /** The alpha value for the color that was last picked */
    private int pickedAlpha = 255;

    /** Distance from hue bar in pixels where the transparency touch detection starts */
    private float alphaDistanceThreshold;

    /** Margins around the picker bar, the area where alpha picking is active */
    private float alphaMargin;

    /** Listener for when the picked color changes */
    private OnColorPickedListener onColorPickedListener;

    /**
     * bitmap holds the rendered color bar. It stays null until a size change leaves room for the
     * bar, and onDraw draws nothing while it is null.
     */
    private Paint paint;
    private Bitmap bitmap;

    /** Creates a color picker view programmatically */
    public ColorPickerView(final Context context) {
        super(context);
        initAttributes(context, null);
    }

    /** Creates a color picker view from an XML layout */
    public ColorPickerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        if (attrs != null) {
            // Extract XML attributes
            final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorPickerView, 0, 0);

            // These fallbacks are used as pixel values as given. In this branch only alphaMargin
            // is scaled by density.
            pickerWidth = typedArray.getDimension(R.styleable.ColorPickerView_pickerWidth, 16);
            borderColor = typedArray.getColor(R.styleable.ColorPickerView_borderColor, 0xFF666666);
            pickerBorderWidth = typedArray.getDimension(R.styleable.ColorPickerView_pickerBorderWidth, 1);
            ringRadius = typedArray.getDimension(R.styleable.ColorPickerView_ringRadius, 16);
            ringWidth = typedArray.getDimension(R.styleable.ColorPickerView_ringWidth, 4);
            alphaDistanceThreshold = typedArray.getDimension(R.styleable.ColorPickerView_alphaDistanceTreshhold, 16);
            typedArray.recycle();

            // alphaMargin has no XML attribute, so it is always 8 dp.
            alphaMargin = 8 * density;
        } else {
            pickerBorderWidth = 1;
            pickerWidth = 16;
            ringRadius = 16;
            borderColor = 0xFF666666;
            ringWidth = 4;
            alphaDistanceThreshold = 16;
            alphaMargin = 8;

            // Resize to density
            pickerWidth *= density;
            pickerBorderWidth *= density;
            ringRadius *= density;
            ringWidth *= density;
            alphaDistanceThreshold *= density;
            alphaMargin *= density;
        }

        // Initialize fields
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(pickedColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
    }

    /**
     * Updates the bitmap color bar based on the current height/orientation
     *
     * @param height The height of the view in pixels
     */
    private void createColorsBitmap(final float height) {
        // Remove the ring radius from both ends
        final float h = height - ringRadius * 2;
        final float width = pickerWidth;
        final float borderWidth = pickerBorderWidth;

        // A view too short for the ring gets no new bitmap; any previous bitmap is kept.
        if (h <= 0) {
            Timber.e("Invalid height %.1f in createColorsBitmap. Aborting", h);
            return;
        }

        // Ten stops: seven hues from 0 to 360 in steps of 60, so red sits at both ends, followed
        // by highlight, white and black in indices 7, 8 and 9.
        final int[] colors = new int[10];
        final float[] hsvColor = {0.0f, 1.0f, 1.0f};

        // Hue stops around the full circle
        for (int i = 0; i < 7; i++) {
            hsvColor[0] = 60.0f * i;
            colors[i] = Color.HSVToColor(hsvColor);
        }

        // 3 colors for the ending
        colors[colors.length - 3] = 0xFFCC8A2B; // Highlight
        colors[colors.length - 2] = 0xFFFFFFFF; // White
        colors[colors.length - 1] = 0xFF000000; // Black

        // With null positions the stops are spread evenly from y 0 to y h.
        final LinearGradient lg = new LinearGradient(
                0,
                0,
                0,
                h,
                colors,
                null,
                Shader.TileMode.CLAMP);

        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        // We make this round so it's not super sharp
        p.setStrokeCap(Paint.Cap.ROUND);

        final Bitmap bitmap = Bitmap.createBitmap((int) width, (int) h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Draw outline
        p.setColor(borderColor);
        // Round caps stick out width/2 beyond each end, so the line is inset by that much to keep
        // the caps inside the bitmap.
        final float outlineX = width / 2;
        canvas.drawLine(outlineX, outlineX, outlineX, h - outlineX, p);

        // Draw gradient
        final float innerWidth = width - borderWidth * 2;
        p.setShader(lg);
        p.setStrokeWidth(innerWidth);
        final float gradientX = borderWidth + innerWidth / 2;
        canvas.drawLine(gradientX, gradientX, gradientX, h - gradientX, p);

        // Recycle the previous bitmap
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }

        this.bitmap = bitmap;
        this.gradientCenterX = gradientX;

        // In the layout editor the indicator is shown mid-bar so the preview shows it.
        if (isInEditMode()) {
            indicatorVisible = true;
            indicatorY = this.bitmap.getHeight() / 2.0F + ringRadius;
            pickedColor = 0xFF2DAEE4;
        }
    }

    /**
     * Set listener for when a new color is picked
     *
     * @param onColorPickedListener The observer to notify when a new color is picked
     */
    public void setOnColorPickedListener(final OnColorPickedListener onColorPickedListener) {
        this.onColorPickedListener = onColorPickedListener;
    }

    /**
     * The current selected color, including the picked alpha value
     */
    public int getPickedColor() {
        return pickedColor;
    }

    /**
     * The current selected alpha value, in the range {@code 0} to {@code 255}
     */
    public int getPickedAlpha() {
        return pickedAlpha;
    }

    private void notifyColorPicked() {
        if (onColorPickedListener != null) {
            onColorPickedListener.onColorPicked(pickedColor);
        }
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The bar length follows the view height, so the bitmap is rebuilt on every size change.
        createColorsBitmap(height);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Calculate sizes
        final int width = getPaddingLeft() + getPaddingRight() + (int) Math.max((ringRadius * 2) + ringWidth, pickerWidth);
        // The height is at least one ring diameter plus 10 px, so the bar height h stays positive.
        final int height = (int) Math.max(getSuggestedMinimumHeight(), ringRadius * 2 + 10);

        // Resolve with specs and set the measurement
        final int w = resolveSize(width, widthMeasureSpec);
        final int h = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventConsumed = super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches outside the picker are ignored without redrawing
                if (isTouchOutside(event)) return eventConsumed;
                indicatorVisible = true;
                eventConsumed = true;
                updatePicked(event);
                break;

            case MotionEvent.ACTION_MOVE:
                updatePicked(event);
                break;

            // The listener hears only UP and CANCEL, not moves; getPickedColor returns the live
            // value.
            case MotionEvent.ACTION_UP:
                indicatorVisible = false;
                notifyColorPicked();
                break;

            case MotionEvent.ACTION_CANCEL:
                indicatorVisible = false;
                notifyColorPicked();
                break;

            default:
        }

        invalidate();

        return eventConsumed;
    }

    private boolean isTouchOutside(final MotionEvent event) {
        // The touch area is the bar plus alphaMargin on each side, centered horizontally, and lies
        // vertically between the ring ends.
        final float colorRectMinX = getWidth() / 2.0F - (alphaMargin + pickerWidth / 2);
        final float colorRectMaxX = getWidth() / 2.0F + (alphaMargin + pickerWidth / 2);
        final float colorRectMinY = ringRadius;
        final float colorRectMaxY = getHeight() - ringRadius;

        final float eventX = event.getX();
        final float eventY = event.getY();

        return eventX < colorRectMinX ||
                eventX > colorRectMaxX ||
                eventY < colorRectMinY ||
                eventY > colorRectMaxY;
    }

    private void updatePicked(final MotionEvent event) {
        indicatorY = event.getY();

        // Force the indicatorY to stay inside the gradient area
        if (indicatorY <= ringRadius + pickerBorderWidth) {
            // The sampled bitmap row is indicatorY - ringRadius, so these bounds keep it between
            // border + 1 and h - 1 - border.
            indicatorY = ringRadius + pickerBorderWidth + 1;
        } else if (indicatorY >= getHeight() - pickerBorderWidth - ringRadius) {
            indicatorY = getHeight() - 1 - pickerBorderWidth - ringRadius;
        }

        updatePickedColor();

        // Hackish logic for detecting alpha touches
        final float center = getWidth() / 2.0F;
        if (event.getX() < center - alphaDistanceThreshold) {
            // Alpha rises linearly with raw x, from 0 at x 30 to 255 where raw x reaches getX() +
            // center - alphaDistanceThreshold. For example, getX 100, center 40 and threshold 16
            // give a span of 94, and raw x 77 gives 127.
            pickedAlpha = (int) ((event.getRawX() - 30) / (getX() + center - alphaDistanceThreshold - 30) * 255);

            if (pickedAlpha < 0) {
                pickedAlpha = 0; // too low
            } else if (pickedAlpha > 255) {
                pickedAlpha = 255; // too high
            }
        } else {
            pickedAlpha = 255; // Always fully opaque otherwise
        }

        // Update RGB alpha value
        pickedColor = (pickedColor & 0x00ffffff); // remove current alpha from pickedColor
        // Alpha goes into the top byte. For example, 127 over 0x00FF0000 gives 0x7FFF0000.
        pickedColor = pickedColor | (pickedAlpha << 24);
    }

    private void updatePickedColor() {
        // x is the gradient's center column; y is moved from view to bitmap coordinates by
        // removing the top ring offset.
        pickedColor = bitmap.getPixel((int) gradientCenterX, (int) (indicatorY - ringRadius));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (bitmap != null) {
            // The bar is centered horizontally and drawn ringRadius down, which matches the offset
            // used when sampling.
            final float bitmapX = (getWidth() - bitmap.getWidth()) / 2.0F;

            // Draw bitmap (linear color bar with outlines)
            canvas.drawBitmap(bitmap, bitmapX, ringRadius, null);

            if (indicatorVisible) {
                paint.setColor(pickedColor);

                // Draw indicator dot
                final float x = bitmapX + gradientCenterX;
                final float y = indicatorY;
                // The radius is measured to the middle of the stroke, so the ring's outer edge
                // lands at ringRadius.
                canvas.drawCircle(x, y, ringRadius - ringWidth/2, paint);
            }
        }
    }

    /** Listener for when a new color is picked */
    public interface OnColorPickedListener {
        /**
         * Called when a new color is picked
         *
         * @param color The new color picked
         */
        void onColorPicked(int color);
    }
}
