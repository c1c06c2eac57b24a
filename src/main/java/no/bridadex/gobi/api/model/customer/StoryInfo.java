/*
 * Describes one story: its key, two counts, a thumbnail URL, a last-posted value, a display name
 * and its interactive stickers. Gson's @SerializedName maps the JSON keys "thumbnail" and
 * "story_display_name" to the differently named fields. The other fields use their own names.
 */
package no.bridadex.gobi.api.model.customer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

public class StoryInfo {
	private String story;
	private int count;
	private int totalCount;
	@SerializedName(value = "thumbnail")
	private String thumbnailUrl;
	private long lastPosted;
	private List<InteractiveSticker> interactiveStickers;

	@SerializedName(value = "story_display_name")
	private String storyDisplayName;

	/**
	 * storyDisplayName is not a parameter, so it stays null on objects built here; only Gson
	 * deserialization can fill it.
	 */
	public StoryInfo(String story, int count, int totalCount, String thumbnailUrl, long lastPosted, List<InteractiveSticker> interactiveStickers) {
		this.story = story;
		this.count = count;
		this.totalCount = totalCount;
		this.thumbnailUrl = thumbnailUrl;
		this.lastPosted = lastPosted;
		this.interactiveStickers = interactiveStickers;
	}

	public String getStory() {
		return story;
	}

	public int getCount() {
		return count;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public long getLastPosted() {
		return lastPosted;
	}

	/**
	 * Returns the list reference that was passed in or deserialized. It may be null.
	 */
	public List<InteractiveSticker> getInteractiveStickers() {
		return interactiveStickers;
	}

    public String getStoryDisplayName() {
		return storyDisplayName;
    }
}
