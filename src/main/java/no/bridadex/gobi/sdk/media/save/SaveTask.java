/*
 * Base for background save tasks. Subclasses do their work in doInBackground and record the
 * outcome through isSuccess and setFileName; this class's onPostExecute then passes both to an
 * optional listener on the main thread.
 */
package no.bridadex.gobi.sdk.media.save;

import android.os.AsyncTask;

public abstract class SaveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected OnCompleteListener listener;

    private String fileName;

    public void setListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    protected abstract boolean isSuccess();

    protected void setFileName(String absolutePath) {
        this.fileName = absolutePath;
    }

    @Override
    protected void onPostExecute(Result o) {
        if (listener != null) {
            listener.onComplete(isSuccess(), fileName);
        }
    }

    public interface OnCompleteListener {
        void onComplete(boolean success, String fileName);
    }
}
