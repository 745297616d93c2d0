/*
 * Shows a map screen that centers on either a configured event position or the device location,
 * and reloads place markers for the visible area each time the camera moves. A camera change
 * starts a background search through CityGuideActivity.yelp using the map bounds and the current
 * category name. The JSON reply is parsed into LocationVO objects, the category's event locations
 * from CityGuideDAO are appended, and the markers are redrawn on the UI thread. A request counter
 * keeps only the latest search, and the static isMarkerClick flag skips the reload after a marker
 * or info-window tap. The inner adapter builds each marker's popup by finding the LocationVO whose
 * name matches the marker title.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapFragment extends SupportMapFragment {

	/**
	 * Static, so every instance and other classes share it. A marker tap or info-window tap sets
	 * it, and the next camera change clears it instead of reloading markers.
	 */
	public static boolean isMarkerClick = false;
	/**
	 * Data behind the markers currently drawn. Searches replace it as a whole, and lookups match
	 * its names to marker titles ignoring case.
	 */
	private ArrayList<LocationVO> list = new ArrayList<LocationVO>();
	private String categoryName;
	private GoogleMap googleMap;
	private Bundle savedInstanceState;
	private LinearLayout lytProgress;
	private NetworkImageView location_image;
	private NetworkImageView rating_image;
	private CustomTextView txt_title, txt_subtitle;
	/**
	 * Set by render to the location of the popup shown most recently; the info-window click
	 * handler sends this value to the detail screen.
	 */
	private LocationVO locationVO;
	private RemoteBitmapDescriptor imageDescriptor;
	private CustomInfoWindowAdapter adapter;
	/**
	 * Incremented once per search. A finished search is applied only if its number still equals
	 * this value.
	 */
	private int yelpRequest;

	private Animation slideUp;
	private Animation slideDown;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass creates the map view, which is then inserted at index 0 of
		// RelativeLayoutPoint so it is drawn beneath the layout's own children, such as the
		// progress panel.
		View mapview = super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.mapfragment, container, false);
		((RelativeLayout) v.findViewById(R.id.RelativeLayoutPoint)).addView(
				mapview, 0);
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// init must run before setMap because it fetches the map and loads the animations.
		// findAllViews must also run first, since a camera change can show the progress panel
		// through lytProgress.
		init();

		findAllViews();
		setMap();
	}

	private void init() {
		if (googleMap != null) {
			googleMap = null;
		}
		// If getMap returns null, setMap does nothing and no listeners are attached.
		googleMap = getMap();
		adapter = new CustomInfoWindowAdapter();

		slideDown = AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_down_in);
		slideUp = AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_up_out);

		// fillAfter keeps each animation's final state, so the progress panel stays shown or
		// hidden after it slides.
		slideDown.setFillAfter(true);
		slideUp.setFillAfter(true);

		AnalyticsUtil.logEvent("AgMap");
		FlurryAgent.logEvent("AgMap");
	}

	private void findAllViews() {
		View view = getView();
		lytProgress = (LinearLayout) view.findViewById(R.id.lytContainer);
		lytProgress.setVisibility(View.VISIBLE);

		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progressBar1);
		// Tints the spinner with the app's top gradient color by multiplying it into the drawable.
		progressBar.getIndeterminateDrawable().setColorFilter(
				EventEdgeApplication.graphicsVO.getTop_gradient_color(),
				PorterDuff.Mode.MULTIPLY);

	}

	private void setMap() {

		if (googleMap != null) {

			setUISettings();
			setLiteners();

			// The forced branch moves the camera only when the settings map holds both event
			// coordinates, and both must parse as doubles.
			if (CityGuideDAO.isForceLocation()) {
				if (CityGuideActivity.cityGuideSettingsMap != null
						&& CityGuideActivity.cityGuideSettingsMap
								.get("event_latitude") != null
						&& CityGuideActivity.cityGuideSettingsMap
								.get("event_longitude") != null) {

					String zoomSetting = CityGuideActivity.cityGuideSettingsMap
							.get("ZOOM_LEVEL");
					float zoom_level = zoomSetting != null ? Float
							.parseFloat(zoomSetting) : 14;
					// A present ZOOM_LEVEL must be numeric or parseFloat throws; a missing one
					// gives 14. Values below 14 are raised, so "12" gives 14 and "16" stays 16.
					if (zoom_level < 14) {
						zoom_level = 14;
					}
					googleMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(
									new LatLng(
											Double.parseDouble(CityGuideActivity.cityGuideSettingsMap
													.get("event_latitude")),
											Double.parseDouble(CityGuideActivity.cityGuideSettingsMap
													.get("event_longitude"))),
									zoom_level));
				}
			} else {
				float zoom_level = 14;
				// Uses the location last stored on CityGuideActivity at zoom 14; if that is null,
				// the camera stays put.
				Location location = CityGuideActivity.currentLocation;
				if (location != null) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(location.getLatitude(), location
									.getLongitude()), zoom_level));
				}
			}
		}
	}

	/**
	 * Runs the full setup again, so listeners and UI settings are reapplied along with the camera
	 * target.
	 */
	public void reloadMap() {
		setMap();
	}

	private void setUISettings() {
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		// A relative zoom-in by 10 levels, issued before the targeted animateCamera call in
		// setMap.
		googleMap.animateCamera(CameraUpdateFactory.zoomBy(10));
		googleMap.setOnInfoWindowClickListener(infoWindowClickListener);

		// The cast requires the host activity to be a CityGuideActivity; the my-location layer is
		// enabled only if its permission check passes.
		if (((CityGuideActivity) getActivity())
				.checkLocationPermission(getActivity())) {
			googleMap.setMyLocationEnabled(true);
		}
	}

	private void setLiteners() {
		googleMap.setInfoWindowAdapter(adapter);
		googleMap.setOnCameraChangeListener(onCameraChangeListener);
		googleMap.setOnMarkerClickListener(onMarkerClickListener);
	}

	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {

			// Opens the detail screen only if some list entry's name matches the marker title.
			// Setting isMarkerClick first stops the camera change that follows from reloading the
			// markers.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getName().equalsIgnoreCase(marker.getTitle())) {
					isMarkerClick = true;
					Intent intent = new Intent(getActivity(),
							LocationDetailActivity.class);
					intent.putExtra("locationVO", locationVO);
					intent.putExtra("LocationList", true);
					startActivity(intent);

					if (locationVO.isInYelp()) {
					}
					break;
				}
			}
		}
	};

	private GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition pos) {
			// southEast pairs the south latitude with the east longitude; northWest pairs the
			// north latitude with the west longitude.
			LatLngBounds bounds = googleMap.getProjection()
					.getVisibleRegion().latLngBounds;
			// southEast pairs the south latitude with the east longitude; northWest pairs the north
			// latitude with the west longitude. The two are opposite corners of the visible
			// box.
			LatLng southEast = new LatLng(bounds.southwest.latitude,
					bounds.northeast.longitude);
			LatLng northWest = new LatLng(bounds.northeast.latitude,
					bounds.southwest.longitude);

			// A camera move caused by a marker click does not reload the points
			if (!isMarkerClick) {
				getYelpLocationPoints(southEast, northWest);
			} else {
				isMarkerClick = false;
			}
		}
	};

	private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			isMarkerClick = true;
			// Returning false keeps the map's default behavior of centering on the marker and
			// opening its info window; the flag makes the next camera change skip that move.
			return false;
		}
	};


	private void getYelpLocationPoints(final LatLng southEast,
			final LatLng northWest) {
		// When offline, nothing happens: no progress panel and no search.
		if (NetworkUtil.isOnline(getActivity())) {
			setProgressViewVisibility(true);
			final int request = ++yelpRequest;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null
							&& getActivity() instanceof CityGuideActivity) {
						// The category is read from the activity on the worker thread; if the
						// activity is gone, the last stored categoryName is used.
						categoryName = ((CityGuideActivity) getActivity())
								.getCategoryName();
					}
					String response = CityGuideActivity.yelp
							.searchByMapBounds(categoryName, southEast,
									northWest);
					final ArrayList<LocationVO> result = parseYelpResponse(response);
					View view = getView();
					if (result != null && view != null) {
						view.post(new Runnable() {
							@Override
							public void run() {
								// Discards outdated results. For example, two quick pans produce
								// requests 1 and 2; if request 1 finishes last, yelpRequest is
								// already 2, so its list is ignored.
								if (request == yelpRequest) {
									list = result;
									addYelpLocationToMap();
								}
							}
						});
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Same bounds math as above, but with no online check and no request counter. It uses the
	 * stored categoryName and assigns list on the worker thread.
	 */
	private void getYelpLocationPoints() {
		LatLngBounds bounds = googleMap.getProjection()
				.getVisibleRegion().latLngBounds;
		final LatLng southEast = new LatLng(bounds.southwest.latitude,
				bounds.northeast.longitude);
		final LatLng northWest = new LatLng(bounds.northeast.latitude,
				bounds.southwest.longitude);

		setProgressViewVisibility(true);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String response = CityGuideActivity.yelp.searchByMapBounds(
						categoryName, southEast, northWest);
				list = parseYelpResponse(response);
				if (list != null) {
					addYelpLocationToMap();
				}
			}
		});
		thread.start();
	}

	/**
	 * Returns the first entry whose name matches the title ignoring case, or null if none does, so
	 * two places with the same name both resolve to the first one.
	 */
	private LocationVO getLocationVOOfMarker(Marker marker) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getName().equalsIgnoreCase(marker.getTitle())) {
				return list.get(i);
			}
		}
		return null;
	}

	private ArrayList<LocationVO> parseYelpResponse(String yelpResponse) {
		// Never returns null. A null reply, or one containing "error" anywhere, yields an empty
		// list.
		ArrayList<LocationVO> locationVOs = new ArrayList<LocationVO>();
		if (yelpResponse != null && !yelpResponse.contains("error")) {
			try {
				JSONObject jsonObj = new JSONObject(yelpResponse);

				JSONArray locations = jsonObj
						.getJSONArray("businesses");

				for (int index = 0; index < locations.length(); index++) {
					LocationVO locationVO = LocationListActivity
							.parseYelpLocationJson(locations
									.getJSONObject(index));
					locationVOs.add(locationVO);
				}
				// Event locations for the category are appended only after every business has
				// parsed. A JSONException partway through returns the businesses parsed so far,
				// without the event locations.
				ArrayList<LocationVO> custom_list = CityGuideDAO
						.getEventLocations(CityGuideDAO
								.getCategoryIdFromName(categoryName));
				if (custom_list != null && custom_list.size() > 0) {
					locationVOs.addAll(custom_list);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return locationVOs;
	}

	private void addYelpLocationToMap() {

		if (getView() != null) {
			// Map calls are posted to the view's UI thread because this method can be reached from
			// a worker thread.
			getView().post(new Runnable() {
				@Override
				public void run() {

					if (lytProgress.getVisibility() == View.VISIBLE) {
						setProgressViewVisibility(false);
					}

					if (googleMap == null) {
						googleMap = getMap();
					}
					// clear removes every existing marker, so the map shows only the current list:
					// one marker per entry, blue for Yelp entries and pink otherwise.
					googleMap.clear();

					int size = list.size();
					for (int i = 0; i < size; i++) {
						final int resId = list.get(i).isInYelp() ? R.drawable.blue
								: R.drawable.pink;

						googleMap.addMarker(new MarkerOptions()
								.position(
										new LatLng(list.get(i).getLatitude(),
												list.get(i).getLongitude()))
								.title(list.get(i).getName())
								.snippet(list.get(i).getCategories())
								.icon(BitmapDescriptorFactory
										.fromResource(resId)));
					}
				}
			});
		}

	}

	/**
	 * slideDown (push_down_in) shows the panel and slideUp (push_up_out) hides it; only the
	 * animation changes, not the view's visibility.
	 */
	private void setProgressViewVisibility(boolean show) {
		if (show) {
			lytProgress.startAnimation(slideDown);
		} else {
			lytProgress.startAnimation(slideUp);
		}
	}

	/**
	 * To show custom pop up by extending InfoWindowAdapter.
	 * 
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * Two separate views inflated from the same popup layout, one for the whole window and one
		 * for the contents only.
		 */
		private final View mWindow;
		private final View mContents;

		@SuppressLint("InflateParams")
		CustomInfoWindowAdapter() {
			mWindow = getLayoutInflater(savedInstanceState).inflate(
					R.layout.cityguide_marker_popup, null);
			mContents = getLayoutInflater(savedInstanceState).inflate(
					R.layout.cityguide_marker_popup, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			// Because this returns a non-null view, the map uses it for the whole window and does
			// not request getInfoContents.
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mContents);
			return mContents;
		}

		@SuppressWarnings("deprecation")
		private void render(Marker marker, View view) {
			// The view references are rebound on each call. If no LocationVO matches the title,
			// the view keeps whatever it last displayed.
			location_image = (NetworkImageView) view
					.findViewById(R.id.ivLocImage);
			rating_image = (NetworkImageView) view
					.findViewById(R.id.ivLocRating);
			txt_title = (CustomTextView) view.findViewById(R.id.txt_title);
			txt_subtitle = (CustomTextView) view.findViewById(R.id.txt_subtitle);

			locationVO = getLocationVOOfMarker(marker);
			if (locationVO != null) {

				txt_title.setText(marker.getTitle());
				txt_subtitle.setText(marker.getSnippet());
				location_image.setDefaultImageResId(R.drawable.icon_city_guide);
				// Clears any earlier photo so the default icon shows while the new photo loads.
				location_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
				if (locationVO.getPhotoURL() != null) {
					EventEdgeApplication.mImageLoader.get(
							locationVO.getPhotoURL(),
							new ImageLoader.ImageListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
								}

								@Override
								public void onResponse(ImageLoader.ImageContainer response,
										boolean isImmediate) {
									// The URL is set on the view only once the loader has
									// delivered a bitmap, either immediately from cache or in a
									// later callback.
									if (response!=null && response.getBitmap()!=null) {
										location_image
										.setImageUrl(
												locationVO.getPhotoURL(),
												EventEdgeApplication.mImageLoader);
									}								
								}
							});
				}
				// The rating image is cleared when there is no URL, so a previous location's
				// rating does not linger.
				if (locationVO.getLargeRatingsURL() != null) {
					rating_image.setImageUrl(locationVO.getLargeRatingsURL(),
							EventEdgeApplication.mImageLoader);
				}else{
					rating_image.setImageUrl(null,EventEdgeApplication.mImageLoader);
				}
			}
		}
	}
}
