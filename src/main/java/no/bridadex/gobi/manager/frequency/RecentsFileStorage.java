/*
 * Persists the frequency JSON as a single file named recents.txt inside a given directory,
 * overwriting it on each write and reading it whole. I/O failures are logged rather than thrown,
 * so callers see an empty string on a failed read and silent loss on a failed write.
 */
package no.bridadex.gobi.manager.frequency;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import timber.log.Timber;

/**
 * File storage for any number of items.
 */
public class RecentsFileStorage implements FrequencyTracker.FrequencyStorage {
    private final File file;

    public RecentsFileStorage(File dataDir) {
        // The directory must already exist; a missing path or a plain file fails fast here.
        if (!dataDir.isDirectory()) {
            throw new IllegalArgumentException("Must pass a directory");
        }
        file = new File(dataDir, "recents.txt");
        try {
            // Creates the file if absent; a creation failure is only logged, leaving read to log
            // its own failure later.
            file.createNewFile();
        } catch (IOException e) {
            Timber.e(e, "Failed to create file");
        }
    }

    @Override public void write(String data) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            Timber.e(e, "Failed to persist data to file %s", file);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {}
            }
        }
    }

    @Override public String read() {
        StringBuilder sb = new StringBuilder();
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            // Reads in chunks of 128 characters until read returns -1 at end of file.
            char[] buffer = new char[4096 / 32];
            int len;
            while (true) {
                len = reader.read(buffer);
                if (len == -1) {
                    break;
                }
                sb.append(buffer, 0, len);
            }
        } catch (IOException e) {
            Timber.e(e, "Failed to load file %s", file);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {}
            }
        }

        return sb.toString();
    }
}
