/*
 * Shows the contact list screen: init inflates a search bar with a sort button above a
 * ContactsListFragment added to the content area, and the listeners feed that fragment. Every text
 * change while the box is focused, and every sort choice from the popup, calls load(true, data)
 * with a Bundle holding "sortFlag" (the current sortMode) and "searchtext" (the box text). A touch
 * on the box's drawable clears the text and closes the keyboard. The static instance points at the
 * live screen between init and onDestroy.
 */
package com.ralnevel.android.eventedge.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.profiles.ContactsListFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.DrawableClickListener;
import com.ralnevel.android.ui.SortingPopup;

public class ConnectedChatListActivity extends BaseActivity {

	private View view;
	private EditText searchbox;
	private ContactsListFragment chatListfragment;
	private SortingPopup categoryPopupWindow;
	/**
	 * Set in init() to the live screen. Cleared in onDestroy().
	 */
	public static ConnectedChatListActivity instance = null;
	private boolean isCrossVisible;
	private CustomImageButton btnSortBy;

	public int sortMode = 1;
	public CustomSearchView searchLayout;
	private LinearLayout contentLayout;
	private DrawableClickListener clickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setListeners, which reads searchbox, btnSortBy and chatListfragment that
		// init assigns.
		init();
		setListeners();
		initCategoryPopUpWindow();

	}

	void init() {
		setBackButton();
		startFlipping();
		setModuleName(getString(R.string.tab_my_contact));
		instance = this;
		// create top search view
		LayoutInflater inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.connected_chat_list, getMiddleContent());
		searchLayout = (CustomSearchView) view
				.findViewById(R.id.search_with_spinner);
		btnSortBy = (CustomImageButton) searchLayout.findViewById(R.id.btn_sort);
		searchbox = (EditText) searchLayout.findViewById(R.id.et_search);
		// The hint uses the module name for feature 28, the same feature id handed to the fragment
		// below.
		searchbox.setHint(this.getString(R.string.search_hint,
				CommonsDAO.getModuleNameByFeature(28)));
		contentLayout = (LinearLayout) view.findViewById(R.id.content);
		contentLayout.setBackgroundColor(Color.WHITE);
		// create list fragement
		chatListfragment = ContactsListFragment.newInstance(true, 28);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content, chatListfragment);
		ft.commit();
	}

	public void showSearchBar(boolean isVisible) {
		if (isVisible) {
			searchbox.setVisibility(View.VISIBLE);
		} else {
			searchbox.setVisibility(View.GONE);
		}
	}

	void setListeners() {

		// setText("") runs while focus is unchanged, so if the box was focused the watcher reloads
		// the list with empty search text; focus is then dropped to hide the keyboard and touch
		// focus restored so the box can be tapped again.
		clickListener = new DrawableClickListener(searchbox) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                searchbox.setText("");
                searchbox.setFocusable(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchbox.getWindowToken(), 0);
                searchbox.setFocusableInTouchMode(true);
                return true;
            }
        };

		searchbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchbox.setHint("");
				}

			}
		});

		TextWatcher watcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Text set while the box lacks focus does not reload the list.
				if (searchbox.isFocused()) {

					// The clear listener is attached once per run of non-empty text;
					// isCrossVisible stops repeat calls on every keystroke.
					if ((s.length() > 0) && !isCrossVisible) {
						searchbox.setOnTouchListener(clickListener);
						isCrossVisible = true;
					}

					// Resetting the flag lets the next non-empty text attach the listener again;
					// the listener itself stays on the box.
					if (s.length() == 0) {
						if (isCrossVisible) {
							isCrossVisible = false;
						}

					}
					Bundle data = new Bundle();
					data.putInt("sortFlag", sortMode);
					data.putString("searchtext", s.toString());
					if (chatListfragment != null)
						chatListfragment.load(true, data);
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};

		searchbox.addTextChangedListener(watcher);

		btnSortBy.setOnClickListener(btnSortClickListener);
	}

	private View.OnClickListener btnSortClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			categoryPopupWindow.showPopup(btnSortBy,
					sortMode);
		}
	};

	private void initCategoryPopUpWindow() {
		String[] arr = getResources().getStringArray(R.array.attendee_sortby);
		categoryPopupWindow = new SortingPopup(
				ConnectedChatListActivity.this, arr);
		categoryPopupWindow.getSortingListview().setOnItemClickListener(
				sortingPopupItemclick);

	}

	private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			categoryPopupWindow.hidePopup();
			// The clicked row index becomes the sort mode, so it follows the order of the
			// attendee_sortby array; the default 1 means the second entry.
			sortMode = position;

			Bundle data = new Bundle();
			data.putInt("sortFlag", sortMode);
			data.putString("searchtext",
					searchbox.getText().toString());
			if (chatListfragment != null)
				chatListfragment.load(true, data);

		}
	};

	@Override
	public void onLeftActionButton1Click() {
		setBackButtonVisibility(false);
		// Hides the back button before popping so the bar matches the previous fragment state.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onRightActionButton1Click() {
	}

	public void doFinish() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the static only when it still points here, so a newer screen that ran init
		// meanwhile keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	public void onLeftActionButton2Click() {

	}
}
