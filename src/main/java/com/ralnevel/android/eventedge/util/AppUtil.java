package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.BaseDAO;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.TimeZone;

/**
 * This class is used to load all the resources, graphics, settings - at the
 * time of Application start up
 */
public class AppUtil {

    /**
     * Loads all the necessary resources
     */
    public static void setUpResource(Context context) {
        // loads global key details
        CommonsDAO.loadKeys(context);
        // Load sponsor details for home screen top drawable
        AboutSponsorsDAO.loadSponsorsListForTopBar();
        // loads Graphics
        refreshGraphics(context);
        // Event settings
        initSettings();

        // Push tags are set only for a known event, and the profile tag also needs a profile id.
        if (!TextUtils.isEmpty(EventEdgeApplication.EVENT_ID)) {
            OneSignalUtil.setEventTag(EventEdgeApplication.EVENT_ID);
            if (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)) {
                OneSignalUtil.setProfileTag(
                        EventEdgeApplication.EVENT_ID,
                        EventEdgeApplication.PROFILE_ID);
            }
        }
    }

    // Feature - Check In
    public static boolean featureCheckin = false;

    /**
     * Loads the event settings: time zone and check-in feature
     */
    public static void initSettings() {
        // The schedule time zone changes only when the event defines one; otherwise
        // ScheduleDateUtil keeps its previous zone. An unknown zone id gives GMT.
        if (!TextUtils.isEmpty(EventSettings.getString(
                "event_timezone", EventEdgeApplication.EVENT_ID))) {
            ScheduleDateUtil.init(TimeZone.getTimeZone(EventSettings.getString(
                    "event_timezone", EventEdgeApplication.EVENT_ID)));
        }
        // Initialize the features for accessing under the app
        // check in
        if (EventSettings.getBoolean("feature_checkin",
                EventEdgeApplication.EVENT_ID)) {
            // Set on every call in both branches, so switching events never leaves the previous
            // event's value.
            featureCheckin = true;
        } else {
            featureCheckin = false;
        }
    }

    /**
     * Loads the Graphics - top and bottom colors
     *
     * @param context Context of the activity
     */
    public static void refreshGraphics(Context context) {
        // loads Graphics - top and bottom colors
        EventEdgeApplication.graphicsVO = BaseDAO.getGraphics(EventEdgeApplication.EVENT_ID);
        // The gradient is rebuilt on every call from the current event's colors, drawn with the
        // top color first.
        int[] colors = new int[]{
                EventEdgeApplication.graphicsVO.getTop_gradient_color(),
                EventEdgeApplication.graphicsVO.getBottom_gradient_color()};
        EventEdgeApplication.gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                colors);
        // Icons are loaded once and shared by all events, since they don't depend on event data.
        if (EventEdgeApplication.search_icon == null) {
            EventEdgeApplication.search_icon = context.getResources()
                    .getDrawable(R.drawable.search_grey_icon);
        }
        if (EventEdgeApplication.cancel_icon == null) {
            EventEdgeApplication.cancel_icon = context.getResources()
                    .getDrawable(R.drawable.search_cancelsign);
        }
    }

    /**
     * Checks if the user is logged in
     *
     * @return Flag value true or false
     */
    public static boolean isUserLoggedIn() {
        // With the Pre login type, the flag is stored under the shared "-1" scope, so one login
        // covers every event.
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            return EventPreferenceUtil.getBoolean("logged_in",
                    "-1");
        } else {
            return EventPreferenceUtil.getBoolean("logged_in",
                    EventEdgeApplication.EVENT_ID);
        }
    }

    /**
     * Checks if the user is logged in for the given event
     *
     * @return Flag value true or false
     */
    public static boolean isUserLoggedIn(String eventId) {
        // With the Pre login type, eventId is ignored and the shared "-1" flag is read.
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            return EventPreferenceUtil.getBoolean("logged_in",
                    "-1");
        } else {
            return EventPreferenceUtil.getBoolean("logged_in", eventId);
        }
    }

}
