/*
 * Shows one speaker's detail screen. It reads the speaker id from the launching intent and loads
 * that speaker's record. From the record it fills the name, company, job title, speaking-now and
 * featured tags, favourite toggle and picture, then builds a tab pager. onCreate fixes the order:
 * the layout is inflated and views found before the extras are read, and the record is loaded
 * before the tabs are built because the adapter uses it to decide on a schedule tab. One
 * collapsing header is shared by the tabs: each tab reports its scroll through onScroll, which
 * moves the header and its blurred picture, and on a tab switch the new tab is scrolled to match
 * the header's current offset.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ViewPagerListFragment;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;


public class SpeakerDetailActivity extends BaseActivity implements FragmentScrollListner {

    public static final String TAG = SpeakerDetailActivity.class.getSimpleName();
    /**
     * Read by onScroll, the page-change listener and onActivityResult to reach the current tab and
     * the adapter's fragments.
     */
    public ViewPager viewPager;
    private View view;

    /**
     * Stays 0 when the launching intent has no speaker id extra.
     */
    private long speakerID;
    /**
     * Null when SpeakerDAO finds no record for the id; the detail setters and the schedule tab are
     * then skipped.
     */
    private SpeakerVO speakerVO;


    private ParallaxImageView mHeaderPicture;
    private View mHeader;
    /**
     * The most negative Y translation the header may take, computed in initParralaxHeader and used
     * as the clamp in onScroll.
     */
    private int mMinHeaderTranslation;
    private int mHeaderHeight;

    private NetworkImageView iv_userPic;

    /**
     * Base URL prefix set in init; each speaker's image name is appended to it for both the avatar
     * and the share bitmap.
     */
    private String imageUrl = "";

    /**
     * The extra key must match the one handleExtras reads, or the screen opens with id 0.
     */
    public static Intent getIntent(Context context,long speakerID){
        Intent intent = new Intent(context,SpeakerDetailActivity.class);
        intent.putExtra("extra_speaker_id",speakerID);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        findAllViews();
        handleExtras();
        setSpeakerBasicDetails();
        setTabInfo();

        // The same event name and person_id map go to both Flurry and AnalyticsUtil, so the two
        // counts stay comparable.
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("person_id",String.valueOf(speakerID));
        FlurryAgent.logEvent("SpeakerDetail",hashMap);
        AnalyticsUtil.logEvent("SpeakerDetail",hashMap);

    }

    private void init(){
        inflater = LayoutInflater.from(this);
        // With a parent given, inflate attaches the layout and returns that parent, so view is the
        // middle content container and later findViewById calls search inside it.
        view = inflater.inflate(R.layout.speakers_detail, getMiddleContent());
        initParralaxHeader();
        setDetailModuleName();
        setBackButton();

        imageUrl = UrlUtil.EE_BASE_URL+getString(R.string.speaker_base_image_url);

    }

    private void initParralaxHeader() {
        final int minHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        // Example: with a min header height of 200 px and a top bar of 56 px this is -144, so the
        // header can slide up by at most 144 px.
        mMinHeaderTranslation = -minHeaderHeight + getResources().getDimensionPixelSize(R.dimen.topbar_height);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void findAllViews() {
        viewPager = ((ViewPager) view.findViewById(R.id.pager));
        // Looked up through the activity rather than view, so it is found anywhere in the window's
        // hierarchy.
        mHeader = findViewById(R.id.header);
    }

    // First get extras
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void handleExtras() {
        Bundle bundle = getIntent().getExtras();
        // Without the extra, speakerID keeps its default of 0.
        if (bundle != null && bundle.containsKey("extra_speaker_id")) {
            speakerID = bundle.getLong("extra_speaker_id", 0);
        }
    }

    private void setSpeakerBasicDetails(){
        // Needs speakerID from handleExtras, and must come before setTabInfo because the adapter
        // reads speakerVO.
        speakerVO = SpeakerDAO.getSpeakerVO(speakerID);

        if(speakerVO != null){

            // The feature id is stored as a string and parsed to an int here; the share button
            // appears only when sharing is enabled for that feature.
            if (CommonsDAO.isHasSharing(Integer.parseInt(speakerVO.getFeatureId()))) {
                setRightActionBtn2Resource(R.attr.share,false,true);
            }

            setSpeakingLabel();
            setFirstANDLastName();
            setCompanyName();
            setJobTitle();
            setUserPicture();
        }
    }

    private void setSpeakingLabel(){
        // The long id goes through its decimal string into an int before the membership test
        // against the speaking-now list.
        if (SpeakerDAO.getSpeakersSpeakingNow().contains(Integer.parseInt(speakerID+""))) {
            view.findViewById(R.id.speakingLL).setVisibility(View.VISIBLE);
        }else
            view.findViewById(R.id.speakingLL).setVisibility(View.GONE);

        view.findViewById(R.id.tagFeatured).setVisibility(speakerVO.isFeatured()?View.VISIBLE:View.GONE);

        final ImageView favoried = (ImageView)view.findViewById(R.id.tagFavorited);
        // Each tap flips the flag first, so the server post (1 or 0), the local favourites update
        // and the icon all use the new state; RESULT_OK tells the calling screen that something
        // changed.
        favoried.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerVO.setFavorited(!speakerVO.isFavorited());

                AccountsAPI.postFavorite(speakerVO.getFeatureId(), String.valueOf(speakerVO.getId()), speakerVO.isFavorited()?1:0, "favorite");

                CommonsDAO.updateFavorites(speakerVO.getId()+"",speakerVO.getFeatureId(),speakerVO.isFavorited());
                favoried.setImageResource(speakerVO.isFavorited() ? R.drawable.selector_favorite_on : R.drawable.selector_favorite_normal);

                SpeakerDetailActivity.this.setResult(RESULT_OK);
            }
        });
        // Sets the starting icon from the stored flag, before any tap.
        favoried.setImageResource(speakerVO.isFavorited() ? R.drawable.selector_favorite_on : R.drawable.selector_favorite_normal);
    }


    private void setFirstANDLastName(){
        CustomTextView fname = (CustomTextView) view.findViewById(R.id.txt_fname);
        StringBuilder stringBuffer = new StringBuilder();
        // Example: first name "Ana" and empty last name give "Ana ", trimmed to "Ana"; with both
        // empty the text is blank.
        if(!TextUtils.isEmpty(speakerVO.getFirstname())){
            stringBuffer.append(speakerVO.getFirstname()+" ");
        }
        if(!TextUtils.isEmpty(speakerVO.getLastname()))
        stringBuffer.append(speakerVO.getLastname());

        fname.setText(stringBuffer.toString().trim());
    }

    private void setCompanyName(){
        // The company name goes into the view with id txt_email; the view is hidden when the name
        // is null or empty.
        CustomTextView companyName = (CustomTextView) view.findViewById(R.id.txt_email);
        if (speakerVO.getCompanyname() != null && speakerVO.getCompanyname().length() > 0) {
            companyName.setText(speakerVO.getCompanyname());
        } else {
            companyName.setVisibility(View.GONE);
        }
    }

    private void setJobTitle(){
        CustomTextView jobTitle = (CustomTextView) view.findViewById(R.id.txt_subTitle);

        if (speakerVO.getJobtitle() != null && speakerVO.getJobtitle().length() > 0) {
            jobTitle.setText(speakerVO.getJobtitle());
        } else {
            jobTitle.setVisibility(View.GONE);
        }
    }

    private void setUserPicture(){

        iv_userPic = (NetworkImageView)view.findViewById(R.id.iv_userPic);
        mHeaderPicture = (ParallaxImageView) view.findViewById(R.id.header_picture);

        // get the user picture by URL
        if (speakerVO.getId() != -1 && ! TextUtils.isEmpty(speakerVO.getImageName())) {
            final String img = imageUrl+speakerVO.getImageName();
            iv_userPic.setDefaultImageResId(R.drawable.default_people);
            // Volley shows the default image while the avatar loads and if it fails.
            iv_userPic.setImageUrl(img, EventEdgeApplication.mImageLoader);
            // A second request for the same URL feeds the header: its bitmap is blurred with
            // radius 3 before display, while the avatar stays sharp.
            EventEdgeApplication.mImageLoader.get(img, new ImageLoader.ImageListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can call onResponse at once with a null bitmap when the image is not
                    // cached, so grey is shown until a later call brings the real bitmap.
                    if (response != null && response.getBitmap() != null) {
                        Bitmap sentBitmap = ParallaxUtil.fastblur(response.getBitmap(), 3);
                        mHeaderPicture.setImageBitmap(sentBitmap);
                    } else {
                        mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
                    }

                }
            });
        } else {
            iv_userPic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_people));
            mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
    }

    // Create Tabs
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setTabInfo() {


        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // Indicator and underline both take the event's bottom gradient color.
        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        viewPager.setAdapter(new SpeakerDetailActivity.SampleFragmentPagerAdapter(speakerID));

        // The tab strip forwards page changes to this listener, so it is set on the strip rather
        // than on the pager.
        tabs.setOnPageChangeListener(onPageChangeListener);
        tabs.setViewPager(viewPager);
    }



    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (mHeader != null) {
                // getItem returns the stored fragment rather than creating one, so adjustScroll
                // reaches the tab that is on screen; it gets the header height and the header's
                // current Y translation.
                ScrollableHeaderFragment currentHolder = (ScrollableHeaderFragment) ((SpeakerDetailActivity.SampleFragmentPagerAdapter)viewPager.getAdapter()).getItem(position);
                currentHolder.adjustScroll(mHeader.getHeight(), (int)ViewHelper.getTranslationY(mHeader));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * tabTitles decides the page count; arrayList holds the fragment for each title at the
         * same index.
         */
        private String tabTitles[] = null;
        private ArrayList<Fragment> arrayList = new ArrayList<>(2);


        public SampleFragmentPagerAdapter(long speakerID) {
            super(getSupportFragmentManager());

            // Info Fragment
            SpeakerDetailsInfoFragment infoFragment = new SpeakerDetailsInfoFragment();

            Bundle args = new Bundle();
            args.putLong("extra_speaker_id", speakerID);
            if(speakerVO != null){
                args.putString("extra_feature_id", speakerVO.getFeatureId());
            }
            args.putInt("extra_tab_position", 0);
            infoFragment.setArguments(args);
            arrayList.add(infoFragment);

            // Schedule Fragment
            if(speakerVO!= null && CommonsDAO.hasFeature(1) && speakerVO.getFeatureId().equals(String.valueOf(4))) {
                ViewPagerListFragment scheduleFragment = new ViewPagerListFragment();
                Bundle schArgs = new Bundle();
                schArgs.putLong("extra_speaker_id", speakerID);
                schArgs.putInt("extra_tab_position", 1);
                scheduleFragment.setArguments(schArgs);
                arrayList.add(scheduleFragment);

                tabTitles = new String[]{getString(R.string.tab_info), getString(R.string.tab_schedule)};

            } else {
                tabTitles = new String[]{getString(R.string.tab_info)};
            }
        }

        @Override
        public int getCount() {
            // One or two, always equal to arrayList's size because both are filled in the same
            // branch.
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the fragment manager may hand back a restored fragment; keep that one.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Later getItem calls, from onPageSelected and onActivityResult, then reach the
            // fragment that is actually attached.
            arrayList.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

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
        // The only right-side button with behaviour; it exists only when setSpeakerBasicDetails
        // enabled sharing.
        shareSpeaker();
    }

    public void shareSpeaker() {
        // Sharing text comes from the feature and speaker id; unless the sharing type is custom,
        // it is wrapped in the social_share_speaker string with the speaker's full name.
        String message = CommonsDAO.getSharingText(Integer.parseInt(speakerVO.getFeatureId()), speakerID + "");
        if (!CommonsDAO.isSharingTypeCustom()) {
            message = getString(R.string.social_share_speaker, speakerVO.getFirstname() + " " + speakerVO.getLastname(), message);
        }
        Bitmap bm = null;

        if (speakerVO != null && speakerVO.getImageName() != null && speakerVO.getImageName().length() > 0) {
            final String img = imageUrl+speakerVO.getImageName();
            // The bitmap is attached only when the loader returns one right away; otherwise the
            // post is shared without an image.
            ImageLoader.ImageContainer imageResponse = EventEdgeApplication.mImageLoader.get(img, iv_userPic);
            if (imageResponse != null && imageResponse.getBitmap()!=null) {
                bm = imageResponse.getBitmap();
            }
        }
        startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this, message, bm));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // surveyId is -1 when the result has no survey id; any result carrying data reloads
            // the info tab.
            long surveyId = data.getLongExtra("extra_survey_id", -1);
            // Index 0 is always the info fragment, because the adapter adds it first in every
            // case.
            SpeakerDetailsInfoFragment infoFragment = (SpeakerDetailsInfoFragment) ((SampleFragmentPagerAdapter)viewPager.getAdapter()).getItem(0);
            if (infoFragment != null) {
                infoFragment.reloadFragment(surveyId);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int scrollY, int position, int firstVisibleItem) {

        // Only the visible tab moves the header, so scroll reports from tabs in the background are
        // ignored.
        if (viewPager.getCurrentItem() == position) {
            int scrollY1 = ParallaxUtil.getScrollY(view, mHeaderHeight, scrollY, firstVisibleItem);
            // Example with a clamp of -144: scrollY1 of 50 gives -50, while 300 gives max(-300,
            // -144) = -144 and the header stops there.
            ViewHelper.setTranslationY(mHeader, Math.max(-scrollY1, mMinHeaderTranslation));

            // The picture gets the same clamped value so it moves in step with the header for the
            // parallax effect.
            mHeaderPicture.setCurrentTranslation(Math.max(-scrollY1, mMinHeaderTranslation));
        }
    }
}
