/*
 * Shows every city-guide category from CityGuideDAO in a list and opens LocationListActivity for a
 * tapped category or a typed search term. onActivityCreated sets the views up in a fixed order:
 * the inflater, then the views, then the listeners, then the data. The shared list field feeds the
 * adapter rows and is also indexed by the row click handler. A search starts when the keyboard's
 * done or search action fires on the search box, and it routes through the same handler a search
 * button would use.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CitiGuideListFragment extends BaseFragment {

	/**
	 * Positions in this list are the adapter positions, since getItem indexes it directly and
	 * getItemId returns the position, so the click listener can index it with the clicked row.
	 */
	private ArrayList<CategoryVO> list;
	private LayoutInflater inflater;
	private ListView listView;
	private CustomSearchView searchView;

	private EditText etSearch;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cityguide_category_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init must run first because ItemAdapter.getView inflates rows with the inflater it sets,
		// and findAllViews must come before setListeners and setValues, which use searchView and
		// listView.
		init();
		findAllViews();
		setListeners();
		setValues();
	}

	private void findAllViews() {
		View view=getView();
		listView = (ListView) view.findViewById(R.id.locationList);
		listView.setOnItemClickListener(itemClickListener);
		searchView=(CustomSearchView) view.findViewById(R.id.customSearchView);
		// etSearch is looked up inside the custom search view, and the search handler reads and
		// clears its text.
		etSearch=(EditText)searchView.findViewById(R.id.et_search);
	}

	private void init() {
		inflater = LayoutInflater.from(getActivity());

	}

	private void setListeners() {
		searchView.getSearchBox().setOnEditorActionListener(editorActionListener);
		searchView.setSortEnable(false);
	}

	private void setValues() {
		getLocationsContentView();
	}


	/**
	 * Find Category through database call
	 */
	private void getLocationsContentView() {
			// The ALL filter loads every category type, and the list is assigned before the
			// adapter is set because getCount reads list.size().
			list = CityGuideDAO
					.getCategoryList(Constants.AREA_GUIDE_CATEGORY.ALL);

			ItemAdapter adapter = new ItemAdapter(false);
			listView.setAdapter(adapter);
	} 
	
	private View.OnClickListener searchButtonClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An empty box only shows the emptySearch toast; otherwise the term is passed as
			// SearchTerm with isAllSearch true, and the box is cleared after launch so it is empty
			// on return.
			if (etSearch.getText().length() > 0) {
				Intent intent = new Intent(getActivity(),
						LocationListActivity.class);
				intent.putExtra("SearchTerm", etSearch.getText().toString());
				intent.putExtra("isAllSearch", true);
				startActivity(intent);
				etSearch.setText("");
			}
			else
			{
				Toast.makeText(getActivity(),
						getString(R.string.emptySearch),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private TextView.OnEditorActionListener editorActionListener=new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the done and search IME actions are consumed (returning true); any other action
			// returns false so the editor's default handling runs. The keyboard is hidden even
			// when the empty-search toast was shown.
			if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH)) {
				searchButtonClickListener.onClick(v);
				hideKeyBoard(etSearch.getWindowToken());
				return true;
			}
			return false;
		}
	};

	private class ItemAdapter extends BaseAdapter {
		boolean isPopUpListAdapter;

		ItemAdapter(boolean flag) {
			isPopUpListAdapter = flag;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public CategoryVO getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled: a fresh view is inflated once and its holder is cached in the tag,
		 * while a reused convertView gives its holder back. The icon URL and name are rebound on
		 * every call so a recycled row never keeps the previous category. The URL is EE_BASE_URL
		 * plus one of two string resources plus the icon name, chosen by whether the category type
		 * equals "y" ignoring case.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			CategoryVO singleItem = getItem(position);
			View view = null;
				if (convertView == null) {
					holder = new ViewHolder();
					view = inflater.inflate(
							R.layout.cityguide_category_list_item, null);
					holder.ivCategoryIcon = (RoundedImageView) view
							.findViewById(R.id.ivCategoryIcon);
					holder.txtCategoryName = (TextView) view
							.findViewById(R.id.txtCategoryName);
					// The default image is set only when the row is first inflated; recycled rows
					// keep it.
					holder.ivCategoryIcon.setDefaultImageResId(R.drawable.speakerstandard);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					view = convertView;
				}
				if (singleItem.getCategoryType().equalsIgnoreCase("y"))
					holder.ivCategoryIcon.setImageUrl(UrlUtil.EE_BASE_URL
							+ getString(R.string.yelp_cat_img_url)
							+ singleItem
									.getCategoryIconName(),
							EventEdgeApplication.mImageLoader);
				else
					holder.ivCategoryIcon.setImageUrl(UrlUtil.EE_BASE_URL
							+ getString(R.string.event_cat_img_url)
							+ singleItem
									.getCategoryIconName(),
							EventEdgeApplication.mImageLoader);
				holder.txtCategoryName.setText(singleItem.getCategoryName());
				return view;
		}

		private class ViewHolder {
			RoundedImageView ivCategoryIcon;
			TextView txtCategoryName;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener =new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// For a type of "Y" (any case), the category value and id are sent as Category and
			// YelpCategoryID, and AgYelpCat is logged with the category name to both analytics
			// libraries. Any other type sends only CategoryID.
			CategoryVO selectedItem = list.get(position);
			Intent intent = new Intent(getActivity(),LocationListActivity.class);
			if (selectedItem.getCategoryType().equalsIgnoreCase("Y")) {
				intent.putExtra("Category",
						selectedItem.getCategoryValue());
				intent.putExtra("YelpCategoryID",
						selectedItem.getId());
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("YelpCatName", selectedItem.getCategoryName());
				FlurryAgent.logEvent("AgYelpCat", params);
				AnalyticsUtil.logEvent("AgYelpCat", params);

			} else {
				intent.putExtra("CategoryID",
						selectedItem.getId());
			}
			startActivity(intent);
		}
	};
}
