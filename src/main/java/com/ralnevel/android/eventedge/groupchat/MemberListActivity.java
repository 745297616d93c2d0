/*
 * Hosts a one-page pager holding a member-picking list under a search bar. It takes the already
 * selected and already added member id lists from its intent, hands them to the list fragment, and
 * sends each search to that fragment as a loader reload. Save returns the fragment's current
 * selection as an OK result and finishes; cancel behaves like back. A result coming back to this
 * activity reloads the fragment with any member lists it carries.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;

public class MemberListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
	/**
	 * Shared default sort position: it is pushed into the search view before the fragment is
	 * built, and the fragment's sortBy starts from it.
	 */
	public static int SORT_MODE = 1;
	private View view;
	protected ViewPager viewPager;
	public CustomSearchView searchView;
	/**
	 * Points at the fragment the pager shows and is refreshed in instantiateItem. It stays null
	 * until the pager builds the page, and while it is null, save and search do nothing.
	 */
	private MemberListFragment memberslistfragment;
	protected static final int REQ_CONNECT = 10;
	private ArrayList<Integer> selectedMembers;
	 private ArrayList<Integer> addedMembers;

	/**
	 * Either list may be null. The keys are the same ones the fragment and the result intent use.
	 */
	public static Intent getIntent(Context context,ArrayList<Integer>selectedMembers,ArrayList<Integer> addedMembers) {
		Intent i = new Intent(context, MemberListActivity.class);
		i.putIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS, selectedMembers);
		i.putIntegerArrayListExtra(AddUserGroupActivity.ADDED_MEMBERS, addedMembers);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: init inflates the layout that findAllViews searches, and handleExtras
		// must fill the lists before setViewPager builds the fragment from them.
		super.onCreate(savedInstanceState);
		init();
		handleExtras();
		findAllViews();
		setViewPager();
		setListeners();

	}

	private void handleExtras() {
		// With no extras both lists stay null, and the fragment then swaps null for empty lists in
		// onActivityCreated.
		if (getIntent().getExtras() != null) {
			getIntent().getLongExtra("attendeeId", 0);
			selectedMembers = getIntent().getIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS);
			addedMembers = getIntent().getIntegerArrayListExtra(AddUserGroupActivity.ADDED_MEMBERS);
		}
	}

	void init() {
		FlurryAgent.logEvent("AttendeeNum ");
		 AnalyticsUtil.logEvent("AttendeeNum ");
		// With a non-null root, inflate attaches the layout and returns the root, so view is the
		// middle content container and later lookups search inside it.
		view = getLayoutInflater().inflate(R.layout.member_list_main, getMiddleContent());
		startFlipping();
		setModuleName(getString(R.string.groupchat_members));
		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		setRightActionBtn1Resource(R.attr.save, false, true);
	}

	private void setViewPager() {
		viewPager.setAdapter(new SampleFragmentPagerAdapter(prepareFragmentList()));

	}

	// ArrayList for different fragment in viewpager
	private ArrayList<Fragment> prepareFragmentList() {
		// onSearch later reads the sort position back from the search view, so it is set here
		// before any search can fire.
		searchView.setSortingPosition(SORT_MODE);
		ArrayList<Fragment> arrayList = new ArrayList<Fragment>();
		memberslistfragment = MemberListFragment.newInstance(selectedMembers, addedMembers);
		arrayList.add(memberslistfragment);
		return arrayList;
	}

	

	private void findAllViews() {
		searchView = (CustomSearchView) view.findViewById(R.id.search_with_spinner);
		searchView.setHint(getString(R.string.search_hint,getString(R.string.groupchat_members)));
		searchView.setSortEnable(false);
		
		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
		viewPager.setPageMargin(0);
		
	}

	/**
	 * Pages come from a fixed fragment list. titles has a single entry, which matches the single
	 * fragment added in prepareFragmentList.
	 */
	public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private String[] titles = null;
		ArrayList<Fragment> arrayList;

		public SampleFragmentPagerAdapter(ArrayList<Fragment> arrayList) {
			super(getSupportFragmentManager());
			this.arrayList = arrayList;
			titles = new String[] { getString(R.string.groupchat_members) };
		}

		@Override
		public int getCount() {
			return arrayList.size();

		}

		@Override
		public Fragment getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a state restore, the base adapter can return a restored fragment instead of
			// calling getItem. Storing it in both the list and the field keeps save, search and
			// getItem(0) pointed at the visible instance.
			Object item = super.instantiateItem(container, position);
			if (item instanceof MemberListFragment) {
				memberslistfragment = (MemberListFragment) item;
				arrayList.set(position, memberslistfragment);
			}
			return item;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

	}

	void setListeners() {
		
		searchView.setSearchListener(this);
	
	}
	// **************************************************************************************************
	// *
	// * ON CLICK CALLBACKS
	// *
	// **************************************************************************************************

	
	@Override
	public void onLeftActionButton1Click() {

		onBackPressed();
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
		
		// Only the fragment's selected list goes back. The added list is not part of the result.
		if(memberslistfragment!=null){
			
			Intent intent=new Intent();
			intent.putIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS, memberslistfragment.getSelectedList());  
	           setResult(RESULT_OK,intent);
	           finish();
			
		}
		
	}

	@Override
	public void onRightActionButton2Click() {

	}

	

	@Override
	public void onSearch(CharSequence text, int sortingPosition) {
		
		// The sortingPosition argument is ignored and the search view's value is read instead. The
		// lists in this bundle are the intent's, and load replaces the fragment's lists with them
		// whenever they are non-null.
		Bundle bundle = new Bundle();
		bundle.putInt("sortFlag", searchView.getSortingPosition());
		bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS, selectedMembers);
		bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, addedMembers);
        bundle.putString("searchtext", text.toString());
			if(memberslistfragment!=null){
			memberslistfragment.load(true, bundle);}
	}

	@Override
	public void onSeachClear() {

	}
	

	

	/**
	 **
	 * 
	 * called when item of spinner is selected.
	 * 
	 */
	
	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onImageDownload(int position) {
	}

	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
                Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // requestCode is not checked, so any OK result reloads the list. A key missing
                // from data leaves the matching fragment list unchanged, because load only
                // overwrites non-null lists.
                if (resultCode == RESULT_OK) {
                           try {
                                     Bundle bundle = new Bundle();
                                     if (data != null) {
                                                if (data.hasExtra(AddUserGroupActivity.SELECTED_MEMBERS)) {
                                                           bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS,data.getIntegerArrayListExtra(AddUserGroupActivity.SELECTED_MEMBERS));
                                                }
                                                
                                                if (data.hasExtra(AddUserGroupActivity.ADDED_MEMBERS)) {
                                                           bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, data.getIntegerArrayListExtra(AddUserGroupActivity.ADDED_MEMBERS));
                                                }
                                                
                                               
                                     }
                                    
                                     // Any failure here, such as an adapter of a different type,
                                     // is printed and swallowed.
                                     final SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) viewPager.getAdapter();
                                     MemberListFragment fragment = (MemberListFragment) adapter.getItem(0);
                                     fragment.load(true, bundle);
                           } catch (Exception e) {
                                     e.printStackTrace();
                           }
                }
     }

	
}
