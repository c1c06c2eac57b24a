/*
 * Groups the recorded interactions for one story.
 */
package no.bridadex.gobi.api.model.viewed;

import java.util.ArrayList;
import java.util.List;

public class ViewedData {
	public String story;
	public final List<ViewedDataInteraction> interactions;

	public ViewedData(String story, List<ViewedDataInteraction> interactions) {
		// A null list becomes an empty one, so interactions is never null. Any other list is
		// stored as the same reference.
		this.interactions = interactions == null ? new ArrayList<>(0) : interactions;
		this.story = story;
	}
}
