package no.bridadex.gobi.manager.upload;

import rx.j;

/**
 * One prepared upload. execute() sends it and yields the String result.
 */
interface Upload2 {
	public j<String> execute();
}
