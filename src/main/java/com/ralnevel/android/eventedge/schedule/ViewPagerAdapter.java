/*
 * Builds one ViewPagerListFragment per entry in the activity's sorting list, each created with its
 * position, the my-schedule flag and the sort mode. setValues must run before the pager asks for a
 * count, pages or titles, because scheduleActivity is null until then.
 */
package com.ralnevel.android.eventedge.schedule;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.ViewGroup;


public class ViewPagerAdapter extends FragmentStatePagerAdapter {

  private ScheduleActivity scheduleActivity;
  private int fragmentCount;
  private int sortMode;
  private boolean isInMySc;

  public ViewPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  public void setValues(ScheduleActivity scheduleActivity, boolean isInMySc, int sortMode) {
    this.scheduleActivity = scheduleActivity;
    this.sortMode = sortMode;
    fragmentCount = scheduleActivity.getSortingList().size();
    // An empty sorting list still yields one page, except in BY_HAPPENING_NOW mode, where the
    // count stays 0.
    if (sortMode != ScheduleActivity.BY_HAPPENING_NOW && fragmentCount == 0) {
      fragmentCount = 1;
    }
    this.isInMySc = isInMySc;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    return fragment;
  }



  @Override
  public int getCount() {
    return fragmentCount;
  }

  public void setCount(int count) {
    fragmentCount = count;
  }

  @Override
  public Fragment getItem(int position) {
    return ViewPagerListFragment.newInstance(position, isInMySc, sortMode);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    String label = null;
    try {
      // The title is the entry's "value", cut to 30 characters plus "..."; an empty value gives
      // "", and any exception leaves null.
      label = scheduleActivity.getSortingList().get(position).get("value");
      if (!TextUtils.isEmpty(label)) {
        if (label.length() > 30) {
          label = label.substring(0, 30) + "...";
        }
      } else {
        label = "";
      }
    } catch (Exception e) {
    }
    return label;
  }

}
