/*
 * Shows one city-guide place, passed in the launching intent as a serialized LocationVO. It fills
 * labels and images, hosts a map fragment given the same object, and wires buttons for directions,
 * the place's page and the phone dialer. onCreate inflates the layout into the base activity's
 * middle content, reads the extras, looks up views and attaches listeners, and fills the UI only
 * when the extra was present. The view and locationVO fields are shared by every later step, so
 * the listeners, loadUI, setAddress and shareInfo rely on onCreate having run first. Yelp places
 * carry full image URLs and show a rating and review count, while other places build the image URL
 * from the server base and hide those rows.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.HashMap;
import java.util.Locale;

public class LocationDetailActivity extends BaseActivity {

	private View btnYelpPage;
	private View btnDirections;
	private View btnCall;
    /**
     * Read from the "locationVO" extra in getIntentExtras; when the extra is missing, loadUI is
     * skipped while the map fragment still receives the null value.
     */
    public LocationVO locationVO;
	private TextView txtDistance;

	/**
	 * The instance that ends up in R.id.map_content is the one created in onCreate, with the
	 * location in its arguments.
	 */
	private LocationDetailsMapFragment mapfraFragment;

    private NetworkImageView iv_userPic;
	/**
	 * Root returned by the inflate in onCreate; every findViewById in this class searches within
	 * it.
	 */
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflating with a non-null parent attaches the layout to that parent and returns the
		// parent, so view is the middle-content container.
		view = inflater.inflate(R.layout.cityguide_locatiod_details_fragment, getMiddleContent());

		init();

        // The extras must be read before the isFromLocationList check and loadUI, and views must
        // be found before setListeners attaches handlers to them.
        getIntentExtras();
		findAllViews();
		setListeners();

		startFlipping();

		// A true "LocationList" extra shows a back button; any other launch shows a home button.
		if (isFromLocationList) {
			setBackButton();
		} else {
			setHomeButton();
		}

        if (locationVO != null) {
            loadUI();
        }
		mapfraFragment = new LocationDetailsMapFragment();
		Bundle bundle = new Bundle();
		// The map fragment gets the same LocationVO under the "extra_location" key.
		bundle.putSerializable("extra_location", locationVO);
		mapfraFragment.setArguments(bundle);
		// commitAllowingStateLoss lets the transaction run even after state was saved, at the cost
		// of the fragment possibly not being restored.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.map_content, mapfraFragment).commitAllowingStateLoss();
	}

	private void init() {
		setDetailModuleName();
		mapfraFragment = new LocationDetailsMapFragment();

        // The share button appears only when sharing is on for type 10, the same type shareInfo
        // reads its text from; clicking it reaches onRightActionButton2Click.
        if (CommonsDAO.isHasSharing(10)) {
            setRightActionBtn2Resource(R.attr.share, false, true);
        }
	}

	/** Listener to handle the click event of the directions button */
	private View.OnClickListener directionsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The destination is sent as "latitude,longitude" in daddr, for example 40.7 and -74.0
			// give daddr=40.7,-74.0, opened in the in-app web view titled with the place name.
			startActivity(WebViewActivityNew.getIntent(
                    LocationDetailActivity.this,
                    "https://maps.google.com/maps?daddr=" + locationVO.getLatitude() + "," + locationVO.getLongitude(),
                    locationVO.getName(), true));
		}
	};

	/**
	 * Listener to handle the click event of the location page button
	 */
	private View.OnClickListener yelpPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// loadUI also disables this button when the page URL is empty.
			if (!TextUtils.isEmpty(locationVO.getPageURL())) {
				startActivity(WebViewActivityNew.getIntent(LocationDetailActivity.this,
                        locationVO.getPageURL(), locationVO.getName(), true));
			} else {
				CommonUtil.showToast(LocationDetailActivity.this,
						getString(R.string.noinfo));
			}
		}
	};

	/**
	 * Listener to handle the click event of the call button
	 */
	private View.OnClickListener callPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL only opens the dialer and never places the call.
			intent.setData(Uri.parse("tel:" + locationVO.getPhone()));
			startActivity(intent);
		}
	};

	/**
	 * Method to initialize all the UI components
	 */
	private void findAllViews() {
		btnDirections = view.findViewById(R.id.btnDirection);
		btnYelpPage = view.findViewById(R.id.buttonYelpPage);
		btnCall = view.findViewById(R.id.btnAreaGuideCall);
		txtDistance = (TextView) view.findViewById(R.id.btnDistance);

        iv_userPic = (NetworkImageView) view.findViewById(R.id.iv_userPic);
	}

	/**
	 * Method to set the listeners for the UI components
	 */
	private void setListeners() {
		btnYelpPage.setOnClickListener(yelpPageClickListener);
		btnCall.setOnClickListener(callPageClickListener);
		btnDirections.setOnClickListener(directionsClickListener);
	}

	private boolean isFromLocationList;

	/**
	 * Get the parameters from the intent extras
	 */
	private void getIntentExtras() {
		locationVO = (LocationVO) getIntent().getSerializableExtra(
				"locationVO");
		isFromLocationList = getIntent().getBooleanExtra(
				"LocationList", false);
	}

	/**
	 * Method to initialize the UI components with the {@code LocationVO}
	 * details
	 */
	private void loadUI() {
        // Places not from Yelp log the "AgCuLo" event with the place name to both Flurry and
        // AnalyticsUtil, and hide the Yelp section.
        if (!locationVO.isInYelp()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("CustLocName", locationVO.getName());
            FlurryAgent.logEvent("AgCuLo", params);
            AnalyticsUtil.logEvent("AgCuLo", params);
            view.findViewById(R.id.lytYelp).setVisibility(View.GONE);
        }

		RoundedImageView iv_photo = (RoundedImageView) view
				.findViewById(R.id.iv_photo);
        // The pin drawable shows whenever the URL is null or the image has not loaded yet.
        iv_photo.setDefaultImageResId(R.drawable.cglocationpin);
		if (locationVO.isInYelp()) {
			if (!TextUtils.isEmpty(locationVO.getPhotoURL())) {
				iv_photo.setImageUrl(locationVO.getPhotoURL(),
						EventEdgeApplication.mImageLoader);
			} else {
				iv_photo.setImageUrl(null, EventEdgeApplication.mImageLoader);
			}

			if (!TextUtils.isEmpty(locationVO.getLargeRatingsURL())) {
				NetworkImageView ivLocRating = (NetworkImageView) view
						.findViewById(R.id.ivLocRating);
				ivLocRating.setImageUrl(locationVO.getLargeRatingsURL(),
						EventEdgeApplication.mImageLoader);
			} else {
				view.findViewById(R.id.ivLocRating).setVisibility(View.GONE);
			}

			// The count is passed twice: once to pick the plural form, once as the format
			// argument, so 1 gives the singular string and 12 the plural one with "12".
			if (locationVO.getReviewCount() > 0) {
				TextView txtReviewCount = (TextView) view
						.findViewById(R.id.txtReviewCount);
				txtReviewCount.setText(getResources().getQuantityString(
						R.plurals.review_plural, locationVO.getReviewCount(),
						locationVO.getReviewCount()));
			} else {
				view.findViewById(R.id.txtReviewCount).setVisibility(View.GONE);
			}
		} else {
			// Non-Yelp photo paths are relative and are joined to EE_BASE_URL plus place_img_url,
			// as getPhotoImageUrl also does.
			if (!TextUtils.isEmpty(locationVO.getPhotoURL())) {
				iv_photo.setImageUrl(
						UrlUtil.EE_BASE_URL + getString(R.string.place_img_url)
								+ locationVO.getPhotoURL(),
						EventEdgeApplication.mImageLoader);
			} else {
				iv_photo.setImageUrl(null, EventEdgeApplication.mImageLoader);
			}
			view.findViewById(R.id.ivLocRating).setVisibility(View.GONE);
			view.findViewById(R.id.txtReviewCount).setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(locationVO.getName())) {
			((TextView) view.findViewById(R.id.txtLocName)).setText(locationVO
					.getName());
		} else {
			view.findViewById(R.id.txtLocName).setVisibility(View.GONE);
		}

		setSnippetText();

		// The literal text "null" counts as no categories.
		if (!TextUtils.isEmpty(locationVO.getCategories()) && !locationVO.getCategories().equalsIgnoreCase("null")) {
            ((TextView) view.findViewById(R.id.txtLocCategories))
                    .setText(locationVO.getCategories());
		} else {
            view.findViewById(R.id.txtLocCategories).setVisibility(
                    View.GONE);
		}

		setAddress();

		btnYelpPage.setEnabled(!TextUtils.isEmpty(locationVO.getPageURL()));

		// A distance of -1 means unknown and disables the label; otherwise two decimals in the
		// default locale, so 1.234 shows as "1.23", or "1,23" in a comma locale.
		if (locationVO.getDistance() != -1) {
			txtDistance.setText(String
					.format(Locale.getDefault(),"%.2f", locationVO.getDistance()));
		} else {
			txtDistance.setEnabled(false);
		}

        // iv_userPic loads the same URL that shareInfo later looks up in the image loader's cache.
        if (locationVO != null && locationVO.getPhotoURL() != null && locationVO.getPhotoURL().length() > 0) {
            iv_userPic.setImageUrl(getPhotoImageUrl(this, locationVO), EventEdgeApplication.mImageLoader);
        }
	}

	/**
	 * Tagline and snippet are joined with a blank line, so "Open late" and "Great tacos" become
	 * "Open late\n\nGreat tacos"; either one alone is shown unchanged, and with neither the view
	 * is hidden.
	 */
	private void setSnippetText() {
		String snippetText = "";

		if (locationVO.getTagline() != null && locationVO.getTagline().length() > 0) {
			snippetText = locationVO.getTagline();
		}

		if (locationVO.getSnippetText() != null && locationVO.getSnippetText().length() > 0) {
			if (snippetText.length() > 0) {
				snippetText = snippetText + "\n\n" + locationVO.getSnippetText();
				((TextView) view.findViewById(R.id.txtSnippetText))
						.setText(snippetText);
			} else {
				((TextView) view.findViewById(R.id.txtSnippetText))
						.setText(locationVO.getSnippetText());
			}
		} else {
			if (snippetText.length() > 0) {
				((TextView) view.findViewById(R.id.txtSnippetText))
						.setText(snippetText);
			} else {
				view.findViewById(R.id.txtSnippetText).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A trailing comma is cut from the trimmed address, so "12 Main St," shows as "12 Main St"; an
	 * empty address leaves the view unchanged.
	 */
	private void setAddress() {
		StringBuffer str = new StringBuffer();
		try{
			if (locationVO.getAddress().length() > 0) {
				if (locationVO.getAddress().trim().endsWith(",")) {
					((CustomTextView) view.findViewById(R.id.txtAddress))
							.setText(locationVO.getAddress().trim().substring(0,
                                    locationVO.getAddress().trim().length() - 1));
				} else {
					((CustomTextView) view.findViewById(R.id.txtAddress))
							.setText(locationVO.getAddress());
				}
			}

			if (locationVO.getCitystate() != null && locationVO.getCitystate().length() > 0) {
				// The comma is removed after trimming, so ", Austin, TX" becomes " Austin, TX" and
				// keeps its space.
				if (locationVO.getCitystate().trim().startsWith(",")) {
					// A city/state starting with a comma is shown stripped, and is also kept in str
					// for the catch block.
					str.append(locationVO.getCitystate().trim().substring(1));
					((CustomTextView) view.findViewById(R.id.txtCityState))
							.setText(locationVO.getCitystate().trim().substring(1));
				} else {
					((CustomTextView) view.findViewById(R.id.txtCityState))
							.setText(locationVO.getCitystate());
				}
			} else {
				view.findViewById(R.id.txtCityState).setVisibility(View.GONE);
			}
		} catch (StringIndexOutOfBoundsException ex) {
			if (str.length() > 0) {
				((TextView) view.findViewById(R.id.txtCityState))
						.setText(str.toString());
			} else {
				view.findViewById(R.id.txtCityState).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copying the intent extras into the saved state keeps "locationVO" and "LocationList" in
		// the bundle too.
		outState.putAll(getIntent().getExtras());
	}

	@Override
	public void onLeftActionButton1Click() {
        // CLEAR_TOP returns to an existing CityGuideActivity and removes the activities above it;
        // "sync" false is passed along before this screen finishes.
        Intent i = new Intent(LocationDetailActivity.this, CityGuideActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("sync", false);
		startActivity(i);
		finish();
	}

	@Override
	public void onLeftActionButton2Click() {
		// Unlike button 1, this also resets the static marker-click flag and marks the return as
		// coming from this screen.
		GoogleMapFragment.isMarkerClick = false;
        Intent i = new Intent(LocationDetailActivity.this, CityGuideActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("sync", false);
		i.putExtra("IsLocationDetailActivity", true);
		startActivity(i);
		finish();
	}
	
	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
        shareInfo();
	}
	/** Event places hold a path under the server's place images; Yelp gives full URLs. */
	static String getPhotoImageUrl(Context context, LocationVO locationVO) {
		if (locationVO.isInYelp()) {
			return locationVO.getPhotoURL();
		}
		return UrlUtil.EE_BASE_URL + context.getString(R.string.place_img_url) + locationVO.getPhotoURL();
	}

	public void shareInfo(){
		// The text is taken from the sharing settings for type 10; unless the sharing type is
		// custom, it is wrapped with the place name, plus the page URL when there is one.
		String sharingContent = CommonsDAO.getSharingText(10, null);
        if(!CommonsDAO.isSharingTypeCustom()){
            if (TextUtils.isEmpty(locationVO.getPageURL())) {
                sharingContent = getString(R.string.social_share_city_guide_details2, locationVO.getName(), sharingContent);
            } else {
                sharingContent = getString(R.string.social_share_city_guide_details1, locationVO.getName(), locationVO.getPageURL(), sharingContent);
            }
        }
        Bitmap bitmap = null;
        // Only a bitmap the image loader already has cached is attached. This is the same
        // photo URL loaded into iv_userPic in loadUI. If the image is still loading or failed, the
        // post is shared without an image.
        if (locationVO != null && locationVO.getPhotoURL() != null && locationVO.getPhotoURL().length() > 0) {
            ImageLoader.ImageContainer imageContainer = EventEdgeApplication.mImageLoader
                    .get(getPhotoImageUrl(this, locationVO), iv_userPic);
            if (imageContainer != null && imageContainer.getBitmap() != null) {
                bitmap = imageContainer.getBitmap();
            }
        }
		// The bitmap may be null, in which case the new post carries only the text.
		startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this,
                sharingContent,
				bitmap));
	}
}
