/*
 * Holds a reply's status and a url, with no way to set them.
 */
package no.bridadex.gobi.api.model;

public class UrlThumbnailResponse
{
    private String status;
    private String url;

    public String getStatus()
    {
        return status;
    }

    public String getUrl()
    {
        return url;
    }
}
