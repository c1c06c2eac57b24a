/*
 * Holds a top-five summary response: a status string, follower and like totals, and the list of
 * TopFiveUser entries laid out in the comment below. The status-only constructor leaves both
 * counts at 0 and users null, so a result built that way has no list to iterate.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

//RESPONSE
//{
//status, followers, likes, users:[{user, likes},{user, likes},{user, likes},{user, likes},{user, likes}]
//}

public class TopFiveResult {

    private String status;
    private int followers;
    private int likes;

    /**
     * Each entry pairs a user name with that user's like count.
     */
    private List<TopFiveUser> users;

    public TopFiveResult(String status) {
        this.status = status;
    }

    public TopFiveResult(String status, int followers, int likes, List<TopFiveUser> users) {
        this.status = status;
        this.followers = followers;
        this.likes = likes;
        this.users = users;
    }

    public String getStatus() {
        return status;
    }

    private void setStatus(String status) {
        this.status = status;
    }

    public int getFollowers() {
        return followers;
    }

    private void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getLikes() {
        return likes;
    }

    private void setLikes(int likes) {
        this.likes = likes;
    }

    public List<TopFiveUser> getUsers() {
        return users;
    }

    private void setUsers(List<TopFiveUser> users) {
        this.users = users;
    }
}
