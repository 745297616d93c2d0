/*
 * Shows the event schedule as a ViewPager with one page per entry in sortingList and a
 * TitlePageIndicator header, in either agenda or my-schedule mode chosen from intent extras.
 * onCreate runs init, processIntent, findAllViews and setListeners, then
 * loadViewPagerAndSetProperties. The order matters: processIntent sets isInMySchedule, which
 * findAllViews reads, and setListeners copies SORT_MODE into the search view, whose sorting
 * position every later step reads. For that position, setSortingList fills sortingList from
 * ScheduleDAO, the adapter is rebuilt, and a starting page is chosen. Typing text hides the pager
 * behind a ScheduleSearchListFragment, and clearing it pops that fragment off the back stack.
 */
package com.ralnevel.android.eventedge.schedule;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.http.HttpCallback;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.SortingPopup;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScheduleActivity extends BaseActivity implements HttpCallback, CustomSearchView.SearchViewListener
{

	public static final String TAG = ScheduleActivity.class.getSimpleName();
	public static final String ARG_AGENDA = "agenda";
	public static final String ARG_MY_SCHEDULE = "myschedule";
	public static final String ARG_SORT_MODE = "sortmode";
	public static final String ARG_IS_IN_MY_SCHEDULE = "IS_IN_MY_SCHEDULE";
	protected static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
	public static final String ARG_LOCATION_ID = "ARG_LOCATION_ID";

	/**
	 * These values are used as the search view's sorting position; note that BY_LOC is 2 and
	 * BY_HAPPENING_NOW is 3.
	 */
	public static final int BY_TIME = 0;
	public static final int BY_CATEGORY = 1;
	public static final int BY_HAPPENING_NOW = 3;
	public static final int BY_LOC = 2;


	private LayoutInflater inflater;
	private View view;

	protected ViewPager viewPager;
	private TitlePageIndicator titlePageIndicator;
	protected ViewPagerAdapter viewPagerAdapter;
	private CustomSearchView searchView;
	

	/**
	 * AGENDA and MY_SCHEDULE are module codes for setModule; HAPPENING_NOW_INDEX is the page of
	 * the "now" entry, which getStaticSortList adds second.
	 */
	private final int AGENDA = 0;
	private final int MY_SCHEDULE = 1;
	private final int HAPPENING_NOW_INDEX = 1;
	private boolean isInAgenda = false;
	private boolean isInMySchedule = false;

	private HashMap<String, Integer> categoryColors;

	private String scheduleDetailCategoryID;
	private String scheduleDetailLocationID;

	private SortingPopup categoryPopupWindow;
	private ScheduleSearchListFragment searchListFragment;

	/**
	 * One map per pager page, with keys "id" and "value"; the list is passed to ScheduleDAO and
	 * replaced by what it returns.
	 */
	public List<HashMap<String, String>> sortingList;

	/**
	 * Holds the mode chosen from the intent only until setListeners copies it into searchView;
	 * after that, searchView.getSortingPosition() is what the code reads.
	 */
	private int SORT_MODE = BY_TIME;
	private View viewPagerLayout;

	private boolean isDataChanged = false;
	
	/**
	 * Each flag lets its analytics event be logged at most once per activity instance.
	 */
	private boolean trackSchedule = true;
	private boolean trackMySchedule = true;

	private int DEFAULT_INDEX = 0;

	public boolean isDataChanged() {
		return isDataChanged;
	}
	public void setDataChanged(boolean isDataChanged) {
		this.isDataChanged = isDataChanged;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		init();
		processIntent();
		findAllViews();
		setListeners();

		// Passing true makes the first page come from getChildIndexToBeDisplayed rather than from
		// the pager's current item.
		loadViewPagerAndSetProperties(searchView.getSortingPosition(), true);
	}

	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// A view with id blacnkView inside schedule_main is removed once fragments resume, if it
		// is still there.
		if(view.findViewById(R.id.blacnkView) != null){
			((LinearLayout)view.findViewById(R.id.schedule_main)).removeView(view.findViewById(R.id.blacnkView));
		}
	}
	
	private void init()
	{
		inflater = LayoutInflater.from(this);
		// The layout is inflated into the base activity's middle container, and view is the root
		// that all later findViewById calls search.
		view = inflater.inflate(R.layout.schedule_main, getMiddleContent());

		// Only the presence of the "showBack" key is checked, not its value.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("showBack")) {
			setBackButton();
		} else {
			setHomeButton();
		}

		sortingList = new ArrayList<HashMap<String, String>>();
		categoryColors = ScheduleDAO.getCatColors();
	}

	private void findAllViews()
	{
		searchView = (CustomSearchView)view.findViewById(R.id.customSearchView);
		viewPagerLayout = view.findViewById(R.id.viewpagerlayout);

		viewPager = (ViewPager)view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator)view.findViewById(R.id.indicator);
		titlePageIndicator.setOnPageChangeListener(onPageChangeListener);
		titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		titlePageIndicator.setOnCenterItemClickListener(onCenterItemClickListener);
		titlePageIndicator.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_regular)));
		
		//the page indicator is hidden in My Schedule
		if(isInMySchedule){
			titlePageIndicator.setVisibility(View.GONE);
		}
	}

	private void initCategoryPopUpWindow()
	{
		// The popup is built once and kept; updateCategoryPopup clears it so it can be rebuilt
		// after sortingList changes.
		if (categoryPopupWindow == null) {

			//Category array list to display list in popup
			ArrayList<String> categoryArray = getSortingLableArray();

			categoryPopupWindow = new SortingPopup(this, categoryArray);
			categoryPopupWindow.getSortingListview().setOnItemClickListener(sortingPopupItemclick);

			// The 250dp width matches the width that onCenterItemClick subtracts to center the
			// popup.
			categoryPopupWindow.setWidth(DeviceUtil.convertDpToPixel(250f, ScheduleActivity.this));

			//if by track then set all category name and category colors to popup for show and hide arrow
			if (searchView.getSortingPosition() == BY_CATEGORY)
			{
				categoryPopupWindow.setShowCategoryColor(getCategoryIDArray(), categoryColors);
			}
		}
	}

	/**
	 * Returns the ids in sortingList order, parallel to getSortingLableArray; returns an empty
	 * list when sortingList is null or empty.
	 */
	private ArrayList<String> getCategoryIDArray()
	{
		ArrayList<String> categoryID = new ArrayList<String>();
		if (sortingList != null && sortingList.size() > 0)
		{
			int size = sortingList.size();
			for (int i = 0; i < size; i++)
			{
				categoryID.add(sortingList.get(i).get("id"));
			}
		}
		return categoryID;
	}

	private ArrayList<String> getSortingLableArray()
	{

		ArrayList<String> categoryArray = new ArrayList<String>();

		if (sortingList != null && sortingList.size() > 0)
		{
			int size = sortingList.size();
			for (int i = 0; i < size; i++)
			{
				categoryArray.add(sortingList.get(i).get("value"));
			}
		}
		return categoryArray;
	}

	private void initViewPager()
	{
		// Each call drops the old adapter after setting its count to 0 and binds a new one, so the
		// check below always passes and the indicator is reattached to the pager.
		viewPager.removeAllViews();

		if(viewPagerAdapter!=null){
			viewPagerAdapter.setCount(0);
			viewPagerAdapter = null;
		}
		if (viewPagerAdapter == null) {
			viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(viewPagerAdapter);
			titlePageIndicator.setViewPager(viewPager);
		}
		// The adapter receives the current module and sort position, which decide what its pages
		// show.
		viewPagerAdapter.setValues(this, isInMySchedule, searchView.getSortingPosition());
		viewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Picks the start page. In time mode the ids are "yyyy-MM-dd" days, and appending " 23:59:58"
	 * gives each day's end. The first day whose end is not before the event's current time wins:
	 * for days D1 and D2 with the current time on D2, the result is 1. If every day has passed,
	 * the result stays DEFAULT_INDEX.
	 */
	private int getChildIndexToBeDisplayed()
	{
		int childindex = DEFAULT_INDEX;
		// In my schedule without a category id, only happening-now mode moves off the default
		// page.
		if (isInMySchedule && TextUtils.isEmpty(scheduleDetailCategoryID))
		{
			if(searchView.getSortingPosition() == BY_HAPPENING_NOW){
				childindex = HAPPENING_NOW_INDEX;
			}
		}
		else{
			switch (searchView.getSortingPosition()) {
			case BY_TIME:

				try {

					long curruntTime = ScheduleDAO.getEventCurrentDate().getTime();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					for (int i = 0; i < sortingList.size(); i++) {
						Date date = format.parse(sortingList.get(i).get("id")+ " 23:59:58");
						if ((curruntTime <= date.getTime())) {
							childindex = i;
							break;
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				break;
			case BY_CATEGORY:
				if (scheduleDetailCategoryID != null)
				{
					childindex = getCategoryPositionByID(scheduleDetailCategoryID);
				}
				break;
			case BY_LOC:

				if (scheduleDetailLocationID != null)
				{
					childindex = getLocationPositionByID(scheduleDetailLocationID);
				}

				break;
			case BY_HAPPENING_NOW:
				childindex = HAPPENING_NOW_INDEX;
				break;
			}
		}
		return childindex;
	}

	/**
	 * Compares the scheduleDetailLocationID field case-insensitively with each page id and falls
	 * back to DEFAULT_INDEX when nothing matches.
	 */
	private int getLocationPositionByID(String locationId)
	{
		for (int i = 0; i < sortingList.size(); i++) {
			if (scheduleDetailLocationID.equalsIgnoreCase(sortingList.get(i).get("id"))) {
				return i;
			}
		}
		return DEFAULT_INDEX;
	}

	private int getCategoryPositionByID(String categoryId)
	{
		for (int i = 0; i < sortingList.size(); i++) {
			if (scheduleDetailCategoryID.equalsIgnoreCase(sortingList.get(i).get("id"))) {
				return i;
			}
		}
		return DEFAULT_INDEX;
	}

	/**
	 * Sets the sort position, reloads sortingList, rebuilds any open popup and the pager, then
	 * selects a page and the footer color.
	 */
	public void loadViewPagerAndSetProperties(int sortModePosition, boolean isChildtoBeDisplayed)
	{
		searchView.setSortingPosition(sortModePosition);
		setSortingList(searchView.getSortingPosition());
		updateCategoryPopup();

		// The current page is read before initViewPager swaps in a new adapter.
		int currentFragmentIndex = getCurrentPage();
		initViewPager();

		if(isChildtoBeDisplayed)
			currentFragmentIndex = getChildIndexToBeDisplayed();

		// Clamps to the last page: with 5 pages an index of 7 becomes 4, and with no pages the
		// index is 0.
		if(sortingList.size()<=currentFragmentIndex){
			currentFragmentIndex = Math.max(0, sortingList.size() - 1);
		}
		
		viewPager.setCurrentItem(currentFragmentIndex);
			titlePageIndicator.setCurrentItem(currentFragmentIndex);
		
		setImageTrackbarColor();
	}

	private void updateCategoryPopup()
	{
		// The popup is rebuilt only if it already existed; otherwise the first center click builds
		// it.
		if (categoryPopupWindow != null) {
			categoryPopupWindow = null;
			initCategoryPopUpWindow();
		}
	}

	/**
	 * Appends three fixed entries (previous, now, upcoming, with ids "0", "1" and "2") to
	 * sortingList itself and returns that same list; setSortingList has already cleared it.
	 */
	private List<HashMap<String, String>> getStaticSortList(){

		HashMap<String, String> map0 = new HashMap<String, String>();
		HashMap<String, String> map1 = new HashMap<String, String>();
		HashMap<String, String> map2 = new HashMap<String, String>();

		map0.put("id", "0");
		map0.put("value", getString(R.string.sort_happening_previous));
		sortingList.add(map0);

		map1.put("id", "1");
		map1.put("value", getString(R.string.sort_happening_now));
		sortingList.add(map1);

		map2.put("id", "2");
		map2.put("value", getString(R.string.sort_happening_upcoming));
		sortingList.add(map2);

		return sortingList;
	}

	//set Bottom Image trackbar color as per selected category

	private void setImageTrackbarColor(){

		// Nothing changes when the my-schedule module has no saved sessions.
		if(!isNoScheduleAvailabelInMyScheduleModule()){
			try {

				if (searchView.getSortingPosition() == BY_CATEGORY)
				{
					// If the current page's category has no color, unboxing the null throws, and
					// the catch falls back to gray.
					int currentcategoryColor = categoryColors.get(sortingList.get(viewPager.getCurrentItem()).get("id"));
				
					titlePageIndicator.setFooterColor(currentcategoryColor);
				}
				else
				{
					titlePageIndicator.setFooterColor(Color.parseColor("#999999"));
				}

			} catch (Exception e) {
			
				titlePageIndicator.setFooterColor(Color.parseColor("#999999"));
				e.printStackTrace();
			}
		}
	}

	public int getSortMode()
	{
		return searchView.getSortingPosition();
	}

	private void setSortMode(int sortMode)
	{
		SORT_MODE = sortMode;
	}

	private void setListeners() {
		searchView.setHint(getString(R.string.search_hint, getString(R.string.search_hint_module_agenda_title)));
		searchView.setSortArray(R.array.schedule_sortby);
		searchView.setSearchListener(this);
		// Copies the mode that processIntent chose into the search view.
		searchView.setSortingPosition(SORT_MODE);
	}

	/**
	 * The first matching extra decides the module and sort mode, in this order: my schedule,
	 * agenda, "happening", category id. With none of them, the agenda opens sorted by time.
	 */
	private void processIntent() {
		if (getIntent() != null) {
			if (getIntent().getBooleanExtra(ARG_MY_SCHEDULE, false)) {
				setMyScheduleProperty();
				setSortMode(getIntent().getIntExtra(ARG_SORT_MODE, BY_TIME));
				
			} else if (getIntent().getBooleanExtra(ARG_AGENDA, false)) {
				scheduleDetailLocationID=getIntent().getStringExtra(ARG_LOCATION_ID);
				setAgendaProperty();
				setSortMode(getIntent().getIntExtra(ARG_SORT_MODE, BY_TIME));
				
			}else if (getIntent().getIntExtra("happening",-1) != -1){
				setAgendaProperty();
				setSortMode(BY_HAPPENING_NOW);
			}

			else if (getIntent().getStringExtra(ARG_CATEGORY_ID) != null) {
				scheduleDetailCategoryID = getIntent().getStringExtra(ARG_CATEGORY_ID);

				// A category launch can open either module, depending on ARG_IS_IN_MY_SCHEDULE,
				// and always shows a back button.
				if (getIntent().getBooleanExtra(ARG_IS_IN_MY_SCHEDULE, false)) {
					setMyScheduleProperty();
				} else {
					setAgendaProperty();
				}

				setBackButton();

				setSortMode(BY_CATEGORY);

			} else {
				setAgendaProperty();
				setSortMode(BY_TIME);
			}
		}
	}

	private void setAgendaProperty() {
		setModule(AGENDA);
		startFlipping();
		if(trackSchedule){
			AnalyticsUtil.logEvent("SesNum");
			FlurryAgent.logEvent("SesNum");
			trackSchedule=false;
		}
	}

	private void setMyScheduleProperty() {
		setModule(MY_SCHEDULE);
		startFlipping();
		if(trackMySchedule){
			AnalyticsUtil.logEvent("MyNum");
			FlurryAgent.logEvent("MyNum");
			trackMySchedule=false;
		}
	}

	private void setModule(int module) {
		// With AGENDA or MY_SCHEDULE exactly one flag is true; any other value sets the feature
		// name to 2.
		isInAgenda = (module == AGENDA);
		isInMySchedule = (module == MY_SCHEDULE);
		if (isInAgenda) {
			setModuleNameByFeature(1);
		} else {
			setModuleNameByFeature(2);
		}
	}

	public int getCurrentPage()
	{

		return viewPager.getCurrentItem();
	}

	public void setCurrentPage(int position)
	{
		// Has an effect only in time mode.
		if (searchView.getSortingPosition() == BY_TIME)
			viewPager.setCurrentItem(position);
	}
	
	boolean isNoScheduleAvailabelInMyScheduleModule(){
		return ((ScheduleDAO.getMyScheduleCount() == 0) && isInMySchedule());
	}

	/**
	 * Hides the pager, then either reloads the visible search fragment with a new bundle or puts a
	 * new one in R.id.content on the back stack under its TAG, so that clearing the search can
	 * find it and pop it.
	 */
	private void doSearch(String text){

		searchListFragment = (ScheduleSearchListFragment) getSupportFragmentManager().findFragmentByTag(ScheduleSearchListFragment.TAG);
		viewPagerLayout.setVisibility(View.GONE);

		if (searchListFragment != null && searchListFragment.isVisible()) {

			Bundle searchbundle = new Bundle();
			searchbundle.putString("searchText", text);
			searchbundle.putBoolean("isInMtSc", isInMySchedule());
			searchbundle.putInt("sortmode", getSortMode());
			searchListFragment.load(true, searchbundle);

		} else {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			searchListFragment = new ScheduleSearchListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("searchText", text);
			bundle.putBoolean("isInMtSc", isInMySchedule());
			bundle.putInt("sortmode", getSortMode());
			searchListFragment.setArguments(bundle);
			ft.replace(R.id.content, searchListFragment,ScheduleSearchListFragment.TAG);
			ft.addToBackStack(null);
			ft.show(searchListFragment);
			ft.commit();
		}
	}

	/**
	 * onSearch ignores input while this is false, which happens only during the setText("") call
	 * in isReadyToSearch.
	 */
	private boolean toSearch =true;
	/**
	 * Passing true only hides the sort button. Passing false clears the text, shows the pager
	 * again and, if data changed, rebuilds it: my schedule reloads fully, while the agenda keeps
	 * its current page.
	 */
	public void isReadyToSearch(boolean isReady,boolean dataChanged){

		searchView.getSortingButton().setVisibility(isReady? View.GONE:View.VISIBLE);

		if(!isReady){
			toSearch =false;
			searchView.setText("");
			toSearch =true;
			viewPagerLayout.setVisibility(View.VISIBLE);
			System.out.println("refreshing "+dataChanged);
			if(dataChanged){

				if(isInMySchedule){
					loadViewPagerAndSetProperties(searchView.getSortingPosition(), false);
				}else{
					int currentFragmentIndex = getCurrentPage();
					initViewPager();

					if(sortingList.size()<currentFragmentIndex){
						currentFragmentIndex = sortingList.size();
					}

					viewPager.setCurrentItem(currentFragmentIndex);
					titlePageIndicator.setCurrentItem(currentFragmentIndex);
				}
			}
		}
	}

	public ArrayList<HashMap<String, String>> getSortingList()
	{
		return (ArrayList<HashMap<String, String>>) sortingList;
	}

	/**
	 * Refills sortingList for the search view's position; the parameter is used only to decide
	 * whether the title is hidden.
	 */
	public void setSortingList(int sortMode){

		if(sortingList!=null)
			sortingList.clear();
		
		switch (searchView.getSortingPosition()) {
		
		case BY_TIME:			
			sortingList = ScheduleDAO.getDateList(isInMySchedule, sortingList);
			break;

		case BY_CATEGORY:
			sortingList = ScheduleDAO.getTrackList(isInMySchedule, sortingList);
			break;

		case BY_LOC:
			sortingList = ScheduleDAO.getLocationList(isInMySchedule, sortingList);
			break;

		case BY_HAPPENING_NOW:
			sortingList = getStaticSortList();
			break;

		default:
			break;
		}
		
		// An empty list hides the indicator except in happening-now mode; it is shown again only
		// in the agenda, so my schedule keeps it hidden as findAllViews left it.
		if (sortMode != BY_HAPPENING_NOW && sortingList.size() == 0) {
			removeTitle();
		}
		else if(isInMySchedule() == false){
			showTitle();
		}
	}

	public boolean isInMySchedule()
	{
		return isInMySchedule;
	}

	@Override
	public void onResponse(String result, int requestCode) {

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

	
	public void removeTitle(){
		titlePageIndicator.setVisibility(View.GONE);
		
	}
	
	public void showTitle(){
		titlePageIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSearch(CharSequence text, int sortingPosition) {

		if(toSearch){
			// Non-empty text hides the sort button and runs a search; empty text pops the search
			// fragment if there is one.
			if(text.length()>0){
					isReadyToSearch(true,false);
			}else if(text.length()==0){
				ScheduleSearchListFragment fragment = (ScheduleSearchListFragment)getSupportFragmentManager().findFragmentByTag(ScheduleSearchListFragment.TAG);
				if(fragment!=null){
					getSupportFragmentManager().popBackStack();
				}
			}

			if(text.length()>0){

				doSearch(text.toString());
			}
		}
	}
	
	@Override
	public void onSeachClear() {
		ScheduleSearchListFragment fragment = (ScheduleSearchListFragment) getSupportFragmentManager().findFragmentByTag(ScheduleSearchListFragment.TAG);
		if(fragment!=null){
			getSupportFragmentManager().popBackStack();
		}

	}
	
	@Override
	public void onSort(AdapterView<?> parent, View view, int position,
			long id) {

		// The click arguments are ignored; the view is reloaded from the search view's sorting
		// position, and the start page is chosen again.
		loadViewPagerAndSetProperties(searchView.getSortingPosition(),true);
	}



	protected ScheduleSearchListFragment getScheduleSearchListFragment() {
		ScheduleSearchListFragment searchListFragment = (ScheduleSearchListFragment) getSupportFragmentManager().findFragmentByTag(ScheduleSearchListFragment.TAG);
		return searchListFragment;
	}

	private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3){
			categoryPopupWindow.hidePopup();
			// Popup row positions equal page indexes, because the rows are built from sortingList
			// in order.
			viewPager.setCurrentItem(position, IS_SMOOTH_SCROLL);
		}
	};

	private TitlePageIndicator.OnCenterItemClickListener onCenterItemClickListener = new TitlePageIndicator.OnCenterItemClickListener()
	{

		public void onCenterItemClick(int position) {
			// The popup opens only when there is more than one page. The x offset centers it: an
			// indicator 1000 px wide with a 600 px popup gives 500 - 300 = 200.
			if (sortingList.size() > 1) {
				if (categoryPopupWindow == null) {
					initCategoryPopUpWindow();
				}
				categoryPopupWindow.showPopup(titlePageIndicator, (titlePageIndicator.getMeasuredWidth() / 2) - (DeviceUtil.convertDpToPixel(250f, ScheduleActivity.this) / 2), LinearLayout.LayoutParams.WRAP_CONTENT, position);
			}
		}
	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
	{

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int pageNo)
		{
			// The footer color follows the page only in category mode; other modes use a fixed
			// gray.
			if (searchView.getSortingPosition() == BY_CATEGORY)
				setImageTrackbarColor();
		}
	};

	private static final boolean IS_SMOOTH_SCROLL = true;

}
