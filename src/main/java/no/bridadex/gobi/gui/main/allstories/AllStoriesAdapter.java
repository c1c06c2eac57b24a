/*
 * Keeps story rows and group header rows in one SortedList and shows them in a RecyclerView, with
 * the private group first. setStories rebuilds the list and adds a header only for a group that
 * has stories. removeStory drops one row and then removes any header whose group has no stories
 * left. The DiffCallback orders items and passes each insert, removal, move and change on to this
 * adapter, so callers never notify it themselves. Each item's view type is a layout resource id,
 * which picks both the view holder and the layout to inflate.
 */
package no.bridadex.gobi.gui.main.allstories;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryStatus;
import timber.log.Timber;

class AllStoriesAdapter extends RecyclerView.Adapter {

    /**
     * May be null; each click handler checks it before calling.
     */
    private final StoryClickListener listener;
    private SortedList<AllStoriesItem> sortedList;

    /**
     * Each header is a single reused instance, and removeStory finds it again through
     * AllStoriesItem.equals, which matches on name, view type and privacy.
     */
    private AllStoriesItem privateHeader = new AllStoriesItem("Private", true);
    private AllStoriesItem publicHeader = new AllStoriesItem("Public", false);

    public AllStoriesAdapter(StoryClickListener listener) {
        this.listener = listener;
        // The callback gets this adapter so that SortedList changes become RecyclerView
        // notifications.
        sortedList = new SortedList<>(AllStoriesItem.class, new DiffCallback(this));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The view type is the layout id returned by getItemViewType, so it is passed straight to
        // inflate; any other value throws.
        if(viewType == R.layout.list_item_all_stories_header){
            return new HeaderViewHolder(inflater.inflate(viewType, viewGroup, false));
        }
        if(viewType == R.layout.list_item_all_stories) {
            return new StoryViewHolder(inflater.inflate(viewType, viewGroup, false));
        }
        throw new IllegalArgumentException(String.format("Invalid viewType: %s", viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final AllStoriesItem item = sortedList.get(position);

        if(item.getViewType() == R.layout.list_item_all_stories_header){
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) vh;
            headerViewHolder.bind(item);
        }
        else if(item.getViewType() == R.layout.list_item_all_stories){
            StoryViewHolder storyViewHolder = (StoryViewHolder) vh;
            storyViewHolder.bind(item);

            // Listeners are set again on every bind because holders are recycled and each closure
            // must hold the item now at this position. A tap on the follow button reports
            // onStoryClicked, while a tap on the whole row reports onStoryFollowClicked.
            storyViewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onStoryClicked(item);
                    }
                }
            });

            storyViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onStoryFollowClicked(item);
                    }
                }
            });
        }

    }

    @Override
    public int getItemViewType(int position) {
        return sortedList.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    public void setStories(List<StoryStatus> stories) {

        // Batching lets SortedList merge the clear and the adds into fewer notifications, which it
        // sends at endBatchedUpdates.
        sortedList.beginBatchedUpdates();
        sortedList.clear();

        int numPrivate = 0;
        int numPublic = 0;

        for(StoryStatus status: stories) {
            // Type 1 counts as private, the same test AllStoriesItem.isPrivate uses, and any other
            // value counts as public. Example: types 1, 2 and 2 give one private and two public
            // stories, so both headers are added and the list holds five items.
            if(status.getStoryType() == 1){
                numPrivate++;
            }
            else{
                numPublic++;
            }
            sortedList.add(new AllStoriesItem(status));
        }

        // The headers' place in the list comes from compareStories, not from the order they are
        // added here.
        if(numPrivate > 0 ) sortedList.add(privateHeader);
        if(numPublic > 0 ) sortedList.add(publicHeader);

        sortedList.endBatchedUpdates();
    }

    public void removeStory(AllStoriesItem remove) {
        Timber.d("About to remove %s", remove.getName());

        sortedList.beginBatchedUpdates();

        // This returns false when no equal item is in the list, and the header check below still
        // runs.
        boolean success = sortedList.remove(remove);

        Timber.d("Removed: %s", success);

        int numPrivate = 0;
        int numPublic = 0;

        // Only story rows are counted, so a header does not keep its own group alive.
        for(int i = 0; i < sortedList.size(); i++) {
            AllStoriesItem item = sortedList.get(i);
            if(item.getViewType() == R.layout.list_item_all_stories){
                if(item.isPrivate()){
                    numPrivate++;
                }
                else{
                    numPublic++;
                }
            }
        }

        // Removing a header that is not in the list just returns false, so these calls need no
        // guard.
        if(numPrivate == 0 ) sortedList.remove(privateHeader);
        if(numPublic == 0 ) sortedList.remove(publicHeader);

        sortedList.endBatchedUpdates();
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textview_list_item_all_stories_header);
        }

        public void bind(AllStoriesItem item) {
            titleView.setText(item.getDisplayName());
            if (item.isPrivate()) {
                titleView.setBackgroundResource(R.drawable.background_rounded_side_edges_private_red);
            }
            else {
                titleView.setBackgroundResource(R.drawable.background_rounded_side_edges_open_green);
            }
        }
    }

    private static class StoryViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public View typeMark;
        public View followButton;

        public StoryViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.textView_listItemAllStories_name);
            typeMark = itemView.findViewById(R.id.view_listItemAllStories_storyTypeMark);
            followButton = itemView.findViewById(R.id.imageButton_listItemAllStories_follow);
        }

        public void bind(AllStoriesItem item) {
            nameView.setText(item.getDisplayName());
            if(item.isPrivate()){
                // Uses the same private/public split as the header, shown as a color mark beside
                // the name.
                typeMark.setBackgroundResource(R.color.gobicore_groupPrivate);
            }
            else{
                typeMark.setBackgroundResource(R.color.gobicore_groupOpen);
            }
        }
    }

    /**
     * Besides ordering, SortedListAdapterCallback turns each list change into the matching notify
     * call on the adapter given to it.
     */
    private class DiffCallback extends SortedListAdapterCallback<AllStoriesItem> {

        public DiffCallback(RecyclerView.Adapter adapter) {
            super(adapter);
        }

        @Override
        public int compare(AllStoriesItem o1, AllStoriesItem o2) {
            return compareStories(o1, o2);
        }

        // Private before public, the header first within each group, then by display name.
        public int compareStories(AllStoriesItem o1, AllStoriesItem o2) {

            if (o1.isPrivate() && !o2.isPrivate()) return -1;
            // Example: a public header as o1 against a private story as o2 returns 1 here. The
            // whole private group, its header included, therefore sorts before any public item.
            if (!o1.isPrivate() && o2.isPrivate()) return 1;

            if(o1.getViewType() == R.layout.list_item_all_stories_header
                    && o2.getViewType() != R.layout.list_item_all_stories_header) return -1;
            if(o1.getViewType() != R.layout.list_item_all_stories_header
                    && o2.getViewType() == R.layout.list_item_all_stories_header) return 1;

            // Within one group and kind, names that differ only in case compare as equal.
            return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        }

        @Override
        public boolean areContentsTheSame(AllStoriesItem o1, AllStoriesItem o2) {
            // Both checks use equals, so a row counts as the same item with the same contents
            // whenever name, view type and privacy match.
            return o2.equals(o1);
        }

        @Override
        public boolean areItemsTheSame(AllStoriesItem o1, AllStoriesItem o2) {
            return o1.equals(o2);
        }
    }

    /**
     * Implemented by the hosting fragment; the bind code above sets which tap reaches which
     * method.
     */
    public interface StoryClickListener {
        void onStoryClicked(AllStoriesItem item);

        void onStoryFollowClicked(AllStoriesItem item);
    }
}
