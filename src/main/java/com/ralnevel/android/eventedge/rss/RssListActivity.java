/*
 * Entry screen for the RSS module. It sets up the title and navigation buttons, logs analytics
 * events and, on first creation, picks the fragment that fills the rsslistcontent container. When
 * RssDAO reports exactly one feed, its id and link go straight to RssDetailFragment; any other
 * count, empty or null included, shows RssListFragment. The left buttons either go back or return
 * to the dashboard.
 */
package com.ralnevel.android.eventedge.rss;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

public class RssListActivity extends BaseActivity {

	/**
	 * Static, so it outlives this activity instance. RssViewNum is logged at most once per
	 * process, while RssEntry in init is logged on every creation, rotation included.
	 */
	private static boolean trackRss = true;

	private ArrayList<RssMainVO> list;

	/**
	 * @see com.ralnevel.android.eventedge.BaseActivity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		init();

		if (trackRss) {
			FlurryAgent.logEvent("RssViewNum");
			AnalyticsUtil.logEvent("RssViewNum");
			trackRss = false;
		}

		// On recreation the fragment manager restores the existing fragment, so a second one is
		// not added.
		if (savedInstanceState == null) {
			setFragment();
		}
	}

	private void init() {

		inflater.inflate(R.layout.rss_list, getMiddleContent());
		// 17 is the RSS feature
		setModuleNameByFeature(17);
		setButtons(false);

		FlurryAgent.logEvent("RssEntry");
		AnalyticsUtil.logEvent("RssEntry");
	}

	private void setFragment() {

		list = RssDAO.getRssMainList();

		if (list != null && list.size() > 0) {

			if (list.size() == 1) {
				setRssDetailFragmment();
			} else {
				setRssListFragment();
			}

		} else {
			setRssListFragment();
		}
	}

	private void setRssListFragment() {

		RssListFragment fragment = new RssListFragment();

		Bundle bundle = new Bundle();
		// The list fragment receives an empty bundle with no keys.
		fragment.setArguments(bundle);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.rsslistcontent, fragment);
		ft.commit();

	}

	private void setRssDetailFragmment() {

		// Display rss detail directly if only one rss is found.

		Bundle bundle = new Bundle();
		// Keys "rssID" and "rssLink" must match the ones RssDetailFragment reads in
		// getIntentArgumenst.
		bundle.putString("rssID", list.get(0).getRss_id());
		bundle.putString("rssLink", list.get(0).getRss_link());

		RssDetailFragment detail = new RssDetailFragment();

		detail.setArguments(bundle);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Tagged with RssDetailFragment.TAG so the fragment manager can find it by tag.
		ft.replace(R.id.rsslistcontent, detail,
				RssDetailFragment.TAG);
		ft.commit();

	}

	/**
	 * Sets the buttons.
	 * 
	 * @param showBackButton
	 *            whether the back button is shown next to the home button
	 */
	public void setButtons(boolean showBackButton) {

		// With the back button, slot 1 shows back and slot 2 shows home; without it, only home
		// shows and slot 1 is hidden. The values passed are theme attribute ids, not drawables.
		if (showBackButton) {

			setLeftActionBtn1Resource(R.attr.back, false, true);
			setLeftActionBtn2Resource(R.attr.home, false, true);

		} else {

			setLeftActionBtn2Resource(R.attr.home, false, true);
			setLeftActionBtn1Visibility(false);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnevel.android.eventedge.BaseActivity#onRightActionButton1Click()
	 */
	@Override
	public void onRightActionButton1Click() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnevel.android.eventedge.BaseActivity#onRightActionButton2Click()
	 */
	@Override
	public void onRightActionButton2Click() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnevel.android.eventedge.BaseActivity#onLeftActionButton1Click()
	 */
	@Override
	public void onLeftActionButton1Click() {
		// Behaves exactly like the system back key.
		onBackPressed();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnevel.android.eventedge.BaseActivity#onLeftActionButton2Click()
	 */
	@Override
	public void onLeftActionButton2Click() {
		Intent i = new Intent(this, DashBoardActivity.class);
		// CLEAR_TOP finishes the activities above an existing dashboard instance instead of
		// stacking a new one, and this activity finishes right after.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Do not check for new sync data on return of base element
		i.putExtra("sync", false);
		startActivity(i);
		isJumpToDashboard = true;
		finish();

	}
}
