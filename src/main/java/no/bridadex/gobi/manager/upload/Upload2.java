/*
 * A deferred upload whose Single emits one string result when executed.
 */
package no.bridadex.gobi.manager.upload;

import rx.Single;

interface Upload2 {
	public Single<String> execute();
}
