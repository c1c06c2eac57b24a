package no.bridadex.gobi.util.zip;

import android.support.v4.util.Pair;

import timber.log.Timber;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Zips an array of (value, filename) pairs to an array of bytes.
     * @param media Array of (value, filename) pairs to zip
     * @return zip as array of bytes
     */
    @SafeVarargs
    public static byte[] zip(Pair<byte[], String>... media) {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The buffer sits between the zip stream and byteStream, so byteStream is only complete
        // after close() flushes it and writes the zip central directory.
        final ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(byteStream));

        try {
            for (Pair<byte[], String> entry : media) {
                try {
                    zipOutputStream.putNextEntry(new ZipEntry(entry.second));
                    zipOutputStream.write(entry.first);
                } catch (IOException e) {
                    Timber.e(e, "Failed to write '%s' to zip.", entry.second);
                } finally {
                    // This runs even after a failed write, so the next entry starts cleanly. An
                    // IOException from closeEntry itself ends the loop through the outer catch.
                    zipOutputStream.closeEntry();
                }
            }

            zipOutputStream.flush();

        } catch (IOException e) {
            Timber.e(e, "IOException when writing zip");
        } finally {
            try {
                // Closing must happen before toByteArray(), or the buffered tail and the central
                // directory would be missing.
                zipOutputStream.close();
            } catch (IOException ignored) {
            }
        }

        // An empty media array gives a zip with no entries. After an IOException, whatever bytes
        // were written so far are returned.
        return byteStream.toByteArray();
    }

    /**
     * Unzip the compressed byte array.
     *
     * @param filename Name of the entry to write to a temporary file
     * @param extension Extension on the form ".XXX"
     * @param zippedBytes Input bytes, possibly containing the {@code filename} entry
     * @return A {@link Pair} whose first value is the path of the temporary file holding the
     * {@code filename} entry (or {@code null} if there was none), and whose second value is an
     * {@link ArrayList} of (name, bytes) pairs, one for each other unzipped entry.
     */
    public static Pair<String, ArrayList<Pair<String, byte[]>>> unzip(String filename, String extension, byte[] zippedBytes) {
        // Create zip input stream where our zip will be streamed in to
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(zippedBytes);
        final ZipInputStream zipInputStream = new ZipInputStream(byteArrayInputStream);
        final ArrayList<Pair<String, byte[]>> transcodedFiles = new ArrayList<>();
        File outputFile = null;
        ZipEntry zipEntry;

        // Iterate over all entries in the zip file. If the name equals 'filename', create file and write to it. Otherwise, create bytes.
        try {
            final int bufferSize = 4096;
            final byte[] buffer = new byte[bufferSize];

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Output one file. This will be returned.
                if (filename.equals(zipEntry.getName())) {
                    Timber.d("unzipToFile found name matching source: %s", filename);

                    // Only the first entry named filename is written to disk. Later entries with
                    // that name are skipped, and getNextEntry() passes over their unread data.
                    if (outputFile != null) {
                        Timber.d("unzipToFile duplicate file, skipping.");
                        continue;
                    }
                    // Create temporary file and output stream
                    outputFile = File.createTempFile("vid", extension);
                    final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

                    try {
                        // Stream unzipped output to a new output file
                        int bytesRead;
                        // read() returns -1 at the end of the current entry, not at the end of the
                        // whole zip.
                        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        outputStream.flush();
                    } catch (IOException e) {
                        try {outputStream.close();} catch (IOException ignored) {}
                        outputFile.delete();
                        outputFile = null;
                        throw e;
                    }
                    outputStream.close();

                } else {
                    try {
                        // This is only a starting capacity; the stream grows as needed. For
                        // example, a 20000-byte compressed entry starts at 33000. An unknown size
                        // (-1) or a small one starts at 16384.
                        final int byteArraySize = (int) Math.max(zipEntry.getCompressedSize() * 1.65f, 16384f);
                        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(byteArraySize);

                        int bytesRead;
                        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        final String entryFilename = zipEntry.getName();
                        final byte[] entryBytes = outputStream.toByteArray();
                        outputStream.close();
                        Timber.d("unzipToFile adding new pair: (%s, %d). Compression ratio: %.2f",
                            entryFilename, entryBytes.length, zipEntry.getCompressedSize() / (float) entryBytes.length);

                        transcodedFiles.add(new Pair<>(entryFilename, entryBytes));

                    } catch (IOException e) {
                        // A failing entry is logged and left out of the list. The loop then moves
                        // on to the next entry.
                        Timber.e(e, "Exception when reading zip entry");
                    } finally {
                        zipInputStream.closeEntry();
                    }
                }
            }
        } catch (IOException e) {
            Timber.e(e, "Exception when unzipping");
        } finally {
            try {zipInputStream.close();} catch (IOException ignored) {}
        }

        // The path is null when no entry matched filename. Entries read before an outer error are
        // still returned.
        return new Pair<>(outputFile != null ? outputFile.getPath() : null, transcodedFiles);
    }
}
