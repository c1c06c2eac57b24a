/*
 * Full-screen dialog with a two-tab pager: followed stories at position 0 and owned stories at
 * position 1. Deleting an owned story sets needsRefresh through the DeleteListener, and from then
 * on selecting the first tab reloads the followed list. Each page selection posts a
 * ScreenViewEvent on the background bus, and one is posted up front for the first tab, which is
 * shown at start.
 */
package no.bridadex.gobi.gui.settings.stories;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;

public class ManageStoriesFragment extends FullScreenDialogFragment {

	private ViewPager pager;

	private Button exitButton;

	private OwnedStoriesFragment ownedFragment;

	private FollowedStoriesFragment followedFragment;

	/**
	 * Never reset here, so after one deletion every later return to position 0 fetches the
	 * followed list again.
	 */
	boolean needsRefresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_manage_stories, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Each fragment is created once per view and handed out by the pager adapter, which points
		// the fields at any restored instance it reuses, so the reload at position 0 reaches the
		// instance that is shown.
		followedFragment = new FollowedStoriesFragment();
		ownedFragment = new OwnedStoriesFragment();
		exitButton = (Button) view.findViewById(R.id.button_manage_story_exit);
		TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_manage_stories);
		// Covers a freshly created fragment. instantiateItem attaches the same listener to a
		// restored instance.
		ownedFragment.setListener(new OwnedStoriesFragment.DeleteListener() {
			@Override
			public void onStoryDeleted() {
				needsRefresh = true;
			}
		});

		pager = (ViewPager) view.findViewById(R.id.view_pager_manage_stories);
		pager.setAdapter(new ManageStoriesPagerAdapter(getChildFragmentManager()));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	}

			@Override
			public void onPageSelected(int position) {
				String screenName;
				if (position == 0) {
					if (needsRefresh) {
						// Reloads through the fragment's public fetch, whose result replaces that
						// list's items.
						followedFragment.fetchFollowedStories();
					}
					screenName = "Followed Groups";
				} else {
					screenName = "My Groups";
				}
				BusProvider.getBackgroundBus().post(new ScreenViewEvent(screenName));
			}

			@Override
			public void onPageScrollStateChanged(int state) { }
		});

		// Creates the tabs from getPageTitle and keeps them in step with the pager.
		tabLayout.setupWithViewPager(pager);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		BusProvider.getBackgroundBus().post(new ScreenViewEvent("Followed Groups"));
	}

	/**
	 * getItem hands out the fields' instances, while instantiateItem records the instance actually
	 * shown. That can be one the FragmentManager restored instead of one from getItem.
	 */
	private final class ManageStoriesPagerAdapter extends FragmentPagerAdapter {

		public ManageStoriesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return followedFragment;
			}
			return ownedFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				followedFragment = (FollowedStoriesFragment) fragment;
			} else if (fragment != ownedFragment) {
				ownedFragment = (OwnedStoriesFragment) fragment;
				ownedFragment.setListener(new OwnedStoriesFragment.DeleteListener() {
					@Override
					public void onStoryDeleted() {
						needsRefresh = true;
					}
				});
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			// Any position other than 0 or 1 gets an empty title, though getCount never offers
			// one.
			default:
				return "";
			case 0:
				return ManageStoriesFragment.this.getString(R.string.title_fragment_followed_stories);
			case 1:
				return ManageStoriesFragment.this.getString(R.string.title_fragment_my_stories);
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

	}
	
}
