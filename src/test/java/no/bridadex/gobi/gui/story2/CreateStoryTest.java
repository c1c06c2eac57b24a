/*
 * Robolectric tests that create stories through the app's screens, then check the outcome by
 * asking the server directly through AppDriver.api(). The managed and posts helpers read the
 * server's list of a user's stories and one story's post count. Each assertion compares what the
 * screens did with what the backend now holds. Each test begins with users from
 * AppDriver.newUser() and display names passed through Screens.unique.
 */
package no.bridadex.gobi.gui.story2;

import static no.bridadex.gobi.AppDriver.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;

import java.io.IOException;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.VerifiedAdminStory;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateStoryTest {

    /** The stories the user manages, as the server has them: "name=display name". */
    static String managed(String[] user) throws IOException {
        // Each story adds one "name=display;" entry, so a user with no stories gives "" and one
        // story gives a single entry ending in ';'.
        StringBuilder out = new StringBuilder();
        // user[0] and user[1] are the two credentials that every API call here takes.
        for (VerifiedAdminStory story : api().getAdminMetaUpdate(user[0], user[1]).execute().body().getData().getStories()) {
            out.append(story.getName()).append('=').append(story.getStoryDisplayName()).append(';');
        }
        return out.toString();
    }

    static int posts(String[] user, String story) {
        // Blocks on the first emission of the observable and counts the images listed; the wait
        // below polls this until both posts are in.
        return api().getImagesForStory(user[0], user[1], story).toBlocking().first().getData().getImages().size();
    }

    @Test
    public void aStoryIsNamedOnTheMainScreenCreatedAndGivenItsLifetime() throws IOException {
        String[] me = AppDriver.newUser();
        MainActivity main = Screens.start(me);
        String display = Screens.unique("Hiking Club");
        String name = Screens.createStory(main, display);
        // Exactly one story must exist, and the trailing ';' comes from managed's separator.
        assertEquals(name + "=" + display + ";", managed(me));
        // The type picker's answer came from setStoryNeverExpires.
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        // A day later an expiring story has dropped its post; the standard one keeps it.
        String expiring = Screens.createStory(main, Screens.unique("Day Trip"), R.id.cardView_fragmentCreateStoryTypePicker_expiring);
        Screens.send(main, me, name, Color.RED);
        Screens.send(main, me, expiring, Color.BLUE);
        // Both posts go through the app, so the test waits until the server lists each one before
        // moving time on.
        Screens.waitFor(() -> posts(me, name) == 1 && posts(me, expiring) == 1);
        // 25 * 60 * 60 = 90000 seconds, just over a day, so the expiring story is past its
        // lifetime while the standard one is not.
        System.setProperty("gobi.backend.ahead", String.valueOf(25 * 60 * 60));
        try {
            assertEquals(1, posts(me, name));
            assertEquals(0, posts(me, expiring));
        } finally {
            // Cleared in finally so a failed assertion does not leave the offset set for later
            // tests in the same JVM.
            System.clearProperty("gobi.backend.ahead");
        }
    }

    @Test
    public void aTakenNameIsTurnedDownThenFlaggedWithoutAskingAgain() throws IOException {
        String[] other = AppDriver.newUser();
        String display = Screens.unique("Taken");
        // Another user takes the name first, through the API rather than the screens, so the app's
        // attempt collides with it.
        api().createStory(other[0], other[1], display, "", "0", "0").execute();
        String[] me = AppDriver.newUser();
        MainActivity main = Screens.start(me);

        main.findViewById(R.id.Button_fragmentMainListContainer_create).performClick();
        CreateStoryFragment create = Screens.await(main, CreateStoryFragment.class);
        Screens.type(create.getView(), R.id.text_create_story_name, display);
        Screens.click(create.getView(), R.id.button_create);
        // On the first attempt, the refusal comes back as the message dialog tagged
        // dialog_storyCreated, naming the taken display name.
        assertTrue(AppDriver.texts(Screens.dialog(main, "dialog_storyCreated")).contains(display + " already exists"));
        Screens.confirm(main, "dialog_storyCreated");
        Screens.gone(main, MessageDialogFragment.class);
        // A second attempt on the same name gets no dialog; the name field carries an error
        // instead, so the refusal was remembered.
        Screens.click(create.getView(), R.id.button_create);
        EditText name = create.getView().findViewById(R.id.text_create_story_name);
        assertEquals("That name is taken", String.valueOf(name.getError()));
        // Nothing was created and the type picker never opened.
        assertEquals("", managed(me));
        assertTrue(Screens.find(main, PickStoryTypeFragment.class) == null);
    }

    @Test
    public void aNameTurnedDownForAnotherReasonIsNotFlaggedAsTaken() throws IOException {
        String[] me = AppDriver.newUser();
        MainActivity main = Screens.start(me);
        // The server no longer knows the app's token, so it refuses the story as "invalid token".
        api().logout(me[0], me[1]).execute();
        String display = Screens.unique("Refused");

        main.findViewById(R.id.Button_fragmentMainListContainer_create).performClick();
        CreateStoryFragment create = Screens.await(main, CreateStoryFragment.class);
        Screens.type(create.getView(), R.id.text_create_story_name, display);
        Screens.click(create.getView(), R.id.button_create);
        // This refusal still yields the dialog, but without the "already exists" wording.
        assertFalse(AppDriver.texts(Screens.dialog(main, "dialog_storyCreated")).contains(display + " already exists"));
        Screens.confirm(main, "dialog_storyCreated");
        Screens.gone(main, MessageDialogFragment.class);
        Screens.click(create.getView(), R.id.button_create);
        // Because the reason was not a taken name, the field stays unflagged and the retry brings
        // the dialog up again.
        assertNull(((EditText) create.getView().findViewById(R.id.text_create_story_name)).getError());
        Screens.dialog(main, "dialog_storyCreated");
    }
}
