package com.ralnevel.android.eventedge.geofence;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import java.util.ArrayList;

/**
 * Registers the event's geofences that changed since the last registration with the location
 * services; their transitions go to GeofenceTransitionsIntentService. After a successful
 * registration the stored modified value of event_geofencing_connections moves on, so the next
 * run adds only newer geofences.
 */
public class GeoFenceAddService extends Service {

	private static final String TAG = GeoFenceAddService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		ArrayList<Geofence> geofences = GeoFenceDAO.getGeofences();
		if (geofences == null || geofences.isEmpty()) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		GeofencingRequest request = new GeofencingRequest.Builder()
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofences(geofences).build();
		try {
			LocationServices.getGeofencingClient(this).addGeofences(request, getGeofencePendingIntent())
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void result) {
							CommonsDAO.updateLastModified("event_geofencing_connections");
							stopSelf(startId);
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
							Log.e(TAG, GeofenceErrorMessages.getErrorString(GeoFenceAddService.this, code));
							stopSelf(startId);
						}
					});
		} catch (Exception e) {
			// No location permission or no location services on this device.
			Log.e(TAG, "Geofences not added: " + e);
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private PendingIntent getGeofencePendingIntent() {
		Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The location services add the transition to the intent.
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		return PendingIntent.getService(this, 0, intent, flags);
	}
}
