/*
 * Supplies the failed-uploads directory by asking the held UploadModule to resolve it from the
 * Context that the provider returns on each get(). A null result is rejected by checkNotNull with
 * an exception instead of being returned.
 */
package no.bridadex.gobi.dagger.modules;

import android.content.Context;

import java.io.File;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FilesDirFactory implements Factory<File> {
  /**
   * An instance is kept because provideUploadDirectory is an instance method on UploadModule, not
   * a static one.
   */
  private final UploadModule module;

  private final Provider<Context> contextProvider;

  public FilesDirFactory(UploadModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public File get() {
    return provideFilesDir(module, contextProvider);
  }

  public static File provideFilesDir(UploadModule module, Provider<Context> contextProvider) {
    return provideFilesDir(module, contextProvider.get());
  }

  public static FilesDirFactory create(UploadModule module, Provider<Context> contextProvider) {
    return new FilesDirFactory(module, contextProvider);
  }

  public static File provideFilesDir(UploadModule instance, Context context) {
    return Preconditions.checkNotNull(
        instance.provideUploadDirectory(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
