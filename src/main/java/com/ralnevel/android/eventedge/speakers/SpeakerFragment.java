/*
 * Shows a search box and a sort button above a child speaker list, and turns typing and sort
 * choices into reloads of that list. Once the activity exists, the views are looked up, their
 * listeners are attached, the child SpeakerListFragment is added under its tag if it is not
 * already there, and the sort popup is built; the sort button's click handler is set in onResume.
 * Each focused text change or popup choice packs "searchtext" and "sortFlag" into a Bundle and
 * calls the child's load(true, ...). SORTING_POSITION carries the last sort choice so that later
 * typing keeps it.
 */
package com.ralnevel.android.eventedge.speakers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.DrawableClickListener;
import com.ralnevel.android.ui.SortingPopup;

public class SpeakerFragment extends BaseFragment {
	public static final String TAG = SpeakerFragment.class.getSimpleName();
	/**
	 * Current sort index, starting at 1. The popup updates it, every reload sends it, and it is
	 * handed to the popup each time the popup opens.
	 */
	private int SORTING_POSITION = 1;
	private SpeakerActivity activity;
	/**
	 * Tracks whether the clear icon is showing, so the drawables are swapped only when the text
	 * goes from empty to non-empty or back.
	 */
	private boolean isCrossVisible;
	private SortingPopup categoryPopupWindow;
	private EditText searchbox;
	private ImageButton spinner;
	private DrawableClickListener clickListener;
	private View view;
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Changes made while the box lacks focus are ignored entirely: they neither toggle the
			// icon nor reload the list.
			if (!searchbox.isFocused()) {
				return;
			}
			if (s.length() > 0 && !isCrossVisible) {
				searchbox.setCompoundDrawablesWithIntrinsicBounds(
						EventEdgeApplication.search_icon, null,
						EventEdgeApplication.cancel_icon, null);
				// From here on, touches on the trailing icon reach clickListener, which empties
				// the box.
				searchbox.setOnTouchListener(clickListener);
				isCrossVisible = true;
			}
			if (s.length()==0 && isCrossVisible) {
				searchbox.setCompoundDrawablesWithIntrinsicBounds(
						EventEdgeApplication.search_icon, null, null, null);
				isCrossVisible = false;
			}
			// Every focused edit reloads with the full current text. For example, typing "ab"
			// gives two reloads, one for "a" and one for "ab".
			reLoadSpeakerListFragment(searchbox.getText().toString(),
					SORTING_POSITION);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.speakerlist, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findAllViews();
		// findAllViews must run first, because this call and initCategoryPopUpWindow use searchbox
		// and spinner.
		setListenres();
		addListFragment();
		initCategoryPopUpWindow();
	}

	private void addListFragment() {
		Fragment fragment = getChildFragmentManager().findFragmentByTag(
				SpeakerListFragment.TAG);
		// Looking the child up by tag first keeps a second list from being added when the child
		// manager has already restored one.
		if (fragment == null) {
			getChildFragmentManager().beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.add(R.id.content, new SpeakerListFragment(), SpeakerListFragment.TAG)
					.addToBackStack(null).commit();
		}
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// Casting here throws ClassCastException if the host is any other activity type.
		activity = (SpeakerActivity) act;
	}

	@Override
	public void onResume() {
		super.onResume();
		spinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anchors the popup to the sort button and passes it the current sort index.
				categoryPopupWindow.showPopup(spinner, SORTING_POSITION);
			}
		});

	}

	private void findAllViews() {
		view = getView();
		searchbox = (EditText) view.findViewById(R.id.et_search);
		// 4 is the speakers feature
		searchbox.setHint(getString(R.string.search_hint,CommonsDAO.getModuleNameByFeature(4)));
		// Tapping the clear icon resets the drawable and empties the text. It then hides the
		// keyboard and drops focus by turning focusability off and touch-mode focusability back
		// on, so a later tap can focus the box again. Returning true consumes the touch.
		clickListener = new DrawableClickListener(searchbox) {
			public boolean onDrawableTouch(final MotionEvent event) {
				searchbox.setCompoundDrawablesWithIntrinsicBounds(
						EventEdgeApplication.search_icon, null, null, null);
				searchbox.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchbox.getWindowToken(), 0);
				searchbox.setFocusable(false);
				searchbox.setFocusableInTouchMode(true);
				return true;
			}
		};

		spinner = (ImageButton) view.findViewById(R.id.btn_sort);
	}

	private void setListenres() {
		searchbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The hint is cleared the first time the box gains focus and is not restored
					// here.
					searchbox.setHint("");
				}
			}
		});
		searchbox.addTextChangedListener(watcher);
		searchbox.setCompoundDrawablesWithIntrinsicBounds(
				EventEdgeApplication.search_icon, null, null, null);
	}

	/**
	 * These bundle keys must match the ones that SpeakerListFragment.load and onCreateLoader read.
	 * The child is found by the same tag that addListFragment used.
	 */
	private void reLoadSpeakerListFragment(String searchText, int flag) {
		Bundle bundle=new Bundle();
		bundle.putString("searchtext",searchText);
		bundle.putInt("sortFlag",flag);
		SpeakerListFragment speakerListFragment=(SpeakerListFragment)getChildFragmentManager().findFragmentByTag(SpeakerListFragment.TAG);
		speakerListFragment.load(true,bundle);
	}

	private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			categoryPopupWindow.hidePopup();
			// The choice is stored before the reload, so later typing reuses this sort.
			SORTING_POSITION = position;
			reLoadSpeakerListFragment(searchbox.getText().toString(), position);
		}
	};

	private void initCategoryPopUpWindow() {
		// A row's position in this array is the sort index that is sent as "sortFlag".
		String[] arr = getResources().getStringArray(R.array.speakers_sortby);
		categoryPopupWindow = new SortingPopup(getActivity(), arr);
		categoryPopupWindow.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
	}
}
