/*
 * Shows a paged grid of Flickr photos together with login, upload and logout buttons. onCreate
 * restores the saved page number, creates the shared static image handler, sets the button state
 * from the stored OAuth token, sizes the grid, and then loads the first page if the list is empty.
 * loadImages fetches one page on a background thread, merges it into list, and sends a message
 * code to handler, which updates the adapter on the main thread. threadFlag stops fetches from
 * overlapping. page_no holds the last page fetched, and the scroll listener compares it with
 * FlickrUtil.getPages() to decide whether another page exists.
 */
package com.ralnevel.android.eventedge.flickr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapHandler;
import com.ralnevel.android.ui.SortingPopup;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Displays a grid of Flickr photos with login, logout and upload actions.
 */
public class FlickersActivity extends BaseActivity implements RemoteBitmapCallback {

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these values to tell
	 * a login result from an upload result.
	 */
	private static final int LOGIN = 400;
	private static final int UPLOAD = 300;

	private View view;
	private static final int IMAGE_SPACING = 6;
	private GridView gridlist;
	/**
	 * Static so that FlickrGallaryAdapter can reach it as FlickersActivity.imageHandler; each
	 * onCreate replaces it, and onDestroy terminates it.
	 */
	public static RemoteBitmapHandler imageHandler;
	/**
	 * Message codes sent to handler; no data travels with them, because the handler reads the list
	 * field directly.
	 */
	private static final int LOAD_IMAGE = 1;
	private static final int ERROR = 2;
	protected static final int INVALID_PHOTOSET_ID = 9;
	/**
	 * Merged photo list. loadImages assigns a new ArrayList to this field rather than changing the
	 * old one; the handler, the scroll listener and the click listener all read it.
	 */
	private ArrayList<FlickrBean> list = new ArrayList<FlickrBean>();

	private FlickrListAdapter adapter;


	private LinearLayout loadinglayout;
	private ProgressBar progressBar;
	private TextView headerStatus;
	private Button mButtonTryagain;
	private SwipeRefreshLayout refreshLayout;
	
	private SortingPopup popup;

	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			
			// The details screen reads the whole list from the "bean" extra as a Serializable
			// ArrayList, and uses "index" to choose the starting photo.
			Intent intent = new Intent(FlickersActivity.this, FlickersDetailsActivity.class);
			intent.putExtra("index", pos);
			intent.putExtra("bean", list);
			startActivity(intent);
		    
		}
	};
	/**
	 * Last page fetched; 0 means nothing has been fetched yet, so the next fetch asks for page 1.
	 */
	private int page_no = 0;
	/**
	 * True while no fetch is running; loadImages clears it and its finally block sets it again.
	 */
	private boolean threadFlag = true;
	private String SAVED_POSITION = "saved_position";
	private boolean isLoggedIn = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_POSITION, page_no);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			page_no = savedInstanceState.getInt(SAVED_POSITION);
		}
		imageHandler = new RemoteBitmapHandler();
		init();
		findAllViews();
		initGridView();
		setListeners();
		setValues();
	}

	/**
	 * Initialize the content views and listeners.
	 */
	private void init() {
		view = inflater.inflate(R.layout.flicker_home, getMiddleContent());
		setHomeButton();
		setModuleNameByFeature(15);
		// The user counts as logged in only when the stored token has a user id, a token and a
		// secret. If any of these is missing, the overflow button is hidden and button 2 shows the
		// login icon.
		OAuth oAuth = FlickrUtil.getOAuthToken(this);
		if (oAuth != null) {
			User user = oAuth.getUser();
			OAuthToken token = oAuth.getToken();
			if (user == null || user.getId() == null || token == null
					|| token.getOauthToken() == null
					|| token.getOauthTokenSecret() == null)
			{
				isLoggedIn = false;
				setRightActionBtn1Visibility(false);
				setRightActionBtn2Resource(R.drawable.flickr_login_btn, false);
			} else {
				isLoggedIn = true;
				setRightActionBtn1Visibility(true);
				setRightActionBtn1Resource(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark, false, false);
				setRightActionBtn2Resource(R.drawable.flickr_upload_btn, false);
			}
		} else {
			isLoggedIn = false;
			setRightActionBtn1Visibility(false);
			setRightActionBtn2Resource(R.drawable.flickr_login_btn, false);
		}
	}

	/**
	 * Initialize the views.
	 */
	private void findAllViews() {
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				refreshView(false);
			}
		});
		refreshLayout.setColorScheme(android.R.color.holo_blue_dark,
				android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);
			
		gridlist = (GridView) view.findViewById(R.id.gridView);
		loadinglayout = (LinearLayout) view
				.findViewById(R.id.headerlayout);
		headerStatus = (TextView) view.findViewById(R.id.txt_headerstatus);
		progressBar = (ProgressBar) view.findViewById(R.id.loading);
		mButtonTryagain = (Button) view.findViewById(R.id.btn_tryagain);
		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back to
		// the deprecated setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mButtonTryagain
					.setBackgroundDrawable(GraphicsUtil.getDefaultStateListDrawable());
		} else {
			mButtonTryagain
					.setBackground(GraphicsUtil.getDefaultStateListDrawable());
		}
	}

	/**
	 * Initialize the grid view.
	 */
	private void initGridView() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;

		// In landscape there is one column per 250 px, and the width left after (columns + 1)
		// spacings is shared between them; for example, 1280 px gives 1280 / 250 = 5 columns, each
		// (1280 - px(36 dp)) / 5 wide. In portrait the width minus four spacings is split into
		// three, so 720 px with a 24 dp gap of 48 px gives (720 - 48) / 3 = 224.
		int imageWidth, noOfColumns = 3;
		if (width > height) {
			noOfColumns = width / 250;
			imageWidth = (width - DeviceUtil.convertDpToPixel((noOfColumns + 1) * IMAGE_SPACING, this)) / noOfColumns;
			gridlist.setNumColumns(noOfColumns);

		} else {
			imageWidth = (width - (DeviceUtil.convertDpToPixel((IMAGE_SPACING * 4), this))) / 3;
		}

		gridlist.setCacheColorHint(Color.TRANSPARENT);
		gridlist.setFocusable(false);
		gridlist.setOnScrollListener(scrollListener);

		gridlist.setOnItemClickListener(clickListener);

		// The adapter receives the computed cell width for its thumbnails, and this activity as
		// the download callback.
		adapter = new FlickrListAdapter(this, this, imageWidth);
		gridlist.setAdapter(adapter);

	}

	/**
	 * Initialize the listeners.
	 */
	private void setListeners() {

	}

	/**
	 * populate the list only if content list is present, otherwise load
	 * data.
	 */
	private void setValues() {
		if (list != null && list.size() > 0) {
			adapter.setList(list);
		} else {
			if (NetworkUtil.isOnline(this)) {
				refreshView(true);
			} else {
				showMessage(this, R.string.err_msg_no_internet);
				// ERROR shows the no-internet text and the try-again button, which keeps page_no
				// and fetches the next page again.
				handler.sendEmptyMessage(ERROR);
			}
		}
	}

	private void loadImages() {
		// Cleared on the calling thread before the worker starts, so a scroll event that comes
		// right after this sees a fetch in progress and does not start a second one.
		threadFlag = false;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run()
			{
				try {
					// The next page is page_no + 1, so the first fetch after page_no is reset to 0
					// asks for page 1. page_no advances only once the fetch returns, so a failed
					// fetch is retried with the same page.
					ArrayList<FlickrBean> flickerList = FlickrUtil.fetchFlickrs(FlickersActivity.this, FlickrUtil.getFickrUrl(FlickersActivity.this, page_no + 1));
					page_no++;
					if (flickerList != null && flickerList.size() > 0) {
						// Page 1 replaces the contents, so a refresh does not append to the old
						// photos.
						// Duplicated images are removed, keeping the first occurrence.
						LinkedHashSet<FlickrBean> listToSet = new LinkedHashSet<FlickrBean>();
						// Example: after a refresh, page_no becomes 1 and the old list is dropped;
						// on page 2 the old items come first and the new ones follow.
						// LinkedHashSet keeps this insertion order and spots duplicates with
						// FlickrBean's equals and hashCode.
						if (page_no != 1)
							listToSet.addAll(list);
						listToSet.addAll(flickerList);
						
						list = new ArrayList<FlickrBean>(listToSet);
						handler.sendEmptyMessage(LOAD_IMAGE);
					} else {
						// A null or empty page still advances page_no; the handler then stops the
						// spinner and shows the invalid-photoset text.
						handler.sendEmptyMessage(INVALID_PHOTOSET_ID);
					}
				} catch (Exception e){
					e.printStackTrace();
					handler.sendEmptyMessage(ERROR);
					return;
				} finally {
					// Runs after the return in the catch block as well, so a failed fetch still
					// allows later fetches.
					threadFlag = true;
				}
			}
		});
		t.start();

	}

	/**
	 * Starts again from page 1. The call is ignored while a fetch is running, and in that case the
	 * swipe indicator is cleared only by that fetch's own message.
	 */
	public void refreshView(boolean showLoading) 
	{
		if (!threadFlag)
			return;
		page_no = 0;
		if(showLoading)
		loadinglayout.setVisibility(View.VISIBLE);
		loadImages();
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and can
	 * touch the views the worker thread must not touch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_IMAGE:
				loadinglayout.setVisibility(View.GONE);
				refreshLayout.setRefreshing(false);
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				break;

			// Hides only the progress bar and leaves the loading header visible, so the status
			// text stays on screen.
			case INVALID_PHOTOSET_ID:
				progressBar.setVisibility(View.INVISIBLE);
				refreshLayout.setRefreshing(false);
				headerStatus.setText(getString(R.string.invalid_photoset));
				break;
				
			case ERROR:
				loadinglayout.setVisibility(View.GONE);
				refreshLayout.setRefreshing(false);
				progressBar.setVisibility(View.INVISIBLE);
				headerStatus
						.setText(getString(R.string.err_msg_no_internet));
				mButtonTryagain.setVisibility(View.VISIBLE);

				// Calls loadImages rather than refreshView, so page_no is not reset and the page
				// that failed (page_no + 1) is the one retried.
				mButtonTryagain.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!threadFlag)
							return;
						mButtonTryagain.setVisibility(View.GONE);
						loadImages();
					}
				});
				break;
			}
		}

	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// When the last visible item reaches the end of the list, the next page is fetched.
			// This happens only if the total page count is known (not -1) and has not yet been
			// reached; with 3 pages and page_no 3, no further fetch starts.
			if((firstVisibleItem + visibleItemCount) >= list.size())
			{
				int totalPages = FlickrUtil.getPages();
				if(totalPages != -1 && page_no < totalPages)
				{
					loadinglayout.setVisibility(View.VISIBLE);
					if (adapter != null && threadFlag)
					{
						loadImages();
					}
				}
			}else
			{
				loadinglayout.setVisibility(View.GONE);
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Once scrolling stops, image requests are made for the visible positions. Any
				// exception, such as list.get on a position the current list no longer has, is
				// swallowed so the remaining positions are still requested.
				for(int lastPos = view.getFirstVisiblePosition(); lastPos <= view.getLastVisiblePosition(); lastPos++)
				{
                    try {
                        imageHandler.getRemoteImage(list.get(lastPos).getThumbimgUrl(), adapter.getImageDescriptor(), 0);
                    } catch (Exception e) {
                        // Ignore.
                    }
				}
				break;

			case SCROLL_STATE_FLING:
				break;
			}

		}
	};

	@Override
	public void onLeftActionButton1Click() {
		doclose();
	}

	@Override
	public void onLeftActionButton2Click() {
		doclose();
	}

	@Override
	public void onRightActionButton1Click()
	{
		// This local array hides the list field. It holds the single logout option, so a click on
		// any item logs out.
		String[] list = {getString(R.string.option_logout)};
		popup = new SortingPopup(this, list);
		popup.getPopupWindow().setWidth(DeviceUtil.convertDpToPixel(150.0F, this));
		popup.getSortingListview().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				popup.hidePopup();
				isLoggedIn = false;
				// Logging out clears the stored token and the saved login flag, then brings back
				// the login icon and hides this overflow button.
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
		// Button 2 does two jobs: it uploads when logged in and opens the login screen otherwise.
		if (isLoggedIn)
			readyToUpload();
		else
			login();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopProgressDialog();
	}

	/**
	 * Start the Flickr authentication screen.
	 */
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

				// After a successful upload the grid reloads from page 1 with the loading header
				// shown.
				refreshView(true);
			}
			break;

		case LOGIN:
			if (resultCode == RESULT_OK)
			{
				// A successful login only changes the saved flag and the buttons; the photo list
				// is not reloaded.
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
	public void onImageDownload(int fieldIndex) {
		// Image download callbacks reuse LOAD_IMAGE so that the redraw happens on the main thread;
		// this also hides the loading header and gives the list to the adapter again.
		handler.sendEmptyMessage(LOAD_IMAGE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		doclose();
	}

	/**
	 * Resets paging and empties the list in place, so a later setValues finds no items and fetches
	 * again.
	 */
	private void doclose() {
		page_no = 0;
		if (list != null)
			list.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adapter != null) {
			adapter.clearAnimation();
		}

		if (imageHandler != null) {
			imageHandler.terminate();
		}
	}

}
