/*
 * Reads the current event's about sections and sponsors from the local SQLite database, always
 * filtering by EventEdgeApplication.EVENT_ID and mapping each row to a value object. getList
 * returns the database sections followed by up to four built-in entries, each marked by a negative
 * section ID and added depending on a resource flag, event settings and whether coach-mark images
 * exist. getAbout loads a single section, getSponsorsList loads the sponsors of one feature, and
 * loadSponsorsListForTopBar fills the shared BaseActivity.sponsorsList with top-bar logo values.
 * Each method closes its cursor in finally but passes null for the database, so the shared
 * instance stays open.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.coachmark.CoachMarkDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class AboutSponsorsDAO {

    /**
     * Column order matches the positional SponsorVO constructor arguments read by index 0 to 6;
     * bound parameters are the event ID, then the feature ID, and only active rows in
     * sponsor_section 1 are returned, sorted by sponsor_order.
     */
    public static String GET_SPONSORS = "SELECT sponsor_id, sponsor_name, sponsor_description, sponsor_logo, sponsor_phone, " +
            "sponsor_email, sponsor_link FROM event_sponsors WHERE fk_event_id=? AND fk_feature_id = ? AND sponsor_section=1 AND  status = 'A'  ORDER BY sponsor_order";

    /**
     * The LEFT JOIN keeps sections that have no icon, with icon_image then read as null; columns 0
     * to 4 are read by index in getList and getAbout.
     */
    public static String GET_ABOUT_LIST = "SELECT about_section_id as _id,icon_image,about_title, description, fk_about_type_id " +
            "FROM event_about_sections LEFT JOIN event_about_icons " +
            "ON fk_about_icon_id = about_icon_id " +
            "WHERE event_about_sections.fk_event_id=? AND event_about_sections.status = 'A' ORDER BY sort_order";

    /**
     * Same projection and join as GET_ABOUT_LIST, narrowed to one about_section_id, so both
     * readers map columns identically.
     */
    public static String GET_ABOUT = "SELECT about_section_id as _id,icon_image,about_title, description, fk_about_type_id " +
            "FROM event_about_sections LEFT JOIN event_about_icons " +
            "ON fk_about_icon_id = about_icon_id " +
            "WHERE event_about_sections.fk_event_id=? AND event_about_sections.status = 'A' AND about_section_id=? ";

    /**
     * Unlike GET_SPONSORS there is no feature filter; any active sponsor of the event flagged
     * top_bar=1 is selected.
     */
    public static String GET_SPONSORS_FOR_TOP = "SELECT sponsor_logo FROM event_sponsors WHERE fk_event_id=? AND top_bar=1 AND  status = 'A' ORDER BY sponsor_order";

    /**
     * Section IDs given to the entries getList appends itself rather than reads from
     * event_about_sections.
     */
    public static final int SECTION_SPONSOR = -1;
    public static final int SECTION_HELP = -2;
    public static final int SECTION_ABOUT_EE = -3;
    public static final int SECTION_ABOUT_COACHMARK = -4;

    /**
     * Returns null, not an empty list, when no rows match or the query throws, so callers must
     * check for null; featureID is bound as a string (3 becomes "3") and also stored in every
     * SponsorVO.
     */
    public static ArrayList<SponsorVO> getSponsorsList(int featureID) {
        SQLiteDatabase db;
        Cursor cursor = null;
        ArrayList<SponsorVO> sponsorList = null;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_SPONSORS, new String[]{EventEdgeApplication.EVENT_ID, featureID + ""});
            if (cursor.moveToFirst()) {
                sponsorList = new ArrayList<>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    sponsorList.add(new SponsorVO(cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            featureID));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return sponsorList;
    }

    /**
     * Never returns null: database rows come first in sort_order, then sponsors, help, about and
     * guide entries in that order. The capacity is a hint only, e.g. 5 rows with sponsorInAbout
     * true reserves 8 slots and the list grows if all four extras are added.
     */
    public static ArrayList<AboutVO> getList(Context context) {
        SQLiteDatabase db;
        Cursor cursor = null;
        ArrayList<AboutVO> list = null;
        // Read before the query so the flag is available even when the database read fails.
        boolean sponsorInAbout = context.getResources().getBoolean(R.bool.sponsor_in_about);
        try {
            db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ABOUT_LIST, new String[]{EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                list = new ArrayList<>((sponsorInAbout ? 3 : 2) + cursor.getCount());
                cursor.moveToFirst();
                do {
                    AboutVO vo = new AboutVO();
                    vo.setAbout_section_id(cursor.getInt(0));
                    vo.setImage_url(cursor.getString(1));
                    vo.setAbout_title(cursor.getString(2));
                    vo.setDescription(cursor.getString(3));
                    vo.setAbout_type_id(cursor.getInt(4));
                    list.add(vo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        // Reached when the query failed or matched no rows; the list then holds only the built-in
        // entries.
        if (list == null) {
            list = new ArrayList<>(4);
        }

        if (sponsorInAbout) {
            // The title is the module name for feature 3, the same feature ID
            // SponsorDetailActivity uses for its heading.
            AboutVO aboutSponsors = new AboutVO(SECTION_SPONSOR, CommonsDAO.getModuleNameByFeature(3), R.drawable.icon_sponsors_gray, null);
            list.add(aboutSponsors);
        }

        if (EventSettings.getBoolean("showHelp", EventEdgeApplication.EVENT_ID)) {
            AboutVO aboutHelp = new AboutVO(SECTION_HELP, context.getString(R.string.about_help_title), R.drawable.help, null);
            list.add(aboutHelp);
        }

        if (EventSettings.getBoolean("showAboutEE", EventEdgeApplication.EVENT_ID)) {
            AboutVO aboutEE = new AboutVO(SECTION_ABOUT_EE, context.getString(R.string.about_event_edge), R.drawable.generalinfo, null);
            list.add(aboutEE);
        }

        //default coach mark images, if not exists then avoid showing the About Guide menu
        if (CoachMarkDAO.hasCoachMarkImages()) {
            AboutVO aboutGuide = new AboutVO(SECTION_ABOUT_COACHMARK, context.getString(R.string.about_guide), R.drawable.appguideicon, null);
            list.add(aboutGuide);
        }
        return list;
    }

    /**
     * Gets the selected about section from the database
     *
     * @param about_section_id About section ID
     * @return AboutVO
     */
    public static AboutVO getAbout(String about_section_id) {
        SQLiteDatabase db;
        Cursor cursor = null;
        AboutVO vo = null;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            // The ID is bound as a string parameter; vo stays null when no active section of this
            // event has that ID or the query throws.
            cursor = db.rawQuery(GET_ABOUT, new String[]{EventEdgeApplication.EVENT_ID, about_section_id});
            if (cursor.moveToFirst()) {
                vo = new AboutVO();
                vo.setAbout_section_id(cursor.getInt(0));
                vo.setImage_url(cursor.getString(1));
                vo.setAbout_title(cursor.getString(2));
                vo.setDescription(cursor.getString(3));
                vo.setAbout_type_id(cursor.getInt(4));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return vo;
    }

    /**
     * Loads the logos of the sponsors shown in the top bar into BaseActivity.sponsorsList
     */
    public static void loadSponsorsListForTopBar() {
        SQLiteDatabase db;
        Cursor cursor = null;
        // Local alias of the shared static list, so an existing instance is refilled in place and
        // anything holding that reference sees the new values.
        ArrayList<String> sponsorsList = BaseActivity.sponsorsList;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_SPONSORS_FOR_TOP, new String[]{EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                if (sponsorsList == null) {
                    sponsorsList = new ArrayList<>(cursor.getCount());
                } else {
                    sponsorsList.clear();
                }
                cursor.moveToFirst();
                do {
                    sponsorsList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            } else {
                // With no matching rows the old logos are removed, so a previous load does not
                // linger.
                if (sponsorsList != null) {
                    sponsorsList.clear();
                }
            }
        } catch (Exception e) {
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        // Guarantees BaseActivity.sponsorsList is non-null after this call, even when the list was
        // null and the query threw before one was created.
        if (sponsorsList == null) {
            sponsorsList = new ArrayList<>(1);
        }
        BaseActivity.sponsorsList = sponsorsList;
    }
}
