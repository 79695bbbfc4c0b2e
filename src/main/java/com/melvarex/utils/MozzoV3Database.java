package com.melvarex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvarex.model.AppParameters;

import java.io.File;

/**
 * Read access to the database left by the former (V3) version of the app, kept in the app's
 * databases folder under the name of the V3 files folder.
 */
public class MozzoV3Database {

	private static SQLiteDatabase database;

	/**
	 * Opens the V3 database read-only, if there is one.
	 */
	public static void init(Context context) {
		File databaseFile = context.getDatabasePath(new File(AppParameters.V3_OLD_FILE_PATH).getName());
		database = databaseFile.exists() ? SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY) : null;
	}

	/**
	 * Same as SQLiteDatabase.query, or null when there is no V3 database or no such table.
	 */
	public static Cursor selectIfExists(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, boolean distinct) {
		if (database == null)
			return null;
		Cursor tableCursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table });
		boolean tableExists = tableCursor.moveToFirst();
		tableCursor.close();
		return tableExists ? database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, null) : null;
	}
}
