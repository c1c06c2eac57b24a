/*
 * Hosts the sign-up and login fragments as the two pages of a ViewPager, with two text tabs and a
 * TabLayout to switch between them. newInstance stores the start page as the "selectedPage"
 * argument, onCreate reads it, and onViewCreated builds the pager and jumps to that page. Each
 * page change recolours the tabs and posts a screen-view event on the background bus.
 */
package no.bridadex.gobi.gui.login.account;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.view.CustomFontTextView;

/**
 * Fragment showing log in and sign up fragments.
 */
public class LoginSignUpFragment extends FullScreenDialogFragment implements View.OnClickListener {
	/**
	 * 0 shows sign up and 1 shows login. It stays 0 when no arguments are set.
	 */
	private int selectedTab = 0;
	private CustomFontTextView signUpTab;
	private CustomFontTextView loginTab;
	private ViewPager viewPager;

	/**
	 * Accepts a page number to be set as the initially shown view.
	 *
	 * @param initialSelectedPage The initial selected page, 0 = signup, 1 = login.
	 */
	public static LoginSignUpFragment newInstance(int initialSelectedPage) {
		LoginSignUpFragment fragment = new LoginSignUpFragment();
		Bundle args = new Bundle();
		args.putInt("selectedPage", initialSelectedPage);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			selectedTab = args.getInt("selectedPage", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_signup_combined, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		signUpTab = view.findViewById(R.id.textView_fragment_login_signup_combined_signup);
		loginTab = view.findViewById(R.id.textView_fragment_login_signup_combined_login);
		viewPager = view.findViewById(R.id.viewPager_fragment_login_signup_combined_signup);
		TabLayout tabLayout = view.findViewById(R.id.tabLayout_fragmen_login_signup_combined);

		signUpTab.setOnClickListener(this);
		loginTab.setOnClickListener(this);

		// The child fragment manager makes both pages children of this fragment, which is what
		// their back buttons reach through getParentFragment. Position 1, or any other value,
		// gives a LoginFragment.
		viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						return new SignUpFragment();
					case 1:
					default:
						return new LoginFragment();
				}
			}

			@Override
			public int getCount() {
				return 2;
			}
		});

		// Resolved once and captured by the page listener, so the tabs only ever toggle between
		// these two colours.
		final int darkColor = getResources().getColor(R.color.gobicore_grayMedium);
		final int lightColor = getResources().getColor(R.color.gobicore_grayMediumLight);

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int currentPosition) {
				if (currentPosition == 0) {
					signUpTab.setTextColor(darkColor);
					loginTab.setTextColor(lightColor);
				} else {
					signUpTab.setTextColor(lightColor);
					loginTab.setTextColor(darkColor);
				}
				trackTab(currentPosition);
			}
		});
		tabLayout.setupWithViewPager(viewPager);
		// For page 1 this jump fires onPageSelected, which recolours the tabs and tracks "Login".
		// For page 0 the pager is already there, so no callback fires: the tab colours keep their
		// layout values and the view is tracked explicitly below.
		viewPager.setCurrentItem(selectedTab);

		if (selectedTab == 0) {
			// Track the initially shown tab.
			trackTab(selectedTab);
		}
	}

	/**
	 * Posts a {@link ScreenViewEvent} for the given tab.
	 *
	 * @param tab code indicating signup(0) or login(1) tab.
	 */
	private void trackTab(int tab) {
		// Any value other than 0 is reported as "Login".
		String screenName = tab == 0 ? "Signup" : "Login";
        BusProvider.getBackgroundBus().post(new ScreenViewEvent(screenName));
	}

	@Override
	public void onClick(View view) {
		if(view == signUpTab) {
			viewPager.setCurrentItem(0);
		} else if (view == loginTab) {
			viewPager.setCurrentItem(1);
		}
	}
}
