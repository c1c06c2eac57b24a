/*
 * Holds a Facebook user's id, name, picture and gender. The two constants are the gender strings
 * that callers can compare against.
 */
package no.bridadex.gobi.api.model.facebook;

public class User {
	/**
	 * Nothing in this class checks that gender holds one of these two values.
	 */
	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";

	private String id;
	private String name;
	private Picture picture;
	private String gender;

	/**
	 * Every field stays null.
	 */
	public User() {
	}

	public User(String id, String name, Picture picture, String gender) {
		this.id = id;
		this.name = name;
		this.picture = picture;
		this.gender = gender;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Picture getPicture() {
		return picture;
	}

	public String getGender() {
		return gender;
	}
}
