/*
 * Keeps one process-wide SQLite database behind static state: init records the context, name and
 * config and builds a fresh helper, and getDatabaseInstance opens the database through that helper
 * on demand and caches the handle. The first open after init is what runs the schema callbacks, so
 * the TABLES statements and the DatabaseConfig hooks are applied then, not inside init. init has
 * to come before any getDatabaseInstance call, and deleteDatabase drops the helper, so a new init
 * is needed after it. init, getDatabaseInstance and deleteDatabase are synchronized on the class,
 * so they never interleave over the shared static fields; getmOpenHelper reads the helper without
 * that lock.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * Single access point to the app database. The schema is created here (every table the app
 * reads or writes); the DatabaseConfig callbacks run after it for further customisation.
 */
public class DatabaseUtil {

    /**
     * Application context when one is available, otherwise the context given to init; it is handed
     * to each new OpenHelper and kept after deleteDatabase.
     */
    private static Context context;
    /**
     * File name used both by the helper and by deleteDatabase; it stays set after deleteDatabase
     * until the next init replaces it.
     */
    private static String dbName;
    /**
     * Read by OpenHelper's callbacks when they run, not when the helper is built, so the config
     * from the latest init is the one applied; null skips the extra hooks.
     */
    private static DatabaseConfig config;
    /**
     * Null before the first init and after deleteDatabase; getDatabaseInstance throws DbException
     * while it is null.
     */
    private static OpenHelper mOpenHelper;
    /**
     * Cached handle returned by getDatabaseInstance; null until the first successful open after
     * init, and reset to null by both init and deleteDatabase.
     */
    private static SQLiteDatabase database;

    /** Opens (and on first use creates) the database dbName with the given schema version. */
    public static synchronized void init(Context ctx, String name, int version, DatabaseConfig databaseConfig) {
        // Closing the previous helper releases its open handle before the fields point at a new
        // one; on the first call there is nothing to close.
        if (mOpenHelper != null) {
            mOpenHelper.close();
        }
        // The application context is preferred because this static field outlives any single
        // screen; ctx itself is the fallback when getApplicationContext returns null.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Replacing the name means a later deleteDatabase removes the file of this init, not of an
        // earlier one.
        dbName = name;
        // Setting config before the helper exists is enough, because the callbacks look it up only
        // when the database is first opened.
        config = databaseConfig;
        // Clearing the cached handle makes the next getDatabaseInstance open through the new
        // helper instead of returning the handle that was just closed.
        database = null;
        // Building the helper neither opens nor creates the file; that waits for the first
        // getDatabaseInstance. SQLiteOpenHelper rejects a version below 1 with
        // IllegalArgumentException, which surfaces here with context, dbName and config already
        // replaced.
        mOpenHelper = new OpenHelper(context, name, version);
    }

    /** The shared writable database; reopened when someone has closed it. */
    public static synchronized SQLiteDatabase getDatabaseInstance() throws DbException {
        // Before any init, or after deleteDatabase, there is no helper to open with, so callers
        // get a checked DbException instead of a NullPointerException.
        if (mOpenHelper == null) {
            throw new DbException("Database not initialised");
        }
        // Everything the open can throw is caught below, so DbException is the only checked
        // failure callers have to handle.
        try {
            // Checking isOpen as well as null covers a handle closed elsewhere, for example
            // through the helper returned by getmOpenHelper, so a closed handle is never handed
            // out.
            if (database == null || !database.isOpen()) {
                // The first call after init is where SQLiteOpenHelper creates the file and runs
                // onCreate, or runs onUpgrade when the stored version is lower than the one given
                // to init; a stored version higher than that makes this call throw, since
                // onDowngrade is not overridden.
                database = mOpenHelper.getWritableDatabase();
            }
            // Every caller receives the same handle, so closing it affects all of them until the
            // next call here reopens it.
            return database;
        } catch (Exception e) {
            // Any failure while opening, including the SQLException thrown when a DatabaseConfig
            // hook fails, reaches callers as the checked DbException with the original as its
            // cause.
            throw new DbException(e);
        }
    }

    /**
     * Returns null before init or after deleteDatabase; closing the returned helper also closes
     * the cached handle, which getDatabaseInstance then notices through isOpen and reopens.
     */
    public static SQLiteOpenHelper getmOpenHelper() {
        return mOpenHelper;
    }

    /** Closes the statement and the cursor when not null; the database stays open. */
    public static void closeResource(SQLiteStatement statement, Cursor cursor) {
        // Either argument may be null, so callers release only what they hold; saveData in SyncDAO
        // passes a null cursor after each statement.
        if (statement != null) {
            // Only the statement is released; the database handle it was compiled on stays open
            // and cached.
            statement.close();
        }
        // A cursor that is already closed is skipped, so this can run in a finally block after
        // code that may have closed it itself.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /** Closes and deletes the database file; init must be called again before further use. */
    public static synchronized void deleteDatabase() {
        // Closing first releases the open handle before its file is removed.
        if (mOpenHelper != null) {
            mOpenHelper.close();
        }
        // With the helper gone, getDatabaseInstance throws DbException until init builds a new
        // one.
        mOpenHelper = null;
        // Dropping the cached handle leaves no reference to the closed database whose file is
        // about to go.
        database = null;
        // context and dbName survive from the last init, so the file can still be found although
        // the helper is gone; without any earlier init nothing is deleted and the call only clears
        // the two fields.
        if (context != null && dbName != null) {
            // Context.deleteDatabase also removes the journal files SQLite keeps beside the
            // database file.
            context.deleteDatabase(dbName);
        }
    }

    /**
     * Bridges SQLiteOpenHelper's lifecycle to the shared schema: creation and upgrade both run the
     * whole TABLES list first and the DatabaseConfig hook second, so the hook can rely on every
     * table existing.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context, String name, int version) {
            // A null cursor factory gives the platform's default cursors; the version is what
            // decides between onCreate and onUpgrade when the database is opened.
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created before the hook, so config.onCreate can insert into or alter any
            // of them.
            createTables(db);
            try {
                // config is the static field of the enclosing class, read at this moment, so it
                // reflects the most recent init.
                if (config != null) {
                    config.onCreate(db);
                }
            } catch (Exception e) {
                // Wrapping in the unchecked SQLException lets a checked failure leave this
                // override; because SQLiteOpenHelper runs onCreate in a transaction and records
                // the version only on success, the tables created above are rolled back too and
                // the next open tries creation again.
                throw new SQLException("DatabaseConfig.onCreate failed", e);
            }
        }

        /**
         * oldVersion and newVersion are not used: the same steps run for any upgrade, and
         * config.onUpgrade receives only the database, not the version numbers.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Tables added since the old version are created; existing ones are kept.
            createTables(db);
            try {
                // Because CREATE TABLE IF NOT EXISTS leaves existing tables untouched, a column
                // added to a table's statement in TABLES reaches an older database only through
                // work done in this hook.
                if (config != null) {
                    config.onUpgrade(db);
                }
            } catch (Exception e) {
                // As in onCreate, the throw rolls back the upgrade transaction, so the stored
                // version stays at oldVersion and the upgrade is attempted again on the next open.
                throw new SQLException("DatabaseConfig.onUpgrade failed", e);
            }
        }
    }

    /**
     * Runs against the database SQLiteOpenHelper passes to its callbacks, inside the transaction
     * it opened for them.
     */
    private static void createTables(SQLiteDatabase db) {
        // Statements run in array order and each uses IF NOT EXISTS, so repeating the full list on
        // every create or upgrade is harmless; after an upgrade where only the last table is new,
        // all earlier statements do nothing and only that one creates a table.
        for (String ddl : TABLES) {
            // execSQL throws SQLException on a failing statement, which stops the loop and leaves
            // onCreate or onUpgrade unwrapped, before the config hook runs.
            db.execSQL(ddl);
        }
    }

    /** Types: dates are TEXT "yyyy-MM-dd HH:mm:ss"; flags compared with numbers are INTEGER. */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS event_preferences (pref_name TEXT, pref_value TEXT, fk_event_id TEXT, UNIQUE(pref_name, fk_event_id))",
            "CREATE TABLE IF NOT EXISTS last_sync_info (table_name TEXT, last_sync_date TEXT, fk_event_id TEXT, UNIQUE(table_name, fk_event_id))",
            "CREATE TABLE IF NOT EXISTS t_http_request_queue (pk_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT , table_name TEXT, rtime TEXT , method TEXT)",
            "CREATE TABLE IF NOT EXISTS t_notes (note TEXT, fk_session_id TEXT , fk_event_id TEXT, UNIQUE(fk_session_id, fk_event_id))",
            "CREATE TABLE IF NOT EXISTS material_downloads (fk_material_id TEXT UNIQUE, download_status INTEGER)",
            "CREATE TABLE IF NOT EXISTS localfiles (url_hash TEXT PRIMARY KEY, local_file_name TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title2 TEXT , type INTEGER , action_id TEXT , timestamp TEXT, fk_event_id TEXT)",
            "CREATE TABLE IF NOT EXISTS event_master (event_id TEXT PRIMARY KEY, event_name TEXT, start_date TEXT, end_date TEXT, location TEXT, event_logo TEXT, analytics_key TEXT, modified TEXT, status TEXT, login_type INTEGER , icon TEXT, snow_shoe TEXT, searchable_for_profile INTEGER , is_public INTEGER, login_text TEXT, pin_text TEXT, has_access INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS event_error_messages (event_error_message_id TEXT PRIMARY KEY, error_code TEXT, error_msg TEXT, modified TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_profiles (profile_id TEXT PRIMARY KEY, salutation TEXT, first_name TEXT, last_name TEXT, nick_name TEXT, picture TEXT, birth_date TEXT, company TEXT, designation TEXT, website TEXT , modified TEXT, searchable TEXT , pin TEXT, status TEXT , fk_event_id TEXT, lock_status TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_profile_contacts (contact_id TEXT PRIMARY KEY, fk_field_type_id TEXT , contact_type TEXT, value TEXT, public TEXT , sort_order INTEGER, modified TEXT, created TEXT , fk_profile_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_profile_admin_fields_data (data_id TEXT PRIMARY KEY, fk_field_id TEXT, value TEXT, public TEXT, sort_order INTEGER, modified TEXT, fk_profile_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_profile_admin_fields_options (field_options_id TEXT PRIMARY KEY, fk_admin_field_id TEXT, option_text TEXT, sort_order INTEGER, modified TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_profile_fields_settings (field_id TEXT PRIMARY KEY, fk_event_id TEXT, field_ref_id TEXT, field_label TEXT, is_req TEXT, show_on_device TEXT , allow_add_more TEXT, min_values INTEGER, sort_order INTEGER, show_value TEXT, show_label TEXT, fk_field_type_id TEXT, only_for_admin TEXT, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_profile_admin_fields (field_id TEXT PRIMARY KEY, fk_field_type_id TEXT, label TEXT, sort_order INTEGER, is_req TEXT, modified TEXT, editable TEXT, fk_event_id TEXT, status TEXT, show_label TEXT, show_value TEXT, only_for_admin TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_profile_user_fields (field_id TEXT PRIMARY KEY, fk_field_type_id TEXT, lable TEXT, value TEXT, public TEXT, sort_order INTEGER, modified TEXT, fk_profile_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_profile_permissions (acnt_profile_permission_id TEXT PRIMARY KEY, fk_permission_id TEXT , from_profile_id TEXT , for_profile_id TEXT, status INTEGER , modified TEXT)",
            "CREATE TABLE IF NOT EXISTS acnt_my_connections (fk_friend_id TEXT, status TEXT , modified TEXT, response_needed INTEGER, fk_event_id TEXT, UNIQUE(fk_friend_id))",
            "CREATE TABLE IF NOT EXISTS app_user (connection_id INTEGER PRIMARY KEY, record_id INTEGER, feature_id INTEGER , modified TEXT, status TEXT, fk_event_id TEXT)",
            "CREATE TABLE IF NOT EXISTS my_attendee_groups (app_group_user_id TEXT PRIMARY KEY, fk_group_id TEXT, fk_event_id TEXT, modified TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_chat_messages (message_id INTEGER PRIMARY KEY , nick_name TEXT, udid TEXT, post_time TEXT, message_text TEXT, modified TEXT, user_id TEXT, source TEXT , sync INTEGER , fk_event_id TEXT, status TEXT DEFAULT 'A', scheduled_on TEXT DEFAULT '', img TEXT, is_private INTEGER DEFAULT 0, read INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS chat_conversations (pk_chat_id TEXT, from_profile_id TEXT, to_profile_id TEXT, fk_event_id TEXT, msg TEXT, status TEXT , modified TEXT , l_ts TEXT , read INTEGER)",
            "CREATE TABLE IF NOT EXISTS chat_read (fk_profile_id TEXT, read INTEGER)",
            "CREATE TABLE IF NOT EXISTS t_my_schedule (myschedule_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_agenda_id TEXT, modified TEXT, fk_event_id TEXT, fk_app_group_id TEXT DEFAULT '-1', added_by TEXT , shouldRemind INTEGER, calendar_event_id TEXT, UNIQUE(fk_agenda_id, fk_event_id, fk_app_group_id))",
            "CREATE TABLE IF NOT EXISTS event_check_in (agenda_checkIn_id TEXT PRIMARY KEY , checkIn_type TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_favorites (favorite_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_feature_id TEXT, fk_row_id TEXT, modified TEXT, status TEXT, fk_event_id TEXT, UNIQUE(fk_feature_id, fk_row_id, fk_event_id))",
            "CREATE TABLE IF NOT EXISTS event_survey_responses (survey_response_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_survey_id TEXT, fk_module_id TEXT , fk_module_survey_id TEXT , moduleType INTEGER , modified TEXT, completed_on TEXT, fk_event_id TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_completed_tasks (completed_task_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_gmfn_task_id TEXT, fk_gmfn_code_id TEXT, complete_time TEXT, fk_question_id TEXT DEFAULT '0', fk_event_id TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_bonus_redeem_log (gmfn_log_id TEXT PRIMARY KEY, fk_event_id TEXT, point_value INTEGER, remark TEXT, modified TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_bonus_rule_redeem_log (bonus_rule_redeem_log_id TEXT PRIMARY KEY , fk_event_id TEXT, fk_bonus_rule_id TEXT, completed TEXT, modified TEXT, status TEXT, fk_profile_id TEXT, uid TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_bonus_rule_master_count (count_id TEXT, fk_event_id TEXT, fk_bonus_rule_master_id TEXT, count INTEGER, modified TEXT, status TEXT, UNIQUE(fk_bonus_rule_master_id, fk_event_id))",
            "CREATE TABLE IF NOT EXISTS travel_aux_fields_data (data_id TEXT PRIMARY KEY, fk_field_id TEXT, fk_travel_id TEXT, link TEXT, value TEXT, created TEXT, modified TEXT, status TEXT, fk_profile_id TEXT, fk_event_id TEXT)",
            "CREATE TABLE IF NOT EXISTS event_settings (setting_name TEXT, setting_value TEXT, fk_event_id TEXT, status TEXT, modified TEXT, UNIQUE(setting_name, fk_event_id))",
            "CREATE TABLE IF NOT EXISTS social_settings (setting_name TEXT, setting_value TEXT, fk_event_id TEXT, status TEXT, modified TEXT, UNIQUE(setting_name, fk_event_id))",
            "CREATE TABLE IF NOT EXISTS graphics_settings (setting_name TEXT, setting_value TEXT, fk_event_id TEXT, status TEXT, modified TEXT, UNIQUE(setting_name, fk_event_id))",
            "CREATE TABLE IF NOT EXISTS event_home_page (menu_id TEXT PRIMARY KEY, fk_feature_id INTEGER , menu_name TEXT, listing_menu_title TEXT, icon TEXT, empty_text TEXT, status TEXT , sort_order INTEGER, has_sharing INTEGER, fk_event_id TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_deep_linking (deep_link_id INTEGER, row_id INTEGER, fk_feature_id INTEGER, img TEXT, start_time TEXT, end_time TEXT, link TEXT, main_type INTEGER, row_type TEXT, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_agendas (agenda_id INTEGER PRIMARY KEY, agenda_title TEXT, start_time TEXT, end_time TEXT, status TEXT , fk_event_id TEXT, is_private INTEGER, featured TEXT , checked_in INTEGER DEFAULT 0 , modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_locations (location_id INTEGER PRIMARY KEY, location_name TEXT, coordinates TEXT, fk_event_id TEXT, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_agenda_locations (fk_agenda_id INTEGER, fk_location_id INTEGER, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_categories (category_id INTEGER PRIMARY KEY, category_name TEXT, category_color_code TEXT, fk_event_id TEXT, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_agenda_categories (fk_agenda_id INTEGER, fk_category_id INTEGER, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_venue_locations (fk_venue_id INTEGER, fk_location_id INTEGER)",
            "CREATE TABLE IF NOT EXISTS event_agenda_sponsors (fk_agenda_id INTEGER, fk_sponsor_id INTEGER)",
            "CREATE TABLE IF NOT EXISTS event_people (person_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, person_image TEXT, job_title TEXT, company_name TEXT, person_item_1 TEXT, person_item_2 TEXT, featured TEXT, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_agenda_people (fk_agenda_id INTEGER, fk_person_id INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_sponsors (sponsor_id INTEGER PRIMARY KEY, sponsor_name TEXT, sponsor_description TEXT, sponsor_logo TEXT, sponsor_phone TEXT, sponsor_email TEXT, sponsor_link TEXT, sponsor_order INTEGER, sponsor_section INTEGER , top_bar INTEGER , fk_feature_id INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_venues (venue_id INTEGER PRIMARY KEY, venue_name TEXT, venue_description TEXT, fk_event_id TEXT, status TEXT, venue_map TEXT, sort_order INTEGER, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_exhibitors (exhibitor_id INTEGER PRIMARY KEY, exhibitor_name TEXT, exhibitor_location TEXT, exhibitor_phone TEXT, exhibitor_email TEXT, exhibitor_website TEXT, exhibitor_text TEXT, exhibitor_logo TEXT, facebook_url TEXT, twitter_tag TEXT, linkedin_url TEXT, featured TEXT, fk_feature_id INTEGER, fk_event_id TEXT, fk_venue_id INTEGER, fk_exhibitor_text_id INTEGER, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_exhibitor_texts (exhibitor_text_id INTEGER PRIMARY KEY, exhibitor_text TEXT, exhibitor_text_2 TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_exhibitor_maps (exhibitor_map_id INTEGER PRIMARY KEY, map_name TEXT, image_name TEXT, sort_order INTEGER, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_exhibitor_mapping_coordinates (coordinate_id INTEGER PRIMARY KEY, fk_exhibitor_id INTEGER, fk_exhibitor_map_id INTEGER, coordinates TEXT, booth_name TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_exhibitor_materials (fk_exhibitor_id INTEGER, fk_material_id INTEGER)",
            "CREATE TABLE IF NOT EXISTS event_materials (material_id INTEGER PRIMARY KEY, title TEXT, description TEXT, file TEXT, type TEXT, modified TEXT, show_in_section TEXT , fk_feature_id INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_material_connection (fk_material_id INTEGER, row_id INTEGER, fk_feature_id INTEGER)",
            "CREATE TABLE IF NOT EXISTS event_other_categories (other_category_id INTEGER PRIMARY KEY, category_name TEXT, category_icon TEXT, category_color_code TEXT, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_other_category_connection (fk_other_category_id INTEGER, row_id INTEGER, fk_feature_id INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_video_masters (video_id INTEGER PRIMARY KEY, video_title TEXT, video_description TEXT, video_screen TEXT, created TEXT, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT, featured TEXT, sort_order INTEGER, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_video_connection (fk_video_id INTEGER, fk_feature_id INTEGER, fk_exhibitor_id INTEGER, row_id INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_small_aux (small_field_id INTEGER PRIMARY KEY, field_name TEXT, fk_field_type_id INTEGER , show_label TEXT, show_value TEXT, sort_order INTEGER, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_small_aux_data (fk_record_id INTEGER, fk_small_field_id INTEGER, value TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_large_aux (large_field_id INTEGER PRIMARY KEY, field_name TEXT, show_label TEXT, show_value TEXT, sort_order INTEGER, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_large_aux_data (fk_record_id INTEGER, fk_large_field_id INTEGER, value TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_survey_masters (survey_id INTEGER PRIMARY KEY, survey_title TEXT, survey_description TEXT, special_instructions TEXT, start_time TEXT, end_time TEXT, created TEXT, show_in_section TEXT, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_survey_connection (connection_id INTEGER PRIMARY KEY, fk_survey_id INTEGER, fk_feature_id INTEGER, row_id INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_survey_questions (survey_question_id INTEGER PRIMARY KEY, fk_survey_id INTEGER , type TEXT , question TEXT, question_instructions TEXT, page INTEGER, sort_order INTEGER, visible TEXT, required TEXT, default_value TEXT, minimum_value TEXT, maximum_value TEXT, fk_question_type_id INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_survey_answers (survey_answers_id INTEGER PRIMARY KEY, fk_survey_question_id INTEGER, label TEXT, value TEXT, parameter_1 TEXT, parameter_2 TEXT, sort_order INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS question_type_masters (question_type_id INTEGER PRIMARY KEY, type_name TEXT, type_description TEXT, type_code TEXT)",
            "CREATE TABLE IF NOT EXISTS event_table_agendas (table_agendas_id INTEGER PRIMARY KEY, fk_agenda_id INTEGER, table_num TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_table_attendees (fk_table_id INTEGER, fk_profile_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_about_sections (about_section_id INTEGER PRIMARY KEY, about_title TEXT, description TEXT, fk_about_type_id INTEGER, fk_about_icon_id INTEGER, sort_order INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_about_icons (about_icon_id INTEGER PRIMARY KEY, icon_image TEXT)",
            "CREATE TABLE IF NOT EXISTS cms_sections (section_id INTEGER PRIMARY KEY, section_title TEXT, description TEXT, fk_section_type_id INTEGER, fk_section_icon_id INTEGER, fk_section_id INTEGER , sort_order INTEGER, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_ag_masters (ag_id INTEGER PRIMARY KEY, fk_event_id TEXT, ag_standard_latitude TEXT, ag_standard_longitude TEXT, ag_standard_zoomlevel TEXT, yelp_consumer_key TEXT, yelp_consumer_secret TEXT, yelp_token TEXT, yelp_token_secret TEXT, force_location INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_ag_categories (ag_category_id INTEGER PRIMARY KEY, fk_ag_id INTEGER, fk_yelp_category_master_id INTEGER, fk_other_category_id INTEGER, category_type TEXT , category_value TEXT, sort_order INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_ag_yelp_category_masters (yelp_category_master_id INTEGER PRIMARY KEY, category_name TEXT, category_icon TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_ag_places (ag_place_id INTEGER PRIMARY KEY, place_name TEXT, place_tagline TEXT, place_image TEXT, place_address TEXT, place_phone TEXT, place_description TEXT, place_latitude REAL, place_longitude REAL, place_city TEXT, place_state TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_ag_category_places (fk_ag_place_id INTEGER, fk_ag_category_id INTEGER)",
            "CREATE TABLE IF NOT EXISTS event_geofencing_masters (geofence_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL, radius REAL, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS event_geofencing_connections (connection_id INTEGER PRIMARY KEY, fk_geofence_id INTEGER, fk_feature_id INTEGER, row_id INTEGER, type INTEGER , delay INTEGER , entry_msg TEXT, exit_msg TEXT, start_time TEXT, end_time TEXT, fk_event_id TEXT, modified TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_task_master (gmfn_task_id INTEGER PRIMARY KEY, task_name TEXT, task_description TEXT, image TEXT, start_time TEXT, end_time TEXT, featured TEXT, popular INTEGER , sort_order INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_group_master (gmfn_group_id INTEGER PRIMARY KEY, group_name TEXT, group_description TEXT, featured TEXT, popular INTEGER, sort_order INTEGER, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_group_tasks (fk_gmfn_group_id INTEGER, fk_gmfn_task_id INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_task_redeem_codes (fk_gmfn_task_id INTEGER, fk_gmfn_code_id INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_redeem_code (gmfn_code_id INTEGER PRIMARY KEY, fk_gmfn_redeem_type_id INTEGER, redeem_value TEXT , point_value INTEGER, status TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_redeem_type_master (gmfn_redeem_type_id INTEGER PRIMARY KEY, type_name TEXT, type_description TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS gmfn_event_bonus_rules (bonus_rule_id INTEGER PRIMARY KEY, rule_name TEXT, point_value INTEGER, max_limit INTEGER, min_limit INTEGER, fk_rule_master_id INTEGER, attribute TEXT, fk_event_id TEXT, status TEXT)",
            "CREATE TABLE IF NOT EXISTS travel_aux_fields (small_field_id INTEGER PRIMARY KEY, field_name TEXT, sort_order INTEGER, fk_event_id TEXT)",
            "CREATE TABLE IF NOT EXISTS event_video_parts (video_part_id INTEGER PRIMARY KEY, fk_video_id INTEGER, part_name TEXT, video_url TEXT, sort_order INTEGER, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_rss_feeds (rss_id INTEGER PRIMARY KEY, feed_name TEXT, rss_link TEXT, rss_image TEXT, sort_order INTEGER, fk_feature_id INTEGER, fk_event_id TEXT, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_rss_tags (rss_tag_id INTEGER PRIMARY KEY, fk_rss_id INTEGER, field_name TEXT, tag_name TEXT, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_beacons (beacon_id INTEGER PRIMARY KEY, major INTEGER, minor INTEGER, min_distance REAL, max_distance REAL, enter_message TEXT, exit_message TEXT, nav_type INTEGER, fk_feature_id INTEGER, row_id INTEGER, fk_event_id TEXT, status TEXT, modified TEXT)",
            "CREATE TABLE IF NOT EXISTS event_coach_marks (coach_mark_id INTEGER PRIMARY KEY, image TEXT, sort_order INTEGER, fk_event_id TEXT, status TEXT, modified TEXT)"
    };
}
