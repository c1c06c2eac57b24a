/*
 * Pairs a response status string with its VerifiedAdminStoryData payload, whose list holds the
 * individual stories.
 */
package no.bridadex.gobi.api.model;

public class VerifiedAdminStoryResult {

    private String status;

    private VerifiedAdminStoryData data;

    public VerifiedAdminStoryResult(String status, VerifiedAdminStoryData data) {
        this.data = data;
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public VerifiedAdminStoryData getData() {
        return data;
    }
}
