/*
 * Builds the SQL for an event-wide text search and passes it, with bound arguments, to a cursor
 * loader. Every one of the seven query strings projects _id, header, moduleid, subtitle,
 * description, image and main_feature_id. Most of them search auxiliary or contact data through
 * LEFT JOINs. getSearchCursor adds a query only when its feature is enabled and keeps a parallel
 * list of argument arrays. The two lists must stay in the same order, and each array must match
 * its query's placeholders position by position.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Context;
import android.os.Bundle;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class UniversalSearchDAO {
    /**
     * Matches on the moduleid alias, so the enclosing SELECT must define moduleid; only features
     * with an active home-page entry pass, and hp.sort_order becomes available for ordering. Adds
     * no placeholder.
     */
    private static final String JOIN_EVENT_HOME_PAGE = "JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status = 'A' ";

    /**
     * Exposes active small auxiliary values as esad.value for searching. It adds exactly one
     * placeholder, the event id, at the point where it is spliced in. Being LEFT JOINs, records
     * without auxiliary data still appear.
     */
    private static final String JOIN_SMALL_AUX = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id = moduleid AND esa.fk_event_id=? AND esa.status = 'A' "
            + "LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";

    /**
     * Same shape as the small auxiliary join but for large fields through elad.value; it also adds
     * one event-id placeholder.
     */
    private static final String JOIN_LARGE_AUX = " LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id = moduleid AND ela.fk_event_id=? AND ela.status = 'A' "
            + "LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ";

    /**
     * Attaches an active app_user row for the agenda item under feature 1; the agenda WHERE clause
     * lets private items through only when such a row has a connection_id. No placeholder.
     */
    public static final String JOIN_AGENDA_APP_USER = " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ";

    /**
     * Eight placeholders in order: header text, small-aux event id, large-aux event id, agenda
     * event id, then four search patterns. The CASE blanks inactive locations, and a missing
     * location gives '' too, because NULL<>'I' is not true.
     */
    public static String AGENDA = "SELECT DISTINCT agenda_id AS _id, ? AS header, 1 AS moduleId, agenda_title, 'DUMMY' AS subtitle, CASE WHEN event_locations.status<>'I' THEN location_name else '' END AS description, null AS image, null AS is_connected , start_time, end_time,  1 AS main_feature_id FROM event_agendas LEFT JOIN event_agenda_locations ON agenda_id=fk_agenda_id LEFT JOIN event_locations ON fk_location_id=location_id " +
            " " + JOIN_SMALL_AUX +
            JOIN_LARGE_AUX +
            JOIN_AGENDA_APP_USER +
            " WHERE  event_agendas.fk_event_id = ? AND (agenda_title LIKE ? OR location_name LIKE ? OR esad.value LIKE ? OR elad.value LIKE ?) AND event_agendas.status='A' AND (app_user.connection_id IS NOT NULL OR is_private = 0) " +
            " ORDER BY agenda_title COLLATE NOCASE";

    /**
     * Seven placeholders: small-aux event id, large-aux event id, people event id, then four
     * patterns. In SQLite a NULL first or last name makes the concatenated title NULL.
     */
    public static final String SPEAKERS = "SELECT DISTINCT person_id AS _id, listing_menu_title AS header, " +
            "event_people.fk_feature_id AS moduleid, first_name ||' '|| last_name AS title, job_title AS subtitle, " +
            "company_name AS description, person_image AS image, 'DUMMY' AS is_connected, " +
            "4 AS main_feature_id FROM event_people " +
            JOIN_SMALL_AUX +
            JOIN_LARGE_AUX +
            JOIN_EVENT_HOME_PAGE +
            "WHERE event_people.fk_event_id = ? AND event_people.status = 'A' " +
            "AND (first_name LIKE ? OR last_name LIKE ? OR esad.value LIKE ? OR elad.value LIKE ?) " +
            "ORDER BY hp.sort_order, first_name COLLATE NOCASE";
    /**
     * Eleven placeholders: header text, module id, event id, then eight patterns. ':_status' is
     * not a bind parameter; it is replaced textually with quoted status codes before use, so the
     * token must stay exactly as written. Contact and admin-field values are searched only when
     * public.
     */
    private static final String ATTENDEES = "SELECT DISTINCT profile_id AS _id , ? AS header, ? AS moduleid, first_name ||' '||last_name AS title, " +
            " designation AS subtitle, company AS description, picture AS image, 'DUMMY' AS is_connected, "
            + "26 AS main_feature_id FROM acnt_profiles ap "
            + JOIN_EVENT_HOME_PAGE
            + " LEFT JOIN acnt_my_connections ON profile_id = fk_friend_id "
            + " LEFT JOIN acnt_profile_contacts AS apc ON apc.fk_profile_id=_id AND apc.status = 'A' AND apc.public = 'Y'"
            + " LEFT JOIN acnt_profile_admin_fields_data AS apaf ON apaf.fk_profile_id=_id AND apaf.status = 'A' AND apaf.public = 'Y'"
            + " WHERE ap.fk_event_id= ? AND ap.status NOT IN (:_status) AND searchable = 'Y' " +
            " AND (title LIKE ? OR nick_name LIKE ? OR company LIKE ? OR designation LIKE ? OR salutation LIKE ? OR apc.value LIKE ? "
            + "" + " OR apaf.value LIKE ? OR ap.salutation LIKE ?)"
            + " ORDER BY first_name COLLATE NOCASE";
    /**
     * Ten placeholders: the map feature id comes first because the em join precedes the auxiliary
     * joins, then the two aux event ids, the exhibitor event id and six patterns. The subquery
     * picks the lowest active coordinate_id, so at most one booth joins per exhibitor. GROUP BY
     * _id collapses duplicates from the auxiliary joins.
     */
    private static final String EXHIBITOR = "SELECT DISTINCT exhibitor_id AS _id, listing_menu_title AS header," +
            "event_exhibitors.fk_feature_id AS moduleid, exhibitor_name AS title, NULL AS subtitle, venue_name ||' - '|| exhibitor_location AS description , exhibitor_logo AS image,"
            + " exhibitor_location,em.map_name ||' - '||emc.booth_name AS location_map, 8 AS main_feature_id "
            + " FROM  event_exhibitors"
            + " LEFT JOIN event_venues ON event_exhibitors.fk_venue_id = venue_id"
            + " LEFT JOIN event_exhibitor_mapping_coordinates emc ON coordinate_id = (SELECT MIN(coordinate_id) FROM event_exhibitor_mapping_coordinates WHERE fk_exhibitor_id = event_exhibitors.exhibitor_id "
            + " AND status = 'A'  "
            + " ) "
            + " LEFT JOIN event_exhibitor_maps em ON exhibitor_map_id = fk_exhibitor_map_id AND em.status = 'A' AND em.fk_feature_id = ?  "
            + JOIN_SMALL_AUX
            + JOIN_LARGE_AUX
            + JOIN_EVENT_HOME_PAGE
            + " WHERE event_exhibitors.fk_event_id = ? AND event_exhibitors.status = 'A' " +
            " AND (exhibitor_name LIKE ? OR exhibitor_text LIKE ? OR description LIKE ? OR exhibitor_location LIKE ? OR esad.value LIKE ? OR elad.value LIKE ?) "
            + " GROUP BY _id"
            + " ORDER BY hp.sort_order, exhibitor_name COLLATE NOCASE";
    /**
     * Three placeholders: header text, event id, pattern. Only venue_name is searched, and without
     * the home-page join venues are not filtered by home-page entries.
     */
    private static final String VENUES = "SELECT venue_id AS _id, ? AS header, 5 AS moduleid,"
            + " venue_name AS title, null AS subtitle, venue_description AS description, null AS image, 5 AS main_feature_id "
            + " FROM event_venues WHERE event_venues.fk_event_id=? AND venue_name LIKE ? AND status = 'A' ORDER BY title COLLATE NOCASE";
    /**
     * Three placeholders: event id and two patterns over title and description.
     */
    private static final String VIDEO = "SELECT DISTINCT video_id as _id, listing_menu_title AS header, "
            + "event_video_masters.fk_feature_id AS moduleid, video_title  AS title, '' AS subtitle,"
            + " 'DUMMY'  AS description, video_screen AS image, event_video_masters.created, "
            + "6 AS main_feature_id FROM event_video_masters "
            + JOIN_EVENT_HOME_PAGE
            + "WHERE event_video_masters.fk_event_id = ? AND (video_title LIKE ? OR video_description LIKE ? ) "
            + "AND event_video_masters.status = 'A' ORDER BY hp.sort_order, title COLLATE NOCASE";

    /**
     * Three placeholders: event id and two patterns; modified is exposed as created_date.
     */
    private static final String DOCUMENT = "SELECT DISTINCT material_id as _id, listing_menu_title AS header, "
            + "event_materials.fk_feature_id AS moduleid, title, '' AS subtitle, null AS"
            + " description,  null AS image, event_materials.modified AS created_date, "
            + "11 AS main_feature_id FROM event_materials "
            + JOIN_EVENT_HOME_PAGE
            + "WHERE event_materials.fk_event_id = ? AND (title LIKE ? OR description LIKE ?) "
            + "AND event_materials.status='A' ORDER BY hp.sort_order, title COLLATE NOCASE";

    /**
     * Returns a loader over all enabled feature queries, or null when the bundle is null, the
     * pattern is two characters or shorter, or anything throws. Example: searchText "ab" becomes
     * "%ab%" (length 4) and a loader is built. Missing or empty searchText leaves "%%" (length 2),
     * so null comes back.
     */
    static SQLiteCursorLoader getSearchCursor(Context context, Bundle b) {
        // The default matches everything, but it is also exactly what the length check rejects.
        String searchKey = "%%";
        ArrayList<String[]> arglist = new ArrayList<String[]>();
        ArrayList<String> queryList = new ArrayList<String>();
        try {
            if (b != null) {
                if (b.containsKey("searchText")) {
                    searchKey = "%" + b.getString("searchText") + "%";
                }
                // Each feature check adds one query and one argument array together; the number
                // checked equals the main_feature_id constant written into that query.
                if (CommonsDAO.hasFeatureOrExtra(1)) {
                    queryList.add(AGENDA);
                    arglist.add(new String[]{CommonsDAO.getModuleNameByFeature(1),
                            EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID,
                            searchKey, searchKey, searchKey, searchKey});
                }
                if (CommonsDAO.hasFeatureOrExtra(4)) {
                    queryList.add(SPEAKERS);
                    arglist.add(new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID,
                            EventEdgeApplication.EVENT_ID, searchKey, searchKey, searchKey, searchKey});
                }
                if (CommonsDAO.hasFeatureOrExtra(26)) {
                    // Profile statuses excluded from the attendee search
                    String status;
                    // With the setting on, only 'D' and 'I' profiles are excluded; otherwise 'R'
                    // profiles are excluded as well.
                    if (EventSettings.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID)) {
                        status = "'D', 'I'";
                    } else {
                        status = "'D', 'I', 'R'";
                    }
                    // replaceAll treats ':_status' as a regex, but it holds no special characters,
                    // so it matches literally.
                    queryList.add(ATTENDEES.replaceAll(":_status", status));
                    arglist.add(new String[]{CommonsDAO.getModuleNameByFeature(26), String.valueOf(26),
                            EventEdgeApplication.EVENT_ID, searchKey, searchKey, searchKey, searchKey, searchKey, searchKey, searchKey, searchKey});
                }
                if (CommonsDAO.hasFeatureOrExtra(8)) {
                    queryList.add(EXHIBITOR);
                    // String.valueOf(8) binds to em.fk_feature_id, limiting joined maps to that
                    // feature.
                    arglist.add(new String[]{String.valueOf(8),
                            EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID,
                            EventEdgeApplication.EVENT_ID, searchKey, searchKey, searchKey, searchKey, searchKey, searchKey});
                }
                if (CommonsDAO.hasFeatureOrExtra(6)) {
                    queryList.add(VIDEO);
                    // The argument order follows the placeholders: event id, then the title and
                    // description patterns.
                    arglist.add(new String[]{EventEdgeApplication.EVENT_ID, searchKey, searchKey});
                }
                if (CommonsDAO.hasFeatureOrExtra(11)) {
                    queryList.add(DOCUMENT);
                    arglist.add(new String[]{EventEdgeApplication.EVENT_ID, searchKey, searchKey});
                }
                if (CommonsDAO.hasFeatureOrExtra(5)) {
                    queryList.add(VENUES);
                    // The module name fills the header placeholder, ahead of the event id and the
                    // venue_name pattern.
                    arglist.add(new String[]{CommonsDAO.getModuleNameByFeature(5),
                            EventEdgeApplication.EVENT_ID, searchKey});
                }
                // Queries are collected before this check, but none runs unless the pattern holds
                // at least one character besides the two wildcards.
                if (searchKey.length() > 2) {
                    SQLiteCursorLoader mCursorLoader = new SQLiteCursorLoader(context,
                            DatabaseUtil.getmOpenHelper(), queryList, arglist);
                    return mCursorLoader;
                }
                return null;
            }
            return null;

        } catch (Exception e) {
            // A failure is only logged, so callers get the same null as for a short search.
            e.printStackTrace();
        }
        return null;
    }
}
