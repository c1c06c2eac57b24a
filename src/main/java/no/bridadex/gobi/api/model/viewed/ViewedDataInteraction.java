package no.bridadex.gobi.api.model.viewed;

/**
 * One entry of ViewedData's interaction list; type names the kind ("view", "exit").
 */
public abstract class ViewedDataInteraction {
	public final String type;

	protected ViewedDataInteraction(String type) {
		this.type = type;
	}
}
