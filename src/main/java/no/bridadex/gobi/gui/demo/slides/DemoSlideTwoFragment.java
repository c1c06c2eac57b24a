/*
 * Shows a slide with one next button that plays a click animation and asks the host activity, cast
 * to PageNavigator in onAttach, to move to the next page.
 */
package no.bridadex.gobi.gui.demo.slides;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.demo.PageNavigator;

public class DemoSlideTwoFragment extends Fragment implements View.OnClickListener {
    private Button nextButton;
    private PageNavigator listener;
    private Animation clickAnimation;

    public DemoSlideTwoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_slide2, container, false);
        nextButton = (Button) v.findViewById(R.id.next2);
        // The animation is loaded per view and shared by every click on the button.
        clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_clicked);
        nextButton.setOnClickListener(this);
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView_fragment_slide2);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the next button is registered, so any other view reaching onClick is ignored.
        if (v == nextButton) {
            v.startAnimation(clickAnimation);
            listener.goToNextPage();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast doubles as the contract check: a host lacking PageNavigator fails at attach
            // time with a rethrown ClassCastException.
            listener = (PageNavigator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

}
