package com.ralnevel.android.eventedge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevel.android.eventedge.world_food2017.R;

/**
 * Parent of the list screens: the list shows, when empty, the blank_view layout (an image over a
 * text) in place of ListFragment's plain text.
 */
public class BaseCustomListFragment extends ListFragment {

	private View emptyView;
	private TextView emptyText;
	private ImageView emptyImage;

	/** Show any message. */
	public static void showMessage(Context context, int message) {
		if (context != null)
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Show any message. */
	public static void showMessage(Context context, String message) {
		if (context != null)
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** The empty view, made and set on the list the first time it is needed. */
	private View getEmptyView() {
		if (emptyView == null) {
			ListView list = getListView();
			ViewGroup container = (ViewGroup) list.getParent();
			emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.blank_view, container, false);
			emptyText = (TextView) emptyView.findViewById(R.id.txt_err);
			emptyImage = (ImageView) emptyView.findViewById(R.id.img_blank);
			emptyView.setVisibility(View.GONE);
			container.addView(emptyView);
			list.setEmptyView(emptyView);
		}
		return emptyView;
	}

	@Override
	public void onDestroyView() {
		emptyView = null;
		emptyText = null;
		emptyImage = null;
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getEmptyView(); // subclasses look the empty view up on the list before setting its text
	}

	/** The text and image shown while the list is empty. */
	public void setEmptyViewToListFragment(String text, int drawable) {
		getEmptyView();
		emptyText.setText(text);
		emptyImage.setImageResource(drawable);
		emptyImage.setVisibility(View.VISIBLE);
	}

	public void setEmptyViewToListFragment(int text, int drawable) {
		setEmptyViewToListFragment(getString(text), drawable);
	}

	/** The text (and image, none when null) shown while the list is empty. */
	public void setEmptyText(CharSequence text, Drawable drawable) {
		getEmptyView();
		emptyText.setText(text);
		emptyImage.setImageDrawable(drawable);
		emptyImage.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
	}

	public void setEmptyTextColor(int color) {
		getEmptyView();
		emptyText.setTextColor(color);
	}
}
