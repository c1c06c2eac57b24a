/*
 * Supplies an OfflineUploadQueue by fetching the failed-uploads directory and a Gson from their
 * providers on each get() and passing both to the held UploadModule instance. Every call therefore
 * builds a new queue with its own store and saver. The module's result is null-checked, and a null
 * ends in an exception.
 */
package no.bridadex.gobi.dagger.modules;

import com.google.gson.Gson;

import java.io.File;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;

public final class UploadManagerFactory implements Factory<OfflineUploadQueue> {
  private final UploadModule uploadModule;

  /**
   * Provides the directory that is passed to the module as failedDir, which both the upload store
   * and the file saver use.
   */
  private final Provider<File> fileProvider;

  private final Provider<Gson> gsonProvider;

  public UploadManagerFactory(UploadModule uploadModule, Provider<File> fileProvider,
      Provider<Gson> gsonProvider) {
    this.uploadModule = uploadModule;
    this.fileProvider = fileProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public OfflineUploadQueue get() {
    return provideUploadManager(uploadModule, fileProvider, gsonProvider);
  }

  public static OfflineUploadQueue provideUploadManager(UploadModule uploadModule,
      Provider<File> fileProvider, Provider<Gson> gsonProvider) {
    // Argument order follows the module signature: the File goes in as failedDir and the Gson as
    // the codec source.
    return provideUploadManager(uploadModule, fileProvider.get(), gsonProvider.get());
  }

  public static UploadManagerFactory create(UploadModule uploadModule, Provider<File> fileProvider,
      Provider<Gson> gsonProvider) {
    return new UploadManagerFactory(uploadModule, fileProvider, gsonProvider);
  }

  public static OfflineUploadQueue provideUploadManager(UploadModule instance, File failedDir,
      Gson gson) {
    return Preconditions.checkNotNull(
        instance.provideUploadManager(failedDir, gson), "Cannot return null from a non-@Nullable @Provides method");
  }
}
