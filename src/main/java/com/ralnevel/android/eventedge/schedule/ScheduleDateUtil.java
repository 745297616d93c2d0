/*
 * Holds shared SimpleDateFormat instances for database timestamps, times of day, display dates and
 * plain dates, all bound to one event time zone. init must run first: it stores the zone that
 * getTimeZone returns and sets it on every format. Before that, getTimeZone returns null and the
 * formats use the device's default zone. Each formatting method has a parsing twin with the same
 * pattern, so a string from getDBDate(Date) parses back with getDBDate(String).
 */
package com.ralnevel.android.eventedge.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * These shared SimpleDateFormat instances are not synchronized, so use them from one thread at a
 * time. The DB date is also parsed on background threads (reminders), so its methods are
 * synchronized.
 */
public class ScheduleDateUtil {

	public static TimeZone getTimeZone()
	{
		return timeZone;
	}


	private static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * "h:mma" gives an unpadded 12-hour time, for example 15:05 as "3:05PM" in an English locale.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mma");
	private static final SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("EEEE, MMMM dd");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat VIDEO_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM dd");
	private static final SimpleDateFormat MATERIAL_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM dd");
	private static final SimpleDateFormat SURVEY_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM dd");


	private static TimeZone timeZone;

	public static void init(TimeZone tz)
	{
		timeZone = tz;

		DB_DATE_FORMAT.setTimeZone(tz);
		TIME_FORMAT.setTimeZone(tz);
		DISPLAY_FORMAT.setTimeZone(tz);
		DATE_FORMAT.setTimeZone(tz);
		VIDEO_DATE_FORMAT.setTimeZone(tz);
		MATERIAL_DATE_FORMAT.setTimeZone(tz);
		SURVEY_DATE_FORMAT.setTimeZone(tz);
	}

	public static synchronized Date getDBDate(String date) throws ParseException
	{
		return DB_DATE_FORMAT.parse(date);
	}

	public static synchronized String getDBDate(Date date)
	{
		return DB_DATE_FORMAT.format(date);
	}

	public static String getTimeDateLowercase(Date date)
	{
		return TIME_FORMAT.format(date).toLowerCase();
	}

	public static String getTimeDate(Date date)
	{
		return TIME_FORMAT.format(date);
	}

	/**
	 * The pattern has no year, so a parsed date falls in 1970.
	 */
	public static Date getDisplayDate(String date) throws ParseException
	{
		return DISPLAY_FORMAT.parse(date);
	}

	public static String getDisplayDate(Date date)
	{
		return DISPLAY_FORMAT.format(date);
	}
	public static String getVideoDisplayDate(Date date) {

		return VIDEO_DATE_FORMAT.format(date);
	}
	public static String getMaterialDisplayDate(Date date) {

		return MATERIAL_DATE_FORMAT.format(date);
	}

	public static Date getSimpleDate(String date) throws ParseException
	{
		return DATE_FORMAT.parse(date);
	}

	public static String getSimpleDate(Date date)
	{
		return DATE_FORMAT.format(date);
	}
	
	public static String getSurveyDisplayDate(Date date){				
		return SURVEY_DATE_FORMAT.format(date);
	}

}
