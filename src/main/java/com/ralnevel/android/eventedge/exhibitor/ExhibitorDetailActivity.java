/*
 * Shows the detail screen for one exhibitor, loaded by the id passed in the launching intent, and
 * drives a parallax header from the page's scroll position. onCreate runs init (layout, header
 * sizes, scroll listener, intent extras, record lookup, share button, analytics), then
 * findAllViews to locate the content column, then setAllVews to append each section to it.
 * setAllVews instead shows a message and finishes when no record was found. The sections share
 * exhibitorVO, featureId, padding and infoLayout, so each one depends on init and findAllViews
 * having run first. The favorite tag, the location rows and the share action each respond to taps
 * after the screen is built.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.exhibitormap.ExhibitorMapActivity;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.schedule.LableValue;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.venuemaps.VenueDetailsActivity;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.InfoActionbaleView;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as a scroll listener on scrollView so that onScrollChanged can move the header while
 * the page scrolls.
 */
public class ExhibitorDetailActivity extends BaseActivity implements
		ViewTreeObserver.OnScrollChangedListener {

	public static String TAG = ExhibitorDetailActivity.class.getSimpleName();

	/** The interactive map extra key. */
	public static final String EXTRA_INTERACTIVE_MAP = "interactiveMap";

	/** The exhibitor id. */
	private long exhibitorID;

	/** The exhibitor vo. */
	private ExhibitorVO exhibitorVO;

	/** The inflater. */
	private LayoutInflater inflater;


	/** The info layout. */
	private LinearLayout infoLayout;

	/** The phone layout. */
	private LinearLayout phoneLayout;

	/** The other layout. */
	private LinearLayout otherLayout;
	
	/** The email layout. */
	private LinearLayout emailLayout;

	/** The web layout. */
	private LinearLayout webLayout;

	/** The social layout. */
	private LinearLayout socialLayout;
	
	/** The header picture. */
	private ParallaxImageView mHeaderPicture;

	/**
	 * Default module key, kept only when no exhibitor record loads; otherwise it is replaced by
	 * the record's feature id and passed to the video, material, survey, sharing and favorite
	 * calls.
	 */
	private int featureId = 8;
	
	/**
	 * Header container that onScrollChanged shifts upward as the page scrolls.
	 */
	private View mHeader;
	
	/** The min header height. */
	private int mMinHeaderHeight;
	
	/** The header height. */
	private int mHeaderHeight;

	/**
	 * Lowest (most negative) header translation, set in initParralaxHeader, so the header never
	 * moves further up than this.
	 */
	private int mMinHeaderTranslation;
	
	/** The view. */
	private View view;

	/** The scroll view. */
	private ScrollView scrollView;

	/** The padding. */
	private int padding;

	/** The divider. */
	private ImageView divider;

	/**
	 * Set in setCustomField; it is the fragment placed in the custom fields container.
	 */
	private CustomFieldsFragment customFieldsFragment;
	
	/** The is interative map. */
	private boolean isInterativeMap;
	
	/** The is contact header added. */
	private boolean isContactHeaderAdded = false;
			
	/**
	 * The "extra_id" and EXTRA_INTERACTIVE_MAP keys written here are the ones getIntentArguments
	 * reads back, so both places must change together.
	 */
	public static Intent getIntent(Context context, long id,
			boolean interractiveMap) {

		Intent intent = new Intent(context, ExhibitorDetailActivity.class);
		intent.putExtra("extra_id", id);
		intent.putExtra(EXTRA_INTERACTIVE_MAP, interractiveMap);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The three steps must stay in this order: findAllViews searches the view that init
		// inflates, and setAllVews appends to the infoLayout that findAllViews finds.
		super.onCreate(savedInstanceState);
		init();
		findAllViews();
		setAllVews();

	}


	private void init() {
		// Because a parent is passed, inflate attaches the layout to the middle content container
		// and returns that container, so later findViewById calls search the whole container.
		view = LayoutInflater.from(this).inflate(R.layout.exhibitor_detail,
				getMiddleContent());

		
		padding = getResources()
				.getDimensionPixelSize(R.dimen.default_view_padding);
		
		mHeaderPicture = (ParallaxImageView) view.findViewById(R.id.header_picture);
		mHeader = view.findViewById(R.id.header);
		initParralaxHeader();
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		// Without this registration onScrollChanged never runs and the header stays fixed.
		scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
		
		startFlipping();
		
		setBackButton();
		setDetailModuleName();

		inflater = LayoutInflater.from(this);
		// Extras must be read before the lookup below, which needs exhibitorID; when the
		// "extra_id" key is absent the id stays 0.
		getIntentArguments();

		// A null result leaves featureId at its default, and setAllVews then closes the screen.
		exhibitorVO = ExhibitorDAO.getExhibitorVO(exhibitorID);
		if(exhibitorVO != null) {
			featureId = exhibitorVO.getFeatureId();
		}
		
		// The share button appears only when sharing is on for this feature; a tap on it reaches
		// shareExhibitor through onRightActionButton2Click.
		if(CommonsDAO.isHasSharing(featureId)) {
			setRightActionBtn2Resource(R.attr.share, false,  true);
		}
		
		// The same event name and the same id map are sent to both analytics services.
		HashMap<String, String> eventMap = new HashMap<String, String>(); 
		eventMap.put("exhibitor_id", String.valueOf(exhibitorID));
		FlurryAgent.logEvent("ExhibitorDetail", eventMap);
		AnalyticsUtil.logEvent("ExhibitorDetail", eventMap);
	}

	private void findAllViews() {
		infoLayout = (LinearLayout) view.findViewById(R.id.content);
	}

	/**
	 * Gets the intent arguments.
	 */
	private void getIntentArguments() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("extra_id")) {
				// Since the key is checked first, the -1 default applies only when the stored
				// value is not a long.
				exhibitorID = bundle.getLong("extra_id", -1);
			}
			if (bundle.containsKey(EXTRA_INTERACTIVE_MAP)) {
				isInterativeMap = bundle.getBoolean(EXTRA_INTERACTIVE_MAP);
			}
		}
	}

	private void initParralaxHeader() {
		mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height_new);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height_new);
		// The header may rise by its own height less the top bar height, which leaves a strip as
		// tall as the top bar showing. For example, a 200px header and a 56px top bar give -200 +
		// 56 = -144.
		mMinHeaderTranslation =  -mMinHeaderHeight +
		getResources().getDimensionPixelSize(R.dimen.topbar_height);
	}
	private void setAllVews() {
		// Each call below appends to infoLayout, so the call order fixes the on-screen order:
		// image tags, location, categories, video, materials, survey, description, then custom
		// fields and contact rows.
		if (exhibitorVO != null) {
			featureId = exhibitorVO.getFeatureId();
			((TextView) view.findViewById(R.id.txt_ex_title)).setText(exhibitorVO.getTitle());
			setExhibitorImage();
			setAddress();
			setCategory();
			setVideo();
			setMaterials();
			setSurvey();
			setDescription();
			setGroupedFields();
		} else {
			// No record for this id, so the message is shown and the activity closes.
			exitExhibitor();
		}
	}
	
	/**
	 * The section is added only when the feature check passes and VideosDAO reports videos for
	 * this exhibitor and module; otherwise nothing is appended.
	 */
	private void setVideo() {
		if (CommonsDAO.hasFeature(6)
				&& VideosDAO.isVideoAvailableForModule(exhibitorID, featureId)) {
			// The container gets this id so the replace call can target it. commit runs later,
			// after the container has been added to infoLayout below.
			int frameId = 1;
			LinearLayout videoLayout = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			videoLayout.setId(frameId);
			Bundle bundle = new Bundle();
			bundle.putLong("id", exhibitorID);
			bundle.putInt("module", featureId);
			VideoFragment videoFragment = new VideoFragment();

			videoFragment.setArguments(bundle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(frameId, videoFragment);
			fragmentTransaction.commit();

			int padding = getResources().getDimensionPixelSize(
					R.dimen.default_view_padding);
			videoLayout.setPadding(padding, 0, padding, padding);
			infoLayout.addView(videoLayout, params);

		}
	}

	/**
	 * A new 1dp line with 15dp side margins and 5dp top and bottom margins is built on each call;
	 * the divider field keeps only the most recent one.
	 */
	private ImageView getDivider() {
		divider = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(1, this));
		int padding = DeviceUtil.convertDpToPixel(15, this);
		int toppadding = DeviceUtil.convertDpToPixel(5, this);
		params.setMargins(padding, toppadding, padding, toppadding);
		divider.setLayoutParams(params);
		divider.setBackgroundColor(getResources().getColor(R.color.info_devider_color));
		return divider;
	}

	/**
	 * Custom fields come first, then one contact row for each non-empty value in the order email,
	 * phone, Facebook, Twitter, LinkedIn, website. The string codes tell InfoActionbaleView what
	 * kind of value each row holds.
	 */
	private void setGroupedFields() {
		
		setCustomField();
		addInfoView(exhibitorVO.getEmail(), "2", exhibitorVO.getEmail());
		addInfoView(exhibitorVO.getPhoneNo(), "3", exhibitorVO.getPhoneNo());
		addInfoView(exhibitorVO.getFacebook_url(), "15", exhibitorVO.getFacebook_url());
		addInfoView(exhibitorVO.getTwitter_tag(), "17", exhibitorVO.getTwitter_tag());
		addInfoView(exhibitorVO.getLinkedin_url(), "16", exhibitorVO.getLinkedin_url());
		addInfoView(exhibitorVO.getWebsite(), "4", exhibitorVO.getWebsite());
		
		if (otherLayout != null && otherLayout.getChildCount() > 0) {
			infoLayout.addView(otherLayout);
		}
		
		if (emailLayout != null && emailLayout.getChildCount() > 0) {
			infoLayout.addView(getDivider());
			infoLayout.addView(emailLayout);
		}
		
		if (phoneLayout != null && phoneLayout.getChildCount() > 0) {
			infoLayout.addView(getDivider());
			infoLayout.addView(phoneLayout);
		}
		
		if (webLayout != null && webLayout.getChildCount() > 0) {
			infoLayout.addView(getDivider());
			infoLayout.addView(webLayout);
		}
		
		if (socialLayout != null && socialLayout.getChildCount() > 0) {
			infoLayout.addView(getDivider());
			infoLayout.addView(socialLayout);
		}
	}
	
	/**
	 * A null or empty title adds nothing. The first non-empty value also adds the contact info
	 * header once, guarded by isContactHeaderAdded. For example, with an empty email and a set
	 * phone, the header is added just before the phone row.
	 */
	private void addInfoView(String title, String infoType, String value) {
		if (!TextUtils.isEmpty(title)) {
			if (!isContactHeaderAdded) {
				View h = inflater.inflate(R.layout.info_header_bar, null);
				CustomTextView tv = (CustomTextView) h.findViewById(R.id.txtLabel);
				tv.setText(R.string.lbl_contact_info);
				infoLayout.addView(h);
				isContactHeaderAdded = true;
			}
			// The module name for featureId is passed along with the title, type code and value
			// for each row.
			infoLayout.addView(InfoActionbaleView.getActionbaleView(this, title, infoType, value, CommonsDAO.getModuleNameByFeature(featureId)));
		}
	}

	/**
	 * The featured tag shows only for featured exhibitors. Each tap on the favorite icon flips the
	 * flag, sends 1 or 0 through AccountsAPI, stores the new state through CommonsDAO and swaps
	 * the icon.
	 */
	private void setExhibitorImage() {
		view.findViewById(R.id.tagFeatured).setVisibility(exhibitorVO.isFeatured() ? View.VISIBLE : View.GONE);
		final ImageView favoried = (ImageView) view.findViewById(R.id.tagFavorited);
		favoried.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exhibitorVO.setFavorited(!exhibitorVO.isFavorited());
				AccountsAPI.postFavorite(String.valueOf(featureId), String.valueOf(exhibitorVO.getId()), exhibitorVO.isFavorited() ? 1 : 0, "favorite");
				CommonsDAO.updateFavorites(String.valueOf(exhibitorVO.getId()),String.valueOf(featureId), exhibitorVO.isFavorited());
				favoried.setImageResource(exhibitorVO.isFavorited() ? R.drawable.selector_favorite_on
						: R.drawable.selector_favorite_normal);
				
				// RESULT_OK tells the calling screen that the favorite state may have changed.
				setResult(Activity.RESULT_OK);
			}
		});
		// The first icon shown reflects the stored favorite state before any tap.
		favoried.setImageResource(exhibitorVO.isFavorited() ? R.drawable.selector_favorite_on
				: R.drawable.selector_favorite_normal);
		
	}

	/**
	 * Null or empty category lists add nothing. Null entries are skipped, and each label is
	 * followed by a newline, including the last one.
	 */
	private void setCategory() {
		ArrayList<LableValue> catergories = exhibitorVO.getCategories();
		if (catergories != null && catergories.size() > 0) {
			View catergoryView = inflater.inflate(R.layout.info_text_item, null);
			((TextView) catergoryView.findViewById(R.id.txt_title)).setText(R.string.info_lable_category);
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < catergories.size(); i++) {
				LableValue lableValue = catergories.get(i);
				if (lableValue != null) {
					stringBuffer.append(lableValue.getLable() + "\n");
				}
			}
			((TextView) catergoryView.findViewById(R.id.txt_detail)).setText(stringBuffer.toString());
			catergoryView.setPadding(padding, 0, padding, padding);
			infoLayout.addView(catergoryView);
		}
	}

	/**
	 * The description block is added only when the text is non-null and non-empty.
	 */
	private void setDescription() {
		if (exhibitorVO.getDescription() != null
				&& exhibitorVO.getDescription().length() > 0) {
			View descriptionView = inflater.inflate(R.layout.info_text_item,
					null);
			((TextView) descriptionView.findViewById(R.id.txt_title))
					.setText(R.string.info_lable_description);
			((TextView) descriptionView.findViewById(R.id.txt_detail))
					.setText(exhibitorVO.getDescription());
			descriptionView.setPadding(padding, 0, padding, padding);
			infoLayout.addView(descriptionView);
		}
	}

	/**
	 * The container takes the resource id below as its view id so the replace transaction can
	 * place the fragment inside it.
	 */
	private void setCustomField() {
		int frameId = R.id.abs__action_bar_container;
		LinearLayout customFieldsLayout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		customFieldsLayout.setId(frameId);
		int padding = getResources().getDimensionPixelSize(R.dimen.default_view_padding);
		params.setMargins(padding, 0, padding, 0);
		customFieldsFragment = CustomFieldsFragment.getCustomFieldsFragment(featureId, String.valueOf(exhibitorID));

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(frameId, customFieldsFragment);
		fragmentTransaction.commit();

		infoLayout.addView(customFieldsLayout, params);
	}
	

	/**
	 * Called from setAllVews when no record was found; finish closes this screen after the message
	 * is shown.
	 */
	private void exitExhibitor() {
		showMessage(ExhibitorDetailActivity.this,
				R.string.details_not_available);
		finish();
		
	}

	/**
	 * Without the interactive map flag a single venue and location text row is shown; with it, a
	 * clickable list of booth locations is shown instead.
	 */
	private void setAddress() {
		if(! isInterativeMap){
			addAddress();
		}else{
			addLocations();
		}

	}
	
	/**
	 * Built like the video section, but behind a different feature check and MaterialsDAO's
	 * availability test, with its own container id.
	 */
	private void setMaterials() {
		if (CommonsDAO.hasFeature(11)
				&& MaterialsDAO.isMaterialAvailableForModule(exhibitorID, featureId)) {
			int frameId = R.id.homeAsUp;
			LinearLayout materialsLayout = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			materialsLayout.setId(frameId);
			Bundle bundle = new Bundle();
			bundle.putLong("id", exhibitorID);
			bundle.putInt("module", featureId);
			MaterialConnectedFragment materialFragment = new MaterialConnectedFragment();

			materialFragment.setArguments(bundle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(frameId, materialFragment);
			fragmentTransaction.commit();

			materialsLayout.setPadding(padding, 0, padding, padding);
			infoLayout.addView(materialsLayout, params);
		}
	}
	

	/**
	 * The fragment is added under ConnectedSurveyFragment.TAG so onActivityResult can find it
	 * again by that tag.
	 */
	private void setSurvey() {
		if (CommonsDAO.hasFeature(12)
				&& SurveyDAO.isSurveyAvailableForModule(exhibitorID,featureId)) {

			int frameId = R.id.abs__action_bar;

			LinearLayout surveyLayout = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			surveyLayout.setId(frameId);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(frameId, 
					ConnectedSurveyFragment.newIntance(featureId, exhibitorID),
					ConnectedSurveyFragment.TAG);
			fragmentTransaction.commit();
			surveyLayout.setPadding(padding, 0, padding, padding);
			infoLayout.addView(surveyLayout, params);
		}
	}
	
	
	/**
	 * If both names are non-empty the result is "Venue - Location"; if only one is set, that name
	 * alone; if neither, an empty string. For example, venue "Hall A" and location "Stand 4" give
	 * "Hall A - Stand 4".
	 */
	private String getLocationAndVenuAddress() {
		String addr = "";
		
		if ((exhibitorVO.getVenueName() != null && exhibitorVO.getVenueName().length() > 0)
				&& (exhibitorVO.getLocationName() != null && exhibitorVO.getLocationName().length() > 0)) {
			addr = exhibitorVO.getVenueName() + " - " + exhibitorVO.getLocationName();
		}else if (exhibitorVO.getVenueName() != null && exhibitorVO.getVenueName().length() > 0) {
			addr = exhibitorVO.getVenueName();
		}else if (exhibitorVO.getLocationName() != null && exhibitorVO.getLocationName().length() > 0) {
			addr = exhibitorVO.getLocationName();
		}
		return addr;
	}
	
	
	/**
	 * An empty address adds no row.
	 */
	private void addAddress() {
		String addr = getLocationAndVenuAddress();
		
		if(addr.length() > 0){
			View addressView = inflater.inflate(R.layout.info_text_item, null);
			((TextView) addressView.findViewById(R.id.txt_title)).setText(R.string.info_lable_location);
			((TextView) addressView.findViewById(R.id.txt_detail)).setText(addr);
			addressView.setPadding(padding, 0, padding, padding);
			infoLayout.addView(addressView);
			addressView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With the flag set, the map screen opens with no extras. Otherwise a known
					// venue id opens the venue details, and a missing one shows a message.
					if(isInterativeMap){
						Intent intent = new Intent(ExhibitorDetailActivity.this, ExhibitorMapActivity.class);
						startActivity(intent);
					}else{
						if(exhibitorVO.getVenueID() != null){
							startActivity(VenueDetailsActivity.getIntent(ExhibitorDetailActivity.this, exhibitorVO.getVenueID(), null, true));
						}else{
							showMessage(ExhibitorDetailActivity.this, R.string.novenuefound);
						}
					}
				}
			});
		}
		

	}
	

	/**
	 * Null or empty lists add nothing. Each location becomes one row reading "map name - booth
	 * name", and tapping a row opens the map screen on the location.
	 */
	private void addLocations() {
		List<ExhibitorVO.Location> locations = exhibitorVO.getLocations();
		if (locations != null && locations.size() > 0) {
			View locationsView = inflater.inflate(R.layout.info_text_item, null);
			LinearLayout mainLayout = (LinearLayout)  locationsView.findViewById(R.id.mainLayout);
			LinearLayout locationsLayout = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			locationsLayout.setOrientation(LinearLayout.VERTICAL);
			locationsLayout.setLayoutParams(params);

			locationsView.setPadding(padding, 0, padding, padding);
			((CustomTextView) locationsView.findViewById(R.id.txt_title)).setText(R.string.info_lable_location);
			// The single detail line is hidden because the rows are added to mainLayout below
			// instead.
			locationsView.findViewById(R.id.txt_detail).setVisibility(View.GONE);
			for (int i = 0; i < locations.size(); i++) {
				final ExhibitorVO.Location location = locations.get(i);
				View locationView = inflater.inflate(R.layout.info_iconable_item, null);
				TextView textView = (TextView) locationView.findViewById(R.id.txt_title);
				SpannableString text = new SpannableString(location.getMapName()+" - "+location.getBoothName());
				textView.setText(text);
				ImageView icon = (ImageView) locationView.findViewById(R.id.icon);
				icon.setImageResource(R.drawable.icon_map_indicator);
				// The row's tag holds its location, and the click handler reads it back from the
				// tapped view.
				locationView.setTag(location);
				locationView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ExhibitorVO.Location location = (ExhibitorVO.Location) v.getTag();
						Intent intent = new Intent( ExhibitorDetailActivity.this, ExhibitorMapActivity.class);
						intent.putExtra("arg_current_tab", 1);
						// The booth and map ids are parsed as int, so they must hold decimal
						// integer text.
						intent.putExtra("arg_loc_id", Integer.parseInt(location.getBoothID()));
						intent.putExtra("arg_map_id", Integer.parseInt(location.getMapID()));
						intent.putExtra("extra_feature_id", featureId); 
						startActivity(intent);
					}
				});
				locationsLayout.addView(locationView);
			}
			
			locationsLayout.setPadding(padding, 0, padding, padding);
			mainLayout.addView(locationsLayout);
			
			infoLayout.addView(locationsView);
		}
	}

	/**
	 * Any result that carries data reloads the survey fragment, if it is present, with
	 * "extra_survey_id", or -1 when that extra is absent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			long surveyId = data.getLongExtra("extra_survey_id", -1);
			ConnectedSurveyFragment connectedSurveyFragment = (ConnectedSurveyFragment) getSupportFragmentManager()
					.findFragmentByTag(ConnectedSurveyFragment.TAG);
			if (connectedSurveyFragment != null) {
				connectedSurveyFragment.reloadFragment(surveyId);
			}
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
		shareExhibitor();
	}
	
	/**
	 * Unless the sharing type is custom, the stored sharing text is set into the exhibitor share
	 * template along with the title. The header image is attached only when its drawable is a
	 * BitmapDrawable; otherwise the bitmap passed on is null.
	 */
	public void shareExhibitor() {
		String sharingText = CommonsDAO.getSharingText(featureId, "" + exhibitorID);
		if(! CommonsDAO.isSharingTypeCustom()){
			sharingText = getString(R.string.social_share_exhibitor, exhibitorVO.getTitle(), sharingText);
		}
		
		Bitmap bitamp = null;
		if(mHeaderPicture.getDrawable() != null){
			if (mHeaderPicture.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable drawable = (BitmapDrawable) mHeaderPicture.getDrawable();
				if (drawable != null) {
					bitamp = drawable.getBitmap();
				}
			}
		}
		
		startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this, sharingText, bitamp));
	}

	@Override
	public void onScrollChanged() {
		// The translation is the negated scroll offset, limited below by mMinHeaderTranslation.
		// For example, with a limit of -144, an offset of 50 gives -50 and an offset of 300 gives
		// -144.
		int _scrollY = ParallaxUtil.getScrollY(null, mHeaderHeight, scrollView.getScrollY(), 0);
		ViewHelper.setTranslationY(mHeader, Math.max(-_scrollY, mMinHeaderTranslation));
		// The picture gets the same translation as the header so that the two move together.
		mHeaderPicture.setCurrentTranslation(Math.max(-_scrollY, mMinHeaderTranslation));
	}
}
