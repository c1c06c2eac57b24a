/*
 * Records how a viewer left a story, tagged "exit" through the superclass. Gson writes Method as
 * "complete" or "close".
 */
package no.bridadex.gobi.api.model.viewed;

import com.google.gson.annotations.SerializedName;

public class ExitInteraction extends ViewedDataInteraction {
	public enum Method {
		@SerializedName(value = "complete")
		COMPLETE,

		@SerializedName(value = "close")
		CLOSE
	}
	public Method method;

	public ExitInteraction(final Method method) {
		super("exit");

		this.method = method;
	}
}
