/*
 * Wraps a list of Sticker objects. The no-argument constructor starts with an empty list, while
 * the other keeps the caller's list reference as given.
 */
package no.bridadex.gobi.api.model;

import java.util.ArrayList;
import java.util.List;

public class Category
{
    List<Sticker> stickers;

    public Category()
    {
        // Capacity 0 keeps getStickers non-null without reserving any space.
        stickers = new ArrayList<>(0);
    }

    public Category(List<Sticker> stickers)
    {
        this.stickers = stickers;
    }

    public List<Sticker> getStickers()
    {
        return stickers;
    }
}
