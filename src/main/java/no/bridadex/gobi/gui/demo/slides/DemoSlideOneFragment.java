/*
 * Shows one onboarding slide with two tap targets, a skip text and a send button, both handled by
 * the fragment's own onClick. The host activity is captured in onAttach as a PageNavigator. The
 * send button asks the host for the next page. Skip leaves the slides entirely by starting
 * MainActivity and finishing the host.
 */
package no.bridadex.gobi.gui.demo.slides;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.demo.PageNavigator;
import no.bridadex.gobi.gui.main.activity.MainActivity;

public class DemoSlideOneFragment extends Fragment implements View.OnClickListener {

    private Button sendButton;
    private TextView skipText;
    private PageNavigator listener;
    private Animation clickAnimation;

    public DemoSlideOneFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_slide1, container, false);
        skipText = (TextView) v.findViewById(R.id.skipDemo);
        sendButton = (Button) v.findViewById(R.id.send1);
        // The same loaded animation object is reused for both targets on every click.
        clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_clicked);

        skipText.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == skipText) {
            v.startAnimation(clickAnimation);
            // TaskStackBuilder starts MainActivity as the root of a new task, and finish() then
            // closes the host activity that holds the slides.
            TaskStackBuilder.create((Context) getActivity()).addNextIntent( new Intent(getActivity(), MainActivity.class)).startActivities();
            getActivity().finish();
        } else if (v == sendButton) {
            v.startAnimation(clickAnimation);
            listener.goToNextPage();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a PageNavigator fails here with a ClassCastException, so onClick
            // can use listener without a null check once attached.
            listener = (PageNavigator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

}
