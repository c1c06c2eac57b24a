/*
 * Holds a list of items for a list-style adapter, answering count, item and id from that list and
 * sharing the stored inflater with subclasses, which must supply the views.
 */
package no.bridadex.gobi.util.adapter;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for easy handling of a list of items
 * @param <T> Type of items
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    private LayoutInflater inflater;

    private List<T> items = new ArrayList<>(0);


    public BaseListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setItems(List<T> items) {
        // Null becomes an empty list so getCount never dereferences null; the caller's list itself
        // is kept, not copied.
        this.items = items == null ? new ArrayList<T>(0) : items;
        notifyDataSetChanged();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
