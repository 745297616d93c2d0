package com.ralnevel.android.eventedge.photostream;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages of the photo stream detail screen: one PhotoStreamImageFragment per photo of the array
 * (its "image" name). The caption is shown by the detail screen itself, not by the page.
 */
public class PhotoStreamPagerAdapter extends FragmentStatePagerAdapter {

	private final JSONArray photos;
	private int count;
	/** Pages currently alive, by position, so the shown page's fragment can be reached. */
	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

	public PhotoStreamPagerAdapter(FragmentManager fm, JSONArray photos) {
		super(fm);
		this.photos = photos;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
		JSONObject photo = photos.optJSONObject(position);
		return PhotoStreamImageFragment.newInstance(photo == null ? null : photo.optString("image"));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * The page fragment at this position, or null when that page is not alive.
	 */
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}
}
