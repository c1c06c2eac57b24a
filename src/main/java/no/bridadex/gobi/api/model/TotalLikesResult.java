/*
 * Holds a status string and a total like count; the count is stored as likes, matching the
 * response key, and is read through getTotalLikes.
 */
package no.bridadex.gobi.api.model;

//RESPONSE
//{
//status, likes
//}

public class TotalLikesResult {

    private int likes;

    private String status;

    public String getStatus() {
        return status;
    }

    public TotalLikesResult(int likes, String status) {
        this.likes = likes;
        this.status = status;
    }

    public TotalLikesResult(String status) {
        this.status = status;
    }

    public int getTotalLikes() {
        return likes;
    }
}
