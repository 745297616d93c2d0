/*
 * Shows one agenda session: its title, date, happening-now and featured badges, and a tabbed pager
 * of info, optional speakers and notes fragments, all given the same session id from the launching
 * intent. onCreate must inflate the layout and read the extras before any view lookup or
 * ScheduleDAO query, because every later step reads view and scheduleID. The first right action
 * button opens MyScheduleDialog, whose add or remove outcome comes back as a local broadcast that
 * flips isInMySc and redraws the button. A background task asks the server whether the session has
 * a live feature and, if it does, reveals a tappable banner that opens a web page.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerListFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.http.HttpURLConnectionUtility;
import com.ralnevel.android.ui.CustomTextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleDetailsActivity extends BaseActivity {

    public static final String TAG = ScheduleDetailsActivity.class.getSimpleName();

    private View view;
    private ViewPager viewPager;
    protected Typeface font;

    /**
     * Whether the session is currently in the user's schedule. It is read from ScheduleDAO at
     * creation and then kept in step by the broadcast receiver, and it picks both the button icon
     * and the flag passed to MyScheduleDialog.
     */
    private boolean isInMySc;
    /**
     * Flag passed in by the caller under IS_IN_MY_SCHEDULE; it is only forwarded to the tab
     * fragments and is never used to choose the button state.
     */
    private boolean isFromMySc;
    private CustomTextView itemtitle, time;
    private String scheduleID;
    private ScheduleVO scheduleVO;

    /**
     * The extra keys here must match the ones read in handleIntentExtras. Example: getIntent(ctx,
     * "42", true) yields scheduleid="42" and IS_IN_MY_SCHEDULE=true.
     */
    public static Intent getIntent(Context context, String sessionId, boolean isInMySchedule) {
        Intent intent = new Intent(context, ScheduleDetailsActivity.class);
        intent.putExtra("scheduleid", sessionId);
        intent.putExtra("IS_IN_MY_SCHEDULE", isInMySchedule);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflation has to come first, because findAllViews and every findViewById below search
        // inside the view it sets.
        init();

        // Fills scheduleID, which the DAO calls, the pager arguments and the live-feature URL all
        // depend on.
        handleIntentExtras();

        findAllViews();

        checkIsInMySchedule();

        findAllViews();

        boolean isHappeningNow = ScheduleDAO.isHappeningNow(scheduleID + "");
        // A null result skips everything below, so no back button, tabs, live check or analytics
        // are set up.
        scheduleVO = ScheduleDAO.getAgenda(scheduleID);

        if (scheduleVO != null) {

            if (isHappeningNow) {
                view.findViewById(R.id.img_ishappening).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.img_ishappening).setVisibility(View.GONE);
            }
            if (scheduleVO.isFeature()) {
                view.findViewById(R.id.tagFeatured).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.tagFeatured).setVisibility(View.GONE);
            }


            itemtitle.setText(scheduleVO.getTitle());
            time.setText(scheduleVO.getDate());


            setBackButton();
            // Passing false draws the icons without the scale animation that is used when the
            // schedule state later changes.
            setRightActionButtons(false);

            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
            tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
            tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());

            // A limit of 2 keeps up to two pages on each side of the current one, so with at most
            // three tabs every fragment stays alive while swiping.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(new SampleFragmentPagerAdapter());

            tabs.setViewPager(viewPager);

            //check if live feature is enabled

            setLiveFeature();

            // Logs the detail view to both analytics back ends, with the session id as the only
            // parameter.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("agenda_id", scheduleID);
            FlurryAgent.logEvent("SesDetail", params);
            AnalyticsUtil.logEvent("SesDetail", params);
        }
    }

    private void checkIsInMySchedule() {
        isInMySc = ScheduleDAO.isInMySchedule(scheduleID);
    }

    /**
     * Builds all tab fragments up front and keeps titles and fragments in the same order: [info,
     * speakers, note] when feature 4 is on, [info, note] otherwise. Position 1 is therefore either
     * the speakers tab or the notes tab.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        private String[] titles = null;

        ArrayList<Fragment> arrayList;

        public SampleFragmentPagerAdapter() {
            super(getSupportFragmentManager());
            if (CommonsDAO.hasFeature(4)) {//Agenda Speakers
                titles = new String[]{getString(R.string.tab_info), CommonsDAO.getModuleNameByFeature(4), getString(R.string.tab_note)};
                arrayList = new ArrayList<Fragment>(2);
            } else {
                titles = new String[]{getString(R.string.tab_info), getString(R.string.tab_note)};
                arrayList = new ArrayList<Fragment>(3);
            }

            // One Bundle is shared by every fragment, so each tab receives the same feature id,
            // session id and schedule flag.
            Bundle bundle = new Bundle();
            bundle.putInt("extra_feature_id", 4);
            bundle.putString("scheduleid", scheduleID);
            bundle.putBoolean("IS_IN_MY_SCHEDULE", isFromMySc);

            ScheduleDetailInfoFragment scheduleDetailInfoFragment = new ScheduleDetailInfoFragment();
            scheduleDetailInfoFragment.setArguments(bundle);
            arrayList.add(scheduleDetailInfoFragment);

            if (CommonsDAO.hasFeature(4)) {//Agenda Speakers
                SpeakerListFragment speakerListFragment = new SpeakerListFragment();
                speakerListFragment.setArguments(bundle);
                arrayList.add(speakerListFragment);
            }

            ScheduleDetailNoteFragment scheduleDetailNoteFragment = new ScheduleDetailNoteFragment();
            scheduleDetailNoteFragment.setArguments(bundle);
            arrayList.add(scheduleDetailNoteFragment);
        }

        @Override
        public int getCount() {
            // The count follows the fragment list, which always has the same length as titles, so
            // getPageTitle never indexes past the array.
            return arrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }


    /**
     * Gets the share text for sharing type 1 and this session. Unless sharing is configured as
     * custom, the text is wrapped in the social_share_schedule template with the session title
     * before it is handed to the new-post screen.
     */
    public void shareSchedule() {

        String sharingText = CommonsDAO.getSharingText(1, scheduleID);
        if (!CommonsDAO.isSharingTypeCustom()) {
            sharingText = getString(R.string.social_share_schedule, scheduleVO.getTitle(), sharingText);
        }
        startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this, sharingText));
    }

    /**
     * When feature 2 is on, draws the add or added icon on button 1 according to isInMySc; with
     * isAnim true (after a broadcast) it plays scale_up on the button first. Button 2 is set only
     * on the non-animated first call, so later refreshes leave the share icon as it is.
     */
    private void setRightActionButtons(boolean isAnim) {
        if (CommonsDAO.hasFeature(2)) {
            if (!isAnim) {
                if (isInMySc) {
                    setRightActionBtn1Resource(R.drawable.addedtomyc, true, false);
                } else {
                    setRightActionBtn1Resource(R.drawable.addtomysc, true, false);
                }
            } else {
                if (isInMySc) {
                    Animation clickAnimation = AnimationUtils.loadAnimation(ScheduleDetailsActivity.this, R.anim.scale_up);
                    rightActionBtn1.startAnimation(clickAnimation);

                    setRightActionBtn1Resource(R.drawable.addedtomyc, true, false);
                } else {
                    Animation clickAnimation = AnimationUtils.loadAnimation(ScheduleDetailsActivity.this, R.anim.scale_up);
                    rightActionBtn1.startAnimation(clickAnimation);

                    setRightActionBtn1Resource(R.drawable.addtomysc, true, false);
                }
            }
        }
        if (!isAnim && CommonsDAO.isHasSharing(1)) {
            setRightActionBtn2Resource(R.attr.share, false, true);
        }
    }

    private void setLiveFeature() {
        // The live check runs only when a profile id is present; without one the banner stays
        // hidden.
        if (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)) {
            new LiveFeatureTask().execute();
        }
    }

    private void init() {
        view = inflater.inflate(R.layout.schedule_detail, getMiddleContent());

        // The font is loaded from assets, using the path held in the font_regular string.
        font = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));
    }

    private void handleIntentExtras() {
        setDetailModuleName();

        Bundle bundle = getIntent().getExtras();
        // The activity must be started with extras, as getIntent(...) supplies. A missing
        // scheduleid key leaves scheduleID null.
        scheduleID = bundle.getString("scheduleid");
        isFromMySc = bundle.getBoolean("IS_IN_MY_SCHEDULE");
    }

    private void findAllViews() {
        itemtitle = (CustomTextView) view.findViewById(R.id.txt_itemtitle);
        time = (CustomTextView) view.findViewById(R.id.txt_time);
        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);

    }

    @Override
    public void onLeftActionButton1Click() {
        //Do nothing
    }

    @Override
    public void onLeftActionButton2Click() {
        //Do nothing
    }

    @Override
    public void onRightActionButton1Click() {
        // The dialog is opened with false when the session is already in the schedule and with
        // true otherwise; its answer comes back through myscheduleBroadcastReceiver.
        if (isInMySc) {
            MyScheduleDialog.newInstance(scheduleID, false).show(getSupportFragmentManager(), "");
        } else {
            MyScheduleDialog.newInstance(scheduleID, true).show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onRightActionButton2Click() {
        shareSchedule();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Defaults to -1 when no survey id came back.
            long surveyResponseId = data.getLongExtra("extra_survey_id", -1);

            // startUpdate, instantiateItem and finishUpdate together return the info fragment that
            // the FragmentManager holds for position 0, adding it in a transaction if needed. That
            // fragment then reloads with the survey id and the request code.
            SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                adapter.startUpdate(viewPager);
                ScheduleDetailInfoFragment scheduleDetailInfoFragment = (ScheduleDetailInfoFragment) adapter.instantiateItem(viewPager, 0);
                adapter.finishUpdate(viewPager);
                if (scheduleDetailInfoFragment != null) {
                    scheduleDetailInfoFragment.reloadFragment(surveyResponseId, requestCode);
                }
            }
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so schedule status broadcasts are handled only
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myscheduleBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(myscheduleBroadcastReceiver,
                new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
    }

    /**
     * Receives MyScheduleDialog outcomes. Added and removed update isInMySc, set RESULT_OK so the
     * caller sees a change, and animate the button; added-with-share only opens sharing; any other
     * status value is ignored.
     */
    private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int result = intent.getExtras().getInt("status");

            switch (result) {
                case MyScheduleDialog.STATUS_ADDED:

                    isInMySc = true;
                    ScheduleDetailsActivity.this.setResult(Activity.RESULT_OK);
                    setRightActionButtons(true);
                    break;

                case MyScheduleDialog.STATUS_ADDED_WITH_SHARE:
                    shareSchedule();
                    break;

                case MyScheduleDialog.STATUS_REMOVED:

                    isInMySc = false;
                    ScheduleDetailsActivity.this.setResult(Activity.RESULT_OK);
                    setRightActionButtons(true);
                    break;
            }
        }
    };

    /**
     * AsynsTask class to check if live feature is applicable for agenda id
     */
    public class LiveFeatureTask extends AsyncTask<Void, Void, String> {

        /**
         * Requests the base URL plus the live-feature path plus the session id, and reads the
         * whole body in 1000-byte chunks. Any exception is printed and yields null, and the stream
         * and connection are closed in every case.
         */
        @Override
        protected String doInBackground(Void... arg0) {
            String res = null;
            HttpURLConnection connection = null;
            InputStream is = null;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(UrlUtil.EE_BASE_URL);
                sb.append(UrlUtil.LIVE_FEATURE_URL);
                sb.append(scheduleID);

                connection = HttpURLConnectionUtility.createConnection(new URL(sb.toString()));
                is = connection.getInputStream();
                byte[] data = new byte[1000];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int n;
                while ((n = is.read(data)) != -1) {
                    bos.write(data, 0, n);
                }
                // Decoded with the platform default charset.
                res = new String(bos.toByteArray());
                bos.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The banner appears only when the body equals "1", ignoring case. A null result from
            // a failed request, or any other body, leaves it hidden.
            if (result != null && result.equalsIgnoreCase("1")) {
                TextView txtLiveQue = (TextView) findViewById(R.id.textLive);

                Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_up);

                txtLiveQue.startAnimation(animSlide);
                txtLiveQue.setVisibility(View.VISIBLE);

                txtLiveQue.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The web URL repeats the session id and then appends the device key,
                        // profile id, event id and app device id as query parameters.
                        StringBuilder sb = new StringBuilder();
                        sb.append(UrlUtil.EE_BASE_URL);
                        sb.append(UrlUtil.LIVE_FEATURE_WEB_URL);
                        sb.append(scheduleID);
                        sb.append("&device_key=");
                        sb.append(EventEdgeApplication.DEVICE_KEY);
                        sb.append("&profile_id=");
                        sb.append(EventEdgeApplication.PROFILE_ID);
                        sb.append("&event_id=");
                        sb.append(EventEdgeApplication.EVENT_ID);
                        sb.append("&app_device_id=");
                        sb.append(EventEdgeApplication.APP_DEVICE_ID);

                        startActivity(WebViewActivityNew.getIntent(ScheduleDetailsActivity.this, sb.toString(), getString(R.string.title_live_que), true));
                    }
                });

            }

        }
    }

}
