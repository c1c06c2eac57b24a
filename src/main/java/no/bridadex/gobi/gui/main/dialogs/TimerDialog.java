/*
 * Shows a list of timer values at the bottom of the screen and reports the chosen number of
 * seconds to the target fragment. The selection is stored when a row is tapped and is sent from
 * the dismiss override, so reporting is tied to closing the dialog.
 */
package no.bridadex.gobi.gui.main.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import no.bridadex.gobi.R;

public class TimerDialog extends DialogFragment {

    private int selectedTimer;
    private OnTimerSelectedListener listener;

    public interface OnTimerSelectedListener {
        public void onTimerSelected(int timeInSeconds);
    }

    public TimerDialog() {

    }

    public void notifyTimerSelected(int time) {
        // Reports the selectedTimer field; the time argument is not used.
        listener.onTimerSelected(selectedTimer);
    }

    @Override
    public void dismiss() {
        // Reports the current selection whenever the dialog is dismissed with a listener,
        // including the value 0 when no row was tapped.
        if (listener != null) {
            notifyTimerSelected(selectedTimer);
        }
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style, so the window layout below controls the size and background.
        setStyle(STYLE_NO_FRAME, R.style.DialogTimerScreen);
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();

        if(dialog != null)
        {
            // The sheet is 40% of the display height, computed in integers, for example 1920 * 40
            // / 100 = 768 pixels.
            int height = getActivity().getWindowManager().getDefaultDisplay().getHeight()*40/100;
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_dialog_timer);
            dialog.setCanceledOnTouchOutside(true);

            try {
                // Casting a null target gives a null listener without an exception, and dismiss
                // then skips reporting.
                listener = (OnTimerSelectedListener) getTargetFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString()
                        + " must implement OnHeadlineSelectedListener");
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String[] values = getResources().getStringArray(R.array.TimerItems);
        // The array is reversed in place through the list view, which pairs with the 15 - position
        // mapping below.
        Collections.reverse(Arrays.asList(values));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_timer,R.id.text_view_timer, values);


        View rootView = inflater.inflate(R.layout.dialog_timer, container, false);

        final ListView list = (ListView) rootView.findViewById(R.id.listView_timerDialog);
        list.setAdapter(adapter);

        // Scrolls the list so that the row at index 4 is at the top when the dialog opens.
        list.setSelection(4);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Converts the tapped row into seconds; for example, row 0 gives 15 and row 4
                // gives 11.
                selectedTimer = 15 - position;
                dismiss();
            }

        });

        return rootView;
    }
}
