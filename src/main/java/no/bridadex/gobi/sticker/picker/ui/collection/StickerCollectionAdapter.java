/*
 * Shows the stickers of one category as a recycler list and turns gestures on them into picker
 * events. setItems swaps the whole list and redraws it. Each row is built by createItemHolder from
 * one layout and filled by StickerItemHolder.bind with the shared ImageLoader. A tap reports the
 * sticker as added to the StickerPickerListener, and a long press reports it as removed; in both
 * cases the sticker is read from the touched view at event time.
 */
package no.bridadex.gobi.sticker.picker.ui.collection;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.sdk.camera2.ImageLoader;
import no.bridadex.gobi.sticker.picker.StickerPickerListener;
import no.bridadex.gobi.sticker.picker.model.StickerItem;
import no.bridadex.gobi.sticker.picker.ui.StickerView;

public class StickerCollectionAdapter extends RecyclerView.Adapter {

	/**
	 * One listener instance serves every row. Because the sticker is read from the view when it is
	 * tapped, a recycled row reports the sticker it shows now.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			StickerItem sticker = ((StickerView) view).getSticker();
			picker.onStickerAdded(sticker);
		}
	};

	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override public boolean onLongClick(View view) {
			StickerItem sticker = ((StickerView) view).getSticker();
			picker.onStickerRemoved(sticker);
			// Returning true consumes the long press, so it is not also handled as a click.
			return true;
		}
	};


	private List<StickerItem> items;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;

	/**
	 * Read on each click rather than captured per row, so a later setPicker also redirects rows
	 * already on screen.
	 */
	StickerPickerListener picker;

	public StickerCollectionAdapter(Context context, ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		this.items = new ArrayList<>(0);
		this.inflater = LayoutInflater.from(context);
	}

	public void setPicker(StickerPickerListener picker) {
		this.picker = picker;
	}

	public void setItems(List<StickerItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override public int getItemCount() {
		return items.size();
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemHolder((StickerItemHolder) holder, position);
	}

	public StickerItemHolder createItemHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.list_item_sticker_collection_sticker,
			parent, false);
		return new StickerItemHolder(itemView, clickListener, longClickListener);
	}

	public void bindItemHolder(StickerItemHolder holder, int position) {
		holder.bind(items.get(position), imageLoader);
	}
}
