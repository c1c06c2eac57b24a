/*
 * Checks that FrequencyTracker orders stories by how often they were recorded and keeps that order
 * in a directory. The tracker stores data through FrequencyJsonCodec and RecentsFileStorage, so a
 * second tracker over the same directory reads the same order back. Removing a story drops it from
 * the stored order.
 */
package no.bridadex.gobi.manager.frequency;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrequencyTrackerTest {

    private final StoryToSendTo hikers = new StoryToSendTo("hikers", 1, StoryToSendTo.OPEN);
    private final StoryToSendTo runners = new StoryToSendTo("runners", 1, StoryToSendTo.OPEN);
    private final StoryToSendTo climbers = new StoryToSendTo("climbers", 1, StoryToSendTo.PRIVATE);

    @Test
    public void storiesAreOrderedByUseAndTheOrderIsKept() throws Exception {
        File dir = Files.createTempDirectory("recents").toFile();
        FrequencyTracker tracker = newTracker(dir);
        // Across the three calls, runners is recorded 3 times, climbers 2 times and hikers once,
        // which gives the expected order of runners, climbers, hikers.
        tracker.recordStories(Arrays.asList(hikers, runners, climbers)).await();
        tracker.recordStories(Arrays.asList(runners, climbers)).await();
        tracker.recordStories(Arrays.asList(runners)).await();

        List<StoryToSendTo> expected = Arrays.asList(runners, climbers, hikers);
        assertEquals(expected, tracker.getStoriesByFrequency().toBlocking().first());
        // A fresh tracker over the same directory has only the stored file to go on, so matching
        // order shows the counts were persisted.
        assertEquals(expected, newTracker(dir).getStoriesByFrequency().toBlocking().first());

        tracker.removeStory(climbers).await();
        // After climbers is removed, the stored order still keeps runners ahead of hikers.
        assertEquals(Arrays.asList(runners, hikers), newTracker(dir).getStoriesByFrequency().toBlocking().first());
    }

    private static FrequencyTracker newTracker(File dir) {
        // Each call builds a separate tracker that shares only the directory.
        return new FrequencyTracker(new FrequencyJsonCodec(new Gson()), new RecentsFileStorage(dir));
    }
}
