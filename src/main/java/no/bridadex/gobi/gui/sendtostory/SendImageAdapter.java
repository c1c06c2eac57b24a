/*
 * Feeds a RecyclerView with sectioned story rows for choosing where to send an image. setStories
 * builds the full list of headers and stories in items and loads it into a SortedList, whose
 * SendImageDiffCallback keeps rows ordered by section, header first, then by story string, and
 * reports each change to this adapter. filter trims the SortedList to the rows StoryFilter accepts
 * and drops headers left without stories, while items stays whole so a later query can restore
 * rows.
 */
package no.bridadex.gobi.gui.sendtostory;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import timber.log.Timber;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.view.CustomFontTextView;

public class SendImageAdapter extends RecyclerView.Adapter {

    private final StoryFilter filter;
    private final SortedList<SendImageItem> sortedList;

    /**
     * One instance per StoryViewHolder, repointed by setItem on every bind, so a click reports the
     * item the recycled row shows at that moment.
     */
    static final class StoryClickListener implements View.OnClickListener {
        private final OnStoryClickListener listener;
        private SendImageItem item;
        private final SendImageAdapter adapter;

        public StoryClickListener(OnStoryClickListener listener, SendImageAdapter adapter) {
            this.listener = listener;
            this.adapter = adapter;
        }

        public void setItem(SendImageItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            listener.onStoryClick(adapter, item.story, item);
        }
    }

    public interface OnStoryClickListener {
        void onStoryClick(SendImageAdapter adapter, StoryToSendTo story, SendImageItem item);
    }

    /**
     * Every row from the last setStories call; empty before it, so filter then leaves the list
     * empty.
     */
    private List<SendImageItem> items;
    private final LayoutInflater inflater;
    private final OnStoryClickListener listener;

    private String headerText;

    public SendImageAdapter(LayoutInflater inflater, OnStoryClickListener listener) {
        this.filter = new StoryFilter();
        // The callback turns SortedList inserts, removals, moves and changes into this adapter's
        // notify calls.
        this.sortedList = new SortedList<>(SendImageItem.class, new SendImageDiffCallback(this));
        this.items = Collections.emptyList();
        this.inflater = inflater;
        this.listener = listener;
        headerText = "Send to";
        // Ids come from SendImageItem.key, letting RecyclerView keep row identity while filtering
        // adds and removes rows.
        setHasStableIds(true);
    }

    public void setStories(List<StoryToSendTo> recommended, List<StoryToSendTo> priv, List<StoryToSendTo> open, Set<StoryToSendTo> selected) {
        // Sized for all stories plus at most three headers.
        items = new ArrayList<SendImageItem>(recommended.size() + open.size() + priv.size() + 4);
        addSection(recommended, items, 0, selected);
        addSection(priv, items, 1, selected);
        addSection(open, items, 2, selected);
        // Batching makes clear and addAll reach RecyclerView as combined notifications.
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        sortedList.addAll(items);
        sortedList.endBatchedUpdates();
    }

    /**
     * Create filtered list of stories to show
     * @param query text the story has to contain, or null to show all
     * @return the number of rows left in the list
     */
    public int filter(String query) {
        Timber.d("Query = %s", query);
        filter.setQuery(query);
        // Counts matching story rows per section; a section with no match gets no entry.
        SparseIntArray sectionSize = new SparseIntArray(3);
        int toSubtract = 0;
        sortedList.beginBatchedUpdates();
        try {
            // Filter out all items not matching the filter
            for (SendImageItem item : items) {
                // Headers always match, so they are kept here and judged in the second pass. With
                // a query matching two private stories only, sectionSize becomes {1: 2}, and the
                // headers of sections 0 and 2 are removed below.
                if (filter.matches(item)) {
                    if (item.viewType != R.layout.list_item_send_image_header) {
                        sectionSize.put(item.section, sectionSize.get(item.section, 0) + 1);
                    }
                    // Rows still showing from an earlier query are not added twice.
                    if (sortedList.indexOf(item) == -1) {
                        sortedList.add(item);
                    }
                } else {
                    sortedList.remove(item);
                }
            }

            // Remove headers if there are no items of their type
            for (int i = sortedList.size() - 1; i >= 0; i--) {
                SendImageItem item = sortedList.get(i);
                if (item == null) {
                    Timber.e("Story adapter has a null item!");
                    sortedList.removeItemAt(i);
                } else if (item.viewType == R.layout.list_item_send_image_header) {
                    if (sectionSize.get(item.section, 0) == 0) {
                        sortedList.remove(item);
                    }
                }
            }
        } finally {
            // Ends the batch even when a step throws, so the SortedList is not left batching.
            sortedList.endBatchedUpdates();
        }
        int size = sectionSize.size();
        for (int i = 0; i < size; i ++) {
            if (sectionSize.get(sectionSize.keyAt(i)) == 0) {
                toSubtract ++;
            }
        }
        return sortedList.size() - toSubtract;
    }

    /**
     * Flips selected in place on each row whose story string equals the given story's, then
     * notifies that position to rebind the row.
     */
    public void updateSelection(final StoryToSendTo story, boolean isActive) {

        int len = sortedList.size();
        final String s = story.getStory();


        for (int i = 0; i < len; i++) {
            SendImageItem item = sortedList.get(i);
            if (item.story != null && s.equals(item.story.getStory())) {
                item.selected = isActive;
                // Item could be used in multiple sections
                notifyItemChanged(i);
            }
        }
    }

    /**
     * An empty source adds nothing, not even a header, so a section without stories never appears.
     * Selection is copied from the set through StoryToSendTo's equals and hashCode.
     */
    private static void addSection(List<StoryToSendTo> source, List<SendImageItem> destination, int section, Set<StoryToSendTo> selected) {
        if (!source.isEmpty()) {
            destination.add(new SendImageItem(R.layout.list_item_send_image_header, section, null));
            for (StoryToSendTo story : source) {
                SendImageItem item = new SendImageItem(R.layout.list_item_send_image, section, story);
                if (selected.contains(story)) {
                    item.selected = true;
                }
                destination.add(item);
            }
        }
    }

    /**
     * The view type is a layout resource id and is inflated as is; any other layout throws.
     */
    public SendImageViewHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        v = inflater.inflate(viewType, parent, false);
        if (viewType == R.layout.list_item_send_image_header) {
            CustomFontTextView titleView = (CustomFontTextView) v.findViewById(R.id.textview_list_item_send_image_header);
            return new HeaderViewHolder(v, titleView);
        } else if (viewType == R.layout.list_item_send_image) {
            TextView titleView = (TextView) v.findViewById(R.id.textView_list_item_send_image);
            View checkMark = v.findViewById(R.id.view_send_image_checkmark);
            View typeMark = v.findViewById(R.id.view_send_image_storyTypeMark);
            return new StoryViewHolder(v, titleView, checkMark, typeMark, new StoryClickListener(listener, this));
        } else {
            throw new RuntimeException("Unknown viewtype " + viewType);
        }
    }

    public void bindItem(SendImageViewHolder holder, int position) {
        holder.bind(sortedList.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SendImageViewHolder) holder, position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the stable key of the item at this position, as set up by setHasStableIds.
        return sortedList.get(position).key;
    }

    @Override
    public int getItemViewType(int position) {
        return sortedList.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }
}
