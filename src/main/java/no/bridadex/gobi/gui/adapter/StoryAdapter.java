/*
 * Backs a RecyclerView with one flat list of rows and picks a ListItemDelegate for each row by the
 * row's id. registerType stores delegates by layout id. Each row's getId must match one of those
 * keys, because both onCreateViewHolder and onBindViewHolder look up the delegate in that map.
 * StorySectionController arranges the list into sections through the insert, remove and index
 * methods.
 */
package no.bridadex.gobi.gui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.model.IdentifiedValue;

public class StoryAdapter extends RecyclerView.Adapter {
    /**
     * Keyed by layout id. A view type with no registered delegate yields null, and the create or
     * bind call then throws a NullPointerException.
     */
    private SparseArray<ListItemDelegate> renderers = new SparseArray<>();
    private List<IdentifiedValue> items = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    public StoryAdapter(Context context, LayoutInflater inflater) {

        // Constructor for creating and injecting StoryAdapter
        this.context = context;
        this.inflater = inflater;
    }

    public void addItems(List<IdentifiedValue> entries, int index) {

        // Adding items to the adapter

        this.items.addAll(index, entries);
        // Rebinds every row, not only the inserted range; index must lie between 0 and the current
        // size.
        this.notifyDataSetChanged();
    }

    public void removeItem(IdentifiedValue value) {
        if (this.items.contains(value)) {
            // The index is taken before removal, so the notification gives the row's old position;
            // only the first equal row is removed.
            int index = items.indexOf(value);
            this.items.remove(value);
            this.notifyItemRemoved(index);
        }
    }

    public void removeItemAt(int position) {

        // Remove item from adapters stored objects

        if (this.items.size() > position) {
            this.items.remove(position);
            this.notifyItemRemoved(position);
        }
    }

    public void removeAndRefresh(IdentifiedValue value) {
        // Removes nothing: it only asks for the value's row to be rebound at its current index.
        notifyItemChanged(items.indexOf(value));
    }

    public int indexOfItem(IdentifiedValue value) {
        return items.indexOf(value);
    }

    public void insertItem(IdentifiedValue value, int index) {
        // The index may be anything from 0 to the current size; outside that range ArrayList
        // throws.
        this.items.add(index, value);
        this.notifyItemInserted(index);
    }

    public IdentifiedValue getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getId();
    }

    @Override
    public long getItemId(int position) {

        //ItemIds prevents collision among views

        return items.get(position).getTimestamp();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return renderers.get(viewType).createViewHolder(parent, inflater);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IdentifiedValue row = items.get(position);
        int id = row.getId();
        ListItemDelegate delegate = renderers.get(id);
        delegate.bindViewHolder(holder, row, context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void registerType(ListItemDelegate renderer) {

        renderers.put(renderer.getLayoutId(), renderer);

    }
}
