/*
 * Writes a given OkHttpClient straight into a MyUploadImageFragment's package-private okHttpClient
 * field.
 */
package no.bridadex.gobi.gui.main.fragment;

import okhttp3.OkHttpClient;

public final class FragmentClientSetter {

    public static void setClient(MyUploadImageFragment fragment, OkHttpClient okHttpClient) {
        fragment.okHttpClient = okHttpClient;
    }
}
