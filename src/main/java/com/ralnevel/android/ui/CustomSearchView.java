/*
 * Makes a search bar from a text field, a clear icon and a sort button that opens a SortingPopup.
 * With incremental search on, each text change updates the clear icon and calls onSearch with the
 * current sort position. The keyboard search action hides the keyboard and calls onSearch whether
 * incremental search is on or not. Picking a sort entry stores its index in sortingPosition and
 * reports it through onSort. The listener is optional, and each callback is checked for null.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.world_food2017.R;

public class CustomSearchView extends FrameLayout {
	private EditText editText;
	private View view;
	private ImageView imgCancel;
	/**
	 * Starts at 0. It changes when the popup reports a pick or when setSortingPosition is called.
	 * It is passed to onSearch and to showPopup.
	 */
	private int sortingPosition;
	private Context context;
	private SearchViewListener listener;
	private String hint;
	private CustomImageButton btnSort;
	private String[] arr;

	private boolean incrementalSearch = true;
	private SortingPopup popup;

	/**
	 * The item is handled only when a popup exists: the popup is hidden and the position stored
	 * before onSort runs.
	 */
	private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (popup != null) {
				popup.hidePopup();
				sortingPosition = position;
				if (listener != null) {
					listener.onSort(parent, view, position, id);
				}
			}
		}
	};
	/**
	 * Clearing the text triggers the watcher, so with incremental search on, onSearch runs with
	 * empty text before onSeachClear.
	 */
	private OnClickListener onCancelSearchClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			editText.setText("");
			if (listener != null) {
				listener.onSeachClear();
			}
		}
	};
	/**
	 * Does nothing until setSortArray has built a popup.
	 */
	private OnClickListener onSortClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (popup != null) {
				popup.showPopup(btnSort, sortingPosition);
			}

		}
	};

	public CustomSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomSearchView);

		// hint is read before init, which applies it. The other constructors leave it null, so the
		// layout's own hint stays.
		hint = a.getString(R.styleable.CustomSearchView_searchHint);

		a.recycle();
		init();

	}

	public CustomSearchView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		view = LayoutInflater.from(context).inflate(R.layout.search_bar_common,
				this, true);
		editText = (EditText) view.findViewById(R.id.et_search);
		imgCancel = (ImageView) view.findViewById(R.id.btnCancelSearch);
		btnSort = (CustomImageButton) view.findViewById(R.id.btn_sort);
		setSearchHint(hint);
		// Field initialisers run before the constructor body, so watcher already exists here even
		// though it is declared further down.
		editText.addTextChangedListener(watcher);
		imgCancel.setOnClickListener(onCancelSearchClick);
		btnSort.setOnClickListener(onSortClickListener);
		// The clear icon stays hidden until the field has text.
		imgCancel.setVisibility(View.GONE);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Other actions return false, so the editor's default handling goes on.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					try {

						// A failure while hiding the keyboard is printed, and the search still
						// fires.
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								editText.getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (listener != null) {
						listener.onSearch(editText.getText().toString(),
								sortingPosition);
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The icon shows only while the text is non-empty.
			if (s.length() > 0) {
				imgCancel.setVisibility(View.VISIBLE);
			} else {
				imgCancel.setVisibility(View.GONE);
			}

			if (listener != null) {
				if (incrementalSearch) {
					// This also fires for edits made by setText and clearSearch, not only typing.
					listener.onSearch(s, sortingPosition);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void setSortArray(String[] arr) {
		// A null or empty array hides the button but keeps any earlier array and popup.
		if (arr != null && arr.length != 0) {
			setSortEnable(true);
			this.arr = arr;
			// Each call with a non-empty array builds a new popup in place of the old one.
			initCategoryPopUpWindow();
		} else {
			setSortEnable(false);
		}
	}

	/**
	 * Takes the resource id of a string array.
	 */
	public void setSortArray(int arr) {
		setSortArray(context.getResources().getStringArray(arr));
	}

	private void initCategoryPopUpWindow() {
		if (arr != null) {
			popup = new SortingPopup(context, arr);
			popup.getSortingListview().setOnItemClickListener(
					sortingPopupItemclick);
		}
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setText(String text) {
		editText.setText(text);
		// Moves the cursor to the end of the new text. The watcher has already fired from setText.
		editText.setSelection(editText.getText().toString().length());
	}

	/**
	 * Get the the edittext used for search.
	 */
	public EditText getSearchBox() {
		return editText;
	}

	/**
	 * Unlike setSearchHint, this also applies a null or empty hint.
	 */
	public void setHint(String hint) {
		this.hint = hint;
		editText.setHint(hint);
	}

	public int getSortingPosition() {
		return sortingPosition;
	}

	public void setSortingPosition(int position) {
		// Changing the position here does not notify the listener or rerun the search.
		sortingPosition = position;
	}

	/**
	 * Get the sort button.
	 */
	public CustomImageButton getSortingButton() {
		return btnSort;
	}

	public void setSortEnable(boolean enabled) {
		if (enabled) {
			btnSort.setVisibility(View.VISIBLE);
		} else {
			btnSort.setVisibility(View.GONE);
		}
	}

	public interface SearchViewListener {
		public void onSearch(CharSequence text, int sortingPoition);

		public void onSort(AdapterView<?> parent, View view, int position,
				long id);

		public void onSeachClear();
	}

	public void setSearchHint(String hint) {
		if (!TextUtils.isEmpty(hint)) {
			editText.setHint(hint);
		}
	}

	public void setSearchHint(int hintId) {
		setSearchHint(context.getString(hintId));
	}

	public void setSearchListener(SearchViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Fires the watcher in the same way the clear icon does, but does not call onSeachClear.
	 */
	public void clearSearch() {
		if (editText != null) {
			editText.setText("");
		}
	}

	public void setIncrementalSearch(boolean incremantal) {
		this.incrementalSearch = incremantal;
	}

}
