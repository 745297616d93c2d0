/*
 * Turns a Date into a short display string relative to the day the formatter was built. It gives a
 * time for today, a localized yesterday word, " tomorrow ", or an MM/dd/yyyy date otherwise. The
 * four static formats are created by the first constructor and shared by all instances. "Today" is
 * captured in the constructor, so an instance kept past midnight still compares against the day it
 * was created.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;

import com.ralnevel.android.eventedge.world_food2017.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DisplayDateFormater {
	/**
	 * Static and filled lazily in the constructor, so getDisplayDate needs at least one instance
	 * to have been built first.
	 */
	private static SimpleDateFormat YEAR_DISPLAY_FORMAT = null;
	private static SimpleDateFormat TODAY_DISPLAY_FORMAT = null;
	private static SimpleDateFormat MONTH_DISPLAY_FORMAT = null;
	private static SimpleDateFormat THIS_WEEK_DISPLAY_FORMAT = null;

	private String yesterdayString;
	private String tommorrowString;
	private Calendar calendar;
	private int mCurrentYear;
	private int mCurrentMonth;
	private int mCurrentDay;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public DisplayDateFormater(Context context) {
		calendar = Calendar.getInstance();
		mCurrentYear = calendar.get(Calendar.YEAR);
		mCurrentMonth = calendar.get(Calendar.MONTH);
		mCurrentDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Padded with spaces so the word can sit inside a sentence.
		yesterdayString = " "
				+ context.getString(R.string.dateformatter_yesterday)
				+ " ";
		tommorrowString = " tomorrow ";
		if (MONTH_DISPLAY_FORMAT == null) {
			MONTH_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
		}
		if (YEAR_DISPLAY_FORMAT == null) {
			try {
				YEAR_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
			} catch (Exception e) {
				YEAR_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}
		if (TODAY_DISPLAY_FORMAT == null) {
			try {
				TODAY_DISPLAY_FORMAT = new SimpleDateFormat(" h:mm aa");
			} catch (Exception e) {
				TODAY_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}
		if (THIS_WEEK_DISPLAY_FORMAT == null) {
			try {
				THIS_WEEK_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
			} catch (Exception e) {
				THIS_WEEK_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}
	}

	/**
	 * Get date format of given value as per condition
	 * 
	 * @param date
	 * @return
	 */
	public String getDisplayDate(Date date) {
		// The shared calendar is overwritten on each call, while the current-day fields stay as
		// set by the constructor.
		calendar.setTime(date);
		String returnString = "";
		boolean isDateChecked = false;
		if (calendar.get(Calendar.YEAR) == mCurrentYear) {
			if (calendar.get(Calendar.MONTH) == mCurrentMonth) {
				// Built on the 15th, a date on the 15th gives " at " plus the time (the format has
				// its own leading space), the 14th gives yesterday, the 16th gives tomorrow, and
				// the 12th or the 20th give the week format. The 8th fails 8 >= 9 and falls
				// through to the month format.
				if (calendar.get(Calendar.DAY_OF_MONTH) == mCurrentDay) {
					returnString = " at "
							+ TODAY_DISPLAY_FORMAT.format(date);
					isDateChecked = true;
				} else if (calendar.get(Calendar.DAY_OF_MONTH) == mCurrentDay - 1) {
					returnString = yesterdayString;
					isDateChecked = true;
				} else if (calendar.get(Calendar.DAY_OF_MONTH) == mCurrentDay + 1) {
					returnString = tommorrowString;
					isDateChecked = true;
				} else {
					if (calendar.get(Calendar.DAY_OF_MONTH) >= mCurrentDay - 6) {
						returnString = THIS_WEEK_DISPLAY_FORMAT.format(date);
						isDateChecked = true;

					}
				}
			}
		} else {
			// Any other year uses the year format.
			returnString = YEAR_DISPLAY_FORMAT.format(date);
			isDateChecked = true;
		}
		// Reached for the same year in a different month, or a day more than six days earlier; the
		// last day of the previous month therefore never reads as yesterday.
		if (!isDateChecked) {
			returnString = MONTH_DISPLAY_FORMAT.format(date);
		}
		return returnString;
	}
}
