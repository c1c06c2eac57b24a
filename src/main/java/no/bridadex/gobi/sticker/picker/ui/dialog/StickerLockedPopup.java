package no.bridadex.gobi.sticker.picker.ui.dialog;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;
import no.bridadex.gobi.R;
import no.bridadex.gobi.sdk.camera2.ImageLoader;
import no.bridadex.gobi.sdk.dialog.BaseDialogFragment;
import no.bridadex.gobi.sticker.picker.model.StickerItem;

/**
 * Dialog shown when selecting a locked sticker in the sticker picker.
 *
 */
public class StickerLockedPopup extends BaseDialogFragment {

	/**
	 * Glide is bound to this fragment, so image requests follow the dialog's lifecycle.
	 */
	private final ImageLoader imageLoader = new ImageLoader() {
		@Override
		public void load(ImageView view, String url) {
			Glide.with(StickerLockedPopup.this).load(url).asBitmap().dontAnimate().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(view);
		}
	};

	/** Newly selected sticker */
	private StickerItem sticker;

	/**
	 * Creates a new instance of {@link StickerLockedPopup}.
	 *
	 * @param sticker the sticker
	 * @return a new {@link StickerLockedPopup} instance.
	 */
	public static StickerLockedPopup newInstance(@NonNull StickerItem sticker) {
		// The sticker travels in the arguments bundle under the "sticker" key, which onCreate reads back.
		Bundle args = new Bundle();
		args.putParcelable("sticker", sticker);

		StickerLockedPopup locked = new StickerLockedPopup();
		locked.setArguments(args);

		return locked;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, sticker stays null.
		Bundle args = getArguments();
		if (args != null) {
			sticker = args.getParcelable("sticker");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_sticker_locked_popup, container, false);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView recyclerView = view.findViewById(R.id.recyclerView_dialogStickerLockedPopup_stickers);
		LinearLayout pageIndicator = view.findViewById(R.id.linearLayout_dialogStickerLockedPopup_tabIndicator);


		// Add all sticker from this set to the list of stickers
		List<StickerItem> stickers = new ArrayList<>(1);
		Timber.d("Selected sticker %s", sticker.getName());
		// Walks back along the previous-sticker chain, prepending each one, so the list runs in
		// chain order and selectionIndex ends as the selected sticker's position. For example, two
		// predecessors give [p2, p1, sticker, ...] and selectionIndex 2.
		StickerItem prev = sticker.getPrevSticker();
		int selectionIndex = 0;
		while (prev != null) {
			Timber.d("Prev sticker: %s", prev.getName());
			stickers.add(0, prev);
			selectionIndex++;
			prev = prev.getPrevSticker();
		}
		stickers.add(sticker);
		StickerItem next = sticker.getNextSticker();
		while (next != null) {
			Timber.d("Next sticker: %s", next.getName());
			stickers.add(next);
			next = next.getNextSticker();
		}

		// Create page indicator
		int indicatorDimension = (int) (4 * getResources().getDisplayMetrics().density);
		// indicatorDimension is 4dp in pixels, so density 2.0 gives 8px dots with 16px gaps.
		LinearLayout.LayoutParams indicatorParams;
		Drawable indicatorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.background_blue_circle, getActivity().getTheme());

		// There is one dot per sticker in list order, so indicator[i] matches adapter position i.
		final View[] indicator = new View[stickers.size()];
		int itemCount = stickers.size();
		for (int i = 0; i < itemCount; i++) {
			View v = new View(getContext());
			indicatorParams = new LinearLayout.LayoutParams(indicatorDimension, indicatorDimension);
			if (i < itemCount - 1) {
				// Only add right margin for all but the last item
				indicatorParams.rightMargin = indicatorDimension * 2;
			}
			ViewCompat.setBackground(v, indicatorDrawable);
			// Only the selected page's dot starts at full opacity. The scroll listener then keeps
			// exactly one dot at 1 and the rest at 0.6.
			if (i != selectionIndex) {
				v.setAlpha(0.6f);
			}
			pageIndicator.addView(v, indicatorParams);
			indicator[i] = v;
		}

		StickerAdapter adapter = new StickerAdapter(stickers, imageLoader);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
		recyclerView.setAdapter(adapter);
		recyclerView.scrollToPosition(selectionIndex);
		new PagerSnapHelper().attachToRecyclerView(recyclerView);

		if (itemCount > 1) {
			// Only add page indicator scroll listener when there is more than one page
			final int initialSelection = selectionIndex;
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				final int count = itemCount;
				// current starts at the initial selection so the first change dims the right dot.
				int current = initialSelection;

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					int scrollExtent = recyclerView.computeHorizontalScrollExtent();
					int offset = recyclerView.computeHorizontalScrollOffset();
					// This maps the scroll offset to a page. With extent 1080, offset 720 gives
					// (720+360)/1080 = 1.0, page 1, and offset 540 gives 0.83, page 0. The min keeps
					// the result a valid index into indicator. A zero extent makes the float
					// quotient infinite, which clamps to the last page.
					int newPosition = Math.min((int) ((offset + scrollExtent / 3f) / scrollExtent), count - 1);
					if (newPosition != current) {
						indicator[current].setAlpha(0.6f);
						current = newPosition;
						indicator[newPosition].setAlpha(1f);
					}
				}
			});
		}
	}


	/**
	 * Adapter for showing stickers in the popup dialog.
	 */
	private static final class StickerAdapter extends RecyclerView.Adapter<StickerViewHolder> {

		/** List of stickers to show */
		private final List<StickerItem> stickers;

		/** Used to load images */
		private final ImageLoader imageLoader;

		/**
		 * Creates a new instance of {@link StickerAdapter}.
		 */
		public StickerAdapter(List<StickerItem> stickers, ImageLoader imageLoader) {
			this.stickers = stickers;
			this.imageLoader = imageLoader;
			// Item ids are positions. The list is never changed after construction, so each id
			// names one sticker.
			setHasStableIds(true);
		}

		@Override
		public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_sticker_locked_popup, parent, false);
			return new StickerViewHolder(view);
		}

		@Override
		public void onBindViewHolder(StickerViewHolder holder, int position) {
			holder.bind(stickers.get(position), imageLoader);
		}

		@Override
		public int getItemCount() {
			return stickers.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * View which visualizes a sticker
	 */
	static final class StickerViewHolder extends RecyclerView.ViewHolder {

		/** Sticker image */
		private final ImageView stickerImage;

		/** Title text */
		private final TextView titleText;

		/** Sticker description */
		private final TextView descriptionText;

		/** Title text from the layout, shown for locked stickers */
		private final CharSequence lockedTitle;

		public StickerViewHolder(View itemView) {
			super(itemView);

			stickerImage = itemView.findViewById(R.id.imageView_layoutStickerLockedPopup_sticker);
			titleText = itemView.findViewById(R.id.textView_layoutStickerLockedPopup_title);
			descriptionText = itemView.findViewById(R.id.textView_layoutStickerLockedPopup_description);
			lockedTitle = titleText.getText();
		}

		public void bind(StickerItem sticker, ImageLoader imageLoader) {
			// Show description for all stickers; unlocked stickers get the
			// unlocked title, locked stickers get a dark tint
			descriptionText.setText(sticker.getDescription());

			if (sticker.isUnlocked()) {
				titleText.setText(R.string.dialog_stickerChallenge_unlocked);
				stickerImage.clearColorFilter();

			} else {
				// SRC_IN keeps the image's alpha but replaces its colours with this grey, leaving
				// a dark silhouette.
				titleText.setText(lockedTitle);
				int colorFilter = Color.rgb(26, 26, 26);
				stickerImage.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
			}

			imageLoader.load(stickerImage, sticker.getUrl());
		}
	}
}
