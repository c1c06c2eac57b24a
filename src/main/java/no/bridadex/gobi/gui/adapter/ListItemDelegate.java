package no.bridadex.gobi.gui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import no.bridadex.gobi.model.IdentifiedValue;

/**
 * Responsible for creation and binding of view holders with items in a list.
 *
 */
public abstract class ListItemDelegate {

    /**
     * The layout resource this delegate inflates. It is fixed at construction.
     */
    private final int layoutId;
    /**
     * Null until setAdapter is called.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Subclasses pass the same layout id that their entries carry as layout type.
     */
    public ListItemDelegate(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Create a view holder for the given view type.
     * @param parent The parent of the view in the recycler view.
     * @param inflater Layout inflater.
     * @return A properly created view holder.
     */
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater);

    /**
     * Binds a viewHolder with proper values.
     *
     * @param holder The holder instance created in {@link #createViewHolder(ViewGroup, LayoutInflater)}.
     */
    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, IdentifiedValue item, Context context);

    /**
     * Set reference to adapter.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }
}
