/*
 * Extends SQLiteOpenHelper with a fixed schema version of 1 and leaves table creation and upgrades
 * to subclasses through createTables and upgradeTables. Every lifecycle callback records the
 * SQLiteDatabase it receives, so closeDatabase can close that handle before closing the helper
 * itself.
 */
package com.obvalin.teatalk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

	private SQLiteDatabase database;

	public BaseDatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.database = db;
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.database = db;
		upgradeTables(db, oldVersion, newVersion);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		this.database = db;
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onDowngrade(db, oldVersion, newVersion);
		this.database = db;
	}

	/**
	 * Closes the last handle seen by a callback, if there is one, and then the helper; before any
	 * callback has run, only close() is called.
	 */
	public void closeDatabase() {
		if(database != null) {
			database.close();
		}
		close();
	}


	public abstract void createTables(SQLiteDatabase db);

	public abstract void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

}
