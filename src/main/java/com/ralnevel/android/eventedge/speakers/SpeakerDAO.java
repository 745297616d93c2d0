/*
 * Reads speaker data from the SQLite database in four ways: the ids of people in a session right
 * now, a loader for the speaker list, a loader for one speaker's sessions, and one speaker's
 * details as a SpeakerVO. The speaker-list SQL is built from string fragments chosen by the
 * search, sort, tab, agenda and feature options in a Bundle. Most queries bind the event id and
 * ScheduleDAO's current event time. Direct reads use DatabaseUtil's database instance, while
 * loaders get its open helper. Each method catches exceptions, prints them and returns what it has
 * so far, an empty list or null, instead of throwing.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class SpeakerDAO {

    /**
     * Column names and Bundle keys shared by the query builder and the detail reader; KEY_SEARCH
     * and KEY_SORTTFLAG are the keys getSpeakersListCursor reads for the search text and the sort
     * mode.
     */
    public static class Speakers {

        public static final String first_name = "first_name";
        public static final String last_name = "last_name";

        public static final String KEY_SEARCH = "searchtext";
        public static final String KEY_SORTTFLAG = "sortFlag";

    }


    /**
     * Returns list of Speakers who are speaking now.
     *
     * @return ArrayList<Integer> List of person ids.
     *
     */
    public static ArrayList<Integer> getSpeakersSpeakingNow(){
        Cursor cursor = null;
        ArrayList<Integer> speakingSpeakerList = new ArrayList<>();
        try {
            final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String query = GET_SPEAKERS_SPEAKING_NOW;
            // Binds the event id and then the current event time, matching the order of the two
            // placeholders in GET_SPEAKERS_SPEAKING_NOW.
            cursor = db.rawQuery(query, new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime()});
            // The do-while reads the first row before advancing, so an empty result leaves the
            // list empty; a person linked to several active sessions at this time appears once per
            // matching row.
            if (cursor.moveToFirst()) {
                do{
                    speakingSpeakerList.add(cursor.getInt(0));
                }while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On a failure the ids collected so far are still returned.
            e.printStackTrace();
        }finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return speakingSpeakerList;
    }


    /**
     * The agendas join keeps its status check in the ON clause, so a link to an inactive agenda
     * yields null start and end times and is dropped by the BETWEEN test.
     */
    private static final String GET_SPEAKERS_SPEAKING_NOW = "SELECT person_id FROM event_people LEFT JOIN event_agenda_people ON person_id = fk_person_id "
            + "LEFT JOIN event_agendas ON agenda_id = fk_agenda_id AND event_agendas.status = 'A' "
            + "WHERE event_people.fk_event_id = ? AND event_agenda_people.status = 'A'  AND ? BETWEEN start_time AND end_time ";

    /**
     * First half of the select list. Its single placeholder is the current event time, used by the
     * correlated subquery that counts the outer person's active agendas whose window contains that
     * time and turns the count into 1 or 0 as isSpeackingNow. The trailing comma expects a
     * group_by fragment to follow.
     */
    private static final String GET_SPEAKERS_FIELD = "SELECT person_id AS _id, first_name, last_name, first_name || ' ' || last_name AS name, person_image, job_title, company_name,"
            + " (SELECT COUNT(agenda_id) FROM event_agendas LEFT JOIN event_agenda_people ON person_id = fk_person_id WHERE event_agendas.status ='A' AND agenda_id = fk_agenda_id AND ? BETWEEN start_time AND end_time) > 0 AS isSpeackingNow,  ";

    /**
     * Section letter for alphabetical lists, e.g. a first name of '  anna' is trimmed and gives
     * group_by 'A'.
     */
    private static final String ADD_GROUP_FIRST_NAME = "upper(substr(TRIM(first_name),1,1)) AS group_by ";

    private static final String ADD_GROUP_LAST_NAME = "upper(substr(TRIM(last_name),1,1)) AS group_by ";

    /**
     * Speaking-now mode puts every row into the single group 0.
     */
    private static final String ADD_GROUP_SPEAKING_NOW = " 0 AS group_by  ";

    /**
     * Second half of the select list plus FROM and WHERE. Its two placeholders are the feature id
     * for favorites, then the feature id for people; favorited is 1 when an active favorite row
     * exists for the person.
     */
    private static final String GET_SPEAKERS_FIELD_2 = ",event_people.featured, favorite_id IS NOT NULL AS favorited "
            + "FROM event_people LEFT JOIN event_agenda_people ON person_id = fk_person_id  "
            + " LEFT JOIN event_favorites ON person_id = fk_row_id AND event_favorites.status = 'A' AND event_favorites.fk_feature_id =  ? "
            + " WHERE event_people.fk_feature_id = ? and event_people.status = 'A' ";

    /**
     * Continues the WHERE with the event id placeholder, which is the last bind argument in every
     * params array, then folds the per-agenda join rows into one row per person before the sort
     * columns are appended.
     */
    private static final String ORDER_BY = " AND event_people.fk_event_id = ? group by person_id ORDER BY ";

    /**
     * Four placeholders, all bound to the same %text% pattern, so the text may match anywhere in
     * the first name, last name, company or job title.
     */
    private static final String GET_SEARCH = " AND (first_name LIKE ? OR last_name LIKE ? OR company_name LIKE ? OR job_title LIKE ?) ";

    /**
     * Limits the list to speakers linked to one agenda; its placeholder comes after the two
     * feature ids and before any search patterns.
     */
    private static final String GET_BY_AGENDA = " AND fk_agenda_id = ? ";

    private static final String GET_ONLY_FEATURED = " AND event_people.featured = 'Y' ";

    /**
     * Filters on the favorited alias defined in the select list.
     */
    private static final String GET_ONLY_FAVORITED = " AND favorited = 1 ";

    /**
     * Sessions of one speaker: binds the current time for is_happening, then the person id. A
     * private agenda is kept only when a joined active app_user row for feature 1 has a
     * connection_id, and GROUP BY agenda_id folds the extra rows from several locations or
     * categories into one per agenda.
     */
    private static final String GET_AGENDA_LIST_BYSEAPKER = "SELECT DISTINCT agenda_id as _id,location_name,agenda_title," +
            "start_time,category_color_code,end_time, " +
            "CASE WHEN ? BETWEEN start_time AND end_time THEN 1 ELSE 0 END AS is_happening, " +
            " myschedule_id IS NOT NULL AS on_schedule, featured " +
            "FROM event_agendas,event_agenda_people " +
            " LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id " +
            "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND event_locations.status = 'A' ) " +
            "LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id " +
            "LEFT JOIN event_categories ON (category_id = event_agenda_categories.fk_category_id AND event_categories.status = 'A' ) " +
            " LEFT JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id " +
            "LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 " +
            " WHERE agenda_id = event_agenda_people.fk_agenda_id and event_agenda_people.fk_person_id = ? AND event_agendas.status = 'A'  " +
            " AND event_agenda_people.status = 'A'  " +
            " AND (app_user.connection_id IS NOT NULL OR is_private = 0) GROUP BY agenda_id ORDER BY start_time, agenda_title COLLATE NOCASE ";

    /**
     * One active speaker by person_id; the favorites join matches on the speaker's own feature id,
     * so only the id needs binding.
     */
    private static final String GET_SPEAKER_DETAILS = "SELECT first_name, person_image,last_name, job_title, company_name, person_item_1, person_item_2, person_id AS _id, "
            + "featured, favorite_id IS NOT NULL AS favorited,event_people.fk_feature_id  "
            + "FROM event_people LEFT JOIN event_favorites ON person_id = fk_row_id AND event_favorites.fk_feature_id = event_people.fk_feature_id  AND event_favorites.status = 'A'  "
            + "WHERE person_id = ? AND event_people.status = 'A'  ";


    /**
     * Create the cursor for the search speakers listview
     */
    public static SQLiteCursorLoader getSpeakersListCursor(final Context context, final Bundle bundle) {
        String constraint = null, scheduleid = null;
        int sortFlag = SpeakerActivity.SORT_MODE;
        Constants.ListTab tab = null;
        String featureID = null;
        // The fragments are appended in a fixed order because bind arguments are positional:
        // select list, optional tab filter, optional agenda filter, optional search, then event id
        // and sort.
        StringBuffer query = new StringBuffer();
        try {
            if (bundle != null) {
                if (bundle.containsKey(Speakers.KEY_SEARCH)) {
                    constraint = bundle.getString(Speakers.KEY_SEARCH);
                    // Wraps non-empty text for a substring LIKE match, e.g. 'ann' becomes '%ann%';
                    // an empty string is left as it is and later counts as no search.
                    if (!TextUtils.isEmpty(constraint)) {
                        constraint = "%" + bundle.getString(Speakers.KEY_SEARCH) + "%";
                    }
                }
                if (bundle.containsKey(Speakers.KEY_SORTTFLAG)) {
                    sortFlag = bundle.getInt(Speakers.KEY_SORTTFLAG);
                }
                if (bundle.containsKey("scheduleid")) {
                    scheduleid = bundle.getString("scheduleid");
                }

                if(bundle.containsKey("extra_list_tab")){
                    tab = (Constants.ListTab) bundle.getSerializable("extra_list_tab");
                }

                if (bundle.containsKey("extra_feature_id")) {
                    // The feature id arrives as an int and is bound in its string form; without
                    // the key it stays null.
                    featureID = String.valueOf(bundle.getInt("extra_feature_id"));
                }
            }

            final String sortOrder;
            // Sets the ORDER BY columns for the alphabetical modes; in speaking-now mode this
            // value goes unused because a different order is appended further down.
            switch (sortFlag) {
                case SpeakerActivity.SORT_BY_SPEACKING:{// speaking now
                    sortOrder = Speakers.last_name + " COLLATE NOCASE," + Speakers.first_name + " COLLATE NOCASE";
                }
                    break;
                case SpeakerActivity.SORT_BY_FNAME:{// by first name
                    sortOrder = Speakers.first_name + " COLLATE NOCASE," + Speakers.last_name + " COLLATE NOCASE";
                }break;
                case SpeakerActivity.SORT_BY_LNAME:{// by last name
                    sortOrder = Speakers.last_name + " COLLATE NOCASE," + Speakers.first_name + " COLLATE NOCASE";
                }break;
                default:{//by last name
                    sortOrder = Speakers.last_name + " COLLATE NOCASE," + Speakers.first_name + " COLLATE NOCASE";
                }
            }

            query.append(GET_SPEAKERS_FIELD);//using speaksing now date-time
            String[] params = null;
            // Chooses the group_by column to match the sort mode, so list sections follow the same
            // letter as the ordering.
            if(sortFlag == SpeakerActivity.SORT_BY_LNAME)
                query.append(ADD_GROUP_LAST_NAME);
            else if (sortFlag == SpeakerActivity.SORT_BY_FNAME)
                query.append(ADD_GROUP_FIRST_NAME);
            else if (sortFlag == SpeakerActivity.SORT_BY_SPEACKING)
                query.append(ADD_GROUP_SPEAKING_NOW);

            query.append(GET_SPEAKERS_FIELD_2);

            // Tab filters add no placeholders, so they leave the bind arguments unchanged.
            if (tab != null) {

                if (tab == Constants.ListTab.Featured) {
                    query.append(GET_ONLY_FEATURED);
                } else if(tab == Constants.ListTab.Favorited){
                    query.append(GET_ONLY_FAVORITED);
                }
            }

            // Each branch builds params in the order the placeholders appear: current time,
            // favorites feature id, people feature id, optional agenda id, optional four search
            // patterns, event id. For example, an agenda plus a search gives 1+2+1+4+1 = 9
            // arguments.
            if (!TextUtils.isEmpty(scheduleid)) {
                query.append(GET_BY_AGENDA);
                if (TextUtils.isEmpty(constraint)) {
                    params = new String[]{ScheduleDAO.getEventCurrentTime() ,featureID, featureID, scheduleid, EventEdgeApplication.EVENT_ID};
                } else {
                    query.append(GET_SEARCH);
                    params = new String[]{ScheduleDAO.getEventCurrentTime(), featureID , featureID, scheduleid, constraint, constraint, constraint, constraint, EventEdgeApplication.EVENT_ID};
                }
            } else if (TextUtils.isEmpty(constraint)) {
                params = new String[]{ScheduleDAO.getEventCurrentTime(), featureID , featureID, EventEdgeApplication.EVENT_ID};
            } else {
                query.append(GET_SEARCH);
                params = new String[]{ScheduleDAO.getEventCurrentTime(), featureID , featureID, constraint, constraint, constraint, constraint, EventEdgeApplication.EVENT_ID};
            }

            if(sortFlag != SpeakerActivity.SORT_BY_SPEACKING) {
                query.append(ORDER_BY).append(sortOrder);
            } else {
                // Speaking-now mode lists people in a current session first (isSpeackingNow 1
                // before 0), then sorts by last name.
                query.append(ORDER_BY).append("  isSpeackingNow DESC ,").append(Speakers.last_name + " COLLATE NOCASE");
            }



            // Only the loader is prepared here; the SQL and arguments are handed to it and no
            // query runs in this method.
            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query.toString(), params);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so callers must handle a null loader.
        return null;
    }

    /**
     * Create the cursor for the search schedule list in speaker detail view.
     */
    public static SQLiteCursorLoader getSchedulesForSpeaker(final Context context, final Bundle bundle) {
        try {
            // Without a bundle holding extra_speaker_id no loader is made and null is returned.
            if (bundle != null && bundle.containsKey("extra_speaker_id")) {
                // The time comes first to fill the is_happening placeholder; the speaker id is
                // read as a long and bound as text.
                final String[] params = new String[]{ScheduleDAO.getEventCurrentTime(),String.valueOf(bundle.getLong("extra_speaker_id"))};
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_AGENDA_LIST_BYSEAPKER, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the SpeakerVO object of the speaker identified by primary key for all the records
     *
     * @param id the primary key of the speaker
     * @return SpeakerVO
     *
     */
    public static SpeakerVO getSpeakerVO(long id) {
        Cursor cursor = null;
        SpeakerVO objSpeakerVO = null;
        try {
            final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            final String query = GET_SPEAKER_DETAILS;

            cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
            // Only the first row is mapped; when no active speaker has this id the method returns
            // null.
            if (cursor.moveToFirst()) {
                objSpeakerVO = new SpeakerVO();
                objSpeakerVO.setFirstname(cursor.getString(cursor.getColumnIndex(Speakers.first_name)));
                objSpeakerVO.setLastname(cursor.getString(cursor.getColumnIndex(Speakers.last_name)));
                objSpeakerVO.setJobtitle(cursor.getString(cursor.getColumnIndex("job_title")));
                objSpeakerVO.setCompanyname(cursor.getString(cursor.getColumnIndex("company_name")));
                // _id is read as an int and converted to long by way of its string form.
                objSpeakerVO.setId(Long.parseLong(cursor.getInt(cursor.getColumnIndex("_id")) + ""));
                objSpeakerVO.setImageName(cursor.getString(cursor.getColumnIndex("person_image")));
                objSpeakerVO.setFavorited(CommonUtil.toBoolean(cursor.getString(cursor.getColumnIndex("favorited"))));
                // featured is true only for 'Y', in either letter case.
                objSpeakerVO.setFeatured(cursor.getString(cursor.getColumnIndex("featured")).equalsIgnoreCase("Y"));
                objSpeakerVO.setFeatureId(cursor.getString(cursor.getColumnIndex("fk_feature_id")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Runs on both the success and the failure path, so the cursor is passed for closing
            // either way.
            DatabaseUtil.closeResource(null, cursor);

        }
        return objSpeakerVO;
    }

}
