/*
 * Shows the About entries as a list and opens the screen each entry points to. onActivityCreated
 * first runs init to build the adapter and empty view, then loads entries from AboutSponsorsDAO; a
 * single entry is opened straight away and the host activity closes, otherwise the list is filled.
 * Clicks go through doOpen, which routes by section id to the sponsor list, the coach mark screen,
 * a web view, or callWebView for built-in sections. getIntent turns an entry's JSON description
 * into an intent. The fragment expects an AboutListActivity host and finishes it in onDestroy.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONObject;

public class AboutListFragment extends BaseCustomListFragment {
	private AboutAdapter adapter;
	private AboutListActivity aboutListActivity;

	/**
	 * Adapter over the entries given to setList; until then it reports zero rows.
	 */
	private class AboutAdapter extends BaseAdapter {

		LayoutInflater inflater;
		Context context;
		ArrayList<AboutVO> list;

		AboutAdapter(Context c) {
			this.inflater = LayoutInflater.from(c);
			this.context = c;
		}

		@Override
		public int getCount() {
			return (list != null) ? list.size() : 0;
		}

		private void setList(ArrayList<AboutVO> list) {
			this.list = list;

		}

		@Override
		public AboutVO getItem(int position) {
			return list.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			AboutVO aboutVO = getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.about_listitem, null);
				holder = new ViewHolder();

				holder.icon = (NetworkImageView) convertView
						.findViewById(R.id.img_icon);
				holder.iconStatic = (ImageView) convertView
						.findViewById(R.id.img_icon_static);
				holder.title = (TextView) convertView
						.findViewById(R.id.txt_title);
				holder.txtOtherInfo = (TextView) convertView
						.findViewById(R.id.txtOtherInfo);

				holder.icon.setDefaultImageResId(R.drawable.generalinfo);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reset first because rows are recycled; only the built-in About EE entry turns this
			// extra line back on, showing the app version name.
			holder.txtOtherInfo.setVisibility(View.GONE);

			// Negative section ids mark built-in entries drawn with a local drawable; the others
			// load their icon over the network.
			if (aboutVO.getAbout_section_id() < 0) {
				holder.icon.setVisibility(View.GONE);
				holder.iconStatic.setVisibility(View.VISIBLE);

				if (aboutVO.getIcon_image() != 0) {
					holder.iconStatic.setImageResource(aboutVO.getIcon_image());

				} else {
					holder.iconStatic.setImageResource(R.drawable.generalinfo);
				}

				if (aboutVO.getAbout_section_id() == AboutSponsorsDAO.SECTION_ABOUT_EE) {
					holder.txtOtherInfo.setVisibility(View.VISIBLE);
					holder.txtOtherInfo
							.setText(EventEdgeApplication.versionName);
				}

			} else {
				// Both icon views are set on every bind so a recycled row from the other branch
				// does not keep the wrong one visible.
				holder.icon.setVisibility(View.VISIBLE);
				holder.iconStatic.setVisibility(View.GONE);

				if (!TextUtils.isEmpty(aboutVO.getImage_url())) {
					holder.icon.setImageUrl(UrlUtil.EE_BASE_URL
							+ getString(R.string.iconimageurl) + aboutVO.getImage_url(),
							EventEdgeApplication.mImageLoader);
				} else {
					// A null URL clears the image left by a recycled row so the default icon shows
					// instead.
					holder.icon.setImageUrl(null,
							EventEdgeApplication.mImageLoader);
				}

			}

			holder.title.setText(aboutVO.getAbout_title());

			return convertView;
		}

		class ViewHolder {
			NetworkImageView icon;
			TextView title, txtOtherInfo;
			ImageView iconStatic;

		}

	}

	/**
	 * Builds the intent for an entry from its about_type_id and the JSON in its description: type
	 * 1 shows the description field as content in the web view, type 3 opens web_link in the web
	 * view, type 4 hands web_link to an outside viewer after CommonUtil.getSecureUrl, and any
	 * other type opens a map search for location_address. Returns null when the description is not
	 * valid JSON or building fails, so callers must check for null.
	 */
	public static Intent getIntent(Context mContext, AboutVO aboutVO,
			boolean bNeedBackButton) {
		Intent i = null;
		try {

			int type = aboutVO.getAbout_type_id();
			JSONObject description = new JSONObject(aboutVO.getDescription());
			if (type == 1)
			{
				String desc = description.optString("description");
				i = WebViewActivityNew.getIntent(mContext,"https://www.vendor.example", desc,
						aboutVO.getAbout_title(), bNeedBackButton,
						CommonsDAO.isHasSharing(18), null);
			} else if (type == 3) {
				String link = description.optString("web_link");

				i = WebViewActivityNew.getIntent(mContext, link, null,
						aboutVO.getAbout_title(), bNeedBackButton,
						CommonsDAO.isHasSharing(18), null);
			} else if (type == 4) {
				String link = description.optString("web_link");
				link = CommonUtil.getSecureUrl(link);
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			} else {
				try {
					// Uri.encode escapes the address, so "1 Main St" becomes "1%20Main%20St" in
					// the query.
					String url = "https://www.google.com/maps?q="
							+ Uri.encode(description.optString("location_address"));
					i = WebViewActivityNew.getIntent(mContext, url, null,
							aboutVO.getAbout_title(), bNeedBackButton,
							CommonsDAO.isHasSharing(18), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return i;
	}

	/**
	 * Reads the whole stream as UTF-8 text in 2048-char chunks and closes the stream in the
	 * finally block even when reading throws; a close failure is only logged.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		Writer writer = new StringWriter();
		char[] buffer = new char[2048];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String text = writer.toString();
		return text;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		init();

		ArrayList<AboutVO> result = AboutSponsorsDAO
				.getList(getActivity());
		// With exactly one entry the list is skipped: the entry opens directly, the host closes,
		// and the early return leaves the adapter unfilled.
		if (result != null && result.size() == 1) {
			AboutVO aboutVO = result.get(0);
			if (aboutVO != null) {
				doOpen(aboutVO, false);
				getActivity().finish();
				return;
			}
		} else {
			setListShown(true);
		}

		adapter.setList(result);
		adapter.notifyDataSetChanged();

		// Debug builds only: long-pressing the About EE entry shows the configuration URL, and
		// returning true consumes the press on every row.
		if (EventEdgeApplication.isInDebug) {

			getListView().setOnItemLongClickListener(
					new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							AboutVO vo = adapter.getItem(position);
							if (vo.getAbout_section_id() == AboutSponsorsDAO.SECTION_ABOUT_EE) {
								CommonUtil.showOKAlert(getActivity(),
										UrlUtil.CONFIG_URL);
							}
							return true;
						}
					});
		}
	}

	/**
	 * Must run before the list is filled: it casts the host, creates the adapter and hides the
	 * list behind the progress indicator until setListShown(true).
	 */
	private void init() {
		aboutListActivity = (AboutListActivity) getActivity();

		adapter = new AboutAdapter(getActivity());

		setListShown(false);
		setEmptyViewToListFragment(
				CommonsDAO.getModuleEmptyText(18,
						getString(R.string.no_entries)),
				R.drawable.blank_about_indicator);
		setListAdapter(adapter);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume so the host's toolbar hides its back button and shows the module
		// name for feature 18.
		aboutListActivity.setBackButtonVisibility(false);
		aboutListActivity.setModuleNameByFeature(18);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroying the fragment also finishes the host activity; the null check covers
		// destruction before init assigned the field.
		if (aboutListActivity != null) {
			aboutListActivity.doFinish();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		doOpen(adapter.getItem(position), true);
	}

	/**
	 * bFromBackList becomes the web view's back-button flag: true from a click, false from the
	 * single-entry shortcut. The sponsor constant is tested before the positive-id branch, so that
	 * section always opens the sponsor list whatever its value.
	 */
	private void doOpen(AboutVO aboutVO, boolean bFromBackList) {
		if (aboutVO.getAbout_section_id() == AboutSponsorsDAO.SECTION_SPONSOR) {
			Intent i = new Intent(getActivity(), AboutSponsorsActivity.class);
			startActivity(i);
		} else if (aboutVO.getAbout_section_id() > 0) {
			Intent intent = getIntent(getActivity(), aboutVO, bFromBackList);
			if (intent != null) {
				startActivity(intent);
			}
		} else if (aboutVO.getAbout_section_id() == AboutSponsorsDAO.SECTION_ABOUT_COACHMARK) {
			Intent intent = new Intent(getActivity(), CoachMarkActivity.class);
			startActivity(intent);
		} else {
			// Remaining non-positive ids are built-in sections handled by callWebView with an
			// empty description.
			callWebView(aboutVO.getAbout_section_id(), aboutVO.getAbout_title(),
					"" , bFromBackList);
		}
	}

	private void callWebView(int section_id, String title, String desc,
			boolean bHasBackButton) {

		if (section_id == AboutSponsorsDAO.SECTION_HELP) {
			Intent intent = new Intent(getActivity(), HelpActivity.class);
			startActivity(intent);
			FlurryAgent.logEvent("View_Help");
			AnalyticsUtil.logEvent("View_Help");

		} else if (section_id == AboutSponsorsDAO.SECTION_ABOUT_EE) {

			// The About EE page uses mainabout.html from the app's files directory when it exists;
			// if the file is missing or reading fails, desc keeps the value passed in and the
			// error is only logged.
			File file = new File(aboutListActivity.getFilesDir()
					+ "/mainabout.html");
			if (file.exists()) {
				try {
					desc = convertStreamToString(new FileInputStream(file));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String url = "https://www.vendor.example";
			
			 Intent intent =WebViewActivityNew.getIntent(getActivity(), url, desc,
					title, bHasBackButton, CommonsDAO.isHasSharing(18), null);
			 // This extra is set only for the About EE page.
			 intent.putExtra("extra_finish_on_redirect", true);
			 startActivity(intent);
		} else {
			
			// Other sections pass desc as both the URL and the content argument.
			startActivity(WebViewActivityNew.getIntent(getActivity(), desc, desc, title,
					bHasBackButton, CommonsDAO.isHasSharing(18), null));

		}

	}

}
