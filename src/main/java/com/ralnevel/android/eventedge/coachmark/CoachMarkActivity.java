/*
 * Shows a full-screen, swipeable series of coach-mark images and closes itself when the user is
 * done. onCreate sets up the window, looks up the views, wires the listeners and loads the data,
 * in that order. Image names come from CoachMarkDAO, and each page loads the base URL plus its
 * name through the application's shared Volley image loader. The page indicator relays page
 * changes so Done appears only on the last page, and Done, Skip or a tap on the last image each
 * finish the activity.
 */
package com.ralnevel.android.eventedge.coachmark;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Coach mark Activity Class
 * 
 */
public class CoachMarkActivity extends AppCompatActivity {
	/**
	 * Image file names, one per page; set in setValues and also read by the page listener to find
	 * the last index.
	 */
	private ArrayList<String> imageList;

	private ViewPager viewPager;
	private TextView txtDone, txtSkip;
	private CirclePageIndicator circlePageIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
		findAllViews();
		setListeners();
		setValues();
	}

	private void init() {
		// Android requires window features to be requested before setContentView and throws
		// otherwise, so this order inside init cannot change.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.coachmark_activity);
	}

	private void findAllViews() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		txtDone = (TextView) findViewById(R.id.txtDone);
		txtSkip = (TextView) findViewById(R.id.txtSkip);
		circlePageIndicator = (CirclePageIndicator) findViewById(R.id.pageControl);
		// Gives Skip a faint translucent white backdrop (ARGB alpha 0x22) so it stays readable
		// over the images.
		GraphicsUtil.setBackground(txtSkip, new ColorDrawable(Color.parseColor("#22FFFFFF")));
	}

	private void setListeners() {
		txtDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txtSkip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The listener goes on the indicator rather than the pager; once setViewPager links them
		// in setValues, the indicator passes the pager's page changes on to it.
		circlePageIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// With 4 images, position 3 shows Done and positions 0 to 2 hide it.
				if (position == imageList.size() - 1) {
					txtDone.setVisibility(View.VISIBLE);
				} else {
					txtDone.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void setValues() {
		imageList = CoachMarkDAO.getCoachMarkImages();
		ImagePagerAdapter adapter = new ImagePagerAdapter(this, imageList);
		viewPager.setAdapter(adapter);
		circlePageIndicator.setViewPager(viewPager);
	}

	/**
	 * Each page is an inflated layout holding a network image and a progress bar; that layout is
	 * also the key object ViewPager tracks, hence the identity check in isViewFromObject.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private Context context;
		private ArrayList<String> list;
		private String imageUrl;

		public ImagePagerAdapter(Context context, ArrayList<String> list) {
			this.context = context;
			this.list = list;
			// Common prefix for every page; instantiateItem appends the file name for its
			// position.
			imageUrl = UrlUtil.EE_BASE_URL
					+ getString(R.string.coachmark_image_url);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View layout = getLayoutInflater().inflate(
					R.layout.coachmark_image_view, null);
			NetworkImageView imageView = (NetworkImageView) layout
					.findViewById(R.id.imageView);
			imageView.setImageUrl(imageUrl + list.get(position),
					EventEdgeApplication.mImageLoader);
			// This second request on the same URL drives the Callback that hides this page's
			// progress bar; the NetworkImageView draws the bitmap itself.
			EventEdgeApplication.mImageLoader
					.get(imageUrl + list.get(position),
							new Callback(layout
									.findViewById(R.id.progressBar)));
			if (position == getCount() - 1) {
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			((ViewPager) container).addView(layout, 0);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * Hides the page's progress bar once loading ends with either an error or a real bitmap.
	 */
	private class Callback implements ImageListener {

		private View view;

		public Callback(View view) {
			this.view = view;
		}

		@Override
		public void onErrorResponse(VolleyError arg0) {
			view.setVisibility(View.GONE);
		}

		@Override
		public void onResponse(ImageContainer response, boolean arg1) {
			// Volley can report a response with no bitmap while the request is still in flight, so
			// the spinner stays until a bitmap is present.
			if (response != null && response.getBitmap() != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

}
