package no.bridadex.gobi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Date;

import timber.log.Timber;

/**
 * Utility class for views, mostly to do with manging visibility or helping widgets
 */
public class ViewUtils {
    /**
     * Remove keyboard from screen if shown
     * @param activity containing the keyboard
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() == null) {
            // With no focused view, a null window token is passed.
            inputMethodManager.hideSoftInputFromWindow(null, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            // With HIDE_NOT_ALWAYS, a keyboard that was shown explicitly stays open.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboardFromView(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboardFromToken(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Opens a url in a browser whenever possible
     * @param context View context
     * @param url To open
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Adds a ripple effect if possible on the current OS,
     * otherwise a highlighted pressed state
     * @param drawable The drawable to wrap
     */
    public static Drawable withRipple(Drawable drawable) {
        return withRippleColor(drawable, Color.WHITE);
    }

    public static Drawable withRippleColor(Drawable drawable, int rippleColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The drawable is both the content and the mask, so the ripple is clipped to its
            // shape.
            return new RippleDrawable(ColorStateList.valueOf(rippleColor), drawable, drawable);
        } else {
            Drawable.ConstantState constantState = drawable.getConstantState();
            if (constantState == null) {
                Timber.w("constantState is null, using original drawable instead");
                return drawable;
            }
            // The drawable is mutated so the color filter does not reach other drawables sharing
            // its constant state.
            Drawable pressedDrawable = constantState.newDrawable().mutate();
            pressedDrawable.setColorFilter(0xFF424242, PorterDuff.Mode.SCREEN);
            StateListDrawable drawables = new StateListDrawable();
            // StateListDrawable uses the first state that matches. The wildcard matches every
            // state, so it must be added last.
            drawables.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
            drawables.addState(StateSet.WILD_CARD, drawable);
            return drawables;
        }
    }

    /**
     * Converts dp to pixels
     * @param dp To convert
     * @param context Context for accessing screen density
     * @return Pixel value for display
     */
    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, 480 dpi gives a factor of 3, so 16 dp becomes 48 px. The result is not
        // rounded.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Formats the dates as time ago
     * @param createdAt Unix seconds
     * @return Formatted string
     */
    public static String timeAgo(long createdAt) {
        // Both values are in seconds. A delta from 0 to 9 shows "now", and a negative delta means
        // createdAt lies in the future.
        long delta = (new Date().getTime() / 1000) - createdAt;
        String str;
        if (delta < 10 && delta >= 0) {
            str = "now";
        } else if (delta < 0) {
            str = formatDuration(-delta);
            Timber.e("Time %s is into the future!", createdAt);
            str += " into the future!";
        } else {
            str = formatDuration(delta) + " ago";
        }
        return str;
    }

    /**
     * Only the largest non-zero unit is shown, truncated. For example, 3725 s is "1h" and 90000 s
     * is "1d". An input of 0 gives "".
     */
    private static String formatDuration(long seconds) {
        int s, m, h, d;
        s = (int) (seconds % 60);
        seconds -= s;
        long minutes = seconds / 60;
        m = (int) (minutes % 60);
        minutes -= m;
        long hours = minutes / 60;
        h = (int) (hours % 24);
        hours -= h;
        long days = hours / 24;
        d = (int) (days);
        if (d > 0) {
            return d + "d";
        } else if (h > 0) {
            return h + "h";
        } else if (m > 0) {
            return m + "m";
        } else if (s > 0) {
            return s + "s";
        } else {
            return "";
        }
    }

    /**
     * The bitmap must be at least 8 px in each dimension, or the 1/8 scale gives a zero size and
     * createScaledBitmap throws. The passed bitmap is not recycled; only the scaled copy is.
     */
    public static Drawable blurDrawable(Bitmap bitmap, RenderScript rs, Resources resources) {
        // Scale it down, the blur usually reduces resolution anyway
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/8, bitmap.getHeight()/8, true);

        // Make an output bitmap of the same size to receive the blurred pixels
        Bitmap output = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), scaledBitmap.getConfig());
        // Element.U8_4 matches 4-byte pixels, so the source should be ARGB_8888.
        Allocation outputAllocation = Allocation.createFromBitmap(rs, output);

        // Do actual blur
        Allocation inputAllocation = Allocation.createFromBitmap(rs, scaledBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        theIntrinsic.setInput(inputAllocation);
        // ScriptIntrinsicBlur accepts radii up to 25.
        theIntrinsic.setRadius(13);
        theIntrinsic.forEach(outputAllocation);

        // Waits for the blur to finish before the script is destroyed and the result is copied
        // out.
        rs.finish();
        theIntrinsic.destroy();

        outputAllocation.copyTo(output);

        // Clean up
        scaledBitmap.recycle();
        outputAllocation.destroy();
        inputAllocation.destroy();

        // Some drawable magic to stretch and dim the drawable
        Drawable drawable = new BitmapDrawable(resources, output) {
            // Fixed from the 1/8-size output, e.g. 100x50 gives 2.0.
            final float aspectRatio = (float) output.getWidth() / (float) output.getHeight();

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                // Adjust the bounds to fill and keep proportions
                float parentAspectRatio = (float) (right - left) / (float) (bottom - top);
                // Bounds only grow from the top-left corner, so the image covers them and may
                // overflow. For example, a ratio of 2 in 300x100 bounds sets the height to 150.
                if (parentAspectRatio > aspectRatio) {
                    // The destination is wider, adjust height
                    bottom = (int) (top + (right - left) / aspectRatio);
                } else if (parentAspectRatio < aspectRatio) {
                    // The destination is taller, adjust width
                    right = (int) (left + (bottom - top) * aspectRatio);
                }

                super.setBounds(left, top, right, bottom);
            }
        }.mutate(); // Mutate so the color filter is not shared with other instances
        drawable.setColorFilter(DIM_FILTER);
        return drawable;
    }

    /**
     * Scales red, green and blue to 40 % and leaves alpha unchanged. The filter is one static
     * instance shared by all blurred drawables.
     */
    public static final ColorFilter DIM_FILTER = new ColorMatrixColorFilter(
        new float[]{
            0.4f, 0, 0, 0, 0,
            0, 0.4f, 0, 0, 0,
            0, 0, 0.4f, 0, 0,
            0, 0, 0, 1, 0});
}
