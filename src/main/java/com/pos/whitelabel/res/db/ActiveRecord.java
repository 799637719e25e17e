/*
 * Shared base for table models. A subclass holds one row's fields and implements finding, loading,
 * saving and deleting against the SQLiteDatabase injected after construction.
 */
package com.pos.whitelabel.res.db;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table models: each model reads and writes its own table through the connection
 * handed over with setSQLiteDatabase, usually DatabaseAdapter.getInstance(ctx).getDatabase().
 */
public abstract class ActiveRecord {

	/**
	 * Resources passed at construction and kept for subclasses.
	 */
	protected Resources res;
	/**
	 * Null until setSQLiteDatabase is called, so subclasses must not use it before then.
	 */
	protected SQLiteDatabase db;

	public ActiveRecord(Resources res) {
		this.res = res;
	}

	public void setSQLiteDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Cursor over every row of the table; the caller closes it.
	 */
	public abstract Cursor findAll();

	public abstract void load() throws RecordNotFoundException;

	/**
	 * Fills this object from the row with the given id, or throws when there is none.
	 */
	public abstract void load(int id) throws RecordNotFoundException;

	public abstract void reload() throws RecordNotFoundException;

	/**
	 * Inserts or updates the row; -1 when it could not be stored.
	 */
	public abstract long save();

	public abstract boolean delete();

	public abstract boolean delete(long time);

	public abstract int searchId(String key) throws RecordNotFoundException;

	/**
	 * A record can only be stored through an open connection; subclasses add their own checks.
	 */
	public boolean validate() {
		// False before setSQLiteDatabase is called and after the connection is closed.
		return db != null && db.isOpen();
	}
}
