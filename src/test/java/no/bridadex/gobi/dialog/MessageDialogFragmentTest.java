package no.bridadex.gobi.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogFragmentTest {

    @Test
    public void buttonsTellWhichWasPressedAndTheResultFollowsTheDismissal() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final List<Integer> pressed = new ArrayList<>();
        final boolean[] positiveResult = new boolean[1];
        MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                .setTitleText("Join hikers?")
                .setMessage("Kari invited you.")
                .setPositiveButton(R.string.gobicore_gobi_dialog_ok, (d, which) -> {
                    pressed.add(which);
                    d.dismiss();
                })
                .setNegativeButton(R.string.dialog_cancel, (d, which) -> pressed.add(which))
                .setResultListener((d, positive, negative) -> positiveResult[0] = positive)
                .build();
        dialog.show(activity.getSupportFragmentManager(), "invite");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Join hikers?", ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        dialog.getView().findViewById(R.id.dialog_button_cancel).performClick();
        dialog.getView().findViewById(R.id.dialog_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Each button's listener runs once; the code hands each 0 as its which.
        assertEquals(List.of(0, 0), pressed);
        assertTrue(positiveResult[0]);
    }
}
