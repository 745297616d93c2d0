/*
 * Stores and reads per-profile travel fields in the local SQLite database. saveMyTravelInfo writes
 * rows from a JSON array into travel_aux_fields_data, getTravelInfo joins those rows with their
 * field definitions for the current profile, and clearTravelData deletes one event's rows. All
 * three obtain the database through DatabaseUtil.getDatabaseInstance and print the exceptions they
 * catch instead of rethrowing them; saveMyTravelInfo catches only DbException.
 */
package com.ralnevel.android.eventedge.travel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TravelDAO
{
	/**
	 * INSERT OR REPLACE makes a row that conflicts on a unique key overwrite the stored row
	 * instead of failing.
	 */
	private static final String	INSERT_TRAVEL_DATA 		= "INSERT OR REPLACE into travel_aux_fields_data (data_id,fk_field_id,fk_travel_id,link,value,created,modified,status,fk_profile_id,fk_event_id) values(?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Returns only active rows ('A') for one profile, ordered by the field's sort_order; the join
	 * supplies the display name.
	 */
	private static final String	GET_TRAVEL_INFO 	= "SELECT data_id, field_name, value, link FROM travel_aux_fields_data AS td JOIN travel_aux_fields ON fk_field_id = small_field_id WHERE td.status = 'A' AND td.fk_profile_id=? ORDER BY sort_order";

	public static final void saveMyTravelInfo(JSONArray dataArray, String profileId, String eventId)
	{
		SQLiteStatement insertStatatement = null;
		try
		{
			SQLiteDatabase databaseInstance = DatabaseUtil.getDatabaseInstance();

			// Compiled once and reused for every array element; its bindings are cleared after
			// each execute.
			insertStatatement = databaseInstance.compileStatement(INSERT_TRAVEL_DATA);

			for (int i = 0; i < dataArray.length(); i++)
			{
				// optJSONObject gives null for entries that are not objects, and those are
				// skipped; missing keys bind as empty strings through optString.
				JSONObject data = dataArray.optJSONObject(i);

				if (data == null)
					continue;
				// Bind indexes start at 1 and must follow the column order of INSERT_TRAVEL_DATA.
				int column = 1;

				insertStatatement.bindString(column++, data.optString("data_id"));
				insertStatatement.bindString(column++, data.optString("fk_field_id"));
				insertStatatement.bindString(column++, data.optString("fk_travel_id"));
				insertStatatement.bindString(column++, data.optString("link"));
				insertStatatement.bindString(column++, data.optString("value"));
				insertStatatement.bindString(column++, data.optString("created"));
				insertStatatement.bindString(column++, data.optString("modified"));
				insertStatatement.bindString(column++, data.optString("status"));
				insertStatatement.bindString(column++, profileId);
				insertStatatement.bindString(column++, eventId);
				insertStatatement.execute();
				insertStatatement.clearBindings();

			}

		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (insertStatatement != null)
				insertStatatement.close();
			DatabaseUtil.closeResource(null, null);
		}

	}

	public static ArrayList<TravelInfoVO> getTravelInfo()
	{
		Cursor cursor = null;
		// Stays null when the query returns no rows or throws, so callers get null rather than an
		// empty list.
		ArrayList<TravelInfoVO> items = null;

		try
		{
			SQLiteDatabase databaseInstance = DatabaseUtil.getDatabaseInstance();
			// Uses the profile id held in EventEdgeApplication rather than a parameter.
			cursor = databaseInstance.rawQuery(GET_TRAVEL_INFO, new String[] { EventEdgeApplication.PROFILE_ID });

			if (cursor.moveToFirst())
			{
				items = new ArrayList<TravelInfoVO>(cursor.getCount());

				cursor.moveToFirst();

				// Column indexes are looked up once, before the row loop.
				int fieldIdIndex = cursor.getColumnIndex("data_id");
				int fieldNameIndex = cursor.getColumnIndex("field_name");
				int valueIndex = cursor.getColumnIndex("value");
				int linkIndex = cursor.getColumnIndex("link");

				do
				{
					TravelInfoVO travelInfo = new TravelInfoVO();
					travelInfo.setFieldId(cursor.getString(fieldIdIndex));
					travelInfo.setFieldName(cursor.getString(fieldNameIndex));
					travelInfo.setValue(cursor.getString(valueIndex));
					travelInfo.setLink(cursor.getString(linkIndex));
					items.add(travelInfo);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DatabaseUtil.closeResource(null, cursor);
		}
		return items;
	}

	public static void clearTravelData(String eventId)
	{
		try
		{
			SQLiteDatabase databaseInstance = DatabaseUtil.getDatabaseInstance();
			// Deletes every row of that event, whatever its status or profile.
			databaseInstance.delete("travel_aux_fields_data", "fk_event_id=?", new String[] { eventId });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
