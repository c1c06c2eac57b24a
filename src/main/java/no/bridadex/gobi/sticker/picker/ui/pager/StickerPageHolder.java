/*
 * Builds one pager page: a three-column vertical grid of the stickers in one category. Each page
 * owns its own StickerCollectionAdapter, wired to the picker and image loader once at creation,
 * and bind only replaces that adapter's list.
 */
package no.bridadex.gobi.sticker.picker.ui.pager;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import no.bridadex.gobi.R;
import no.bridadex.gobi.sdk.camera2.ImageLoader;
import no.bridadex.gobi.sticker.picker.StickerPickerListener;
import no.bridadex.gobi.sticker.picker.model.StickerCategory;
import no.bridadex.gobi.sticker.picker.ui.collection.StickerCollectionAdapter;

/**
 * Sticker picker page holder. Represents a sticker "category", in which the stickers are layed out
 * in a scrollable grid.
 */

public final class StickerPageHolder extends RecyclerView.ViewHolder {

	private final RecyclerView recyclerView;
	private final StickerCollectionAdapter stickerAdapter;

	public StickerPageHolder(View itemView, StickerPickerListener picker,
							 ImageLoader imageLoader) {
		super(itemView);

		recyclerView = itemView
			.findViewById(R.id.recyclerView_listItem_stickerPage);
		recyclerView.setLayoutManager(
			new GridLayoutManager(itemView.getContext(), 3,
												 GridLayoutManager.VERTICAL, false));

		stickerAdapter = new StickerCollectionAdapter(itemView.getContext(), imageLoader);
		stickerAdapter.setPicker(picker);
		recyclerView.setAdapter(stickerAdapter);
	}

	/**
	 * The category's sticker list is handed to the adapter, which stores it and redraws the whole
	 * grid.
	 */
	public void bind(StickerCategory stickerPage) {
		stickerAdapter.setItems(stickerPage.getStickers());
	}
}
