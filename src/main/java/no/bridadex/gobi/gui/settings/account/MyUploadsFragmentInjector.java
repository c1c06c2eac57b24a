/*
 * Assigns an OfflineUploadQueue to a MyUploadsFragment's package-private field, which
 * reloadUploads and the long-press retry later read.
 */
package no.bridadex.gobi.gui.settings.account;

import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;

public final class MyUploadsFragmentInjector {

	public static void injectOfflineUploadQueue(MyUploadsFragment myUploadsFragment, OfflineUploadQueue offlineUploadQueue) {
		myUploadsFragment.offlineUploadQueue = offlineUploadQueue;
	}
}
