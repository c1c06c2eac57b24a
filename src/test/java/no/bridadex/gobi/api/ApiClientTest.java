package no.bridadex.gobi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.events.GobiApi;
import no.bridadex.gobi.api.model.FeaturesResult;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.api.model.LoginResult;
import no.bridadex.gobi.api.model.StoryImageResult;
import no.bridadex.gobi.api.model.StoryToSendTo;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit.Callback;

/** The API layer against the stand-in backend (stubs/backend), through ApiClient.getService(). */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    static {
        try {
            if (System.getProperty("gobi.api.url") == null) {
                System.setProperty("gobi.api.url", BackendServer.start(0));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final GobiApi api = ApiClient.getService();
    private final String user = "u" + UUID.randomUUID().toString().substring(0, 8);

    @Test
    public void formCallReachesCallbackSuccess() {
        Object[] answer = enqueueAndWait(api.signUp(user, "secret", user + "@example.org", "robolectric"));

        LoginResult result = (LoginResult) answer[0];
        assertEquals("success", result.getStatus());
        assertEquals(user, result.getUsername());
        assertEquals(200, ((retrofit2.Response<?>) answer[1]).code());
    }

    @Test
    public void wrongTokenIsRefused() {
        signUp();

        Object[] answer = enqueueAndWait(api.validateUser(user, "not-the-token", 178));

        assertEquals("invalid token", ((no.bridadex.gobi.api.model.Result) answer[0]).getStatus());
    }

    @Test
    public void observableListsTheCreatedStory() throws IOException {
        String token = signUp();
        String story = createStory(token);

        StoryToSendTo sendTo = api.getStoriesToSendTo(user, token).toBlocking().single().getStories().get(0);

        assertEquals(story, sendTo.getStory());
    }

    @Test
    public void singleGivesTheOwnersFeatures() throws IOException {
        String token = signUp();
        String story = createStory(token);

        FeaturesResult.Feature feature = api.getUserFeatures(user, token).toBlocking().value().getFeatures().get(0);

        assertEquals("moderator", feature.getFeature());
        assertEquals(story, feature.getFeatureGroup());
    }

    @Test
    public void completableRemovesTheThumbnail() throws IOException {
        String token = signUp();
        String story = createStory(token);
        api.uploadStoryThumbnail(RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2}), user, token, story)
                .toBlocking().single();

        api.removeStoryThumbnail(user, token, story).await();

        assertNull(api.getStoriesToSendTo(user, token).toBlocking().single().getStories().get(0).getThumbnail());
    }

    @Test
    public void uploadedImageIsServedBack() throws IOException {
        String token = signUp();
        String story = createStory(token);
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        String stories = Base64.getEncoder().encodeToString(story.getBytes(StandardCharsets.UTF_8));

        assertEquals("success", api.uploadImage(user, token, RequestBody.create(MediaType.parse("image/jpeg"), jpeg), null, null,
                "5.0", stories, null, 0, 0, null).toBlocking().single().getStatus());
        StoryImageResult images = api.getImagesForStory(user, token, story).toBlocking().single();
        Image image = images.getData().getImages().get(0);
        try (Response download = new OkHttpClient().newCall(new Request.Builder().url(image.getUrl()).build()).execute()) {
            assertEquals("image/jpeg", download.header("Content-Type"));
            assertArrayEquals(jpeg, download.body().bytes());
        }
    }

    private String signUp() {
        try {
            return api.signUp(user, "secret", user + "@example.org", "robolectric").execute().body().getToken();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String createStory(String token) throws IOException {
        return api.createStory(user, token, "Trip " + user, "", "0", "0").execute().body().getStory();
    }

    /** Enqueues through CallbackAdapter and idles the main looper (where Retrofit 2.4 calls back) until an answer comes. */
    private static <T> Object[] enqueueAndWait(retrofit2.Call<T> call) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        CallbackAdapter.enqueue(call, new Callback<T>() {
            @Override
            public void success(T body, retrofit2.Response response) {
                answer.set(new Object[]{body, response});
            }

            @Override
            public void failure(Throwable error) {
                answer.set(new Object[]{error});
            }
        });
        long end = System.currentTimeMillis() + 10_000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
        }
        return answer.get();
    }
}
