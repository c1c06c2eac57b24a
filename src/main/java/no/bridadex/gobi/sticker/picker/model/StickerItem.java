/*
 * Parcelable model of one sticker with a mutable unlocked flag and prev/next links that form a
 * doubly linked sequence. Parceling writes this item's fields to a Bundle, plus the whole chain in
 * each direction as lists of per-item Bundles, nearest item first. createFromParcel rebuilds new
 * items from those Bundles and relinks them, so the receiver gets a fresh copy of the chain with
 * this item at the same position.
 */
package no.bridadex.gobi.sticker.picker.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class StickerItem implements Parcelable {
    private final String name;
    private final String description;
    private final String progress;
    private final String url;
    private final String category;
    private boolean unlocked;
    private boolean isNew;
    /**
     * Set by StickerCategory.groupStickers for items in a numbered sequence; it stays null
     * otherwise.
     */
    private StickerItem nextSticker;
    private StickerItem prevSticker;

    public StickerItem(String name, String description, String progress, String url, String category, boolean isNew) {
        this.name = name;
        this.description = description;
        this.progress = progress;
        this.url = url;
        this.category = category;
        this.isNew = isNew;
    }

    public String getProgress() {
        return progress;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getName() {
        return name;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    /**
     * False for null or empty text; StickerCategory uses this to pick the items that may be linked
     * into sequences.
     */
    public boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public StickerItem getNextSticker() {
        return nextSticker;
    }

    public void setNextSticker(StickerItem nextSticker) {
        this.nextSticker = nextSticker;
    }

    public StickerItem getPrevSticker() {
        return prevSticker;
    }

    public void setPrevSticker(StickerItem prevSticker) {
        this.prevSticker = prevSticker;
    }

    @Override
    public String toString() {
        // Omits progress, isNew and the links.
        return "Sticker{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                ", category='" + category + '\'' +
                ", unlocked=" + unlocked +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The chain is walked forward from this item; each neighbour is written by toBundle alone,
        // so its own links are not nested, and the walk relies on the links having no cycle.
        Bundle bundle = toBundle();
        if (this.nextSticker != null) {
            ArrayList<Bundle> nextStickers = new ArrayList<>(0);
            StickerItem sticker = this.nextSticker;
            while (sticker != null) {
                nextStickers.add(sticker.toBundle());
                sticker = sticker.nextSticker;
            }
            bundle.putParcelableArrayList("nextStickers", nextStickers);
        }
        // The backward walk is the mirror of the forward one, again with the nearest neighbour
        // first.
        if (this.prevSticker != null) {
            ArrayList<Bundle> prevStickers = new ArrayList<>(0);
            StickerItem sticker = this.prevSticker;
            while (sticker != null) {
                prevStickers.add(sticker.toBundle());
                sticker = sticker.prevSticker;
            }
            bundle.putParcelableArrayList("prevStickers", prevStickers);
        }
        dest.writeBundle(bundle);
    }

    private Bundle toBundle() {
        // The StickerItem class loader is attached so the reading side can resolve what the Bundle
        // holds.
        Bundle bundle = new Bundle(getClass().getClassLoader());
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("progress", progress);
        bundle.putString("url", url);
        bundle.putString("category", category);
        bundle.putBoolean("unlocked", unlocked);
        bundle.putBoolean("isNew", isNew);
        return bundle;
    }

    /**
     * Keys missing from the Bundle come back as null strings and false flags.
     */
    private static StickerItem fromBundle(Bundle bundle) {
        String name = bundle.getString("name");
        String description = bundle.getString("description");
        String progress = bundle.getString("progress");
        String url = bundle.getString("url");
        String category = bundle.getString("category");
        boolean isNew = bundle.getBoolean("isNew");
        boolean unlocked = bundle.getBoolean("unlocked");
        StickerItem result = new StickerItem(name, description, progress, url, category, isNew);
        result.setUnlocked(unlocked);
        return result;
    }

    public static final Creator<StickerItem> CREATOR = new Creator<StickerItem>() {
        @Override
        public StickerItem createFromParcel(Parcel in) {
            // Here getClass() refers to the anonymous Creator, not to StickerItem.
            Bundle bundle = in.readBundle(getClass().getClassLoader());
            StickerItem self = fromBundle(bundle);
            // Set next link
            ArrayList<Bundle> nextBundles = bundle.getParcelableArrayList("nextStickers");
            if (nextBundles != null) {
                StickerItem prev = self;
                for (Bundle nextBundle : nextBundles) {
                    StickerItem next = fromBundle(nextBundle);
                    prev.nextSticker = next;
                    next.prevSticker = prev;
                    prev = next;
                }
            }
            // Set prev link
            ArrayList<Bundle> prevBundles = bundle.getParcelableArrayList("prevStickers");
            if (prevBundles != null) {
                // In this loop prev holds the item nearer to self, and each new item is attached
                // behind it, so the chain is rebuilt backwards.
                StickerItem prev = self;
                for (Bundle prevBundle : prevBundles) {
                    StickerItem next = fromBundle(prevBundle);
                    prev.prevSticker = next;
                    next.nextSticker = prev;
                    prev = next;
                }
            }
            return self;
        }

        @Override
        public StickerItem[] newArray(int size) {
            return new StickerItem[size];
        }
    };
}
