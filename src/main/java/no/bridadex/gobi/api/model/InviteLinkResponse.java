/*
 * Pairs a status with a url. Both are set once by the constructor and only read afterwards.
 */
package no.bridadex.gobi.api.model;

public class InviteLinkResponse
{
    private String status;
    private String url;

    public InviteLinkResponse(String status, String url)
    {
        this.status = status;
        this.url = url;
    }

    public String getStatus()
    {
        return status;
    }

    public String getUrl()
    {
        return url;
    }
}
