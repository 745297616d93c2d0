/*
 * Shows a swipeable full-screen pager of photos from a FlickrBean list passed in the launching
 * intent, with a top bar and a caption bar that fade and slide in and out. onCreate reads the
 * intent extras, inflates the layout into the base activity's middle content, binds views,
 * attaches listeners and then builds the pager adapter; findAllViews and setValues both read list
 * at current_page_number, so the extras must supply the list before they run. Page changes and
 * image taps (forwarded by FlickrInstaImageFragment through OnclickofImageview) both flip
 * isCaptionVisible and animate the two bars, and that flag is kept across recreation through the
 * saved state. Sharing and downloading resolve the current page's large image through the
 * application-wide ImageLoader, prefixing the photostream base URL when the stored value does not
 * start with "http".
 */
package com.ralnevel.android.eventedge.flickrinsta;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.flickr.FlickrBean;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomImageButton;

import java.util.ArrayList;

public class FlickersInstagramDetailsActivity extends BaseActivity {

	private ViewPager viewPager;

	private RelativeLayout captionLayout;

	private FlickrInstaPagerAdapter mediaAdapter;

	private TextView caption;

	private ArrayList<FlickrBean> list;

	private View view;

	private FlickrBean bean;

	private RelativeLayout topLayout;

	private int current_page_number;

	public static int width;

	/**
	 * Duration in milliseconds for every bar fade and slide started in this class.
	 */
	private final int ANIMATION_DURATION = 300;

	private CustomImageButton leftActionBtn1, leftActionBtn2, btnDownload;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * True means the bars were last animated in, so the next toggle hides them; false means the
	 * next toggle animates them in.
	 */
	private Boolean isCaptionVisible = false;
	private boolean isShow = true;
	/**
	 * Stays 0 when the launching intent has no "featureId" extra; it selects the sharing text and
	 * whether the share button appears.
	 */
	private int featureId;
	/**
	 * Bundle key for isCaptionVisible in the saved instance state.
	 */
	private static final String CAPTIONVISIBLE = "captionvisible";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			isCaptionVisible = false;
		} else { // If we're getting the saved instance state
			isCaptionVisible = savedInstanceState.getBoolean(CAPTIONVISIBLE);
		}

		// Order matters: extras first because findAllViews reads featureId and list, and init
		// before findAllViews because the views are looked up inside the inflated layout.
		handleIntentExtras();
		init();
		findAllViews();
		setListeners();
		setValues();
	}

	@SuppressWarnings("unchecked")
	private void handleIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("featureId")) {
				featureId = extras.getInt("featureId", 15);
			}
			if (extras.containsKey("beans")) {
				list = (ArrayList<FlickrBean>) extras
						.getSerializable("beans");
			}
			if (extras.containsKey("index")) {
				current_page_number = extras.getInt("index", 0);
			}
		}
	}

	private void init() {
		// With a non-null root, inflate adds the layout to the middle content container and
		// returns that container, so view is the container and the findViewById calls search
		// inside it.
		view = inflater.inflate(R.layout.flickr_insta_detail, getMiddleContent());
		// The base top bar is hidden because the layout supplies its own bar (topLayout) carrying
		// the back and share buttons.
		topBar.setVisibility(View.GONE);
		setBackButton();
	}

	private void findAllViews() {

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		caption = (TextView) view.findViewById(R.id.txt_caption);

		leftActionBtn1 = (CustomImageButton) view.findViewById(R.id.img_left_1);
		leftActionBtn2 = (CustomImageButton) view.findViewById(R.id.img_left_2);
		btnDownload = (CustomImageButton) view.findViewById(R.id.btnDownload);
		btnDownload.setVisibility(View.GONE);

		captionLayout = (RelativeLayout) view.findViewById(R.id.captionLayout);
		captionLayout.setBackgroundColor(getResources().getColor(
				R.color.photstream_gray));
		topLayout = (RelativeLayout) view.findViewById(R.id.include1);
		topLayout.setBackgroundColor(getResources().getColor(
				R.color.photstream_gray));
		// Theme attributes resolve the icons for this theme: index 0 is the back icon and index 2
		// is the share icon, and getResourceId returns -1 when an attribute is not set.
		TypedArray styledAttributes = getTheme().obtainStyledAttributes(
				new int[] { R.attr.back, R.attr.home, R.attr.share });

		leftActionBtn1.setImageResource(styledAttributes.getResourceId(0, -1));
		// The share button is shown only when the feature allows sharing.
		if (CommonsDAO.isHasSharing(featureId)) {
			leftActionBtn2.setImageResource(styledAttributes.getResourceId(2,
					-1));
			leftActionBtn2.setVisibility(View.VISIBLE);
		} else {
			leftActionBtn2.setVisibility(View.GONE);
		}
		// Recycled right after reading, as TypedArray requires.
		styledAttributes.recycle();
		// Sets the caption before the adapter exists; setValues sets it again after the pager is
		// attached.
		bean = list.get(current_page_number);
		if (bean != null)
			caption.setText(bean.getPhotoTitle());
	}

	private void setListeners() {
		// Update the caption and toggle its visibility on page change
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// position indexes the same list handed to the adapter, and bean also tells
				// sharePhoto which title to use; a null entry clears the caption.
				bean = list.get(position);
				if (bean != null)
					caption.setText(bean.getPhotoTitle());
				else
					caption.setText("");

				// Each page change flips the bars. Hidden bars fade in and slide back to 0. Shown
				// bars fade out and slide out by their own heights.
				if (isCaptionVisible == false) {
					ViewPropertyAnimator.animate(topLayout)
							.alpha(1)
							.translationY(
									0)
							.setDuration(ANIMATION_DURATION);

					ViewPropertyAnimator.animate(captionLayout)
							.alpha(1)
							.translationY(
									0)
							.setDuration(ANIMATION_DURATION);

					isCaptionVisible = !isCaptionVisible;
				} else {

					if (isCaptionVisible == true) {
						ViewPropertyAnimator.animate(topLayout).alpha(0)
								.translationY(-topLayout.getHeight())
								.setDuration(ANIMATION_DURATION);

						ViewPropertyAnimator
								.animate(captionLayout)
								.alpha(0)
								.translationY(captionLayout.getHeight())
								.setDuration(ANIMATION_DURATION);

						isCaptionVisible = !isCaptionVisible;
					}
				}

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		leftActionBtn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		leftActionBtn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sharePhoto();
			}
		});

		btnDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Download proceeds only when the container returned by get already holds a
				// bitmap; otherwise the error message is shown.
				FlickrInstaImageFragment imageFragment = mediaAdapter
						.getFragment(viewPager.getCurrentItem());
				ImageLoader.ImageContainer ic = null;
				String url = list.get(viewPager.getCurrentItem())
						.getLargeimgUrl();
				if (!TextUtils.isEmpty(url)) {
					// URLs starting with "http" are used as is; any other value, for example
					// "a.jpg", becomes EE_BASE_URL + the url_photostream string + "a.jpg".
					if (url.startsWith("http")) {
						ic = EventEdgeApplication.mImageLoader.get(url,
								imageFragment.getImageView());
					} else {
						ic = EventEdgeApplication.mImageLoader.get(
								UrlUtil.EE_BASE_URL
										+ getString(R.string.url_photostream)
										+ url, imageFragment.getImageView());
					}
				}
				if (imageFragment != null) {
					if (ic != null && ic.getBitmap() != null) {
						// An empty returned path means the save failed, which shows the error
						// message instead of the success one.
						String path = CommonUtil.downloadImageInSdCard(
								ic.getBitmap(), url);
						if (!TextUtils.isEmpty(path)) {
							showMessage(
									FlickersInstagramDetailsActivity.this,
									getString(R.string.phot_downloaded,
											EventEdgeApplication.downloadFileUrl));
							// Asks the media scanner to rescan the external storage root, and then
							// scans only the saved file so that it shows up in the gallery; the
							// completion callback does nothing.
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
											.parse("file://"
													+ Environment
															.getExternalStorageDirectory())));
							MediaScannerConnection.scanFile(
									FlickersInstagramDetailsActivity.this,
									new String[] { path }, null,
									new MediaScannerConnection.OnScanCompletedListener() {

										@Override
										public void onScanCompleted(
												String path, Uri uri) {
										}
									});
						} else
							showMessage(
									FlickersInstagramDetailsActivity.this,
									R.string.error_phot_downloaded);
					} else
						showMessage(FlickersInstagramDetailsActivity.this,
								R.string.error_phot_downloaded);
				}

			}
		});
	}

	private void setValues() {
		// Keeps three pages on each side of the current one alive, so neighbouring fragments keep
		// their loaded images while swiping.
		viewPager.setOffscreenPageLimit(3);

		mediaAdapter = new FlickrInstaPagerAdapter(
				getSupportFragmentManager(), list);
		// The adapter count is set to the list size; the pager reads it once the adapter is
		// attached on the next line.
		mediaAdapter.setCount(list.size());

		viewPager.setAdapter(mediaAdapter);

		viewPager.setCurrentItem(current_page_number);
		bean = list.get(current_page_number);
		if (bean != null)
			caption.setText(bean.getPhotoTitle());
	}

	/**
	 * Called by FlickrInstaImageFragment when its image is tapped. Both bars are made VISIBLE
	 * first so the alpha and translation animations can be seen, then the bars are hidden or shown
	 * according to the flag, and the flag is flipped.
	 */
	public void OnclickofImageview() {
		topLayout.setVisibility(View.VISIBLE);
		captionLayout.setVisibility(View.VISIBLE);

		if (isCaptionVisible == true) {
			ViewPropertyAnimator.animate(topLayout).alpha(0)
					.translationY(-topLayout.getHeight())
					.setDuration(ANIMATION_DURATION);

			ViewPropertyAnimator.animate(captionLayout).alpha(0)
					.translationY(captionLayout.getHeight())
					.setDuration(ANIMATION_DURATION);

		} else {
			ViewPropertyAnimator.animate(topLayout).alpha(1).translationY(0)
					.setDuration(ANIMATION_DURATION);

			ViewPropertyAnimator.animate(captionLayout).alpha(1).translationY(0)
					.setDuration(ANIMATION_DURATION);
		}

		isCaptionVisible = !isCaptionVisible;
	}

	// Caption Visible state saved as the activity may be killed in between
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CAPTIONVISIBLE, isCaptionVisible);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The base activity's second right action button also shares the current photo.
	 */
	@Override
	public void onRightActionButton2Click() {
		sharePhoto();
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onLeftActionButton1Click() {
	}

	/**
	 * Uses the feature's sharing text as it is when the sharing type is custom; otherwise it is
	 * wrapped in social_share_photo together with the title of bean, the last page selected. When
	 * the current image is not yet loaded, bitmap stays null and the share screen still opens with
	 * text only.
	 */
	public void sharePhoto() {
		String text = CommonsDAO.getSharingText(featureId, null);
		if (!CommonsDAO.isSharingTypeCustom())
			text = getString(R.string.social_share_photo, bean.getPhotoTitle(),
					text);

		Bitmap bitmap = null;
		FlickrInstaImageFragment imageFragment = mediaAdapter
				.getFragment(viewPager.getCurrentItem());
		ImageLoader.ImageContainer ic = null;
		String url = list.get(viewPager.getCurrentItem()).getLargeimgUrl();
		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("http")) {
				ic = EventEdgeApplication.mImageLoader.get(url,
						imageFragment.getImageView());
			} else {
				ic = EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL
						+ getString(R.string.url_photostream) + url,
						imageFragment.getImageView());
			}
		}

		if (imageFragment != null && ic != null && ic.getBitmap() != null) {
			bitmap = ic.getBitmap();
		}
		startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this,
				text, bitmap));
	}
}
