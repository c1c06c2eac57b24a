/*
 * Holds a reply's status and an id. Nothing here assigns either field.
 */
package no.bridadex.gobi.api.model;

public class InviteLinkResult
{
    private String status;
    private String id;

    public String getStatus()
    {
        return status;
    }

    public String getId()
    {
        return id;
    }
}
