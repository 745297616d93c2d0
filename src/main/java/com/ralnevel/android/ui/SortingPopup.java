/*
 * Shows a drop-down popup listing text options, with a marker on the selected row and, optionally,
 * a colour swatch per row keyed by category ID. init builds the window and list view once. The
 * adapter is created on the first show from the current list, and setList later swaps data into
 * it. SORTING_POSITION is read by the adapter, so each show call sets it before the list redraws.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SortingPopup {

	private Context context;

	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private ListView categoryPopupList;
	private ArrayList<String> list;
	private ItemAdapter adapter;
	/**
	 * Index of the marked row, replaced on every show call; showPopup(anchor) reuses the last
	 * value, which starts at 0.
	 */
	private int SORTING_POSITION;

	private boolean showCategoryColor = false;
	private HashMap<String, Integer> categoryColors = null;
	private ArrayList<String> categoryIDList = null;


	public SortingPopup(Context context, ArrayList<String> list) {
		this.context = context;
		this.list = list;
		init();
	}

	/**
	 * A null array leaves list null; setList must then supply one before the first show, because
	 * getCount calls list.size().
	 */
	public SortingPopup(Context context, String[] list) {
		this.context = context;
		if(list != null) {
			this.list = new ArrayList<String>(Arrays.asList(list));
		}
		init();
	}

	/**
	 * The array is copied into a new list. Before the first show there is no adapter yet, and that
	 * show picks up this.list instead.
	 */
	public void setList(String[] list) {
		this.list = new ArrayList<String>(Arrays.asList(list));
		if(adapter != null) {
			adapter.list = this.list;
			adapter.notifyDataSetChanged();
		}
	}

	public void setList(ArrayList<String> list) {
		this.list = list;
		if(adapter != null) {
			adapter.list = this.list;
			adapter.notifyDataSetChanged();
		}
	}

	private void init() {
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.sorting_popup, null);
		// The final true makes the popup focusable, so it takes key events such as back.
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(ContextCompat.
				getDrawable(context, R.drawable.cg_popup_holo_light));

		categoryPopupList = (ListView) view.findViewById(R.id.categoryList);
		categoryPopupList.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		// Width is half the screen height; setWidth can replace it later.
		popupWindow.setWidth(DeviceUtil.getScreenHeight(context) / 2);
		// If we dont set background drawable,then popup window will not be
		// closed,when clicked outside
		popupWindow.setContentView(view);
	}

	public void showPopup(View anchor) {
		showSortingPopup(anchor, SORTING_POSITION);
	}

	public void showPopup(View anchor, int sorting_position) {
		showSortingPopup(anchor, sorting_position);
	}

	public void showPopup(View anchor, int xOff, int yOff, int sorting_position) {
		SORTING_POSITION = sorting_position;

		// The adapter is created once, on first show; setList hands it any later list.
		if (adapter == null) {
			adapter = new ItemAdapter(list);
			categoryPopupList.setAdapter(adapter);
		}

		if (categoryPopupList != null) {
			// setSelection scrolls the list so the marked row is in view when the popup opens.
			categoryPopupList.setSelection(sorting_position);
		}

		adapter.notifyDataSetChanged();
		// The popup sits 2 px below the requested offset, e.g. yOff 10 places it at 12.
		popupWindow.showAsDropDown(anchor, xOff, yOff + 2);
	}

	public void setWidth(int width) {
		popupWindow.setWidth(width);
	}

	private void showSortingPopup(View anchor, int sorting_position) {
		SORTING_POSITION = sorting_position;

		if (adapter == null) {
			adapter = new ItemAdapter(list);
			categoryPopupList.setAdapter(adapter);
		}

		if (categoryPopupList != null) {
			categoryPopupList.setSelection(sorting_position);
		}

		adapter.notifyDataSetChanged();
		popupWindow.showAsDropDown(anchor, 0, 2);
	}
	public  void hidePopup() {
		popupWindow.dismiss();
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public ListView getSortingListview(){
		return categoryPopupList;
	}	

	private class ItemAdapter extends BaseAdapter {
		ArrayList<String> list;

		public ItemAdapter(ArrayList<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.sorting_popup_listitem, null);
				holder.txtCategoryName = (TextView) convertView.findViewById(R.id.txtCategoryName);
				holder.viewSelected = convertView.findViewById(R.id.imageSelected);
				// The swatch view is only looked up for rows inflated after setShowCategoryColor,
				// so that call has to come before rows are first drawn.
				if(showCategoryColor){
					holder.categoryColor = convertView.findViewById(R.id.cateogryColor);
					holder.categoryColor.setVisibility(View.VISIBLE);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtCategoryName.setText(list.get(position));
			if(showCategoryColor){
				// Set category Color for category
				int color = Color.LTGRAY;
				// categoryIDList must line up with list by position and be at least as long. IDs
				// that are null or absent from the map draw light gray.
				String id = categoryIDList.get(position);
				if (id != null && categoryColors.containsKey(id)) {
					color = categoryColors.get(id);
				}
				holder.categoryColor.setBackgroundColor(color);
			}
			// Both branches set visibility because rows are recycled; a reused row would otherwise
			// keep an old marker.
			if (position == SORTING_POSITION) {
				holder.viewSelected.setVisibility(View.VISIBLE);
			} else {
				holder.viewSelected.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView txtCategoryName;
			View viewSelected, categoryColor;
		}
	}

	/**
	 * Turns the swatches on with no way to switch them back off in this class.
	 */
	public void setShowCategoryColor(ArrayList<String> categoryIDList, HashMap<String, Integer> categoryColors) { 
		this.showCategoryColor = true;
		this.categoryIDList = categoryIDList;
		this.categoryColors = categoryColors;
	}



}
