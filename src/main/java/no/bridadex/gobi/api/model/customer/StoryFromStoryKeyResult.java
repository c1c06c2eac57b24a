/*
 * Holds a story lookup result: a status plus either a message or a StoryInfo payload. Each
 * two-argument constructor sets one of these and leaves the other null.
 */
package no.bridadex.gobi.api.model.customer;

public class StoryFromStoryKeyResult {

	private String status;
	private String message;
	private StoryInfo data;

	/**
	 * All three fields stay null.
	 */
	public StoryFromStoryKeyResult(){

	}

	public StoryFromStoryKeyResult(String status, String message) {
		this.status = status;
		this.message = message;
	}

	public StoryFromStoryKeyResult(String status, StoryInfo data) {
		this.status = status;
		this.data = data;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public StoryInfo getData() {
		return data;
	}
}
