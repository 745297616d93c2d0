/*
 * Shows a video module screen: a paging strip of featured video thumbnails above a searchable,
 * sortable list held by VideoListFragment. onCreate reads the intent extras and inflates the
 * layout, then either plays one video at once (when opened from search) or builds the pager and
 * adds the list fragment. Focus and typing in the search box collapse or expand the featured strip
 * with a 250 ms animation. Each search or sort change restarts the fragment's loader with the
 * search text, sort position and feature id. Thumbnails that are not yet available are kept by
 * page position until the download callback lets the handler set their bitmaps.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListActivity extends BaseActivity implements RemoteBitmapCallback, CustomSearchView.SearchViewListener {

	private LayoutInflater inflater;
	private View view;
	public CustomTextView title;

	public String imageUrl = "";

	private boolean isAnimationInProgress;
	private CustomSearchView searchView;
	private LinearLayout featuredLayout;
	private int height;
	private int screenWidth;
	public ArrayList<VideosVO> videoList;

	private ViewPager viewPager;
	/**
	 * Default feature id, replaced by the "extra_feature_id" extra when present; it selects the
	 * featured list, module name, hint and sharing settings.
	 */
	public int featureId = 6;
	/**
	 * Maps pager position to an ImageButton still waiting for its thumbnail; created lazily in
	 * instantiateItem and emptied in onDestroy.
	 */
	private HashMap<Integer, ImageButton> imageList;
	private RemoteBitmapDescriptor imageDescriptor;

	private boolean isFromSearch;
	private long videoId;

	private ImagePagerAdapter adapter;

	public VideosVO videosVO;

	private static final int MSG_IMAGE_DOWNLOAD = 1;
	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * views whatever thread onImageDownload was called on.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_IMAGE_DOWNLOAD:
				if (imageList != null && imageList.containsKey(msg.arg1)) {
					ImageButton imageView = imageList.get(msg.arg1);
					if (imageView != null) {
						// The untagged tag holds the full image URL set in instantiateItem; the
						// position is stored separately under the R.id.imageButton key.
						String url = imageView.getTag().toString();
						if (!TextUtils.isEmpty(url)) {
							// The downloaded image is looked up again by URL with the same
							// descriptor; a null result leaves the button unchanged.
							Bitmap bitmap = EventEdgeApplication.imageHandler.getImage(url, imageDescriptor);
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
								imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						}
					}
				}
				break;

			default:
				break;
			}
		};
	};

	private View.OnClickListener featuredVideoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.imageButton);
			// The id is stored as a string on the VO and parsed here; an id of -1 skips playback.
			videoId = Long.parseLong(videoList.get(position).getId());
			if (videoId != -1) {
				onPlayVideo(VideoListActivity.this, videoId, featureId);
			}
		}
	};
	/**
	 * Gaining focus collapses the featured strip to make room for results; losing focus brings it
	 * back.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				hideFeaturedLayout();
			} else {
				showFeaturedLayout();
			}

		}
	};

	/**
	 * Static so the fragment can share it. The video's part count picks the action: no parts shows
	 * an error message, one part opens it directly, several open a picker dialog.
	 */
	public static void onPlayVideo(final FragmentActivity context, long videoID, int featureId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("video_id", String.valueOf(videoID));
		FlurryAgent.logEvent("ViewVideo", map);
        AnalyticsUtil.logEvent("ViewVideo", map);
		ArrayList<VideoPartVO> partList = VideosDAO.getParts(videoID);
		if (partList.size() == 0) {
			showMessage(context, R.string.unable_to_play_video);
		} else if (partList.size() == 1) {
			playVideo(context, partList.get(0).getPartName(), partList.get(0).getVideoURL(), featureId);
		} else {
			VideoPartsFragmentDialog.show(context, partList, featureId);
		}

	}

	/**
	 * Builds the share text and opens the video URL in WebViewActivityNew, with the module name
	 * and sharing flag of the feature.
	 */
	public static void playVideo(Context context, String partName, String videoURL, int featureId) {
		String text = "";
		if (CommonsDAO.isSharingTypeCustom()) {
			text = CommonsDAO.getSharingText(-1, null);
		} else {
			String hashtag = "";
			if (CommonsDAO.hasFeature(14)) {
				hashtag = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
			}
			// A null setting is turned into "" so the formatted share text does not contain the
			// word "null".
			if (hashtag == null) {
				hashtag = "";
			}
			text = context.getString(R.string.social_share_video, partName, videoURL, hashtag);
		}
		context.startActivity(WebViewActivityNew.getIntent(context, videoURL, null, CommonsDAO.getModuleNameByFeature(featureId), true,
				CommonsDAO.isHasSharing(featureId), text));

	}

	/**
	 * Order matters: featureId must be read before init uses it for the module name, the layout
	 * must be inflated before views are looked up, and views must exist before setUI and
	 * setListeners use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntentExtras();
		init();
		findAllViews();
		setUI();
		setListeners();
		AnalyticsUtil.logEvent("VideoNum");
		FlurryAgent.logEvent("VideoNum");
	}

	private void handleIntentExtras() {
		if (getIntent().getExtras() != null) {
			isFromSearch = getIntent().getBooleanExtra("fromSearch", false);
			// Defaults to 0 when no id was passed.
			videoId = getIntent().getLongExtra("videoID", 0);

			if (getIntent().getExtras().containsKey("extra_feature_id")) {
				featureId = getIntent().getExtras().getInt("extra_feature_id", 6);
			}
		}
	}

	private void init() {
		inflater = LayoutInflater.from(this);
		// Inflated into the base activity's middle content area; the returned view is the root
		// used by findAllViews.
		view = inflater.inflate(R.layout.videoactivity_new, getMiddleContent());
		imageDescriptor = new RemoteBitmapDescriptor(this, this, null, null, true, "videos");
		// Prefix for thumbnail URLs; each page appends its video's screen name, and the list
		// fragment uses the same prefix.
		imageUrl = UrlUtil.EE_BASE_URL + this.getString(R.string.video_image_url);
		screenWidth = DeviceUtil.getScreenWidth(this);
		setHomeButton();
		setModuleNameByFeature(featureId);
		startFlipping();
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		title = ((CustomTextView) view.findViewById(R.id.txt_title));
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		featuredLayout = (LinearLayout) view.findViewById(R.id.featuredLayout);

	}

	private void setListeners() {
		searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(featureId)));
		searchView.setSortArray(R.array.video_sortby);
		searchView.setSearchListener(this);
		searchView.getSearchBox().setOnFocusChangeListener(focusChangeListener);

		// Starts on title order, matching the BY_TITLE sort of the fragment's first load.
		searchView.setSortingPosition(VideoListFragment.BY_TITLE);
	}

	private void setValues() {
		initCoverFlow();
		initVideoListFragment();
	}

	private void initVideoListFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		VideoListFragment fragment = new VideoListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("extra_feature_id", featureId);
		fragment.setArguments(bundle);
		ft.replace(R.id.content, fragment, VideoListFragment.TAG);
		ft.commit();
	}

	/**
	 * When opened from search, no pager or list fragment is built; the video is played at once.
	 */
	private void setUI() {
		if (isFromSearch) {
			displayVideoDetailsFragment();
		} else {
			setValues();
		}
	}

	private void displayVideoDetailsFragment() {
		onPlayVideo(this, videoId, featureId);
	}

	/**
	 * Only starts when the strip is not already visible, and reuses the height recorded by the
	 * last hide so the expansion restores the same size.
	 */
	private void showFeaturedLayout() {
		if (featuredLayout.getVisibility() != View.VISIBLE) {
			ShowHideViewAnimation animation = new ShowHideViewAnimation(featuredLayout, 250, ShowHideViewAnimation.SHOW);
			animation.setHeight(height);
			featuredLayout.startAnimation(animation);
		}
	}

	private void hideFeaturedLayout() {
		if (featuredLayout.getVisibility() != View.GONE) {
			ShowHideViewAnimation animation = new ShowHideViewAnimation(featuredLayout, 250, ShowHideViewAnimation.HIDE);
			// The height is read before hiding so showFeaturedLayout can animate back to it.
			height = animation.getHeight();
			featuredLayout.startAnimation(animation);
			// Reset as soon as the hide starts, so onSearch can start another hide on a later
			// call.
			isAnimationInProgress = false;
		}
	}

	/**
	 * Pager height is half the screen width and the page margin is a negative quarter width, so
	 * neighbouring pages overlap; at 1080 px wide the pager is 540 px high with a -270 px margin.
	 */
	private void initCoverFlow() {
		videoList = VideosDAO.getFeaturedVideoList(featureId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth / 2);
		viewPager.setLayoutParams(lp);
		viewPager.setPageMargin(-screenWidth / 4);
		viewPager.setSaveEnabled(false);

		adapter = new ImagePagerAdapter();

		viewPager.setAdapter(adapter);

		// The strip is shown only when the feature has at least one featured video.
		if (videoList != null && videoList.size() > 0) {
			showFeaturedLayout();
		} else {
			hideFeaturedLayout();
		}

	}

	/**
	 * Relies on the fragment having been added under VideoListFragment.TAG; load(true, ...)
	 * restarts the loader with the new arguments.
	 */
	private void reloadVideoFragment() {
		Bundle bundle = new Bundle();
		bundle.putString("searchtext", searchView.getText().toString());
		bundle.putInt("sortFlag", searchView.getSortingPosition());
		bundle.putInt("extra_feature_id", featureId);
		((VideoListFragment) getSupportFragmentManager().findFragmentByTag(VideoListFragment.TAG)).load(true, bundle);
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

	@Override
	public void onBackPressed() {
		// Leaves the screen normally when the strip is visible or there is nothing to show in it;
		// otherwise the strip was collapsed by searching, so back restores it and clears the
		// search instead.
		if (featuredLayout.getVisibility() == View.VISIBLE || videoList == null || videoList.size() <= 0) {
			super.onBackPressed();
		} else {
			showFeaturedLayout();
			removeFocusFromSearchBox();
			clearSearchbox();
		}
	}

	private void clearSearchbox() {
		searchView.setText("");
	}

	/**
	 * Forwards the index to the handler so the matching button is updated in handleMessage.
	 */
	@Override
	public void onImageDownload(int fieldIndex) {
		super.onImageDownload(fieldIndex);
		Message message = new Message();
		message.what = MSG_IMAGE_DOWNLOAD;
		message.arg1 = fieldIndex;
		handler.sendMessage(message);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the references to the pager's buttons when the activity goes away.
		if (imageList != null) {
			imageList.clear();
			imageList = null;
		}
	}

	private void removeFocusFromSearchBox() {
		// The listener is detached while focus is cleared so the focus change does not trigger
		// showFeaturedLayout a second time, then reattached.
		searchView.getSearchBox().setOnFocusChangeListener(null);
		searchView.getSearchBox().clearFocus();
		searchView.getSearchBox().setOnFocusChangeListener(focusChangeListener);
	}

	@Override
	public void onSearch(CharSequence text, int sortingPosition) {
		// Empty text brings the strip back when featured videos exist; non-empty text hides it
		// once while it is visible. The list is reloaded in every case.
		if (text.length() == 0) {
			if (videoList != null && videoList.size() > 0) {
				showFeaturedLayout();
			}
		} else if (!isAnimationInProgress && featuredLayout.getVisibility() == View.VISIBLE) {
			isAnimationInProgress = true;
			hideFeaturedLayout();
		}
		reloadVideoFragment();

	}

	@Override
	public void onSeachClear() {
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
		reloadVideoFragment();
	}

	/**
	 * Builds each featured page on demand from videoList; destroyItem removes the page view again.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return videoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match test.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(R.layout.featured_video_layout, null);
			Context context = VideoListActivity.this;
			ImageButton imageView = (ImageButton) view.findViewById(R.id.imageButton);
			// Button is two thirds of the screen width and half of it high, with a sixth as margin
			// on each side; at 1080 px that is 720 x 540 with 180 px margins, filling the width
			// exactly.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (screenWidth / 1.5), screenWidth / 2);
			lp.setMargins(screenWidth / 6, 0, screenWidth / 6, 0);
			imageView.setLayoutParams(lp);

			// Padding
			int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
			imageView.setPadding(padding, padding, padding, padding);

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String image = imageUrl + videoList.get(position).getScreen();
			imageView.setTag(image);
			// When no bitmap is returned, the button is parked under its position, the same key
			// handleMessage later uses with the index passed to onImageDownload.
			Bitmap bitmap = EventEdgeApplication.imageHandler.getRemoteImage(image, imageDescriptor, position);
			if (bitmap == null) {
				if (imageList == null) {
					imageList = new HashMap<Integer, ImageButton>();
				}
				imageList.put(position, imageView);

			} else {
				imageView.setImageBitmap(bitmap);
			}
			imageView.setTag(R.id.imageButton, position);
			imageView.setOnClickListener(featuredVideoClickListener);
			TextView textView = (TextView) view.findViewById(com.facebook.R.id.text);
			// Title width matches the button width so the text lines up under the image.
			textView.getLayoutParams().width = (int) (screenWidth / 1.5);
			textView.setText(videoList.get(position).getTitle());
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Each row shows a 1-based part label ("part 1", "part 2", ...) beside the matching string
	 * from source.
	 */
	public static class popupAdapter extends ArrayAdapter<String> {
		Context context;
		String[] source;
		LayoutInflater inflater;

		public popupAdapter(Context context, String[] source) {
			super(context, R.layout.video_part_sorting_item, source);
			this.context = context;
			this.source = source;
			this.inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.video_part_sorting_item, null);
			}

			TextView txtContactTitle = (TextView) convertView.findViewById(R.id.txtContactTitle);
			TextView txtvalue = (TextView) convertView.findViewById(R.id.txtvalue);

			txtContactTitle.setText(context.getString(R.string.video_part, position + 1));
			txtvalue.setText(source[position]);

			return convertView;
		}
	}

	/**
	 * Lets the list fragment turn sorting on or off after each load.
	 */
	public CustomSearchView getSearchView() {
		return searchView;
	}

}
