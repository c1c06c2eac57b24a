/*
 * Keeps an in-memory list of StoryToSendTo objects and mirrors it to story_cache.txt in the app's
 * files directory as Gson JSON. load and save each start an AsyncTask that does the file work in
 * doInBackground and reports a boolean through onPostExecute. load replaces the in-memory list
 * through setStories, and save writes whatever the list holds when its task runs. Instances come
 * only from create, which plugs in the Gson serializer.
 */
package no.bridadex.gobi.manager.offline.cache;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonParseException;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.GuardedBy;

import no.bridadex.gobi.api.model.StoryToSendTo;
import timber.log.Timber;

/**
 * Saves the list of stories to a file on the internal storage of the device as JSONArray encoded as
 * a string.
 */
public class OfflineStoryCache implements OfflineStore {

  /**
   * CopyOnWriteArrayList lets callers of getStories iterate the list while a load replaces its
   * contents.
   */
  @GuardedBy("storiesLoadedInMemory")
  final List<StoryToSendTo> stories = new CopyOnWriteArrayList<>();
  final File file;
  final StorySerializer serializer;

  private OfflineStoryCache(Context context, StorySerializer serializer) {
    this.file = new File(context.getFilesDir(), "story_cache.txt");
    this.serializer = serializer;
  }

  public static OfflineStore create(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Context can not be null");
    }

    return new OfflineStoryCache(context, new GsonStorySerializer());
  }

  @Override
  public void load(LoadCallback callback) {
    new LoadStoriesTask(callback).execute();
  }

  @Override
  public void setStories(List<StoryToSendTo> stories) {
    if (stories == null) {
      throw new IllegalArgumentException("Null list is not allowed");
    }

    // Holding the list's monitor makes the clear and the addAll a single step for any other code
    // that also synchronizes on the list.
    synchronized (this.stories) {
      this.stories.clear();
      this.stories.addAll(stories);
    }
  }

  @Override
  public void save(SaveCallback callback) {
    new SaveStoriesTask() {
      @Override
      protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the callback is reported there, and a null
        // callback is skipped.
        onSaveResult(success);
      }

      protected void onSaveResult(Boolean success) {
        if (callback != null) {
          callback.onResult(success);
        }
      }
    }.execute();
  }

  @Override
  public List<StoryToSendTo> getStories() {
    // Returns the live list, so later setStories or load calls change what the caller sees.
    return stories;
  }

  class SaveStoriesTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      File file = OfflineStoryCache.this.file;
      PrintWriter writer = null;

      try {
        // PrintWriter(File) creates or truncates the file, so its old contents are gone before
        // serialization runs.
        writer = new PrintWriter(file);

        // The stories are serialized when the task runs, not when save was called.
        String json = serializer.serialize(OfflineStoryCache.this.stories);

        writer.print(json);
        writer.flush();

        return true;
      } catch (IOException e) {
        Timber.e(e, "Error while writing list");
        return false;
      } finally {
        if (writer != null) {
          writer.close();
        }
      }
    }
  }

  private class LoadStoriesTask extends AsyncTask<Void, Void, Boolean> {

    private final OfflineStore.LoadCallback listener;

    public LoadStoriesTask(OfflineStore.LoadCallback callback) {
      listener = callback;
    }

    private void clearFile() {
      try {
        new PrintWriter(file).close();
      } catch (FileNotFoundException e) {
        Timber.e(e, "Unable to clear file %s", file.getAbsolutePath());
      }
    }

    @Override
    protected void onPostExecute(Boolean success) {
      onLoadResult(success);
    }

    protected void onLoadResult(Boolean success) {
      if (listener != null) {
        listener.onResult(success);
      }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      File file = OfflineStoryCache.this.file;

      // If no file exists, nothing has been saved yet, which counts as success and leaves the list
      // untouched.
      if (!file.exists()) {
        return true;
      }

      if (!file.isFile() || !file.canRead()) {
        return false;
      }

      BufferedReader reader = null;
      StringBuilder builder = new StringBuilder();

      try {
        reader = new BufferedReader(new FileReader(file));

        String line;

        while ((line = reader.readLine()) != null) {
          builder.append(line);
          builder.append("\n");
        }
      } catch (IOException e) {
        Timber.e(e, "Failed to load local story list");
        return false;
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException ignore) {
          }
        }
      }

      String json = builder.toString();

      try {
        // An empty file reads as an empty string, which Gson parses as null. The serializer turns
        // that into an empty list, and setStories then clears the in-memory list.
        List<StoryToSendTo> stories = serializer.deserialize(json);

        setStories(stories);
      } catch (IllegalArgumentException e) {
        Timber.e(e, "Unable to deserialize data: %s", json);
        // Truncating the file means the next load reads an empty string and succeeds instead of
        // failing again, while the in-memory list stays unchanged.
        clearFile();
        return false;
      }

      return true;
    }
  }

  private final static class GsonStorySerializer implements StorySerializer {

    private final Gson gson = new Gson();

    @Override
    public String serialize(List<StoryToSendTo> stories) {
      return gson.toJson(stories);
    }

    @Override
    public List<StoryToSendTo> deserialize(String json) throws IllegalArgumentException {
      if (json == null) {
        throw new IllegalArgumentException("Stories string can not be null");
      }
      try {
        // The TypeToken subclass keeps the generic type List<StoryToSendTo>, which Gson needs so
        // that it builds StoryToSendTo elements rather than maps.
        Type listType = new com.google.gson.reflect.TypeToken<List<StoryToSendTo>>() {
        }.getType();
        List<StoryToSendTo> stories = gson.fromJson(json, listType);

        if (stories == null) {
          stories = new ArrayList<>(0);
        }

        return stories;
      } catch (JsonParseException e) {
        // Rethrowing as IllegalArgumentException lets LoadStoriesTask handle both null input and
        // bad JSON in one catch.
        throw new IllegalArgumentException("Invalid json", e);
      }
    }
  }

  public interface StorySerializer {

    String serialize(List<StoryToSendTo> stories);

    List<StoryToSendTo> deserialize(String s) throws IllegalArgumentException;
  }

}
