/*
 * Runs the event dashboard: a paged 3×3 grid of module tiles built from the static iconList, plus
 * a top bar for sync, search, event switching and profile. Tile clicks go through clickListener,
 * which maps a feature id, or an extra-module id inside that feature's thousand-block, to the
 * screen to open, and sends signed-out users to login for some features. Sync runs on the shared
 * thread pool at start-up, on a fixed-rate timer and from the sync button. Its SyncUpdates
 * callbacks reach the main thread through handler and onSyncDone, which may clear static caches
 * and restart the activity through reload. onStart drives the location-permission,
 * location-service and Bluetooth prompts before the beacon service is connected, and
 * rangingListener turns distance readings into local BEACON broadcasts. StatusUpdateTask refreshes
 * the unread chat, message and notification counts on every resume and whenever a chat or sync
 * broadcast arrives.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsException;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutListActivity;
import com.ralnevel.android.eventedge.about.AboutSponsorsActivity;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.beacon.BeaconBroadcastReceiver;
import com.ralnevel.android.eventedge.beacon.BeaconDAO;
import com.ralnevel.android.eventedge.beacon.MyBeacon;
import com.ralnevel.android.eventedge.chat.ChatActivity;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.chat.ChatDAO;
import com.ralnevel.android.eventedge.chat.SyncChatService;
import com.ralnevel.android.eventedge.cityguide.CityGuideActivity;
import com.ralnevel.android.eventedge.cms.CMSListActivity;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.coachmark.CoachMarkDAO;
import com.ralnevel.android.eventedge.dispatcher.DispatcherHelper;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorActivity;
import com.ralnevel.android.eventedge.exhibitormap.ExhibitorMapActivity;
import com.ralnevel.android.eventedge.flickr.FlickersActivity;
import com.ralnevel.android.eventedge.flickrinsta.FlickersInstagramActivity;
import com.ralnevel.android.eventedge.gamification.GamificationActivity;
import com.ralnevel.android.eventedge.gamification.team.GamificationTeamActivity;
import com.ralnevel.android.eventedge.geofence.GeoFenceAddService;
import com.ralnevel.android.eventedge.geofence.GeoFenceDAO;
import com.ralnevel.android.eventedge.groupchat.GroupChatActivity;
import com.ralnevel.android.eventedge.instagram.InstagramActivity;
import com.ralnevel.android.eventedge.materials.MaterialListActivity;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.photostream.PhotoStreamActivity;
import com.ralnevel.android.eventedge.pod.PodListActivity;
import com.ralnevel.android.eventedge.profiles.ProfileListActivity;
import com.ralnevel.android.eventedge.rss.RssListActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.MainProfileActivity;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.stream.SocailStreamActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerListFragment;
import com.ralnevel.android.eventedge.survey.SurveyActivity;
import com.ralnevel.android.eventedge.travel.TravelDetailActivity;
import com.ralnevel.android.eventedge.twitter.TwitterActivity;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.venuemaps.VenueDetailsActivity;
import com.ralnevel.android.eventedge.videos.VideoListActivity;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.LoginActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.eventedge.world_food2017.SplashScreen2;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This is the main activity to show all the modules configured for an event.
 */
public class DashBoardActivity extends FragmentActivity
        implements SyncUpdates.UpdateListener, ISimpleDialogListener {

    /**
     * onCreate tests these five keys only with containsKey, so an extra put with the value false
     * still counts as set. KEY_SYNC_DASHBOARD below is the one launch key whose boolean value must
     * also be true.
     */
    public static final String ARG_FROM_SPLASH_SCREEN = "ARG_FROM_SPASH_SCREEN";
    public static final String ARG_FLAG_RELOAD = "arg_reload";
    public static final String ARG_NEW_LOGIN = "arg_relogin";
    public static final String ARG_HOME_MENU = "ARG_HOME_MENU";
    public static final String KEY_LOGOUT = "key_logout";
    private static final int MSG_SET_HAPPENING_NOW = 10;
    /**
     * Module list shared by every dashboard instance. The pager reads it by index, and switchEvent
     * or a changed home page sets it to null so that the next onCreate loads it again.
     */
    public static ArrayList<ModuleVO> iconList;
    /**
     * Background bitmap already scaled to the screen and kept across instances, so a reload can
     * show it at once. It is cleared on an event switch or when the graphics settings change.
     */
    public static Bitmap bitmapBackLogo;
    /**
     * Static so the selected page survives reload(). onCreate resets it to 0 only when the
     * dashboard is launched from the splash screen.
     */
    public static int pagePos = 0;
    public static long lastCheckedAt = 0;
    /**
     * Assigned in every onCreate that is not a logout hand-off. onSyncDone passes it to
     * AppUtil.setUpResource after a query-log sync changes the settings.
     */
    public static DashBoardActivity instance;
    public static final String KEY_SYNC_DASHBOARD = "sync_dashboard";
    /**
     * Defines the delay to check the bluetooth in OS.
     */

    private static final long BT_CHECK_DELAY = TimeUnit.HOURS.toMillis(1);
    /**
     * Time of the last declined location, geofence or Bluetooth prompt, stamped by every cancel
     * and denial path. initPermissions shows prompts again only after BT_CHECK_DELAY has passed
     * since then. Being static, it survives reloads within the process.
     */
    private static long lastBlueToothNotify;
    /**
     * Used both as an activity request code and as a dialog request code. onPositiveButtonClicked
     * checks it before its catch-all branch for codes up to 10000, so this code never triggers a
     * logout.
     */
    private static final int REQUEST_ENABLE_BT = 113;
    protected static final int REQUEST_CHAT_DETAIL = 28;
    protected static final int REQUEST_MY_PROFILE = 112;
    /**
     * The three location request codes tell onRequestPermissionsResult which flow to resume after
     * a grant: the geofence check, the beacon setup, or the combined location and Bluetooth check.
     */
    private static final int REQUEST_LOCATION_PERMISSION_GEOFENCE = 15001;
    private static final int REQUEST_LOCATION_PERMISSION_BEACON = 15002;
    private static final int REQUEST_LOCATION_PERMISSION = 15003;
    private static final int REQUEST_FORCE_LOGOUT = 110;
    private static final int REQUEST_LOGIN = 10;
    private static final int REQUEST_PROFILE = 11;
    protected static final int MAX_INTERVAL_IN_ROOM = (int) TimeUnit.MINUTES.toMillis(3);
    /**
     * Minimum gap between broadcasts for one beacon. onCreate and onSyncDone replace it with the
     * event's beacon_time_duration in minutes, so 5 becomes 300000 ms. If reading that setting
     * throws, the previous value is kept, which starts at one minute.
     */
    public static long MAX_INTERVAL = TimeUnit.MINUTES.toMillis(1);


    private ViewPager dashboardPager;
    private ImageView imgBackground;
    private TextView txtProfile;
    private TextView txtNotification;
    private CirclePageIndicator pageControl;
    private CustomImageButton btnSyncUpdate;

    private CustomImageButton btnUniversalSearch;
    private CustomImageButton btnSwitchEvent;

    /**
     * Shown in place of the sync button while a sync is running. onSyncDone swaps the two back for
     * every state other than STATE_START.
     */
    private View progressBarSync;
    /**
     * Holds the most recent SyncUpdates started by the timer or the sync button.
     */
    private SyncUpdates syncUpdatesTask;
    /**
     * Root content layout. findViews looks up the page indicator and the profile views inside it,
     * and onCreate paints its background with the bottom gradient colour.
     */
    private View middleView;
    // no of icon count
    private int totalIconCount;
    private String eventId;
    /**
     * Drives the periodic sync. onDestroy cancels and clears it so that a finished dashboard stops
     * queuing syncs.
     */
    private Timer timer;
    /**
     * Read once in onCreate. A successful login restarts the dashboard through onActivityResult,
     * which refreshes this value, so it is never changed in place.
     */
    private boolean isLoggedIn;
    /**
     * Default tile icons keyed by feature id, filled from theme attributes by initIcons.
     * setDefaultMenuIcons uses them when a tile has no remote icon. A query-log sync that changes
     * the home page drops this map.
     */
    public SparseArray<Drawable> moduleIcon;
    /**
     * Set only when Back is pressed at the task root, so onDestroy ends the analytics session on a
     * real exit and not on a reload or a logout restart.
     */
    private boolean isExitingFromApp;
    /**
     * Badge views on the tiles for features 9 and 28, assigned while the pager builds those tiles.
     * They stay null until that page has been instantiated, so every user of them checks for null
     * first.
     */
    public TextView messageBoardBadge = null;
    public TextView chatBoardBadge = null;
    /**
     * Unread counts behind the badges, capped at 99 by StatusUpdateTask. The value -1 means a
     * notification redirect just opened that module; the next status update then hides the badge
     * and resets the count to 0 instead of showing a number.
     */
    private int unreadMessageCount;
    /**
     * Number of pager pages, computed by the adapter's constructor and returned by getCount.
     */
    private int pageCount;
    private int unreadChatCount;
    /**
     * 0 when the homePageTopBarColor setting is zero or cannot be read. Zero selects dark top-bar
     * icons and black profile text; any other value selects the light variants.
     */
    int topBarColor;
    protected long lastPostTime;
    /**
     * Set by a STATE_QUERYLOG_UPDATED sync. reloadLater carries it to onResume when the dashboard was in the
     * background.
     */
    private boolean needToReloadDashboard;
    /**
     * True from onResume, unless a deferred reload is pending, until onPause. It decides whether a
     * needed reload runs at once or waits for onResume, and whether a force-logout dialog may be
     * shown.
     */
    private boolean isDashboardInForeground;
    private boolean reloadLater;
    /**
     * Posts work to run on the main thread after the current callback returns: the deferred reload
     * in onResume and the pending beacon broadcast in handleBeaconIntent.
     */
    public Handler handler2 = new Handler();
    /**
     * Region covering every beacon with the configured proximity UUID and any major and minor.
     * onCreate rebuilds it once the event's beacon_proximity_id has been read.
     */
    private static Region ALL_ESTIMOTE_BEACONS_REGION = new Region("rid", Constants.ESTIMOTE_PROXIMITY_UUID, null, null);
    /**
     * Created only when feature 40 is enabled. While it is null, onResume and onPause skip
     * registering and unregistering it.
     */
    private BeaconBroadcastReceiver beaconBroadcastReceiver;
    /**
     * For each ranging result, decides per known beacon whether it has been entered or exited and
     * sends a local BEACON broadcast carrying that beacon's major. Enter and exit state, the
     * notified flag and lastNotified live on the shared MyBeacon objects, so they persist across
     * ranging rounds.
     */
    BeaconManager.RangingListener rangingListener = new BeaconManager.RangingListener() {
        @Override
        public void onBeaconsDiscovered(Region region, List<Beacon> rangedBeacons) {

            if (EventEdgeApplication.myBeaconList != null && rangedBeacons != null) {
                MyBeacon myBeacon;
                for (Beacon beacon : rangedBeacons) {
                    // Only beacons present in the app-wide map, keyed by major, are tracked; any
                    // other beacon is skipped.
                    myBeacon = EventEdgeApplication.myBeaconList.get(beacon.getMajor());

                    if (myBeacon == null) {
                        continue;
                    }
                    // The distance estimate is truncated to an int, so 2.9 becomes 2. A negative
                    // estimate carries no usable reading and is skipped.
                    int accuracy = (int) Utils.computeAccuracy(beacon);
                    if (accuracy < 0) {
                        continue;
                    }
                    if (EventEdgeApplication.isInDebug) {
                        Toast.makeText(DashBoardActivity.this, myBeacon.toString() + " ->" + accuracy, Toast.LENGTH_LONG).show();
                    }
                    // Readings within minDistance count as entered. A reading between minDistance
                    // and maxDistance only clears notified, so a beacon hovering near one
                    // threshold does not keep flipping state. For example, with limits 2 and 5,
                    // readings of 3 or 4 neither enter nor exit.
                    if (accuracy <= myBeacon.minDistance) {


                        myBeacon.entered = true;
                        myBeacon.exited = false;

                        // An enter broadcast needs both MAX_INTERVAL elapsed since lastNotified
                        // and notified still false.
                        if (System.currentTimeMillis() - myBeacon.lastNotified > MAX_INTERVAL && !myBeacon.notified) {
                            Intent intent = new Intent("com.ralnevel.android.eventedge.BEACON");
                            intent.putExtra("extra_beacon_major", myBeacon.major);
                            LocalBroadcastManager.getInstance(DashBoardActivity.this).sendBroadcast(intent);
                        }

                    } else {
                        myBeacon.notified = false;

                        // An exit is reported only for a beacon that was entered and now reads at
                        // or beyond maxDistance. This path stamps lastNotified, so a quick
                        // re-entry has to wait MAX_INTERVAL before its enter broadcast is sent.
                        if (myBeacon.entered && (accuracy >= myBeacon.maxDistance)) {
                            myBeacon.entered = false;
                            myBeacon.exited = true;

                            if (System.currentTimeMillis() - myBeacon.lastNotified > MAX_INTERVAL) {
                                Intent intent = new Intent("com.ralnevel.android.eventedge.BEACON");

                                myBeacon.lastNotified = System.currentTimeMillis();
                                intent.putExtra("extra_beacon_major", myBeacon.major);
                                LocalBroadcastManager.getInstance(DashBoardActivity.this).sendBroadcast(intent);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Scratch value written by the pager for each filled tile. Empty slots reuse whatever value
     * the previous tile left here.
     */
    private String strFeatureID = null;
    // listener for dashboard modules
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Views without a tag are ignored. A tag that is not numeric makes parseInt throw.
            if (v.getTag() == null) {
                return;
            }
            int featureId = Integer.parseInt(v.getTag().toString());
            Intent i = new Intent();
            // Features 1 and 2 both open ScheduleActivity; the agenda or myschedule extra selects
            // the view.
            if (featureId == 1) {
                i.setClass(getApplicationContext(), ScheduleActivity.class);
                i.putExtra("agenda", true);
                i.putExtra("sortmode", 0);

            } else if (featureId == 2) {
                i.setClass(getApplicationContext(), ScheduleActivity.class);

                i.putExtra("myschedule", true);
                i.putExtra("sortmode", 0);
            } else if (featureId == 4
                    || checkExtraModule(featureId, 4)) {
                i.putExtra("extra_feature_id", featureId);
                i.setClass(getApplicationContext(), SpeakerActivity.class);
            } else if (featureId == 9) {
                i.setClass(getApplicationContext(), MsgBoardListActivity.class);
                // Opening the message board clears its count and badge at once instead of waiting
                // for the next status update.
                unreadMessageCount = 0;
                messageBoardBadge.setVisibility(View.GONE);
            } else if (featureId == 5) {

                i.setClass(getApplicationContext(), VenueDetailsActivity.class);
            } else if (featureId == 6
                    || checkExtraModule(featureId, 6)) {
                i.putExtra("extra_feature_id", featureId);
                i.setClass(getApplicationContext(), VideoListActivity.class);
            } else if (featureId == 18) {
                i.putExtra("extra_feature_id", featureId);
                i.setClass(getApplicationContext(), AboutListActivity.class);
            } else if (featureId == 24
                    || checkExtraModule(featureId, 24)) {

                // CMS modules, base 24 or its extra range, get their intent from CMSListActivity,
                // keyed by the clicked id.
                i = CMSListActivity.getIntent(getApplicationContext(), featureId);
            } else if (featureId == 10) {
                i.setClass(getApplicationContext(), CityGuideActivity.class);
            } else if (featureId == 26) {
                i.putExtra("extra_feature_id", featureId);
                i.setClass(getApplicationContext(), ProfileListActivity.class);
            } else if (featureId == 22) {
                i.setClass(getApplicationContext(), AboutListActivity.class);

            } else if (featureId == 8
                    || checkExtraModule(featureId, 8)) {
                i.putExtra("extra_feature_id", featureId);
                boolean interactive = EventSettings.getBoolean("exhibitor_interactive", EventEdgeApplication.EVENT_ID);

                // Only base feature 8 can open the interactive map, and only when
                // exhibitor_interactive is set. Extra exhibitor modules always open the plain
                // list.
                if (featureId == 8) {

                    if (!interactive) {
                        i.setClass(getApplicationContext(), ExhibitorActivity.class);
                    } else {
                        i.setClass(getApplicationContext(), ExhibitorMapActivity.class);
                    }
                } else {
                    i.setClass(getApplicationContext(), ExhibitorActivity.class);

                }

            } else if (featureId == 13) {
                FlurryAgent.logEvent("FaceNum");
                AnalyticsUtil.logEvent("FaceNum");
                // When the Facebook page setting is empty, the keys are loaded once through
                // CommonsDAO before the setting is checked again.
                if (TextUtils.isEmpty(SocialSettings.getString(Constants.FB_PAGE_URL, EventEdgeApplication.EVENT_ID))) {
                    CommonsDAO.loadKeys(getApplicationContext());
                }
                if (!TextUtils.isEmpty(SocialSettings.getString(Constants.FB_PAGE_URL, EventEdgeApplication.EVENT_ID))) {
                    String fbpage = SocialSettings.getString(Constants.FB_PAGE_URL, EventEdgeApplication.EVENT_ID);
                    if (!TextUtils.isEmpty(fbpage)) {
                        // A value that does not contain facebook.com is treated as a page name and
                        // formatted into facebook_profile_url. A full URL is used as it is.
                        int index = fbpage.indexOf("facebook.com");
                        if (index < 0) {
                            fbpage = getString(R.string.facebook_profile_url, fbpage);
                        }
                        i = WebViewActivityNew.getIntent(DashBoardActivity.this, fbpage, CommonsDAO.getModuleNameByFeature(13), false);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "facebook url is not set", Toast.LENGTH_SHORT).show();
                }

            } else if (featureId == 15) {
                i.setClass(getApplicationContext(), FlickersActivity.class);
            } else if (featureId == 16) {
                i.setClass(getApplicationContext(), InstagramActivity.class);
            } else if (featureId == 11
                    || checkExtraModule(featureId, 11)) {
                i.putExtra("extra_feature_id", featureId);
                i.setClass(getApplicationContext(), MaterialListActivity.class);

            } else if (featureId == 17) {
                i.setClass(getApplicationContext(), RssListActivity.class);
            } else if (featureId == 3
                    || checkExtraModule(featureId, 3)) {
                i.putExtra("extra_feature_id", featureId);
                i.putExtra("arg_home_button", true);
                i.setClass(getApplicationContext(), AboutSponsorsActivity.class);
            } else if (featureId == 12
                    || checkExtraModule(featureId, 12)) {
                i.putExtra("extra_feature_id", featureId);
                i.setClass(getApplicationContext(), SurveyActivity.class);
            } else if (featureId == 14) {
                i.setClass(getApplicationContext(), TwitterActivity.class);
            } else if (featureId == 25) {
                // Features 25, 28, 31, 38, 39 and 46 open login for REQUEST_LOGIN when signed out
                // and set i to null, so the module itself does not start. A successful login then
                // restarts the dashboard.
                if (isLoggedIn) {

                    i.setClass(getApplicationContext(), GamificationActivity.class);
                    i.putExtra("arg_tabs_info", GamificationActivity.TabsInfo.Both);
                    i.putExtra("arg_feature_id", 25);
                } else {
                    i = LoginActivity.getIntent(DashBoardActivity.this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, eventId);
                    startActivityForResult(i, REQUEST_LOGIN);
                    i = null;
                }
            } else if (featureId == 28) {
                // Chat is started here for REQUEST_CHAT_DETAIL, and its badge is cleared first. i
                // is nulled afterwards in both branches so the shared start below does not launch
                // a second screen.
                if (isLoggedIn) {
                    unreadChatCount = 0;
                    chatBoardBadge.setVisibility(View.GONE);
                    i.setClass(getApplicationContext(), ChatActivity.class);
                    startActivityForResult(i, REQUEST_CHAT_DETAIL);
                } else {
                    i = LoginActivity.getIntent(DashBoardActivity.this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, eventId);
                    startActivityForResult(i, REQUEST_LOGIN);
                }
                i = null;

            } else if (featureId == 31) {
                if (isLoggedIn) {
                    i.setClass(getApplicationContext(), GamificationTeamActivity.class);
                } else {
                    i = LoginActivity.getIntent(DashBoardActivity.this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, eventId);
                    startActivityForResult(i, REQUEST_LOGIN);
                    i = null;
                }
            } else if (featureId == 32) {
                i.setClass(getApplicationContext(), PhotoStreamActivity.class);
            } else if (featureId == 42) {
                i.putExtra("extra_feature_id", featureId);
                i.setClass(getApplicationContext(), FlickersInstagramActivity.class);
            } else if (featureId == 33) {
                // Feature 33 opens nothing; the final else does the same for any id not matched
                // above.
                i = null;
            } else if (featureId == 34) {
                i.setClass(getApplicationContext(), GamificationActivity.class);
                i.putExtra("arg_tabs_info", GamificationActivity.TabsInfo.LeaderBoard);
                i.putExtra("arg_feature_id", 34);
            } else if (featureId == 38) {
                if (isLoggedIn) {
                    i.setClass(getApplicationContext(), TravelDetailActivity.class);
                } else {
                    i = LoginActivity.getIntent(DashBoardActivity.this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, eventId);
                    startActivityForResult(i, REQUEST_LOGIN);
                    i = null;
                }
            } else if (featureId == 39) {

                if (isLoggedIn) {
                    i.setClass(getApplicationContext(), SocailStreamActivity.class);
                } else {
                    i = LoginActivity.getIntent(DashBoardActivity.this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, eventId);
                    startActivityForResult(i, REQUEST_LOGIN);
                    i = null;
                }

            } else if (featureId == 44) {
                i.setClass(getApplicationContext(), PodListActivity.class);
            } else if (featureId == 46) {
                if (isLoggedIn) {
                    i.setClass(getApplicationContext(), GroupChatActivity.class);
                } else {
                    i = LoginActivity.getIntent(DashBoardActivity.this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, eventId);
                    startActivityForResult(i, REQUEST_LOGIN);
                    i = null;
                }

            } else {
                i = null;
            }
            if (i != null) {
                // A failure to start the screen only prints its stack trace, so the dashboard
                // stays up.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * True for the feature id itself or for any id strictly inside its thousand-block. For
     * featureId 4 the block runs from 4001 to 4999: 4001 and 4999 match, while 4000 and 5000 do
     * not.
     */
    public static boolean checkExtraModule(int clickedModule, int featureId) {
        int extraSlot = featureId * 1000;
        return clickedModule == featureId || (clickedModule > extraSlot && clickedModule < extraSlot + 1000);

    }

    /*
    * Clears the cached data of the current event.
    */
    public static void switchEvent() {
        // Dropping these static caches makes the next dashboard rebuild its tiles, background and
        // sponsor list for the newly selected event.
        BaseActivity.sponsorsList = null;
        CommonsDAO.allModuleInfo = null;
        iconList = null;
        bitmapBackLogo = null;
    }

    /**
     * SyncUpdates may call this from a pool thread. Forwarding the state as an empty message moves
     * handling onto the main thread. handler is null after onDestroy, so late callbacks are
     * dropped.
     */
    @Override
    public void onStateChange(int state) {
        if (handler != null) {
            handler.sendEmptyMessage(state);
        }
    }

    /**
     * The variant that carries a message is ignored here; only the state code matters to the
     * dashboard.
     */
    @Override
    public void onStateChange(int state, String message) {
    }

    /**
     * Created during activity construction, so it is bound to the main thread. Overriding
     * dispatchMessage handles each message directly, without going through handleMessage.
     */
    public Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // Only these states reach onSyncDone. STATE_START marks a sync starting; the others finish
            // it and restore the sync button.
            switch (msg.what) {
                case SyncUpdates.STATE_START:
                case SyncUpdates.STATE_NO_UPDATE:
                case SyncUpdates.STATE_UPDATED:
                case SyncUpdates.STATE_FAIL:
                case SyncUpdates.STATE_QUERYLOG_UPDATED:
                case SyncUpdates.STATE_DONE:
                    onSyncDone(msg.what);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Every state except STATE_START also runs AlarmUtil.checkNow. At the end it shows the sync
     * button again, hides the progress bar and clears the button's tag, which syncClickListener
     * sets to true.
     */
    private void onSyncDone(int state) {
        // STATE_START means a sync is in progress, so the sync button is swapped for the progress bar.
        if (state == SyncUpdates.STATE_START) {
            btnSyncUpdate.setVisibility(View.GONE);
            progressBarSync.setVisibility(View.VISIBLE);
        } else {
            AlarmUtil.checkNow(this);
            // STATE_UPDATED means profile data may have changed. Refresh the profile label, recheck
            // forced logout, and tell listeners to refresh counts; this includes
            // updateBroadcastReceiver while the dashboard is resumed.
            if (state == SyncUpdates.STATE_UPDATED) {
                setProfile();
                checkForceLogout();
                LocalBroadcastManager.getInstance(DashBoardActivity.this).sendBroadcast(new Intent("com.ralnevel.android.eventedge.SyncUpdates"));
            } else if (state == SyncUpdates.STATE_QUERYLOG_UPDATED) {

                // For each of the four settings tables, the stored modified date is compared with
                // the latest change date. A mismatch marks the dashboard for reload and calls
                // updateLastModified for that table. A null stored date never counts as a change.
                String currentGraphics = CommonsDAO.getModified("graphics_settings", eventId);
                String currentHomePage = CommonsDAO.getModified("event_home_page", eventId);
                String currentSettings = CommonsDAO.getModified("event_settings", eventId);
                String currentSocialSettings = CommonsDAO.getModified("social_settings", eventId);

                String latestGraphics = CommonsDAO.getChangeDate("graphics_settings", eventId);
                String latestHomePage = CommonsDAO.getChangeDate("event_home_page", eventId);
                String latestSettings = CommonsDAO.getChangeDate("event_settings", eventId);
                String latestSocialSettings = CommonsDAO.getChangeDate("social_settings", eventId);

                needToReloadDashboard = false;
                if (currentGraphics != null && !currentGraphics.equals(latestGraphics)) {
                    needToReloadDashboard = true;
                    // Graphics changed: the cached background is dropped so that the rebuilt
                    // dashboard fetches the new one.
                    bitmapBackLogo = null;
                    CommonsDAO.updateLastModified("graphics_settings", eventId);
                }
                if (currentHomePage != null && !currentHomePage.equals(latestHomePage)) {
                    needToReloadDashboard = true;
                    // Home page changed: the default icons and both module caches are dropped so
                    // that the rebuilt dashboard loads them again.
                    if (moduleIcon != null) {
                        moduleIcon.clear();
                        moduleIcon = null;
                    }
                    CommonsDAO.allModuleInfo = null;
                    iconList = null;
                    CommonsDAO.updateLastModified("event_home_page", eventId);
                }
                if (currentSettings != null && !currentSettings.equals(latestSettings)) {
                    needToReloadDashboard = true;
                    CommonsDAO.updateLastModified("event_settings", eventId);
                }
                if (currentSocialSettings != null && !currentSocialSettings.equals(latestSocialSettings)) {
                    needToReloadDashboard = true;
                    CommonsDAO.updateLastModified("social_settings", eventId);
                }
                // The sponsor cache is cleared after every STATE_QUERYLOG_UPDATED sync, whether or not anything
                // changed.
                BaseActivity.sponsorsList = null;
                if (needToReloadDashboard) {
                    // Resources, beacon UUID and notify interval are reapplied from the updated
                    // settings before reloading. While the dashboard is in the background,
                    // reloadLater defers the restart to onResume.
                    AppUtil.setUpResource(instance);
                    Constants.ESTIMOTE_PROXIMITY_UUID = EventSettings.getString("beacon_proximity_id", EventEdgeApplication.EVENT_ID);
                    try {
                        int minutes = EventSettings.getInt("beacon_time_duration", EventEdgeApplication.EVENT_ID);
                        MAX_INTERVAL = TimeUnit.MINUTES.toMillis(minutes);
                    } catch (Exception ignored) {
                    }
                    if (isDashboardInForeground) {
                        reload();
                    } else {
                        reloadLater = true;
                    }
                    // Handled: the STATE_DONE that ends the same sync must not restart it again.
                    needToReloadDashboard = false;
                }

                // After every query-log sync, the geofence check runs again when feature 41 is
                // enabled.
                if (CommonsDAO.hasFeature(41)) {
                    checkForGeofenceAndGPS();
                }

            } else if (state == SyncUpdates.STATE_FAIL) {
                // A failed sync only shows the no-internet toast; the button is still restored
                // below.
                Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
            } else if (state == SyncUpdates.STATE_NO_UPDATE) {
                // Even with no updates, the profile label is refreshed and the force-logout checks
                // run again.
                setProfile();
                checkForceLogout();
            } else if (state == SyncUpdates.STATE_DONE) {
                if (needToReloadDashboard) {
                    AppUtil.setUpResource(this);
                    Constants.ESTIMOTE_PROXIMITY_UUID = EventSettings.getString("beacon_proximity_id", EventEdgeApplication.EVENT_ID);
                    try {
                        int minutes = EventSettings.getInt("beacon_time_duration", EventEdgeApplication.EVENT_ID);
                        MAX_INTERVAL = TimeUnit.MINUTES.toMillis(minutes);
                    } catch (Exception ignored) {
                    }
                    if (isDashboardInForeground) {
                        reload();
                    } else {
                        reloadLater = true;
                    }
                }
                // STATE_DONE tells listeners, updateBroadcastReceiver among them, to refresh their
                // unread counts.
                LocalBroadcastManager.getInstance(DashBoardActivity.this).sendBroadcast(new Intent("com.ralnevel.android.eventedge.SyncUpdates"));
            }
            btnSyncUpdate.setVisibility(View.VISIBLE);
            progressBarSync.setVisibility(View.GONE);
            btnSyncUpdate.setTag(null);
        }
    }

    // resetting dashboard
    private void reload() {
        // Starts a fresh dashboard flagged with ARG_FLAG_RELOAD, which makes onCreate skip the
        // enter animation, then finishes this one. Static state such as pagePos, iconList and
        // bitmapBackLogo carries over to the new instance.
        Intent intent = new Intent(this, DashBoardActivity.class);
        intent.putExtra(ARG_FLAG_RELOAD, true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The analytics session ends only for the real exit flagged in onKeyDown.
        if (isExitingFromApp) {
            AnalyticsUtil.endSession(this);
            isExitingFromApp = false;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // With handler null, onStateChange and drawableCallback ignore anything that arrives after
        // destruction.
        handler = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launch extras choose the entry animation. A reload keeps the screen still. A splash
        // launch plays the dashboard transition, resets the page to 0, starts analytics on the
        // pool and registers the push id. overridePendingTransition runs before super.onCreate.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(ARG_FLAG_RELOAD)) {
                overridePendingTransition(R.anim.stay, R.anim.stay);
            } else if (bundle.containsKey(ARG_FROM_SPLASH_SCREEN)) {
                overridePendingTransition(R.anim.dashboard_in, R.anim.dashboard_out);
                pagePos = 0;
                EventEdgeApplication.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An event-specific analytics key, when present, replaces the default
                            // key before init. Failures while starting analytics are only printed.
                            String analyticsAppKey = EventDAO.getAnalyticsKey(EventEdgeApplication.EVENT_ID);
                            if (!TextUtils.isEmpty(analyticsAppKey)) {
                                UrlUtil.ANALYTICS_APP_KEY = analyticsAppKey;
                            }
                            AnalyticsUtil.init(getApplicationContext(), UrlUtil.ANALYTICS_APP_KEY, true, EventEdgeApplication.EVENT_ID);
                            AnalyticsUtil.startSession(getApplicationContext());
                        } catch (AnalyticsException e) {
                            e.printStackTrace();
                        }
                    }
                });
                OneSignalUtil.registerAPIDtoEE(EventEdgeApplication.EVENT_ID);
            }
        }
        super.onCreate(savedInstanceState);
        // KEY_LOGOUT: the dashboard is never built; this instance finishes and hands off to the
        // splash screen.
        if (bundle != null && bundle.containsKey(KEY_LOGOUT)) {
            finish();
            startActivity(new Intent(this, SplashScreen2.class));
        } else {
            eventId = EventEdgeApplication.EVENT_ID;
            instance = this;
            if (EventEdgeApplication.graphicsVO != null) {
                // The theme must be set before setContentView and before initIcons and findViews
                // read theme attributes. A dashboard theme of 0 selects the light theme; any other
                // value selects the black one.
                if (EventEdgeApplication.graphicsVO.getDashboardTheme() == 0) {
                    setTheme(R.style.DashBoardTheme);
                } else {
                    setTheme(R.style.DashBoardThemeBlack);
                }
            }

            setContentView(R.layout.dashboard);
            // if iconlist not set then load from DB
            if (iconList == null || iconList.size() <= 0) {
                DashBoardDAO.getModuleList();
            }
            isLoggedIn = AppUtil.isUserLoggedIn();
            initIcons(this);
            // topBarColor is read before findViews because findViews picks the profile icon by it.
            // setTopBarResourceColor runs after setViews, invokeUniversalSearch and
            // invokeSwitchEvent because those calls look up the buttons it tints.
            try {
                topBarColor = EventSettings.getInt("homePageTopBarColor", EventEdgeApplication.EVENT_ID);
            } catch (Exception e) {
                topBarColor = 0;
            }
            findViews();
            setViews();
            loadBackground();
            invokeUniversalSearch();
            invokeSwitchEvent();
            setTopBarResourceColor();
            setHappeningView();

            if (bundle != null) {
                // Notification redirect: 9 opens the message board. 28 opens a conversation when
                // redirect_detail_id is non-null, or the chat list when that key is absent; a key
                // present with a null value opens nothing. A count of -1 makes the next status
                // update hide that badge.
                if (bundle.containsKey("redirect_policy")) {
                    int redirectTo = bundle.getInt("redirect_policy");
                    bundle.remove("redirect_policy");
                    if (redirectTo == 9) {
                        unreadMessageCount = -1;
                        Intent intent = new Intent(this, MsgBoardListActivity.class);
                        intent.putExtra("arg_from_dashboard", true);
                        startActivity(intent);
                    } else if (redirectTo == 28) {
                        if (bundle.containsKey("redirect_detail_id")) {
                            if (bundle.getString("redirect_detail_id") != null) {
                                unreadChatCount = -1;
                                Intent intent = new Intent(this, ChatConversationActivity.class);
                                intent.putExtra("attendeeId", bundle.getString("redirect_detail_id"));
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(this, ChatActivity.class);
                            startActivity(intent);
                        }
                    }
                    bundle.remove("redirect_policy");
                }
                // performClick runs syncClickListener exactly as a user tap would. The flag is
                // then removed from the extras bundle.
                if (bundle.containsKey(KEY_SYNC_DASHBOARD) && bundle.getBoolean(KEY_SYNC_DASHBOARD, false)) {
                    if (btnSyncUpdate != null) {
                        btnSyncUpdate.performClick();
                    }
                    bundle.remove(KEY_SYNC_DASHBOARD);
                }
            }

            middleView.findViewById(R.id.layout).setBackgroundColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
            // From Lollipop on, the layout draws under a translucent status bar, so the top bar
            // gets top padding equal to the status bar height to keep its content below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), com.edmodo.cropper.R.color.black_translucent, null));
                findViewById(R.id.dashboardTopbar).setPadding(0, getResources().getDimensionPixelSize(R.dimen.status_bar_height), 0, 0);
            }
            lastCheckedAt = 0;

            // Beacon feature: creates the receiver that onResume registers, replays any pending
            // beacon major, and reads the UUID and notify interval from the event settings.
            if (CommonsDAO.hasFeature(40)) {

                beaconBroadcastReceiver = new BeaconBroadcastReceiver(this);
                handleBeaconIntent();
                Constants.ESTIMOTE_PROXIMITY_UUID = EventSettings.getString("beacon_proximity_id", EventEdgeApplication.EVENT_ID);
                ALL_ESTIMOTE_BEACONS_REGION = new Region("rid", Constants.ESTIMOTE_PROXIMITY_UUID, null, null);
                try {
                    int minutes = EventSettings.getInt("beacon_time_duration", EventEdgeApplication.EVENT_ID);
                    MAX_INTERVAL = TimeUnit.MINUTES.toMillis(minutes);
                } catch (Exception ignored) {
                }
            }
            // Coach marks appear once per event. The flag is keyed by event id and saved right
            // after the coach-mark screen is started.
            if (CoachMarkDAO.hasCoachMarkImages() && !SharedPreferenceUtil.getBoolean("CoachmarkShow" + EventEdgeApplication.EVENT_ID, false)) {

                Intent intent = new Intent(this, CoachMarkActivity.class);
                startActivity(intent);
                SharedPreferenceUtil.putValue("CoachmarkShow" + EventEdgeApplication.EVENT_ID, true);
                SharedPreferenceUtil.save();

            }
            // A full sync starts only when the dashboard arrives from the splash screen, the home
            // menu or a new login; plain reloads do not sync. The final argument tells SyncUpdates
            // whether the arrival came from the home menu. The beacon list is reloaded at the same
            // time.
            if (bundle != null && (bundle.containsKey(ARG_FROM_SPLASH_SCREEN) || bundle.containsKey(ARG_HOME_MENU) || bundle.containsKey(ARG_NEW_LOGIN))) {
                EventEdgeApplication.threadPool.execute(new SyncUpdates(this, this, bundle.containsKey(ARG_HOME_MENU)));
                if (CommonsDAO.hasFeature(40)) {
                    prepareMyBeaconList();
                }
            }

            // Periodic interval from preferences, 15 minutes by default. The first run also waits
            // one full interval. Each run executes on the Timer's thread and only queues a
            // SyncUpdates on the pool, plus a dispatcher check.
            long delay = SharedPreferenceUtil.getLong("sync_interval", TimeUnit.MINUTES.toMillis(15));
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AnalyticsUtil.logEvent("SyncNum");
                    FlurryAgent.logEvent("SyncNum");
                    syncUpdatesTask = new SyncUpdates(DashBoardActivity.this, DashBoardActivity.this, false);
                    EventEdgeApplication.threadPool.execute(syncUpdatesTask);
                    DispatcherHelper.checkNow(DashBoardActivity.this);
                }
            }, delay, delay);
        }
    }

    /**
     * A zero top bar colour selects the dark icon variants and black profile text; any other
     * colour selects the light variants. Each view is null-checked, so a missing button is simply
     * skipped.
     */
    private void setTopBarResourceColor() {
        if (topBarColor == 0) {
            if (btnSyncUpdate != null) {
                btnSyncUpdate.setImageResource(R.drawable.syncbutton_black);
            }
            if (btnUniversalSearch != null) {
                btnUniversalSearch.setImageResource(R.drawable.searchicon_black);
            }
            if (btnSwitchEvent != null) {
                btnSwitchEvent.setImageResource(R.drawable.ic_action_switch_black);
            }
            if (txtProfile != null) {
                txtProfile.setTextColor(Color.BLACK);
            }
        } else {
            if (btnSyncUpdate != null) {
                btnSyncUpdate.setImageResource(R.drawable.syncbutton);
            }
            if (btnUniversalSearch != null) {
                btnUniversalSearch.setImageResource(R.drawable.searchicon);
            }
            if (btnSwitchEvent != null) {
                btnSwitchEvent.setImageResource(R.drawable.ic_action_switch);
            }
            if (txtProfile != null) {
                txtProfile.setTextColor(Color.WHITE);
            }
        }

    }

    /**
     * Does anything only when feature 41 is on and geofences exist. Without permission it starts
     * the request, whose answer arrives in onRequestPermissionsResult. With permission but
     * location services off, it offers the settings screen. Otherwise it starts
     * GeoFenceAddService. It returns false on every path.
     */
    private boolean checkForGeofenceAndGPS() {
        if (CommonsDAO.hasFeature(41) && GeoFenceDAO.getGeofenceCount() > 0) {
            if (assertLocationPermissionGeofence()) {
                if (!NetworkUtil.isLocationServiceEnabled(this)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(R.string.error_gps_disabled)
                            .setCancelable(false).setPositiveButton(R.string.alert_enable_now,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent callGPSSettingIntent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(callGPSSettingIntent);
                                }
                            });
                    alertDialogBuilder.setNegativeButton(R.string.alert_btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling stamps lastBlueToothNotify, which starts the
                                    // one-hour wait in initPermissions before the next prompt.
                                    lastBlueToothNotify = System.currentTimeMillis();
                                    dialog.cancel();
                                }
                            });
                    permissionMsgAlertDialog = alertDialogBuilder.create();
                    permissionMsgAlertDialog.show();
                } else {
                    if (GeoFenceDAO.getGeofencesCnt() > 0) {
                        startService(new Intent(this, GeoFenceAddService.class));
                    }
                }
            }
        }
        return false;
    }


    /**
     * Combined geofence and beacon path. With location services on, it starts geofencing, then
     * asks to enable Bluetooth if it is off, and connects the beacon service only when Bluetooth
     * is already on.
     */
    private void checkLocationEnabled() {
        if (!NetworkUtil.isLocationServiceEnabled(this)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.location_enable_required)
                    .setCancelable(false).setPositiveButton(R.string.alert_enable_now,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent callGPSSettingIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(callGPSSettingIntent);
                        }
                    });
            alertDialogBuilder.setNegativeButton(R.string.alert_btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            lastBlueToothNotify = System.currentTimeMillis();
                            dialog.cancel();
                        }
                    });
            permissionMsgAlertDialog = alertDialogBuilder.create();
            permissionMsgAlertDialog.show();
        } else {
            if (GeoFenceDAO.getGeofencesCnt() > 0) {
                startService(new Intent(this, GeoFenceAddService.class));
            }
            if (!EventEdgeApplication.beaconManager.isBluetoothEnabled()) {
                // The Bluetooth dialog is suppressed after the user chooses Enable. The guard is
                // cleared again when the enable request succeeds or this dialog is cancelled.
                if (showPermissionMsgDialog) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder
                            .setTitle(R.string.pledge_turn_on_bluetooth_title)
                            .setMessage(R.string.pledge_turn_on_bluetooth)
                            .setPositiveButton(R.string.pledge_btn_bluetooth_enable,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            showPermissionMsgDialog = false;
                                            Intent enableBtIntent = new Intent(
                                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                        }
                                    });

                    alertDialogBuilder.setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showPermissionMsgDialog = true;
                            lastBlueToothNotify = System.currentTimeMillis();
                            dialog.cancel();
                        }

                    });
                    permissionMsgAlertDialog = alertDialogBuilder.create();
                    permissionMsgAlertDialog.show();
                    // getButton returns the button only once the dialog has been shown, which is
                    // why the grey colour is applied after show().
                    permissionMsgAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(Color.GRAY);
                }
            } else {
                connectToService();
            }
        }
    }

    /**
     * Shared guard for the rationale, denial and Bluetooth dialogs. It is false while a system
     * request or an enable flow is pending and becomes true again after a grant or a successful
     * enable.
     */
    private boolean showPermissionMsgDialog = true;
    /**
     * The prompt shown most recently; each new prompt replaces it. onStop dismisses it.
     */
    private AlertDialog permissionMsgAlertDialog;

    /**
     * Returns true only when coarse location is already granted. Otherwise it asks for the
     * permission, showing the geofence rationale first when the system reports one is due. The
     * answer arrives later in onRequestPermissionsResult under
     * REQUEST_LOCATION_PERMISSION_GEOFENCE.
     */
    private boolean assertLocationPermissionGeofence() {
        boolean has_location_permission = true;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            has_location_permission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (showPermissionMsgDialog) {
                    permissionMsgAlertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_required_title)
                            .setMessage(R.string.geofence_location_permission_required_rationale)
                            .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showPermissionMsgDialog = false;
                                    ActivityCompat.requestPermissions(DashBoardActivity.this,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            REQUEST_LOCATION_PERMISSION_GEOFENCE);
                                }
                            })
                            .setCancelable(false)
                            .create();
                    permissionMsgAlertDialog.show();
                }
            } else {
                showPermissionMsgDialog = false;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION_GEOFENCE);
            }
        }
        return has_location_permission;
    }

    /**
     * Same flow as the geofence variant, but with the beacon rationale text and
     * REQUEST_LOCATION_PERMISSION_BEACON, so that a grant resumes initBeacon.
     */
    private boolean assertLocationPermissionBeacon() {
        boolean has_location_permission = true;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            has_location_permission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (showPermissionMsgDialog) {
                    permissionMsgAlertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_required_title)
                            .setMessage(R.string.beacon_location_permission_required_rationale)
                            .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showPermissionMsgDialog = false;
                                    ActivityCompat.requestPermissions(DashBoardActivity.this,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            REQUEST_LOCATION_PERMISSION_BEACON);
                                }
                            })
                            .setCancelable(false)
                            .create();
                    permissionMsgAlertDialog.show();
                }
            } else {
                showPermissionMsgDialog = false;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION_BEACON);
            }
        }
        return has_location_permission;
    }

    /**
     * Same flow again, with the general rationale text and REQUEST_LOCATION_PERMISSION, so that a
     * grant resumes checkLocationEnabled.
     */
    private boolean assertLocationPermission() {
        boolean has_location_permission = true;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            has_location_permission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (showPermissionMsgDialog) {
                    permissionMsgAlertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_required_title)
                            .setMessage(R.string.location_permission_required_rationale)
                            .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showPermissionMsgDialog = false;
                                    ActivityCompat.requestPermissions(DashBoardActivity.this,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            REQUEST_LOCATION_PERMISSION);
                                }
                            })
                            .setCancelable(false)
                            .create();
                    permissionMsgAlertDialog.show();
                }
            } else {
                showPermissionMsgDialog = false;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }
        }
        return has_location_permission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // A grant clears the guard and resumes the flow that asked. A denial stamps
        // lastBlueToothNotify for the hourly wait. When the system will no longer offer a
        // rationale after the denial, a dialog explains how to grant the permission in settings;
        // otherwise a short toast is shown.
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION_GEOFENCE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showPermissionMsgDialog = true;
                    if (CommonsDAO.hasFeature(41)) {
                        checkForGeofenceAndGPS();
                    }

                } else {
                    lastBlueToothNotify = System.currentTimeMillis();
                    if (showPermissionMsgDialog) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            permissionMsgAlertDialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(getString(R.string.geofence_location_permission_denied_message)
                                            + getString(R.string.permission_grant_howto_hint,
                                            getString(R.string.app_name)))
                                    .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // do nothing
                                        }
                                    })
                                    .setCancelable(false)
                                    .create();
                            permissionMsgAlertDialog.show();
                        } else {
                            Toast.makeText(this, R.string.geofence_location_permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            case REQUEST_LOCATION_PERMISSION_BEACON: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showPermissionMsgDialog = true;
                    if (CommonsDAO.hasFeature(40)) {
                        initBeacon();
                    }
                } else {
                    lastBlueToothNotify = System.currentTimeMillis();
                    if (showPermissionMsgDialog) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            permissionMsgAlertDialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(getString(R.string.beacon_location_permission_denied_message)
                                            + getString(R.string.permission_grant_howto_hint,
                                            getString(R.string.app_name)))
                                    .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // do nothing
                                        }
                                    })
                                    .setCancelable(false)
                                    .create();
                            permissionMsgAlertDialog.show();
                        } else {
                            Toast.makeText(this, R.string.beacon_location_permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            case REQUEST_LOCATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showPermissionMsgDialog = true;
                    checkLocationEnabled();

                } else {
                    lastBlueToothNotify = System.currentTimeMillis();
                    if (showPermissionMsgDialog) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            permissionMsgAlertDialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(getString(R.string.location_permission_denied_message)
                                            + getString(R.string.permission_grant_howto_hint,
                                            getString(R.string.app_name)))
                                    .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // do nothing
                                        }
                                    })
                                    .setCancelable(false)
                                    .create();
                            permissionMsgAlertDialog.show();
                        } else {
                            Toast.makeText(this, R.string.location_permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces the app-wide beacon map that rangingListener reads on each ranging round.
     */
    private void prepareMyBeaconList() {
        EventEdgeApplication.myBeaconList = BeaconDAO.getMyBeaconList();
    }

    /**
     * Checks whether the user has to be logged out forcibly.
     */
    private void checkForceLogout() {
        // Three checks in priority order. First, a force_logout date in the event settings,
        // skipped once no_force_logout has been saved by an earlier forced logout: if the event
        // clock is past that moment, the dialog shows. Second, the per-event force_logout flag.
        // Third, a deleted own profile. A date that fails to parse is only printed.
        String forceLogoutDate = EventSettings.getString("force_logout", EventEdgeApplication.EVENT_ID);

        if (!TextUtils.isEmpty(forceLogoutDate) && !SharedPreferenceUtil.getBoolean("no_force_logout", false)) {

            String eventTime = ScheduleDAO.getEventCurrentTime();
            try {
                Date dateNow = DateUtil.getDBDate(eventTime);
                Date logoutDate = DateUtil.getDBDate(forceLogoutDate);
                if (dateNow.after(logoutDate)) {
                    showForceLogoutMessage(R.string.force_logout_message_reset_app);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (EventPreferenceUtil.getBoolean("force_logout", eventId)) {
            showForceLogoutMessage(R.string.force_logout_message_reset_app);
        } else {
            if (EventEdgeApplication.PROFILE_ID != null && ProfileDAO.isMyProfileDeleted(EventEdgeApplication.PROFILE_ID)) {
                showForceLogoutMessage(R.string.force_logout_message_reset_profile);
            }
        }
    }

    /**
     * Shown only while the dashboard is in the foreground; otherwise nothing happens, and onResume
     * calls checkForceLogout again. The dialog's OK reaches onPositiveButtonClicked with
     * REQUEST_FORCE_LOGOUT.
     */
    private void showForceLogoutMessage(int resId) {
        if (isDashboardInForeground) {
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setTitle(EventDAO.getEventName(eventId)).setMessage(resId)
                    .setPositiveButtonText(R.string.alert_btn_ok).setRequestCode(REQUEST_FORCE_LOGOUT).setCancelable(false).show();
        }
    }

    /**
     * Wires the sync button, the pager with its indicator, and the profile clicks. It needs
     * pageControl and dashboardPager, which findViews sets.
     */
    private void setViews() {
        if (EventEdgeApplication.singleEvent) {
            findViewById(R.id.btnSwitchEvent).setVisibility(View.GONE);
        }
        btnSyncUpdate = (CustomImageButton) findViewById(R.id.btnSyncUpdate);
        progressBarSync = findViewById(R.id.progressBarSync);
        btnSyncUpdate.setOnClickListener(syncClickListener);
        pageControl.setFillColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        DashboardPagerAdapter dashboardAdapter = new DashboardPagerAdapter(this);
        dashboardPager.setAdapter(dashboardAdapter);
        pageControl.setViewPager(dashboardPager);
        pageControl.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int currentPage) {
                pagePos = currentPage;
                pageControl.setCurrentItem(currentPage);
                dashboardPager.setCurrentItem(currentPage, true);
                if (chatBoardBadge != null) {
                    if (unreadChatCount <= 0) {
                        chatBoardBadge.setVisibility(View.GONE);
                    } else {
                        chatBoardBadge.setText(String.valueOf(unreadChatCount));
                    }
                }
                if (messageBoardBadge != null) {
                    if (unreadMessageCount <= 0) {
                        messageBoardBadge.setVisibility(View.GONE);
                    } else {
                        messageBoardBadge.setText(String.valueOf(unreadMessageCount));
                    }
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Restores the page stored in pagePos. The indicator is hidden when all tiles fit on one
        // page.
        pageControl.setCurrentItem(pagePos);
        if (dashboardAdapter.getCount() == 1) {
            pageControl.setVisibility(View.INVISIBLE);
        }
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.weight = 1;
        dashboardPager.setCurrentItem(pagePos);

        txtProfile.setOnClickListener(profileClickListener);
        txtNotification.setOnClickListener(profileClickListener);
        setProfile();
    }

    // Click Listeners

    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The true tag marks a sync the user started; onSyncDone clears it when the sync
            // finishes.
            btnSyncUpdate.setTag(true);
            btnSyncUpdate.setVisibility(View.GONE);
            progressBarSync.setVisibility(View.VISIBLE);
            AnalyticsUtil.logEvent("Force Sync");
            FlurryAgent.logEvent("Force Sync");
            syncUpdatesTask = new SyncUpdates(DashBoardActivity.this, DashBoardActivity.this, false);
            EventEdgeApplication.threadPool.execute(syncUpdatesTask);
            DispatcherHelper.checkNow(DashBoardActivity.this);
        }
    };

    /**
     * Both the profile label and the notification count open the user's profile for
     * REQUEST_MY_PROFILE when logged in, or login for REQUEST_LOGIN when not.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i;
            if (isLoggedIn) {
                i = new Intent(DashBoardActivity.this, MainProfileActivity.class);
                startActivityForResult(i, REQUEST_MY_PROFILE);
            } else {
                i = LoginActivity.getIntent(DashBoardActivity.this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, eventId);
                startActivityForResult(i, REQUEST_LOGIN);
            }
        }
    };

    /**
     * Receiver to refresh the unread counts when chats are synced.
     */
    private BroadcastReceiver chatBroadcastReceiver = new BroadcastReceiver() {
        // Registered for SYNC_CHAT in onResume and unregistered in onPause. Each broadcast starts
        // a new StatusUpdateTask.
        @Override
        public void onReceive(Context context, Intent intent) {
            new StatusUpdateTask().execute();
        }
    };

    /**
     * Receiver to handle SyncUpdates events.
     */
    private BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new StatusUpdateTask().execute();
        }
    };

    /**
     * Hides the label for events without login or when profile_status is "3"; otherwise it shows
     * the nickname or a login prompt. This method never makes a hidden label visible again.
     */
    private void setProfile() {
        if (txtProfile != null) {
            String profileStatus = EventPreferenceUtil.getString("profile_status", eventId);
            if (EventEdgeApplication.eventLoginType != Constants.EventLoginType.NoLogin && !String.valueOf(3).equals(profileStatus)) {
                if (isLoggedIn) {
                    txtProfile.setText(ProfileDAO.getNickName(EventEdgeApplication.PROFILE_ID));
                } else {
                    txtProfile.setText(getString(R.string.lable_login));
                }
            } else {
                txtProfile.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the pager, indicator, background and profile views. It uses topBarColor, so it must
     * run after onCreate has read that colour.
     */
    private void findViews() {
        middleView = findViewById(R.id.layout);
        pageControl = (CirclePageIndicator) middleView.findViewById(R.id.pageControl);
        dashboardPager = (ViewPager) findViewById(R.id.dashboardpager);
        imgBackground = (ImageView) findViewById(R.id.img_background);
        txtProfile = (TextView) middleView.findViewById(R.id.txtProfile);
        TypedArray attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.ic_social_person});
        int resid = attribute.getResourceId(0, -1);
        attribute.recycle();
        if (topBarColor == 0) {
            txtProfile.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(ContextCompat.getDrawable(this, R.drawable.ic_social_person_black), Color.GRAY), null, null, null);
        } else {
            txtProfile.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(ContextCompat.getDrawable(this, R.drawable.ic_social_person), Color.GRAY), null, null, null);
        }
        txtNotification = (TextView) middleView.findViewById(R.id.txtNotification);

    }


    /**
     * Loads the default module icons from the current theme.
     */

    public void initIcons(Activity context) {
        moduleIcon = new SparseArray<>();
        TypedArray attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.agenda});
        int resid = attribute.getResourceId(0, -1);
        Drawable drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(1, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.speaker});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(4, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.city_guide});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(10, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.attendees});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(26, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.exhibitors});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(8, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.facebook});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(13, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.photos});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(15, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.flickrInstagrm});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(42, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.photos});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(16, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.materials});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(11, drawable);
        attribute.recycle();
        // Feature 23 reuses the materials resource id, which is still held in resid after the
        // attributes have been recycled.
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(23, drawable);

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.messages});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(9, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.messages});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(33, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.myschedule});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(2, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.rss});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(17, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.sponsors});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(3, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.surveys});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(12, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.twitter});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(14, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.venue});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(5, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.videos});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(6, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.gamification});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(25, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.about});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(18, drawable);
        attribute.recycle();
        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.about});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(24, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.profile});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(26, drawable);
        attribute.recycle();

        // Features 22, 27 and 21 reuse the profile resource id read just above, each getting its
        // own drawable instance.
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(22, drawable);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(27, drawable);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(21, drawable);

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.chat});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(28, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.photos});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(32, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.leaderboard});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(34, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.team});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(31, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.social_stream});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(39, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.travel});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(38, drawable);
        attribute.recycle();

        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.pod});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(44, drawable);
        attribute.recycle();
        attribute = context.getTheme().obtainStyledAttributes(new int[]{R.attr.group_chat});
        resid = attribute.getResourceId(0, -1);
        drawable = ContextCompat.getDrawable(this, resid);
        moduleIcon.put(46, drawable);
        attribute.recycle();
    }

    /**
     * Loads the background image from server.
     */
    private void loadBackground() {
        // Requests the dashboard background by URL. When the image is not yet cached, the
        // container holds no bitmap, so changeBackground shows the earlier bitmap or a plain
        // colour until backgroundImageListener delivers the download. An empty background setting
        // leaves the view as the layout defines it.
        if (!TextUtils.isEmpty(EventEdgeApplication.graphicsVO.getDashboardBg())) {
            ImageLoader.ImageContainer container = EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.homebgurl) +
                    EventEdgeApplication.graphicsVO.getDashboardBg(), backgroundImageListener, Bitmap.Config.ARGB_8888);
            if (container.getBitmap() == null) {
                changeBackground();
            }
        }
    }

    /**
     * Sets the dashboard background.
     */
    private void changeBackground() {
        // With a bitmap, it crossfades for 400 ms from whatever is showing, or sets the bitmap
        // directly when nothing is. Without a bitmap, it fills with the top gradient colour
        // adjusted by theme: on the light theme, anything below #787878 becomes #787878, for
        // example #202020; on the dark theme, anything above #DCDCDC becomes #646464. The
        // comparisons are on signed ARGB ints, which order opaque colours by their RGB value.
        try {
            if (bitmapBackLogo != null) {
                if (imgBackground.getDrawable() != null) {
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                            imgBackground.getDrawable(),
                            new BitmapDrawable(getResources(), bitmapBackLogo)});
                    // Below API 17 the transition drives the view through drawableCallback, which
                    // sets the drawable again on each invalidation, instead of being placed on the
                    // view first.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        td.setCallback(drawableCallback);
                    } else {
                        imgBackground.setImageDrawable(td);
                    }
                    td.startTransition(400);
                } else {
                    imgBackground.setImageBitmap(bitmapBackLogo);
                }
            } else {
                int backColor = EventEdgeApplication.graphicsVO.getTop_gradient_color();
                if (EventEdgeApplication.graphicsVO.getDashboardTheme() == 0) {
                    if (EventEdgeApplication.graphicsVO.getTop_gradient_color() < Color.parseColor("#787878")) {
                        backColor = Color.parseColor("#787878");
                    }
                } else {
                    if (EventEdgeApplication.graphicsVO.getTop_gradient_color() > Color.parseColor("#DCDCDC")) {
                        backColor = Color.parseColor("#646464");
                    }
                }
                ColorDrawable colorDrawable = new ColorDrawable(backColor);
                imgBackground.setImageDrawable(colorDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a TransitionDrawable animate the background before API 17. Frame scheduling goes
     * through handler, so after onDestroy nulls it, pending frames are neither posted nor removed.
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            imgBackground.setImageDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            if (handler != null) {
                handler.postAtTime(what, when);
            }
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            if (handler != null) {
                handler.removeCallbacks(what);
            }
        }
    };

    /**
     * Download errors are ignored, leaving the colour or earlier bitmap in place. A delivered
     * bitmap is scaled and cropped to the full display size, cached statically for reloads, and
     * faded in.
     */
    private ImageLoader.ImageListener backgroundImageListener = new ImageLoader.ImageListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
            if (imageContainer.getBitmap() != null) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                bitmapBackLogo = ScalingUtilities.createScaledBitmap(imageContainer.getBitmap(), displaymetrics.widthPixels, displaymetrics.heightPixels, ScalingUtilities.ScalingLogic.CROP);
                changeBackground();
            }
        }
    };

    /**
     * Builds one page of up to nine tiles per pager position from the static iconList and attaches
     * clickListener to each tile. Badge views for features 9 and 28 are captured as their tiles
     * are built.
     */
    private class DashboardPagerAdapter extends PagerAdapter implements IconPagerAdapter {
        private final Context mContext;
        // pagination in dashboard, 9 icons per page
        private StringBuffer imageUrl;
        int colorGray;

        /**
         * The page count rounds up to whole pages of nine: 10 icons give (9/9)+1 = 2 pages, 9 give
         * 1, and 0 give (-1/9, truncated to 0)+1 = 1. With iconList null, both counts keep their
         * earlier values.
         */
        DashboardPagerAdapter(Context context) {
            if (iconList != null) {
                totalIconCount = iconList.size();
                pageCount = ((totalIconCount - 1) / 9) + 1;
            }
            // Base URL plus the module icon path; each tile appends its own icon file name to a
            // copy of it.
            imageUrl = new StringBuffer(UrlUtil.EE_BASE_URL).append(getString(R.string.module_icon_url));
            colorGray = ContextCompat.getColor(context, R.color.dashboard_icon_down_color);
            mContext = context;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Inflates nine tiles in row-major order. The slot index is position*9 + j*3 + k - 1;
            // for example page 1, row 2, column 3 gives 9+6+3-1 = 17. Slots at or beyond
            // totalIconCount are made invisible but still take up space, which keeps the grid
            // aligned.
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View dashgrid = inflater.inflate(R.layout.dashgrid, collection, false);
            TableRow tableRow[] = new TableRow[3];
            tableRow[0] = (TableRow) dashgrid.findViewById(R.id.tableRow1);
            tableRow[1] = (TableRow) dashgrid.findViewById(R.id.tableRow2);
            tableRow[2] = (TableRow) dashgrid.findViewById(R.id.tableRow3);
            for (int j = 0; j <= 2; j++) {
                for (int k = 1; k < 4; k++) {
                    int index = (position * 9 + j * 3 + k) - 1;
                    dashgrid.setTag(index);
                    TableRow.LayoutParams params = new TableRow.LayoutParams();
                    params.weight = 1;
                    View view = inflater.inflate(R.layout.dashboardgriditem, null);
                    view.setLayoutParams(params);
                    final ImageView moduleimg = (ImageView) view.findViewById(R.id.moduleimg);
                    TextView modulenametxt = (TextView) view.findViewById(R.id.modulenametxt);
                    ViewGroup dashgridLayout = (ViewGroup) view.findViewById(R.id.dashgridLayout);

                    if (index < totalIconCount) {
                        final ModuleVO moduleVO = iconList.get(index);
                        strFeatureID = moduleVO.getFk_feature_id() + "";
                        view.setTag(strFeatureID);

                        StringBuilder img = new StringBuilder(imageUrl.toString()).append(moduleVO.getIcon());
                        // An empty icon name skips the download and uses the default icon, and a
                        // failed download falls back to it too. The URL is kept under
                        // R.id.moduleimg; the default path stores an empty string there instead.
                        if (!TextUtils.isEmpty(moduleVO.getIcon())) {

                            EventEdgeApplication.mImageLoader.get(img.toString(), new ImageLoader.ImageListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    setDefaultMenuIcons(moduleimg, moduleVO, colorGray);
                                }

                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                    Drawable d = new BitmapDrawable(getApplicationContext().getResources(), response.getBitmap());
                                    moduleimg.setImageDrawable(new PressedEffectStateListDrawable(d, colorGray));
                                }
                            }, 0, 0, Bitmap.Config.ARGB_8888);

                            moduleimg.setTag(R.id.moduleimg, img.toString());
                        } else {
                            setDefaultMenuIcons(moduleimg, moduleVO, colorGray);
                        }
                        // The tile's badge view is remembered for StatusUpdateTask. A count of -1
                        // hides it, a positive count shows it, and 0 leaves it as inflated.
                        if (moduleVO.getFk_feature_id() == 9) {
                            messageBoardBadge = (TextView) view.findViewById(R.id.textUpdateCountBadge);
                            if (unreadMessageCount == -1) {
                                messageBoardBadge.setVisibility(View.GONE);
                            } else if (unreadMessageCount > 0) {
                                messageBoardBadge.setText(String.valueOf(unreadMessageCount));
                                messageBoardBadge.setVisibility(View.VISIBLE);
                            }
                        } else if (moduleVO.getFk_feature_id() == 28) {
                            chatBoardBadge = (TextView) view.findViewById(R.id.textUpdateCountBadge);
                            if (unreadChatCount == -1) {
                                chatBoardBadge.setVisibility(View.GONE);
                            } else if (unreadChatCount > 0) {
                                chatBoardBadge.setText(String.valueOf(unreadChatCount));
                                chatBoardBadge.setVisibility(View.VISIBLE);
                            }
                        }

                        String menuName;
                        // The listing menu title wins over the menu name when it is non-empty, and
                        // the chosen name is shown in upper case.
                        if (moduleVO.getListing_menu_title() != null && moduleVO.getListing_menu_title().length() > 0) {
                            menuName = moduleVO.getListing_menu_title();
                        } else {
                            menuName = moduleVO.getMenu_name();
                        }
                        modulenametxt.setText(menuName.toUpperCase());
                    } else {
                        moduleimg.setImageBitmap(null);
                        modulenametxt.setText("");
                        view.setVisibility(View.INVISIBLE);
                    }
                    // The feature id is also set as the image's plain tag. Every tile layout
                    // shares the single clickListener.
                    moduleimg.setTag(strFeatureID);
                    dashgridLayout.setOnClickListener(clickListener);

                    tableRow[j].addView(view);
                }
            }
            // The page is added at index 0 and returned as its own key. isViewFromObject compares
            // by identity, and destroyItem removes that same view.
            collection.addView(dashgrid, 0);
            return dashgrid;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {
        }

        @Override
        public int getIconResId(int index) {
            return 0;
        }
    }

    @Override
    protected void onResume() {
        // A pending deferred reload is posted so it runs after onResume returns.
        // isDashboardInForeground then stays false, which skips the force-logout check and makes a
        // sync arriving meanwhile defer its reload again. The receivers registered here are
        // unregistered in onPause. Counts are refreshed on every resume.
        super.onResume();

        if (reloadLater) {
            reloadLater = false;
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        } else {
            isDashboardInForeground = true;
            checkForceLogout();
        }
        if (beaconBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(beaconBroadcastReceiver, BeaconBroadcastReceiver.intentFilter);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(chatBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.SyncUpdates"));

        new StatusUpdateTask().execute();

        // The chat sync service starts only when chat is enabled, a profile exists, and
        // chat_conversations still holds the empty-date marker, meaning it has never been synced.
        if (CommonsDAO.hasFeature(28) && EventEdgeApplication.PROFILE_ID != null && CommonsDAO.getModified("chat_conversations").equals(Constants.EMPTY_DATE_STR)) {
            startService(new Intent(this, SyncChatService.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBroadcastReceiver);
        if (beaconBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconBroadcastReceiver);
        }
        isDashboardInForeground = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back at the task root flags a real exit before finishing, so onDestroy ends the
        // analytics session. Every path still returns the result of the superclass call.
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot()) {
            isExitingFromApp = true;
            finish();
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The listener is wired only once, guarded by the null check. In debug builds a long press on
     * the search button also emails the database.
     */
    private void invokeUniversalSearch() {
        if (btnUniversalSearch == null) {
            btnUniversalSearch = (CustomImageButton) findViewById(R.id.btnUniversalSearch);
            btnUniversalSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DashBoardActivity.this, UniversalSearchActivity.class);
                    startActivity(intent);
                }
            });
            if (EventEdgeApplication.isInDebug) {
                btnUniversalSearch.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            writeToSD();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Wired only once, like the search button. The event list is told it was opened from the
     * dashboard.
     */
    private void invokeSwitchEvent() {
        if (btnSwitchEvent == null) {
            btnSwitchEvent = (CustomImageButton) findViewById(R.id.btnSwitchEvent);
            btnSwitchEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DashBoardActivity.this, EventListActivity.class);
                    intent.putExtra("from_dashboard", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Copies the app database file into the external storage root under the same name, then offers
     * that file through a share chooser. Nothing happens when the storage cannot be written. The
     * share step runs whenever a file of that name exists there, including one left by an earlier
     * run.
     */
    private void writeToSD() throws IOException {
        File sd = Environment.getExternalStorageDirectory();
        if (sd.canWrite()) {
            String backupDBPath = getString(R.string.dbname);
            File currentDB = getApplicationContext().getDatabasePath(getString(R.string.dbname));
            File backupDB = new File(sd, backupDBPath);
            if (currentDB.exists()) {
                FileChannel src = new FileInputStream(currentDB).getChannel();
                try {
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    try {
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        dst.close();
                    }
                } finally {
                    src.close();
                }
            }
            File d = Environment.getExternalStorageDirectory();
            File fileDir = new File(d, backupDBPath);
            if (fileDir.exists()) {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileDir));
                startActivity(Intent.createChooser(email, "Email: Text File"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (EventEdgeApplication.isInDebug) {
            menu.add("Email Database");
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any menu selection runs writeToSD. The debug menu item is added in onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            writeToSD();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A successful login restarts the dashboard flagged both as a new login, which starts a sync,
     * and as a reload, which suppresses the animation. REQUEST_MY_PROFILE refreshes the label,
     * then falls through to the chat case, so an OK result also hides the chat badge. Bluetooth
     * enable: OK clears the dialog guard, while a refusal starts the hourly wait.
     */
    @Override
    protected void onActivityResult(int requstCode, int responseCode, Intent data) {
        super.onActivityResult(requstCode, responseCode, data);

        switch (requstCode) {
            case REQUEST_LOGIN:
                if (responseCode == RESULT_OK) {
                    Intent intent = new Intent(this, DashBoardActivity.class);
                    intent.putExtra(ARG_NEW_LOGIN, true);
                    intent.putExtra(ARG_FLAG_RELOAD, true);
                    startActivity(intent);
                    finish();
                }
                break;
            case REQUEST_MY_PROFILE:
                setProfile();
            case REQUEST_CHAT_DETAIL:
                if (responseCode == RESULT_OK) {
                    if (chatBoardBadge != null) {
                        chatBoardBadge.setVisibility(View.GONE);
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                if (responseCode == Activity.RESULT_OK) {
                    showPermissionMsgDialog = true;
                } else {
                    lastBlueToothNotify = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a declined Bluetooth request starts the hourly wait; cancelling other dialogs has no
     * effect here.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {
        if (requestCode == REQUEST_ENABLE_BT) {
            lastBlueToothNotify = System.currentTimeMillis();
        }
    }

    /**
     * REQUEST_ENABLE_BT opens the system enable screen. Any other code up to 10000, including
     * REQUEST_FORCE_LOGOUT (110), logs out, saves no_force_logout so the date check is skipped
     * later, and restarts the dashboard with CLEAR_TOP. For login-required events or single-event
     * apps, KEY_LOGOUT makes the new instance go straight to the splash screen.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == REQUEST_ENABLE_BT) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else if (requestCode <= 10000) {
            Constants.EventLoginType loginType = EventDAO.getEventLoginType(EventEdgeApplication.EVENT_ID);
            CommonsDAO.logout(this, eventId, loginType);
            SharedPreferenceUtil.putValue("no_force_logout", true);
            SharedPreferenceUtil.save();
            Intent i = new Intent(this, DashBoardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (loginType == Constants.EventLoginType.LoginRequired || EventEdgeApplication.singleEvent) {
                i.putExtra(KEY_LOGOUT, true);
            }
            startActivity(i);
        }
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    protected void onStop() {
        // Dismisses the current prompt so it is not left over a stopped activity; onStart may show
        // a new one when the user returns.
        super.onStop();
        if (permissionMsgAlertDialog != null) {
            permissionMsgAlertDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        initPermissions();

    }

    /**
     * Runs on every onStart; feature 41 is geofencing and 40 is beacons. With both enabled, the
     * combined location flow runs; with one, its own flow. Prompts appear only when BT_CHECK_DELAY
     * has passed since the last decline: 30 minutes after a decline there is no prompt, 60 minutes
     * after there is. Inside that window, the beacon service is connected quietly only if
     * permission, location services and Bluetooth are all already on.
     */
    private void initPermissions() {
        if ((CommonsDAO.hasFeature(41) && CommonsDAO.hasFeature(40))) {
            if (System.currentTimeMillis() - lastBlueToothNotify >= BT_CHECK_DELAY) {
                if (assertLocationPermission()) {
                    checkLocationEnabled();
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && NetworkUtil.isLocationServiceEnabled(this) && EventEdgeApplication.beaconManager.isBluetoothEnabled()) {
                    connectToService();
                }
            }
        } else {
            if (CommonsDAO.hasFeature(41)) {
                checkForGeofenceAndGPS();
            }

            if (CommonsDAO.hasFeature(40)) {
                if (System.currentTimeMillis() - lastBlueToothNotify >= BT_CHECK_DELAY) {
                    // The beacon flow prompts only on devices that report Bluetooth support.
                    if (EventEdgeApplication.beaconManager.hasBluetooth()) {
                        if (assertLocationPermissionBeacon()) {
                            initBeacon();
                        }
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && NetworkUtil.isLocationServiceEnabled(this) && EventEdgeApplication.beaconManager.isBluetoothEnabled()) {
                        connectToService();
                    }
                }
            }
        }
    }

    /**
     * Checks in order: location services, then Bluetooth, then connects. Each missing piece shows
     * one dialog and stops there, and the next onStart starts the chain again.
     */
    private void initBeacon() {
        if (!NetworkUtil.isLocationServiceEnabled(this)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.beacon_location_enable_required)
                    .setCancelable(false).setPositiveButton(R.string.alert_enable_now,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent callGPSSettingIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(callGPSSettingIntent);
                        }
                    });
            alertDialogBuilder.setNegativeButton(R.string.alert_btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            lastBlueToothNotify = System.currentTimeMillis();
                            dialog.cancel();
                        }
                    });
            permissionMsgAlertDialog = alertDialogBuilder.create();
            permissionMsgAlertDialog.show();
        } else if (!EventEdgeApplication.beaconManager.isBluetoothEnabled()) {
            if (showPermissionMsgDialog) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle(R.string.pledge_turn_on_bluetooth_title)
                        .setMessage(R.string.pledge_turn_on_bluetooth)
                        .setPositiveButton(R.string.pledge_btn_bluetooth_enable,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showPermissionMsgDialog = false;
                                        Intent enableBtIntent = new Intent(
                                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                    }
                                });

                alertDialogBuilder.setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        lastBlueToothNotify = System.currentTimeMillis();
                        dialog.cancel();
                    }

                });
                permissionMsgAlertDialog = alertDialogBuilder.create();
                permissionMsgAlertDialog.show();
                permissionMsgAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(Color.GRAY);
            }
        } else {
            connectToService();
        }
    }

    private void connectToService() {
        // beaconConnected is app-wide, so only the first dashboard to get here connects. Later
        // dashboards replace the registered rangingListener with their own.
        if (EventEdgeApplication.beaconConnected) {
            EventEdgeApplication.beaconManager.setRangingListener(rangingListener);
        } else {
            // Connecting is asynchronous. Ranging and monitoring of the region start only in
            // onServiceReady; a RemoteException there shows a toast and is logged.
            EventEdgeApplication.beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {
                    EventEdgeApplication.beaconConnected = true;
                    try {
                        EventEdgeApplication.beaconManager.setRangingListener(rangingListener);
                        EventEdgeApplication.beaconManager.startRanging(ALL_ESTIMOTE_BEACONS_REGION);
                        EventEdgeApplication.beaconManager.startMonitoring(ALL_ESTIMOTE_BEACONS_REGION);
                    } catch (RemoteException e) {
                        CommonUtil.showToast(DashBoardActivity.this, getString(R.string.beacon_range));
                        Log.e("", "Cannot start ranging");
                    }
                }
            });
        }
    }


    /**
     * A beacon major left in preferences is consumed once: it is removed and saved before being
     * rebroadcast, so a later dashboard does not replay it. The broadcast is posted, so it goes
     * out after onCreate returns rather than from inside it.
     */
    public void handleBeaconIntent() {
        if (SharedPreferenceUtil.contains("extra_beacon_major")) {

            final int major = SharedPreferenceUtil.getInt("extra_beacon_major", 0);
            SharedPreferenceUtil.remove("extra_beacon_major");
            SharedPreferenceUtil.save();
            handler2.post(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent("com.ralnevel.android.eventedge.BEACON");
                    intent.putExtra("extra_beacon_major", major);
                    LocalBroadcastManager.getInstance(DashBoardActivity.this).sendBroadcast(intent);

                }
            });

        }
    }

    /**
     * The bottom bar fragment is looked up by tag first, so a recreated activity reuses the
     * fragment the manager restored instead of adding a second one.
     */
    private void setHappeningView() {
        FragmentManager fm = getSupportFragmentManager();
        BottomBarFragment fragment = (BottomBarFragment) fm.findFragmentByTag(BottomBarFragment.TAG);

        if (fragment == null) {
            fragment = new BottomBarFragment();
            fm.beginTransaction().replace(R.id.bottomLinearlayout, fragment, BottomBarFragment.TAG).commit();
        }
    }


    /**
     * Reads the three unread counts from the database in doInBackground and applies them to the
     * views in onPostExecute on the main thread. A new task runs on each resume and on each chat
     * or sync broadcast.
     */
    private class StatusUpdateTask extends AsyncTask<Void, Void, Void> {
        private int msgUpdate;
        private int chatUpdate;
        private int profileUpdate;

        @Override
        protected Void doInBackground(Void... params) {
            chatUpdate = ChatDAO.getUnreadCount();
            msgUpdate = MsgBoardDAO.getUnreadCount(EventEdgeApplication.EVENT_ID);
            profileUpdate = NotificationDAO.getNotificationCount();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updateChatStatus(chatUpdate);
            updateMessageStatus(msgUpdate);
            updateProfileStatus(profileUpdate);
        }

        /**
         * The notification count is shown when positive and hidden otherwise. The scale-up
         * animation plays only when the displayed number changes.
         */
        private void updateProfileStatus(int result) {

            if (result > 0) {
                txtNotification.setVisibility(View.VISIBLE);
                String oldCount = txtNotification.getText().toString();
                txtNotification.setText(String.valueOf(result));
                if (!oldCount.equals(String.valueOf(result))) {
                    Animation animation = AnimationUtils.loadAnimation(DashBoardActivity.this, R.anim.scale_up);
                    animation.setDuration(350);
                    txtNotification.startAnimation(animation);
                }
            } else {
                txtNotification.setVisibility(View.GONE);
            }
        }

        /**
         * A count of -1, set by a notification redirect, is consumed: it becomes 0 and the badge
         * is hidden whatever the result. Otherwise the result is capped at 99, so 150 shows as 99,
         * and the badge animates only when its text changes. Without a badge view, the count is
         * still stored for when the tile is built.
         */
        private void updateMessageStatus(int result) {
            if (messageBoardBadge != null) {
                if (unreadMessageCount == -1) {
                    unreadMessageCount = 0;
                    messageBoardBadge.setVisibility(View.GONE);
                } else {
                    if (result > 99) {
                        result = 99;
                    }
                    unreadMessageCount = result;
                    if (result > 0) {
                        messageBoardBadge.setVisibility(View.VISIBLE);
                        if (!messageBoardBadge.getText().equals(String.valueOf(result))) {
                            messageBoardBadge.setText(String.valueOf(result));
                            Animation animation = AnimationUtils.loadAnimation(DashBoardActivity.this, R.anim.scale_up);
                            animation.setDuration(350);
                            messageBoardBadge.startAnimation(animation);
                        }
                    } else {
                        messageBoardBadge.setVisibility(View.GONE);
                    }
                }
            } else {
                if (unreadMessageCount == -1) {
                    unreadMessageCount = 0;
                } else {
                    unreadMessageCount = result;
                }
            }
        }

        /**
         * Same rules as the message badge, applied to the chat count and chatBoardBadge.
         */
        private void updateChatStatus(int result) {
            if (chatBoardBadge != null) {
                if (unreadChatCount == -1) {
                    unreadChatCount = 0;
                    chatBoardBadge.setVisibility(View.GONE);
                } else {
                    if (result > 99) {
                        result = 99;
                    }
                    unreadChatCount = result;
                    if (result > 0) {
                        chatBoardBadge.setVisibility(View.VISIBLE);
                        if (!chatBoardBadge.getText().equals(String.valueOf(result))) {
                            chatBoardBadge.setText(String.valueOf(result));
                            Animation animation = AnimationUtils.loadAnimation(DashBoardActivity.this, R.anim.scale_up);
                            animation.setDuration(350);
                            chatBoardBadge.startAnimation(animation);
                        }
                    } else {
                        chatBoardBadge.setVisibility(View.GONE);
                    }
                }
            } else {
                if (unreadChatCount == -1) {
                    unreadChatCount = 0;
                } else {
                    unreadChatCount = result;
                }
            }
        }
    }


    /**
     * Clears the image's remote-URL tag, then uses the cached default for the exact feature id.
     * Extra module ids such as 11002 have no cache entry, so they get the themed icon of their
     * base feature through checkExtraModule. Any other unknown id gets the about icon.
     */
    private void setDefaultMenuIcons(ImageView moduleimg, ModuleVO moduleVO, int colorGray) {
        moduleimg.setTag(R.id.moduleimg, "");
        if (moduleIcon != null && moduleVO.getFk_feature_id() > 0 && moduleIcon.get(moduleVO.getFk_feature_id()) != null) {
            moduleimg.setImageDrawable(new PressedEffectStateListDrawable(moduleIcon.get(moduleVO.getFk_feature_id()), colorGray));
        } else {
            TypedArray attribute;

            if (moduleVO.getFk_feature_id() == 11 || checkExtraModule(moduleVO.getFk_feature_id(), 11)) {
                attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.materials});
            } else if (moduleVO.getFk_feature_id() == 4 || checkExtraModule(moduleVO.getFk_feature_id(), 4)) {
                attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.speaker});
            } else if (moduleVO.getFk_feature_id() == 3 || checkExtraModule(moduleVO.getFk_feature_id(), 3)) {
                attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.sponsors});
            } else if (moduleVO.getFk_feature_id() == 6 || checkExtraModule(moduleVO.getFk_feature_id(), 6)) {
                attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.videos});
            } else if (moduleVO.getFk_feature_id() == 8 || checkExtraModule(moduleVO.getFk_feature_id(), 8)) {
                attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.exhibitors});
            } else if (moduleVO.getFk_feature_id() == 12 || checkExtraModule(moduleVO.getFk_feature_id(), 12)) {
                attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.surveys});
            } else {
                attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.about});
            }
            int resid = attribute.getResourceId(0, -1);
            attribute.recycle();
            Drawable drawable = ContextCompat.getDrawable(this, resid);
            moduleimg.setImageDrawable(new PressedEffectStateListDrawable(drawable, colorGray));
        }
    }
}
