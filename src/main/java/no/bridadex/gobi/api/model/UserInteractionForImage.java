/*
 * Records one user's interaction with an image: the user name, an integer action code and a like
 * count, all set by the constructor and read through getters.
 */
package no.bridadex.gobi.api.model;

public class UserInteractionForImage {

    public UserInteractionForImage(String user, int action, int likes) {
        this.user = user;
        this.action = action;
        this.likes = likes;
    }

    private String user;

    private int action;

    public String getUser() {
        return user;
    }

    public int getAction() {
        return action;
    }

    public int getLikes() {
        return likes;
    }

    private int likes;

}
