/*
 * Shows the user's surveys as a search bar above a child list fragment. Once the activity exists,
 * it reads the feature id from the arguments, sets up the search view, and adds a
 * MySurveyListFragment under its TAG. After that, each search or sort event packs the current
 * search text, sort position and feature id into a Bundle and passes it to the list's load(true,
 * ...). The list then restarts its loader with those values. The keys "searchText", "sortFlag" and
 * "extra_feature_id" are shared with the list fragment and must stay the same in both files.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;

public class MySurveyFragment extends BaseFragment implements CustomSearchView.SearchViewListener {

    private View view;
    private CustomSearchView searchView;
    /**
     * The starting sort position, used both for the search view's spinner and as the list's first
     * "sortFlag". setListeners may change it to SORT_BY_CATEGORY before addListFragment reads it.
     */
    private int SORT_MODE = SurveyDAO.SORT_BY_ON_MY_SCHEDULE;
    /**
     * Defaults to 12 when the arguments carry no "extra_feature_id"; the value is passed to every
     * list load.
     */
    private int featureId = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_mysurvey, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be created with an arguments bundle, because getArguments() is used
        // without a null check.
        if (getArguments().containsKey("extra_feature_id")) {
            featureId = getArguments().getInt("extra_feature_id");
        }
        // The order matters: setListeners uses the searchView found here, and addListFragment must
        // run last so it picks up any SORT_MODE change that setListeners makes.
        findAllViews();
        setListeners();
        addListFragment();
    }

    /**
     * Find all view components
     */
    private void findAllViews() {
        view = getView();
        searchView = (CustomSearchView) view.findViewById(R.id.CustomSearchView);
    }

    /**
     * Set the listeners for the view components
     */
    private void setListeners() {
        // The hint is the search_hint format string filled with the module name looked up for this
        // feature id.
        searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(featureId)));
        searchView.setSortArray(R.array.survey_sortby);
        searchView.setSearchListener(this);
        // Without feature 2, sorting cannot be changed and the list is locked to category order,
        // so both the spinner position and the first load use SORT_BY_CATEGORY.
        if (!CommonsDAO.hasFeature(2)) {
            searchView.setSortEnable(false);
            SORT_MODE = SurveyDAO.SORT_BY_CATEGORY;
        }
        searchView.setSortingPosition(SORT_MODE);

    }

    /**
     * Reload the fragment with current values
     */
    public void reloadFragment() {
        // Does nothing until the list fragment has been added. Unlike the search and sort
        // callbacks, it reads the feature id from the field itself.
        MySurveyListFragment fragment = (MySurveyListFragment) getChildFragmentManager().findFragmentByTag(MySurveyListFragment.TAG);
        if (fragment != null) {
            Bundle data = new Bundle();
            data.putInt("extra_feature_id", featureId);
            data.putString("searchText", searchView.getText().toString());
            data.putInt("sortFlag", searchView.getSortingPosition());
            MySurveyListFragment listfragment = (MySurveyListFragment) getChildFragmentManager().findFragmentByTag(MySurveyListFragment.TAG);
            listfragment.load(true, data);
        }
    }

    /**
     * Reload the list fragment when requires
     *
     * @param searchKey the word to be searched
     * @param sortBy    sort by mode
     * @param featureId the content to be displayed
     */
    private void reLoadListFragment(String searchKey, int sortBy, int featureId) {
        MySurveyListFragment fragment = (MySurveyListFragment) getChildFragmentManager().findFragmentByTag(MySurveyListFragment.TAG);
        if (fragment != null) {
            Bundle data = new Bundle();
            data.putString("searchText", searchKey);
            data.putInt("sortFlag", sortBy);
            data.putInt("extra_feature_id", featureId);
            MySurveyListFragment listfragment = (MySurveyListFragment) getChildFragmentManager().findFragmentByTag(MySurveyListFragment.TAG);
            listfragment.load(true, data);
        }
    }

    /**
     * Add the list fragment
     */
    private void addListFragment() {
        Fragment fragment = getChildFragmentManager().
                findFragmentByTag(MySurveyListFragment.TAG);
        Bundle data = new Bundle();
        data.putInt("extra_feature_id", featureId);
        data.putInt("sortFlag", SORT_MODE);
        // A list fragment is added only when none with TAG exists yet, so a second call never
        // stacks a second list in R.id.linear_error.
        if (fragment == null) {
            fragment = new MySurveyListFragment();
            fragment.setArguments(data);
            getChildFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.linear_error, fragment, MySurveyListFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onSearch(CharSequence cs, int id) {
        // Ignores its arguments and reads the text and sort position straight from the search
        // view, so a search also keeps the current sort.
        reLoadListFragment(searchView.getText().toString(), searchView.getSortingPosition(), featureId);
    }

    @Override
    public void onSeachClear() {
    }

    @Override
    public void onSort(AdapterView<?> adapterView, View arg1, int arg2, long arg3) {
        reLoadListFragment(searchView.getText().toString(), searchView.getSortingPosition(), featureId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
