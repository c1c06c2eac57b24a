/*
 * Holds a like count and a dislike count, set once in the constructor and exposed only through
 * getters.
 */
package no.bridadex.gobi.sticker.interactive.stickers.likedislike;

public class LikeDislikeData {

    private int likes;
    private int dislikes;

    public LikeDislikeData(int likes, int dislikes) {
        this.likes = likes;
        this.dislikes = dislikes;
    }

    public int getLikes() {
        return likes;
    }

    public int getDislikes() {
        return dislikes;
    }
}
