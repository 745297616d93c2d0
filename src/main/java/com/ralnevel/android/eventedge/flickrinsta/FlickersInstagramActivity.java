/*
 * Shows a grid of photos from Flickr, from an Instagram tag feed, or from both, depending on an
 * event setting. loadImages fetches on a background thread, merges each new batch into the shared
 * list and posts LOAD_IMAGE or ERROR to the main-thread handler, which feeds the adapter and
 * switches the loading and error views. Pull-to-refresh, reaching the end of the grid, the retry
 * button and a successful upload each start a load, and each of these checks threadFlag first. The
 * action-bar buttons handle sharing, Flickr login, upload and logout. Tapping a cell opens a
 * detail screen with the whole list and the tapped index.
 */
package com.ralnevel.android.eventedge.flickrinsta;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.flickr.FlickrAuthActivity;
import com.ralnevel.android.eventedge.flickr.FlickrBean;
import com.ralnevel.android.eventedge.flickr.FlickrUploadActivity;
import com.ralnevel.android.eventedge.instagram.InstagramApp;
import com.ralnevel.android.eventedge.instagram.InstagramSession;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapHandler;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.SortingPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements RemoteBitmapCallback so that each finished thumbnail download posts LOAD_IMAGE and
 * redraws the grid.
 */
public class FlickersInstagramActivity extends BaseActivity implements RemoteBitmapCallback {

	private GridView gridlist;
	private View view;
	private FlickrListAdapter adapter;
	/**
	 * Merged items shown by the grid. The loader thread replaces it with a new list object rather
	 * than editing it, and the handler hands it to the adapter on LOAD_IMAGE.
	 */
	private ArrayList<FlickrBean> list = new ArrayList<FlickrBean>();
	/**
	 * Batch built by the latest load. Flickr modes replace it with each fetch result, while
	 * Instagram-only mode keeps the same list and adds to it.
	 */
	private ArrayList<FlickrBean> flickerList;
	/**
	 * Last Flickr page loaded. It is pre-incremented before each fetch and put back when the load
	 * fails, so 0 makes the next request ask for page 1. Page 1 then clears the list.
	 */
	private int page_no = 0;
	/**
	 * Bitmap loader created in onCreate and terminated in onDestroy. The idle-scroll pass asks it
	 * for the thumbnails of the visible cells.
	 */
	public static RemoteBitmapHandler imageHandler = null;
	/**
	 * True while no load runs. It is set false just before the loader thread starts and set true
	 * again in that thread's finally block.
	 */
	private boolean threadFlag = true;
	/**
	 * Gap between cells in dp, converted to pixels when the cell width is computed.
	 */
	private static final int IMAGE_SPACING = 6;
	private LinearLayout loadinglayout;
	private SwipeRefreshLayout refreshLayout;
	private TextView headerStatus;
	private ProgressBar progressBar;
	private static final int ERROR = 2;
	private static final int LOAD_IMAGE = 1;
	private Button mButtonTryagain;
	/**
	 * Handler code that puts the invalid-photoset text in the header.
	 */
	protected static final int INVALID_PHOTOSET_ID = 9;
	/**
	 * Bundle key under which page_no is saved and restored.
	 */
	private String SAVED_POSITION = "saved_position";
	/**
	 * Read from the intent. It defaults to 42 when extras exist without this key, and stays 0 when
	 * there are no extras.
	 */
	private int featureId;
	private boolean isLoggedIn = false;
	/**
	 * Last Instagram response. It is reset to null before each Instagram step, so null after a
	 * load means no request was made or nothing came back.
	 */
	private JSONObject instagram;
	private InstagramSession iSession;
	private InstagramApp mApp;
	/**
	 * flickOrInstagram is 1 for Instagram only, 2 for Flickr only, and any other value for both.
	 * flickrListCount totals the Flickr items loaded since page 1.
	 */
	private int flickOrInstagram, flickrListCount;
	/**
	 * Tag feed URL. After an end-of-grid load it holds the next_url of the last response instead.
	 */
	private String instagram_search_url;
	private static final int LOGIN = 400;
	private static final int FLICKR_ONLY = 2;
	private static final int INSTAGRAM_ONLY = 1;
	private static final int LOAD_NEXT = 0;
	private static final int LOAD_RECENT = 1;
	private SortingPopup popup;
	private static final int UPLOAD = 300;
	/**
	 * min_tag_id from the last pagination block. Recent-only loads send it, and while it is empty
	 * they fetch nothing.
	 */
	protected String minTagId;
	/**
	 * next_url from the last next-page response. The scroll listener copies it into
	 * instagram_search_url.
	 */
	private String nexturl;
	/**
	 * Set by the scroll listener. The next-page fetch then sends null params and clears the flag.
	 */
	protected boolean isBottomRefresh;
	/**
	 * Set when an end-of-grid load got no Instagram response. Further end-of-grid loads then run
	 * only while Flickr reports more pages.
	 */
	protected boolean isInstagramLastItemFetched;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_POSITION, page_no);
	}

	private void showInvalidPhotosetIdError() {
		showMessage(this, R.string.invalid_photoset);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the page from a recreated instance. setValues still reloads from page 1
			// when the list is empty.
			page_no = savedInstanceState.getInt(SAVED_POSITION);
		}
		imageHandler = new RemoteBitmapHandler();
		// Order matters: init inflates the layout that findAllViews searches, initGridView needs
		// the grid found there, and setValues needs the adapter made by initGridView.
		init();
		findAllViews();
		initGridView();
		setListeners();
		setValues();
		AnalyticsUtil.logEvent("FINum");
		FlurryAgent.logEvent("FINum");
	}

	private void init() {
		view = inflater.inflate(R.layout.flicker_home, getMiddleContent());
		if (getIntent().getExtras() != null) {
			// The default 42 applies only when extras exist but carry no feature id.
			featureId = getIntent().getIntExtra("extra_feature_id", 42);
		}
		// Falls back to Instagram only when the event has no photo setting.
		flickOrInstagram = EventSettings.getInt("setting_photo_config", EventEdgeApplication.EVENT_ID, INSTAGRAM_ONLY);
		setHomeButton();
		setModuleNameByFeature(featureId);

		//Determine if the user is logged in or not, changing the right buttons per their authentication state
		if (CommonsDAO.isHasSharing(featureId)) {
			setRightActionBtn2Resource(R.attr.share, false, true);
		} else {
			OAuth oAuth = FlickrUtil.getOAuthToken(this);
			if (oAuth != null) {
				User user = oAuth.getUser();
				OAuthToken token = oAuth.getToken();
				// Counts as logged in only when the user id, token and token secret are all
				// present. Otherwise the login button is shown.
				if ((user != null && user.getId() != null && token != null && token.getOauthToken() != null
						&& token.getOauthTokenSecret() != null)) {
					isLoggedIn = true;
					setRightActionBtn1Visibility(true);
					setRightActionBtn1Resource(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark, false, false);
					setRightActionBtn2Resource(R.drawable.flickr_upload_btn, false);
					// Records the Flickr login and enables Flickr sharing in the shared
					// preferences.
					CommonUtil.saveIsFlickrLogin(true);
					SharedPreferenceUtil.putValue("share_via_flickr", true);
					SharedPreferenceUtil.save();
				} else {
					isLoggedIn = false;
					setRightActionBtn1Visibility(false);
					setRightActionBtn2Resource(R.drawable.flickr_login_btn, false);
				}
			} else {
				isLoggedIn = false;
				setRightActionBtn1Visibility(false);
				setRightActionBtn2Resource(R.drawable.flickr_login_btn, false);
			}
		}
		// In Instagram-only mode the overflow button, which holds Flickr logout, stays hidden even
		// when logged in.
		if (flickOrInstagram == INSTAGRAM_ONLY) {
			setRightActionBtn1Visibility(false);
		}
		initInstagramSearchUrl();
	}

	/**
	 * Builds the tag URL, for example a term of "food" gives the API URL followed by
	 * "tags/food/media/recent". With an empty term the field keeps its current value, so on first
	 * use it stays null and Instagram fetches are skipped.
	 */
	private void initInstagramSearchUrl() {
		String instaSearchKey = EventSettings.getString("instagram_search_term", EventEdgeApplication.EVENT_ID);
		if (!TextUtils.isEmpty(instaSearchKey)) {
			instagram_search_url = InstagramApp.getApiUrl() + "tags/" + instaSearchKey
					+ "/media/recent";
		}
	}

	private void findAllViews() {
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Rebuilds the tag URL because end-of-grid loads replace it with next_url. The
				// refresh then runs without the loading overlay as a recent load.
				initInstagramSearchUrl();
				refreshView(false, true);
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
				android.R.color.holo_red_dark);

		gridlist = (GridView) view.findViewById(R.id.gridView);
		loadinglayout = (LinearLayout) view.findViewById(R.id.headerlayout);
		headerStatus = (TextView) view.findViewById(R.id.txt_headerstatus);
		progressBar = (ProgressBar) view.findViewById(R.id.loading);
		mButtonTryagain = (Button) view.findViewById(R.id.btn_tryagain);
		GraphicsUtil.setBackground(mButtonTryagain, GraphicsUtil.getDefaultStateListDrawable());
	}

	/**
	 * Sizes the cells from the screen. In landscape, 1280 by 720 at density 1 gives 1280 / 250 = 5
	 * columns and (1280 - 36) / 5 = 248 px per cell. In portrait the cell is a third of the width
	 * less four gaps, for example (720 - 24) / 3 = 232 px, and the column count is left to the
	 * layout.
	 */
	private void initGridView() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		int imageWidth;
		if (width > height) {
			int noOfColumns = width / 250;
			imageWidth = ((width) - DeviceUtil.convertDpToPixel((noOfColumns + 1) * IMAGE_SPACING, this)) / noOfColumns;
			gridlist.setNumColumns(noOfColumns);
		} else {
			imageWidth = ((width) - DeviceUtil.convertDpToPixel((IMAGE_SPACING * 4), this)) / 3;
		}
		gridlist.setCacheColorHint(Color.TRANSPARENT);
		gridlist.setFocusable(false);
		gridlist.setOnScrollListener(scrollListener);
		gridlist.setOnItemClickListener(clickListener);
		// The adapter uses the computed cell width for its images.
		adapter = new FlickrListAdapter(this, this, imageWidth);
		gridlist.setAdapter(adapter);
	}

	private void setListeners() {
	}

	/**
	 * A new instance starts with an empty list, so this shows the overlay and loads page 1 when
	 * online. Offline it shows a toast and the error state with the retry button.
	 */
	private void setValues() {
		if (list != null && list.size() > 0) {
			adapter.setList(list);
		} else {
			if (NetworkUtil.isOnline(this)) {
				refreshView(true, false);
			} else {
				showMessage(this, R.string.err_msg_no_internet);
				handler.sendEmptyMessage(ERROR);
			}
		}
	}

	@Override
	protected void onResume() {
		// Rebuilds the Instagram client on every resume, so a token stored while the screen was
		// hidden is picked up.
		super.onResume();
		checkLoginStatus();
	}

	/**
	 * Sets button 1 to logout after an Instagram login that produced a token, and to login
	 * otherwise. A failure re-checks the status and shows the error only when there is still no
	 * token.
	 */
	InstagramApp.OAuthAuthenticationListener listener = new InstagramApp.OAuthAuthenticationListener() {

		@Override
		public void onSuccess() {
			if (mApp.hasAccessToken()) {
				iSession = new InstagramSession(FlickersInstagramActivity.this);
				setRightActionBtn1Resource(R.drawable.logout_btn, true, false);
			} else {
				setRightActionBtn1Resource(R.drawable.login_btn_withtext, true, false);
			}
		}

		@Override
		public void onFail(String error) {
			checkLoginStatus();
			if (!mApp.hasAccessToken())
				Toast.makeText(FlickersInstagramActivity.this, error, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Creates a new client each call. iSession is replaced only when a token exists, and requests
	 * add access_token only when both iSession and a token are present.
	 */
	private void checkLoginStatus() {
		mApp = new InstagramApp(this, "YOUR_INSTAGRAM_CLIENT_ID",
				"YOUR_INSTAGRAM_CLIENT_SECRET", "instagram://connect");
		mApp.setListener(listener);
		if (mApp.hasAccessToken()) {
			iSession = new InstagramSession(FlickersInstagramActivity.this);
		}
	}

	/**
	 * recent=true fetches only newer Instagram items, and only once minTagId is known (in the
	 * combined wall only past Flickr page 1, which clears the list).
	 * recent=false fetches the next page. Flickr always fetches page_no + 1. When offline, the
	 * error state is posted and no thread starts.
	 */
	private void loadImages(final boolean recent) {
		if (!NetworkUtil.isOnline(this)) {
			handler.sendEmptyMessage(ERROR);
			return;
		}
		// Cleared on the calling thread before the thread starts, so a second trigger arriving at
		// once is already refused.
		threadFlag = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Read before the Instagram branches flip the flag back.
				final boolean bottomRefresh = isBottomRefresh;
				// Kept so a failed load can put the page back, leaving the next attempt to request
				// the same page.
				final int startPage = page_no;
				try {
					if (flickerList == null)
						flickerList = new ArrayList<FlickrBean>();
					if (flickOrInstagram == FLICKR_ONLY) {
						// The pre-increment makes page_no 0 request page 1.
						flickerList = FlickrUtil.fetchFlickrs(FlickersInstagramActivity.this,
								FlickrUtil.getFickrUrl(FlickersInstagramActivity.this, ++page_no));
						if (flickerList == null)
							flickerList = new ArrayList<FlickrBean>();
						if (flickerList != null && flickerList.size() > 0) {
							// The count grows with each page, for example 20 after page 1 and 40
							// after page 2. Page 1 resets both the list and the count.
							flickrListCount += flickerList.size();
							if (page_no == 1) {
								list = new ArrayList<FlickrBean>();
								flickrListCount = flickerList.size();
							}
						} else {
							// Posted to the main thread because it shows a message. It appears
							// only if no Flickr item has been loaded since page 1.
							handler.post(new Runnable() {

								@Override
								public void run() {
									if (flickrListCount == 0)
										showInvalidPhotosetIdError();
								}
							});
						}
					} else if (flickOrInstagram == INSTAGRAM_ONLY) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("client_id", "YOUR_INSTAGRAM_CLIENT_ID");
						if (iSession != null && mApp.hasAccessToken())
							params.put("access_token", iSession.getAccessToken());
						// Reset so that a skipped fetch leaves null, which the end-of-list check
						// reads.
						instagram = null;
						int action = LOAD_NEXT;
						if (recent) {
							if (!TextUtils.isEmpty(minTagId)) {
								params.put("min_tag_id", minTagId);
								action = LOAD_RECENT;
								instagram = FlickrUtil.fetchInstagram(instagram_search_url, params, action);
							}
						} else {
							action = LOAD_NEXT;
							// On an end-of-grid load, params become null so that next_url is
							// requested as it stands.
							if (isBottomRefresh) {
								params = null;
								isBottomRefresh = !isBottomRefresh;
							}
							// No request is made without a URL, either because there is no search
							// term or because the last next_url was empty.
							if (!TextUtils.isEmpty(instagram_search_url)) {
								instagram = FlickrUtil.fetchInstagram(instagram_search_url, params, action);
							}
						}
						if (instagram != null) {
							Log.d("Instagram", instagram.toString());
							parseInstagramResponse(instagram, action, flickerList);
						}
					} else {
						// The combined mode fetches Flickr first and then adds Instagram items to
						// the same batch.
						flickerList = FlickrUtil.fetchFlickrs(FlickersInstagramActivity.this,
								FlickrUtil.getFickrUrl(FlickersInstagramActivity.this, ++page_no));
						if (flickerList == null)
							flickerList = new ArrayList<FlickrBean>();
						if (flickerList != null && flickerList.size() > 0) {
							flickrListCount += flickerList.size();
							if (page_no == 1) {
								list = new ArrayList<FlickrBean>();
								flickrListCount = flickerList.size();
							}

						} else {
							handler.post(new Runnable() {

								@Override
								public void run() {
									if (flickrListCount == 0)
										showInvalidPhotosetIdError();
								}
							});
						}
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("client_id", "YOUR_INSTAGRAM_CLIENT_ID");
						if (iSession != null && mApp.hasAccessToken())
							params.put("access_token", iSession.getAccessToken());
						instagram = null;
						int action = LOAD_NEXT;
						// Page 1 has cleared the list, so Instagram then reloads its first page
						// rather than fetching only the newer items.
						if (recent && page_no > 1) {
							if (!TextUtils.isEmpty(minTagId)) {
								params.put("min_tag_id", minTagId);
								action = LOAD_RECENT;
								instagram = FlickrUtil.fetchInstagram(instagram_search_url, params, action);
							}
						} else {
							action = LOAD_NEXT;
							if (isBottomRefresh) {
								params = null;
								isBottomRefresh = !isBottomRefresh;
							}
							if (!TextUtils.isEmpty(instagram_search_url)) {
								instagram = FlickrUtil.fetchInstagram(instagram_search_url, params, action);
							}
						}
						if (instagram != null) {
							Log.d("Instagram", instagram.toString());
							parseInstagramResponse(instagram, action, flickerList);
						}
					}
					// An end-of-grid load that got no Instagram response marks the feed as fully
					// read.
					if (bottomRefresh && instagram == null) {
						isInstagramLastItemFetched = true;
					}
					// Orders the batch by upload time, oldest first.
					Collections.sort(flickerList, new CustomComparator());
					// The set keeps the current items in their order and appends batch items that
					// are not already present, going by FlickrBean equality.
					LinkedHashSet<FlickrBean> hashSet = new LinkedHashSet<FlickrBean>(list);
					hashSet.addAll(flickerList);
					// A new list object is assigned, and the handler gives it to the adapter.
					list = new ArrayList<FlickrBean>(hashSet);
					Log.d("Instagram", list.toString());
					handler.sendEmptyMessage(LOAD_IMAGE);
				} catch (Exception e) {
					// Any failure puts the page back and shows the error state with retry.
					e.printStackTrace();
					page_no = startPage;
					handler.sendEmptyMessage(ERROR);
				} finally {
					threadFlag = true;
				}
			}
		}).start();
	}

	/**
	 * Handles only responses whose meta code is 200. A recent load updates minTagId. A next-page
	 * load sets minTagId only while nexturl is still empty and always stores next_url. Recent
	 * items go to the front of the batch and next-page items to the back.
	 */
	private void parseInstagramResponse(JSONObject jsonObject, int action, ArrayList<FlickrBean> flickerList) {
		if (flickerList == null)
			flickerList = new ArrayList<FlickrBean>();
		JSONObject meta = jsonObject.optJSONObject("meta");
		if (meta.optInt("code") == 200) {
			JSONObject pagination = jsonObject.optJSONObject("pagination");
			if (action == LOAD_RECENT) {
				minTagId = pagination.optString("min_tag_id");
			} else {
				if (TextUtils.isEmpty(nexturl)) {
					minTagId = pagination.optString("min_tag_id");
				}
				nexturl = pagination.optString("next_url");
			}
			JSONArray data = jsonObject.optJSONArray("data");
			if (data != null && data.length() > 0) {
				for (int i = 0; i < data.length(); i++) {
					try {
						JSONObject image = data.optJSONObject(i);
						FlickrBean bean = new FlickrBean();
						JSONObject obj = image.optJSONObject("images");
						if (obj != null) {
							// Uses the thumbnail URL for the grid and the standard_resolution URL
							// for the large image.
							bean.setThumbimgUrl(obj.optJSONObject("thumbnail").optString("url"));
							bean.setLargeimgUrl(obj.optJSONObject("standard_resolution").optString("url"));
						}
						obj = image.optJSONObject("caption");
						if (obj != null) {
							bean.setPhotoTitle(obj.optString("text"));
						}
						// Creation time is the sort key used by CustomComparator.
						bean.setUploadedOn(image.optLong("created_time"));
						if (action == LOAD_RECENT) {
							flickerList.add(0, bean);
						} else {
							flickerList.add(bean);
						}
					} catch (Exception e) {
						// A bad item is skipped and the rest of the page is still read.
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Built on the main thread, so messages from the loader thread run there and can touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOAD_IMAGE:
					loadinglayout.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
					// The adapter receives the current list object, which the loader replaces on
					// each load.
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					break;
				case INVALID_PHOTOSET_ID:
					progressBar.setVisibility(View.INVISIBLE);
					refreshLayout.setRefreshing(false);
					headerStatus.setText(getString(R.string.invalid_photoset));
					break;
				case ERROR:
					loadinglayout.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
					progressBar.setVisibility(View.INVISIBLE);
					headerStatus.setText(getString(R.string.err_msg_no_internet));
					mButtonTryagain.setVisibility(View.VISIBLE);
					// The listener is reattached on every error. A retry performs a recent-only
					// load once minTagId is known, otherwise a next-page load.
					mButtonTryagain.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Taps are ignored while a load is running.
							if (!threadFlag)
								return;
							mButtonTryagain.setVisibility(View.GONE);
							loadImages(!TextUtils.isEmpty(minTagId));
						}
					});
					break;
			}
		}
	};

	/**
	 * Does nothing while a load runs. Resetting page_no to 0 makes the next Flickr fetch page 1,
	 * which clears the list, and isPull2Refresh becomes the recent flag.
	 */
	public void refreshView(boolean show, boolean isPull2Refresh) {
		if (!threadFlag)
			return;
		page_no = 0;
		if (show) {
			loadinglayout.setVisibility(View.VISIBLE);
		}
		loadImages(isPull2Refresh);
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Triggers when the last visible cell reaches the end of the list, for example 24 + 6
			// >= 30.
			if ((firstVisibleItem + visibleItemCount) >= list.size()) {
				int pages = FlickrUtil.getPages();
				// Loads more while Flickr reports pages left, where -1 counts as unknown, or while
				// the Instagram feed is not fully read.
				if (((pages != -1 && page_no < pages) || !isInstagramLastItemFetched)) {
					loadinglayout.setVisibility(View.VISIBLE);
					if (adapter != null && threadFlag) {
						// Replaces the tag URL with next_url, and isBottomRefresh makes that
						// request go out without params.
						instagram_search_url = nexturl;
						isBottomRefresh = true;
						loadImages(false);
					}
				}
			} else {
				loadinglayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Once scrolling stops, requests thumbnails for the visible positions. A
					// position with no item throws, and that is ignored.
					for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
						try {
							imageHandler.getRemoteImage(list.get(i).getThumbimgUrl(), adapter.getImageDescriptor(), 0);
						} catch (Exception e) {
						}
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
			}
		}
	};

	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Passes the whole list and the tapped index, so the details screen can page through
			// all items.
			Intent intent = new Intent(FlickersInstagramActivity.this, FlickersInstagramDetailsActivity.class);
			intent.putExtra("featureId", featureId);
			intent.putExtra("beans", list);
			intent.putExtra("index", pos);
			startActivity(intent);
		}
	};

	@Override
	public void onLeftActionButton1Click() {
		// Both left buttons only reset the page and clear the list.
		doclose();
	}

	@Override
	public void onLeftActionButton2Click() {
		doclose();
	}

	@Override
	public void onRightActionButton1Click() {
		// Shows a popup with one logout option. Choosing it clears the Flickr token and login flag
		// and restores the login button.
		String[] options = { getString(R.string.option_logout) };
		popup = new SortingPopup(this, options);
		popup.getPopupWindow().setWidth(DeviceUtil.convertDpToPixel(150.0F, this));
		popup.getSortingListview().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.hidePopup();
				isLoggedIn = false;
				FlickrUtil.clearToken();
				CommonUtil.saveIsFlickrLogin(false);
				setRightActionBtn2Resource(R.drawable.flickr_login_btn, false);
				setRightActionBtn1Visibility(false);
			}
		});
		popup.showPopup(rightActionBtn1, -1);
	}

	@Override
	public void onRightActionButton2Click() {
		// Sharing takes precedence. Otherwise a logged-in user uploads and anyone else goes to
		// Flickr login.
		if (CommonsDAO.isHasSharing(featureId)) {
			String text = CommonsDAO.getSharingText(featureId, "");
			startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this, text));
		} else if (isLoggedIn) {
			readyToUpload();
		} else {
			login();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopProgressDialog();
	}

	private void login() {
		Intent intent = new Intent(this, FlickrAuthActivity.class);
		startActivityForResult(intent, LOGIN);
	}

	private void readyToUpload() {
		Intent intent = new Intent(this, FlickrUploadActivity.class);
		startActivityForResult(intent, UPLOAD);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case UPLOAD:
				if (resultCode == RESULT_OK) {
					// After a successful upload, the list reloads from page 1 with the loading
					// view shown. As in onRefresh, the tag URL is rebuilt first.
					initInstagramSearchUrl();
					refreshView(true, true);
				}
				break;
			case LOGIN:
				if (resultCode == RESULT_OK) {
					isLoggedIn = true;
					CommonUtil.saveIsFlickrLogin(true);
					setRightActionBtn2Resource(R.drawable.flickr_upload_btn, false);
					setRightActionBtn1Visibility(true);
					setRightActionBtn1Resource(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark, false, false);
				}
				break;
		}
	}

	@Override
	public void onImageDownload(final int fieldIndex) {
		// Any finished download re-posts LOAD_IMAGE, which hands the list to the adapter again and
		// redraws the grid.
		handler.sendEmptyMessage(LOAD_IMAGE);
	}

	/**
	 * Sorts by upload time ascending. For example, 100 against 250 gives -150, so the older item
	 * comes first.
	 */
	public class CustomComparator implements Comparator<FlickrBean> {

		@Override
		public int compare(FlickrBean o1, FlickrBean o2) {
			return (int) (o1.getUploadedOn() - o2.getUploadedOn());
		}
	}

	@Override
	public void onBackPressed() {
		// The back press is handled first, and then the page and list are reset.
		super.onBackPressed();
		doclose();
	}

	private void doclose() {
		page_no = 0;
		if (list != null) {
			list.clear();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the adapter's animations and the bitmap loader.
		super.onDestroy();
		if (adapter != null) {
			adapter.clearAnimation();
		}
		if (imageHandler != null) {
			imageHandler.terminate();
		}
	}
}
