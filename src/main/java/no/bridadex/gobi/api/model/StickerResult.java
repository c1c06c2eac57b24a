/*
 * Holds a reply's status and the list of Sticker entries it carries.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class StickerResult
{
    private String status;
    private List<Sticker> stickers;

    public String getStatus()
    {
        return status;
    }

    public List<Sticker> getStickers()
    {
        return stickers;
    }
}
