package no.bridadex.gobi.gui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import no.bridadex.gobi.AppDriver;

/** Look-ups, taps and typing on the screens (dialogs included) for the tests in this package. */
public final class Ui {

    private Ui() {
    }

    /** The shown fragment with this tag, in the activity's or any fragment's child manager. */
    public static Fragment fragment(FragmentActivity activity, String tag) {
        return Screens.find(activity.getSupportFragmentManager(), f -> tag.equals(f.getTag()));
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return Screens.find(activity, type);
    }

    public static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        AppDriver.idle();
    }

    public static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public static String error(Fragment fragment, int id) {
        return String.valueOf(((TextView) fragment.getView().findViewById(id)).getError());
    }

    /** Waits until the list shows at least this many rows. */
    public static ListView list(View list, int rows) {
        AppDriver.idleUntil(() -> ((ListView) list).getChildCount() >= rows);
        return (ListView) list;
    }

    /** The shown row of the list that holds this text. */
    public static int row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("No row with " + text);
    }

    public static void tapRow(ListView list, String text) {
        int i = row(list, text);
        list.performItemClick(list.getChildAt(i), i, i);
        AppDriver.idle();
    }

    /** The (decoded) lines OkHttp's logger writes while the steps run: the requests the app sends. */
    public static String requestsDuring(Runnable steps) {
        List<String> lines = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                try {
                    lines.add(URLDecoder.decode(record.getMessage(), "UTF-8"));
                } catch (Exception e) {
                    lines.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(handler);
        try {
            steps.run();
        } finally {
            Logger.getLogger("okhttp3.OkHttpClient").removeHandler(handler);
        }
        return String.join("\n", lines);
    }
}
