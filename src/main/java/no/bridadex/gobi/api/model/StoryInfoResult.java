/*
 * Holds only a reply's status string, read through getStatus.
 */
package no.bridadex.gobi.api.model;

public class StoryInfoResult
{
    private String status;

    public String getStatus()
    {
        return status;
    }
}
