/*
 * Shows one attendee's profile screen, loaded from the local profile store, with a parallax
 * header, a one-page info pager and actions that depend on the connection status. onCreate runs
 * init first, because init reads the attendee id and decides whether the profile is the user's
 * own, and setTabInfo runs before setAllViews, which needs the pager adapter. Connect, accept,
 * decline and block actions call AccountsAPI and update local DAOs, then redraw the buttons.
 * Unread chat counts are refreshed through a local SYNC_CHAT broadcast, which is received only
 * between onResume and onPause. Scroll callbacks from the info fragment move the header, clamped
 * at a minimum offset.
 */
package com.ralnevel.android.eventedge.profiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.chat.ChatDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ProfileDetailActivity extends BaseActivity implements FragmentScrollListner, View.OnClickListener {

    /**
     * Static, so it is shared by every instance; onCreate sets it from the "fromSearch" extra only
     * when the profile loads.
     */
    public static boolean backLinkButton = false;
    private CustomTextView btnConnect;
    /**
     * True only when the attendee id from the intent equals EventEdgeApplication.PROFILE_ID; it
     * hides the block button and skips all connection controls.
     */
    private boolean me;
    /**
     * Starts as an empty string and is replaced by the "attendeeId" extra in init.
     */
    private String attendeeID = "";
    private ProfileVO profileVO;
    private RoundedImageView userPic;
    private ViewPager viewPager;
    /**
     * Set only by the accept click, so that setGroupedFields reloads the full profile once;
     * setGroupedFields resets it right away.
     */
    private boolean isConnected;
    private View view;
    private int mHeaderHeight;
    /**
     * Lowest header translation in pixels; onScroll never moves the header above this.
     */
    private int mMinHeaderTranslation;
    private View mHeader;
    private ParallaxImageView mHeaderPicture;
    private TextView textViewChatCount;
    /**
     * Request code for the chat screen; onActivityResult matches on it to trigger a chat-count
     * refresh.
     */
    private static final int REQUST_CHAT_DETAIL = 11;
    private TextView btnAttendeeBlock;
    /**
     * Keeps the newly selected page's list in line with the header's current offset. setTabInfo
     * attaches it only when there is more than one tab title.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (mHeader != null) {
                // getItem returns the stored fragment, which instantiateItem keeps current, so the
                // cast reaches the fragment that is really on screen.
                ScrollableHeaderFragment currentHolder = (ScrollableHeaderFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(position);
                currentHolder.adjustScroll(mHeader.getHeight(), (int) ViewHelper.getTranslationY(mHeader));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Builds the launch intent; init reads the same "attendeeId" key back.
     */
    public static Intent getIntent(Context context, String friendId) {
        Intent intent = new Intent(context, ProfileDetailActivity.class);
        intent.putExtra("attendeeId", friendId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // Connection status comes from the local lists store; an empty or null result is treated
        // as "N", the status that offers the connect button.
        String status = ProfileListsDAO.getConnectionStatus(attendeeID);
        if (TextUtils.isEmpty(status)) {
            status = "N";
        }

        // Full details are requested only for the user's own profile or when the status is "C";
        // otherwise the second argument is false.
        profileVO = ProfileDAO.getProfile(attendeeID, me || status.equals("C"));
        // A null profile means the attendee is not stored locally, so the screen shows a toast and
        // closes instead of drawing empty views.
        if (profileVO != null) {
            profileVO.setConnectionStatus(status);
            setTabInfo();
            setAllViews();
            if (getIntent().getExtras() != null) {
                backLinkButton = getIntent().getExtras().getBoolean("fromSearch");
            }
            // With the contact_swap feature off, both connection buttons are hidden after
            // setAllViews, which overrides any visibility setAllViews chose.
            if (!CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
                btnConnect.setVisibility(View.GONE);
                btnAttendeeBlock.setVisibility(View.GONE);
            }
        } else {
            CommonUtil.showToast(this, getString(R.string.error_profile_not_exist));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver that onResume registered, so chat-count updates only reach this
        // screen while it is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));
    }

    /**
     * Refreshes the unread badge on each SYNC_CHAT broadcast; exceptions are printed and swallowed
     * so a failed count lookup cannot end the callback with an error.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateChatCount();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Inflates the layout, sets up the action bar, reads the attendee id, logs the view to both
     * analytics services and finds the views the rest of the class uses. Without extras it shows
     * an error and finishes, and no views are bound.
     */
    private void init() {
        view = inflater.inflate(R.layout.attendee_detail, getMiddleContent());
        setHomeButton();
        if (getIntent().getExtras() != null) {
            setLeftActionBtn1Resource(R.attr.back, false, true);//change the first icon to back
            setLeftActionBtn2Resource(R.attr.home, false, true);
            stopFlipping();
            startFlipping();
            setDetailModuleName();
            attendeeID = getIntent().getExtras().getString("attendeeId");
            // The null check comes before equals, so a missing "attendeeId" extra leaves me false.
            if (attendeeID != null && attendeeID.equals(EventEdgeApplication.PROFILE_ID)) {
                me = true;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("profile_id", attendeeID);
            FlurryAgent.logEvent("AttendeeDetail", map);
            AnalyticsUtil.logEvent("AttendeeDetail", map);
            // Must run before any onScroll call, because onScroll reads the header height and
            // minimum translation it computes.
            initParralaxHeader();
            userPic = (RoundedImageView) view.findViewById(R.id.iv_userPic);
            mHeaderPicture = (ParallaxImageView) view.findViewById(R.id.header_picture);
            viewPager = (ViewPager) view.findViewById(R.id.pager);
            mHeader = view.findViewById(R.id.header);
            btnConnect = (CustomTextView) view.findViewById(R.id.btnConnectRequest);
            btnAttendeeBlock = (TextView) view.findViewById(R.id.btnAttendeeBlock);
            btnAttendeeBlock.setOnClickListener(this);
            // Colours the connect button's selector from a resource colour; the block button is
            // styled only by the layout.
            GraphicsUtil.setSelector(btnConnect, ContextCompat.getColor(this, R.color.attendee_option_connect));

            if (me) {
                btnAttendeeBlock.setVisibility(View.GONE);
            } else {
                btnConnect.setVisibility(View.VISIBLE);
                // Sets the block button label from the stored block state without animation; the
                // animated form is used after a block request.
                updateBlockedStatus(false);
            }
        } else {
            showMessage(this, R.string.err_msg_no_detail);
            finish();
        }
    }


    /**
     * Builds the pager with a single info page; with one title the tab strip is hidden and the
     * page-change listener is never attached.
     */
    private void setTabInfo() {
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view
                .findViewById(R.id.tabs);
        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        String[] titles = new String[]{getString(R.string.tab_info)};
        viewPager.setAdapter(new SampleFragmentPagerAdapter(titles, profileVO));

        // The tab strip and page-change listener are wired only for two or more pages, so adding a
        // second title here also enables header syncing between pages.
        if (titles.length > 1) {
            tabs.setOnPageChangeListener(onPageChangeListener);
            tabs.setViewPager(viewPager);
        } else {
            tabs.setVisibility(View.GONE);
        }
    }

    /**
     * Reads header sizes once. For example, with a min header height of 200px and a top bar height
     * of 56px, mMinHeaderTranslation is -200 + 56 = -144, so the header can slide up at most
     * 144px.
     */
    private void initParralaxHeader() {
        int mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        mMinHeaderTranslation = -mMinHeaderHeight + getResources().getDimensionPixelSize(R.dimen.topbar_height);
    }

    /**
     * The label is the only place the block state shows, and SetPermission.onPreExecute reads this
     * label to decide whether to block or unblock, so both must use the same string resources.
     */
    private void updateBlockedStatus(boolean animate) {
        // "2" is the same permission type that the block click passes to SetPermission, so the
        // label reflects what that request changed.
        boolean attendeesBlock = ProfileListsDAO.checkAttendeeBlocked(attendeeID, "2");
        if (attendeesBlock) {
            btnAttendeeBlock.setText(R.string.attendee_blocked);
        } else {
            btnAttendeeBlock.setText(R.string.attendee_block);
        }
        if(animate)
            btnAttendeeBlock.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up));
    }

    /**
     * Does nothing until showConnectedView has found the count view, so broadcasts that arrive
     * before that are ignored. Showing or hiding the parent hides the whole badge, not just the
     * number.
     */
    private void updateChatCount() {
        if (textViewChatCount != null) {
            int count = ChatDAO.getUnreadCount(attendeeID);
            if (count > 0) {
                textViewChatCount.setText(String.valueOf(count));
                ((View) textViewChatCount.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) textViewChatCount.getParent()).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A chat screen that returns RESULT_OK triggers the SYNC_CHAT broadcast, which the
        // registered receiver turns into an updateChatCount call.
        if (requestCode == REQUST_CHAT_DETAIL && resultCode == RESULT_OK) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralnevel.android.eventedge.SYNC_CHAT"));
        }
    }

    private void setAllViews() {
        // An admin preference can disable the connect button; it stays visible but cannot be
        // pressed.
        if (SharedPreferenceUtil.getBoolean("block_connection_admin", false)) {
            btnConnect.setEnabled(false);
        }

        if (profileVO != null) {
            String status = profileVO.getConnectionStatus();
            if (TextUtils.isEmpty(status)) {
                status = "N";
            }
            // Adds the add-contact icon; its click goes to onRightActionButton1Click.
            setRightActionBtn1Resource(R.attr.addcontact, false, true);
            setBasicAttendeeDetails();
            boolean showConnections = CommonsDAO.isSocialFeatureAvailale("contact_swap");
            // Connection controls are drawn only for other attendees. With contact_swap on, "N"
            // shows connect, "P" shows either the reply panel or a pending label, and "C" shows
            // chat and meeting. With it off, only "C" is handled.
            if (!me) {
                if (showConnections) {
                    if (status.equals("N")) {
                        btnAttendeeBlock.setVisibility(View.VISIBLE);
                        setConnectButton();
                    } else {
                        btnAttendeeBlock.setVisibility(View.GONE);
                        if (status.equals("P")) {
                            // For a pending request, the store tells which side must answer: if
                            // this user must reply, accept/decline are shown; otherwise the button
                            // reads pending.
                            boolean iNeedToReply = ProfileListsDAO.getConnectionResponseNeeded(attendeeID);
                            if (iNeedToReply) {
                                showReplyView();
                            } else {
                                btnConnect.setText(getString(R.string.profile_request_pending));
                                // Any non-null tag marks the request as already sent; connect()
                                // checks only that the tag is not null, not its value.
                                btnConnect.setTag(false);
                            }
                        } else if (status.equals("C")) {
                            showConnectedView();
                        }
                    }
                    // The click handler is attached in every contact_swap case, but connect()
                    // refuses a second request when the tag is set.
                    btnConnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connect();
                        }
                    });
                } else {
                    if (status.equals("C")) {
                        showConnectedView();
                    }
                }
            }

            // These run whatever the status is; setUserPic relies on the adapter that setTabInfo
            // installed.
            setJobTitle();
            setUserPic();
            setGroupedFields();
        }
    }

    /**
     * Label is the connect_with string, a space and the first name, upper-cased. With "Connect
     * with" and "Ana" it reads "CONNECT WITH ANA".
     */
    private void setConnectButton() {
        StringBuffer buffer = new StringBuffer(getString(R.string.connect_with));
        buffer.append(" ").append(profileVO.getFirstName());
        btnConnect.setText(buffer.toString().toUpperCase());
    }

    /**
     * Shows the chat button only when feature 28 is present and the meeting button only when
     * feature 99 is present, then hides the connect button. It also binds textViewChatCount, which
     * updateChatCount needs before it can show a badge.
     */
    private void showConnectedView() {
        if (CommonsDAO.hasFeature(28)) {
            View btnlytChat = view.findViewById(R.id.btnlytChat);
            btnlytChat.setVisibility(View.VISIBLE);
            StringBuffer buffer = new StringBuffer(getString(R.string.attendee_detail_chat_btn));
            buffer.append(" ").append(profileVO.getFirstName());
            ((TextView) view.findViewById(R.id.btnChat)).setText(buffer.toString().toUpperCase());
            GraphicsUtil.setSelector(btnlytChat, ContextCompat.getColor(this, R.color.attendee_option_chat));
            textViewChatCount = (TextView) view.findViewById(R.id.txt_msg_count);
            btnlytChat.setOnClickListener(this);
            updateChatCount();
        } else {
            view.findViewById(R.id.btnlytChat).setVisibility(View.GONE);
        }
        if (CommonsDAO.hasFeature(99)) {
            View btnMeeting = view.findViewById(R.id.btnMeeting);
            btnMeeting.setOnClickListener(this);
            GraphicsUtil.setSelector(btnMeeting, ContextCompat.getColor(this, R.color.attendee_option_meeting));
        } else {
            view.findViewById(R.id.btnMeeting).setVisibility(View.GONE);
        }
        btnConnect.setVisibility(View.GONE);
    }

    /**
     * Replaces the connect button with an accept/decline panel that names the requester in bold.
     */
    private void showReplyView() {
        btnConnect.setVisibility(View.GONE);
        findViewById(R.id.layoutConnectionReply).setVisibility(View.VISIBLE);
        StringBuilder builder = new StringBuilder(profileVO.getFirstName());
        if (profileVO.getLastName() != null) {
            builder.append(" ").append(profileVO.getLastName());
        }
        // A length of 1 means the first and last names were both empty and only the separating
        // space is left, so the nickname is appended. With "", "" and "Nick" the name becomes "
        // Nick".
        if (builder.length() == 1) {
            builder.append(profileVO.getNickName());
        }

        String name = builder.toString();
        SpannableString spanString = new SpannableString(getString(R.string.notification_new_contact, name));
        // Bolds the first name.length() characters, which matches the name only if the formatted
        // string places the name at its start.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);

        ((TextView) findViewById(R.id.textUserWantsToConnect)).setText(spanString);
        findViewById(R.id.btnAcceptRequest).setOnClickListener(this);
        GraphicsUtil.setSelector(findViewById(R.id.btnAcceptRequest), ContextCompat.getColor(this, R.color.color_swipe_confirm));
        GraphicsUtil.setSelector(findViewById(R.id.btnDeclineRequest), ContextCompat.getColor(this, R.color.color_swipe_decline));
        findViewById(R.id.btnDeclineRequest).setOnClickListener(this);
    }

    /**
     * Sends a connection request unless the button tag shows one is already pending, in which case
     * an alert names the attendee.
     */
    private void connect() {
        if (btnConnect.getTag() != null) {
            CommonUtil.showOKAlert(ProfileDetailActivity.this, getString(R.string.profile_connection_request_alread_pending, ProfileDAO.getName(attendeeID)));
        } else {
            // The network call runs on the shared thread pool; the local state below is updated at
            // once, without waiting for the server's answer.
            EventEdgeApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    AccountsAPI.makeNewConnectionRequest(EventEdgeApplication.PROFILE_ID, attendeeID);
                }
            });

            // Marks the connection as pending locally so that later screens loaded from the store
            // see "P".
            ProfileDAO.updateMyConnections("P", attendeeID);
            CommonUtil.showSnackbar(this, view, getString(R.string.profile_connection_request_sent, ProfileDAO.getName(attendeeID)));
            // RESULT_OK tells the caller that the connection state changed.
            setResult(Activity.RESULT_OK);
            btnConnect.setText(getString(R.string.profile_request_pending));
            // Setting the tag makes a later tap show the already-pending alert instead of sending
            // again.
            btnConnect.setTag(false);
            ((ProfileDetailInforFragment) (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(INFO_TAB_POS))).hideAttendeeOptions();
        }

    }

    /**
     * When the accept flow has set isConnected, reloads the profile with full details, marks it
     * "C" and clears the flag, so the reload happens once per accept.
     */
    private void setGroupedFields() {
        if (isConnected) {
            profileVO = ProfileDAO.getProfile(attendeeID, true);
            if (profileVO != null) {
                profileVO.setConnectionStatus("C");
            }
            isConnected = false;
        }
    }

    /**
     * Builds the display name from salutation, first name, last name and nickname, skipping empty
     * parts. With "Dr", "Ana", "Ruiz" and "Ani" it shows "Dr Ana Ruiz (Ani)".
     */
    private void setBasicAttendeeDetails() {
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(profileVO.getSalutation())) {
            builder.append(profileVO.getSalutation());
            builder.append(" ");
            builder.append(profileVO.getFirstName());
        } else {
            builder.append(profileVO.getFirstName());
        }

        if (!TextUtils.isEmpty(profileVO.getLastName())) {
            builder.append(" ");
            builder.append(profileVO.getLastName());
        }

        if (!TextUtils.isEmpty(profileVO.getNickName())) {
            builder.append(" ").append("(").append(profileVO.getNickName()).append(")");
        }

        ((CustomTextView) view.findViewById(R.id.txt_fname)).setText(builder.toString());

        // The company goes into the txt_email view; when the company is empty, that view keeps its
        // layout text.
        if (!TextUtils.isEmpty(profileVO.getCompany())) {
            ((CustomTextView) view.findViewById(R.id.txt_email)).setText(profileVO.getCompany());
        }
    }

    /**
     * With a single pager page, enlarges the avatar to the header_profile_pic size with a 5dp
     * bottom margin, then loads it. The same image is loaded again, blurred, as the parallax
     * header background.
     */
    private void setUserPic() {
        if (viewPager.getAdapter().getCount() == 1) {
            int size = getResources().getDimensionPixelSize(R.dimen.header_profile_pic);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) userPic.getLayoutParams();
            params.width = size;
            params.height = size;
            params.bottomMargin = DeviceUtil.convertDpToPixel(5, this);
            userPic.setLayoutParams(params);
        }

        userPic.setDefaultImageResId(R.drawable.default_people);
        if (!TextUtils.isEmpty(profileVO.getPicture())) {
            // The URL is the base URL, the profile image path string and the picture file name,
            // joined with nothing between them.
            StringBuilder imageUrl = new StringBuilder(UrlUtil.EE_BASE_URL);
            imageUrl.append(getString(R.string.profile_image_path_)).append(profileVO.getPicture());
            userPic.setImageUrl(imageUrl.toString(), EventEdgeApplication.mImageLoader);
            // A second request to the shared loader feeds the header. A load error or a response
            // without a bitmap leaves the header grey; otherwise the header shows the bitmap
            // blurred with radius 3.
            EventEdgeApplication.mImageLoader.get(imageUrl.toString(), new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response != null && response.getBitmap() != null) {
                        Bitmap bitmap = ParallaxUtil.fastblur(response.getBitmap(), 3);
                        mHeaderPicture.setImageBitmap(bitmap);
                    } else {
                        mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
                    }
                }
            });
        } else {
            // With no picture, the avatar falls back to the default image set above and the header
            // is grey.
            userPic.setImageUrl(null, EventEdgeApplication.mImageLoader);
            mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
    }

    /**
     * Shows the designation under the name only when it is non-null and non-empty; otherwise the
     * row is removed from the layout.
     */
    private void setJobTitle() {
        if (profileVO.getDesignation() != null && profileVO.getDesignation().length() > 0) {
            view.findViewById(R.id.txt_subTitle).setVisibility(View.VISIBLE);
            ((CustomTextView) view.findViewById(R.id.txt_subTitle)).setText(profileVO.getDesignation());
        } else {
            view.findViewById(R.id.txt_subTitle).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system insert-contact screen filled with the name and the first three phone
     * numbers and emails from the profile's contact list.
     */
    public void addContact() {
        FlurryAgent.logEvent("AttendeeAddedToAddressBookNum");
        AnalyticsUtil.logEvent("AttendeeAddedToAddressBookNum");
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, profileVO.getFirstName() + " " + profileVO.getLastName());

        ArrayList<ProfileContactVO> list = profileVO.getContactsList();

        //Phone Numbers
        String PHONE_CONSTS[] = {
                ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE
        };

        // Type keys line up by index with PHONE_CONSTS, so slot n's number and label go into
        // matching extras.
        String PHONE_TYPE_CONSTS[] = {
                ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE
        };

        //email addresses
        String EMAIL_CONSTS[] = {
                ContactsContract.Intents.Insert.EMAIL,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL
        };

        String EMAIL_TYPE_CONSTS[] = {
                ContactsContract.Intents.Insert.EMAIL_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE
        };

        // The two arrays are parallel: a contact's type code is looked up in value_choice, and the
        // label at the same index in type_choice is sent.
        String[] contactTypeFull = getResources().getStringArray(R.array.type_choice);
        String[] contactCodes = getResources().getStringArray(R.array.value_choice);

        // Each phone entry takes the next slot. A fourth phone gives slot 3, indexing past the
        // three keys throws, and the catch prints it, so only the first three are added.
        if (list != null && list.size() > 0) {
            int phoneIndex = 0;
            for (int i = 0; i < list.size(); i++) {
                ProfileContactVO vo = list.get(i);
                try {
                    // Field type "3" entries are handled in this pass; a null field type also
                    // lands in the catch and is skipped.
                    if (vo.getFk_field_type_id().equals("3")) {
                        //if phone number
                        int slot = phoneIndex++;
                        intent.putExtra(PHONE_CONSTS[slot], vo.getValue());
                        // A type code with no match in value_choice leaves that slot without a
                        // type extra.
                        for (int k = 0; k < contactCodes.length; k++) {
                            if (contactCodes[k].equalsIgnoreCase(vo.getContact_type())) {
                                intent.putExtra(PHONE_TYPE_CONSTS[slot], contactTypeFull[k]);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Emails run in a separate pass with their own counter, so phones and emails each fill up
        // to three slots independently.
        if (list != null && list.size() > 0) {
            int emailIndex = 0;
            for (int i = 0; i < list.size(); i++) {
                ProfileContactVO vo = list.get(i);
                try {
                    // Field type "2" entries are handled in this pass, with the same three-slot
                    // limit through the catch.
                    if (vo.getFk_field_type_id().equals("2")) {
                        //if email address
                        int slot = emailIndex++;
                        intent.putExtra(EMAIL_CONSTS[slot], vo.getValue());
                        for (int k = 0; k < contactCodes.length; k++) {
                            if (contactCodes[k].equalsIgnoreCase(vo.getContact_type())) {
                                intent.putExtra(EMAIL_TYPE_CONSTS[slot], contactTypeFull[k]);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        startActivity(intent);
    }

    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    /**
     * Asks for confirmation before adding to contacts; "No" only closes the dialog.
     */
    @Override
    public void onRightActionButton1Click() {
        String title = getString(R.string.alert_title_add_to_contact);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getString(R.string.alert_message_add_to_contact))
                .setNegativeButton(R.string.alert_btn_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        })
                .setPositiveButton(R.string.alert_btn_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                addContact();
                            }
                        }).show();
    }

    @Override
    public void onRightActionButton2Click() {
    }

    /**
     * A single dialog is created lazily and reused for each block request.
     */
    private ProgressDialog progress;

    /**
     * Updates the message and the cancel handling each time, then shows the dialog; touching
     * outside does not dismiss it.
     */
    private void showProgress(String message) {
        if (progress == null) {
            progress = new ProgressDialog(this);
        }
        progress.setMessage(message);
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progress.cancel();
            }
        });
        progress.show();
    }

    /**
     * Safe to call before any showProgress, since it does nothing while no dialog exists.
     */
    private void stopProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Position of the info fragment in the pager, used both for its tab-position argument and to
     * fetch it from the adapter.
     */
    public static final int INFO_TAB_POS = 0;

    /**
     * Only scrolls from the visible page move the header, so hidden pages cannot fight over it.
     * The offset is negated and clamped: with mMinHeaderTranslation of -144 and a scroll of 300,
     * max(-300, -144) gives -144.
     */
    @Override
    public void onScroll(AbsListView view, int scrollY, int page, int firstVisibleItem) {

        if (viewPager.getCurrentItem() == page) {
            int _scrollY = ParallaxUtil.getScrollY(view, mHeaderHeight, scrollY, firstVisibleItem);
            ViewHelper.setTranslationY(mHeader, Math.max(-_scrollY, mMinHeaderTranslation));
            mHeaderPicture.setCurrentTranslation(Math.max(-_scrollY, mMinHeaderTranslation));
        }

    }

    /**
     * Pager adapter that holds the fragments in a list instead of creating one per getItem call,
     * so getItem can be used to reach a live fragment.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

        private String[] titles = null;

        private ArrayList<Fragment> arrayList;

        /**
         * The fragment is built once; instantiateItem swaps in the instance the pager shows (a
         * restored one after recreation), so callers of getItem() can cast it and call its methods.
         */
        public SampleFragmentPagerAdapter(String[] titles, ProfileVO profileVO) {
            super(getSupportFragmentManager());
            this.titles = titles;
            arrayList = new ArrayList<Fragment>(titles.length);
            ProfileDetailInforFragment fragment1 = ProfileDetailInforFragment.newInstance(profileVO);
            // The tab position goes into the fragment's arguments, which newInstance must have
            // created, since getArguments is used without a null check.
            fragment1.getArguments().putInt("extra_tab_position", INFO_TAB_POS);
            arrayList.add(fragment1);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int postition) {
            return arrayList.get(postition);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated, the fragment manager may return a restored fragment
            // instead of the one built in the constructor, so the list is updated to point at it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            arrayList.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Passes the click to the base class first, then handles block, accept, decline and chat;
     * other ids get only the base handling.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.btnAttendeeBlock:
                // Block and unblock use the same request; SetPermission reads the button label to
                // choose which, with permission type 2.
                new SetPermission().execute(attendeeID, String.valueOf(2));
                break;

            case R.id.btnAcceptRequest:
                // Accepting updates the server and the local store, swaps in the connected
                // controls, reloads the info fragment and hides the reply panel.
                AccountsAPI.updateConnectionStatus(attendeeID, "C", true);
                ProfileDAO.updateMyConnections("C", attendeeID);
                showConnectedView();
                ProfileDetailInforFragment fragment = (ProfileDetailInforFragment) (((SampleFragmentPagerAdapter) viewPager.getAdapter()).getItem(INFO_TAB_POS));
                fragment.reload();
                findViewById(R.id.layoutConnectionReply).setVisibility(View.GONE);
                // Setting the flag just before setGroupedFields makes it reload the profile with
                // full details for status "C".
                isConnected = true;
                setGroupedFields();
                // Error message 2049, with its ##attendee_name## placeholder filled, is preferred;
                // when it is empty, a built-in success string is used.
                String msg = ErrorsDAO.getErrorMessage(this, 2049, null);
                if (!TextUtils.isEmpty(msg)) {
                    msg = msg.replace("##attendee_name##", ProfileDAO.getName(attendeeID));
                } else {
                    msg = getString(R.string.profile_connection_success, ProfileDAO.getName(attendeeID));
                }
                CommonUtil.showSnackbar(this, view, msg);
                // The same notification-visibility update runs on accept and on decline for this
                // attendee.
                NotificationDAO.changeNotificationVisibility(attendeeID, String.valueOf(1));
                setResult(Activity.RESULT_OK);
                break;

            case R.id.btnDeclineRequest:
                AccountsAPI.updateConnectionStatus(attendeeID, "N", true);
                NotificationDAO.changeNotificationVisibility(attendeeID, "1");
                ProfileDAO.updateMyConnections("N", attendeeID);
                setResult(Activity.RESULT_OK);
                // Decline closes the screen with RESULT_OK before the snackbar is shown; message
                // 2050 is used in the same way as 2049 on accept.
                finish();
                msg = ErrorsDAO.getErrorMessage(this, 2050, null);
                if (!TextUtils.isEmpty(msg)) {
                    msg = msg.replace("##attendee_name##", ProfileDAO.getName(attendeeID));
                } else {
                    msg = getString(R.string.profile_connection_you_decline, ProfileDAO.getName(attendeeID));
                }
                CommonUtil.showSnackbar(this, view, msg);
                break;

            case R.id.btnlytChat:
                // Opens the chat for this attendee for a result, so that onActivityResult can
                // trigger a count refresh.
                Intent i = new Intent(this, ChatConversationActivity.class);
                i.putExtra("attendeeId", "" + attendeeID);
                // Tells the chat screen whether an unread badge was showing, then hides the badge,
                // since opening the chat shows those messages.
                i.putExtra("arg_result_ok_on_load", ((View) textViewChatCount.getParent()).getVisibility() == View.VISIBLE);
                startActivityForResult(i, REQUST_CHAT_DETAIL);
                ((View) textViewChatCount.getParent()).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Runs a block or unblock request in the background. onPreExecute picks the direction and
     * locks the button, doInBackground calls the API and stores a successful result, and
     * onPostExecute unlocks, redraws and reports errors.
     */
    private class SetPermission extends AsyncTask<String, Void, JSONObject> {
        /**
         * 1 means block and 0 means unblock; it is set on the UI thread before doInBackground
         * reads it.
         */
        private int block = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnAttendeeBlock.setEnabled(false);
            showProgress(getString(R.string.setting_progress_dialog_msg));
            // A label equal to the attendee_block string means the attendee is not blocked yet, so
            // the request blocks; any other label unblocks.
            block = (btnAttendeeBlock.getText().equals(getString(R.string.attendee_block))) ? 1 : 0;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = AccountsAPI.setPermission(params[0], params[1], block == 1);
            // The local permission is written only for code 200 with a non-empty permission id, so
            // a failed call leaves the stored state unchanged.
            if (response.optInt("code") == 200 && !TextUtils.isEmpty(response.optString("acnt_profile_permission_id"))) {
                String permission_id = response.optString("acnt_profile_permission_id");
                ProfileDAO.updateProfilePermision(permission_id, EventEdgeApplication.PROFILE_ID, params[0], 2, block);
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            btnAttendeeBlock.setEnabled(true);
            stopProgress();
            // Re-reads the block state from the store, so the label changes only if doInBackground
            // saved the new permission, and animates it.
            updateBlockedStatus(true);
            // Any code other than 200 is shown as a snackbar built from the response.
            if (result.optInt("code") != 200) {
                ErrorsDAO.showSnackbarError(ProfileDetailActivity.this, view, result);
            }
        }

    }
}
