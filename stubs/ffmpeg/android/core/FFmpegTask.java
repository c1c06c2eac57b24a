package ffmpeg.android.core;

/**
 * Stand-in for a running ffmpeg command of the ffmpeg wrapper (short name b.a.a.i), written from
 * the app's callers. Cancelling ends the command's process, and its remaining callbacks are not
 * delivered.
 */
public class FFmpegTask {

    private volatile boolean cancelled;
    private Process process;

    synchronized void setProcess(Process process) {
        this.process = process;
        if (cancelled) {
            process.destroy();
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
