/*
 * Shows attendees from a loader cursor in a sticky-header list and lets the user toggle which of
 * them are selected. Two id lists, selected and already added, are shared with the adapter. load
 * merges a bundle's sort flag and lists into them, then starts or restarts the single loader.
 * onLoadFinished creates the adapter on first use, refreshes the static column indexes and swaps
 * in the cursor. onCreateView must run before onActivityCreated, which reads the arguments, turns
 * null lists into empty ones and triggers the first load.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MemberListFragment extends BaseFragment  implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static String TAG = MemberListFragment.class.getSimpleName();

	/**
	 * Column names looked up in each delivered cursor to fill the INDEX_ fields.
	 */
	final static public String ID = "_id";
	final static public String FNAME = "first_name";
	final static public String LNAME = "last_name";
	final static public String TYPE_NAME = "designation";
	final static public String COMPANY = "company";
	final static public String NICK_NAME = "nick_name";
	final static public String IMAGE = "picture";
	final static public String GROUP_BY = "group_by";
	public static final String IS_CONNECTED = "mstatus";
	static public final String SALUTATION = "salutation";
	static public final String RESPONCE_NEEDED = "response_needed";
	
	/**
	 * Static, so shared by every instance, and overwritten on each finished load. getColumnIndex
	 * gives -1 when a named column is absent from the cursor.
	 */
	public static int INDEX_ID = 0;
	public static int INDEX_FNAME = 0;
	public static int INDEX_LNAME = 0;
	public static int INDEX_TYPE = 0;
	public static int INDEX_COMPANY = 0;
	public static int INDEX_IAMGE = 0;
	public static int INDEX_GROUP = 0;
	public static int INDEX_NICK_NAME = 0;
	public static int INDEX_STATUS = 0;
    public static int INDEX_RESPONCE_NEEDED = 0;
	public static int INDEX_FAVORITED = 0;
    public static int INDEX_SALUTATION = 0;
	

	/** STICKY HEADERS LISTVIEW */
	private StickyListHeadersListView stickyList;
	/**
	 * Replaced by load whenever its bundle holds "sortFlag". It is handed to the adapter and used
	 * in the default loader bundle.
	 */
	public int sortBy = MemberListActivity.SORT_MODE;
	private MemberStickyHeaderAdpter adapter;
    private ArrayList<Integer> selectedMembers;
    private ArrayList<Integer> addedMembers;
	private TextView mDialogText;
	protected Bitmap defaultBitmap;
	/**
	 * There is only one loader, so restartLoader with this id replaces the running query.
	 */
	static final int LOADER_ID = 1;
	private MemberListActivity memberListActivity;
    ImageView e_imageView;
    TextView e_textView;
	/**
	 * The lists travel as arguments, which the fragment manager keeps across re-creation of the
	 * fragment.
	 */
	public static MemberListFragment newInstance(ArrayList<Integer> selectedMembers,ArrayList<Integer> addedMembers)
	{

		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS, selectedMembers);
		bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, addedMembers);
		MemberListFragment memberlistfragment = new MemberListFragment();
		memberlistfragment.setArguments(bundle);
		return memberlistfragment;
	}
	

	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.new_listfragment_layout, null);

        LinearLayout e_view = (LinearLayout)root.findViewById(R.id.empty);
		e_imageView = (ImageView)e_view.findViewById(R.id.img_blank);
		e_textView = (TextView)e_view.findViewById(R.id.txt_err);


		stickyList = (StickyListHeadersListView) root.findViewById(R.id.listView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.shape_listview_divider));

		// This has to come after the two empty-view lookups above, because it writes into those
		// views.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText( 26 , getString(R.string.no_entries)),  R.drawable.blank_speaker_indicator);
		stickyList.setEmptyView(e_view);
		return root;
	}


	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		init();
		// Arguments override the fields. Null or empty lists are replaced with fresh ones, so the
		// click handler and adapter never see null.
		if(getArguments()!=null && getArguments().containsKey(AddUserGroupActivity.SELECTED_MEMBERS)){
			selectedMembers=getArguments().getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
		}
		if(getArguments()!=null && getArguments().containsKey(AddUserGroupActivity.ADDED_MEMBERS)){
			addedMembers=getArguments().getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
		}
		if(selectedMembers==null || selectedMembers.size()==0){
			selectedMembers=new ArrayList<Integer>();
		}
		if(addedMembers==null || addedMembers.size()==0){
			addedMembers=new ArrayList<Integer>();
		}
		// setAllViews runs load(false, getArguments()). That bundle has no "sortFlag", so sortBy
		// keeps its starting value.
		setAllViews();	
		setListeners();
	}
	
	// called when this fragment attached to activity
    	@Override
    	public void onAttach(Context context) {
    		super.onAttach(context);
    		
    		// Set only when the host is MemberListActivity; otherwise onResume skips the
    		// search-view handling.
    		if (getActivity() instanceof MemberListActivity) {
    			memberListActivity = (MemberListActivity) getActivity();
                
    		}

    	}
	
	private String imageUrl = "";
	/**
	 * Must run before the first load finishes, because initAdapter passes imageUrl to the adapter.
	 */
	private void init()
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speakerstandard);
		imageUrl = UrlUtil.EE_BASE_URL+ getString(R.string.profile_image_path);

		mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);

		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText( 26 , getString(R.string.no_entries)),  R.drawable.blank_attendees_indicator);
	}

	private void setAllViews()
	{
		load(false, getArguments());
	}

	/**
	 * set adapter to listview
	 * 
	 **/
	private void initAdapter()
	{
		// The adapter starts with no cursor, and onLoadFinished supplies one through changeCursor.
		adapter = new MemberStickyHeaderAdpter(getActivity(), null, sortBy,imageUrl);
        adapter.setSelectedMembers(selectedMembers);
        adapter.setAddedMembers(addedMembers);
		stickyList.setAdapter(adapter);

	}

	/**
	 * set illustrator string to Empty view of listfragment.
	 * 
	 * @param emptyText
	 * @param emptyDrawable
	 */

	private void setEmptyViewToListFragment(String emptyText, int emptyDrawable)
	{
        e_imageView.setImageResource(emptyDrawable);
        e_textView.setText(emptyText);
		

	}

	

	// ************************************************************************************************
	// *
	// *
	// * SET LISTENERS
	// *
	// ************************************************************************************************

	private void setListeners()
	{
		AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View v, int position, long id)
			{
                          // Narrowed to int so that contains and indexOf autobox to Integer and
                          // match the list entries.
                          int memberId = (int) id;
                          // Ids in addedMembers cannot be toggled. For example, with selected [5,
                          // 9], own id 9 and added [7]: tapping 5 gives [9], tapping 9 leaves [9],
                          // tapping 7 changes nothing, and tapping 3 gives [9, 3].
                          if (!addedMembers.contains(memberId)) {
                                   int myId = Integer.parseInt(EventEdgeApplication.PROFILE_ID);

                                   if (selectedMembers.contains(memberId)) {
                                             if (memberId != myId) {
                                                       // Removal goes by index from indexOf because
                                                       // remove(int) with the raw id would treat the id as
                                                       // an index.
                                                       selectedMembers.remove(selectedMembers.indexOf(memberId));
                                             }
                                   } else {
                                             selectedMembers.add(memberId);
                                   }

                                   // Re-setting the list and notifying redraws the rows so their
                                   // selection state matches the list.
                                   adapter.setSelectedMembers(selectedMembers);
                                   adapter.notifyDataSetChanged();
                          }
			}
		};


		stickyList.setOnItemClickListener(onListItemClickListener);
		
	}

	

	

	// ************************************************************************************************
	// *
	// * CALLBACKS HANDLERS
	// *
	// ************************************************************************************************

	@Override
	public void hideKeyBoard(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(memberListActivity!=null){
		memberListActivity.setModuleName(getString(R.string.groupchat_members));
		try {
			// The search bar shows only while the pager is on its first page. Errors from the
			// activity's views are printed and swallowed.
			if (memberListActivity.viewPager.getCurrentItem() == 0) {
				memberListActivity.searchView.setVisibility(View.VISIBLE);
			} else {
				memberListActivity.searchView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}

	}

       

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		// A null bundle, from a load called without one, falls back to the current sort and an
		// empty search text.
		if (bundle == null)
		{
			bundle = new Bundle();
			bundle.putInt("sortFlag", sortBy);
			bundle.putString("searchtext", "");
		}
		return ProfileListsDAO.getAttendeesListCursor(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The adapter is created on the first delivered cursor, so load skips updating it before
		// then.
		if (adapter == null)
		{
			initAdapter();
		}
		
		// Indexes are re-read from each new cursor before the adapter receives it.
		INDEX_ID = cursor.getColumnIndex(ID);
		INDEX_FNAME = cursor.getColumnIndex(FNAME);
		INDEX_LNAME = cursor.getColumnIndex(LNAME);
		INDEX_TYPE = cursor.getColumnIndex(TYPE_NAME);
		INDEX_COMPANY = cursor.getColumnIndex(COMPANY);
		INDEX_GROUP = cursor.getColumnIndex(GROUP_BY);
		INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
		INDEX_NICK_NAME = cursor.getColumnIndex(NICK_NAME);
		INDEX_STATUS = cursor.getColumnIndex(IS_CONNECTED);
		INDEX_SALUTATION=cursor.getColumnIndex(SALUTATION);
        INDEX_RESPONCE_NEEDED = cursor.getColumnIndex(RESPONCE_NEEDED);

		adapter.setGroupBy(INDEX_GROUP);
		adapter.setSortBy(sortBy);
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		adapter.changeCursor(null);

	}
	

	/**
	 * Will load data from Database as per search and sorting flag
	 * 
	 * @param bundle
	 **/

	public void load(boolean restart, Bundle bundle)
	{
		try
		{
                           // Each key present in the bundle overrides the current value, and
                           // absent keys or null lists keep it.
                           if (bundle != null && bundle.containsKey("sortFlag")) {
                                     sortBy = bundle.getInt("sortFlag");
                           }
                           
                           if (bundle != null && bundle.getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS) != null) {
                                     addedMembers = bundle.getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
                           }
                           
                           if (bundle != null && bundle.getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS) != null) {
                                     selectedMembers = bundle.getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
                           }

                           // Once the adapter exists, it gets the updated lists right away;
                           // otherwise initAdapter picks them up later.
                           if (adapter != null) {
                                     adapter.setSelectedMembers(selectedMembers);
                                     adapter.setAddedMembers(addedMembers);
                           }

			// restartLoader rebuilds the query from this bundle. initLoader reuses an existing
			// loader with this id, along with its earlier bundle. forceLoad makes either one
			// deliver again.
			if (restart)
			{
				getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
			}
			else
			{
				getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
      /**
       * Returns the live list the click handler edits, which the activity puts into its result
       * intent.
       */
      public ArrayList<Integer> getSelectedList() {
                 return selectedMembers;
      }



	
	
}
