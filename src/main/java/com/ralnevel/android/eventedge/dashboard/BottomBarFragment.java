/*
 * Fills a full-width, horizontally centred dashboard bar and refreshes it every ten seconds while
 * the fragment is resumed. A Timer thread posts each tick to handler2, and setViews then picks the
 * content. When feature 47 is on and banners are live, it shows the BottomBarDAO banners.
 * Otherwise the homePageBottomBar setting chooses sponsor logos (0), the happening-now summary (1)
 * or an empty bar. Each mode keeps its inflated view in sponserView, happeningView or adBarView. A
 * null field means the next tick inflates that view and swaps it into layout, so switching modes
 * nulls the others to force a rebuild.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BottomBarFragment extends BaseFragment {
	/**
	 * Values of BottomBarVO.main_type: 0 leaves a banner without a click listener, 1 opens its
	 * link in a web view, and any other value opens the module detail for the banner's feature and
	 * row.
	 */
	public static final int CLICK_NOTHING = 0;
	public static final int CLICK_LINK = 1;
	public static final int CLICK_DEEPLINK = 2;

	public static String TAG = BottomBarFragment.class.getSimpleName();
	private ViewFlipper viewFlipper = null;

	private LinearLayout.LayoutParams lpfill;
	private Context mContext;
	private LinearLayout layout;
	private View sponserView;
	private View happeningView;

	private Timer timer;
	private LayoutInflater inflater;
	/**
	 * Created along with the fragment, so posted work runs on the looper of the thread that built
	 * it.
	 */
	private Handler handler2 = new Handler();
	/**
	 * Refresh period in milliseconds; the first tick runs at once.
	 */
	private static final long DELAY = 10000;
	private ViewFlipper viewFlipperAdBar = null;
	private View adBarView;
	/**
	 * Banner count of the last ad-bar build, reset to 0 whenever a default view is shown.
	 */
	private int adBannerSize;
	View defulatImageView;
	private CustomTextView happeningNowTitle;
	private CustomTextView happeningNowDate;
	private CustomTextView happeningTextHappeningNow;
	private RelativeLayout happeningNowlayout;
	/**
	 * Hash of the last happening-now title, used to animate only when the text changes between
	 * ticks.
	 */
	private int happeningNowHashcode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getContext();
		this.inflater = inflater;
		// The bar is built in code; each mode clears this layout and adds its own view.
		layout = new LinearLayout(mContext);
		lpfill = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lpfill);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setBackgroundColor(EventEdgeApplication.graphicsVO
				.getBottom_gradient_color());
		return layout;
	}

	private void startSchedule() {
		if (timer == null) {
			timer = new Timer();
		}
		// Ticks arrive on the Timer's own thread, so setViews is posted to handler2 to touch views
		// there.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				handler2.post(new Runnable() {
					@Override
					public void run() {
						setViews();
					}
				});
			}
		}, 0, DELAY);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, so the field is cleared and onResume
		// creates a fresh one; this also stops refreshes while paused.
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			timer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		startSchedule();
	}

	// set slider layout in ui thread
	private void setViews() {
		// Feature 47 gates the banner mode; without it only the default views are used.
		if (!CommonsDAO.hasFeature(47)) {
			setDefaultViews();
		} else {
			setBottomImageViews();
		}
	}

	// get data from database
	protected void setBottomImageViews() {
		ArrayList<BottomBarVO> bannerlist = BottomBarDAO.getBottomBarInfo();
		if (bannerlist != null && bannerlist.size() > 0) {
			// Dropping the sponsor and happening-now views makes a later fallback inflate them
			// again, since the banner layout replaces them in layout.
			sponserView = null;
			happeningView = null;
			setImgBottomLayout(bannerlist);
		} else {
			setDefaultViews();
		}
	}

	// Sponsors, happening-now or empty bottom bar depending on event settings
	private void setDefaultViews() {
		adBannerSize = 0;
		// The setting is read on every tick, so a change takes effect within one refresh period;
		// any value other than 0 or 1 empties the bar.
		if (EventSettings.getInt("homePageBottomBar",
				EventEdgeApplication.EVENT_ID) == 0) {
			happeningView = null;
			adBarView = null;
			setSponsordAtBottom();
		} else if (EventSettings.getInt("homePageBottomBar",
				EventEdgeApplication.EVENT_ID) == 1) {
			sponserView = null;
			adBarView = null;
			setHappeningNowView();
		} else {
			adBarView = null;
			sponserView = null;
			happeningView = null;
			layout.removeAllViews();
		}
	}

	private void setHappeningNowView() {
		// Inflation, lookups and the click listener that opens the schedule with happening=1
		// happen once per inflated view; later ticks refresh only colours and text.
		if (happeningView == null) {
			happeningView = inflater.inflate(R.layout.bottombar_happenning,
					null);
			layout.removeAllViews();
			layout.addView(happeningView);

			happeningNowTitle = (CustomTextView) happeningView
					.findViewById(R.id.txttitle);
			happeningNowDate = (CustomTextView) happeningView
					.findViewById(R.id.txtdate);
			happeningTextHappeningNow = (CustomTextView) happeningView
					.findViewById(R.id.txtHappeningNow);
			happeningNowlayout = (RelativeLayout) happeningView
					.findViewById(R.id.bottomlayout);
			happeningNowlayout.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(mContext,
									ScheduleActivity.class);
							i.putExtra("happening", 1);
							startActivity(i);
						}
					});
		}
		// Base theme 0 gets black text and any other theme white.
		int txtColor = (EventEdgeApplication.graphicsVO.getBaseTheme() == 0 ? Color.BLACK
				: Color.WHITE);

		happeningNowTitle.setTextColor(txtColor);
		happeningNowDate.setTextColor(txtColor);
		happeningTextHappeningNow.setTextColor(txtColor);

		happeningNowlayout
				.setBackgroundColor(EventEdgeApplication.graphicsVO
						.getBottom_gradient_color());
		// getString and getResources need an attached fragment, so the text is updated only while
		// getActivity() is non-null.
		if (getActivity() != null) {
			happeningNowDate.setText(DateUtil.getDisplayDate(new Date()));
			int count = ScheduleDAO.getHappeningAgendaCount();
			String titleMsg = "";
			// A count of 0 shows the no-session label, 3 shows the plural label formatted with 3,
			// and any other count, such as 1, shows the single agenda's title, falling back to the
			// no-session label when none is found.
			if (count == 0) {
				titleMsg = getString(R.string.label_no_current_session);
			} else if (count > 1) {
				titleMsg = getResources().getString(
						R.string.label_current_sessions, count);
			} else {
				ScheduleVO vo = ScheduleDAO.getHappeningAgenda();
				if (vo != null) {
					titleMsg = vo.getTitle();
				} else {
					titleMsg = getString(R.string.label_no_current_session);
				}
			}
			happeningNowTitle.setText(titleMsg);

			int txttitleHash = happeningNowTitle.getText().toString()
					.hashCode();
			if (happeningNowHashcode != txttitleHash) {
				// The animations are queued on handler2, and the new hash is stored right away so
				// the next tick with the same title skips them.
				handler2.post(new Runnable() {

					@Override
					public void run() {
						final Animation txttitle_anim = AnimationUtils
								.loadAnimation(mContext, R.anim.happening_now);
						happeningNowTitle.startAnimation(txttitle_anim);

						final Animation anim = AnimationUtils.loadAnimation(
								mContext, R.anim.slide_in_from_top);
						happeningTextHappeningNow.startAnimation(anim);
						happeningTextHappeningNow.setVisibility(View.VISIBLE);
						happeningNowTitle.setVisibility(View.VISIBLE);
					}
				});
				happeningNowHashcode = txttitleHash;
			} else {
				happeningView.findViewById(R.id.txtHappeningNow).setVisibility(
						View.VISIBLE);
				happeningNowTitle.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setSponsordAtBottom() {
		if (sponserView == null) {
			sponserView = inflater.inflate(
					R.layout.dashbaoard_bottom_sponsor, null);
			layout.removeAllViews();
			layout.addView(sponserView);
			viewFlipper = (ViewFlipper) sponserView
					.findViewById(R.id.viewFlipper);
		}
		// BaseActivity.sponsorsList is read right after this call; a null or empty list drops
		// through to the happening-now view at the end.
		AboutSponsorsDAO.loadSponsorsListForTopBar();
		if (BaseActivity.sponsorsList != null) {
			int logoSize = BaseActivity.sponsorsList.size();
			if (logoSize > 0) {
				// Children are resized to the logo count and then reused. For example, 5 children
				// and 3 logos removes indexes 4 and 3, while 2 children and 3 logos adds one
				// ImageView.
				int vfCount = viewFlipper.getChildCount();
				if (logoSize < vfCount) {
					try {
						// remove from the end so indexes stay valid
						for (int i = vfCount - 1; i >= logoSize; i--) {
							viewFlipper.removeViewAt(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					for (int i = vfCount; i < logoSize; i++) {
						ImageView image = new ImageView(mContext);
						viewFlipper.addView(image);
					}
				}
				for (int i = 0; i < BaseActivity.sponsorsList.size(); i++) {
					String logoname = BaseActivity.sponsorsList.get(i);
					ImageView image = (ImageView) viewFlipper.getChildAt(i);
					String url = UrlUtil.EE_BASE_URL
							+ getString(R.string.sponsorsimageurl) + logoname;
					// Each child is filled asynchronously by the shared Volley image loader from
					// the sponsors path plus the logo name.
					EventEdgeApplication.mImageLoader.get(url, image);
				}
				// The logos rotate every 3000 ms only when there are two or more; a single logo is
				// held still.
				if (logoSize > 1) {
					viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.push_up_in));
					viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.push_up_out));
					viewFlipper.setFlipInterval(3000);
					viewFlipper.startFlipping();
				} else {
					viewFlipper.stopFlipping();
				}
				return;
			}
		}

		// With no sponsors, clearing sponserView makes the next sponsor tick inflate it again,
		// since the happening-now view replaces it in layout.
		sponserView = null;
		adBarView = null;
		setHappeningNowView();

	}

	/**
	 * Shows the live banners in a ViewFlipper reused across ticks; slot i mirrors bannerlist entry
	 * i as either an image or a module-name text.
	 */
	private void setImgBottomLayout(final ArrayList<BottomBarVO> bannerlist) {
		if (adBarView == null) {
			adBarView = inflater.inflate(
					R.layout.dashbaoard_bottom_sponsor, null);
			adBarView.setLayoutParams(lpfill);
			viewFlipperAdBar = (ViewFlipper) adBarView
					.findViewById(R.id.viewFlipper);
			layout.removeAllViews();
			layout.addView(adBarView);
		}

		adBannerSize = bannerlist.size();
		// The flipper's tag carries the current banner count.
		viewFlipperAdBar.setTag(adBannerSize);

		int vfCount = viewFlipperAdBar.getChildCount();
		if (adBannerSize < vfCount) {
			try {
				// remove from the end so indexes stay valid
				for (int i = vfCount - 1; i >= adBannerSize; i--) {
					viewFlipperAdBar.removeViewAt(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			for (int i = vfCount; i < adBannerSize; i++) {
				ImageView image = new ImageView(mContext);
				viewFlipperAdBar.addView(image);
			}
		}

		for (int i = 0; i < adBannerSize; i++) {

			final BottomBarVO vo = bannerlist.get(i);
			if (!TextUtils.isEmpty(vo.img)) {

				// A slot a text banner held on an earlier tick gets its image view back.
				if (!(viewFlipperAdBar.getChildAt(i) instanceof ImageView)) {
					viewFlipperAdBar.removeViewAt(i);
					viewFlipperAdBar.addView(new ImageView(mContext), i);
				}
				ImageView image = (ImageView) viewFlipperAdBar.getChildAt(i);
				image.setScaleType(ScaleType.CENTER_CROP);
				String imageUrl = UrlUtil.EE_BASE_URL
						+ getString(R.string.adbarimageurl) + vo.img;

				EventEdgeApplication.mImageLoader.get(imageUrl, image);

				image.setTag(vo.link);
				// Listeners are set or cleared on every tick because slots are reused; otherwise a
				// listener from an earlier banner would stay on the view.
				if (vo.main_type != CLICK_NOTHING) {
					image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							HashMap<String, String> params = new HashMap<String, String>();
							// Both Flurry and the app's analytics get the DeepLinkNum event keyed
							// by the row's deep_link_id.
							params.put("deeplink_id", vo.adbar_id + "");
							FlurryAgent.logEvent("DeepLinkNum",
									params);
							AnalyticsUtil.logEvent("DeepLinkNum", params);
							if (vo.main_type == CLICK_LINK) {
								// A failure to build or start the web view intent is only logged,
								// and the dashboard stays as it is.
								try {
									startActivity(WebViewActivityNew
											.getIntent(getActivity(), vo.link,
													null, false));
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Bundle bundle = new Bundle();
								bundle.putString("row_type",
										vo.row_type);
								ModuleUtil.openDetail(getActivity(),
										vo.feature_id, vo.raw_id, bundle, true);
							}
						}
					});
				} else {
					image.setOnClickListener(null);
				}

			} else {
				CustomTextView bottomTextView;
				if (viewFlipperAdBar.getChildAt(i) instanceof CustomTextView) {
					bottomTextView = (CustomTextView) viewFlipperAdBar
							.getChildAt(i);
				} else {
					// The text takes this banner's own slot in place of the image view made for it.
					bottomTextView = new CustomTextView(mContext);
					viewFlipperAdBar.removeViewAt(i);
					viewFlipperAdBar.addView(bottomTextView, i);
				}
				// Text banners show the module name for their feature. A click opens that module's
				// detail for any main_type other than 0, so a link-type row acts like a deep link
				// here.
				bottomTextView.setText(CommonsDAO
						.getModuleNameByFeature(vo.feature_id));
				if (vo.main_type != CLICK_NOTHING) {
					bottomTextView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("deeplink_id", vo.adbar_id + "");
							FlurryAgent.logEvent("DeepLinkNum",
									params);
							AnalyticsUtil.logEvent("DeepLinkNum", params);

							Bundle bundle = new Bundle();
							bundle.putString("row_type",
									vo.row_type);
							ModuleUtil.openDetail(getActivity(),
									vo.feature_id, vo.raw_id, bundle, true);
						}
					});
				} else {
					bottomTextView.setOnClickListener(null);
				}
			}

		}

		// Same rotation rule as the sponsor flipper: two or more banners flip every 3000 ms, and
		// one is held still.
		if (adBannerSize > 1) {
			viewFlipperAdBar.setInAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.push_up_in));
			viewFlipperAdBar.setOutAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.push_up_out));
			viewFlipperAdBar.setFlipInterval(3000);
			viewFlipperAdBar.startFlipping();
		} else {
			viewFlipperAdBar.stopFlipping();
		}

	}

}
