/*
 * SQLite helper for one profile table; getIsUseAutoConfigProfile and updateProfileFromDB both read
 * its first row, the latter copying the three numbers into a StructConfigParameters that
 * getProfile then returns. Nothing here inserts rows.
 */
package com.welrovo.eventparking43;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import IDTech.MSR.XMLManager.StructConfigParameters;

/** The uniMag reader's stored AutoConfig profile and whether to use it. */
public class ProfileDatabase extends SQLiteOpenHelper {

	/**
	 * Null until updateProfileFromDB finds a row.
	 */
	private StructConfigParameters profile = null;

	public ProfileDatabase(Context context) {
		super(context, "profile.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE profile (use_auto_config INTEGER, frequence_input INTEGER, frequence_output INTEGER, baud_rate INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void initializeDB() {
		// Opening the database runs onCreate on first use, so the table exists before any query.
		getWritableDatabase();
	}

	public boolean getIsUseAutoConfigProfile() {
		Cursor c = getReadableDatabase().rawQuery("SELECT use_auto_config FROM profile", null);
		try {
			// False for an empty table and for any stored value other than 1.
			return c.moveToFirst() && c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}

	/** Loads the stored profile; false when there is none. */
	public boolean updateProfileFromDB() {
		Cursor c = getReadableDatabase().rawQuery("SELECT frequence_input, frequence_output, baud_rate FROM profile", null);
		try {
			// With no row the previously loaded profile, if any, is left as it was.
			if (!c.moveToFirst())
				return false;
			profile = new StructConfigParameters();
			profile.setFrequenceInput(c.getInt(0));
			profile.setFrequenceOutput(c.getInt(1));
			profile.setBaudRate(c.getInt(2));
			return true;
		} finally {
			c.close();
		}
	}

	public StructConfigParameters getProfile() {
		return profile;
	}
}
