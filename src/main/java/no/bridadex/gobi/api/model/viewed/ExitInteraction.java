package no.bridadex.gobi.api.model.viewed;

import com.google.gson.a.c_2;

public class ExitInteraction extends ViewedDataInteraction {
	public enum Method {
		@c_2(a = "complete")
		COMPLETE,

		@c_2(a = "close")
		CLOSE
	}
	/**
	 * Public and mutable, and null if the constructor was given null.
	 */
	public Method method;

	public ExitInteraction(final Method method) {
		super("exit");

		this.method = method;
	}
}
