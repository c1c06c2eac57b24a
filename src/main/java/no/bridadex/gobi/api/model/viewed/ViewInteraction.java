/*
 * Records one media view, tagged "view" through the superclass, with the tap direction, position
 * and duration.
 */
package no.bridadex.gobi.api.model.viewed;

import com.google.gson.annotations.SerializedName;

public class ViewInteraction extends ViewedDataInteraction {
	/**
	 * FORWARD is serialized as "yes" rather than "forward", and NO as "no".
	 */
	public enum TAP {
		@SerializedName(value = "yes")
		FORWARD,

		@SerializedName(value = "no")
		NO,

		@SerializedName(value = "back")
		BACKWARD
	}

	public String media;
	public TAP tapped;
	public int position;
	public float duration;

	public ViewInteraction(String media, TAP tapped, int position, float duration) {
		super("view");

		this.media = media;
		this.tapped = tapped;
		this.position = position;
		this.duration = duration;
	}
}
