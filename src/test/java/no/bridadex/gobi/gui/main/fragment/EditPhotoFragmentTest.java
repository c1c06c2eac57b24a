/*
 * Tests the photo and video editor end to end. SendFlow posts a capture on the main bus, which
 * opens EditPhotoFragment. The test then draws, adds a caption or picks a display time, and either
 * saves to the device or sends through SendImageFragment to followed stories. Sent results are
 * checked by downloading what the server stores and reading pixels where the test drew. The video
 * test sets the bitmap of the SendFlow.RenderedFrame shadow itself. pickTime is shared by two
 * tests, and hasWhite scans a box for the caption.
 */
package no.bridadex.gobi.gui.main.fragment;

import static no.bridadex.gobi.gui.main.fragment.SendFlow.assertClose;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.capture;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.download;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.await;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.frame;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.images;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.row;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.text;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.media.StoryThumbnail;
import no.bridadex.gobi.sdk.camerascreen.HostCamera;
import no.bridadex.gobi.sdk.view.ColorPickerView;
import no.bridadex.gobi.sdk.view.DrawingView;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.util.zip.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The editor, from a capture on the main bus to the send screen, the device and the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SendFlow.RenderedFrame.class)
public class EditPhotoFragmentTest {

    @Test
    public void aDrawingAndACaptionAreSentToTwoFollowedStories() throws Exception {
        String[] me = AppDriver.signedInUser();
        // Index 0 is the story's name for API calls. Index 1 is the text its row shows on the send
        // screen.
        String[] beach = SendFlow.story(me, "Beach Days", "");
        String[] club = SendFlow.story(me, "Mountain Club", "");
        FragmentActivity main = SendFlow.launch();
        EditPhotoFragment editor = capture(main);
        View root = editor.getView();

        root.findViewById(R.id.draw).performClick();
        ColorPickerView picker = root.findViewById(R.id.colorPicker_edit_photo);
        // Touching down and up at the same point taps the picker at half its width and a third of
        // its height.
        touch(picker, picker.getWidth() / 2f, picker.getHeight() / 3f, picker.getWidth() / 2f, picker.getHeight() / 3f);
        DrawingView drawing = root.findViewById(R.id.drawingView_edit_photo);
        assertEquals(picker.getPickedColor(), drawing.getPenColor());
        // This draws a horizontal line at y 60, from x 40 to x 280.
        touch(drawing, 40, 60, 280, 60);
        // The picker stays visible while drawing mode is on. The next click turns that mode off.
        assertEquals(View.VISIBLE, picker.getVisibility());
        root.findViewById(R.id.draw).performClick();

        editor.photoView.performClick();
        ((TextView) root.findViewById(R.id.editText_edit_photo_custom_text)).setText("Sunny day");
        root.findViewById(R.id.Btext).performClick();
        frame();
        TextView caption = root.findViewById(R.id.big_text);
        assertEquals("Sunny day", caption.getText().toString());
        View captionLayer = root.findViewById(R.id.gestureTransformLayout_bigText_edit_photo);
        // A tap on the caption layer switches the caption to the second big-text font.
        touch(captionLayer, 10, 10, 10, 10);
        assertEquals(FontManager.INSTANCE.getTypeface(main, FontManager.BIGTEXT_FONTS[1]), caption.getTypeface());
        pickTime(main, root, "3 s");

        root.findViewById(R.id.send).performClick();
        frame();
        View send = main.getSupportFragmentManager().findFragmentByTag("SendImageFragment").getView();
        // Waiting for the last story's row makes sure the list is filled before rows are clicked.
        await(send, club[1]);
        row(send, beach[1]).performClick();
        row(send, club[1]).performClick();
        // The banner joins the chosen display texts with ", " in the order they were tapped.
        assertEquals(beach[1] + ", " + club[1], text(send, R.id.TextView_fragmentSendImageNew_bannerText));
        send.findViewById(R.id.ImageView_fragmentSendImageNew_sendButton).performClick();

        // One send must produce exactly one image on each chosen story.
        AppDriver.idleUntil(() -> images(me, beach[0]).size() == 1 && images(me, club[0]).size() == 1);
        Bitmap sent = download(images(me, beach[0]).get(0).getUrl());
        // (160, 60) lies on the drawn line, so it must carry the pen colour. (160, 20) lies off
        // the line.
        assertClose(drawing.getPenColor(), sent.getPixel(160, 60));
        assertClose(Color.BLUE, sent.getPixel(160, 20));
        // The caption is found by scanning the caption layer's bounds in the sent image.
        assertTrue(hasWhite(sent, captionLayer.getLeft(), captionLayer.getTop(), captionLayer.getRight(), captionLayer.getBottom()));
        assertEquals(3f, images(me, beach[0]).get(0).getDuration(), 0f);
        // Both stories point at the same stored file.
        assertEquals(images(me, beach[0]).get(0).getUrl(), images(me, club[0]).get(0).getUrl());
    }

    @Test
    public void theChosenDisplayTimeIsKeptForTheNextPhoto() {
        AppDriver.signedInUser();
        FragmentActivity main = SendFlow.launch();
        View root = capture(main).getView();
        // A new editor starts at 7 seconds.
        assertEquals("7", text(root, R.id.time));
        pickTime(main, root, "10 s");
        assertEquals("10", text(root, R.id.time));
        root.findViewById(R.id.cross).performClick();
        frame();
        // After the editor is closed and a new photo is captured, the 10 seconds picked before is
        // still shown.
        assertEquals("10", text(capture(main).getView(), R.id.time));
    }

    @Test
    public void aSavedPhotoLandsInTheGobiFolderWithItsDrawing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver.signedInUser();
        FragmentActivity main = SendFlow.launch();
        View root = capture(main).getView();
        root.findViewById(R.id.draw).performClick();
        touch(root.findViewById(R.id.drawingView_edit_photo), 40, 60, 280, 60);
        root.findViewById(R.id.draw).performClick();
        root.findViewById(R.id.save).performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Gobi");
        // The save is done once the save button is visible again and the folder exists.
        AppDriver.idleUntil(() -> root.findViewById(R.id.save).getVisibility() == View.VISIBLE && folder.list() != null);
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The file name is GOBI_, eight digits, an underscore, six digits and .jpg.
        assertTrue(saved[0].getName().matches("GOBI_\\d{8}_\\d{6}\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertClose(((DrawingView) root.findViewById(R.id.drawingView_edit_photo)).getPenColor(), image.getPixel(160, 60));
        assertClose(Color.BLUE, image.getPixel(160, 20));
    }

    @Test
    public void aRecordedVideoIsSentAsAZipOfTheClipAndItsDrawing() throws Exception {
        String[] me = AppDriver.signedInUser();
        String[] beach = SendFlow.story(me, "Beach Days", "");
        FragmentActivity main = SendFlow.launch();
        // The camera's recording, with the size a decoder reads of it.
        File clip = HostCamera.film(new File(main.getCacheDir(), "recording.mp4"), "testsrc=size=720x1280:rate=30", 1);
        // The clip's bytes are kept to compare with the clip that comes back from the server.
        byte[] frames = Files.readAllBytes(clip.toPath());
        // The metadata retriever shadow is given the clip's width and height for this path.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        // This is a green 720x1280 bitmap for the RenderedFrame shadow.
        SendFlow.RenderedFrame.photo = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        SendFlow.RenderedFrame.photo.eraseColor(Color.GREEN);
        BusProvider.getMainBus().post(new StoryThumbnail(clip.getPath(), true, false, false, null));
        frame();
        // The editor opened from the bus event is found by its fragment tag.
        View root = main.getSupportFragmentManager().findFragmentByTag("EditPhotoFragment").getView();
        root.findViewById(R.id.draw).performClick();
        touch(root.findViewById(R.id.drawingView_edit_photo), 40, 60, 280, 60);
        root.findViewById(R.id.draw).performClick();

        root.findViewById(R.id.send).performClick();
        frame();
        View send = main.getSupportFragmentManager().findFragmentByTag("SendImageFragment").getView();
        await(send, beach[1]);
        row(send, beach[1]).performClick();
        send.findViewById(R.id.ImageView_fragmentSendImageNew_sendButton).performClick();
        AppDriver.idleUntil(() -> images(me, beach[0]).size() == 1);

        // The download is a zip. Its first part is the clip file's path and its second is a list
        // of named byte arrays, the first of which is the overlay image.
        Pair<String, ArrayList<Pair<String, byte[]>>> parts = ZipUtil.unzip("vid1.mp4", ".mp4", SendFlow.fetch(images(me, beach[0]).get(0).getUrl()));
        // The clip reaches the server byte for byte.
        assertArrayEquals(frames, Files.readAllBytes(new File(parts.first).toPath()));
        Bitmap overlay = BitmapFactory.decodeByteArray(parts.second.get(0).second, 0, parts.second.get(0).second.length);
        // The overlay is transparent except where drawn: the centre is clear and (160, 60) holds
        // the pen colour.
        assertEquals(Color.TRANSPARENT, overlay.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2));
        assertEquals(((DrawingView) root.findViewById(R.id.drawingView_edit_photo)).getPenColor(), overlay.getPixel(160, 60));
        // The recording file is deleted after sending, so the test waits until it is gone.
        AppDriver.idleUntil(() -> !clip.exists());
    }

    /** Opens the timer from the editor and picks a display time. */
    static void pickTime(FragmentActivity main, View editor, String time) {
        editor.findViewById(R.id.time).performClick();
        frame();
        // The timer is a dialog fragment tagged "TimerDialog". Its list holds the time labels as
        // items.
        ListView list = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TimerDialog"))
                .getView().findViewById(R.id.listView_timerDialog);
        // Every item equal to the wanted label is clicked, using its position as both position and
        // id.
        for (int i = 0; i < list.getCount(); i++) {
            if (time.equals(list.getItemAtPosition(i))) {
                // The row view is built by the adapter, so the click works even if the list has no
                // laid-out children.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        frame();
    }

    /** Whether the caption's white text shows somewhere in the box. */
    static boolean hasWhite(Bitmap image, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = image.getPixel(x, y);
                if (Color.red(pixel) > 220 && Color.green(pixel) > 220 && Color.blue(pixel) > 220) {
                    return true;
                }
            }
        }
        return false;
    }
}
