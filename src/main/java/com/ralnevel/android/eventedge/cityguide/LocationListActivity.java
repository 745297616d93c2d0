/*
 * Shows nearby places for a search term or a category as a list that can be sorted three ways.
 * onCreate builds the layout and tabs, reads the intent extras, wires the listeners, picks
 * coordinates (the forced event location or the device location) and starts FetchLocationTask.
 * That task runs the Yelp search off the UI thread, turns each business into a LocationVO with
 * parseYelpLocationJson, appends event locations from CityGuideDAO, sorts by the selected tab and
 * installs a fresh ItemAdapter. Tab changes re-sort the shared locationVOs list in place, and
 * search or retry run the task again.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.DummyFragment;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListActivity extends BaseActivity {
    /**
     * JSON keys read from each business object by parseYelpLocationJson; KEY_LAT and KEY_LONG are
     * looked up inside the nested coordinate object, not the business itself.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDRESS = "display_address";
    public static final String KEY_COORDINATE = "coordinate";
    public static final String KEY_LAT = "latitude";
    public static final String KEY_LONG = "longitude";
    public static final String KEY_PHOTO_URL = "image_url";
    private static final String KEY_RATINGS = "rating";
    private static final String KEY_REVIEW_COUNT = "review_count";
    private static final String KEY_LARGE_RATING_URL = "rating_img_url_large";
    private static final String KEY_PAGE_URL = "mobile_url";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_SNIPPET_TEXT = "snippet_text";

    private ListView listView;
    private CustomSearchView searchView;
    /**
     * Single list shared by FetchLocationTask and the tab listener; each fetch clears and refills
     * it, and ItemAdapter holds this same reference, so sorting it in place reorders what the list
     * shows.
     */
    private ArrayList<LocationVO> locationVOs = new ArrayList<LocationVO>();
    private ItemAdapter adapter;
    private View progressBar;
    /**
     * Boxed so they can stay null when no location is known; they are passed to the search calls
     * as they are.
     */
    private Double latitude, longitude;
    private String categoryName, searchTerm;
    private int categoryID;
    /**
     * Selected sort tab: 0 is distance, 1 is name, 2 is rating from high to low; it starts at 0,
     * so the first fetch sorts by distance.
     */
    private int currentTab;
    private LinearLayout errorView;
    private View view;
    private RetryErrorView retryErrorView;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LocationVO item = adapter.getItem(position);
            Intent intent = new Intent(LocationListActivity.this, LocationDetailActivity.class);
            intent.putExtra("locationVO", item);
            intent.putExtra("LocationList", true);
            startActivity(intent);
            // Reads the same row as item through the list's adapter; only Yelp-sourced entries are
            // logged to both analytics services.
            if (((LocationVO) listView.getAdapter().getItem(position)).isInYelp()) {
                HashMap<String, String> eventTracking = new HashMap<String, String>();
                eventTracking.put("from", "list");
                AnalyticsUtil.logEvent("AgYelpLoc", eventTracking);
                FlurryAgent.logEvent("AgYelpLoc", eventTracking);
            }
        }
    };

    /**
     * Missing scalar fields fall back to opt defaults (empty string or 0). If "location" or its
     * coordinate object is missing, the exception is printed and latitude, longitude and address
     * stay unset. Each category entry is itself an array whose first element is the name, so
     * [["Thai","thai"]] yields ["Thai"].
     */
    static LocationVO parseYelpLocationJson(JSONObject object) {
        LocationVO yelpLocationVO = new LocationVO();
        yelpLocationVO.setName(object.optString(KEY_NAME));
        yelpLocationVO.setReviewCount(object.optInt(KEY_REVIEW_COUNT, 0));
        try {
            JSONObject locationObject = object.getJSONObject("location");
            JSONObject coordinateObject = locationObject.getJSONObject(KEY_COORDINATE);
            yelpLocationVO.setLatitude(coordinateObject.optDouble(KEY_LAT, 0));
            yelpLocationVO.setLongitude(coordinateObject.optDouble(KEY_LONG, 0));
            // JSONArray.join keeps the JSON quotes around strings, so ["1 Main St","Springfield"]
            // first becomes "\"1 Main St\", \"Springfield\"" and the replace turns it into 1 Main
            // St, Springfield.
            yelpLocationVO.setAddress(locationObject.getJSONArray(KEY_ADDRESS)
                    .join(", ")
                    .replace("\"", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A separate try means a bad categories array does not lose the address; if any entry
        // fails, setCategories is not called at all.
        try {
            JSONArray categoryArray = object.getJSONArray("categories");
            ArrayList<String> categories = new ArrayList<String>();
            for (int i = 0; i < categoryArray.length(); i++) {
                String categoryName = ((JSONArray) categoryArray.get(i)).get(0).toString();
                categories.add(categoryName);
            }
            yelpLocationVO.setCategories(categories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        yelpLocationVO.setRatings(object.optDouble(KEY_RATINGS, 0));
        yelpLocationVO.setPhotoURL(object.optString(KEY_PHOTO_URL));
        yelpLocationVO.setLargeRatingsURL(object.optString(KEY_LARGE_RATING_URL));
        yelpLocationVO.setPageURL(object.optString(KEY_PAGE_URL));
        yelpLocationVO.setPhone(object.optString(KEY_PHONE));
        yelpLocationVO.setSnippetText(object.optString(KEY_SNIPPET_TEXT));
        // Marks the entry as Yelp-sourced; ItemAdapter then uses the photo URL as an absolute URL,
        // and the click listener logs the visit.
        yelpLocationVO.setInYelp(true);
        return yelpLocationVO;
    }

    /**
     * init must run before setTabs and setListeners, because both use the views it looks up,
     * including the inflated root in view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackButton();
        setModuleNameByFeature(10);
        init();
        setTabs();
        getIntentExtras();
        setListeners();

    // With a forced location the static settings map is loaded lazily and shared with
    // CityGuideActivity; if either coordinate key is absent, no fetch is started.
    if (CityGuideDAO.isForceLocation()) {
      if (CityGuideActivity.cityGuideSettingsMap == null) {
        CityGuideActivity.cityGuideSettingsMap = CityGuideDAO.getEventLocationInfo();
      }
      if (CityGuideActivity.cityGuideSettingsMap.containsKey("event_latitude") &&
          CityGuideActivity.cityGuideSettingsMap.containsKey("event_longitude")) {
        // Double.valueOf throws NumberFormatException if the stored value is not a number.
        latitude = Double.valueOf(CityGuideActivity.cityGuideSettingsMap.get("event_latitude"));
        longitude = Double.valueOf(CityGuideActivity.cityGuideSettingsMap.get("event_longitude"));
        new FetchLocationTask().execute();
      }
    }
    else {
      if (CityGuideActivity.currentLocation != null) {
        latitude = CityGuideActivity.currentLocation.getLatitude();
        longitude = CityGuideActivity.currentLocation.getLongitude();
        new FetchLocationTask().execute();
      }
      else {

        // The later setCancelable(false) overrides the earlier true, so the only way out is OK,
        // which finishes the activity.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setCancelable(true)
                .setPositiveButton(R.string.alert_btn_ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        finish();
                      }
                    })
                .setCancelable(false)
                .setMessage(getString(R.string.areaguide_could_not_find_current_location));
        builder.show();
        // The fetch still runs behind the dialog, with latitude and longitude left null.
        new FetchLocationTask().execute();
      }
    }
    }

    /**
     * The pager only drives the tab strip; its pages are empty fragments, and choosing a tab
     * changes only the sort order of the single shared list.
     */
    private void setTabs() {
        final CustomViewPager viewPager = (CustomViewPager) view.findViewById(R.id.tabviewpager);
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        viewPager.setAdapter(new ViewpagerAdapter());
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Before the first successful fetch adapter is null, so only currentTab is
                // recorded and FetchLocationTask applies that order when it builds the list.
                currentTab = position;
                if (adapter != null) {
                    if (currentTab == 0) {
                        Collections.sort(locationVOs, new DistanceComparator());
                    } else if (currentTab == 1) {
                        Collections.sort(locationVOs, new NameComparator());
                    } else if (currentTab == 2) {
                        // Reversing the ascending comparator puts the best rating first, for
                        // example 4.5, 4.0, 3.0.
                        Collections.sort(locationVOs, Collections.reverseOrder(new RatingsComparator()));
                    }
                    adapter.setList(locationVOs);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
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

    /**
     * inflate with a root attaches the layout to the middle content container and returns that
     * container, so view is the parent rather than the layout's own root.
     */
    private void init() {
        view = inflater.inflate(R.layout.cityguide_location_list, getMiddleContent());
        setRightActionBtn1Resource(R.drawable.yelplogo, false, false);
        listView = (ListView) findViewById(R.id.locationListView);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        progressBar = findViewById(R.id.progressBar);
        errorView = (ErrorView) findViewById(R.id.errorView);
        retryErrorView = (RetryErrorView) findViewById(R.id.offlineView);
    }

    private void setListeners() {
        listView.setOnItemClickListener(itemClickListener);
        searchView.setIncrementalSearch(false);
        searchView.setSearchListener(new CustomSearchView.SearchViewListener() {

            @Override
            public void onSeachClear() {
            }

            @Override
            public void onSearch(CharSequence text, int sortByPosition) {
                // Reads and trims the field's own text instead of the text argument; an empty
                // result makes doInBackground fall back to the category search.
                searchTerm = searchView.getText().trim();
                new FetchLocationTask().execute();
                IBinder token = searchView.getWindowToken();
                if (token != null) {
                    hideKeyBoard(searchView.getWindowToken());
                }
            }

            @Override
            public void onSort(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        searchView.setSortEnable(false);
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reruns the fetch with whatever searchTerm, category and coordinates are
                // current.
                new FetchLocationTask().execute();
            }
        });
    }

    /**
     * Must run before any fetch, because FetchLocationTask chooses the search from these fields;
     * categoryID is -1 when no extra was passed.
     */
    private void getIntentExtras() {
        categoryName = getIntent().getStringExtra("Category");
        searchTerm = getIntent().getStringExtra("SearchTerm");
        categoryID = getIntent().getIntExtra("CategoryID", -1);
    }

    private class ItemAdapter extends BaseAdapter {

        private ArrayList<LocationVO> list = new ArrayList<LocationVO>();

        public void setList(ArrayList<LocationVO> list) {
            // Keeps the caller's list by reference, so later in-place sorts of locationVOs show up
            // after notifyDataSetChanged.
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public LocationVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views through a ViewHolder stored in the tag, so every field must be set on
         * each call or an old row's values would remain.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LocationVO locationVO = getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cityguide_location_list_item, null);
                holder.iv_image = (RoundedImageView) convertView.findViewById(R.id.iv_photo);
                holder.iv_rating = (NetworkImageView) convertView.findViewById(R.id.ivRatings);
                holder.txtName = (CustomTextView) convertView.findViewById(R.id.txtName);
                holder.txtAddress = (CustomTextView) convertView.findViewById(R.id.txtAddress);
                holder.txtDistance = (CustomTextView) convertView.findViewById(R.id.txtDistance);
                holder.txtReviewCounts = (CustomTextView) convertView.findViewById(R.id.txtReviewCount);
                holder.iv_image.setDefaultImageResId(R.drawable.cglocationpin);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (locationVO.isInYelp()) {
                holder.iv_image.setImageUrl(locationVO.getPhotoURL(), EventEdgeApplication.mImageLoader);
            } else {
                // Non-Yelp photos are relative paths, so the event server base URL and the place
                // image path are put in front.
                holder.iv_image.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.place_img_url) + locationVO.getPhotoURL(),
                        EventEdgeApplication.mImageLoader);
            }

            if (!TextUtils.isEmpty(locationVO.getLargeRatingsURL())) {
                holder.iv_rating.setImageUrl(locationVO.getLargeRatingsURL(), EventEdgeApplication.mImageLoader);
            } else {
                // Passing null clears any rating image left on a recycled row.
                holder.iv_rating.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }

            holder.txtName.setText(locationVO.getName());
            holder.txtAddress.setText(locationVO.getAddress());

            try {
                // A distance of zero or less hides the label; otherwise 1.234 is shown as "1.23"
                // in the label, formatted with the default locale.
                if (locationVO.getDistance() > 0) {
                    holder.txtDistance.setVisibility(View.VISIBLE);
                    holder.txtDistance.setText(getString(R.string.label_miles_away ,String.format(Locale.getDefault(),
                            "%.2f", locationVO.getDistance())));
                } else {
                    holder.txtDistance.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // getQuantityString picks the plural form from the count and also formats it into
                // the text, for example 1 review against 12 reviews.
                if (locationVO.getReviewCount() > 0) {
                    holder.txtReviewCounts.setVisibility(View.VISIBLE);
                    holder.txtReviewCounts.setText(getResources().getQuantityString(R.plurals.review_plural, locationVO.getReviewCount(),
                            locationVO.getReviewCount()));
                } else {
                    holder.txtReviewCounts.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            RoundedImageView iv_image;
            NetworkImageView iv_rating;
            CustomTextView txtName;
            CustomTextView txtAddress;
            CustomTextView txtDistance;
            CustomTextView txtReviewCounts;
        }
    }

    /**
     * Each run shows the progress bar and hides the list and both error views first, then replaces
     * the whole result set when it finishes.
     */
    private class FetchLocationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            retryErrorView.hideError();
            setErrorView(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // With neither a term nor a category the response stays "{}", which parses with no
            // businesses, so only the event locations from CityGuideDAO are shown.
            String response = "{}";
            if (!TextUtils.isEmpty(searchTerm)) {
                response = CityGuideActivity.yelp.searchByTerm(searchTerm, latitude, longitude);
            } else if (!TextUtils.isEmpty(categoryName)) {
                response = CityGuideActivity.yelp.searchByCategory(categoryName, latitude, longitude);
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A null or empty response is treated as offline and shows the retry view, not the
            // no-results view.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject responseObject = new JSONObject(result);
                    // An "error" key in the response shows the no-results view without reading any
                    // businesses.
                    if (responseObject.has("error")) {
                        setErrorView(true);
                    } else {

                        JSONArray locations = responseObject.optJSONArray("businesses");
                        // Cleared before refilling so repeated searches replace the old results
                        // instead of adding to them.
                        locationVOs.clear();
                        if (locations != null && locations.length() > 0) {
                            for (int i = 0; i < locations.length(); i++) {
                                JSONObject object = locations.getJSONObject(i);
                                locationVOs.add(parseYelpLocationJson(object));
                            }
                        }
                        // Event locations are appended after the Yelp results; a search term
                        // selects the term lookup, otherwise the category ID is used, as text.
                        if (!TextUtils.isEmpty(searchTerm)) {
                            locationVOs.addAll(CityGuideDAO.getAllEventLocations(searchTerm));
                        } else {
                            locationVOs.addAll(CityGuideDAO.getEventLocations(String.valueOf(categoryID)));
                        }
                        // If both sources are empty the list stays hidden and the no-results view
                        // is shown instead.
                        if (locationVOs.size() > 0) {
                            if (currentTab == 0) {
                                Collections.sort(locationVOs, new DistanceComparator());
                            } else if (currentTab == 1) {
                                Collections.sort(locationVOs, new NameComparator());
                            } else if (currentTab == 2) {
                                Collections.sort(locationVOs, Collections.reverseOrder(new RatingsComparator()));
                            }
                            // A new adapter is built on each successful fetch, which also makes
                            // adapter non-null for the tab listener.
                            adapter = new ItemAdapter();
                            adapter.setList(locationVOs);
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            setErrorView(true);
                        }
                    }
                } catch (JSONException e) {
                    // On a parse failure the progress bar is already hidden and the list stays
                    // GONE, so the retry view is shown instead.
                    e.printStackTrace();
                    retryErrorView.showOfflineError();
                }

            } else {
                retryErrorView.showOfflineError();
            }
        }
    }

    private class DistanceComparator implements Comparator<LocationVO> {
        @Override
        public int compare(LocationVO object1, LocationVO object2) {
            // Ascending by distance, so 0.5 comes before 2.0, and equal distances compare as 0.
            return object1.getDistance() < object2.getDistance() ? -1 : (object1.getDistance() == object2
                    .getDistance() ? 0 : 1);
        }
    }

    private class NameComparator implements Comparator<LocationVO> {
        @Override
        public int compare(LocationVO object1, LocationVO object2) {
            // Case-insensitive, so "apple" and "Apple" compare equal and "banana" sorts after
            // both.
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    }

    private class RatingsComparator implements Comparator<LocationVO> {
        @Override
        public int compare(LocationVO object1, LocationVO object2) {
            // Ascending by rating; onPageSelected and the fetch wrap it in reverseOrder to show
            // the highest first.
            return object1.getRatings() < object2.getRatings() ? -1 : (object1.getRatings() == object2
                    .getRatings() ? 0 : 1);
        }
    }

    /**
     * Shows the no-results view with the city guide image and message, or hides it; the offline
     * retry view is handled separately.
     */
    private void setErrorView(boolean isVisible) {
        if (isVisible) {
            errorView.setVisibility(View.VISIBLE);
            ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable
                    .blank_cityguide_indicator);
            ((TextView) errorView.findViewById(R.id.txt_err)).setText(R.string.no_yelp_locations);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private class ViewpagerAdapter extends FragmentPagerAdapter {
        /**
         * The string array gives the tab titles by position and needs at least three entries,
         * since getPageTitle indexes it up to 2.
         */
        private final String[] tabs = getResources().getStringArray(R.array.area_guide_location_sort_order);

        /**
         * Three empty fragments, one per sort tab, created once and returned by position.
         */
        private final DummyFragment[] fragments = new DummyFragment[3];

        ViewpagerAdapter() {
            super(getSupportFragmentManager());
            fragments[0] = new DummyFragment();
            fragments[1] = new DummyFragment();
            fragments[2] = new DummyFragment();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }
    }
}
