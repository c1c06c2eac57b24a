/*
 * Holds a reply's status and its list of MyUpload entries, both read-only here.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class GetPendingImagesResult
{
    private String status;
    private List<MyUpload> data;

    public String getStatus()
    {
        return status;
    }

    public List<MyUpload> getData()
    {
        return data;
    }
}
