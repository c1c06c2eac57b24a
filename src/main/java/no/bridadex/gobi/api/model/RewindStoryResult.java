/*
 * Holds a reply's status, message and list of Image entries. Nothing here assigns the fields, so
 * each getter returns null until they are filled.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class RewindStoryResult
{
    private String status;
    private String message;
    private List<Image> images;

    public String getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }

    public List<Image> getImages()
    {
        return images;
    }
}
