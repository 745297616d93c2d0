/*
 * Shows the current profile's travel fields as rows of label, value and link. onCreate inflates
 * the layout into the middle content and starts TravelInfoTask, which reads
 * TravelDAO.getTravelInfo in the background and builds the rows in onPostExecute. Each row's link
 * view carries its URL as a tag, which the shared clickListener opens in WebViewActivityNew. When
 * nothing is loaded, the whole middle content is replaced by a blank-state view.
 */
package com.ralnevel.android.eventedge.travel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

public class TravelDetailActivity extends BaseActivity {
	private ViewGroup		baseView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setModuleNameByFeature(38);
		startFlipping();
		setHomeButton();

		// Sets the base-class inflater field before the task starts, so onPostExecute can reuse
		// it.
		inflater = LayoutInflater.from(TravelDetailActivity.this);
		View view = inflater.inflate(R.layout.travel_main, getMiddleContent());
		// Rows are appended to this container once the task completes.
		baseView = (ViewGroup) view.findViewById(R.id.layout);
		new TravelInfoTask().execute();

		FlurryAgent.logEvent("TravelNum");
		AnalyticsUtil.logEvent("TravelNum");

	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	private View.OnClickListener	clickListener	= new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// The tag holds the link set in onPostExecute; an
													// empty or missing tag does nothing.
													String link = (String) v.getTag();
													if (!TextUtils.isEmpty(link)) {
														startActivity(WebViewActivityNew.getIntent(TravelDetailActivity.this, link,
                                                                CommonsDAO.getModuleNameByFeature(38),true));
													}
												}
											};

	protected class TravelInfoTask extends AsyncTask<Void, Void, ArrayList<TravelInfoVO>> {

		@Override
		protected ArrayList<TravelInfoVO> doInBackground(Void... params) {
			// Runs off the main thread; the result may be null when there are no rows or the query
			// failed.
			return TravelDAO.getTravelInfo();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ArrayList<TravelInfoVO> result) {
			super.onPostExecute(result);

			boolean isEmpty = true;

			// A null or empty result leaves isEmpty true; for example, a profile with no active
			// travel rows ends up in the blank view.
			if (result != null && result.size() > 0) {
				for (TravelInfoVO infoVO : result) {
					// Inflated without a parent; addView below attaches it to baseView.
					View view = inflater.inflate(R.layout.travel_item, null);

					TextView label = (TextView) view.findViewById(R.id.travelInfoLabel);
					TextView link = (TextView) view.findViewById(R.id.travelInfoLink);
					TextView value = (TextView) view.findViewById(R.id.travelInfoValue);

					label.setText(infoVO.getFieldName());
					if (!TextUtils.isEmpty(infoVO.getValue()))
						value.setText(infoVO.getValue());
					else
						value.setVisibility(View.GONE);
					// Rows without a link hide the link view; the listener is still set, but a
					// view that is GONE receives no clicks.
					if (!TextUtils.isEmpty(infoVO.getLink()))
						link.setTag(infoVO.getLink());
					else
						link.setVisibility(View.GONE);

					link.setOnClickListener(clickListener);
					baseView.addView(view);
					isEmpty = false;
				}
			}

			if (isEmpty) {
				// Removing all middle content also drops the travel_main layout, so only the blank
				// view remains.
				getMiddleContent().removeAllViews();
				View view = inflater.inflate(R.layout.blank_view, null);
				TextView txt_err = (TextView) view.findViewById(R.id.txt_err);
                txt_err.setText( CommonsDAO.getModuleEmptyText(38,getString(R.string.no_entries)));
                ImageView img_blank = (ImageView) view.findViewById(R.id.img_blank);
				img_blank.setImageResource(R.drawable.blank_travel_indicator);

				// Wrap-content size, centered within the middle container.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				view.setLayoutParams(lp);
				getMiddleContent().addView(view);
			}

		}
	}

}
