package ffmpeg.android.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ffmpeg wrapper (short name b.a.a.h), written from the app's callers. The
 * wrapper's own binary can't be had here, so each command is handed to this machine's `ffmpeg`
 * program (Debian's package), run as a process and read on a thread of its own. The handler hears
 * onStart, each line the program writes through onProgress, then onSuccess (exit code 0) or
 * onFailure, with all it wrote, and onFinish; all on the main thread.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public boolean isSupported() {
        return true;
    }

    public FFmpegTask execute(final String[] cmd, final ExecuteResponseAdapter handler) {
        final FFmpegTask task = new FFmpegTask();
        handler.onStart();
        final List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd));
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean succeeded = false;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                task.setProcess(process);
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    final String progress = line;
                    post(task, () -> handler.onProgress(progress));
                }
                succeeded = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e);
            }
            final boolean success = succeeded;
            post(task, () -> {
                if (success) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }, "ffmpeg").start();
        return task;
    }

    /** Runs the callback on the main thread, unless the task is cancelled by then. */
    private void post(final FFmpegTask task, final Runnable callback) {
        mainHandler.post(() -> {
            if (!task.isCancelled()) {
                callback.run();
            }
        });
    }
}
