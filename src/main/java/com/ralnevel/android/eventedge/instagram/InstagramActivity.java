package com.ralnevel.android.eventedge.instagram;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.http.HttpCallback;
import com.ralnevel.android.http.HttpRequest;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapHandler;
import com.ralnevel.android.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for showing the Instagram Images
 */
public class InstagramActivity extends BaseActivity implements RemoteBitmapCallback, HttpCallback {

	// Instagram OAuth settings
	public static final String CALLBACK_URL = "instagram://connect";
	public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";

	// To Store details of ImageVO
	public ArrayList<ImageVO> list;
	// Spacing between images
	private final static int IMAGE_SPACING = 6;

	// Reference to Swipe-refresh layout, header status layout
	// and progress bar
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout loadinglayout;
	private TextView headerStatus;
	private ProgressBar progressBar;
	private Button mButtonTryagain;

	private static final int LOAD_NEXT = 0;
	private static final int LOAD_RECENT = 1;
	// Thread pool to manage the threads
	private ThreadPool threadPool;
	// Handler to run on the main thread
	private Handler handler;

	// InstagramSession to manage session
	private InstagramSession iSession;
	// Flag to identify loading
	private boolean loading = false;
	// URL to be called for displaying images
	public String instagram_search_url = "";
	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater
				.inflate(R.layout.instagram_image_list, getMiddleContent());
		setModuleNameByFeature(16);

		// Create instance of remote bitmap handler
		imageHandler = new RemoteBitmapHandler();

		// Find the Grid View
		gridlist = (GridView) view.findViewById(R.id.gridView);

		// Find the Swipe Refresh layout.
		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);

		// Set OnRefreshListener on SwipeRefreshLayout
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					// OnRefresh method
					@Override
					public void onRefresh() {
						// Calling recent images
						callImagesURL(true);
					}
				});
		// Setting SwipeRefreshLayout color scheme.
		refreshLayout.setColorScheme(android.R.color.holo_blue_dark,
				android.R.color.holo_green_dark,
				android.R.color.holo_red_dark);
		
		// Find the header layout, status text, progress bar and retry button
		loadinglayout = (LinearLayout) view.findViewById(R.id.headerlayout);
		headerStatus = (TextView) view.findViewById(R.id.txt_headerstatus);
		progressBar = (ProgressBar) view.findViewById(R.id.loading);
		mButtonTryagain = (Button) view.findViewById(R.id.btn_tryagain);

		// Setting visibility
		loadinglayout.setVisibility(View.VISIBLE);
		setHomeButton();

		// Without a search term the URL stays empty, and requests use that empty URL.
		if (!TextUtils.isEmpty(EventSettings.getString(
				"instagram_search_term",
				EventEdgeApplication.EVENT_ID))) {
			instagram_search_url = InstagramApp.getApiUrl() + "tags/"
					+ EventSettings.getString("instagram_search_term",
							EventEdgeApplication.EVENT_ID)
					+ "/media/recent";
		}

		// Initialize thread pool with capacity of 1
		threadPool = ThreadPool.getNewIntance(1);
		handler = new Handler();
		list = new ArrayList<ImageVO>(25);
		initGridView();
		if (NetworkUtil.isOnline(InstagramActivity.this))
			callImagesURL(false);
		else
			showError(getString(R.string.err_msg_no_internet));
		AnalyticsUtil.logEvent("IGNum");
		FlurryAgent.logEvent("IGNum");
	}

	// To handle the click on Grid Item
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			ImageVO imageVO = list.get(pos);
			Intent intent = new Intent(InstagramActivity.this,
					InstagramDetailActivity.class);
			if (null != imageVO) {
				intent.putExtra("imageVO", imageVO);
			}
			// The position doubles as the request code so that onActivityResult knows which list
			// entry to replace.
			startActivityForResult(intent, pos);
		}
	};

	/**
	 * Initialize GridView
	 */
	private void initGridView() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		int numColumns = 3;
		int requiredWidth = 0;

		if (width > height) {
			// In landscape there is one column per 250 px of width. For example, 1280 px gives 5
			// columns, and six gaps of 6 dp (36 dp) are taken off before dividing the rest by 5.
			numColumns = width / 250;
			requiredWidth = width
					- DeviceUtil.convertDpToPixel((numColumns + 1)
							* IMAGE_SPACING, InstagramActivity.this);
			requiredWidth = requiredWidth / numColumns;
			gridlist.setNumColumns(numColumns);
		} else {
			// Portrait keeps 3 columns, and 24 dp is the (3 + 1) * IMAGE_SPACING gaps around them.
			requiredWidth = width - DeviceUtil.convertDpToPixel(24, InstagramActivity.this);
			requiredWidth = requiredWidth / numColumns;
		}

		gridlist.setCacheColorHint(0);
		gridlist.setFocusable(false);
		gridlist.setOnScrollListener(scrollListener);
		gridlist.setOnItemClickListener(clickListener);

		adapter = new InstagramListAdapter(this, InstagramActivity.this,
				requiredWidth);

		adapter.setList(list);
		gridlist.setAdapter(adapter);

	}

	@Override
	protected void onResume() {

		super.onResume();
		checkLoginStatus();
	}
	
	/**
	 * Method to check the login status
	 */
	private void checkLoginStatus() {
		// A new InstagramApp is built on every resume, so the login button reflects a token gained
		// or lost elsewhere.
		mApp = new InstagramApp(InstagramActivity.this, CLIENT_ID,
				CLIENT_SECRET, CALLBACK_URL);
		mApp.setListener(listener);
		if (mApp.hasAccessToken()) {
			iSession = new InstagramSession(InstagramActivity.this);
			setRightActionBtn1Resource(R.drawable.logout_btn, true, false);
		} else {
			setRightActionBtn1Resource(R.drawable.login_btn_withtext, true,
					false);
		}
	}

	/**
	 * AuthenticationListener to check whether login was successful or not.
	 */
	InstagramApp.OAuthAuthenticationListener listener = new InstagramApp.OAuthAuthenticationListener() {
		@Override
		public void onSuccess() {
			if (mApp.hasAccessToken()) {
				iSession = new InstagramSession(InstagramActivity.this);
				setRightActionBtn1Resource(R.drawable.logout_btn, true, false);
			} else {
				setRightActionBtn1Resource(R.drawable.login_btn_withtext, true,
						false);
			}
		}

		@Override
		public void onFail(String error) {
			// After a failed login the state is checked again, and the error is shown only if
			// there is still no token.
			checkLoginStatus();
			if(!mApp.hasAccessToken())				
				Toast.makeText(InstagramActivity.this, error, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Method which will be called on returning to this activity
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			ImageVO imageVONew = (ImageVO) data
					.getSerializableExtra("updatedVO");
			// The request code is the grid position set when the detail screen was opened, so the
			// returned item replaces the one at that position. This holds only while the list is
			// not cleared or reordered in the meantime.
			list.set(reqCode, imageVONew);
		}
		if (resultCode == InstagramDetailActivity.RESULT_REFRESH) {
			// Clearing nexturl makes the next LOAD_NEXT response count as a first page again, so
			// it records a fresh minTagId.
			nexturl = null;
			list.clear();
			adapter.setList(list);
			adapter.notifyDataSetChanged();
			callImagesURL(false);
		}

	}

	/**
	 * Method to call the URL for fetching images
	 * 
	 * @param recent Flag for loading recent images
	 */
	public void callImagesURL(boolean recent) {
		HttpRequest httpRequest = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_id", CLIENT_ID);
		// The access token is sent only when a session exists and the app still holds a token.
		// Otherwise only client_id is sent.
		if (null != iSession && mApp.hasAccessToken()) {
			params.put("access_token",
					iSession.getAccessToken());
		}
		if (recent) {
			// With no minTagId yet there is no point from which to ask for newer items, so the
			// refresh only stops the spinner.
			if(!TextUtils.isEmpty(minTagId)){
				params.put("min_tag_id", minTagId);
				httpRequest = new HttpRequest(instagram_search_url, params,
						LOAD_RECENT, this);
			} else {
				refreshLayout.setRefreshing(false);
			}
		} else {
			httpRequest = new HttpRequest(instagram_search_url, params,
					LOAD_NEXT, this);
			// The loading header is shown only for a page load. A refresh uses the swipe indicator
			// instead.
			loadinglayout.setVisibility(View.VISIBLE);
		}
		if(httpRequest != null)
			threadPool.execute(httpRequest);
	}

	/**
	 * Method to load the thumbnail images of Top images
	 */
	private void loadTopImages() {
		try {
			if (adapter != null) {
				int count = adapter.getCount();
				// At most the first 18 thumbnails are fetched up front. Errors are ignored so that
				// one bad entry does not stop the grid from showing.
				for (int i = 0; i < ((count > 18) ? 18 : count); i++)
					imageHandler.getRemoteImage(list.get(i).getImagethumb(),
							adapter.getImageDescriptor(), 0);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Callback on completion of image download
	 */
	@Override
	public void onImageDownload(int fieldIndex) {
		Handler h = handler;
		if (h != null)
			h.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
	}

	private String nexturl;
	@Override
	public void onResponse(String response, int action) {
		// The handler is set to null in onDestroy, so a response arriving after that is dropped.
		// UI work is posted because the handler was created on the main thread.
		if (handler != null) {
			// Clearing the flag lets onScroll request the next page again.
			loading = false;
			if (response == null) {
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							showError(getString(R.string.err_msg_no_internet));
						}
					});
			} else {
				try {
					JSONObject jsonObject = new JSONObject(response);
					JSONObject objMeta = jsonObject
							.optJSONObject("meta");
					int code = objMeta.optInt("code");
					/*If it is a valid response*/
					if (code == 200) {
						JSONObject objPagination = jsonObject
								.optJSONObject("pagination");
						/*To store the first id*/
						if (action == LOAD_RECENT)
							minTagId = objPagination
									.optString("min_tag_id");
						else {
							// Only the first page sets minTagId, which keeps the newest id for
							// pull-to-refresh. Later pages only advance next_url.
							if(TextUtils.isEmpty(nexturl))
								minTagId = objPagination.optString("min_tag_id");
							nexturl = objPagination.optString("next_url");
						}
						

						JSONArray array = jsonObject
								.optJSONArray("data");
						// An empty or missing data array posts nothing, so the loading header
						// stays as it was.
						if (null != array && array.length() > 0) {
							final ArrayList<ImageVO> newItems = new ArrayList<ImageVO>(array.length());
							final int fAction = action;
							for (int j = 0; j < array.length(); j++) {
								try {
									JSONObject jsonOBJ = array
											.optJSONObject(j);
									ImageVO imageVO = new ImageVO(jsonOBJ);
									newItems.add(imageVO);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										loadinglayout
												.setVisibility(View.GONE);
										if (fAction == LOAD_RECENT) {
											// Recent items go to the front as one batch, keeping
											// their order in the response.
											list.addAll(0, newItems);
										} else {
											list.addAll(newItems);
										}
										adapter.setList(list);
										loadTopImages();
										adapter.notifyDataSetChanged();
									}
								});
						}
					}
					else {
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public void run() {
									showError(getString(R.string.err_msg_no_internet));
								}
							});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								showError(getString(R.string.err_msg_no_internet));
							}
						});
				}

			}
			/*To stop the refresh indicator*/
			if (action == LOAD_RECENT && handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(false);
					}
				});
			}
		}
	}

	/**
	 * Method to show the error message
	 * 
	 * @param errorMessage
	 */
	private void showError(String errorMessage) {
		refreshLayout.setRefreshing(false);
		loadinglayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		headerStatus.setText(errorMessage);
		mButtonTryagain.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			mButtonTryagain
			.setBackgroundDrawable(GraphicsUtil.getDefaultStateListDrawable());
		else
			mButtonTryagain
			.setBackground(GraphicsUtil.getDefaultStateListDrawable());
		// The listener is set again on every error. A retry hides the button and loads the next
		// known page, or the first page URL when none is known yet.
		mButtonTryagain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mButtonTryagain.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				headerStatus.setText(getString(R.string.loading));
				if (!TextUtils.isEmpty(nexturl)) {
					loading = true;
					loadinglayout.setVisibility(View.VISIBLE);
					threadPool.execute(new HttpRequest(nexturl, null, LOAD_NEXT, InstagramActivity.this));
				} else {
					callImagesURL(false);
				}
			}
		});
	}

	/**
	 * Called when the activity is finished or destroyed
	 */
	@Override
	protected void onDestroy() {
		// The handler is cleared first so that callbacks still running stop posting to a closing
		// activity.
		handler = null;
		threadPool.shutdown();
		imageHandler.terminate();
		adapter.clearAnimation();
		super.onDestroy();
	}

	/**
	 * Scroll Listener to implement lazy loading
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			/* To check whether next view is visible or not.
			 *  If visible run the thread to load the next view
			 */
			if (!loading
					&& (firstVisibleItem + visibleItemCount) >= list.size()) {
				// An empty or null nexturl means no further page is known, so nothing is loaded.
				if(null != nexturl && nexturl.length()>0){
					loading = true;
				    loadinglayout.setVisibility(View.VISIBLE);
				    // No params are passed here; the request uses the next_url from the last
				    // response as is.
				    HttpRequest httpRequest = new HttpRequest(nexturl,null, LOAD_NEXT, InstagramActivity.this);
					threadPool.execute(httpRequest);
				}
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			/* To check if the scrolling is stopped or not */
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (adapter != null) {
					// When scrolling stops, thumbnails are fetched for every visible position. Any
					// position past the end of the list throws and is skipped.
					for (int i = view.getFirstVisiblePosition(); i <= view
							.getLastVisiblePosition(); i++) {
						try {
							imageHandler.getRemoteImage(list.get(i)
									.getImagethumb(),
									adapter.getImageDescriptor(), 0);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	};

	/**
	 * Grid View for showing the images
	 */
	private GridView gridlist;
	private RemoteBitmapHandler imageHandler;
	InstagramListAdapter adapter;
	private InstagramApp mApp;

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
		setLogin();
	}

	@Override
	public void onRightActionButton2Click() {

	}
	
	/**
	 * Method to log in, or to ask before disconnecting when already logged in
	 */
	public void setLogin() {
		if (mApp.hasAccessToken()) {
			// The logout image is set again before asking, so the button is unchanged if the user
			// answers no.
			setRightActionBtn1Resource(R.drawable.logout_btn, true, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_que_disconnect_ig)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mApp.resetAccessToken();
									setRightActionBtn1Resource(
											R.drawable.login_btn_withtext,
											true, false);
									
								}
							})
					.setNegativeButton(R.string.alert_btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									setRightActionBtn1Resource(
											R.drawable.logout_btn, true, false);
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			mApp.authorize();
		}
	}
	
	// this will hold minimum tag id result
	private String minTagId = null;
}
