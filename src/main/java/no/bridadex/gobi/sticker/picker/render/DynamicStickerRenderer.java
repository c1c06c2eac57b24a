/*
 * Draws time-based stickers as bitmaps. render picks a layout from the suffix of the item's name.
 * Each helper builds text views offscreen, measures and lays them out, and puts their drawing
 * cache into the ImageView supplied by the fragment. Both helpers then resize that ImageView and
 * its parent to the rendered size, so the view must already have a parent with layout params. The
 * fragment is dismissed after every call, including for unrecognized names.
 */
package no.bridadex.gobi.sticker.picker.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;
import me.grantland.widget.AutofitHelper;
import no.bridadex.gobi.sticker.picker.model.StickerItem;
import no.bridadex.gobi.sticker.picker.ui.StickerCollectionFragment;
import no.bridadex.gobi.view.CustomFontTextView;

public class DynamicStickerRenderer {

	public void render(final StickerCollectionFragment.StickerHost stickerHost, final StickerItem item,
			final StickerCollectionFragment fragment) {
		
		final ImageView view = fragment.screenRatio();
		final Context context = fragment.getContext();

		final String logInfo = item.getName();
		// "skam" selects type 1 and "skam2" selects type 0; "skam2" does not end in "skam", so the
		// order of these two tests does not matter. "clock", "dateShort" and "dateLong" select
		// date types 0, 1 and 2.
		if (logInfo.endsWith("skam")) {
			renderSkam(view, 1, context);
		} else if (logInfo.endsWith("skam2")) {
			renderSkam(view, 0, context);
		} else if (logInfo.endsWith("clock")) {
			renderClock(view, 0, context);
		} else if (logInfo.endsWith("dateShort")) {
			renderClock(view, 1, context);
		} else if (logInfo.endsWith("dateLong")) {
			renderClock(view, 2, context);
		} else {
			Timber.e("No dynamic sticker recognized for sticker: %s", item);
		}

		fragment.dismiss();
	}

	private void renderClock(final ImageView view, final int dateType, final Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		CustomFontTextView textView = new CustomFontTextView(context);
		textView.setTypeface("proximanovasoft-regular.otf");
		// The shadow radius is 4 dp converted to pixels, drawn in black with alpha 0x7F.
		textView.setShadowLayer(4 * metrics.density, 0, 0, 0x7F000000);
		// The width is fixed at 60 percent of the screen; for example, 648 px on a 1080 px wide
		// screen.
		int maxWidth = (int) (metrics.widthPixels * 0.6f);

		textView.setMaxLines(1);
		textView.setSingleLine();
		textView.setTextColor(Color.WHITE);
		// The text starts at 400 px; AutofitHelper then shrinks it until it fits the fixed width
		// on its single line.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 400f);

		String date;
		final Date d = new Date();
		String dateFormat;
		// Type 0 gives 24-hour hours and minutes, 1 gives two-digit day, month and year, and 2
		// gives day, abbreviated month name and four-digit year. The formatter uses the default
		// locale.
		switch (dateType) {
		case 0:
			dateFormat = "HH:mm";
			break;
		case 1:
			dateFormat = "dd.MM.yy";
			break;
		case 2:
			dateFormat = "d.MMM.yyyy";
			break;
		default:
			dateFormat = "";
			Timber.e("Invalid date sticker type: %s", dateType);
			break;
		}
		date = new SimpleDateFormat(dateFormat).format(d);
		textView.setText(date);


		AutofitHelper.create(textView);

		// The width is measured exactly at maxWidth while the height is left free, so the measured
		// height is whatever one line of the fitted text needs.
		textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int viewHeight = textView.getMeasuredHeight();
		int viewWidth = textView.getMeasuredWidth();
		Timber.d("Measured dimensions: w %s, h%s", viewWidth, viewHeight);

		// Layout gives the view a real size, which getDrawingCache needs in order to produce a
		// bitmap of the text.
		textView.layout(0, 0, maxWidth, viewHeight);
		textView.setDrawingCacheEnabled(true);
		final Bitmap drawingCache = textView.getDrawingCache();

		// The ImageView gets the measured size, and its parent is then sized to match.
		view.setImageBitmap(drawingCache);
		view.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
		
		View top = (View) view.getParent();
		ViewGroup.LayoutParams lp = top.getLayoutParams();
		lp.width = viewWidth;
		lp.height = viewHeight;
		top.setLayoutParams(lp);
	}

	private void renderSkam(final ImageView view, final int type, final Context context) {

		// Type 0 selects the shorter variant; type 1 and any other value select the taller one.
		boolean haikara;
		switch (type) {
		case 0:
			haikara = true;
			break;
		case 1:
			haikara = false;
			break;
		default:
			haikara = false;
			break;
		}

		int drawableHeight;
		if (haikara) {
			drawableHeight = 232;
		} else {
			drawableHeight = 450;
		}


		// Meta
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final int screenWidth = metrics.widthPixels;
		// The display height keeps the ratio of the 512-wide layout at screen width; for example,
		// 1080 * 450 / 512 = 949 px, or 489 px for 232. Multiplying first keeps the integer
		// division from losing more.
		final int viewHeight = screenWidth * drawableHeight / 512;

		// Views
		FrameLayout parent = new FrameLayout(context);

		CustomFontTextView topText = new CustomFontTextView(context);
		CustomFontTextView bottomText = new CustomFontTextView(context);

		// Fonts
		topText.setTypeface(haikara ? "helvetica-neue.medium.ttf" : "helvetica-neue.regular.ttf");
		bottomText.setTypeface(haikara ? "helvetica-neue.light.ttf" : "helvetica-neue.bold.ttf");

		// Params
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(512, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(512, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		topText.setLayoutParams(params);
		bottomText.setLayoutParams(bottomParams);

		// Text properties
		topText.setMaxLines(1);
		bottomText.setMaxLines(1);

		// Style
		topText.setTextColor(0xFFE4DF01);
		bottomText.setTextColor(0xFFE4DF01);

		// The top text is 126 px in both variants. The bottom text is 111 px for the short variant
		// and 300 px for the tall one, before autofit shrinks either.
		final float px = 126f;
		float py;
		if (haikara) {
			py = 111f;
		} else {
			py = 300f;
		}
		topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, py);

		// Basic text
		String upperText, lowerText;
		final Date d = new Date();

		// The weekday name uses the default locale and is upper-cased; the time uses Locale.US in
		// 24-hour form.
		SimpleDateFormat upperFormat = new SimpleDateFormat("EEEE");
		SimpleDateFormat lowerFormat = new SimpleDateFormat("HH:mm", Locale.US);

		upperText = upperFormat.format(d).toUpperCase();
		lowerText = lowerFormat.format(d);

		topText.setText(upperText);


		bottomText.setText(lowerText);


		AutofitHelper.create(topText);
		AutofitHelper.create(bottomText);

		parent.addView(topText);
		parent.addView(bottomText);

		// The container is measured and laid out at 512 by drawableHeight, with the top text
		// pinned to the top edge and the time to the bottom edge.
		parent.measure(512, drawableHeight);
		parent.layout(0, 0, 512, drawableHeight);

		parent.setDrawingCacheEnabled(true);
		final Bitmap drawingCache = parent.getDrawingCache();

		view.setImageBitmap(drawingCache);
		// The sticker is shown at full screen width and the proportional height, and its parent is
		// resized to match.
		view.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, viewHeight));

		View top = (View) view.getParent();
		ViewGroup.LayoutParams lp = top.getLayoutParams();
		lp.width = screenWidth;
		lp.height = viewHeight;
		top.setLayoutParams(lp);
	}
}
