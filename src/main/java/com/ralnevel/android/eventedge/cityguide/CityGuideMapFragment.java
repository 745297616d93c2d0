/*
 * Shows city guide locations as markers on a Google map and fetches them again whenever the
 * visible region changes. Once the child map fragment reports ready, setupMap wires the marker,
 * info-window and camera listeners and moves the camera to a default spot. Each later camera
 * change runs a FetchLocationTask, which searches the visible bounds in the background, appends
 * event locations for the category and redraws every marker. The list field holds the last fetched
 * locations, and both the info window renderer and the info-window click look markers up in it by
 * title. A local broadcast, registered only between onResume and onPause, either recentres the map
 * or fetches again for a new category.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityGuideMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
	private GoogleMap googleMap = null;
	private View layoutProgress;
	/**
	 * Locations behind the markers now drawn; it is assigned only when a fetch completes, so it
	 * stays null until the first one finishes.
	 */
	private ArrayList<LocationVO> list;
	private CityGuideActivity activity;
	private CustomInfoWindowAdapter adapter;
	private String categoryName;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cityguide_map_fragment, null);
		// Progress overlay shown by FetchLocationTask while a search runs and hidden when it
		// finishes.
		layoutProgress = v.findViewById(R.id.layoutProgress);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be CityGuideActivity, whose getCategoryName is read on
		// every camera change.
		activity = (CityGuideActivity) getActivity();
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// onMapReady arrives later, and googleMap stays null until then, so nothing that touches
		// the map may run before it.
		mapFragment.getMapAsync(this);
		AnalyticsUtil.logEvent("AgMap");
		FlurryAgent.logEvent("AgMap");
		// Created once here so the popup view is inflated a single time and reused for every
		// marker.
		adapter = new CustomInfoWindowAdapter(savedInstanceState);
		cityGuideSettingsMap = CityGuideActivity.cityGuideSettingsMap;
	}
	
	private void addYelpLocationToMap(final ArrayList<LocationVO> list) {
		// Every existing marker is removed first, so the map shows only the latest fetched list.
		googleMap.clear();
		for (int i = 0, size = list.size(); i < size; i++) {
			// Entries flagged isInYelp get red markers and all the rest get magenta ones.
			float hue = list.get(i).isInYelp()?BitmapDescriptorFactory.HUE_RED:BitmapDescriptorFactory.HUE_MAGENTA;
			BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(hue);
			// Title and snippet feed the info window, and the title is also the key
			// getLocationVOOfMarker matches on.
			googleMap.addMarker(new MarkerOptions().position(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()))
					.title(list.get(i).getName())
					.snippet(list.get(i).getCategories())
					.icon(icon)
					);
		}
	}
	
	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		
		@Override
		public void onInfoWindowClick(Marker marker) {
			LocationVO locationVO = getLocationVOOfMarker(marker);
			// Clears the flag that the marker click set, so the next camera move fetches again.
			isMarkerClick = false;
			Intent  intent = new Intent(getActivity(), LocationDetailActivity.class);
			intent.putExtra("locationVO", locationVO);
			intent.putExtra("LocationList", true);
			startActivity(intent);
		}
	};
	
	/**
	 * Set by a marker click so that the camera move that follows does not start a
	 * new fetch; the next camera change clears it.
	 */
	private boolean isMarkerClick;
	private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker marker) {	
			isMarkerClick = true;
			// Returning false keeps the default behaviour of centring on the marker and opening
			// its window, and that camera move is the one the flag skips.
			return false;
		}
	};
	
	/**
	 * A linear, case-insensitive match of the marker title against location names: with duplicate
	 * names the first entry wins, and null is returned when nothing matches.
	 */
	private LocationVO getLocationVOOfMarker(Marker marker) {
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).getName().equalsIgnoreCase(marker.getTitle())) {
				return list.get(i);
			}
		}
		return null;
	}
	
	/**
	 * On every map bound change we take two opposite corners of the map,
	 * fetch the yelp and event locations inside them and push them to the map.
	 * A camera change caused by a marker click does not trigger a fetch.
	 */
	private GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		
		@Override
		public void onCameraChange(CameraPosition pos) {
			// The southEast point takes the southwest latitude and the northeast longitude;
			// northWest takes the opposite pair.
			LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
			LatLng southEast = new LatLng(bounds.southwest.latitude, bounds.northeast.longitude);
			LatLng northWest = new LatLng(bounds.northeast.latitude, bounds.southwest.longitude);
			categoryName = ((CityGuideActivity)getActivity()).getCategoryName();
			// Each change that is not skipped starts its own task, so several can run at once, and
			// whichever finishes last sets the markers.
			if(!isMarkerClick) {
				new FetchLocationTask(categoryName, southEast, northWest).execute();
			}else isMarkerClick = false;
		}
	};
	
	private ArrayList<LocationVO> parseYelpResponse(String response, String categoryName) {
		ArrayList<LocationVO> yelplist = new ArrayList<LocationVO>();
		// A null response, or any body containing the text error, yields an empty list, so the map
		// is cleared rather than left showing the old markers.
		if (response == null || response.contains("error"))
			return yelplist;
	    try {
			JSONObject jObj = new JSONObject(response);
			JSONArray array = jObj.getJSONArray("businesses");
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				yelplist.add(LocationListActivity.parseYelpLocationJson(object));
			}
			// Event locations for the category are appended after the search results, but only if
			// JSON parsing got this far; a JSONException keeps whatever was added before it.
			ArrayList<LocationVO> lList = CityGuideDAO.getEventLocations(CityGuideDAO.getCategoryIdFromName(categoryName));
			if(lList !=null && lList.size()>0) {
				yelplist.addAll(lList);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return yelplist;
	}
	
	private HashMap<String, String> cityGuideSettingsMap;
	
	private void setDefaultLocation() {
		try {
			// A forced location takes priority: while it is on, the camera goes only to the
			// configured event coordinates and never to the device location.
			if(CityGuideDAO.isForceLocation()) {		
				if(cityGuideSettingsMap!=null) {
					if(cityGuideSettingsMap.get("event_latitude")!=null && cityGuideSettingsMap.get("event_longitude")!=null) {
						// A missing or non-numeric ZOOM_LEVEL throws, the catch below swallows it,
						// and the camera stays where it was.
						float zoom_level = Float.parseFloat(cityGuideSettingsMap.get("ZOOM_LEVEL"));
						// The zoom is clamped to at least 14, so a configured 10 becomes 14 while
						// 16 stays 16.
						if(zoom_level<14) {
							zoom_level = 14f;
						}
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(cityGuideSettingsMap.get("event_latitude")), Double.parseDouble(cityGuideSettingsMap.get("event_longitude"))), zoom_level));
					}
				}				
			} else if(CityGuideActivity.currentLocation != null) {
				float zoom_level = 14f;
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CityGuideActivity.currentLocation.getLatitude(), CityGuideActivity.currentLocation.getLongitude()), zoom_level));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs one bounded search off the main thread and applies the result on it; the bounds and
	 * category are fixed when the task is created.
	 */
	private class FetchLocationTask extends AsyncTask<Void, Void, String> {
		
		private String categoryName;
		private LatLng southEast;
		private LatLng northWest;
		/**
		 * Written on the worker thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		private ArrayList<LocationVO> _list;
		
		FetchLocationTask (String categoryName, LatLng southEast, LatLng northWest) {
			this.categoryName = categoryName;
			this.southEast = southEast;
			this.northWest = northWest;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... nothing) {
			// A blocking search on the worker thread; parsing happens here as well, so
			// onPostExecute only touches views and the map.
			String response = CityGuideActivity.yelp.searchByMapBounds(categoryName, southEast, northWest);
			 _list = parseYelpResponse(response, categoryName);
			// The return value is unused, and the results travel through _list.
			return null;
		}
		
		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			layoutProgress.setVisibility(View.GONE);
			// parseYelpResponse always returns a list, so after every fetch the markers are
			// redrawn and list is replaced.
			if(_list != null) {
				addYelpLocationToMap(_list);
				list = _list;
			}
		}
	}


	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		
		private Bundle savedInstanceState;
	    private View mContents = null;
	    
	    CustomInfoWindowAdapter(Bundle savedInstanceState) {
	        this.savedInstanceState = savedInstanceState;
	        mContents = getLayoutInflater(savedInstanceState).inflate(R.layout.cityguide_marker_popup, null);
	    }

	    @Override
	    public View getInfoWindow(Marker marker) {
	        // Returning null keeps the default window frame, and getInfoContents supplies only the
	        // inner view.
	        return null;
	    }

	    @Override
	    public View getInfoContents(Marker marker) {
	        // The same view is filled again for each marker, so render must reset every field it
	        // sets.
	        render(marker, mContents);
	        return mContents;
	    }

	    private void render(final Marker marker, View view) {

			final NetworkImageView location_image = (NetworkImageView) view.findViewById(R.id.ivLocImage);
			final NetworkImageView rating_image = (NetworkImageView) view.findViewById(R.id.ivLocRating);
			final CustomTextView txt_title = (CustomTextView) view.findViewById(R.id.txt_title);
			final CustomTextView txt_subtitle = (CustomTextView) view.findViewById(R.id.txt_subtitle);
			final LocationVO locationVO = getLocationVOOfMarker(marker); 
			if(locationVO != null) {
				txt_title.setText(marker.getTitle());
				txt_subtitle.setText(marker.getSnippet());
				location_image.setDefaultImageResId(R.drawable.icon_city_guide);
				// Clears the image left over from the previous marker, so the default icon shows
				// until a photo loads.
				location_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
				final String photoURL = LocationDetailActivity.getPhotoImageUrl(getActivity(), locationVO);
				// The null check looks at the raw photo URL, while the request uses the URL built
				// by getPhotoImageUrl.
				if(locationVO.getPhotoURL() != null) {
					EventEdgeApplication.mImageLoader.get(photoURL, new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {}
						
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							if(response != null && response.getBitmap() != null) {
								// The URL is set only after a bitmap arrives, and errors leave the
								// default icon in place.
								location_image.setImageUrl(photoURL, EventEdgeApplication.mImageLoader);	
							}
						}
					});
				}
				if(locationVO.getLargeRatingsURL() != null) {
					rating_image.setImageUrl(locationVO.getLargeRatingsURL(), EventEdgeApplication.mImageLoader);
				}else rating_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
			}
	    }
	}
	
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// An update_location key recentres the map, and any other extras are read as a
			// category change using yelpcategoryname.
			if (b.containsKey("update_location")) {
				setDefaultLocation();
			}else {
				categoryName = b.getString("yelpcategoryname");
				LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
				LatLng southEast = new LatLng(bounds.southwest.latitude, bounds.northeast.longitude);
				LatLng northWest = new LatLng(bounds.northeast.latitude, bounds.southwest.longitude);
				
				// Unlike the camera listener, this fetch ignores isMarkerClick and always runs.
				new FetchLocationTask(categoryName, southEast, northWest).execute();
			}
		}
	};
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); // normal map
		// Stored before setupMap because setupMap and every listener read this field.
		this.googleMap = googleMap;
		setupMap();
	}
	
	private void setupMap() {
		
		if(googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			// The my-location layer is turned on only when both fine and coarse permissions are
			// already granted; no permission is requested here.
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				googleMap.setMyLocationEnabled(true);
			}
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			googleMap.setOnMapLoadedCallback(this);
			googleMap.setInfoWindowAdapter(adapter);
			googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
			googleMap.setOnMarkerClickListener(onMarkerClickListener);
			googleMap.setOnCameraChangeListener(onCameraChangeListener);
			// The relative zoom runs first, and setDefaultLocation may then animate to an absolute
			// zoom of at least 14.
			googleMap.animateCamera(CameraUpdateFactory.zoomBy(10));
			setDefaultLocation();							
		}
	}
	
	@Override
	public void onMapLoaded() {
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so broadcasts reach the map only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only intents whose action is exactly this string literal are delivered to
		// broadcastReceiver.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("CityGuideActivity.CHANGE_CATEGORY_ACTION"));
	}
	
	/**
	 * An empty public hook: calling it does nothing.
	 */
	public void reloadMap() {}
}
