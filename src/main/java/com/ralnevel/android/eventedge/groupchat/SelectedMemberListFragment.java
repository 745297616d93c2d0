/*
 * Shows the selected and added members of a user group in a sticky-header list backed by a cursor
 * loader. newInstance stores both id lists in the arguments, and onActivityCreated reads them
 * back. load() starts or restarts the loader, and onCreateLoader puts the lists into the query
 * bundle for ProfileListsDAO. On each result, onLoadFinished creates the adapter on first use and
 * resolves column positions into static fields. It then reports the row count to a hosting
 * AddUserGroupActivity and hands the cursor to the adapter.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectedMemberListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	public static String TAG=SelectedMemberListFragment.class.getSimpleName();
	
	/**
	 * Shared by load and updateFragment so both act on the same loader.
	 */
	static final int LOADER_ID=1;
	public static final String ID="_id";
	public static final String FNAME="first_name";
	public static final String LNAME="last_name";
	public static final String TYPE_NAME="designation";
	public static final String COMPANY="company";
	public static final String GROUP_BY="group_by";
	public static final String IMAGE="picture";
	public static final String NICK_NAME="nick_name";
	public static final String IS_CONNECTED="mstatus";
	public static final String RESPONCE_NEEDED = "response_needed";
	public static final String SALUTATION="salutation";
	
	/**
	 * Static, so every instance shares these positions. They hold 0 until onLoadFinished resolves
	 * them from a cursor.
	 */
	public static int INDEX_ID = 0;
	public static int INDEX_FNAME = 0;
	public static int INDEX_LNAME = 0;
	public static int INDEX_TYPE= 0;
	public static int INDEX_COMPANY = 0;
	public static int INDEX_IAMGE = 0;
	public static int INDEX_GROUP = 0;
	public static int INDEX_NICK_NAME = 0;
	public static int INDEX_STATUS = 0;
	public static int INDEX_RESPONCE_NEEDED = 0;
	public static int INDEX_FAVORITED = 0;
	public static int INDEX_SALUTATION=0;
	
	private StickyListHeadersListView stickyList;
	private TextView mDialogText;
	private SelectedStickyHeaderAdpter adapter;
	/**
	 * Default sort, replaced when load receives a "sortFlag" value.
	 */
	public int sortBy=MemberListActivity.SORT_MODE;
	private String imageUrl="";
	protected Bitmap defaultBitmap;
	private LinearLayout emptyView; 
	ImageView e_imageView;
	TextView e_textView;
	int count;
	private ArrayList<Integer> selectedMembers;
	private ArrayList<Integer> addedMembers;
	AddUserGroupActivity addUserGroupActivity;
	
	public static SelectedMemberListFragment newInstance(ArrayList<Integer> selectedMembers , ArrayList<Integer> addedMembers){
		
		Bundle bundle=new Bundle();
		bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS, selectedMembers);
		bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, addedMembers);
		// The user-group flag is always stored as true by this factory.
		bundle.putBoolean(AddUserGroupActivity.isFromUserGroup, true);
		
		SelectedMemberListFragment fragment = new SelectedMemberListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v=inflater.inflate(R.layout.new_listfragment_layout, null);
		
		emptyView=(LinearLayout)v.findViewById(R.id.empty);		
		e_imageView=(ImageView)emptyView.findViewById(R.id.img_blank);
		e_textView=(TextView) emptyView.findViewById(R.id.txt_err);
		
		stickyList = (StickyListHeadersListView)v.findViewById(R.id.listView);
		
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);	
		stickyList.setDivider(getResources().getDrawable(R.drawable.shape_listview_divider));
		
		// This must run after e_imageView and e_textView are found, because it writes into them.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(26, getString(R.string.no_entries)), R.drawable.blank_speaker_indicator);
		
		stickyList.setEmptyView(emptyView);
		
		return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// init calls getView(), which is available here because onActivityCreated runs after
		// onCreateView.
		init();
		
		if( (getArguments()!=null) && getArguments().containsKey(AddUserGroupActivity.SELECTED_MEMBERS) )
			selectedMembers = getArguments().getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
		
		if( (getArguments()!=null) && getArguments().containsKey(AddUserGroupActivity.ADDED_MEMBERS) )
			addedMembers = getArguments().getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
		
		setAllViews();
		setListeners();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The reference stays null when the host is any other activity.
		if(activity instanceof AddUserGroupActivity){
			addUserGroupActivity = (AddUserGroupActivity)activity;
		}
		
	}
	
	private void init() {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		defaultBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.speakerstandard);
		// Base URL plus profile path; the adapter appends each row's image file to this prefix.
		imageUrl=UrlUtil.EE_BASE_URL+getString(R.string.profile_image_path);
		
		mDialogText=(TextView)inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		
		hideKeyBoard(getView().getWindowToken());
		
		// Replaces the drawable set in onCreateView with the attendees indicator, keeping the same
		// text.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(26, getString(R.string.no_entries)), R.drawable.blank_attendees_indicator);
		
		
		
	}

	private void setAllViews() {
		
	}

	private void initAdapter() {
		// Created without a cursor; data arrives later through changeCursor in onLoadFinished.
		adapter = new SelectedStickyHeaderAdpter(getActivity(), null,sortBy,imageUrl);
		
		if(selectedMembers!=null){
			adapter.setSelectedMembers(selectedMembers);
		}
		
		if(addedMembers!=null){
			adapter.setAddedMembers(addedMembers);
		}
		// Always user-group mode, so the adapter hides the check icons and selected backgrounds.
		adapter.isFromUserGroup(true);
		stickyList.setAdapter(adapter);
		
	}



	private void setEmptyViewToListFragment(String emptyText, int emptyDrawable) {
		e_imageView.setImageResource(emptyDrawable);
		e_textView.setText(emptyText);
	}

	private void setListeners() {

		
	}



	@Override
	public void hideKeyBoard(IBinder windowtoken) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowtoken, 0);
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		
		// With no bundle, a default one is built with the current sort and an empty search text. A
		// supplied bundle is changed in place.
		if(bundle==null){
			bundle=new Bundle();
			bundle.putInt("sortFlag", sortBy);
			bundle.putString("searchtext", "");
		}
		
		// Only non-empty lists are passed to the query, so an empty list adds no key.
		if(addedMembers!=null && addedMembers.size()>0){
			bundle.putIntegerArrayList("added_profiles", addedMembers);
		}
		
		if(selectedMembers!=null && selectedMembers.size()>0){
			bundle.putIntegerArrayList("selected_profiles", selectedMembers);
		}
		return ProfileListsDAO.getAttendeesListCursor(getActivity(), bundle);
		
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		
		// The adapter is created lazily on the first result, so initAdapter needs stickyList to
		// exist by then.
		if(adapter==null){
			initAdapter();
		}
		
		// getColumnIndex returns -1 for a column the query does not return.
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
	 	// Reports the total so the hosting activity can show the count of rows loaded.
	 	if(getActivity()!=null && getActivity() instanceof AddUserGroupActivity){
			((AddUserGroupActivity)getActivity()).setAddedTotalCount(cursor.getCount());
		}
        // Done last so the group index and column positions are set before the list rebinds.
        adapter.changeCursor(cursor);
	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A null cursor makes getCount return 0, which shows the empty view.
		adapter.changeCursor(null);	
	}
	
	public void load(boolean restartLoader, Bundle bundle){
		try
		{
			// Each key is optional; a missing key keeps the current list or sort.
			if(bundle!=null && bundle.containsKey(AddUserGroupActivity.ADDED_MEMBERS)){
				addedMembers = bundle.getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
			}
			if(bundle!=null && bundle.containsKey(AddUserGroupActivity.SELECTED_MEMBERS)){
				selectedMembers = bundle.getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
			}
			if(bundle!=null && bundle.containsKey("sortFlag")){
				sortBy = bundle.getInt("sortFlag");
			}
			// restartLoader drops the old loader and uses the new bundle. initLoader reuses an
			// existing loader with its first bundle. forceLoad starts loading in both cases.
			if(restartLoader)
				getLoaderManager().restartLoader(LOADER_ID,bundle,this).forceLoad();
			else
				getLoaderManager().initLoader(LOADER_ID,bundle,this).forceLoad();
		}catch(Exception e){
			// Any exception here is printed and not rethrown.
			e.printStackTrace();
		}
	}
	
	 /**
		 * Updates the current fragment UI 
		 */
		public void updateFragment(){
			Loader<Cursor> cursorLoader;
			try{
				// If the loader was never created, getLoader returns null and the exception from
				// the next line is caught below.
				cursorLoader=getLoaderManager().getLoader(LOADER_ID);
				cursorLoader.onContentChanged();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
}
