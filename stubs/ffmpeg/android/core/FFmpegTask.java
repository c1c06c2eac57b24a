package ffmpeg.android.core;

/**
 * Stand-in for a running ffmpeg command of the ffmpeg wrapper (short name b.a.a.i), written from
 * the app's callers. Once cancelled, the command's remaining callbacks are not delivered.
 */
public class FFmpegTask {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
