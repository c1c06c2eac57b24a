package no.bridadex.gobi;

import android.app.Activity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in backend, launches the app from its launcher
 * intent and follows each activity it starts, printing each screen's texts and saving its picture
 * under target/screens/. With -Dgobi.user=NAME a user of that name is signed up on the stand-in
 * and signed in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        String user = System.getProperty("gobi.user");
        if (user != null) {
            AppDriver.signIn(user);
        }
        AppDriver.launch(StartApp::show);
    }

    private static void show(Activity screen) {
        String name = screen.getClass().getSimpleName();
        System.out.println("== " + name + ": " + AppDriver.texts(screen));
        try {
            System.out.println("   picture: " + AppDriver.picture(screen, name).getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
