package no.bridadex.gobi.gui.main.uploads;

import static no.bridadex.gobi.AppDriver.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.MyUpload;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.fragment.MyUploadImageFragment;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;
import no.bridadex.gobi.gui.settings.account.MyUploadsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyUploadsTest {

    static List<MyUpload> uploadsOnServer(String[] user) {
        try {
            return api().getUserImages(user[0], user[1]).execute().body().getUploads();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void myUploadsListsOpensDeletesAndRetries() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] me = AppDriver.newUser();
        MainActivity main = Screens.start(me);
        String beach = Screens.unique("Beach");
        String story = Screens.createStory(main, beach);
        // Someone else's private story: the server turns the post down, so it lands in the failed queue.
        String[] other = AppDriver.newUser();
        String closedName = Screens.unique("Closed");
        String closed = api().createStory(other[0], other[1], closedName, "secret", "0", "0").execute().body().getStory();
        // And someone's open story: there my post waits for approval.
        String squareName = Screens.unique("Square");
        String square = api().createStory(other[0], other[1], squareName, "", "0", "0").execute().body().getStory();
        Screens.send(main, me, story, Color.RED);
        Screens.send(main, me, closed, Color.BLUE);
        Screens.send(main, me, square, Color.GREEN);
        Screens.waitFor(() -> uploadsOnServer(me).size() == 2);

        main.findViewById(R.id.ImageButton_fragmentMainListContainer_settings).performClick();
        Screens.click(Screens.await(main, SettingsFragment.class).getView(), R.id.button_settings_my_uploads);
        MyUploadsFragment uploads = Screens.await(main, MyUploadsFragment.class);
        RecyclerView list = uploads.getView().findViewById(R.id.recyclerView_fragment_my_uploads);
        assertTrue(AppDriver.texts(Screens.row(list, closed)).contains("Hold to retry"));
        assertTrue(AppDriver.texts(Screens.row(list, beach)).contains("0"));
        // Awaiting approval: the pending overlay, no views and no retry.
        View waiting = Screens.row(list, squareName);
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.my_uploads_pendingOverlay).getVisibility());
        assertEquals(Arrays.asList(squareName), AppDriver.texts(waiting));

        // Someone watches it; a swipe down reloads the list with its views.
        api().setViewed(other[0], other[1], story, uploadsOnServer(me).get(0).getName()).execute();
        swipeDown(uploads.getView().findViewById(R.id.fragment_my_uploads_swipeRefresh));
        Screens.waitFor(() -> AppDriver.texts(Screens.row(list, beach)).contains("1"));

        // Open it: the picture, its views, save to the device, then delete.
        Screens.row(list, beach).performClick();
        MyUploadImageFragment image = Screens.await(main, MyUploadImageFragment.class);
        ImageView picture = image.getView().findViewById(R.id.image_my_uploads_fullscreen_view);
        Screens.waitFor(() -> picture.getDrawable() != null);
        assertEquals("1", ((TextView) image.getView().findViewById(R.id.textView_my_uploads_image_views)).getText().toString());
        Screens.click(image.getView(), R.id.button_my_uploads_image_save);
        Screens.confirm(main, "dialog_deleteImage");
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Gobi").listFiles();
        assertEquals(1, saved.length);
        Screens.click(image.getView(), R.id.button_my_uploads_image_delete);
        Screens.confirm(main, "dialog_deleteImage");
        Screens.waitFor(() -> uploadsOnServer(me).get(0).isDeleted());
        Screens.gone(main, MyUploadImageFragment.class);

        // The closed story lets me in; a long press sends the failed picture again.
        api().requestToJoin(me[0], me[1], closed).execute();
        api().acceptPersonToStory(other[0], other[1], closed, me[0]).execute();
        View failed = Screens.row(list, closed);
        failed.performLongClick();
        Screens.waitFor(() -> uploadsOnServer(me).size() == 3);
        Screens.waitFor(() -> AppDriver.texts(failed).contains("Uploaded"));
        // The upload's CacheKey reloads the list: the post now comes from the server, the queue is empty.
        Screens.row(list, closedName);
        assertFalse(AppDriver.texts(list).contains("Hold to retry"));
    }

    @Test
    public void withNothingUploadedTheListShowsItsHeadersAndTheEmptyRow() {
        MainActivity main = Screens.start(AppDriver.newUser());
        main.findViewById(R.id.ImageButton_fragmentMainListContainer_settings).performClick();
        Screens.click(Screens.await(main, SettingsFragment.class).getView(), R.id.button_settings_my_uploads);
        RecyclerView list = Screens.await(main, MyUploadsFragment.class).getView().findViewById(R.id.recyclerView_fragment_my_uploads);
        Screens.row(list, "You have not uploaded anything yet");
        assertEquals(Arrays.asList("Public stories you manage", "Private stories you manage", "My uploads",
                "Press and hold a failed upload to send it again", "You have not uploaded anything yet"), AppDriver.texts(list));
    }

    /**
     * A pull on the swipe layout. Its spinner animation, at whose end it calls its listener, only
     * runs when the window is drawn, which it isn't here: the pull is checked, then the listener it
     * holds is called as that end would.
     */
    static void swipeDown(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 610, 0));
        assertTrue(layout.isRefreshing());
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
