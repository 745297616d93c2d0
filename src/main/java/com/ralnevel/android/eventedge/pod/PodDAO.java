/*
 * Builds cursor loaders over the event database for pods, which are tables of attendees within
 * agenda sessions. getSessionList returns session rows, filtered to one attendee's tables when the
 * arguments carry an attendee id. getAttendeesListCursor assembles attendee queries from three
 * parts: a base, a status filter chosen by the show_profile_before_login event setting, and a tail
 * with ordering. getMyAttendeeVO turns the signed-in user's basic profile into the value object
 * the detail screens pass around.
 */
package com.ralnevel.android.eventedge.pod;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

/**
 * DAO implementation related to "POD"
 */
public abstract class PodDAO {

	/**
	 * One row per active table of a session that the bound profile actively attends, with _id
	 * taken from agenda_id and a yyyy-mm-dd groupby column derived from start_time. A private
	 * session appears only when an active app_user row with a connection id exists for it under
	 * feature 1.
	 */
	private static final String SELECT_POD_LIST_BY_ATTENDEE = "SELECT agenda_id as _id, agenda_title, location_name,start_time, end_time,table_num,strftime('%Y-%m-%d', start_time) AS groupby, table_agendas_id AS table_id FROM event_agendas"
			+ " LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id"
			+ " LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND (event_locations.status = 'A' ))"
			+ " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1"
			+ " JOIN event_table_agendas AS ta ON ta.fk_agenda_id = agenda_id AND ta.status = 'A'"
			+ " JOIN event_table_attendees AS eta ON eta.fk_table_id = table_agendas_id AND eta.fk_profile_id=? AND eta.status = 'A'"
			+ " WHERE (app_user.connection_id IS NOT NULL OR is_private = 0) "
			+ "ORDER BY start_time";

	/**
	 * Same columns and visibility rule as the by-attendee query, but without the attendee join, so
	 * every active table of every visible session is returned and nothing is bound.
	 */
	private static final String SELECT_POD_LIST_BY_AGENDA = "SELECT agenda_id as _id, agenda_title, location_name,start_time, end_time,table_num,strftime('%Y-%m-%d', start_time) AS groupby, table_agendas_id AS table_id FROM event_agendas"
			+ " LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id"
			+ " LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND (event_locations.status = 'A' ))"
			+ " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1"
			+ " JOIN event_table_agendas AS ta ON ta.fk_agenda_id = agenda_id AND ta.status = 'A'"
			+ " WHERE (app_user.connection_id IS NOT NULL OR is_private = 0) "
			+ "ORDER BY start_time";

	/**
	 * Attendees of one table in one event; the two ? take the event id, then the table id. The
	 * query has no ordering yet, so a status filter and GET_POD_LIST_1 can be appended.
	 */
	private static final String GET_POD_LIST = "SELECT profile_id AS _id , "
			+ " salutation || ' ' || first_name || ' ' || last_name AS name ,"
			+ " nick_name, picture,  company,  designation FROM acnt_profiles ap "
			+ " LEFT JOIN event_table_attendees ON profile_id = fk_profile_id  WHERE ap.fk_event_id= ? "
			+ " AND fk_table_id = ? ";
	private static final String SELECT_ALL = " AND ap.status NOT IN ('D', 'I')    ";
	private static final String SELECT_ACTIVE_ONLY = " AND ap.status NOT IN ('D', 'I', 'R')   ";

	private static final String GET_POD_LIST_1 = "  AND ap.searchable = 'Y' ORDER BY last_name COLLATE NOCASE ";

	public static Loader<Cursor> getSessionList(Context context, Bundle args) {
		try {
			SQLiteCursorLoader loader = null;
			// When the attendee key is present, its value is the single bound parameter; otherwise
			// the by-agenda query runs with no arguments. An exception while creating the loader
			// is printed and null is returned.
			if (args != null && args.containsKey("arg_attendee_id")) {
				loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
						SELECT_POD_LIST_BY_ATTENDEE, new String[] { args.getString("arg_attendee_id") });
			} else {
				loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
						SELECT_POD_LIST_BY_AGENDA, null);
			}
			return loader;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public static SQLiteCursorLoader getAttendeesListCursor(Context context, Bundle args) {
		StringBuffer query = new StringBuffer();
		try {
			// The query is built as base plus status filter plus tail. For example, with
			// show_profile_before_login false, the table query ends with AND ap.status NOT IN
			// ('D', 'I', 'R') AND ap.searchable = 'Y' ORDER BY last_name.
			if (args.containsKey(PodDetailsListFragment.ARG_TABLE_ID)) {
				query.append(GET_POD_LIST);

				if (EventSettings.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID)) {
					query.append(SELECT_ALL);
				} else {
					query.append(SELECT_ACTIVE_ONLY);
				}
				
				query.append(GET_POD_LIST_1);

				return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query.toString(), new String[] {
						EventEdgeApplication.EVENT_ID, args.getString(PodDetailsListFragment.ARG_TABLE_ID) });
			} else if (args.containsKey("searchText")) {
				query.append(SEARCH_POD_ATTENDTEE);

				if (EventSettings.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID)) {
					query.append(SELECT_ALL);
				} else {
					query.append(SELECT_ACTIVE_ONLY);
				}
				
				query.append(SEARCH_POD_ATTENDTEE1);
				// The text "ann" becomes "%ann%", bound four times after the event id to match
				// first name, last name, company or designation anywhere. Empty text uses the
				// fixed pattern "%<>%" rather than "%%", which would match every row.
				String search = TextUtils.isEmpty(args.getString("searchText")) ? "%<>%" : "%"
						+ args.getString("searchText") + "%";
				return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query.toString(), new String[] {
						EventEdgeApplication.EVENT_ID, search, search, search, search });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when args has neither key, or after an exception caught above, including one
		// from a null args.
		return null;
	}

	private static final String SEARCH_POD_ATTENDTEE = "SELECT profile_id AS _id , "
			+ " salutation || ' ' || first_name || ' ' || last_name AS name ,"
			+ " nick_name, picture, company, designation FROM acnt_profiles ap"
			+ " WHERE ap.fk_event_id= ? ";

	private static final String SEARCH_POD_ATTENDTEE1 = "  AND ap.searchable = 'Y' AND "
			+ "(first_name LIKE ? OR last_name LIKE ? OR company LIKE ? OR designation LIKE ? ) "
			+ " ORDER BY last_name COLLATE NOCASE ";

	/**
	 * Returns null when there is no basic profile. The id comes from
	 * EventEdgeApplication.PROFILE_ID, and trim drops the joining space when a name part is empty.
	 */
	public static PodDetailsListFragment.PodAttendeeVO getMyAttendeeVO() {
		PodDetailsListFragment.PodAttendeeVO attendeeVO = null;
		ProfileVO profileVO = ProfileDAO.getBasicProfile();
		if (profileVO != null) {
			attendeeVO = new PodDetailsListFragment.PodAttendeeVO();
			attendeeVO.id = EventEdgeApplication.PROFILE_ID;
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(profileVO.getFirstName()).append(" ").append(profileVO.getLastName());
			
			attendeeVO.name = stringBuilder.toString().trim();
			attendeeVO.company = profileVO.getCompany();
			attendeeVO.job = profileVO.getDesignation();
		    attendeeVO.picture= profileVO.getPicture();	
		}
		return attendeeVO;
	}
}
