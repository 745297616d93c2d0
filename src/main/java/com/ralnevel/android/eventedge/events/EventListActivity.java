/*
 * Shows the user's events in tabs and decides, once an event is chosen or fixed by single-event
 * mode, which screen comes next: device registration, login, profile, sync or the dashboard. In
 * list mode onCreate builds the tab pager and starts FetchEvents, which stores the server's event
 * list and rebuilds the pager after a successful fetch. openEvent splits by app login type into
 * handlePreEvent or handlePostEvent; these read per-event preferences (device key, profile id,
 * profile status) and end in RegisterDeviceTask, LoginActivity, moveToProfile or deviceRegistered.
 * Results from the profile and login screens return through onActivityResult and re-enter the same
 * path. Dialogs that would appear while paused are kept in registeredEvent and noNetworkEvent and
 * shown by onResume, which also registers the logout receiver that onPause removes.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.eventedge.world_food2017.LoginActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomSearchView;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back button and the refresh button only; onClick switches on
 * their view ids.
 */
public class EventListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Extra indicating that this activity was opened from the dashboard
     */
    public static final String IS_FROM_DASHBOARD = "from_dashboard";
    /**
     * Local broadcast action handled by logoutBroadcastReceiver, which is registered only between
     * onResume and onPause, so a logout broadcast sent while this screen is paused is not received
     * here.
     */
    public static final String LOGOUT_BROADCAST_ACTION = "com.ralnevel.android.eventedge.events.LOGOUT";

    /**
     * Request codes matched in onActivityResult: a profile result leads to deviceRegistered, and a
     * login result starts a new RegisterDeviceTask.
     */
    private static final int REQUEST_PROFILE = 100;
    private static final int REQUEST_LOGIN = 101;

    /**
     * Static colour read in onCreate for the tab underline, tab indicator, top bar and status bar;
     * it is not assigned in this class, and if nothing sets it, it stays 0.
     */
    public static int appColor;

    private MyPagerAdapter adapter;
    private CustomImageButton leftActionBackBtn;
    private CustomImageButton rightActionBtn;
    private View topProgressBar;
    private ViewPager pager;

    /**
     * paused is true from onPause until onResume and makes dialog-showing steps store their event
     * id instead of showing; fromDashboard comes from the IS_FROM_DASHBOARD extra and picks the
     * animations and back button visibility.
     */
    private boolean paused, fromDashboard;
    /**
     * Event ids waiting for onResume: registeredEvent opens SyncEventFragment and noNetworkEvent
     * shows the no-network dialog; each is set back to null once handled.
     */
    private String registeredEvent;
    private String noNetworkEvent;
    /**
     * Set just before launching login so the next onPause skips its slide transition; onPause
     * resets it to false every time.
     */
    public boolean noAnimation;
    /**
     * Holds only the most recently started fetch, which is the one onDestroy cancels.
     */
    private FetchEvents fetchEvents;
    private RegisterDeviceTask registerTask;
    /**
     * On logout, clears each event's login state via CommonsDAO and returns to the dashboard with
     * a "key_logout" extra; CLEAR_TOP removes activities above an existing dashboard instance, and
     * this activity then finishes.
     */
    private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // clear the logged-in/logged-out status of the user for each event
            CommonsDAO.logoutFromEventList(EventListActivity.this);
            Intent intent1 = new Intent(EventListActivity.this, DashBoardActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent1.putExtra("key_logout", true);
            startActivity(intent1);
            finish();
        }
    };

    /**
     * Static so any activity can route to the dashboard: switchEvent and setUpResource run before
     * DashBoardActivity starts with the splash-screen extra, and the calling activity is finished.
     */
    public static void goToDashborad(Activity activity) {
        DashBoardActivity.switchEvent();

        AppUtil.setUpResource(activity);
        Intent intent = new Intent(activity, DashBoardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ARG_FROM_SPASH_SCREEN", true);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // fromDashboard must be read before overridePendingTransition, because getEnterAnimation
        // and getExitAnimation depend on it.
        Bundle bundles = getIntent().getExtras();
        if (null != bundles) {
            fromDashboard = bundles.getBoolean(IS_FROM_DASHBOARD, false);
        }
        overridePendingTransition(getEnterAnimation(), getExitAnimation());
        super.onCreate(savedInstanceState);
        setTheme(com.edmodo.cropper.R.style.AppBaseTheme);
        setContentView(R.layout.event_list_main);

        // Registers the push id callback in both single-event and list mode.
        getUserIdsForPush();

        // Single-event mode skips the list: it shows the splash image and routes EVENT_ID through
        // the same handlers openEvent uses, so pager, adapter, the action buttons and
        // topProgressBar stay unset in this mode.
        if (EventEdgeApplication.singleEvent) {
            findViewById(R.id.splashImage).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(EventListActivity.this,
                        R.color.primary_dark));
            }
            //FIXME to check if want to show progress here too?
            if (Constants.AppLoginType.Post == EventEdgeApplication.appLoginType) {
                handlePostEvent(EventEdgeApplication.EVENT_ID);
            } else {
                handlePreEvent(EventEdgeApplication.EVENT_ID);
            }
        } else {
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            pager = (ViewPager) findViewById(R.id.pager);
            adapter = new MyPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);
            tabs.setViewPager(pager);

            pager.setPageMargin(0);
            tabs.setUnderlineColor(appColor);
            tabs.setIndicatorColor(appColor);

            // Only page selection matters here; saving the index lets the next launch reopen the
            // same tab.
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // saving current tab
                    SharedPreferenceUtil.putValue("event_last_tab", position);
                    SharedPreferenceUtil.save();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Restores the saved tab, default 0 (upcoming); ViewPager clamps an index past the tab
            // count, so a saved 2 with only two tabs opens tab 1.
            pager.setCurrentItem(SharedPreferenceUtil.getInt("event_last_tab", 0));
            // Depending upon the argument passed from dashboard, show back button or not

            leftActionBackBtn = (CustomImageButton) findViewById(R.id.img_back);
            rightActionBtn = (CustomImageButton) findViewById(R.id.btnRightAction);
            rightActionBtn.setOnClickListener(this);
            topProgressBar = findViewById(R.id.topProgressBar);
            CustomSearchView searchView = (CustomSearchView) findViewById(R.id.customSearchView);
            // The search view is used here without its sort control.
            searchView.setSortEnable(false);

            // Needs leftActionBackBtn, so it must follow the findViewById above.
            setListeners();

            findViewById(R.id.toplayout).setBackgroundColor(appColor);
            GraphicsUtil.setStatusBarColor(this, appColor);
            // Initial fetch; the refresh button starts a new task of the same type.
            fetchEvents = new FetchEvents();
            fetchEvents.execute();
        }
    }

    /**
     * The back button appears only when opened from the dashboard, and its click just finishes
     * this activity.
     */
    private void setListeners() {
        if (fromDashboard) {
            leftActionBackBtn.setVisibility(View.VISIBLE);
            leftActionBackBtn.setOnClickListener(this);
        } else {
            leftActionBackBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Slide animations when opened from the dashboard, dashboard in/out otherwise; both are read
     * in onCreate before super.onCreate.
     */
    protected int getEnterAnimation() {
        return fromDashboard ? R.anim.slide_in_left : R.anim.dashboard_in;
    }

    protected int getExitAnimation() {
        return fromDashboard ? R.anim.slide_out_right : R.anim.dashboard_out;
    }

    /**
     * cancel(true) makes AsyncTask skip onPostExecute, so the pager is not reloaded after destroy;
     * only the last started fetch is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != fetchEvents) {
            fetchEvents.cancel(true);
        }
    }

    /**
     * Replaces the adapter so every tab fragment is built anew after the event data changed, then
     * restores the current tab index without a scroll animation.
     */
    public void reload() {
        int pos = pager.getCurrentItem();
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(pos, false);
    }

    @Override
    public void onClick(View v) {
        // Back finishes the activity; refresh starts another fetch of the event list.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.btnRightAction:
                // refresh list here
                fetchEvents = new FetchEvents();
                fetchEvents.execute();
                break;
        }
    }

    /**
     * Maps each visible tab position to a tab kind through tabPosition, which always has the same
     * length as titles. Single-event mode shows only upcoming; Pre login shows upcoming, past and
     * profile; every other login type shows upcoming and past, so in Post mode position 1 maps to
     * TAB_PAST_EVENTS.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private static final int TAB_UPCOMING_EVENTS = 0;
        private static final int TAB_PAST_EVENTS = 1;
        private static final int TAB_MY_ACCOUNT = 2;
        /**
         * Parallel arrays filled in the constructor: titles holds string resource ids, tabPosition
         * the tab kind at the same index.
         */
        private int[] titles = null;
        private int[] tabPosition = null;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
            if (EventEdgeApplication.singleEvent) {
                this.titles = new int[]{R.string.events_tab_upcoming};
                this.tabPosition = new int[]{TAB_UPCOMING_EVENTS};
            } else if (Constants.AppLoginType.Pre == EventEdgeApplication.appLoginType) {
                this.titles = new int[]{R.string.events_tab_upcoming, R.string.events_tab_past, R.string.events_tab_my_profile};
                this.tabPosition = new int[]{TAB_UPCOMING_EVENTS, TAB_PAST_EVENTS, TAB_MY_ACCOUNT};
            } else {
                this.titles = new int[]{R.string.events_tab_upcoming, R.string.events_tab_past};
                this.tabPosition = new int[]{TAB_UPCOMING_EVENTS, TAB_PAST_EVENTS};
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must be below getCount, since it indexes titles directly.
            return getString(titles[position]);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Upcoming and past share EventListFragment and differ only in the EventTime argument;
            // the account tab has no arguments. Every value put in tabPosition matches a case, so
            // the null start value is never returned.
            Fragment fragment = null;
            switch (tabPosition[position]) {
                case TAB_UPCOMING_EVENTS:
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(EventListFragment.ARG_EVENT_TIME, EventListFragment.EventTime.Upcoming);
                    fragment = EventListFragment.newInstance();
                    fragment.setArguments(bundle);
                    break;

                case TAB_PAST_EVENTS:
                    bundle = new Bundle();
                    bundle.putSerializable(EventListFragment.ARG_EVENT_TIME, EventListFragment.EventTime.Past);
                    fragment = EventListFragment.newInstance();
                    fragment.setArguments(bundle);
                    break;

                case TAB_MY_ACCOUNT:
                    fragment = new MyEventProfileFragment();
                    break;
            }
            return fragment;
        }
    }

    /**
     * Fetches events off the main thread; the refresh button is hidden and the progress bar shown
     * until onPostExecute, and a result of -1 means the RPC call threw.
     */
    private class FetchEvents extends AsyncTask<String, Void, Integer> {
        /**
         * Set in doInBackground and read in onPostExecute to decide whether to reload the pager.
         */
        boolean change = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            topProgressBar.setVisibility(View.VISIBLE);
            rightActionBtn.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(String... params) {

            int status;
            JSONObject resultJson;

            try {
                resultJson = AccountsAPI.getEvents();

                // optInt gives 0 when "code" is missing, which fails the 200 check and is returned
                // as the status.
                status = resultJson.optInt("code");

                // Data is stored only for a 200 with a non-empty body; change becomes true in
                // either access branch below, so any such response reloads the pager even when no
                // events were inserted.
                if (status == 200 && resultJson.length() > 0) {

                    JSONArray eventArray = resultJson.optJSONArray("event_master");
                    if (null != eventArray && eventArray.length() > 0) {
                        EventDAO.insertEvents(eventArray);
                        change = true;
                    }

                    // Previous push tags are cleared on every successful fetch.
                    OneSignalUtil.deleteAllPreviousTagsIfAny();

                    // Post login grants access to all stored events; otherwise access is limited
                    // to the ids in the access_event_ids string.
                    if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {
                        EventDAO.updateHasAccessOfAllEvents();
                        change = true;
                    } else {
                        String eventAccessIds = resultJson.optString("access_event_ids");
                        EventDAO.updateHasAccessOfEvents(eventAccessIds);
                        change = true;
                    }

                    // store error messages for each event
                    eventArray = resultJson.optJSONArray("event_error_messages");
                    if (null != eventArray && eventArray.length() > 0) {
                        CommonsDAO.insertErrorCode(eventArray);
                    }
                }
            } catch (JSONRPCException e) {
                e.printStackTrace();
                // Returning -1 makes onPostExecute skip the reload.
                return -1;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The progress bar and refresh button are restored for every result before the reload
            // check.
            topProgressBar.setVisibility(View.GONE);
            rightActionBtn.setVisibility(View.VISIBLE);
            if (result != -1) {
                if (result == 200 && change) {
                    reload();
                }
            }
        }
    }

    /**
     * Registers this device for the event id given as params[0]; a non-cancelable progress dialog
     * tagged "tag_progress" is shown meanwhile, and onPostExecute dismisses it and routes by the
     * response code and profile_status.
     */
    public class RegisterDeviceTask extends AsyncTask<String, Void, Integer> {
        private Context context;
        private JSONObject resultJson;
        /**
         * Set in doInBackground and used by onPostExecute and saveCurrentProfile.
         */
        private String eventId = null;

        RegisterDeviceTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The tag is how onPostExecute and onResume find this dialog again.
            ProgressDialogFragment.createBuilder(EventListActivity.this, getSupportFragmentManager())
                    .setMessage(getString(R.string.please_wait))
                    .setCancelable(false).setTag("tag_progress").show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            eventId = params[0];

            String email;
            // Pre login reads the email with "-1" as the second argument, where Post login passes
            // the event id.
            if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                email = EventPreferenceUtil.getPreference("user_email", "-1");
            } else {
                // keep the login data of this event while the rest of its user data is cleared
                email = EventPreferenceUtil.getPreference("user_email", eventId);
                // Email and token are read before deleteUserData and written back after it;
                // reversing that order would lose them.
                String token = EventPreferenceUtil.getString("access_token", eventId);
                CommonsDAO.deleteUserData(context, eventId, EventDAO.getEventLoginType(eventId));
                EventPreferenceUtil.savePreference("user_email", email, eventId);
                EventPreferenceUtil.savePreference("access_token", token, eventId);
            }
            resultJson = AccountsAPI.registerDevice(context, eventId, email);
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Nothing is routed or dismissed once the task is cancelled.
            if (!isCancelled()) {
                ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("tag_progress");
                // The dialog is dismissed allowing state loss, so it also closes while paused.
                if (null != fragment) {
                    fragment.dismissAllowingStateLoss();
                }

                // -1 is shown as the no-network dialog, held in noNetworkEvent while paused.
                if (result == -1) {
                    if (paused) {
                        noNetworkEvent = eventId;
                    } else {
                        showNoNetwork(eventId);
                    }
                } else {
                    // The device key and app device id are saved per event and also in static
                    // fields; reminder "0" and push "1" defaults are written only when empty, so
                    // earlier user choices are kept.
                    if (result == 200) {
                        String deviceKey = resultJson.optString("device_key");
                        EventPreferenceUtil.savePreference("device_key", deviceKey, eventId);
                        EventEdgeApplication.DEVICE_KEY = deviceKey;
                        String app_device_id = resultJson.optString("app_device_id");
                        EventPreferenceUtil.savePreference("app_device_id", app_device_id, eventId);
                        EventEdgeApplication.APP_DEVICE_ID = app_device_id;
                        //saving default my schedule reminder
                        if (TextUtils.isEmpty(EventPreferenceUtil.getPreference("mySchedule_reminder", eventId))) {
                            EventPreferenceUtil.savePreference("mySchedule_reminder", "0", eventId);
                        }
                        // preference saving push notification settings
                        if (TextUtils.isEmpty(EventPreferenceUtil.getPreference("push_notification", eventId))) {
                            EventPreferenceUtil.savePreference("push_notification", "1", eventId);
                        }

                        // The profile is stored before any routing, so the profile screen or
                        // dashboard reads it.
                        saveCurrentProfile(resultJson);

                        // With no profile_status the device counts as registered. Status 1 saves
                        // the profile id and opens the profile with it; 0 opens a blank profile;
                        // any other value saves the id, marks logged_in and counts as registered.
                        // If "profile" is missing only status 0 routes; other statuses leave this
                        // screen with the dialog dismissed.
                        if (!resultJson.has("profile_status")) {
                            deviceRegistered(eventId);
                        } else {
                            int profileStatus = resultJson.optInt("profile_status");
                            EventPreferenceUtil.savePreference("profile_status", String.valueOf(profileStatus), eventId);
                            JSONObject object = resultJson.optJSONObject("profile");
                            if (null != object) {
                                String profileId = object.optString("profile_id");
                                if (!TextUtils.isEmpty(profileId)) {
                                    OneSignalUtil.setProfileTag(eventId, profileId);
                                }
                                if (profileStatus == 1) {
                                    profileId = object.optString("profile_id");
                                    ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
                                    moveToProfile(eventId, profileId);
                                } else if (profileStatus == 0) {
                                    moveToProfile(eventId, null);
                                } else {
                                    // profile is moderated
                                    ProfileDAO.saveLoggedInProfileIdForEvent(object.optString("profile_id"), eventId);
                                    EventPreferenceUtil.savePreference("logged_in", "1", eventId);
                                    deviceRegistered(eventId);
                                }
                            } else {
                                if (profileStatus == 0) {
                                    moveToProfile(eventId, null);
                                }
                            }
                        }
                    } else {
                        // Any other code shows the server's error with the event name as context.
                        String eventName = EventDAO.getEventName(context, eventId);
                        ErrorsDAO.showResponseError(EventListActivity.this, resultJson, eventName);
                    }
                }
            }
        }

        /**
         * Saves the top-level fields under the top-level profile_id, then the basic data from the
         * nested "profile" object.
         */
        private void saveCurrentProfile(JSONObject object) {
            String profileId = object.optString("profile_id");
            ProfileSync sync = new ProfileSync(eventId, profileId);
            sync.saveProfile(object, false);
            sync.insertBasic(object.optJSONObject("profile"));
        }
    }

    /**
     * Pre login routing: no device key registers the device; a stored profile id goes to
     * handleProfile; otherwise a stored status of 3 counts as registered, and any other value
     * opens a blank profile.
     */
    private void handlePreEvent(String eventId) {
        String deviceKey = EventPreferenceUtil.getString("device_key", eventId);
        if (TextUtils.isEmpty(deviceKey)) {
            registerTask = new RegisterDeviceTask(this);
            registerTask.execute(eventId);
        } else {
            String profileId = EventPreferenceUtil.getString("profileid", eventId);
            if (!TextUtils.isEmpty(profileId)) {
                handleProfile(profileId, eventId);
            } else {
                int profileExistsStatus = EventPreferenceUtil.getInt("profile_status", eventId);
                if (3 == profileExistsStatus) {
                    deviceRegistered(eventId);
                } else {
                    moveToProfile(eventId, null);
                }
            }
        }
    }

    /**
     * Post login routing by event login type. Without a device key, NoLogin registers at once,
     * LoginRequired and LoginOptional open login for a result, and any other type does nothing.
     * With a key, NoLogin counts as registered; LoginRequired uses a stored profile id or reads
     * the status as a string; other types read it as an int defaulting to 3. So with no stored
     * status LoginRequired opens the profile, while LoginOptional counts as registered.
     */
    private void handlePostEvent(String eventId) {
        final Constants.EventLoginType eventLoginType = EventDAO.getEventLoginType(eventId);
        String deviceKey = EventPreferenceUtil.getString("device_key", eventId);

        if (TextUtils.isEmpty(deviceKey)) {
            if (eventLoginType == Constants.EventLoginType.NoLogin) {
                registerTask = new RegisterDeviceTask(this);
                registerTask.execute(eventId);
            } else if (eventLoginType == Constants.EventLoginType.LoginRequired || eventLoginType == Constants.EventLoginType.LoginOptional) {
                // Stops onPause from playing its slide transition as login opens.
                noAnimation = true;
                Intent intent = LoginActivity.getIntent(this, Constants.AppLoginType.Post, Constants.TransitionFrom.EventList, eventId);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        } else {
            if (eventLoginType == Constants.EventLoginType.NoLogin) {
                deviceRegistered(eventId);
            } else if (eventLoginType == Constants.EventLoginType.LoginRequired) {
                String profileId = EventPreferenceUtil.getString("profileid", eventId);
                if (!TextUtils.isEmpty(profileId)) {
                    handleProfile(profileId, eventId);
                } else {
                    // moderated profile check
                    String moderationStatus = EventPreferenceUtil.getString("profile_status", eventId);
                    if (String.valueOf(3).equals(moderationStatus)) {
                        deviceRegistered(eventId);
                    } else {
                        moveToProfile(eventId, null);
                    }
                }
            } else {
                String profileId = EventPreferenceUtil.getString("profileid", eventId);
                if (!TextUtils.isEmpty(profileId)) {
                    handleProfile(profileId, eventId);
                } else {
                    // moderated profile check
                    int moderationStatus = EventPreferenceUtil.getInt("profile_status", eventId, 3);
                    if (moderationStatus == 1
                            || moderationStatus == 0) {
                        moveToProfile(eventId, null);
                    } else {
                        deviceRegistered(eventId);
                    }
                }
            }
        }
    }

    /**
     * Stored status "1" opens the profile with its id, "2" counts as registered, and "0" or
     * anything else, including "3", opens a blank profile.
     */
    private void handleProfile(String profileId, String eventId) {
        String moderationStatus = EventPreferenceUtil.getPreference("profile_status", eventId);
        if (String.valueOf(1).equals(moderationStatus)) {
            moveToProfile(eventId, profileId);
        } else if (String.valueOf(0).equals(moderationStatus)) {
            moveToProfile(eventId, null);
        } else if (String.valueOf(2).equals(moderationStatus)) {
            deviceRegistered(eventId);
        } else {
            moveToProfile(eventId, null);
        }
    }

    /**
     * Sets the current event, registers the push id and caches the event's login type. A log_id
     * that is empty or "0" means the first sync has not run, so SyncEventFragment is shown, or
     * held in registeredEvent while paused; otherwise the dashboard opens.
     */
    public void deviceRegistered(String eventId) {
        EventEdgeApplication.setCurrentEvent(eventId);

        OneSignalUtil.registerAPIDtoEE(eventId);
        EventEdgeApplication.eventLoginType = EventDAO.getEventLoginType(eventId);
        String logId = EventPreferenceUtil.getString("log_id", String.valueOf(eventId));
        if (TextUtils.isEmpty(logId) || logId.equals("0")) {
            //sync not done
            if (paused) {
                registeredEvent = eventId;
            } else {
                SyncEventFragment.show(this, String.valueOf(eventId));
            }
        } else {
            goToDashborad(this);
        }
    }

    @Override
    protected void onResume() {
        // paused is cleared first; a held sync dismisses any leftover progress dialog before
        // showing the sync screen, then a held no-network dialog is shown.
        super.onResume();
        paused = false;
        if (null != registeredEvent) {
            ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
            if (null != fragment) {
                fragment.dismiss();
            }
            SyncEventFragment.show(this, String.valueOf(registeredEvent));
            registeredEvent = null;
        }
        if (null != noNetworkEvent) {
            showNoNetwork(noNetworkEvent);
            noNetworkEvent = null;
        }

        // Registered on every resume and removed in onPause, so registrations stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver,
                new IntentFilter(EventListActivity.LOGOUT_BROADCAST_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Slides only when opened from the dashboard and not while launching login; noAnimation
        // applies to one pause only.
        if (!noAnimation && fromDashboard) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        noAnimation = false;
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }

    private void showNoNetwork(String eventId) {
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle(EventDAO.getEventName(this, eventId))
                .setMessage(R.string.signup_no_network)
                .setPositiveButtonText(R.string.dialog_close)
                .show();
    }

    /**
     * Push ids arrive asynchronously; the callback stores userId as "userIdPush", logs both ids
     * with a fixed message when registrationId is null, and clears previous push tags.
     */
    public void getUserIdsForPush() {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                String label = "UserId: ";
                String labelValue = userId + "\n\n" + "RegistrationId: ";
                String message = label + labelValue;

                String value;

                if (registrationId != null)
                    value = registrationId;
                else
                    value = "Did not register. See Android LogCat for errors.";
                message += value;
                SharedPreferenceUtil.putValue("userIdPush", userId);
                SharedPreferenceUtil.save();
                Log.i("OneSignalExample", message + "\n");

                OneSignalUtil.deleteAllPreviousTagsIfAny();
            }
        });
    }

    /**
     * EVENT_ID is set statically before the profile opens; the profile id extra is added only when
     * non-empty, arg_from_login is always true, and the result returns under REQUEST_PROFILE.
     */
    private void moveToProfile(String eventId, String profileId) {
        EventEdgeApplication.EVENT_ID = eventId;
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("arg_transition_from", Constants.TransitionFrom.EventList);
        if (!TextUtils.isEmpty(profileId)) {
            intent.putExtra("arg_profile_id", profileId);
        }
        intent.putExtra("arg_from_login", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivityForResult(intent, REQUEST_PROFILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A profile OK with data marks status "2" for the returned event, which handleProfile
        // treats as registered, then calls deviceRegistered. A login OK or RESULT_LATER with data
        // registers the device for the returned event; otherwise single-event mode finishes,
        // having no list to return to.
        switch (requestCode) {
            case REQUEST_PROFILE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String eventId = data.getStringExtra("arg_event_id");
                        EventPreferenceUtil.savePreference("profile_status",
                                String.valueOf(2), eventId);
                        deviceRegistered(eventId);
                    }
                }
                break;
            case REQUEST_LOGIN:
                if ((resultCode == LoginActivity.RESULT_LATER || resultCode == RESULT_OK) && data != null) {
                    String eventId = data.getStringExtra("arg_event_id");
                    registerTask = new RegisterDeviceTask(this);
                    registerTask.execute(eventId);
                } else {
                    if (EventEdgeApplication.singleEvent) {
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Entry point when an event is chosen: Post login goes to handlePostEvent, and Pre or any
     * other type to handlePreEvent.
     */
    public void openEvent(String eventId) {
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {
            handlePostEvent(eventId);
        } else {
            handlePreEvent(eventId);
        }
    }
}
