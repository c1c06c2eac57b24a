/*
 * Holds one entry of the top-five list: a user name and that user's like count, set once by the
 * constructor and read through getters.
 */
package no.bridadex.gobi.api.model;

public class TopFiveUser {

//[{user, likes},{user, likes},{user, likes},{user, likes},{user, likes}]

	private String user;
	private int likes;

	public TopFiveUser(String user, int likes) {
		this.user = user;
		this.likes = likes;
	}

	public String getUser() {
		return user;
	}


	private void setUser(String user) {
		this.user = user;
	}


	public int getLikes() {
		return likes;
	}

	private void setLikes(int likes) {
		this.likes = likes;
	}
}
