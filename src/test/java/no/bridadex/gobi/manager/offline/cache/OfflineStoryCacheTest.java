package no.bridadex.gobi.manager.offline.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import no.bridadex.gobi.api.model.StoryToSendTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoryCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedStoriesLoadBackInANewCache() throws InterruptedException {
        List<StoryToSendTo> stories = Arrays.asList(
                new StoryToSendTo("hikers", "Hikers", 1, StoryToSendTo.OPEN, null),
                new StoryToSendTo("runners", "Runners", 1, StoryToSendTo.PRIVATE, "thumb.jpg"));
        OfflineStore saved = OfflineStoryCache.create(context);
        saved.setStories(stories);
        AtomicReference<Boolean> saveResult = new AtomicReference<>();
        saved.save(saveResult::set);
        assertTrue(await(saveResult));

        OfflineStore loaded = OfflineStoryCache.create(context);
        AtomicReference<Boolean> loadResult = new AtomicReference<>();
        loaded.load(loadResult::set);
        assertTrue(await(loadResult));

        assertEquals(stories, loaded.getStories());
        assertEquals("Runners", loaded.getStories().get(1).getStoryDisplayName());
        assertEquals("thumb.jpg", loaded.getStories().get(1).getThumbnail());
    }

    /** The tasks run in the background and report on the main looper. */
    private static Boolean await(AtomicReference<Boolean> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
