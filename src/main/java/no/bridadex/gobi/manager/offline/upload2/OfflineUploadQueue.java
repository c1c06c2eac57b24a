package no.bridadex.gobi.manager.offline.upload2;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.manager.upload.VideoFile;
import no.bridadex.gobi.sdk.MetaData;

import rx.b.f;
import rx.b.g;
import rx.b.h;
import rx.f_2;
import rx.j;
import rx.m;

/**
 * Holds uploads to be retried later. Files go through saver and the list of entries goes through
 * store.
 */
public class OfflineUploadQueue {
    final UploadStore store;
    final FileSaver saver;

    public OfflineUploadQueue(UploadStore store, FileSaver saver) {
        this.store = store;
        this.saver = saver;
    }

    public static File getFailedUploadsDir(File cacheDir) {
        File file = new File(cacheDir, "failed_uploads");
        // The result is ignored because mkdirs also returns false when the directory already
        // exists.
        file.mkdirs();
        return file;
    }

    /**
     * The image is stored as JPEG and only imagePath is set.
     */
    public rx.a_2 queueImage(final List<StoryToSendTo> stories, final MetaData metaData, final Bitmap bitmap) {
        return enqueueUpload(
                stories,
                metaData,
                saver.saveBitmap(bitmap, false).d(new f<File, SavedUpload>() {
                    @Override
                    public SavedUpload call(File file) {
                        return new SavedUpload(false, null, file.getAbsolutePath(), null);
                    }
                })
        );
    }

    public rx.a_2 queueVideo(final List<StoryToSendTo> stories, final MetaData metaData, final VideoFile videoFile) {
        // The video file is moved, not copied. The overlay is saved as PNG and the thumbnail as
        // JPEG.
        j<File> output = saver.moveFile(new File(videoFile.path), ".mp4");
        j<File> previewImage = saver.saveBitmap(videoFile.overlay, true);
        j<File> previewVideo = saver.saveBitmap(videoFile.thumbnail, false);

        return enqueueUpload(
                stories,
                metaData,
                j.a(output, previewImage, previewVideo,
                        new h<File, File, File, SavedUpload>() {
                            @Override
                            public SavedUpload a(File output, File image, File preview) {
                                // The thumbnail file goes to imagePath and the overlay file goes
                                // to overlayPath.
                                return new SavedUpload(true, output.getAbsolutePath(), preview.getAbsolutePath(), image.getAbsolutePath());
                            }
                        })
        );
    }

    /**
     * Removes the given stories from the entry whose SavedUpload equals savedUpload. Entries left
     * with no stories are dropped, and the remaining list is saved.
     */
    public rx.a_2 removeStories(final List<StoryToSendTo> stories, final SavedUpload savedUpload) {
        return store.load()
                .b(new f<List<Upload>, f_2<? extends Upload>>() {
                    @Override
                    public f_2<? extends Upload> call(List<Upload> uploads) {
                        return f_2.a(uploads);
                    }
                })
                .d(new f<Upload, Upload>() {
                    @Override
                    public Upload call(Upload uploads) {
                        if (savedUpload.equals(uploads.getSavedUpload()))
                            uploads.getStories().removeAll(stories);

                        return uploads;
                    }
                })
                .b(new f<Upload, Boolean>() {
                    @Override
                    public Boolean call(Upload uploads) {
                        // Keeps only entries that still have stories. This is how emptied entries
                        // disappear.
                        return uploads.getStories().size() > 0;
                    }
                })
                .q()
                .c(new f<List<Upload>, f_2<?>>() {
                    @Override
                    public f_2<?> call(List<Upload> uploads) {
                        return store.save(uploads).c();
                    }
                })
                .c();
    }

    /**
     * Empties every entry, so the stories filter drops them all and an empty list is saved. Errors
     * are only printed.
     */
    public void clearAll() {
        store.load()
                .b(f_2::a)
                .d(OfflineUploadQueue::clearStories)
                .b(OfflineUploadQueue::hasStories)
                .q()
                .c(this::persistUploads)
                .c()
                .b(new m() {
                    @Override
                    public void a() {
                        d.a.a_2.b("Removed all uploads from failed uploads");
                    }

                    @Override
                    public void a(Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    @Override
                    public void a(Object o) {

                    }
                });
    }

    private static Upload clearStories(Upload upload) {
        upload.getStories().clear();
        return upload;
    }

    private static Boolean hasStories(Upload upload) {
        return upload.getStories().size() > 0;
    }

    private f_2 persistUploads(List<Upload> uploads) {
        return store.save(uploads).c();
    }

    /**
     * Combines the saved files with the loaded list, then writes the whole list back.
     */
    private rx.a_2 enqueueUpload(final List<StoryToSendTo> stories, final MetaData metaData, j<SavedUpload> savedUpload) {
        return savedUpload
                .b(rx.f.a_2.c())
                .d(new f<SavedUpload, Upload>() {
                    @Override
                    public Upload call(final SavedUpload savedUpload) {
                        return new Upload(stories, metaData, savedUpload);
                    }
                })
                .a(store.load(), new g<Upload, List<Upload>, List<Upload>>() {
                    @Override
                    public List<Upload> call(Upload upload, List<Upload> uploads) {
                        // Inserted at index 0, so the list runs newest first.
                        uploads.add(0, upload);
                        return uploads;
                    }
                })
                .c(new f<List<Upload>, rx.a_2>() {
                    @Override
                    public rx.a_2 call(List<Upload> uploads) {
                        return store.save(uploads);
                    }
                });
    }

    public f_2<List<Upload>> pendingUploads() {
        return store.load().b();
    }

    public static interface FileSaver {
        j<File> saveBitmap(Bitmap bitmap, boolean png);
        j<File> moveFile(File file, String extension);
    }

    public interface UploadStore {
        j<List<Upload>> load();
        rx.a_2 save(List<Upload> uploads);
    }
}
