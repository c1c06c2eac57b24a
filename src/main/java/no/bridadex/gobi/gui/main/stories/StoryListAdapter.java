/*
 * Shows the main story list as one RecyclerView whose rows live in a SortedList of ListItem
 * entries: story status rows, pending admin story rows, headers, action buttons, padding and
 * footer. The SortedList orders them through ListItemDiffCallback, first by section, then by view
 * type, then by a per-kind comparator. setStories turns StoryStatus data into unread (section 3)
 * and read (section 5) rows. Its first call also seeds the fixed rows, and later calls merge into
 * what is shown. updateAdminStories swaps the block of pending admin rows. Both methods scroll any
 * attached list that was at its first row back to the top afterwards.
 */
package no.bridadex.gobi.gui.main.stories;

import android.support.v4.app.Fragment;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.api.model.VerifiedAdminStory;
import no.bridadex.gobi.gui.main.list.holder.GroupHeaderViewHolder;
import no.bridadex.gobi.gui.main.list.holder.PendingStoryViewHolder;
import no.bridadex.gobi.gui.main.list.holder.PlaceholderViewHolder;
import no.bridadex.gobi.gui.main.list.holder.StoriesViewHolder;
import no.bridadex.gobi.gui.main.list.item.ActionListItem;
import no.bridadex.gobi.gui.main.list.item.FooterListItem;
import no.bridadex.gobi.gui.main.list.item.HeaderListItem;
import no.bridadex.gobi.gui.main.list.item.ListItem;
import no.bridadex.gobi.gui.main.list.item.StatusListItem;
import no.bridadex.gobi.gui.main.list.item.StoryListItem;
import no.bridadex.gobi.util.sticker.StickerLoader;
import timber.log.Timber;

/**
 * The adapter we use to display different types of entries in our story list.
 * Almost all text and buttons are found in list_item_* xml-files.
 * All classes implementing RecyclerView.ViewHolder abstracts away how users see different
 * parts of the main story list (an exception is PlaceholderViewHolder, which is used for the
 * create story and administrate buttons and for the padding and footer of the list).
 *
 * setStories(List<StoryStatus>) is the main interface to update its contents.
 */
public class StoryListAdapter extends RecyclerView.Adapter {

    private static final List<Integer> SECTION_ORDER;
    /**
     * View type numbers are the ones switched on in onCreateViewHolder: 1 header, 5 pending, 2
     * create, 3 administrate, 0 story status, 6 footer, 7 padding, so headers sort first in a
     * section; a type missing from this list gets indexOf -1 and would sort before all listed
     * ones.
     */
    private static final List<Integer> TYPE_ORDER;
    private static final Comparator<StoryStatus> FRESHNESS_COMPARATOR;
    private static final Comparator<StoryStatus> NAME_COMPARATOR;
    private static final Comparator<VerifiedAdminStory> NEWEST_STORY_COMPARATOR;

    static {
        // Sections in display order
        SECTION_ORDER = Arrays.asList(0, 1, 2, 3, 4, 5, 6);

        // View types in display order within a section
        TYPE_ORDER = Arrays.asList(1, 5, 2, 3, 0, 6, 7);

        FRESHNESS_COMPARATOR = new Comparator<StoryStatus>() {
            @Override
            public int compare(StoryStatus one, StoryStatus other) {
                // Sorts by freshness, highest first: with one at 100 and other at 200 this returns
                // 1, so one is placed after other.
                if (other.getFreshness() > one.getFreshness()) {
                    return 1;
                } else if (other.getFreshness() == one.getFreshness()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        };

        NAME_COMPARATOR = new Comparator<StoryStatus>() {
            @Override
            public int compare(StoryStatus one, StoryStatus other) {
                // Case-insensitive, so "alpha" and "Alpha" compare equal and keep no fixed order
                // between them.
                return one.getStoryName().compareToIgnoreCase(other.getStoryName());
            }
        };

        // Sort admin stories by which story had a post the latest
        NEWEST_STORY_COMPARATOR = new Comparator<VerifiedAdminStory>() {
            @Override
            public int compare(VerifiedAdminStory one, VerifiedAdminStory other) {
                // Newest date first, then name: with dates 50 and 80, one=50 returns 1 and goes
                // after; equal dates fall back to a case-insensitive name comparison.
                if (other.getNewestDate() != one.getNewestDate()) {
                    return one.getNewestDate() < other.getNewestDate() ? 1 : -1;
                } else {
                    return one.getName().compareToIgnoreCase(other.getName());
                }
            }
        };
    }

    /**
     * Every row shown, kept sorted by diffCallback; positions passed to the RecyclerView methods
     * index straight into it.
     */
    private SortedList<ListItem> items;
    /**
     * RecyclerViews currently using this adapter, kept so setStories and updateAdminStories can
     * restore their scroll to the top.
     */
    private Set<RecyclerView> attachedRecyclerViews;
    private PopupMenu.OnMenuItemClickListener popupMenuListener;
    /**
     * Only read by updateAdminStories, so changing it takes effect on the next call there.
     */
    private boolean adminsHidden;
    /**
     * Rows currently inserted for the pending admin block, remembered so the next
     * updateAdminStories can remove exactly them before adding new ones.
     */
    private Set<ListItem> adminItems = null;

    /**
     * Serves as the SortedList callback and is also called directly by updateItems to match rows
     * by stable id.
     */
    private ListItemDiffCallback diffCallback;

    /**
     * Handed to every StoriesViewHolder created in onCreateViewHolder.
     */
    private StickerLoader fragmentHelper;

    private View.OnClickListener createStoryClickListener;
    private View.OnClickListener adminClickListener;
    private StoryActionListener storyClickListener;
    private AdminStoryListener adminStoryListener;
    private final StoryClickHandler clickHandler;

    /**
     * Both methods have empty defaults, so a subclass overrides only what it needs; the default
     * long click returns false and so does not consume the event. The status passed in can be null
     * when the pressed row is not a story status row.
     */
    public abstract static class StoryActionListener {
        public void onStoryClicked(StoryStatus storyStatus) { }
        public boolean onStoryLongClicked(StoryStatus storyStatus) { return false; }
    }

    public StoryListAdapter(Fragment fragment,
                            List<StoryStatus> stories,
                            View.OnClickListener createStoryClickListener,
                            View.OnClickListener adminClickListener)
    {
        this.fragmentHelper = new StickerLoader(fragment);

        this.createStoryClickListener = createStoryClickListener;
        this.adminClickListener = adminClickListener;
        clickHandler = new StoryClickHandler();

        diffCallback = new ListItemDiffCallback(this);
        // The callback forwards every insert, remove, move and change in the SortedList to this
        // adapter's notify methods.
        items = new SortedList<>(ListItem.class, diffCallback);

        adminItems = new HashSet<>();
        attachedRecyclerViews = new HashSet<>();
        // Stable ids come from ListItem.getStableId, so two rows with the same id would be treated
        // as one row by RecyclerView animations and by the merge in updateItems.
        setHasStableIds(true);

        // Runs while the list is empty, so it takes the placeholder branch; the click listeners
        // are still null here and are set afterwards through the setters.
        setStories(stories);
    }

    public void setPopupMenuListener(PopupMenu.OnMenuItemClickListener popupMenuListener) {
        this.popupMenuListener = popupMenuListener;
    }

    public void setAdminsHidden(boolean adminsHidden) {
        this.adminsHidden = adminsHidden;
    }

    /**
     * Maps each view type to its layout and holder; the three placeholder-style types get a plain
     * PlaceholderViewHolder, and any type not listed throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.list_item_stories, parent, false);
                holder = new StoriesViewHolder(view, fragmentHelper);
                break;
            case 1:
                view = inflater.inflate(R.layout.list_item_story_header, parent, false);
                holder = new GroupHeaderViewHolder(view);
                break;
            case 5:
                view = inflater.inflate(R.layout.list_item_mainlist_pending, parent, false);
                holder = new PendingStoryViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.list_item_create_story, parent, false);
                holder = new PlaceholderViewHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.list_item_main_list_administrate_stories, parent, false);
                holder = new PlaceholderViewHolder(view);
                break;
            case 7:
                view = inflater.inflate(R.layout.list_item_mainlist_padding, parent, false);
                holder = new PlaceholderViewHolder(view);
                break;
            case 6:
                view = inflater.inflate(R.layout.list_item_mainlist_footer, parent, false);
                holder = new PlaceholderViewHolder(view);
                break;
            default:
                throw new IllegalArgumentException("Not a valid view type");
        }

        return holder;
    }

    /**
     * Position indexes into items; type 6 rows keep their own background, every other row picks a
     * rounded top or plain background depending on what sits above it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StoryListItem storyItem;
        int viewType = holder.getItemViewType();
        ListItem listItem = items.get(position);

        // Set background for items that have highlighted corners when tapped
        if (listItem.getType() != 6) {
            // A row starts a card when it is at the very top or directly follows a type 6 row; for
            // example a header after the footer gets the rounded top.
            if (position == 0 || items.get(position - 1).getType() == 6) {
                holder.itemView.setBackgroundResource(R.drawable.rounded_rect_top_darker_on_click);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.list_item_white_and_darker_on_click);
            }
        }

        switch (viewType) {
            case 0:
                StatusListItem statItem = (StatusListItem) listItem;

                // first and last tell the holder whether neighbouring rows are also status rows,
                // so a run of status rows can be drawn as one group.
                boolean first = position == 0 ||
                        !(items.get(position - 1) instanceof StatusListItem);
                boolean last = position == items.size() - 1 ||
                        !(items.get(position + 1) instanceof StatusListItem);
                StoriesViewHolder v = (StoriesViewHolder) holder;
                v.bind(statItem, first, last);
                v.itemView.setOnClickListener(clickHandler);
                v.itemView.setOnLongClickListener(clickHandler);
                break;
            case 1:
                HeaderListItem headerItem = (HeaderListItem) listItem;

                GroupHeaderViewHolder header = (GroupHeaderViewHolder) holder;
                header.setHeader(headerItem.getTitle());

                // Only the section 1 header (the PENDING header added by updateAdminStories) gets
                // a menu; the click is forwarded to popupMenuListener, which must be set by then,
                // and other headers get their menu cleared because holders are reused.
                if (headerItem.getSection() == 1) {
                    header.setMenu(R.menu.pop_up_menu_pending_header, new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return popupMenuListener.onMenuItemClick(menuItem);
                        }
                    });
                } else {
                    header.setMenu(0, null);
                }
                break;
            case 5:
                storyItem = (StoryListItem) listItem;
                PendingStoryViewHolder pendingHolder = (PendingStoryViewHolder) holder;
                pendingHolder.bind(storyItem);
                // A new listener is bound each time so the click reports the item at this
                // position; nothing happens while adminStoryListener is null.
                pendingHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adminStoryListener != null) {
                            adminStoryListener.onAdminStoryClicked(storyItem);
                        }
                    }
                });
                break;
            // Action rows only need their click listeners; their text comes from the layouts.
            case 2:
                holder.itemView.setOnClickListener(createStoryClickListener);
                break;
            case 3:
                holder.itemView.setOnClickListener(adminClickListener);
                break;
        }
    }

    /**
     * Tracked only so the scroll-to-top logic can reach every list showing this adapter.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        attachedRecyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        attachedRecyclerViews.remove(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the row itself; StoryClickHandler checks its class before casting.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getStableId();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Merges newItems into the list in place for sections 2, 3 and 5 only; rows of other sections,
     * such as actions, footer and the pending block, are never touched here.
     */
    public void updateItems(List<ListItem> newItems) {

        items.beginBatchedUpdates();

        // Keep track of items to remove
        ArrayList<ListItem> removals = new ArrayList<>();
        ArrayList<ListItem> replacements = new ArrayList<>(newItems);

        // Merge items in these sections
        List<Integer> validSections = Arrays.asList(2, 3, 5);

        boolean valid, contains;
        ListItem item, newItem;
        int pos;
        // Copies the rows first, because updateItemAt and remove reorder the SortedList, and
        // walking it by index while it changes would skip or repeat rows.
        List<ListItem> current = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            current.add(items.get(i));
        }
        for (int i = 0; i < current.size(); i++) {
            item = current.get(i);
            if (!validSections.contains(item.getSection())) {
                continue;
            }
            contains = false;
            for (int j = 0; j < newItems.size(); j++) {
                newItem = newItems.get(j);
                // Rows match on stable id, so a story whose data changed keeps its row and gets an
                // update instead of a remove and insert.
                valid = diffCallback.haveSameId(item, newItem);

                if (valid) {
                    // Looked up again because earlier updates in this loop may have moved the row;
                    // the new item replaces it and may move it to a new sorted place.
                    pos = items.indexOf(item);
                    items.updateItemAt(pos, newItem);
                    replacements.remove(newItem);
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                removals.add(item);
            }
        }

        // Current rows in the merge sections with no matching id in newItems; removing them after
        // the loop keeps the snapshot walk simple.
        for (ListItem i : removals) {
            items.remove(i);
        }
        // What is left are new items with no existing row, for example a story that just got its
        // first unread post, placed by the comparator.
        items.addAll(replacements);
        items.endBatchedUpdates();

        // Rebinds every row so neighbour-dependent parts, the card backgrounds and the first/last
        // flags, are recomputed after rows moved.
        notifyDataSetChanged();
    }

    /**
     * Captures which lists are at the top before any change, since the inserts can shift the first
     * visible position.
     */
    public final void setStories(List<StoryStatus> stories) {

        // Check if the story list has been scrolled to the top
        ArrayList<RecyclerView> topViews = findRecyclerViewsAtTop();

        int unread = 0, read = 0;
        List<ListItem> newItems = new ArrayList<>(stories.size());
        for (int i = 0; i < stories.size(); i++) {
            StoryStatus stat = stories.get(i);

            int newCount = stat.getNewCount();
            long now = System.currentTimeMillis() / 1000;
            double delta = (now - stat.getFreshness()) / (60 * 60 * 24);

            // Trending stories with new posts always go to the unread section
            if (("Gobi Trending".equalsIgnoreCase(stat.getStoryName()) ||
                    "How to Gobi".equalsIgnoreCase(stat.getStoryName())) && newCount != 0)
            {
                // These two named stories go to the unread section whenever they have new posts,
                // whatever their story type.
                newItems.add(new StatusListItem(stat, 3));
                unread++;
            } else {
                // Put entries in unread or read sections
                if (newCount == 0) {
                    // No new posts means the read section (5), for any story type.
                    read++;
                    newItems.add(new StatusListItem(stat, 5));
                } else {
                    if (newCount != 0) {
                        // Only known story types are listed
                        switch (stat.getStoryType()) {
                            // Types 0 to 3 with new posts go to the unread section (3); other
                            // types with new posts are left out of the list entirely and are not
                            // counted.
                            case 0:
                            case 1:
                            case 2:
                                unread++;
                                newItems.add(new StatusListItem(stat, 3));
                                break;
                            case 3:
                                unread++;
                                newItems.add(new StatusListItem(stat, 3));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Add headers
        if (unread > 0) {
            // A header is added only for a section that has rows; it shares the section number and
            // sorts first there because type 1 leads TYPE_ORDER.
            newItems.add(new HeaderListItem("UNSEEN POSTS", 3));
        }
        if (read > 0) {
            newItems.add(new HeaderListItem("SEEN STORIES", 5));
        }

        // Only true on the first call, as the seeded rows keep the list non-empty afterwards, so
        // every later call goes through updateItems.
        if (items.size() <= 0) {
            // Add placeholders first time

            items.beginBatchedUpdates();

            // Title-less header in section 4, together with the action rows and footer, seeds the
            // fixed part of the list once.
            HeaderListItem placeholderHeader = new HeaderListItem("", 4);
            items.add(placeholderHeader);

            // Empty when called from the constructor; after that it holds whatever the last
            // updateAdminStories added.
            if (adminItems != null) {
                items.addAll(adminItems);
            }

            ActionListItem createItem = new ActionListItem(ActionListItem.ActionType.CREATE_STORY);
            items.add(createItem);
            ActionListItem adminItem = new ActionListItem(ActionListItem.ActionType.ADMINISTRATE);
            items.add(adminItem);

            ListItem footerItem = new ListItem(7, 6) {};
            items.add(footerItem);

            // All inserts sit inside one batch so the adapter gets grouped notifications instead
            // of one per row.
            items.addAll(newItems);
            items.endBatchedUpdates();
        } else {
            updateItems(newItems);
        }

        // Reset scroll of list to top if they were at the top before
        for (RecyclerView rv : topViews) {
            // Only lists that were at their first row are moved, so a user scrolled further down
            // keeps their place.
            rv.scrollToPosition(0);
        }
    }

    /**
     * Only LinearLayoutManager lists are checked; any other layout manager is never reported as
     * being at the top.
     */
    private ArrayList<RecyclerView> findRecyclerViewsAtTop() {
        ArrayList<RecyclerView> topViews = new ArrayList<>(attachedRecyclerViews.size());
        for (RecyclerView rv : attachedRecyclerViews) {
            // Check if it has been scrolled to the top
            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
                Timber.d("First visible item: %s", llm.findFirstVisibleItemPosition());
                if (llm.findFirstVisibleItemPosition() == 0) {
                    topViews.add(rv);
                }
            }
        }
        return topViews;
    }

    /**
     * Replaces the pending block: the old admin rows are removed, then up to three stories with at
     * least one element are added with a PENDING header and footer, newest first.
     */
    public void updateAdminStories(Collection<VerifiedAdminStory> newStories) {

        ArrayList<RecyclerView> topViews = findRecyclerViewsAtTop();
        items.beginBatchedUpdates();

        // Remove admin items
        for (ListItem item : adminItems) {
            items.remove(item);
        }
        // Cleared even when admins are hidden, so a later call with the flag off starts from an
        // empty block.
        adminItems.clear();

        // This path ends the batch and returns before the scroll reset below.
        if (adminsHidden) {
            // Quit early because we don't want to display admin stories
            items.endBatchedUpdates();
            return;
        }

        // Copied so the caller's collection is not reordered by the sort.
        List<VerifiedAdminStory> sorted = new ArrayList<>(newStories);
        Collections.sort(sorted, NEWEST_STORY_COMPARATOR);

        int count = 0;
        for (VerifiedAdminStory as : sorted) {
            // Stories with no elements are skipped and not counted; for sorted counts 0, 2, 4, 1,
            // 3 the rows come from the 2nd, 3rd and 4th stories, then the loop stops.
            if (as.getElementCount() > 0) {
                adminItems.add(new StoryListItem(as));
                count++;
                if (count >= 3) {
                    break;
                }
            }
        }

        // Header and footer are added only when at least one story made it in, so an empty block
        // shows nothing.
        if (adminItems.size() > 0) {
            adminItems.add(new HeaderListItem("PENDING", 1));
            adminItems.add(new FooterListItem(1));
        }

        // Added as one batch; the comparator puts them in section 1, ahead of the other sections
        // in SECTION_ORDER.
        items.addAll(adminItems);
        items.endBatchedUpdates();

        for (RecyclerView view : topViews) {
            view.scrollToPosition(0);
        }
    }

    public interface AdminStoryListener {
        void onAdminStoryClicked(StoryListItem item);
    }

    public void setStoryClickListener(StoryActionListener listener) {
        storyClickListener = listener;
    }

    public void setAdminStoryListener(AdminStoryListener listener) {
        adminStoryListener = listener;
    }

    /**
     * One shared instance serves all status rows; it looks up the row at click time from the
     * view's layout params instead of holding a position per row.
     */
    class StoryClickHandler implements View.OnClickListener, View.OnLongClickListener {
        private StoryStatus getStoryFromView(View view) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The adapter position can be -1 for a view with no position, which the next lines map
            // to 0.
            int adapterPosition = lp.getViewAdapterPosition();

            // Fall back to the first position when the view has no position
            if (adapterPosition == -1) {
                adapterPosition = 0;
            }

            // The position is written onto the status so listeners know where the row sits; a
            // non-status row yields null.
            if (getItem(adapterPosition) instanceof StatusListItem) {
                StoryStatus stat = ((StatusListItem) getItem(adapterPosition)).getStatus();
                stat.setPositionInList(adapterPosition);
                return stat;
            }

            return null;
        }

        @Override
        public void onClick(View v) {
            // The listener is called with whatever getStoryFromView returns, which may be null.
            if (storyClickListener != null && v != null) {
                storyClickListener.onStoryClicked(getStoryFromView(v));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (storyClickListener != null && v != null) {
                return storyClickListener.onStoryLongClicked(getStoryFromView(v));
            }
            return false;
        }
    }

    /**
     * Ties sorting and identity to the item kinds in this adapter: compare orders rows,
     * areItemsTheSame matches by stable id, and areContentsTheSame decides whether a matched row
     * needs rebinding.
     */
    private class ListItemDiffCallback extends SortedListAdapterCallback<ListItem> {

        @Override
        public boolean areContentsTheSame(ListItem oldItem, ListItem newItem) {
            return areContentsEqual(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(ListItem item1, ListItem item2) {
            return haveSameId(item1, item2);
        }

        @Override
        public int compare(ListItem item1, ListItem item2) {
            return compareItems(item1, item2);
        }

        public ListItemDiffCallback(RecyclerView.Adapter adapter) {
            super(adapter);
        }

        /**
         * Sections are compared first through SECTION_ORDER: section 1 against section 3 gives 1
         * minus 3, so the pending block comes first; equal sections fall to TYPE_ORDER, then to
         * kind-specific comparisons.
         */
        public int compareItems(ListItem item1, ListItem item2) {
            // Sort by section, then by type
            if (item1.getSection() != item2.getSection()) {
                return SECTION_ORDER.indexOf(item1.getSection()) -
                        SECTION_ORDER.indexOf(item2.getSection());
            } else if (item1.getType() != item2.getType()) {
                return TYPE_ORDER.indexOf(item1.getType()) -
                        TYPE_ORDER.indexOf(item2.getType());
            } else {
                // Same section and type: headers by title, status rows by freshness in sections 2
                // and 3 and by name elsewhere, admin rows by newest date.
                if (item1 instanceof HeaderListItem && item2 instanceof HeaderListItem) {
                    HeaderListItem h1 = (HeaderListItem) item1;
                    HeaderListItem h2 = (HeaderListItem) item2;
                    return h1.getTitle().compareToIgnoreCase(h2.getTitle());
                } else if (item1 instanceof StatusListItem && item2 instanceof StatusListItem) {
                    StatusListItem s1 = (StatusListItem) item1;
                    StatusListItem s2 = (StatusListItem) item2;
                    switch (s1.getSection()) {
                        case 2:
                            return FRESHNESS_COMPARATOR.compare(s1.getStatus(), s2.getStatus());
                        case 3:
                            return FRESHNESS_COMPARATOR.compare(s1.getStatus(), s2.getStatus());
                        default:
                            // Other sections are sorted by name
                            return NAME_COMPARATOR.compare(s1.getStatus(), s2.getStatus());
                    }
                } else if (item1 instanceof StoryListItem && item2 instanceof StoryListItem) {
                    StoryListItem s1 = (StoryListItem) item1;
                    StoryListItem s2 = (StoryListItem) item2;
                    return NEWEST_STORY_COMPARATOR.compare(s1.getStory(), s2.getStory());
                } else if (haveSameId(item1, item2)) {
                    // Return that they are equal if they are the same item but not the same class
                    return 0;
                } else {
                    // Two rows of the same section and type that are of different kinds and have
                    // different ids cannot be ordered, and the SortedList operation fails with
                    // this exception.
                    throw new RuntimeException("Could not compare " + item1.toString()
                            + " and " + item2.toString());
                }
            }
        }

        /**
         * Type 0 and type 5 rows compare their data field by field; any other pair is equal in
         * content when it shares a stable id.
         */
        public boolean areContentsEqual(ListItem item1, ListItem item2) {
            if (item1.getType() == 0
                    && item2.getType() == 0)
            {
                StatusListItem s1 = (StatusListItem) item1;
                StatusListItem s2 = (StatusListItem) item2;
                StoryStatus stat1 = s1.getStatus();
                StoryStatus stat2 = s2.getStatus();
                // Uses & rather than &&, so every field is evaluated; the thumbnail comparison
                // treats two nulls as equal.
                boolean equal = stat1.getStoryName().equals(stat2.getStoryName()) &
                        stat1.getNewCount() == stat2.getNewCount() &
                        stat1.getFreshness() == stat2.getFreshness() &
                        stat1.getUsers() == stat2.getUsers() &
                        Objects.equals(stat1.getThumbnail(), stat2.getThumbnail());
                // Only compare port images when both stories have one
                if (stat1.getPortImage() != null && stat2.getPortImage() != null) {
                    equal = equal & stat1.getPortImage().equals(stat2.getPortImage());
                }
                return equal;
            } else if (item1.getType() == 5
                    && item2.getType() == 5)
            {
                // Pending admin rows count as unchanged when name, element count, follower count
                // and private type all match.
                StoryListItem s1 = (StoryListItem) item1;
                StoryListItem s2 = (StoryListItem) item2;
                VerifiedAdminStory stat1 = s1.getStory();
                VerifiedAdminStory stat2 = s2.getStory();
                boolean equal = stat1.getName().equals(stat2.getName()) &
                        stat1.getElementCount() == stat2.getElementCount() &
                        stat1.getFollowers() == stat2.getFollowers() &
                        stat1.getPrivateType() == stat2.getPrivateType();
                return equal;
            } else {
                return haveSameId(item1, item2);
            }
        }

        /**
         * Used both as the SortedList identity test and by updateItems to pair old rows with new
         * ones.
         */
        public boolean haveSameId(ListItem item1, ListItem item2) {
            return item1.getStableId() == item2.getStableId();
        }
    }
}
