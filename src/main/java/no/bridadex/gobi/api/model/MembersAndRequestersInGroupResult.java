/*
 * Wraps a status together with a MembersAndRequestersInGroupData payload.
 */
package no.bridadex.gobi.api.model;

public class MembersAndRequestersInGroupResult {
    private String status;
    private MembersAndRequestersInGroupData data;

    public MembersAndRequestersInGroupResult(String status, MembersAndRequestersInGroupData data) {
        this.status = status;
        this.data = data;
    }

    /**
     * In this status-only form getData returns null, so check data before reading members or
     * requesters.
     */
    public MembersAndRequestersInGroupResult(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }

    public MembersAndRequestersInGroupData getData() {
        return data;
    }
}
