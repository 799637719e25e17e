/*
 * Keeps one SQLite connection to a transaction-record database for the whole process, in static
 * fields that every instance shares. getInstance calls initialize once. initialize builds the
 * adapter, which resolves the app-private file path and copies in any database file found under an
 * external-storage directory, and then opens the file for writing. getWritableDatabase opens the
 * file by path, runs onCreate or onUpgrade inside a transaction and then replaces the shared
 * connection. getReadableDatabase tries a writable open first and falls back to a read-only one.
 * close releases the connection and clears the instance, so the next getInstance builds a fresh
 * adapter.
 */
package com.pos.whitelabel.res.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DB connection handler
 */
public class DatabaseAdapter extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseAdapter";

	/**
	 * The same file name is used at both the external-storage location and the app-private
	 * location.
	 */
	private static final String DATABASE_NAME = "secureswype.db";
	public static final String SD_CARD_DATA_DIR = "data";
    private static final String DATABASE_DIR = "databases";
	/**
	 * Both open methods compare the file's stored version with this value, and a stored version of
	 * 0 marks a newly created file.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Set while an open is in progress and reset in finally, so a nested open call during
	 * onCreate, onUpgrade or onOpen throws IllegalStateException instead of recursing.
	 */
	private boolean isInitializing = false;
    private String dbFilePath;
	/**
	 * Static, so every adapter and every caller of getDatabase sees the connection that the last
	 * successful open published.
	 */
	private static SQLiteDatabase db = null;
	private static DatabaseAdapter dbAdapter = null;

    /**
     * Constructs a connection to the database using the database file located in the
     * application's private storage, carrying over a file left on the external storage
     * of the device by earlier versions.
     */
	private DatabaseAdapter(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
        Log.d(TAG, "DatabaseAdapter()");

        // For example, this resolves to the external-storage root followed by "/data/<package
        // name>/databases".
        File legacyPath = new File(Environment.getExternalStorageDirectory() + File.separator + SD_CARD_DATA_DIR
                + File.separator + context.getPackageName() + File.separator + DATABASE_DIR);
        File legacyFile = new File(legacyPath + File.separator + DATABASE_NAME);

        File dbFile = context.getDatabasePath(DATABASE_NAME);
        File dataPath = dbFile.getParentFile();
        dbFilePath = dbFile.getPath();

        // FileOutputStream cannot create a file whose parent directory is missing, so the
        // directory must exist before the copy below.
        if (dataPath != null && !dataPath.exists()) {
            dataPath.mkdirs();
        }

        // The copy runs in the constructor so that the file is already in place when initialize
        // opens it right afterwards.
        moveLegacyDatabase(legacyFile, dbFile);
	}

    /**
     * Copies a database file from its former location into the current one and
     * removes the former file once copied.
     */
    private static void moveLegacyDatabase(File legacyFile, File dbFile) {
        // Copies nothing when there is no file to carry over, or when the app-private file already
        // exists and would otherwise be overwritten.
        if (!legacyFile.exists() || dbFile.exists()) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = new FileInputStream(legacyFile);
            out = new FileOutputStream(dbFile);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The stream is closed inside the try and then nulled so that finally does not close
            // it twice, and an IOException from this close is counted as a failed copy.
            out.close();
            out = null;
            copied = true;
        } catch (IOException e) {
            Log.w(TAG, "Error moving the database file.", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "Error closing the database file.");
            }
        }
        // On failure the partial target is deleted, so the existence check above lets the next
        // start retry the copy from the still-intact external file.
        if (copied) {
            legacyFile.delete();
        } else {
            dbFile.delete();
        }
    }

    /**
     * Retrieves a connection to the database, falling back to read-only mode
     * when it can't be opened for writing.
     */
	public synchronized SQLiteDatabase getReadableDatabase() {
        Log.d(TAG, "getReadableDatabase()");

        // Returns any open shared connection, even a read-only one.
        if (db != null && db.isOpen()) {
			return db;
		}

		if (isInitializing) {
			throw new IllegalStateException("getReadableDatabase() called recursively");
		}

		// Failure to open for writing surfaces as SQLiteException, which is logged here before
		// falling through to the read-only attempt.
		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			Log.e(TAG, "Couldn't open " + DATABASE_NAME + " for writing (will try read-only):", e);
		}

		SQLiteDatabase db = null;
		try {
			isInitializing = true;
            db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY);
			// A read-only connection cannot run onCreate or onUpgrade, so any version mismatch is
			// rejected, including a brand-new file at version 0.
			if (db.getVersion() != DATABASE_VERSION) {
				throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion() + " to " + DATABASE_VERSION + ": " + dbFilePath);
			}
			onOpen(db);
			Log.w(TAG, "Opened " + DATABASE_NAME + " in read-only mode");
			DatabaseAdapter.db = db;
			return DatabaseAdapter.db;
		} finally {
			isInitializing = false;
			// Closes the local connection only when it was never published, that is when the
			// version check or onOpen threw.
			if (db != null && db != DatabaseAdapter.db) {
                db.close();
            }
		}
	}

    /**
     * Opens (creating or upgrading if needed) the database file for writing.
     */
	public synchronized SQLiteDatabase getWritableDatabase() {
        Log.d(TAG, "getWritableDatabase()");

        // A shared read-only connection does not satisfy this check, so a writable one is opened
        // and then takes its place.
        if (db != null && db.isOpen() && !db.isReadOnly()) {
			return db;
		}

		if (isInitializing) {
			throw new IllegalStateException("getWritableDatabase() called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			isInitializing = true;
            db = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
			int version = db.getVersion();
			if (version != DATABASE_VERSION) {
				// Schema work and setVersion commit together. If onCreate or onUpgrade throws,
				// endTransaction rolls back and the version stays unchanged, so the next open
				// tries again.
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, DATABASE_VERSION);
					}
					db.setVersion(DATABASE_VERSION);
					db.setTransactionSuccessful();
				}
				finally {
					db.endTransaction();
				}
			}
			onOpen(db);
			success = true;
			return db;
		}
		finally {
			isInitializing = false;
			// On success the previous shared connection, such as a read-only one, is closed and
			// replaced. On failure only the new connection is closed and the exception propagates.
			if (success) {
                if (DatabaseAdapter.db != null) {
                    try {
                        DatabaseAdapter.db.close();
                    } catch (Exception e) {
                        Log.w(TAG, "Error closing the database.");
                    }
				}
				DatabaseAdapter.db = db;
			}
			else {
                if (db != null)
                    db.close();
            }
		}
	}

    /**
     * Called when the database is first created. This will create the
     * transaction table.
     */
	public void onCreate(SQLiteDatabase db) {
        // Creates the transaction_rec table; amount columns are integers and transaction_date is
        // declared long.
        Log.d(TAG, "onCreate()");

        Log.d(TAG, "onCreate db rate");
        db.execSQL("CREATE TABLE transaction_rec (_id integer primary key autoincrement,"+
                " terminal_id text not null, transaction_id text not null,"+
                " transaction_date long not null,"+
                " transaction_latitude double not null,"+
                " transaction_longitude double not null,"+
                " transaction_amount integer not null,"+
                " tax_amount integer not null,"+
                " gratuity_amount integer not null,"+
                " total_amount integer not null,"+
                " payment_type integer not null,"+
                " payment_method text not null,"+
                " card_reader_sn text not null,"+
                " card_number text not null,"+
                " approval text not null,"+
                " status integer not null);");
    }

    /**
     * Called once the DB needs to have an upgrade.
     */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Changes no schema here; getWritableDatabase still stamps DATABASE_VERSION on the file
		// afterwards.
		Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
	}


    /**
     * Creates the shared instance and opens its database if not done yet.
     */
    private static synchronized void initialize(Context context) {
        Log.d(TAG, "initialize()");

        // Synchronized on the class, so concurrent first calls build one adapter, and only the
        // context from that first call is used.
        if (dbAdapter == null) {
            dbAdapter = new DatabaseAdapter(context, DATABASE_NAME, null,
                    DATABASE_VERSION);
            db = dbAdapter.getWritableDatabase();
        }
    }

	/**
	 * Returns the shared adapter, creating it and opening its database on the first call or on the
	 * first call after close.
	 */
	public static final DatabaseAdapter getInstance(Context context) {
        Log.d(TAG, "getInstance()");

        initialize(context);

		return dbAdapter;
	}

    /**
     * Retrieve the database connection instance.
     */
	public SQLiteDatabase getDatabase() {
        // Returns the shared connection as it stands, without reopening it.
        Log.d(TAG, "getDatabase()");
		return db;
	}

    @Override
    public synchronized void close() {
        Log.d(TAG, "close()");
        // Closes the shared connection and drops the instance. A later getInstance sees a
        // connection that is no longer open and opens a new one.
        if (dbAdapter != null) {
            db.close();
            dbAdapter = null;
        }
    }
}
