/*
 * Supplies the sticker pager with one page per category, using a StickerPageHolder as each page's
 * key object. instantiateItem inflates, binds and attaches a page, isViewFromObject matches a view
 * to its holder, and destroyItem detaches it. Reporting every item as POSITION_NONE makes the
 * pager drop and rebuild all pages after setPages, so a new category list replaces the old pages.
 */
package no.bridadex.gobi.sticker.picker.ui.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.sdk.camera2.ImageLoader;
import no.bridadex.gobi.sticker.picker.StickerPickerListener;
import no.bridadex.gobi.sticker.picker.model.StickerCategory;

import timber.log.Timber;

public class StickerPagerAdapter extends PagerAdapter {

	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	private List<StickerCategory> pages;
	/**
	 * Each page captures this when it is built, so setPicker must run before pages are
	 * instantiated; later calls do not reach pages that already exist.
	 */
	private StickerPickerListener picker;

	public StickerPagerAdapter(Context context, ImageLoader imageLoader) {
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		pages = new ArrayList<>(0);
	}

	public void setPages(List<StickerCategory> pages) {
		this.pages = pages;
		notifyDataSetChanged();
	}

	public void setPicker(StickerPickerListener picker) {
		this.picker = picker;
	}

	@Override public int getCount() {
		return pages.size();
	}

	@Override public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.list_item_sticker_page, container, false);
		StickerCategory stickerPage = pages.get(position);

		Timber.d("Instantiating item %s %s", position, stickerPage.getName());
		StickerPageHolder holder =
			new StickerPageHolder(view, picker, imageLoader);

		holder.bind(stickerPage);

		container.addView(view);
		return holder;
	}

	@Override public boolean isViewFromObject(View view, Object item) {
		return view == ((StickerPageHolder) item).itemView;
	}

	@Override public void destroyItem(ViewGroup container, int position, Object item) {
		container.removeView(((StickerPageHolder) item).itemView);
	}

	/**
	 * Tab titles are the category names at the same index.
	 */
	@Override public CharSequence getPageTitle(int position) {
		return pages.get(position).getName();
	}

	@Override public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
