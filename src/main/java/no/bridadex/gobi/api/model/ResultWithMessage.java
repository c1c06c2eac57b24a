/*
 * Holds a reply's status and message. Unlike Result, it has no constructor or success check.
 */
package no.bridadex.gobi.api.model;

public class ResultWithMessage
{
    private String status;
    private String message;

    public String getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }
}
