/*
 * Hosts the Twitter screen: a two-tab ViewPager under a PagerSlidingTabStrip, plus action buttons
 * for settings, sign-in and posting. onCreate must call init before setViewPager, because init
 * inflates the layout and creates the adapter that setViewPager wires together. If the user is not
 * logged in and has not opted out, a sign-in dialog is offered. Results from the sign-in screen
 * (request 10) only update the action button; any other result makes the tab fragments that are
 * currently added rebuild their lists through TwitterUpdater.
 */
package com.ralnevel.android.eventedge.twitter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.SortingPopup;

public class TwitterActivity extends BaseActivity {

	/**
	 * Implemented by the tab fragments; onActivityResult casts each added fragment to this type
	 * and calls createList to rebuild its list.
	 */
	public static interface TwitterUpdater {

		public void createList();

	}

	private TabHost					tabhost;

	private ViewPager				pager;

	private SortingPopup			popup;

	private ViewPagerFragmentAdapter	adapter;

	private View					view;

	/**
	 * Static, so the TwNum event is logged to Flurry and AnalyticsUtil once per process rather
	 * than once per activity instance.
	 */
	private static boolean			trackTwitter	= true;

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		setHomeButton();
		setModuleNameByFeature(14);
		startFlipping();
		setViewPager();

		LayoutInflater inflater = LayoutInflater.from(this);
		// The dialog body holds the checkbox; this local view is separate from the pager layout
		// kept in the field of the same name.
		View view = inflater.inflate(R.layout.twitter_dialog, null);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
		cb.setText(R.string.not_show_again);
		cb.setTextColor(Color.GRAY);

		// Offer the Twitter sign-in once, unless the user opted out
		if (SharedPreferenceUtil.getBoolean("notshow", true) && !TwitterAuthActivity.isLoggedIn()) {
			// The notshow preference defaults to true, so the dialog appears on the first visit
			// whenever the user is not logged in.
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(CommonsDAO.getModuleNameByFeature(14)).setView(view).setMessage(getString(R.string.twiiter_dialog_text))
					.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both buttons save the inverted checkbox state, so ticking it stores
							// false and suppresses the dialog on later visits.
							SharedPreferenceUtil.putValue("notshow", !cb.isChecked());
							SharedPreferenceUtil.save();
							dialog.cancel();
						}
					}).setPositiveButton(getString(R.string.settings_title_signin), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferenceUtil.putValue("notshow", !cb.isChecked());
							SharedPreferenceUtil.save();

							// Sign-in opens only when online; request code 10 routes its result to
							// onActivityResult.
							if (NetworkUtil.isOnline(TwitterActivity.this)) {
								Intent i = new Intent(TwitterActivity.this, TwitterAuthActivity.class);
								startActivityForResult(i, 10);
							} else
								showMessage(TwitterActivity.this, R.string.err_msg_no_internet);
						}
					}).show().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
		}

	}

	private void init() {
		// Inflates the tab layout into the base activity's middle content area; setViewPager later
		// finds the pager and tabs inside this view.
		view = getLayoutInflater().inflate(R.layout.tab_pager_layout, getMiddleContent());
		adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager());
		setRightActionBtn1Resource(R.attr.ic_action_more, false, true);
		if (trackTwitter) {
			FlurryAgent.logEvent("TwNum");
			AnalyticsUtil.logEvent("TwNum");
			trackTwitter = false;
		}
	}

	private void setViewPager() {
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		// A limit of 2 keeps both pages' fragments alive, so switching tabs never destroys either
		// one.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(adapter);
		tabs.setViewPager(viewPager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When CommonsDAO reports sharing for feature 14, button 2 becomes a share icon; otherwise
		// it shows the tweet or login icon depending on sign-in state.
		if (CommonsDAO.isHasSharing(14))
			setRightActionBtn2Resource(R.attr.share, false, true);
		else
			setTwitterLoginButton();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful sign-in only swaps the button icon. Any other result refreshes each added
		// tab fragment, including the settings screen (request 100) or a cancelled sign-in.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			setTwitterLoginButton();
		} else if(adapter.fragments != null){
			// isAdded skips entries that getItem created but the pager has not attached, or that
			// are no longer attached.
			if(adapter.fragments[0] != null && adapter.fragments[0].isAdded())
				((TwitterUpdater)adapter.fragments[0]).createList();
			
			if(adapter.fragments.length>1) {
				if(adapter.fragments[1] != null && adapter.fragments[1].isAdded())
					((TwitterUpdater)adapter.fragments[1]).createList();
			}
				
		}

	}

	public void setTwitterLoginButton() {
		if (TwitterAuthActivity.isLoggedIn()) {
			setRightActionBtn2Resource(R.drawable.tweet, true, false);
		} else {
			setRightActionBtn2Resource(R.drawable.twlogin, true, false);
		}

	}

	@Override
	public void onRightActionButton1Click() {
		// The popup has a single entry, so any tap opens SettingActivity; its result returns as
		// request 100 and triggers the tab refresh.
		popup = new SortingPopup(this, new String[]{getString(R.string.menu_settings)});
		popup.getPopupWindow().setWidth(DeviceUtil.convertDpToPixel(150.0F, TwitterActivity.this));
		popup.getSortingListview().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.hidePopup();
				Intent intent = new Intent(TwitterActivity.this, SettingActivity.class);
				startActivityForResult(intent, 100);
			}
		});
		popup.showPopup(rightActionBtn1, -1);

	}

	@Override
	public void onRightActionButton2Click() {
		String hashtag;
		 // With sharing enabled, the compose screen opens straight away. Without it, the user must
		 // already be signed in; otherwise sign-in starts when the device is online.
		 if(!CommonsDAO.isHasSharing(14)) {
				if (TwitterAuthActivity.isLoggedIn()) {
					 // The post term is read for the current event id; a missing term becomes an
					 // empty string before it is handed to the compose intent.
					 hashtag = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
					if (hashtag == null)
						hashtag = "";
					startActivity(SocialStreamNewPostActivity.getNewTwittIntent(this, hashtag, null));
				} else {
					if (NetworkUtil.isOnline(TwitterActivity.this)) {
						Intent i = new Intent(this, TwitterAuthActivity.class);
						startActivityForResult(i, 10);
					} else
						showMessage(this, R.string.err_msg_no_internet);
				}
			} else {
				 hashtag = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
					if (hashtag == null)
						hashtag = "";
					startActivity(SocialStreamNewPostActivity.getNewTwittIntent(this, hashtag, null));
			}
	}

	public class ViewPagerFragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * getItem hands out these instances, instantiateItem replaces them with the fragments the
		 * pager really shows, and onActivityResult refreshes them directly.
		 */
		Fragment[]	fragments	= new Fragment[2];

		ViewPagerFragmentAdapter(FragmentManager fm) {
			super(fm);
			// Fresh instances are created here, but FragmentStatePagerAdapter may restore saved
			// fragments instead, and instantiateItem stores those over these entries.
			fragments[0] = new TwitterAllTabFragment();
			fragments[1] = new TwitterAdminTabFragment();

		}

		@Override
		public Fragment getItem(final int pos) {
			return fragments[pos];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			fragments[position] = f;
			return f;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The second tab's title comes from the admin-term social setting for the current
			// event.
			return position == 0 ? getString(R.string.tab_all_tweet) : SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID);
		}
	}

}
