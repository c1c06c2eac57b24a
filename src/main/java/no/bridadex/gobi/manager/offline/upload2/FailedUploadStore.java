/*
 * Keeps the list of queued uploads as one text document in a fixed file inside the given
 * directory, using a pluggable codec to turn the list into a string and back. save encodes the
 * list when subscribed and writes the whole string, replacing earlier content, while load reads
 * the file line by line, rejoins the lines and decodes them. Both run on the RxJava io scheduler
 * and do nothing until subscribed. A missing file is created empty on load, and a null decode
 * result becomes an empty list.
 */
package no.bridadex.gobi.manager.offline.upload2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.functions.Func1;
import rx.Single;

public class FailedUploadStore implements OfflineUploadQueue.UploadStore {

    final UploadCodec codec;
    final File file;

    public FailedUploadStore(UploadCodec codec, File offlineUploadsDir) {
        this.codec = codec;
        // The file name is fixed, so every store built for the same directory reads and writes the
        // same file.
        file = new File(offlineUploadsDir, "failedUploads2.txt");
    }

    @Override
    public rx.Completable save(final List<Upload> uploads) {
        // Encoding runs inside fromCallable, so it happens at subscription on the io thread rather
        // than when save is called.
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return codec.toJson(uploads);
            }
        })
        .flatMapCompletable(new Func1<String, rx.Completable>() {
            @Override
            public rx.Completable call(final String data) {
                return rx.Completable.fromAction(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        PrintStream stream = null;

                        try {
                            stream = new PrintStream(file, "utf-8");
                            stream.print(data);
                            stream.flush();
                            // PrintStream does not throw on write errors but only records them, so
                            // checkError is the one way a failed write surfaces here.
                            if (stream.checkError()) throw new IOException("Failed to write " + file);
                        } catch (Exception e) {
                            // propagate wraps a checked exception so Action0 can throw it, and the
                            // Completable then terminates with that error.
                            throw rx.exceptions.Exceptions.propagate(e);
                        } finally {
                            if (stream != null) stream.close();
                        }
                    }
                });
            }
        })
        .subscribeOn(rx.schedulers.Schedulers.io());
    }

    @Override
    public Single<List<Upload>> load() {
        return Single
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (!file.exists()) {
                            // Creating an empty file lets a first load read an empty string
                            // instead of failing because the file is absent.
                            file.createNewFile();
                        }

                        BufferedReader br = null;

                        String readLine;

                        StringBuilder sb = new StringBuilder();

                        try {
                            br = new BufferedReader(new FileReader(file));

                            boolean first = true;

                            // readLine strips line endings, and the first flag puts "\n" only
                            // between lines, so "a\nb\n" comes back as "a\nb".
                            while ((readLine = br.readLine()) != null) {
                                if (!first) {
                                    sb.append("\n");
                                } else first = false;
                                sb.append(readLine);
                            }
                        } finally {
                            if (br != null) try { br.close(); } catch (IOException ignored) {}
                        }

                        return sb.toString();
                    }
                })
                .map(new Func1<String, List<Upload>>() {
                    @Override
                    public List<Upload> call(String json) {
                        List<Upload> loaded = codec.fromJson(json);

                        // A null from the codec becomes a new ArrayList, so callers such as
                        // enqueueUpload can add to the result.
                        if (loaded == null)
                            return new ArrayList<>();

                        return loaded;
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Converts the whole upload list to and from the one string kept in the file; fromJson may
     * return null, which load treats as an empty list.
     */
    public interface UploadCodec {
        String toJson(List<Upload> uploads);
        List<Upload> fromJson(String json);
    }
}
