/*
 * Runs a three-slide intro in a ViewPager with a close button, a next button and three dot
 * indicators. The page change listener keeps the dots and the next button in step with the current
 * slide. The back key on the first slide and the close button both leave the same way, by starting
 * MainActivity as the root of a fresh task and finishing this activity. As a PageNavigator it also
 * lets other code advance the pager by one slide.
 */
package no.bridadex.gobi.gui.demo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.gui.demo.slides.DemoSlideOneFragment;
import no.bridadex.gobi.gui.demo.slides.DemoSlideThreeFragment;
import no.bridadex.gobi.gui.demo.slides.DemoSlideTwoFragment;
import no.bridadex.gobi.gui.main.activity.MainActivity;

public class DemoActivity extends AppCompatActivity implements View.OnClickListener, PageNavigator {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private Button crossButton;
    private Button nextButton;

    /**
     * Indexed directly with the page position in onPageSelected, so its length must equal the
     * adapter's count of 3.
     */
    private View[] dots;

    /**
     * Position 2 is the last slide, so the next button is hidden only there. The chosen dot is
     * doubled and every other dot reset; moving from page 0 to 1 sets dot 0 back to scale 1 and
     * dot 1 to scale 2.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            if (i == 2) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

            for (int j = 0; j < dots.length; j++) {
                if (j != i) {
                    dots[j].setScaleX(1);
                    dots[j].setScaleY(1);
                }
            }

            dots[i].setScaleX(2);
            dots[i].setScaleY(2);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        viewPager = (ViewPager) findViewById(R.id.demo_view_pager);
        pagerAdapter = new DemoPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Registering before dots is assigned is fine because no page change can fire before
        // onCreate ends.
        viewPager.addOnPageChangeListener(pageChangeListener);
        crossButton = (Button) findViewById(R.id.crossDemo);
        nextButton = (Button) findViewById(R.id.nextDemo);

        View dot1 = findViewById(R.id.dot1);
        View dot2 = findViewById(R.id.dot2);
        View dot3 = findViewById(R.id.dot3);

        crossButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // onPageSelected does not run for the starting page, so dot 0 is enlarged here by hand.
        dots = new View[] {dot1, dot2, dot3};
        dots[0].setScaleX(2);
        dots[0].setScaleY(2);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, so returning to this screen is counted again.
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Demo"));
    }

    @Override
    public void goToNextPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void onBackPressed() {
        // Back steps one slide back, and only on the first slide does it leave for MainActivity.
        if (viewPager.getCurrentItem() == 0) {
            // TaskStackBuilder starts MainActivity as the root of a new task rather than on top of
            // this one.
            TaskStackBuilder.create(this).addNextIntent(new Intent(this, MainActivity.class)).startActivities();
            this.finish();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the ones stored in onCreate.
        if (v == nextButton) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else if (v == crossButton) {
            TaskStackBuilder.create(this).addNextIntent(new Intent(this, MainActivity.class)).startActivities();
            this.finish();
        }
    }

    /**
     * Positions 0 and 1 give slides one and two, and any other position gives slide three.
     * FragmentPagerAdapter asks getItem only when the FragmentManager holds no fragment for that
     * position, so a new instance on each call is expected.
     */
    private static final class DemoPagerAdapter extends FragmentPagerAdapter {

        public DemoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                return new DemoSlideOneFragment();
            } else if (i == 1) {
                return new DemoSlideTwoFragment();
            } else {
                return new DemoSlideThreeFragment();
            }
        }

        @Override
        public int getCount() {
            // Must match the length of dots.
            return 3;
        }

    }

}
