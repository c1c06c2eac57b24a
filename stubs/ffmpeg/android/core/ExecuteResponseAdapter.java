package ffmpeg.android.core;

/**
 * Stand-in for the ffmpeg wrapper's response handler (short name b.a.a.d_2), written from the
 * app's callers. Every callback does nothing until overridden; FFmpeg calls them on the main
 * thread.
 */
public class ExecuteResponseAdapter {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
