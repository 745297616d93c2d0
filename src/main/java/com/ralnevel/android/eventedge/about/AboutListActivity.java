/*
 * Hosts the About list screen: onCreate inflates the about_list layout into the base activity's
 * middle content area, logs the feature number from the launching intent, and adds an
 * AboutListFragment that does the loading and navigation. The fragment calls doFinish when it is
 * destroyed and may call setErrorView to swap the content for an error view.
 */
package com.ralnevel.android.eventedge.about;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;

public class AboutListActivity extends BaseActivity {

	private AboutListFragment aboutListFragment;

	private int featureID;

	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		// inflate with a non-null root attaches the layout to that root and returns the root, so
		// view holds the middle content container itself.
		view = inflater.inflate(R.layout.about_list, getMiddleContent());

		// If featureid extra present log flurry event, defaulting to feature
		// 18
		if (getIntent().getExtras() != null) {
			// With no extras the field keeps 0 and nothing is logged; with extras but no key, the
			// default 18 gives the event CMSNum_18.
			featureID = getIntent().getExtras().getInt("extra_feature_id", 18);
			FlurryAgent.logEvent("CMSNum_" + featureID);
			AnalyticsUtil.logEvent("CMSNum_" + featureID);
		}
		setHomeButton();
		startFlipping();

		// Setup fragment
		aboutListFragment = new AboutListFragment();

		// Add fragment to layout at runtime
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (savedInstanceState == null) // after a recreation the manager restores the fragment
			ft.add(R.id.about_content, aboutListFragment).commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called from AboutListFragment.onDestroy so the activity closes along with its fragment.
	 */
	public void doFinish() {
		finish();

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}
	/**
	 * Set error view
	 */
	public void setErrorView() {
		// removeAllViews clears every child of the middle content container, including the
		// inflated list layout, before the error view goes in.
		if (view != null) {
			((ViewGroup) view).removeAllViews();
			((ViewGroup) view).addView(new ErrorView(this));
		}
	}
}
