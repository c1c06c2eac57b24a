/*
 * Fills one sticker cell: it sets the sticker on its view, loads its image, and shows or hides the
 * lock icon, progress text, progress bar and new badge according to the sticker's flags. Only
 * stickers with a description get the lock state and progress. Others are drawn untinted with the
 * progress parts hidden. A progress string of the form current/max also drives the bar.
 */
package no.bridadex.gobi.sticker.picker.ui.collection;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.sdk.camera2.ImageLoader;
import no.bridadex.gobi.sticker.picker.model.StickerItem;
import no.bridadex.gobi.sticker.picker.ui.StickerView;

import timber.log.Timber;

public final class StickerItemHolder extends RecyclerView.ViewHolder {

	private final StickerView stickerView;
	private final TextView progressText;
	private final ProgressBar progressBar;
	private final View newBadge;
	private StickerItem sticker;

	/**
	 * The listeners are attached once here and reused by every later bind of this holder.
	 */
	public StickerItemHolder(View itemView, View.OnClickListener clickListener,
							 View.OnLongClickListener longClickListener) {
		super(itemView);

		stickerView = itemView
			.findViewById(R.id.stickerView_listItemStickerCollectionSticker_sticker);
		progressText = itemView
			.findViewById(R.id.textView_listItemStickerCollectionSticker_progress);
		progressBar = itemView
			.findViewById(R.id.progressBar_listItemStickerCollectionSticker_progress);
		newBadge = itemView
			.findViewById(R.id.textView_listItemStickerCollectionSticker_new);

		stickerView.setOnClickListener(clickListener);
		stickerView.setOnLongClickListener(longClickListener);
	}

	public void bind(StickerItem sticker, ImageLoader imageLoader) {
		this.sticker = sticker;
		stickerView.setSticker(sticker);

		if (sticker.hasDescription()) {
			if (sticker.isUnlocked()) {
				stickerView.clearColorFilter();
				progressText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.sticker_unlocked_white_transparent, 0);
			} else {
				// Locked stickers are drawn as a faint white silhouette: SRC_IN keeps the image's
				// shape but replaces its colours with white at alpha 0x33.
				stickerView.setColorFilter(0x33FFFFFF, PorterDuff.Mode.SRC_IN);
				progressText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.sticker_locked_white_transparent, 0);
			}

			String progress = sticker.getProgress();
			progressText.setVisibility(View.VISIBLE);
			progressText.setText(progress);

			if (!TextUtils.isEmpty(progress)) {
				// Only digits, a slash and more digits pass this test. So "3/10" sets max 10 and
				// progress 3, while "3 of 10" takes the else branch and hides the bar.
				if (progress.matches("\\d+/\\d+")) {
					String[] parts = progress.split("/");

					if (TextUtils.isDigitsOnly(parts[0]) && TextUtils.isDigitsOnly(parts[1])) {
						Integer current = Integer.valueOf(parts[0]);
						Integer max = Integer.valueOf(parts[1]);
						progressBar.setMax(max);
						progressBar.setProgress(current);
						progressBar.setVisibility(View.VISIBLE);
					} else {
						Timber.e("String does not contain only digits: %s", progress);
					}
				} else {
					Timber.e("String is not progress string: %s", progress);
					progressBar.setVisibility(View.INVISIBLE);
				}
			} else {
				// TextUtils.isEmpty also covers null, so a missing progress string ends here and
				// hides the bar.
				Timber.i("String is not progress string: %s", progress);
				progressBar.setVisibility(View.INVISIBLE);
			}

		} else {
			stickerView.clearColorFilter();
			progressText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}

		// The badge is shown only for a sticker that is both new and unlocked; GONE also removes
		// it from the layout.
		newBadge.setVisibility(sticker.isNew() && sticker.isUnlocked()
			? View.VISIBLE
			: View.GONE);
		progressText.setText(sticker.getProgress());
		imageLoader.load(stickerView, sticker.getUrl());
	}
}
