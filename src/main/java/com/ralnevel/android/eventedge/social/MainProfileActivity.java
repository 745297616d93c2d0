/*
 * Shows the signed-in user's profile area. Users who are not logged in are sent to the login
 * screen instead. A two-tab strip sits over a ViewPager whose pages are only placeholders. Picking
 * a tab swaps the real fragment (notifications or my profile) into a separate container. A
 * SyncUpdates run starts once on the application thread pool during setup, then repeats every 30
 * seconds on a Timer between onStart and onStop, and each STATE_UPDATED callback reloads the
 * notification fragment. A local logout broadcast, received only while the activity is resumed,
 * logs the user out and returns to the dashboard.
 */
package com.ralnevel.android.eventedge.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.profiles.ProfileQRCodeActivity;
import com.ralnevel.android.eventedge.snowshoe.SnowShoeActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.LoginActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.Timer;

public class MainProfileActivity extends BaseActivity implements SyncUpdates.UpdateListener {
    /**
     * Action of the local broadcast that MyProfileFragment sends once the user confirms sign-out;
     * it is received only between onResume and onPause.
     */
    public static final String LOGOUT_BROADCAST_ACTION = "com.ralnevel.android.eventedge.social.LOGOUT";

    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    private FragmentTransaction fragmentTransaction;
    private MyProfileFragment myProfileFragment;
    private NotificationFragment notificationFragment;
    /**
     * A new Timer is made in each onStart and cancelled in onStop, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer timer;
    private View view;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login flag is stored per event; when it is false the activity hands off to
        // LoginActivity and finishes without building any views.
        boolean loggedIn = EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID);
        if (!loggedIn) {
            Intent intent = LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
            startActivity(intent);
            finish();
        } else {
            // Order matters: init inflates the layout into view, findAllViews reads viewPager from
            // it, and setUpTabs needs that viewPager.
            init();
            findAllViews();
            setUpTabs();
            setValues();
        }
    }

    private void init() {
        view = inflater.inflate(R.layout.my_profile, getMiddleContent());
        setModuleName(getString(R.string.module_profile_title));
        setHomeButton();
        // The Connect action is made visible only when contact swap is enabled, but its text,
        // listener and icon are set either way.
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            setRightActionTextVisible(true);
        }

        txtRightText.setText(getString(R.string.label_connect));
        txtRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When no method has been saved the value defaults to "Q", so any value other than
                // "S" opens the QR code screen; both branches use request code 10.
                String contactSwapMethod = SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
                if (contactSwapMethod.equals("S")) {
                    Intent intent = new Intent(MainProfileActivity.this, SnowShoeActivity.class);
                    intent.putExtra(SnowShoeActivity.IS_NEW_REGISTER, false);
                    startActivityForResult(intent, 10);
                } else {
                    Intent intent = new Intent(MainProfileActivity.this, ProfileQRCodeActivity.class);
                    startActivityForResult(intent, 10);
                }
            }
        });
        // Reads the QR icon from the current theme attribute and recycles the TypedArray after
        // reading; the icon gets a light gray pressed state through
        // PressedEffectStateListDrawable.
        TypedArray a = this.getTheme().obtainStyledAttributes(new int[]{R.attr.qr_code_icon});
        int resid = a.getResourceId(0, -1);
        a.recycle();
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(null, null, new PressedEffectStateListDrawable(ContextCompat.getDrawable(this, resid), Color.LTGRAY), null);

        // A single immediate sync; the repeating syncs from onStart begin only after a 30 second
        // delay.
        EventEdgeApplication.threadPool.execute(new SyncUpdates(this, this, true));
    }

    private void findAllViews() {
        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
        // The pager pages only drive the tabs; the content the user sees is placed into
        // R.id.container by replaceFragment.
        viewPager.setAdapter(new DummyFragmentPagerAdapter());
    }

    private void setUpTabs() {
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());

        tabs.setViewPager(viewPager);
        // Uses the same condition as setValues, so the tabs appear only when a notification
        // fragment is created; otherwise only the profile is shown.
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap") || CommonsDAO.hasFeature(28)) {
            tabs.setVisibility(View.VISIBLE);
        } else {
            tabs.setVisibility(View.GONE);
        }
        // PagerSlidingTabStrip forwards the pager's page changes to this listener, so it is set on
        // the strip rather than on the pager.
        tabs.setOnPageChangeListener(onPageChangeListener);
    }

    private void setValues() {
        // When contact swap or feature 28 is present, notifications are shown first, matching tab
        // 0; otherwise only the profile is shown and notificationFragment stays null.
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap") || CommonsDAO.hasFeature(28)) {
            notificationFragment = new NotificationFragment();
            replaceFragment(notificationFragment);
        } else {
            myProfileFragment = new MyProfileFragment();
            replaceFragment(myProfileFragment);
        }


    }

    /**
     * Each call commits a new transaction that replaces whatever the container holds; the fragment
     * instances are kept in fields and reused across tab switches.
     */
    private void replaceFragment(Fragment fragment) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    /**
     * Holds exactly two pages with titles in the order notification, then my profile; this index
     * order matches onPageSelected, where 0 means notifications and any other position means
     * profile.
     */
    public class DummyFragmentPagerAdapter extends FragmentPagerAdapter {
        private String[] titles = null;
        private Fragment fragment[];

        public DummyFragmentPagerAdapter() {
            super(getSupportFragmentManager());
            titles = new String[]{getString(R.string.tab_notification), getString(R.string.tab_my_profile)};
            fragment = new Fragment[2];
            fragment[0] = new DummyFragment().newInstance();
            fragment[1] = new DummyFragment().newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return fragment[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Each page only inflates R.layout.errorview; newInstance is an instance method, so callers
     * build a throwaway instance to call it.
     */
    public static class DummyFragment extends Fragment {

        public DummyFragment newInstance() {
            DummyFragment fragment = new DummyFragment();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.errorview, null);
        }


    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int pos) {

            // Position 0 shows notifications; any other position creates the profile fragment on
            // first selection and reuses it afterwards.
            if (pos == 0) {
                replaceFragment(notificationFragment);
            } else {
                if (myProfileFragment == null) {
                    myProfileFragment = new MyProfileFragment();
                }
                replaceFragment(myProfileFragment);

            }
            viewPager.setCurrentItem(pos);

        }

        public void onPageScrollStateChanged(int arg0) {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The first run comes after 30 s and then every 30 s, reusing this one SyncUpdates
        // instance for every run.
        timer = new Timer();
        timer.scheduleAtFixedRate(new SyncUpdates(this, MainProfileActivity.this, true), 30000, 30000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops further runs while the activity is not visible; a run already executing is not
        // interrupted by Timer.cancel.
        timer.cancel();
    }


    @Override
    public void onStateChange(int status) {
        switch (status) {
            // Only STATE_UPDATED triggers a reload. Callbacks can arrive on a pool or Timer thread, so
            // the UI work is posted to the handler.
            case SyncUpdates.STATE_UPDATED:


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The field is null when only the profile is shown, and then the update is
                        // ignored.
                        if (notificationFragment != null)
                            notificationFragment.load(false);
                    }
                });
                break;
            default:

                break;
        }

    }

    @Override
    public void onStateChange(int status, String msg) {


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because registration is paired with onPause, a logout broadcast sent while this activity
        // is paused is not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, new IntentFilter(LOGOUT_BROADCAST_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }

    private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs out for the current event, then opens the dashboard with CLEAR_TOP. It adds
            // key_logout when login is required or the app is single-event, and sync_dashboard
            // when login is optional. Any other login type gets no extra.
            Constants.EventLoginType eventLoginType = EventDAO.getEventLoginType(EventEdgeApplication.EVENT_ID);
            CommonsDAO.logout(MainProfileActivity.this, EventEdgeApplication.EVENT_ID, eventLoginType);
            Intent i = new Intent(MainProfileActivity.this, DashBoardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (eventLoginType == Constants.EventLoginType.LoginRequired || EventEdgeApplication.singleEvent) {
                i.putExtra("key_logout", true);

            } else if (eventLoginType == Constants.EventLoginType.LoginOptional) {
                i.putExtra("sync_dashboard", true);
            }
            startActivity(i);
        }
    };

}
