package com.ralnevel.android.eventedge.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the database and server store them ("yyyy-MM-dd HH:mm:ss") and as screens show them.
 */
public class DateUtil {

    private static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Event start/end dates in the event list. */
    public static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    public static String getDBDate(Date date) {
        return new SimpleDateFormat(DB_FORMAT, Locale.US).format(date);
    }

    public static Date getDBDate(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("No date", 0);
        }
        return new SimpleDateFormat(DB_FORMAT, Locale.US).parse(date);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" followed by a time zone (an id such as "Europe/Berlin", an
     * offset such as "GMT+02:00" or a short name such as "EST"); without a known zone the
     * device's zone applies.
     */
    public static Date getFullDate(String date) throws ParseException {
        if (date == null || date.length() < DB_FORMAT.length()) {
            throw new ParseException("Unparseable date: " + date, 0);
        }
        String local = date.substring(0, DB_FORMAT.length());
        String zone = date.substring(DB_FORMAT.length()).trim();
        SimpleDateFormat format = new SimpleDateFormat(DB_FORMAT, Locale.US);
        if (zone.length() > 0) {
            TimeZone timeZone = TimeZone.getTimeZone(zone);
            if (!"GMT".equals(timeZone.getID()) || zone.startsWith("GMT") || zone.equals("UTC")) {
                format.setTimeZone(timeZone);
            } else {
                try {
                    return new SimpleDateFormat(DB_FORMAT + " z", Locale.US).parse(local + " " + zone);
                } catch (ParseException e) {
                    // an unknown zone name: the device's zone applies
                }
            }
        }
        return format.parse(local);
    }

    /**
     * The device zone's short name for the period now in effect, e.g. "CET" in winter and "CEST"
     * in summer: the zone that getFullDate falls back to when an event sets none.
     */
    public static String getDeviceZoneName() {
        TimeZone zone = TimeZone.getDefault();
        return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT);
    }

    /** e.g. "June 05, 2017". */
    public static String getDisplayDate(Date date) {
        return new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(date);
    }

    /** Date, a space, then time: e.g. "06/05/2017 3:40 PM". */
    public static String getMsgDisplayDate(Date date) {
        return new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US).format(date);
    }

    /** e.g. "3:40 PM, 05 Jun 2017". */
    public static String getMsgTimeString(Date date) {
        return new SimpleDateFormat("h:mm a, dd MMM yyyy", Locale.US).format(date);
    }

    /** Age of a feed post: "just now", "5m", "3h", "2d", then the date. */
    public static String getFeedTimeString(Date date) {
        return getAge(date, "MMM dd, yyyy");
    }

    /** Age of a tweet: "just now", "5m", "3h", "2d", then the day. */
    public static String getTWTimeString(Date date) {
        return getAge(date, "dd MMM");
    }

    /** e.g. "Mon, 05 Jun 2017". */
    public static String getRSSDisplayDate(Date date) {
        return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(date);
    }

    /** e.g. "Jun 05, 2017 at 3:40 PM". */
    public static String getGamifucationDate(Date date) {
        return new SimpleDateFormat("MMM dd, yyyy 'at' h:mm a", Locale.US).format(date);
    }

    private static String getAge(Date date, String olderFormat) {
        long seconds = (Calendar.getInstance().getTimeInMillis() - date.getTime()) / 1000;
        if (seconds < 60) {
            return "just now";
        } else if (seconds < 3600) {
            return (seconds / 60) + "m";
        } else if (seconds < 86400) {
            return (seconds / 3600) + "h";
        } else if (seconds < 7 * 86400) {
            return (seconds / 86400) + "d";
        }
        return new SimpleDateFormat(olderFormat, Locale.US).format(date);
    }
}
