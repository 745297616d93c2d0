/*
 * Builds the Info tab of a schedule (session) detail screen. onActivityCreated reads the schedule
 * id from the arguments and loads a ScheduleVO through ScheduleDAO. It then appends sections to
 * infoLayout in a fixed order: an ask-question button when the session is live, a delayed check-in
 * button, location, categories, videos, materials, survey, custom fields and sponsors. The video,
 * materials, survey and custom-field sections are child fragments placed into LinearLayout
 * containers that carry fixed ids. The fields scheduleVO, canCheckIn and customFieldsFragment are
 * shared between the builders and a delayed check that replaces the scroll view with a blank "no
 * info" view when nothing visible was added.
 */
package com.ralnevel.android.eventedge.schedule;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.SponsorFragmentDialog;
import com.ralnevel.android.eventedge.about.SponsorVO;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.venuemaps.VenueDetailsActivity;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScheduleDetailInfoFragment extends BaseFragment {

    private View view;
    private LinearLayout content;
    private ScrollView scrollView;
    private LinearLayout infoLayout;
    private CustomFieldsFragment customFieldsFragment;

    /**
     * Null when ScheduleDAO has no agenda for the id; setValues then builds no rows and does not
     * show the blank view either.
     */
    private ScheduleVO scheduleVO;
    private String scheduleID;
    private boolean isHappeningNow = false;
    /**
     * Set by setHappeningNow, then read by setCanCheckIn and by the delayed empty-view check in
     * setValues.
     */
    private boolean canCheckIn;

    /**
     * Kept from onCreateView so that the row builders and createEmptyView can inflate item layouts
     * later.
     */
    private LayoutInflater inflater;
    /**
     * Holds one ImageView for each sponsor row, in the same order as list.
     */
    private ImageView[] images = null;
    private Drawable defaultDrawable;
    /**
     * Base URL plus a path string resource; each sponsor's image name is appended to it in
     * setSponsors.
     */
    private String sponsorImageUrl = "";
    private List<SponsorVO> list;
    private Dialog popUp;
    private boolean isFromMySchedule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored before any other step, because every builder and createEmptyView depend on it.
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.info_tab_content, null);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: handleArguments sets scheduleID, which setValues uses, and
        // findAllViews needs getView(), which exists only after onCreateView has returned.
        init();
        handleArguments();
        findAllViews();
        setValues();
    }

    private void init() {
        // Used as the placeholder while a sponsor image loads, and also for sponsors that have no
        // image name.
        defaultDrawable = getResources().getDrawable(R.drawable.speakerstandarddetailpage);
        sponsorImageUrl = UrlUtil.EE_BASE_URL + getString(R.string.sponsorsimageurl);
    }

    private void handleArguments() {
        // Reads the same "scheduleid" key that this class later passes on to LiveQuestionActivity.
        scheduleID = getArguments().getString("scheduleid");
        isFromMySchedule = getArguments().getBoolean("IS_IN_MY_SCHEDULE");
    }

    private void findAllViews() {
        view = getView();
        content = (LinearLayout) view.findViewById(R.id.infoContent);
        scrollView = (ScrollView) view.findViewById(R.id.inforScrollView);
        infoLayout = (LinearLayout) getView().findViewById(R.id.infoLayout);

    }

    private void setValues() {
        // Every set* call below reads scheduleVO or scheduleID, so none of them run when the
        // lookup fails.
        scheduleVO = ScheduleDAO.getAgenda(scheduleID);

        if (scheduleVO != null) {
            // Must run before setCanCheckIn, because it computes canCheckIn; when the session is
            // live it also adds the ask-question button as infoLayout's first child.
            setHappeningNow();
            setCanCheckIn();
            setLocation();
            setCategory();
            setVideo();
            setMaterials();
            setSurvey();
            setCustomField();
            setSponsors();

            if (infoLayout.getChildCount() > 0) {
                // The child transaction is only committed, not executed. The 100 ms delay lets
                // CustomFieldsFragment build its rows before hasChild() is asked. If that
                // container is the only child, has no rows and no check-in button is still to
                // come, the blank view is shown.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The ask-question button also counts as a child. For a live session the
                        // count is at least 2 (button plus custom-field container), so the blank
                        // view is never shown in that case.
                        if (infoLayout.getChildCount() == 1 && !customFieldsFragment.hasChild()
                                && !(AppUtil.featureCheckin && canCheckIn)) {
                            createEmptyView(content);
                        }
                    }
                }, 100);
            } else {
                createEmptyView(content);
            }
        }
    }


    private void createEmptyView(ViewGroup group) {


        // Shows the blank view when no information is available
        if (getActivity() != null) {
            // With a non-null parent, inflate attaches blank_view to group and returns group
            // itself, so the findViewById calls below search the whole content layout.
            View convertView = inflater.inflate(R.layout.blank_view, group);
            ImageView image = (ImageView) convertView.findViewById(R.id.img_blank);
            TextView text = (TextView) convertView.findViewById(R.id.txt_err);
            image.setImageResource(R.drawable.blank_about_indicator);
            text.setText(getString(R.string.noinfo));
            // Hiding the scroll view leaves only the blank view visible inside content.
            scrollView.setVisibility(View.GONE);
        }

    }

    private void setHappeningNow() {
        // A live session can always be checked in to; the else branch widens this to a window
        // around the scheduled times.
        isHappeningNow = ScheduleDAO.isHappeningNow(scheduleID);
        canCheckIn = isHappeningNow;
        if (isHappeningNow) {
            CustomButton btnAskQue = new CustomButton(getActivity());
            // Two greens drawn top to bottom as the button's gradient background.
            int[] colors = {Color.parseColor("#1bb802"), Color.parseColor("#018900")};
            GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            btnAskQue.setBackgroundDrawable(grad);
            btnAskQue.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // LiveQuestionActivity receives both the schedule id and the title under the
                    // extras "scheduleid" and "sctitle".
                    Intent i = new Intent(getActivity(), LiveQuestionActivity.class);
                    i.putExtra("scheduleid", scheduleID);
                    i.putExtra("sctitle", scheduleVO.getTitle());
                    startActivity(i);
                }
            });
            btnAskQue.setTextColor(Color.WHITE);
            btnAskQue.setText(Html.fromHtml(getString(R.string.schedule_livequetitle)));
            btnAskQue.setTypeface(getString(R.string.font_regular));
            infoLayout.addView(btnAskQue);

        } else {
            Calendar scalendar = Calendar.getInstance();
            // The Date(long) constructor treats the value as epoch milliseconds, and Date
            // normalises minutes that go negative or past 59 into the hour.
            Date sdate = new Date(scheduleVO.getStartTime());
            sdate.setMinutes(sdate.getMinutes() - 15);
            scalendar.setTime(sdate);

            Calendar ecalendar = Calendar.getInstance();
            Date edate = new Date(scheduleVO.getEndTime());
            edate.setMinutes(edate.getMinutes() + 15);
            ecalendar.setTime(edate);

            Calendar today = Calendar.getInstance();

            // Both comparisons are strict. For a start of 10:00 and an end of 11:00, check-in is
            // allowed only strictly after 09:45 and strictly before 11:15.
            if (today.after(scalendar) && today.before(ecalendar)) {
                canCheckIn = true;
            } else {
                canCheckIn = false;
            }
        }
    }

    private void setCanCheckIn() {

        // The button is created only when the global check-in feature is on and canCheckIn is
        // true; otherwise this method adds nothing.
        if (AppUtil.featureCheckin) {
            if (canCheckIn) {
                final TextView btnCheckIn = new TextView(getActivity());
                // Example: 10 dp of padding on every side, plus margins of 10 dp on the left and
                // right, 5 dp on top and 0 at the bottom.
                int padding = DeviceUtil.convertDpToPixel(10, getActivity());
                btnCheckIn.setPadding(padding, padding, padding, padding);

                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                int padding2 = DeviceUtil.convertDpToPixel(10, getActivity());
                mParams.setMargins(padding2, DeviceUtil.convertDpToPixel(5, getActivity()),
                        padding2, 0);
                btnCheckIn.setLayoutParams(mParams);

                btnCheckIn.setGravity(Gravity.CENTER);
                btnCheckIn.setTextColor(Color.WHITE);
                btnCheckIn.setBackgroundResource(R.drawable.round_red_selector);
                btnCheckIn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // handle on Checkin

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert_title_check_in)
                                .setMessage(R.string.confirm_checkin)
                                .setPositiveButton(R.string.alert_btn_confirm,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming stores the check-in through ScheduleDAO
                                                // and marks the in-memory VO, so the button changes
                                                // to its checked-in text and is disabled without a
                                                // reload.
                                                ScheduleDAO.checkIn(scheduleID);
                                                scheduleVO.setCheckedIn(true);
                                                btnCheckIn.setText(Html.fromHtml(getString(R.string.schedule_livecheckedin)));
                                                btnCheckIn.setEnabled(false);

                                            }
                                        })
                                .setNegativeButton(R.string.alert_btn_cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Nothing to do here.

                                            }
                                        });
                        builder.show();

                    }
                });

                // The initial state comes from the VO, so a session that was already checked in
                // shows a disabled button right away.
                if (scheduleVO.isCheckedIn()) {
                    btnCheckIn.setText(getText(R.string.schedule_livecheckedin));
                    btnCheckIn.setEnabled(false);

                } else {
                    btnCheckIn.setText(getText(R.string.schedule_livecheckin));
                    btnCheckIn.setEnabled(true);
                }

                // On API levels above Honeycomb, a LayoutTransition animates the insertion, and
                // the button is added at index 0 after 400 ms so it slides in at the top. On older
                // levels it is animated directly and appended at the end instead.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                    infoLayout.setLayoutTransition(new LayoutTransition());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            infoLayout.addView(btnCheckIn, 0);
                        }
                    }, 400);
                } else {
                    btnCheckIn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
                    infoLayout.addView(btnCheckIn);
                }
            }
        }
    }

    private void setVideo() {
        // Requires feature flag 6 and a video for module 1 with this id. Long.parseLong throws
        // NumberFormatException if scheduleID is not numeric.
        if (CommonsDAO.hasFeature(6) && VideosDAO.isVideoAvailableForModule(Long.parseLong(scheduleID), 1)) {
            // A fixed resource id gives the container a findable id for replace(). Each
            // child-fragment container here uses a different id so that the transactions land in
            // separate containers.
            int id = com.facebook.R.id.disableHome;
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f);
            layout.setId(id);

            Bundle bundle = new Bundle();
            bundle.putLong("id", Long.parseLong(scheduleID));
            bundle.putInt("module", 1);
            VideoFragment fragment = new VideoFragment();
            fragment.setArguments(bundle);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(id, fragment);
            // commit() only schedules the transaction, so adding the container to infoLayout on
            // the next line still happens before the fragment is placed into it.
            ft.commit();
            // The weight of 1 is passed with every child-fragment container.
            infoLayout.addView(layout, params);
        }
    }

    private void setLocation() {

        LableValue lableValue = scheduleVO.getLocation();
        if (lableValue != null) {
            String location = lableValue.getLable();
            // Skips the row when the label is null, empty or the literal text "null".
            if (location != null && location.length() > 0 && !location.equals("null")) {
                View view = inflater.inflate(R.layout.info_text_item, null);
                CustomTextView textLable = (CustomTextView) view.findViewById(R.id.txt_title);
                textLable.setText(R.string.info_lable_location);

                CustomTextView textValue = (CustomTextView) view.findViewById(R.id.txt_detail);
                textValue.setText(location);
                view.findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the location opens venue details only if feature flag 5 is on
                        // and ScheduleDAO has a non-empty venue id for this schedule; otherwise
                        // the tap does nothing.
                        if (CommonsDAO.hasFeature(5)) {
                            String venueId = ScheduleDAO.getVenueId(scheduleID);
                            if (!TextUtils.isEmpty(venueId)) {
                                // Passes the location's value (not its label) together with the
                                // venue id, and always passes true.
                                startActivity(VenueDetailsActivity.getIntent(getActivity(), venueId, scheduleVO.getLocation().getValue(), true));
                            }
                        }
                    }
                });
                infoLayout.addView(view);
            }
        }

    }

    private void setSurvey() {
        if (CommonsDAO.hasFeature(12) && SurveyDAO.isSurveyAvailableForModule(Long.parseLong(scheduleID), 1)) {
            // The survey fragment is added under ConnectedSurveyFragment.TAG, which reloadFragment
            // later uses to find it.
            int id = R.id.about_content;
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f);
            layout.setId(id);
            ConnectedSurveyFragment fragment = ConnectedSurveyFragment.newIntance(1, Long.parseLong(scheduleID));
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(id, fragment, ConnectedSurveyFragment.TAG);
            ft.commit();
            infoLayout.addView(layout, params);
        }
    }

    private void setCategory() {

        ArrayList<LableValue> categories = scheduleVO.getCategories();

        // Maps a category value to its colour. It is fetched even when there are no categories.
        HashMap<String, Integer> catColors = ScheduleDAO.getCatColors();

        if (categories != null && categories.size() > 0) {

            boolean isTitleAdded = false;

            for (int i = 0; i < categories.size(); i++) {

                LableValue lableValue = categories.get(i);
                if (lableValue != null) {

                    View view = inflater.inflate(R.layout.info_category_item, null);

                    // Only the first non-null category shows the "Category" heading. Example: with
                    // three categories, row one shows it and rows two and three hide it.
                    if (!isTitleAdded) {
                        view.findViewById(R.id.txt_title)
                                .setVisibility(View.VISIBLE);
                        ((CustomTextView) view.findViewById(R.id.txt_title))
                                .setText(R.string.info_lable_category);
                        view.findViewById(R.id.txt_title).setPadding(0, 0, 0, 8);
                        isTitleAdded = true;
                    } else {
                        view.findViewById(R.id.txt_title).setVisibility(View.GONE);
                    }

                    CustomTextView textValue = (CustomTextView) view.findViewById(R.id.txt_detail);
                    LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);

                    // The category value is stored as a tag; categoryClickListener reads it from
                    // mainLayout to build ARG_CATEGORY_ID.
                    mainLayout.setTag(lableValue.getValue());
                    textValue.setText(lableValue.getLable());
                    textValue.setTag(lableValue.getValue());

                    View colorBox = view.findViewById(R.id.cateogryColor);
                    String key = lableValue.getValue();
                    // Grey is the fallback colour for a category with a null key.
                    int catColor = Color.parseColor("#999999");

                    if (key != null) {
                        try {
                            // If the key is missing from the map, unboxing the null Integer
                            // throws. The catch then leaves catColor at the grey default, and the
                            // same happens if catColors itself is null.
                            catColor = catColors.get(key);

                        } catch (Exception e) {
                        }
                    }
                    colorBox.setBackgroundColor(catColor);
                    colorBox.setVisibility(View.VISIBLE);

                    mainLayout.setOnClickListener(categoryClickListener);
                    infoLayout.addView(view);
                }

            }
        }

    }

    private void setMaterials() {
        // Requires feature flag 11 and materials for module 1; it is built the same way as the
        // video section, but with its own container id.
        if (CommonsDAO.hasFeature(11) && MaterialsDAO.isMaterialAvailableForModule(Long.parseLong(scheduleID), 1)) {
            int id = com.facebook.R.id.homeAsUp;
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f);
            layout.setId(id);

            Bundle bundle = new Bundle();
            bundle.putLong("id", Long.parseLong(scheduleID));
            bundle.putInt("module", 1);
            MaterialConnectedFragment fragment = new MaterialConnectedFragment();
            fragment.setArguments(bundle);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(id, fragment);
            ft.commit();
            infoLayout.addView(layout, params);
        }
    }

    private void setCustomField() {
        // This is the only section added unconditionally, so infoLayout always has at least one
        // child once setValues runs.
        int id = R.id.abs__action_bar_container;
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);
        layout.setId(id);
        // The fragment is kept in a field so the delayed check in setValues can call hasChild() on
        // it.
        customFieldsFragment = CustomFieldsFragment.getCustomFieldsFragment(1, scheduleID);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(id, customFieldsFragment);
        ft.commit();
        infoLayout.addView(layout, params);
    }

    private void setSponsors() {

        // Requires feature flag 3; the section heading is the module name that CommonsDAO returns
        // for that same feature number.
        if (CommonsDAO.hasFeature(3)) {
            list = ScheduleDAO.getSponsors(scheduleID);

            // A null or empty sponsor list adds no container at all.
            if (list != null && list.size() > 0) {

                View view = inflater.inflate(R.layout.spdetail_info_container, null);

                TextView title = ((TextView) view.findViewById(R.id.txt_title));
                title.setText(CommonsDAO.getModuleNameByFeature(3));
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.contentlayout);

                images = new ImageView[list.size()];

                for (int i = 0; i < list.size(); i++) {

                    View sponsorView = inflater.inflate(R.layout.info_sponsor_item, null);

                    // Declared final so each row's click listener captures its own sponsor.
                    final SponsorVO vo = list.get(i);

                    images[i] = ((ImageView) sponsorView.findViewById(R.id.imageView));

                    sponsorView.findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The same "SesDetSpon" event with the sponsor id is logged to Flurry
                            // and to AnalyticsUtil.
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("sponsor_id", vo.getSponsorID());
                            FlurryAgent.logEvent("SesDetSpon", map);
                            AnalyticsUtil.logEvent("SesDetSpon", map);
                            showSponsorPopup(vo.getSponsorID() + "", vo.getLabel());
                        }
                    });
                    if (!TextUtils.isEmpty(vo.getSponsorImage())) {
                        // Loads the sponsor image asynchronously from the base URL plus the image
                        // name, showing defaultDrawable in the meantime.
                        EventEdgeApplication.mImageLoader
                                .get(sponsorImageUrl + vo.getSponsorImage(), images[i],
                                        defaultDrawable);
                    } else {
                        images[i].setImageDrawable(defaultDrawable);
                    }

                    layout.addView(sponsorView);

                }
                infoLayout.addView(view);
            }
        }
    }

    private void showSponsorPopup(String spId, String spName) {
        // Looks up the full sponsor record by id and shows it in SponsorFragmentDialog.
        SponsorVO sponsor = ScheduleDAO.getSponsorDetail(spId);
        SponsorFragmentDialog.show(getActivity(), sponsor);
    }

    private View.OnClickListener categoryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ScheduleActivity.class);
            // String.valueOf turns a null tag into the text "null", so the extra is never null.
            intent.putExtra("ARG_CATEGORY_ID", String.valueOf(v.getTag()));
            startActivity(intent);
        }
    };

    @Override
    public void onPause() {

        // Any exception from cancelling the dialog is ignored, so super.onPause() always runs.
        try {
            popUp.cancel();
        } catch (Exception e) {

        }

        super.onPause();
    }

    /**
     * Forwards the id to the survey child found by its tag. When the survey section was never
     * added, nothing happens.
     */
    public void reloadFragment(long id, int moduleId) {

        ConnectedSurveyFragment connectedSurveyFragment = (ConnectedSurveyFragment) getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG);
        if (connectedSurveyFragment != null) {
            connectedSurveyFragment.reloadFragment(id);
        }

    }


}
