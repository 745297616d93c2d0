/*
 * Sets up process-wide state once per process start and holds it in static fields that the rest of
 * the app reads. onCreate first fills the static context, version and debug flag. It then sets
 * storage paths, the preference and database helpers, the shared loaders and the beacon manager,
 * and then starts push delivery and foreground tracking. Last, it restores the event that was
 * current before the process ended. setCurrentEvent is the one place that switches events: it
 * loads that event's stored profile, device key and app device id and remembers the choice in
 * shared preferences.
 */
package com.ralnevel.android.eventedge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;

import com.android.volley.toolbox.ImageLoader;
import com.estimote.sdk.BeaconManager;
import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.beacon.MyBeacon;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapHandler;
import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.storage.UserPreferenceUtil;
import com.ralnevel.android.threadpool.ThreadPool;

import java.io.File;

/**
 * The application: opens the database and preferences, creates the shared image loader, thread
 * pool, image handler and beacon manager, starts push, and holds the session of the current
 * event (its id and the device/profile ids registered for it).
 */
public class EventEdgeApplication extends Application {

    /**
     * Application context, set first in onCreate so static helpers and the push handler can use
     * it; null before that.
     */
    public static Context context;

    /** The current event and the ids the server gave this device and user for it. */
    public static String EVENT_ID;
    public static String PROFILE_ID;
    public static String DEVICE_KEY;
    public static String APP_DEVICE_ID;

    public static String PACKAGE_NAME;
    public static String versionName;
    /**
     * True for builds flagged debuggable, read from the FLAG_DEBUGGABLE bit.
     */
    public static boolean isInDebug;

    /** Set from the server config. */
    public static Constants.AppLoginType appLoginType = Constants.AppLoginType.Post;
    public static Constants.EventLoginType eventLoginType;
    public static boolean singleEvent;
    public static boolean encrptd;

    /**
     * True while at least one activity is between onStart and onStop, kept up to date by the
     * lifecycle callbacks below.
     */
    public static boolean isInForeground;

    public static GraphicsVO graphicsVO = new GraphicsVO();
    public static GradientDrawable gradientDrawable;
    public static Drawable search_icon;
    public static Drawable cancel_icon;

    /** Materials, temporary pictures and saved pictures; each path ends with a separator. */
    public static String rootDir;
    public static String tmpFileUrl;
    public static String downloadFileUrl;

    public static ImageLoader mImageLoader;
    public static ThreadPool threadPool;
    public static RemoteBitmapHandler imageHandler;

    public static BeaconManager beaconManager;
    public static boolean beaconConnected;
    /** The event's beacons by major. */
    public static SparseArray<MyBeacon> myBeaconList;

    /**
     * Count of started, not yet stopped activities: with A and B started it is 2, stopping A
     * leaves 1 and the app stays in the foreground; only 0 clears isInForeground.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        PACKAGE_NAME = getPackageName();
        try {
            versionName = getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves an empty version name instead of null.
            versionName = "";
        }
        isInDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        File external = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so materials and
        // pictures then fall back to getFilesDir.
        File base = external != null ? external : getFilesDir();
        // The trailing separator lets callers append a file name directly, e.g. rootDir + "a.pdf"
        // gives base/materials/a.pdf.
        rootDir = new File(base, "materials").getAbsolutePath() + File.separator;
        downloadFileUrl = new File(base, Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
        // Temporary pictures go in the cache directory, which the system may clear.
        tmpFileUrl = new File(getCacheDir(), "tmp").getAbsolutePath() + File.separator;

        // Preferences are set up before anything reads them, including setCurrentEvent at the end
        // of onCreate.
        SharedPreferenceUtil.init(this);
        UserPreferenceUtil.init(this);
        DatabaseUtil.init(this, getString(R.string.dbname), getResources().getInteger(R.integer.dbversion),
                new DatabaseConfig() {
                    @Override
                    public void onCreate(SQLiteDatabase db) throws Exception {
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db) throws Exception {
                    }
                });

        mImageLoader = new ImageLoader(this);
        threadPool = ThreadPool.getNewIntance(5);
        imageHandler = new RemoteBitmapHandler();
        beaconManager = new BeaconManager(this);

        // Push payloads (their additional data) go to the app's push receiver.
        OneSignal.startInit(this).setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
            @Override
            public void notificationReceived(OneSignal.OSNotification notification) {
                // Only pushes with additional data are forwarded; setClass makes the broadcast
                // explicit, so it goes to IntentReceiver.
                if (notification.payload.additionalData != null) {
                    sendBroadcast(new Intent(IntentReceiver.ACTION_PUSH).setClass(context, IntentReceiver.class)
                            .putExtra(IntentReceiver.EXTRA_DATA, notification.payload.additionalData.toString()));
                }
            }
        }).init();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // isInForeground turns true as soon as any activity starts.
                startedActivities++;
                isInForeground = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                isInForeground = startedActivities > 0;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Back in the event that was open when the process ended.
        String currentEventId = SharedPreferenceUtil.getString("current_event_id", null);
        // With no stored id, EVENT_ID and eventLoginType stay unset; otherwise eventLoginType is
        // looked up for the restored event through EventDAO.
        if (currentEventId != null) {
            setCurrentEvent(currentEventId);
            eventLoginType = EventDAO.getEventLoginType(currentEventId);
        }
    }

    /**
     * Makes eventId the current event, remembered across restarts, with the profile and device
     * ids stored for it; null leaves no current event.
     */
    public static void setCurrentEvent(String eventId) {
        // EVENT_ID changes first; null then clears all three ids and forgets the stored choice,
        // while any other id loads that event's saved ids.
        EVENT_ID = eventId;
        if (eventId == null) {
            PROFILE_ID = null;
            DEVICE_KEY = null;
            APP_DEVICE_ID = null;
            SharedPreferenceUtil.remove("current_event_id");
        } else {
            PROFILE_ID = EventPreferenceUtil.getString("profileid", eventId);
            DEVICE_KEY = EventPreferenceUtil.getString("device_key", eventId);
            APP_DEVICE_ID = EventPreferenceUtil.getString("app_device_id", eventId);
            SharedPreferenceUtil.putValue("current_event_id", eventId);
        }
        SharedPreferenceUtil.save();
    }

    /** Marks this device for the debug push audience. */
    public static void registerToParseService(Context context) {
        // Tags this device with debug=1 through OneSignal so pushes aimed at that tag reach it.
        OneSignal.sendTag("debug", "1");
    }
}
