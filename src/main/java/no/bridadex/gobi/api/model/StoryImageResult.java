/*
 * Holds a reply's status and one StoryImageData object, both read-only here.
 */
package no.bridadex.gobi.api.model;

public class StoryImageResult
{
    private String status;
    private StoryImageData data;

    public String getStatus()
    {
        return status;
    }

    public StoryImageData getData()
    {
        return data;
    }
}
