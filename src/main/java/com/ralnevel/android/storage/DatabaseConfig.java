package com.ralnevel.android.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * <p/>
 * You can customize the configurations using 2 call backs
 */
public abstract class DatabaseConfig
{

	/**
	 * To run the code for creating new tables/columns etc.
	 *
	 * @param db Database to create/upgrade
	 *
	 * @throws Exception
	 */
	public abstract void onCreate(SQLiteDatabase db) throws Exception;

	/**
	 * To run the code for upgrading tables/columns etc.
	 *
	 * @param db Database to create/upgrade
	 *
	 * @throws Exception
	 */
	public abstract void onUpgrade(SQLiteDatabase db) throws Exception;

}
