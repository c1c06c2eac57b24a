/*
 * Keeps a flat list of ListItem rows and hands creation and binding of each row to the
 * ViewTypeDelegate registered for that row's view type. Each mutator changes the list and then
 * sends the matching change notice, so RecyclerView and its observers stay in step. Delegates must
 * be registered, and setContext called, before rows of their type are bound, because both are
 * looked up at bind time.
 */
package no.bridadex.gobi.gui.main.uploads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class UploadsAdapter extends RecyclerView.Adapter {

    private List<ListItem> items = new ArrayList<>();
    /**
     * Keyed by view type, so registering a second delegate with the same type replaces the first.
     */
    private SparseArray<UploadsAdapter.ViewTypeDelegate> delegates = new SparseArray<>(6);
    private final LayoutInflater inflater;
    private Context context;
    private boolean myUploadsMode;

    public UploadsAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void registerDelegate(ViewTypeDelegate vtd) {
        delegates.put(vtd.getViewType(), vtd);
        // attach gives the delegate its getAdapter() link, which UploadDelegate needs when it
        // creates holders.
        vtd.attach(this);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * ListItem does not override equals, so this finds the exact instance and returns -1 when it
     * is absent.
     */
    public int indexOfItem(ListItem item) {
        return items.indexOf(item);
    }

    public void addItem(ListItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void insertItems(int startIndex, List<ListItem> insertedItems) {
        items.addAll(startIndex, insertedItems);
        notifyItemRangeInserted(startIndex, insertedItems.size());
    }

    public void removeItem(int index) {
        items.remove(index);
        notifyItemRemoved(index);
    }

    public void replaceItemsFrom(List<ListItem> newItems, int replaceFromIndex) {
        // Keeps rows 0 through replaceFromIndex inclusive and drops the rest: with 6 rows and
        // index 4, rows 0 to 4 stay and the new items start at 5.
        items = new ArrayList<>(items.subList(0, replaceFromIndex + 1));
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void replaceRange(final List<ListItem> newItems, final int start, final int end) {
        // end is exclusive: for 6 rows, start 3 and end 5 remove rows 3 and 4, so the capacity is
        // 6 - 2 + newItems.size().
        List<ListItem> nI = new ArrayList<>(items.size() - (end - start) + newItems.size());
        nI.addAll(items.subList(0, start));
        nI.addAll(newItems);
        nI.addAll(items.subList(end, items.size()));
        items = nI;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getItemId();
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // A view type with no registered delegate yields null here and the call fails.
        return delegates.get(viewType).createViewHolder(parent, inflater);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ListItem item = getItem(position);
        final int viewType = item.getViewType();
        delegates.get(viewType).bindViewHolder(holder, item, context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setMyUploadsMode(boolean myUploadsMode) {
        this.myUploadsMode = myUploadsMode;
    }

    public static abstract class ViewTypeDelegate {

        private final int viewType;
        private UploadsAdapter adapter;

        public ViewTypeDelegate(int viewType) {
            this.viewType = viewType;
        }

        public int getViewType() {
            return viewType;
        }

        private void attach(UploadsAdapter uploadsAdapter) {
            adapter = uploadsAdapter;
        }

        protected UploadsAdapter getAdapter() {
            return adapter;
        }

        public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, LayoutInflater inflater);

        public abstract void bindViewHolder(RecyclerView.ViewHolder holder, ListItem item, Context context);
    }
}
