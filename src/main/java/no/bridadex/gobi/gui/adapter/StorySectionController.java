/*
 * Builds and maintains the admin story list inside StoryAdapter and tracks which pending images
 * the admin selected or rejected. The list has a fixed shape: optional pending-image and
 * pending-user sections at the top, a separator just above the owned-stories header, then owned
 * uploads below it. Several methods use the header's index as the boundary between these parts.
 * PendingImagesViewType calls selectItem, deselectItem, rejectItem and unrejectItem from its
 * buttons, and each reports new counts through SelectionCountListener. The encode methods and
 * clearItems later consume the two lists.
 */
package no.bridadex.gobi.gui.adapter;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.GroupMember;
import no.bridadex.gobi.api.model.MyUpload;
import no.bridadex.gobi.model.IdentifiedValue;
import no.bridadex.gobi.util.sticker.StickerLoaderApi;

public class StorySectionController {

    private StoryAdapter adapter;
    private StickerLoaderApi imageLoader;
    private Context context;
    private StoryActionListener listener;
    private SelectionCountListener countListener;

    /**
     * Order matters: a selected row's position is its index here plus one, and deselectItem keeps
     * those numbers contiguous.
     */
    private List<PendingImagesViewType.PendingImageRow> selectedItems = new ArrayList<>();
    private List<PendingImagesViewType.PendingImageRow> rejectedItems = new ArrayList<>();

    /**
     * Anchor row inserted once in the constructor; everything above it belongs to the pending
     * sections and separator.
     */
    private IdentifiedValue ownedHeader;
    private AdminHeaderItem.HeaderEntry pendingUsersHeader;
    private AdminHeaderItem.HeaderEntry pendingImagesHeader;
    private SeparatorItem.SeparatorEntry footer;

    public StorySectionController(
        StickerLoaderApi imageLoader,
        StoryAdapter adapter,
        Context context,
        StoryActionListener storyActionListener,
        SelectionCountListener selectionListener
    ) {

        // Constructor for creating and injecting storysection controller

        this.imageLoader = imageLoader;
        this.adapter = adapter;
        this.context = context;
        this.listener = storyActionListener;
        this.countListener = selectionListener;
        // Delegates are registered before the first row is inserted, because the adapter looks
        // them up when it creates holders.
        addSections();

        ownedHeader = AdminHeaderItem.createHeader(context.getResources().getString(R.string.admin_owned_story_header_story));
        adapter.insertItem(ownedHeader, 0);

    }

    public void addSections() {

        // Registering all views

        AdminHeaderItem admin = new AdminHeaderItem();
        adapter.registerType(admin);

        MyUploadsViewType uploads = new MyUploadsViewType(imageLoader, listener);
        adapter.registerType(uploads);

        // Receives this controller so its accept, decline and delete buttons update the lists kept
        // here.
        PendingImagesViewType verifiedStoryPictures = new PendingImagesViewType(imageLoader, listener, this);
        verifiedStoryPictures.setAdapter(adapter);
        adapter.registerType(verifiedStoryPictures);

        GroupRequestItem groupRequest = new GroupRequestItem(listener);
        groupRequest.setAdapter(adapter);
        adapter.registerType(groupRequest);

        SeparatorItem separator = new SeparatorItem();
        adapter.registerType(separator);
    }

    public void selectItem(PendingImagesViewType.PendingImageRow item) {

        // The contains check keeps a row from being listed twice if it is selected again.
        if (!this.selectedItems.contains(item)) {
            this.selectedItems.add(item);
        }
        // The state is read before it is overwritten below, so a rejected row leaves the rejected
        // list and is never in both.
        if (item.value.state == PendingImagesViewType.PendingImageData.STATE_REJECTED) {

            this.rejectedItems.remove(item);
        }
        item.value.state = PendingImagesViewType.PendingImageData.STATE_SELECTED;
        this.notifyCountChanged();

        PendingImagesViewType.PendingImageData rowData = item.value;
        // The position is 1-based: the first selected row gets 1. It is set after
        // notifyCountChanged, and the cell prints it afterwards.
        rowData.position = selectedItems.indexOf(item) + 1;

    }

    public void deselectItem(PendingImagesViewType.PendingImageRow item) {

        int position = item.value.position;
        selectedItems.remove(item);

        for (PendingImagesViewType.PendingImageRow selected : selectedItems) {
            // Rows numbered at or above the removed one move down by one, and each changed cell is
            // rebound to show its new number. With A=1, B=2 and C=3, deselecting B leaves A=1 and
            // C=2. The deselected row's own state and position are left for the caller to reset.
            if (selected.value.position >= position) {
                selected.value.position--;
                adapter.notifyItemChanged(adapter.indexOfItem(selected));
            }

        }
        this.notifyCountChanged();

    }

    // Separating the pending and rejected images

    public void rejectItem(PendingImagesViewType.PendingImageRow item) {
        // A selected row is deselected first so the remaining selected rows are renumbered.
        if (item.value.state == PendingImagesViewType.PendingImageData.STATE_SELECTED) {
            deselectItem(item);
        }
        item.value.state = PendingImagesViewType.PendingImageData.STATE_REJECTED;
        if (!rejectedItems.contains(item)) {
            rejectedItems.add(item);
        }
        this.notifyCountChanged();

    }

    public void unrejectItem(PendingImagesViewType.PendingImageRow item) {
        // Only the list changes; the caller resets the row's state and look.
        rejectedItems.remove(item);
        this.notifyCountChanged();
    }

    private void notifyCountChanged() {
        // The rejected count goes into checkedCount and the selected count into totalCount.
        this.countListener.onCountChanged(new SelectionCounts(
                this.rejectedItems.size(),
                this.selectedItems.size()
            )
        );
    }

    public void addPendingUsers(List<GroupMember> pendingUsers) {

        // An empty list adds neither a header nor a separator.
        if (pendingUsers.size() == 0) {
            return;
        }

        // One separator is shared by both pending sections and created only once.
        if (this.footer == null) {
            this.footer = SeparatorItem.createSeparator();
        }

        List<IdentifiedValue> items = new ArrayList<>(pendingUsers.size());

        pendingUsersHeader = AdminHeaderItem.createHeader(
            context.getString(R.string.pending_users)
        );
        // The header goes to index 0 and its rows start at 1, so a section added later sits above
        // one added earlier.
        adapter.insertItem(pendingUsersHeader, 0);

        for (GroupMember member : pendingUsers) {

            items.add(GroupRequestItem.createRequest(member.getUsername()));

        }

        adapter.addItems(items, 1);

        int index = adapter.indexOfItem(ownedHeader);
        // The separator is placed just above the owned header, and only if it is not already in
        // the list.
        if (adapter.indexOfItem(footer) < 0) {
            this.adapter.insertItem(footer, index);
        }
    }


    public void addPendingImages(List<MyUpload> pendingImages) {

        if (pendingImages.size() == 0) {
            return;
        }
        if (footer == null) {
            footer = SeparatorItem.createSeparator();
        }

        List<IdentifiedValue> items = new ArrayList<>(pendingImages.size());

        pendingImagesHeader = AdminHeaderItem.createHeader(
            context.getString(R.string.pending_images)
        );

        adapter.insertItem(pendingImagesHeader, 0);

        for (MyUpload u : pendingImages) {
            String user = "";

            // A missing user becomes an empty string, so the cell never gets a null owner.
            if (u.getUser() != null) {
                user = u.getUser();
            }

            // The upload's name fills both name and nameKey; nameKey is what encodeKeys sends
            // back.
            PendingImagesViewType.PendingImageData data = new PendingImagesViewType.PendingImageData(
                u.getUrl(),
                u.getName(),
                u.isVideo(),
                u.getStickers(),
                u.getDate(),
                u.getName(),
                user);

            PendingImagesViewType.PendingImageRow row = PendingImagesViewType.createRow(data);
            items.add(row);
        }

        adapter.addItems(items, 1);

        // separator goes right above the owned stories header
        int index = adapter.indexOfItem(ownedHeader);
        if (adapter.indexOfItem(footer) < 0) {
            adapter.insertItem(footer, index);
        }
    }

    public void addUploads(List<MyUpload> uploads) {
        if (uploads.size() == 0) {
            return;
        }

        List<IdentifiedValue> items = new ArrayList<>(uploads.size());
        // New uploads go directly below the owned header, ahead of any uploads already listed.
        int offset = adapter.indexOfItem(ownedHeader) + 1;

        for (MyUpload u : uploads) {

            MyUploadsViewType.MyUploadData data = new MyUploadsViewType.MyUploadData(
                u.getUrl(),
                u.getLikes(),
                u.getSeen(),
                u.isVideo(),
                u.getStory(),
                u.getName(),
                u.getStickers());
            MyUploadsViewType.MyUploadRow row = MyUploadsViewType.createRow(data);
            items.add(row);

        }

        adapter.addItems(items, offset);
    }

    public void removeStory(IdentifiedValue value) {
        adapter.removeItem(value);
        updateFooters();
    }

    private void updateFooters() {
        // An owned header at index 2 means only one header and the separator remain above it. In
        // that case the pending rows are drops. removeItem ignores a header that is null or
        // already gone.
        if (adapter.indexOfItem(ownedHeader) == 2) {
            adapter.removeItem(pendingImagesHeader);
            adapter.removeItem(pendingUsersHeader);
            adapter.removeItem(footer);
        }
    }

    public String encodeRejectedKeys() {
        return encodeKeys(rejectedItems);
    }

    public String encodeSelectedKeys() {
        return encodeKeys(selectedItems);
    }

    /**
     * Joins the Base64 (NO_WRAP) of each nameKey's bytes, in the platform default charset, with
     * commas. A row with no data or no nameKey is skipped, but its comma is still written, so the
     * number of commas always equals the list size minus one.
     */
    private String encodeKeys(List<PendingImagesViewType.PendingImageRow> items) {
        if (items.size() == 0) {
            return "";
        }

        StringBuilder keys = new StringBuilder();

        for (int i = 0, s = items.size(); i < s; ++i) {
            if (i > 0) {
                keys.append(",");
            }

            PendingImagesViewType.PendingImageRow row = items.get(i);

            PendingImagesViewType.PendingImageData value = row.value;

            if (value == null || value.nameKey == null) {
                continue;
            }

            keys.append(
                Base64.encodeToString(
                    value.nameKey.getBytes(),
                    Base64.NO_WRAP
                )
            );

        }

        return keys.toString();
    }

    /**
     * Applies the decisions to the list: rejected rows are removed, and each selected pending row
     * becomes an owned upload row with zero likes and views.
     */
    public void clearItems() {
        // remove rejected items from the list
        for (IdentifiedValue val : rejectedItems) {
            this.adapter.removeItem(val);
        }

        // Read once. Each removal below moves the owned header up one row, so inserting at this
        // fixed index puts each new row below the header, after the rows inserted earlier in the
        // loop. Walking backwards therefore shows the last selected image first.
        int pos = this.adapter.indexOfItem(ownedHeader);

        // move
        for (int i = selectedItems.size() - 1; i >= 0; --i) {
            IdentifiedValue val = selectedItems.get(i);
            adapter.removeItem(val);

            PendingImagesViewType.PendingImageRow row = (PendingImagesViewType.PendingImageRow) val;
            PendingImagesViewType.PendingImageData data = row.value;

            MyUploadsViewType.MyUploadData data2 = new MyUploadsViewType.MyUploadData(
                data.url,
                0,
                0,
                data.isVideo,
                "",
                data.nameKey,
                data.stickers
            );

            MyUploadsViewType.MyUploadRow row2 = MyUploadsViewType.createRow(data2);
            adapter.insertItem(row2, pos);
        }



        // clear lists
        this.rejectedItems.clear();
        // With both lists cleared, the listener receives counts of 0 and 0.
        this.selectedItems.clear();
        this.notifyCountChanged();

        // Unlike updateFooters, this removes only the pending-image header and the separator.
        if (adapter.indexOfItem(ownedHeader) == 2) {
            adapter.removeItem(pendingImagesHeader);
            adapter.removeItem(footer);
        }
    }

    public void removeAllItems() {
        // Removes every row above the owned header by deleting index 0 that many times. The count
        // is read once; if the header is missing, indexOf gives -1 and nothing is removed.
        int count = this.adapter.indexOfItem(ownedHeader);
        for (int i = 0; i < count; ++i) {
            this.adapter.removeItemAt(0);
        }
    }

    public int countStories() {
        int index = this.adapter.indexOfItem(ownedHeader);
        // Subtracts one header and the separator from the rows above the owned header. A header,
        // three pending images and the separator put it at index 5, giving 3. With both sections
        // present, the users' header and rows are counted too.
        if (index > 2) {
            return index - 2;
        }

        return 0;
    }

    public interface SelectionCountListener {
        void onCountChanged(SelectionCounts selectionCounts);
    }

    public interface StoryActionListener {

        void onStoryToggled(IdentifiedValue storyValue, boolean verifiedStory);

        void onUserRejected(GroupRequestItem.RequestEntry requestEntry);

        void onUserAccepted(GroupRequestItem.RequestEntry requestEntry);

    }

    public static class SelectionCounts {
        public final int checkedCount;
        public final int totalCount;

        /**
         * The fields are stored as given; notifyCountChanged decides which list fills each one.
         */
        public SelectionCounts(int checkedCount, int totalCount) {
            this.checkedCount = checkedCount;
            this.totalCount = totalCount;
        }
    }}
