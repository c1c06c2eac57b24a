package no.bridadex.gobi.manager.story;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * Can download one image at a time.
 */
public class ImageDownloader implements Callback
{

    /**
     * Callbacks come from OkHttp's enqueue callbacks, so they run on a dispatcher thread rather
     * than the UI thread.
     */
    public interface Listener
    {
        public void onImageFailed(String url, StoryViewer.ImageBuffer slot);
        public void onImageNotFound(String url);
        public void onImageLoaded(StoryViewer.ImageBuffer slot);
    }

    /**
     * Used to detect response bodies that describe an image instead of containing one.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json");
    private final Listener listener;
    private final OkHttpClient client;
    private Call call;
    private String url;
    private StoryViewer.ImageBuffer slot;

    public ImageDownloader(OkHttpClient client, Listener listener)
    {
        this.listener = listener;
        this.client = client;
    }

    /**
     * Starts a download into dest and supersedes any earlier call. The earlier call's cancel() runs in
     * an AsyncTask so that the calling thread is never blocked.
     */
    public void load(String url, final StoryViewer.ImageBuffer dest)
    {
        final Call previous = call;
        // These fields always describe the latest request. The stale-image check in onResponse
        // compares against this url.
        this.url = url;
        slot = dest;
        // Reset so the buffer is not treated as ready until this download stores new bytes.
        slot.loaded = false;

        Request request = new Request.Builder()
                .url(url)
                .get()
                .tag(url)
                .build();

        call = client.newCall(request);
        call.enqueue(this);

        // The earlier call is cancelled only once call is the new one, so its failure is stale
        if (previous != null)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    previous.cancel();
                    return null;
                }
            }.execute();
        }
    }

    public void cancel()
    {
        final Call current = call;
        if (current != null)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    current.cancel();
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
        // A superseded (cancelled) call must not report into the current slot
        if (call != this.call)
        {
            return;
        }
        if (listener != null)
        {
            listener.onImageFailed(call.request().url().toString(), slot);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        // A stale answer must not fill the slot of the current request
        if (call != this.call)
        {
            Timber.d("Dowloaded expired image %s", response.request().url().toString());
            response.close();
            return;
        }
        // One answer writes into its own request's slot, even if a later load re-points the field
        final StoryViewer.ImageBuffer slot = this.slot;
        if (response.isSuccessful())
        {
            ResponseBody body = response.body();

            // If data wasn't image, it was info about image instead.
            // Thus we should skip.
            MediaType type = body.contentType();

            // A JSON body, or one whose type type() is "text", is treated as information rather than
            // image data, and is only logged.
            if (!(JSON_TYPE.type().equals(type.type()) && JSON_TYPE.subtype().equals(type.subtype()))
                    && !"text".equals(type.type()))
            {
                try
                {
                    slot.bytes = body.bytes();
                    slot.url = (String) response.request().tag();
                    slot.loaded = true;
                }
                catch (SocketException e)
                {
                    Timber.i("Connection to %s is closed. Most likely a cancelled request", response.request().tag());
                    return;
                }
                catch (SocketTimeoutException timeout)
                {
                    String url = call.request().url().toString();

                    Timber.e(timeout, "Socket timed out for \"%s\"", url);
                    if (listener != null)
                    {
                        listener.onImageFailed(url, slot);
                    }
                    return;
                }
                finally
                {
                    // The body is closed on every path, including the early returns above.
                    body.close();
                }

                if (listener != null)
                {
                    // Extra check on URL to check that the image is not stale
                    // Might happen on rapid updates.
                    if (this.url.equals(response.request().tag()))
                    {
                        listener.onImageLoaded(slot);
                    }
                    else
                    {
                        Timber.d("Dowloaded expired image %s", response.request().url().toString());
                    }
                }
            }
            else
            {
                Timber.d("onResponse is invalid media type. Response data: %s", body.string());
            }
        }
        else
        {
            Timber.e("Response was not successful: %s, code: %d", response.message(), response.code());

            // A 404 is reported as not found so the image is skipped. Any other status counts as a
            // failure and may be retried.
            if (response.code() == 404)
            {
                Timber.d("404 not found. Skipping");
                listener.onImageNotFound(url);
            }
            else
            {
                listener.onImageFailed(url, slot);
            }
            response.close();
        }
    }
}
