/*
 * Places an image sticker from the picker and works it with synthetic touch events sent to the
 * sticker container. One finger drags it, two fingers spread and turn it, and a final drag onto
 * the sticker button removes it. touch() builds each MotionEvent by hand and idles the app after
 * every event, so each gesture step is handled before the next one is sent.
 */
package no.bridadex.gobi.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An image sticker in the editor: placed from the picker, moved by fingers, thrown away. */
@RunWith(RobolectricTestRunner.class)
public class ImageStickerTest {

    /**
     * Shared between touch() calls, so every event in a gesture carries the down time of the
     * ACTION_DOWN that started it.
     */
    private static long downTime;

    /** Sends a touch with the given pointers ({x, y} each) to the view. */
    private static void touch(View view, int action, float[]... pointers) {
        // Each pointer gets properties and coordinates, and its id is its index, so the same
        // finger keeps the same id across a gesture.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][0];
            coords[i].y = pointers[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // No meta or button state, precision 1, device, edge flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to MotionEvent's pool once it has been dispatched.
        event.recycle();
        // Runs whatever the touch posted before the next event is sent.
        AppDriver.idle();
    }

    private static float[] at(float x, float y) {
        return new float[] {x, y};
    }

    @Test
    public void anImageStickerIsPlacedMovedScaledTurnedAndThrownAway() {
        Editor editor = new Editor();
        editor.pick("heart");
        assertTrue(editor.gone("sticker"));
        ViewGroup container = (ViewGroup) editor.view(R.id.stickerContainerLayout_fragment_editPhoto);
        assertEquals(1, container.getChildCount());
        View sticker = container.getChildAt(0);
        AppDriver.idleUntil(() -> ((ImageView) ((ViewGroup) sticker).getChildAt(0)).getDrawable() != null && sticker.getWidth() > 0);
        // The sticker's centre in container coordinates, where the gestures start.
        float x = sticker.getLeft() + sticker.getWidth() / 2f, y = sticker.getTop() + sticker.getHeight() / 2f;

        // One finger drags it 40 px right and 30 px down.
        touch(container, MotionEvent.ACTION_DOWN, at(x, y));
        touch(container, MotionEvent.ACTION_MOVE, at(x + 20, y + 15));
        touch(container, MotionEvent.ACTION_MOVE, at(x + 40, y + 30));
        touch(container, MotionEvent.ACTION_UP, at(x + 40, y + 30));
        // The translation must equal the whole drag (20 + 20 px right, 15 + 15 px down), within
        // half a pixel.
        assertEquals(40f, sticker.getTranslationX(), 0.5f);
        assertEquals(30f, sticker.getTranslationY(), 0.5f);
        x += 40;
        y += 30;

        // Two fingers 40 px apart spread to 60 px and turn a quarter turn about the sticker.
        int pointer1Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointer1Up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(container, MotionEvent.ACTION_DOWN, at(x - 20, y));
        touch(container, pointer1Down, at(x - 20, y), at(x + 20, y));
        touch(container, MotionEvent.ACTION_MOVE, at(x - 20, y), at(x + 20, y));
        // The fingers go from horizontal and 40 px apart (x ± 20) to vertical and 60 px apart (y ±
        // 30): the scale is 60 / 40 = 1.5 and the angle 90°; only the size of the angle is
        // checked, so either sign passes.
        touch(container, MotionEvent.ACTION_MOVE, at(x, y - 30), at(x, y + 30));
        touch(container, pointer1Up, at(x, y - 30), at(x, y + 30));
        // The second finger lifts first, then the first finger ends the gesture.
        touch(container, MotionEvent.ACTION_UP, at(x, y - 30));
        assertEquals(1.5f, sticker.getScaleX(), 0.01f);
        assertEquals(90f, Math.abs(sticker.getRotation()), 0.5f);

        // Dragged onto the trash (the sticker button) it is thrown away.
        View trash = editor.view(R.id.imageButton_fragment_editPhoto_sticker);
        int[] onScreen = new int[2];
        trash.getLocationOnScreen(onScreen);
        // The centre of the sticker button on screen, which is the target the sticker is dragged
        // to.
        float tx = onScreen[0] + trash.getWidth() / 2f, ty = onScreen[1] + trash.getHeight() / 2f;
        touch(container, MotionEvent.ACTION_DOWN, at(x, y));
        touch(container, MotionEvent.ACTION_MOVE, at(tx, ty));
        touch(container, MotionEvent.ACTION_UP, at(tx, ty));
        // Dropping the sticker there must leave the container empty.
        assertEquals(0, container.getChildCount());
    }
}
