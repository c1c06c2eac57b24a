/*
 * A Retrofit callback that owns an indeterminate, non-cancelable ProgressDialog. Callers show it
 * before a request, and it is hidden on either success or failure. A subclass that overrides these
 * callbacks must call super, or the dialog stays open.
 */
package no.bridadex.gobi.sdk.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import retrofit.Callback;

import retrofit2.Response;

public class ProgressDialogCallback<T> implements Callback<T> {
    private final ProgressDialog progressDialog;
    private final Context context;

    public ProgressDialogCallback(Context context) {
        this.context = context;

        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void showProgress() {
        // The isShowing checks make repeated show or hide calls do nothing.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void success(T t, Response response) {
        hideProgress();
    }

    @Override
    public void failure(Throwable error) {
        hideProgress();
    }
}
