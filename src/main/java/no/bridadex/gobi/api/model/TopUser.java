/*
 * Holds a user name and a like count, readable only through getters.
 */
package no.bridadex.gobi.api.model;

public class TopUser {

	private String user;

	private int likes;

	public String getUser() {
		return user;
	}

	public int getLikes() {
		return likes;
	}
}
