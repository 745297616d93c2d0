package com.ralnevel.android.eventedge.geofence;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.ralnevel.android.eventedge.world_food2017.R;

/**
 * Class to handle the localization of geofence error messages,
 * based on error codes from the Location Services API.
 */
public class GeofenceErrorMessages
{

    /**
     * Prevents construction of a GeofenceErrorMessages.
     */
    private GeofenceErrorMessages()
    {
    }

    /**
     * Returns an error message for each geofence error code.
     *
     * @param errorCode the error code passed from Location Services
     * @return errorText the error code's associated error message
     */
    public static String getErrorString(Context context, int errorCode)
    {
        // Get a handle to resources, to allow the method to retrieve messages.
        Resources mResources = context.getResources();
        // Define a string variable for the message
        String errorString = "";
        // Decide which error message to get, based on the error code.
        switch (errorCode)
        {
            // Maps the three geofence failure codes to localized strings. Any other code, success
            // included, falls to the generic unknown-error message. The initial empty string is
            // always overwritten.
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                errorString = mResources.getString( R.string.geofence_not_available );
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                errorString = mResources.getString( R.string.geofence_too_many_geofences );
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                errorString = mResources.getString( R.string.geofence_too_many_pending_intents );
                break;
            default:
                errorString = mResources.getString( R.string.unknown_geofence_error );
        }
        return errorString;
    }
}
