/*
 * Turns a flat list of API stickers into display categories. Each sticker becomes a StickerItem
 * and is bucketed under a category name, with "normal" and "dynamic" merged into "stickers".
 * Within a bucket, items that have a description and share a non-digit name prefix are chained
 * through their prev/next links in order of their trailing number. Each bucket's list is then
 * rewritten so that unlocked items come before locked ones, each half sorted by name. Buckets
 * start out alphabetical, and the names stickers, interactive and special are then moved to the
 * front in that order.
 */
package no.bridadex.gobi.sticker.picker.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.bridadex.gobi.api.model.Sticker;

/**
 * A named bucket of sticker items; groupStickers fills it in place through the list returned by
 * getStickers.
 */
public class StickerCategory {
    private final String name;
    private final Drawable icon;
    private final List<StickerItem> stickers;

    public StickerCategory(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
        this.stickers = new ArrayList<>(0);
    }

    /**
     * Every sticker needs a non-null category, because a switch on a null String throws, and a
     * non-null name for the matcher and comparator below; an empty input yields an empty list.
     */
    public static List<StickerCategory> groupStickers(List<Sticker> stickers) {
        // Front-of-list order for categories; names not listed here stay after these, in
        // alphabetical order.
        String[] priority = {"stickers", "interactive", "special"};
        // The TreeMap keys give case-sensitive alphabetical order to the categories before the
        // priority pass.
        Map<String, StickerCategory> categoryMap = new TreeMap<>();
        // Group stickers by categories
        for (Sticker sticker : stickers) {
            // The sticker's requirement is stored as the item's description, so hasDescription
            // below depends on whether a requirement is present.
            StickerItem stickerItem = new StickerItem(
                    sticker.getName(),
                    sticker.getRequirement(),
                    sticker.getProgress(),
                    sticker.getUrl(),
                    sticker.getCategory(),
                    sticker.isNew()
            );
            stickerItem.setUnlocked(sticker.isUnlocked());

            String category;

            // Unknown category values become their own bucket under the raw name.
            switch (stickerItem.getCategory()) {
                case "normal":
                case "dynamic":
                    category = "stickers";
                    break;
                case "interactive":
                    category = "interactive";
                    break;
                case "special":
                    category = "special";
                    break;
                default:
                    category = stickerItem.getCategory();
                    break;
            }
            // Creates one bucket per name the first time it is seen, always with a null icon.
            StickerCategory fakeGroup = categoryMap.get(category);
            if (fakeGroup == null) {
                fakeGroup = new StickerCategory(category, null);
                categoryMap.put(category, fakeGroup);
            }
            fakeGroup.getStickers().add(stickerItem);
        }
        List<StickerCategory> result = new ArrayList<>(categoryMap.values());
        // Sort stickers in category by name
        Comparator<StickerItem> comparator = new Comparator<StickerItem>() {
            @Override
            public int compare(StickerItem prevSticker, StickerItem nextSticker) {
                return prevSticker.getName().compareToIgnoreCase(nextSticker.getName());
            }
        };
        // A whole name must be one or more non-digits followed by optional digits: "badge12" gives
        // prefix "badge" and number 12, while "level2x" or a name starting with a digit does not
        // match and is never linked.
        Pattern pattern = Pattern.compile("(\\D+)(\\d*)");
        for (int i = 0; i < result.size(); i++) {
            StickerCategory category = result.get(i);
            List<StickerItem> unlockedStickers = new ArrayList<>();
            List<StickerItem> lockedStickers = new ArrayList<>();
            // Only items with a description are candidates for prev/next sequences.
            List<StickerItem> stickersWithDescription = new ArrayList<>(0);
            List<StickerItem> stickerItems = category.getStickers();
            for (StickerItem sticker : stickerItems) {
                if (sticker.isUnlocked()) {
                    unlockedStickers.add(sticker);
                } else {
                    lockedStickers.add(sticker);
                }
                if (sticker.hasDescription()) {
                    stickersWithDescription.add(sticker);
                }
            }
            if (stickersWithDescription.size() > 0) {
                // Maps a prefix to its items keyed by number; SparseArray keeps keys sorted, so
                // valueAt below walks them in ascending order.
                HashMap<String, SparseArray<StickerItem>> groupIndex = new HashMap<>();
                // Group stickers by name prefix
                for (StickerItem sticker : stickersWithDescription) {
                    Matcher matcher = pattern.matcher(sticker.getName());
                    if (matcher.matches()) {
                        String groupName = matcher.group(1);
                        if (!TextUtils.isEmpty(groupName)) {
                            SparseArray<StickerItem> groupItems = groupIndex.get(groupName);
                            if (groupItems == null) {
                                groupItems = new SparseArray<>(2);
                                groupIndex.put(groupName, groupItems);
                            }
                            // A name with no digits, or a digit run too large for an int, gets
                            // order 0.
                            int order = 0;
                            String sequence = matcher.group(2);
                            if (sequence != null && !sequence.isEmpty()) {
                                try {
                                    order = Integer.parseInt(sequence);
                                } catch (NumberFormatException ignore) { /* ignore */ }
                            }
                            // An item with the same number as an earlier item in the group
                            // replaces it, so only the later one is linked.
                            groupItems.append(order, sticker);
                        }
                    }
                }
                // Set links of all stickers inside group by sequence
                Set<Map.Entry<String, SparseArray<StickerItem>>> groupIndexEntrySet = groupIndex.entrySet();
                for (Map.Entry<String, SparseArray<StickerItem>> groupIndexEntry : groupIndexEntrySet) {
                    SparseArray<StickerItem> group = groupIndexEntry.getValue();
                    int count = group.size();
                    // Single-item groups get no links. For badge1, badge2, badge3: badge1.prev is
                    // null, badge1.next is badge2, badge2 links both ways, and badge3.prev is
                    // badge2.
                    if (count > 1) {
                        StickerItem prev = null;
                        for (int j = 0; j < count; j++) {
                            StickerItem next = group.valueAt(j);
                            if (next != null) next.setPrevSticker(prev);
                            if (prev != null) prev.setNextSticker(next);
                            prev = next;
                        }
                    }
                }
            }
            // Sort all stickers by name
            Collections.sort(lockedStickers, comparator);
            Collections.sort(unlockedStickers, comparator);
            // Apply sort to result
            stickerItems.clear();
            stickerItems.addAll(unlockedStickers);
            stickerItems.addAll(lockedStickers);
        }
        // Sort categories
        int size = result.size();
        int prioritySize = priority.length;
        // Each priority name found is moved to the next front index, keeping the rest in
        // alphabetical order. Example: alphabetical [interactive, special, stickers] becomes
        // [stickers, interactive, special].
        int front = 0;
        for (int j = 0; j < prioritySize; j++) {
            String priorityName = priority[j];
            // Searching from front skips names already placed, and a missing priority name leaves
            // front unchanged. Example: [alpha, special, stickers] becomes [stickers, alpha,
            // special], then [stickers, special, alpha].
            for (int i = front; i < size; i++) {
                StickerCategory category = result.get(i);
                String name = category.getName();
                if (name.equals(priorityName)) {
                    result.add(front++, result.remove(i));
                    break;
                }
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public List<StickerItem> getStickers() {
        return stickers;
    }
}
