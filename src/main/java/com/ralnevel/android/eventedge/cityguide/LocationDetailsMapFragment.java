package com.ralnevel.android.eventedge.cityguide;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Small map on the place detail screen: one marker on the place given as the "extra_location"
 * argument (a LocationVO), centred at street level. Without a place the map stays empty.
 */
public class LocationDetailsMapFragment extends SupportMapFragment implements OnMapReadyCallback {

	private static final float ZOOM_LEVEL = 15f;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		LocationVO location = getArguments() != null
				? (LocationVO) getArguments().getSerializable("extra_location") : null;
		if (googleMap == null || location == null) {
			return;
		}
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
		// The same hues as the city guide map: red for Yelp places, magenta for the event's own.
		googleMap.addMarker(new MarkerOptions().position(position)
				.title(location.getName())
				.snippet(location.getAddress())
				.icon(BitmapDescriptorFactory.defaultMarker(location.isInYelp() ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_MAGENTA)));
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM_LEVEL));
	}
}
