/*
 * Builds and updates the uploads list held by an UploadsAdapter. The constructor registers the row
 * delegates and adds three header rows; after them come the pending uploads, then the uploads,
 * then an empty placeholder while both lists are empty. setPendingItems rewrites the block right
 * after the last header, and setItems rewrites everything after the pending block. Both locate
 * their block from the size of pendingItems, so that field must match the pending rows in the
 * adapter, and list changes must go through this controller.
 */
package no.bridadex.gobi.gui.main.uploads;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.gui.main.uploads.delegates.EmptyDelegate;
import no.bridadex.gobi.gui.main.uploads.delegates.HeaderDelegate;
import no.bridadex.gobi.gui.main.uploads.delegates.SeparatorDelegate;
import no.bridadex.gobi.gui.main.uploads.delegates.UploadDelegate;
import no.bridadex.gobi.gui.main.uploads.delegates.UploadDelegate.UploadActions;
import no.bridadex.gobi.gui.main.uploads.delegates.UploadDelegate.UploadData;
import no.bridadex.gobi.sdk.camera2.ImageLoader;
import no.bridadex.gobi.util.sticker.StickerLoaderApi;

public class UploadsListController {

    private final SharedPreferences preferences;

    /**
     * The last lists passed in; only their sizes are read, to locate blocks and decide on the
     * empty row.
     */
    private List<UploadData> items = new ArrayList<>(0);
    private List<UploadData> pendingItems = new ArrayList<>(0);
    private ListItem headerItem;
    private ListItem separatorItem;
    private ListItem sectionItem;
    private ListItem emptyItem;


    private final UploadsAdapter adapter;
    private final StickerLoaderApi imageLoader;
    private final ImageLoader sdkHelper;

    private final UploadActions itemActions;
    private final ListLabels labels;

    public UploadsListController(UploadsAdapter adapter, final StickerLoaderApi imageLoader, final ImageLoader sdkHelper,
            final UploadActions itemActions, final ListLabels labels, RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView, final SharedPreferences preferences) {

        this.adapter = adapter;
        this.imageLoader = imageLoader;
        this.sdkHelper = sdkHelper;
        this.itemActions = itemActions;
        this.labels = labels;
        this.preferences = preferences;

        // Delegates are registered before loadHeaders adds rows, so every row type has a delegate
        // by the time rows are bound.
        setupDelegates();
        loadHeaders();
        // The empty row is created once here but only added by a later setItems or
        // setPendingItems, which find it again by identity.
        emptyItem = EmptyDelegate.createEmptyItem();

        recyclerView.setLayoutManager(layoutManager);

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refresh();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                refresh();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                refresh();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                refresh();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                refresh();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                refresh();
            }

            private void refresh() {
            }
        });
    }

    private void setupDelegates() {
        HeaderDelegate headerDelegate = new HeaderDelegate();
        adapter.registerDelegate(headerDelegate);

        SeparatorDelegate separatorDelegate = new SeparatorDelegate();
        adapter.registerDelegate(separatorDelegate);

        UploadDelegate uploadDelegate = new UploadDelegate(imageLoader, itemActions);
        adapter.registerDelegate(uploadDelegate);

        EmptyDelegate emptyDelegate = new EmptyDelegate();
        adapter.registerDelegate(emptyDelegate);
    }

    private void loadHeaders() {
        headerItem = HeaderDelegate.createHeaderItem(labels.secondLabel);
        // The separator row is a header row too, titled with the third label; sectionItem also
        // carries a subtitle, and the pending and upload blocks follow it.
        separatorItem = HeaderDelegate.createHeaderItem(labels.thirdLabel);
        sectionItem = HeaderDelegate.createHeaderItem(labels.fourthLabel, labels.fifthLabel);
        adapter.addItem(headerItem);
        adapter.addItem(separatorItem);
        adapter.addItem(sectionItem);
    }

    /**
     * sectionIndex points at the last pending row, or at the section header when none are pending:
     * with the section at 2 and three pending rows it is 5, so replaceItemsFrom keeps rows 0 to 5
     * and the new uploads start at 6. Any empty row lay past that index and is dropped by the
     * replace, which is why the check below may add it back.
     */
    public void setItems(final List<UploadData> uploads) {
        // get section index
        final int sectionIndex = adapter.indexOfItem(sectionItem) + pendingItems.size();

        // convert uploads
        final int listItemSize = uploads.size();
        final List<ListItem> convertedUploads = new ArrayList<>(listItemSize);
        for (UploadData uploadData : uploads) {
            ListItem uploadItem = UploadDelegate.createUploadItem(uploadData);
            convertedUploads.add(uploadItem);
        }

        items = uploads;

        // replace old items
        adapter.replaceItemsFrom(convertedUploads, sectionIndex);

        if (items.size() + pendingItems.size() == 0) {
            showEmptyItem();

        } else {
            hideEmptyItem();
        }
    }

    /**
     * Puts the pending uploads right after the section header, replacing exactly as many rows as
     * the previous pending list had: with the section at 2 and two old pending rows, rows 3 and 4
     * are replaced whatever the new count. When the old list was empty the rows are inserted
     * instead, pushing upload rows and any empty row down.
     */
    public void setPendingItems(List<UploadData> uploads) {
        final int listItemSize = uploads.size();
        final List<ListItem> convertedUploads = new ArrayList<>(listItemSize);
        for (UploadData uploadData : uploads) {
            ListItem uploadItem = UploadDelegate.createUploadItem(uploadData);
            convertedUploads.add(uploadItem);
        }

        // get section index + 1 item
        final int insertIndex = adapter.indexOfItem(sectionItem) + 1;

        int oldRangeSize = pendingItems.size(); // count to replace
        if (oldRangeSize != 0) {
            // replace as many items as where present before
            adapter.replaceRange(convertedUploads, insertIndex, insertIndex + oldRangeSize);

        } else {
            // insert as new
            adapter.insertItems(insertIndex, convertedUploads);
        }

        // Updated only after the adapter change, because the range above is sized by the old
        // pending count while setItems needs the new one.
        pendingItems = uploads;

        if (items.size() + pendingItems.size() == 0) {
            showEmptyItem();

        } else {
            hideEmptyItem();
        }
    }

    private void showEmptyItem() {
        // Adds the placeholder at the end only when it is not already present, so repeated calls
        // never stack copies.
        if (adapter.indexOfItem(emptyItem) == -1) {
            adapter.addItem(emptyItem);
        }
    }

    private void hideEmptyItem() {
        final int index = adapter.indexOfItem(emptyItem);
        if (index != -1) {
            adapter.removeItem(index);
        }
    }

    /**
     * Header texts supplied by the caller; loadHeaders reads the second to fifth.
     */
    public static final class ListLabels {
        public final String firstLabel;
        public final String secondLabel;
        public final String thirdLabel;
        public final String fourthLabel;
        public final String fifthLabel;

        public ListLabels(String firstLabel, String secondLabel, String thirdLabel, String fourthLabel, String fifthLabel) {
            this.firstLabel = firstLabel;
            this.secondLabel = secondLabel;
            this.thirdLabel = thirdLabel;
            this.fourthLabel = fourthLabel;
            this.fifthLabel = fifthLabel;
        }
    }
}
