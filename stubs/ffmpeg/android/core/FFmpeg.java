package ffmpeg.android.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the ffmpeg wrapper (short name b.a.a.h), written from the app's callers. There is
 * no ffmpeg binary here, so nothing is transcoded: a command that names an input ("-i" path) and
 * an output (its last argument that is not an option) gets the input copied to the output. The
 * handler then hears onStart, then onSuccess (or onFailure when the copy fails) and onFinish, on
 * the main thread.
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
        String input = null;
        String output = null;
        for (int i = 0; i < cmd.length; i++) {
            if ("-i".equals(cmd[i]) && i + 1 < cmd.length && input == null) {
                input = cmd[i + 1];
            }
            if (!cmd[i].startsWith("-")) {
                output = cmd[i];
            }
        }
        String failure = null;
        try {
            if (input != null && output != null && !input.equals(output)) {
                Files.copy(new File(input).toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            failure = e.toString();
        }
        final String error = failure;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (task.isCancelled()) {
                    return;
                }
                if (error == null) {
                    handler.onSuccess("");
                } else {
                    handler.onFailure(error);
                }
                handler.onFinish();
            }
        });
        return task;
    }
}
