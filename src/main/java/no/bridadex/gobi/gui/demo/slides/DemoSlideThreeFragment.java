/*
 * Shows a slide with a single tap target, the next text, which leaves the slides. A click starts
 * MainActivity as the root of a new task, finishes the host activity and still tells the host's
 * PageNavigator, captured in onAttach, to go to the next page.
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
import android.widget.ImageView;
import android.widget.TextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.demo.PageNavigator;
import no.bridadex.gobi.gui.main.activity.MainActivity;

public class DemoSlideThreeFragment extends Fragment implements View.OnClickListener {
    private TextView nextText;
    private PageNavigator listener;
    private Animation clickAnimation;

    public DemoSlideThreeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(no.bridadex.gobi.R.layout.fragment_slide3, container, false);
        nextText = (TextView) v.findViewById(R.id.next3);

        // Loaded once per view creation and replayed on each click.
        clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_clicked);
        nextText.setOnClickListener(this);

        ImageView imageView = (ImageView) v.findViewById(R.id.imageView_fragment_slide3);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == nextText) {
            v.startAnimation(clickAnimation);
            v.startAnimation(clickAnimation);
            // Launch and finish happen before goToNextPage, so the navigator is called while its
            // activity is already finishing.
            TaskStackBuilder.create((Context) getActivity()).addNextIntent( new Intent(getActivity(), MainActivity.class)).startActivities();
            getActivity().finish();
            listener.goToNextPage();
        }
    }

    @Override
    public void onAttach(Activity activity) {super.onAttach(activity);
        // Attaching to a host that does not implement PageNavigator throws at once instead of
        // failing later in onClick.
        try {listener = (PageNavigator) activity;
        } catch (ClassCastException e) {throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }
}
