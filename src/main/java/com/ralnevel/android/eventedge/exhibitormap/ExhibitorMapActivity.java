/*
 * Hosts an exhibitor list and an exhibitor map as two tabs of one screen, with one fragment in
 * each tab's layout. onCreate reads the feature id from the intent, gives it to both fragments as
 * arguments, builds the tabs, picks the starting tab and then commits both fragments. The tab
 * listener switches which layout is visible and fades the floating button in or out. The action
 * buttons, the back key and loadMap reach the map fragment only while the map tab is showing, and
 * loadMap selects that tab first.
 */
package com.ralnevel.android.eventedge.exhibitormap;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.TabUtil;

public class ExhibitorMapActivity extends BaseActivity implements
		RemoteBitmapCallback {
	/** constant for LIST TAB */
	private static final int LIST_TAB = 0;

	/** Constant for Current Tab. */
	public static final String ARG_CURRENT_TAB = "arg_current_tab";
	/** constant for MAP TAB */
	public static final int MAP_TAB = 1;

	/**
	 * inflated main layout
	 */
	private View view;
	/**
	 * an object for {@link LinearLayout}
	 */
	private LinearLayout listLayout;
	/**
	 * an object for {@link LinearLayout}
	 */
	private LinearLayout maplayout;
	/**
	 * an object of {@link CustomTextView}
	 */
	private CustomTextView customButton;
	/**
	 * an object of {@link TabHost}
	 */
	private TabHost tabHost;
	/**
	 * An object of {@link ExhibitorMapListFragment}
	 */
	private ExhibitorMapListFragment exhibitorFragment;
	/**
	 * An object of {@link ExhibitorMapFragment}
	 */
	private ExhibitorMapFragment exhibitorMapFragment;
	/**
	 * An object of {@link Bundle}
	 */
	private Bundle bundle;

	/**
	 * Feature id passed by the caller.
	 */
	int featureId = 8;

	/** Current tab, map or list */
	private int currentTab = LIST_TAB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setHomeButton();
		// The layout is inflated into the base activity's middle container, so the tab host and
		// both tab layouts are looked up in this inflated view.
		view = LayoutInflater.from(this).inflate(
				R.layout.exhibitor_map_main,
				getMiddleContent());
		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		maplayout = (LinearLayout) view.findViewById(R.id.mapLayout);
		listLayout = (LinearLayout) view.findViewById(R.id.listLayout);
		tabHost.setOnTabChangedListener(onTabChangeListener);
		Bundle bundle = getIntent().getExtras();

		// Without extras, featureId keeps its default of 8; with extras but no such key, getInt
		// also falls back to 8.
		if (getIntent().getExtras() != null) {
			featureId = bundle.getInt("extra_feature_id", 8);
		}
		setModuleNameByFeature(featureId);
		exhibitorFragment = new ExhibitorMapListFragment();
		exhibitorMapFragment = new ExhibitorMapFragment();
		// The button is looked up on the activity rather than the inflated view. It starts
		// INVISIBLE so the list tab shows without it, and the tab listener fades it in on the map
		// tab.
		customButton = (CustomTextView) this.findViewById(R.id.customButton);
		customButton.setBackgroundResource(R.drawable.custom_button_popup_back);
		customButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		customButton.setVisibility(View.INVISIBLE);
		customButton.setPadding(customButton.getPaddingLeft(),
				customButton.getPaddingTop(), customButton.getPaddingRight(),
				customButton.getPaddingBottom());
		// Both fragments share one arguments bundle, set here before the commits below attach the
		// fragments.
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putInt("extra_feature_id", featureId);
		exhibitorMapFragment.setArguments(fragmentArgs);
		exhibitorFragment.setArguments(fragmentArgs);
		// This runs after the shared arguments are set, so setTabInfo can replace the map
		// fragment's arguments before that fragment is committed.
		setTabInfo();
		
		// Two separate transactions each put one fragment into its tab's layout; commit schedules
		// them rather than running them at once.
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.listLayout, exhibitorFragment).commit();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.mapLayout, exhibitorMapFragment).commit();
	}
	
	
	private void setTabInfo()
	{
		// setup() must come before tabs are added, because this TabHost comes from a layout and
		// not from a TabActivity.
		tabHost.setup();
		TabUtil.setupTab(this, R.string.tab_list, tabHost, listLayout);
		TabUtil.setupTab(this, R.string.tab_map, tabHost, maplayout);
		bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(ARG_CURRENT_TAB)) {
			currentTab = bundle.getInt(ARG_CURRENT_TAB);
			// The map fragment then gets every intent extra plus the feature id, in place of
			// fragmentArgs.
			bundle.putInt("extra_feature_id", featureId);
			exhibitorMapFragment.setArguments(bundle);
		}
		// Without ARG_CURRENT_TAB this stays LIST_TAB (0); a value that is passed is used directly
		// as the tab index.
		tabHost.setCurrentTab(currentTab);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	/** TAB CHANGE LISTENER */
	private TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			// The switch is on the tab index, not tabId, so 0 is the list and 1 the map, matching
			// the order of the setupTab calls.
			switch (tabHost.getCurrentTab()) {

			case LIST_TAB:// LIST TAB
				// A button set to GONE is left alone, so it neither animates nor reappears on
				// either tab.
				if (customButton.getVisibility() != View.GONE) {
					customButton.startAnimation(AnimationUtils.loadAnimation(
							ExhibitorMapActivity.this, R.anim.fade_out));
					customButton.setVisibility(View.INVISIBLE);
				}
				maplayout.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				break;
			case MAP_TAB:// MAP TAB
				if (customButton.getVisibility() != View.GONE) {
					customButton.startAnimation(AnimationUtils.loadAnimation(
							ExhibitorMapActivity.this, R.anim.fade));
					customButton.setVisibility(View.VISIBLE);
				}
				maplayout.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onLeftActionButton1Click() {
		// Pops the fragment back stack instead of leaving the screen; the second left button
		// finishes the activity.
		this.getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onLeftActionButton2Click() {
		finish();
	}

	@Override
	public void onRightActionButton1Click() {
		// Next and previous act only on the map tab; on the list tab both buttons do nothing.
		if (tabHost.getCurrentTab() == MAP_TAB && exhibitorMapFragment != null) {
			exhibitorMapFragment.onNext();
		}
	}

	@Override
	public void onRightActionButton2Click() {
		if (tabHost.getCurrentTab() == MAP_TAB && exhibitorMapFragment != null) {
			exhibitorMapFragment.onPrev();
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;
		// On the map tab, back first asks the fragment to hide its popup. A true result consumes
		// the key, and false falls back to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& tabHost.getCurrentTab() == MAP_TAB && exhibitorMapFragment != null) {
			returnVal = exhibitorMapFragment.hidePopup();
			if (!returnVal) {
				returnVal = super.onKeyDown(keyCode, event);
			}
		}else{
			returnVal = super.onKeyDown(keyCode, event);
		}
		return returnVal;
	}

	/**
	 * Both ids go through Integer.parseInt, so non-numeric text throws NumberFormatException to
	 * the caller. In both branches the location is set before the map loads.
	 */
	public void loadMap(String mapid, String boothId) {
		if (tabHost.getCurrentTab() == MAP_TAB) {
			exhibitorMapFragment.setLocationID(Integer.parseInt(boothId));
			exhibitorMapFragment.loadMap(Integer.parseInt(mapid));
		} else {
			// The bundle only carries the parsed ids for the next few lines, and it overwrites the
			// field that held the intent extras.
			bundle = new Bundle();
			bundle.putInt("arg_map_id",
					Integer.parseInt(mapid));
			bundle.putInt("arg_loc_id",
					Integer.parseInt(boothId));
			// Selecting the map tab fires the listener, which shows the map layout before the
			// fragment is told what to load.
			tabHost.setCurrentTab(MAP_TAB);
			exhibitorMapFragment.setLocationID(bundle.getInt("arg_loc_id"));
			exhibitorMapFragment.loadMap(bundle.getInt("arg_map_id"));
		}
	}
}
