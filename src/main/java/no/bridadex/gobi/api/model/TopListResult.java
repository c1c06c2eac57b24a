/*
 * Holds one ranking entry from the top-list response laid out below: its position, its like total
 * and the TopUser entries behind it. When built from a status string alone, it carries just that
 * status.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

//RESPONSE
//[ {
//"position": 1,
//"likes": 43,
//"topUsers": [
//{
//"user": "<name>",
//"likes": 30
//},
//{
//"user": "<name>",
//"likes": 3
//},
//{
//"user": "<name>",
//"likes": 1
//}
//]
//}
//]

public class TopListResult {

    private int position;

    private int likes;

    private List<TopUser> topUsers;

    private String status;


    /**
     * Leaves position and likes at 0 and topUsers null.
     */
    public TopListResult(String status) {
        this.status = status;
    }
    public TopListResult(int position, int likes, List<TopUser> topUsers) {
        this.position = position;
        this.likes = likes;
        this.topUsers = topUsers;
    }


    public List<TopUser> getTopUsers() {
        return topUsers;
    }

    public int getLikes() {
        return likes;
    }

    public int getPosition() {
        return position;
    }

    public String getStatus() {
        return status;
    }
}
