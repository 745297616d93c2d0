/*
 * Builds each module's list loader in every sort mode, tab or time filter and loads its cursor, so
 * a query naming a table or column that the database lacks fails the test. The test first
 * initializes preferences and the database, fixes the static event and profile ids, and turns on a
 * home-page menu row for each feature id from 1 to 46. Each loader then goes through run, and each
 * argument Bundle is built with b. The universal search query is private, so it is reached by
 * reflection.
 */
package com.ralnevel.android.storage;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListFragment;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDAO;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.speakers.SpeakerDAO;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The list queries of the modules run against the schema DatabaseUtil creates, in every sort mode. */
@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class DaoQueriesTest {

    /**
     * Loads the cursor on the calling thread, so a query error surfaces as an exception in the
     * test itself. Both the loader and its cursor must be non-null, and the cursor is closed once
     * checked.
     */
    private static void run(SQLiteCursorLoader loader) {
        assertNotNull(loader);
        Cursor c = loader.loadInBackground(); // an SQLiteException here = schema mismatch
        assertNotNull(c);
        c.close();
    }

    /**
     * Builds a Bundle from alternating key and value arguments, picking the put method by the
     * value's runtime type. For example, b("sortFlag", 1, "searchtext", "a") stores int 1 and
     * string "a". Any value not matched by an earlier branch is cast to String, so a value of
     * another type throws ClassCastException. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Bundle b(Object... kv) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            // Integer, Boolean and Long are tested before the Serializable branch because those
            // boxed types are Serializable too. Otherwise they would be stored through
            // putSerializable and not be found by getInt, getBoolean or getLong. Enum values such
            // as the tabs and event times below fall through to putSerializable.
            if (v instanceof Integer) bundle.putInt((String) kv[i], (Integer) v);
            else if (v instanceof Boolean) bundle.putBoolean((String) kv[i], (Boolean) v);
            else if (v instanceof Long) bundle.putLong((String) kv[i], (Long) v);
            else if (v instanceof java.io.Serializable && !(v instanceof String)) bundle.putSerializable((String) kv[i], (java.io.Serializable) v);
            else bundle.putString((String) kv[i], (String) v);
        }
        return bundle;
    }

    @Test
    public void listQueriesRunOnTheSchema() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferenceUtil.init(ctx);
        // Both hooks are empty, yet the inserts into event_home_page below must succeed right
        // after this init.
        DatabaseUtil.init(ctx, "dao.db", 1, new DatabaseConfig() {
            public void onCreate(SQLiteDatabase db) { }
            public void onUpgrade(SQLiteDatabase db) { }
        });
        // The event id matches the fk_event_id '12' given to the menu rows inserted below.
        EventEdgeApplication.EVENT_ID = "12";
        EventEdgeApplication.PROFILE_ID = "7";
        for (int f = 1; f <= 46; f++) // every module on, so the feature-gated queries run too
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, status, sort_order, fk_event_id) VALUES (?,?,?,?,'A',?,'12')",
                    new Object[]{f, f, "M" + f, "M" + f, f});

        // One query per EventTime value, so a value added to that enum is covered without changing
        // this test.
        for (EventListFragment.EventTime t : EventListFragment.EventTime.values())
            run(EventDAO.getEvents(ctx, b(EventListFragment.ARG_EVENT_TIME, t)));
        // Sort modes 0 to 3, each with isInMtSc false and true, make eight schedule queries.
        for (int mode = 0; mode < 4; mode++)
            for (boolean mine : new boolean[]{false, true})
                run(ScheduleDAO.getSortingList(ctx, b("sortmode", mode, "sorting", "2017-06-05", "isInMtSc", mine)));
        // Sort flags 0, 1 and 2 for each list, always with a non-empty search text.
        for (int flag = 0; flag < 3; flag++) {
            // extra_feature_id goes in as an int here but as a String for the materials list. A
            // Bundle getter of the other type returns its default, so each type has to match what
            // the DAO reads.
            run(SpeakerDAO.getSpeakersListCursor(ctx, b("sortFlag", flag, "searchtext", "a", "extra_feature_id", 4)));
            run(ProfileListsDAO.getAttendeesListCursor(ctx, b("sortFlag", flag, "searchtext", "a")));
            run(GamificationDAO.getEarnPointList(ctx, b("sortFlag", flag, "searchText", "a")));
            run(SurveyDAO.getMySurvey(ctx, b("sortFlag", flag, "searchText", "a")));
            run(MaterialsDAO.getMaterialsList(ctx, b("sort_mode", flag, "extra_feature_id", "11", "search", "a")));
            // Every exhibitor tab for every sort flag: three queries per ListTab value.
            for (Constants.ListTab tab : Constants.ListTab.values())
                run(ExhibitorDAO.getExhibitorListNew(ctx, b("sort_mode", flag, "extra_list_tab", tab, "search", "a")));
        }
        run(GamificationDAO.getCompletedList(ctx, new Bundle()));
        run(SurveyDAO.getEventSurvey(ctx, b("extra_feature_id", 12)));
        run(MsgBoardDAO.getMsgList(ctx, b("key_search", "a")));
        run(NotificationDAO.getNotificatins(ctx));
        // Looked up by exact name and parameter types, so a rename or signature change makes
        // getDeclaredMethod throw NoSuchMethodException. invoke is called with a null target,
        // which only works because the method is static.
        Method search = UniversalSearchDAO.class.getDeclaredMethod("getSearchCursor", Context.class, Bundle.class);
        search.setAccessible(true);
        run((SQLiteCursorLoader) search.invoke(null, ctx, b("searchText", "food")));
    }
}
