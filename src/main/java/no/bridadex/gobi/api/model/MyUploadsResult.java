/*
 * Holds a status and a list of MyUpload items. The status-only constructor leaves uploads null, so
 * getUploads can return null.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class MyUploadsResult
{
    private String status;
    private List<MyUpload> uploads;

    public MyUploadsResult(String status)
    {
        this.status = status;
    }
    public MyUploadsResult(String status, List<MyUpload> uploads)
    {
        this.status = status;
        this.uploads = uploads;
    }

    public String getStatus()
    {
        return status;
    }
    public List<MyUpload> getUploads()
    {
        return uploads;
    }
}
