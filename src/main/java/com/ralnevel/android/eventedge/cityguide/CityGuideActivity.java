/*
 * Hosts the city guide as two tabs, a category list and a map, and fetches the device location for
 * them to use. Tapping the right action button opens a popup of the YELP_ONLY categories, and a
 * pick is sent out as a local CHANGE_CATEGORY_ACTION broadcast. Unless CityGuideDAO forces a
 * location, a GoogleApiClient is built in onCreate. onStart connects it, onConnected checks
 * permission and requests locations, and onStop removes the updates and disconnects. Fixes are
 * written to the static currentLocation, which other classes read. The first fix triggers an
 * update_location broadcast.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.SortingPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class CityGuideActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private View view;
	private SortingPopup categoryPopupWindow;
	private ArrayList<CategoryVO> list;
	/**
	 * Stays null until a fix arrives or a forced location is loaded; setCurrentLocation broadcasts
	 * only when it first leaves null.
	 */
	public static Location currentLocation;
	/**
	 * Request code for the Play services error dialog, matched again in onActivityResult to retry
	 * the connection.
	 */
	private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	static HashMap<String, String> cityGuideSettingsMap;
	static Yelp yelp;
	private CityGuideMapFragment googleMapFragment;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Index into list, starting at 0; it marks the selection in the popup and picks the name
	 * returned by getCategoryName.
	 */
	private int currentCategoryPosition;
	/**
	 * Static, so AgNum is logged once per process rather than on every creation of the activity.
	 */
	private static boolean trackCityGuide = true;
	/**
	 * The broadcast carries either yelpcategoryname and yelpcategoryvalue after a popup pick, or
	 * update_location on the first fix.
	 */
	public static final String CHANGE_CATEGORY_ACTION = "CityGuideActivity.CHANGE_CATEGORY_ACTION";

	private void reloadGoogleMap() {
		// Any exception from reloadMap is caught and printed so it does not reach the caller.
		try {
			if (googleMapFragment != null)
				googleMapFragment.reloadMap();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static final int REQUEST_LOCATION_PERMISSION = 15001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When opened with IsLocationDetailActivity, it clears back to the dashboard with sync
		// false and returns before any view, listener or location client is set up.
		if (getIntent().getBooleanExtra("IsLocationDetailActivity", false)) {
			Intent dashBoardIntent = new Intent(this, DashBoardActivity.class);
			dashBoardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			dashBoardIntent.putExtra("sync", false);
			startActivity(dashBoardIntent);
			finish();
			return;
		}
		view = inflater.inflate(R.layout.cityguide_temp, getMiddleContent());
		setHomeButton();
		// init fills list and configures rightActionBtn1 before findAllViews installs the page
		// listener that reads both.
		init(); // Initialize the variables
		findAllViews();
		setListeners();
		startFlipping();
		initCategoryPopUpWindow();
		// With a forced location no client is built, so onStart never connects and currentLocation
		// comes only from CityGuideDAO.
		if (!CityGuideDAO.isForceLocation()) {
			// Create a new Google Client
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		} else currentLocation = CityGuideDAO.getCurrentLocation();
		if (trackCityGuide) {
			FlurryAgent.logEvent("AgNum");
			AnalyticsUtil.logEvent("AgNum");
			trackCityGuide = false;
		}
	}

	private void findAllViews() {
		ViewPager pager = (CustomViewPager) view
				.findViewById(R.id.tabviewpager);
		PagerSlidingTabStrip pagerStrip = (PagerSlidingTabStrip) view
				.findViewById(R.id.tabs);
		pagerStrip.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		pagerStrip.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		// Page 1 is the map tab, as set by prepareFragmentList; the category button shows there
		// only when list has entries and is hidden on every other page.
		pagerStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position == 1) {
					if (list.size() > 0)
						rightActionBtn1.setVisibility(View.VISIBLE);
					AnalyticsUtil.logEvent("AgMap");
					FlurryAgent.logEvent("AgMap");
				} else rightActionBtn1.setVisibility(View.GONE);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pager.setAdapter(new ViewpagerAdapter(prepareFragmentList()));
		pager.setPageMargin(0);
		pagerStrip.setViewPager(pager);
	}

	/**
	 * Insertion order fixes the tabs: index 0 is the list and index 1 is the map. The map fragment
	 * is also kept in a field for reloadGoogleMap.
	 */
	private ArrayList<Fragment> prepareFragmentList() {
		ArrayList<Fragment> list = new ArrayList<Fragment>();
		list.add(new CitiGuideListFragment());
		googleMapFragment = new CityGuideMapFragment();
		list.add(googleMapFragment);
		return list;
	}

	/**
	 * Returns the prebuilt fragment instances rather than creating them per position.
	 */
	private class ViewpagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> list;

		ViewpagerAdapter(ArrayList<Fragment> list) {
			super(getSupportFragmentManager());
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 gets the location title; any other position gets the map title.
			return (position == 0) ? getString(R.string.tab_location)
					: getString(R.string.tab_map);
		}
	}

	private void setListeners() {
		txtRightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCategoryPopUpWindow();
			}
		});
	}

	private void showCategoryPopUpWindow() {
			// The popup is anchored to the right action button and highlights the last chosen
			// position.
			categoryPopupWindow.showPopup(rightActionBtn1, currentCategoryPosition);
	}

	private void init() {
		GoogleMapFragment.isMarkerClick = false;
		setModuleNameByFeature(10);
		cityGuideSettingsMap = CityGuideDAO.getEventLocationInfo();
		// The settings map is used only when all four YELP keys are present; otherwise all four
		// values come from string resources, so the two sources are never mixed.
		if (cityGuideSettingsMap.containsKey("YELP_CONSUMER")
				&& cityGuideSettingsMap.containsKey("YELP_CONSUMER_SECRET")
				&& cityGuideSettingsMap.containsKey("YELP_TOKEN")
				&& cityGuideSettingsMap.containsKey("YELP_TOKEN_SECRET")) {
			yelp = new Yelp(cityGuideSettingsMap.get("YELP_CONSUMER"),
					cityGuideSettingsMap.get("YELP_CONSUMER_SECRET"),
					cityGuideSettingsMap.get("YELP_TOKEN"),
					cityGuideSettingsMap.get("YELP_TOKEN_SECRET"));
		} else {
			yelp = new Yelp(getString(R.string.cg_consumerKey),
					getString(R.string.cg_consumerSecret),
					getString(R.string.cg_token),
					getString(R.string.cg_tokenSecret));
		}
		// The icon is set only for a non-empty list, but the button is hidden either way until the
		// map page is selected.
		list = CityGuideDAO.getCategoryList(Constants.AREA_GUIDE_CATEGORY.YELP_ONLY);
		if (list != null && list.size() > 0) {
			setRightActionBtn1Resource(R.attr.cityguideCategoryicon, false, true);
		}
		rightActionBtn1.setVisibility(View.GONE);
	}

	private void initCategoryPopUpWindow() {
		// The popup is built once; list is reloaded with the same filter so popup row positions
		// match list indices. The width is 250dp converted to pixels.
		if (categoryPopupWindow == null) {
			list = CityGuideDAO
					.getCategoryList(Constants.AREA_GUIDE_CATEGORY.YELP_ONLY);
			ArrayList<String> catNameList = new ArrayList<String>();
			for (int i = 0; i < list.size(); i++) {
				catNameList.add(list.get(i).getCategoryName());
			}
			categoryPopupWindow = new SortingPopup(CityGuideActivity.this,
					catNameList);
			categoryPopupWindow.getSortingListview().setOnItemClickListener(
					popUpItemClickListener);
			categoryPopupWindow.setWidth(DeviceUtil.convertDpToPixel(250, this));
		}
	}

	private AdapterView.OnItemClickListener popUpItemClickListener =
			new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stores the chosen category value as the button's tag and remembers the position, so
			// reopening the popup highlights it.
			CategoryVO selectedItem = list.get(position);
			currentCategoryPosition = position;
			rightActionBtn1.setTag(selectedItem.getCategoryValue());
			categoryPopupWindow.hidePopup();
			Intent intent = new Intent(CHANGE_CATEGORY_ACTION);
			intent.putExtra("yelpcategoryname",
					selectedItem.getCategoryName());
			intent.putExtra("yelpcategoryvalue",
					selectedItem.getCategoryValue());
			LocalBroadcastManager.getInstance(CityGuideActivity.this)
					.sendBroadcast(intent);
		}
	};

	public String getCategoryName() {
		// Returns an empty string when list is null or empty, so it never indexes into an empty
		// list.
		if (list != null && list.size() > 0)
			return list.get(currentCategoryPosition).getCategoryName();

		return "";
	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {
		showCategoryPopUpWindow();
	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onImageDownload(int fieldId) {
		super.onImageDownload(fieldId);
	}

	protected boolean checkLocationPermission(Context context) {
		// Only the coarse permission is checked here.
		int permissionState = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		return (permissionState == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns true only if coarse location is already granted. Otherwise it starts an asynchronous
	 * request, first showing a rationale dialog when the platform asks for one, and returns false;
	 * the outcome arrives in onRequestPermissionsResult.
	 */
	private boolean assertLocationPermission() {
		boolean permissionsGranted = false;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Show an explanation to the user
				// After the user
				// sees the explanation, try again to request the permission.
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.permission_required_title)
						.setMessage(R.string.cityguide_location_permission_required_rationale)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(
										CityGuideActivity.this,
										new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
										REQUEST_LOCATION_PERMISSION);
							}
						}).setCancelable(false).create();
				dialog.show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						REQUEST_LOCATION_PERMISSION);
			}
		} else {
			permissionsGranted = true;
		}
		return permissionsGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			// A granted result starts the location request. On denial, the dialog with the how-to
			// hint appears only when no rationale would be shown, which is the case after the user
			// has chosen not to be asked again.
			case REQUEST_LOCATION_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, start the location-related task.
					requestLocation();
				} else {
					// Permission denied, display error to user.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
						AlertDialog dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.permission_denied_title)
								.setMessage(getString(R.string.cityguide_location_permission_denied_message)
										+ getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
								.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								}).setCancelable(false).create();
						dialog.show();
					}
				}
				return;
			}
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Only an already granted permission leads to the location-services check; the
		// permission-result path calls requestLocation alone.
		if (assertLocationPermission()) {
			requestLocation();
			checkLocationEnabled();
		}
	}

	public void setCurrentLocation(Location location) {
		// Using Receiver to update location if user doesn't already navigated
		// to desired screen
		if (currentLocation == null) {
			Intent intent = new Intent(CHANGE_CATEGORY_ACTION);
			intent.putExtra("update_location", true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		currentLocation = location;
	}

	private void checkLocationEnabled() {
		// The dialog cannot be dismissed by back; Enable now opens the system location source
		// settings, and Cancel only closes it.
		if (!NetworkUtil.isLocationServiceEnabled(this)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.location_enable_required)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_enable_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									Intent callGPSSettingIntent = new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(callGPSSettingIntent);
								}
							});
			alertDialogBuilder.setNegativeButton(R.string.alert_btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog permissionMsgAlertDialog = alertDialogBuilder.create();
			permissionMsgAlertDialog.show();
		}
	}

	private void requestLocation() {
		// This proceeds only when fine or coarse location is granted. Otherwise it returns
		// without doing anything.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location location = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
			// The last known location can be null, for example with no earlier fix; then only the
			// periodic updates will set one.
			if (location != null) {
				setCurrentLocation(location);
			}
			startLocationUpdates();
		}
	}

	protected void startLocationUpdates() {
		// Balanced power accuracy, with updates about every 10 seconds and no faster than every 5
		// seconds.
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setInterval(10 * 1000);
		mLocationRequest.setFastestInterval(5 * 1000);

		// Request location updates using static settings
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, locationListener);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Connect the client.
		if (mGoogleApiClient != null
				&& isGooglePlayServicesAvailable()) {
			mGoogleApiClient.connect();
		}
	}

	// Define the callback method that receives location updates
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setCurrentLocation(location);
		}
	};

	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			// The error dialog reports its outcome through CONNECTION_FAILURE_RESOLUTION_REQUEST,
			// which onActivityResult handles.
			apiAvailability.showErrorDialogFragment(this,
					resultCode, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case CONNECTION_FAILURE_RESOLUTION_REQUEST:
				switch (resultCode) {
					// Only RESULT_OK for the Play services request triggers a reconnect; all other
					// codes and results are ignored.
					case Activity.RESULT_OK:
						if (mGoogleApiClient != null) {
							mGoogleApiClient.connect();
						}
				}
		}
	}

	@Override
	protected void onStop() {
		// After disconnect() is called, the client is considered "dead".
		super.onStop();
		// Updates are removed before disconnecting, and only while connected. Any exception is
		// caught here.
		try {
			if (mGoogleApiClient != null) {
				// Remove location updates for the listener.
				if (mGoogleApiClient.isConnected())
					LocationServices.FusedLocationApi.removeLocationUpdates(
							mGoogleApiClient, locationListener);
				mGoogleApiClient.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
