/*
 * Shows the sponsor list for one feature. onCreate picks home or back navigation from
 * ARG_HOME_BUTTON, takes the feature id from the intent (3 by default), loads sponsors from
 * AboutSponsorsDAO into the shared list field, and binds ImageAdapter and the click listener to
 * the list view. Both the adapter and the listener read the list field. An empty list swaps the
 * list view for the empty-state view.
 */
package com.ralnevel.android.eventedge.about;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

public class AboutSponsorsActivity extends BaseActivity {

	public static final String ARG_HOME_BUTTON = "arg_home_button";

	private int featureId = 3;

	private View view;

	private LayoutInflater inflater;

	private ArrayList<SponsorVO> list = null;

	private LinearLayout errorView;

	/**
	 * A sponsor with no phone, email or website gets a short toast; any one of them is enough to
	 * open the sponsor dialog.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {

			SponsorVO sponsorVO = list.get(pos);

			if (TextUtils.isEmpty(sponsorVO.getSponsorPhone())
					&& TextUtils.isEmpty(sponsorVO.getSponsorEmail())
					&& TextUtils.isEmpty(sponsorVO.getSponsorWebsite())) {
				Toast.makeText(AboutSponsorsActivity.this,
						getString(R.string.noinfo), Toast.LENGTH_SHORT).show();
			} else {
				SponsorFragmentDialog.show(AboutSponsorsActivity.this,
						sponsorVO);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		// view receives the middle content container, since inflate returns its root when one is
		// given; later lookups search that container.
		view = inflater.inflate(R.layout.about_sponsor_list, getMiddleContent());

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getBoolean(ARG_HOME_BUTTON)) {
			setHomeButton();
		} else {
			setBackButton();
		}

		// containsKey guards the lookup, so an intent without the extra keeps the field's default
		// of 3.
		if (bundle != null && bundle.containsKey("extra_feature_id")) {
			featureId = bundle.getInt("extra_feature_id", 3);
		}

		list = AboutSponsorsDAO.getSponsorsList(featureId);

		// A null result becomes an empty list so getCount and the click listener never see null.
		if (list == null) {
			list = new ArrayList<SponsorVO>(0);
		}

		ImageAdapter adapter = new ImageAdapter();

		setModuleNameByFeature(featureId);

		startFlipping();

		FlurryAgent.logEvent("SponsorNum");
		AnalyticsUtil.logEvent("SponsorNum");

		ListView listviews = (ListView) view
				.findViewById(R.id.sponsor_listview);
		listviews.setAdapter(adapter);
		listviews.setOnItemClickListener(itemClickListener);
		// A zero cache color hint and a transparent selector keep rows free of a tinted background
		// while scrolling or pressed.
		listviews.setCacheColorHint(0);
		listviews.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Must run before the size check below, which uses the errorView assigned here.
		setEmptyView();

		if (list.size() == 0) {
			listviews.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
	}

	private void setEmptyView() {
		errorView = (LinearLayout) view.findViewById(R.id.listview_empty);

		ImageView errIcon = (ImageView) errorView.findViewById(R.id.img_blank);
		errIcon.setImageResource(R.drawable.blank_sponsor_indicator);
		TextView errText = (TextView) errorView.findViewById(R.id.txt_err);
		// The empty-state text comes from CommonsDAO for this featureId, with no_entries passed as
		// the default.
		errText.setText(CommonsDAO.getModuleEmptyText(featureId,
				getString(R.string.no_entries)));
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	private class ImageAdapter extends BaseAdapter {

		private String imageUrl = "";

		/**
		 * The image URL prefix is built once; getView appends each sponsor's image name to it.
		 */
		ImageAdapter() {
			imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.sponsorsimageurl);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * IDs are parsed as numbers; a non-numeric ID such as "A12" makes parseLong throw and the
		 * row id falls back to 0.
		 */
		public long getItemId(int i) {
			long ret = 0;
			try {
				ret = Long
						.parseLong(list.get(i).getSponsorID());
			} catch (Exception e) {
			}

			return ret;

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The fresh holder is used only for a new row; a recycled row replaces it with the
			// holder stored in its tag.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {

				convertView = inflater.inflate(
						R.layout.about_sponsor_listitem, null);

				holder.sponsorLogo = (NetworkImageView) convertView
						.findViewById(R.id.iv_sponserLogo);

				holder.sponsorLabel = (TextView) convertView
						.findViewById(R.id.txtSponserLabel);

				holder.sponsorText = (TextView) convertView
						.findViewById(R.id.txtSponsorText);

				holder.sponsorLogo.setDefaultImageResId(R.drawable.speakerstandard);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SponsorVO sponsorVO = list.get(position);

			if (!TextUtils.isEmpty(sponsorVO.getSponsorImage())) {
				holder.sponsorLogo.setImageUrl(
						imageUrl + sponsorVO.getSponsorImage(),
						EventEdgeApplication.mImageLoader);
			} else {
				// A null URL clears any logo left by a recycled row so the default image shows.
				holder.sponsorLogo.setImageUrl(null,
						EventEdgeApplication.mImageLoader);
			}

			// Empty labels are set to blank text explicitly so a recycled row does not keep an old
			// label.
			if (TextUtils.isEmpty(sponsorVO.getLabel())) {
				holder.sponsorLabel.setText("");
			} else {
				holder.sponsorLabel.setText(sponsorVO.getLabel());
			}

			String strSponsorText = sponsorVO.getSponsorText();
			holder.sponsorText.setText(strSponsorText);

			// Visibility is set in both branches, so a recycled row's text view ends up hidden or
			// shown to match the current sponsor.
			if (TextUtils.isEmpty(strSponsorText)) {
				holder.sponsorText.setVisibility(View.GONE);
			} else {
				holder.sponsorText.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		class ViewHolder {
			private NetworkImageView sponsorLogo;
			private TextView sponsorLabel;
			private TextView sponsorText;
		}
	}
}
