/*
 * Defines the schema and version of the app's local SQLite database, "pendingmessages.db", and the
 * table and column names that SQLiteCommands uses in its queries. The Android framework calls
 * onCreate when the database file does not exist yet; it creates only the picture cache table and
 * the SMS gateway table. When the stored version is lower than DATABASE_VERSION, onUpgrade drops
 * every table and rebuilds through onCreate.
 */
package com.branenor.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLHelper extends SQLiteOpenHelper
{

	// columns for contacts/businesscards shared
	public static final String SHARE_ID = "id";
	public static final String SHARE_USER_ID = "userid";
	public static final String SHARE_CARD_ID = "bcid";
	public static final String SHARE_TYPE = "type";
	public static final String SHARE_STATUS = "status";
	public static final String SHARE_NAME = "name";
	public static final String SHARE_CONTACT = "contact";
	public static final String SHARE_COMPANY = "company";
	public static final String SHARE_NOTE = "note";
	public static final String SHARE_DATE = "date";

	public static final String TABLE_SHARE_HISTORY = "share_history";

	// columns for pending emails
	public static final String TABLE_NAME_EMAIL = "pending_emails";
	public static final String COLUMN_ID_EMAIL = "id";
	public static final String COLUMN_TOKEN = "token";
	// business card id
	public static final String COLUMN_BCID = "bcid";
	public static final String COLUMN_EMAIL = "email";

	// columns for pending sms
	public static final String TABLE_NAME_SMS = "pending_sms";
	public static final String COLUMN_NUMBER = "phone";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_ID_SMS = "id";

	// columns for picture downloading
	public static final String TABLE_NAME_PICTURES = "pic_database";
	/**
	 * Holds the lookup key, not the raw address: PictureHandler passes a hash of the URL, and
	 * SQLiteCommands stores it with "/" replaced by "_".
	 */
	public static final String PICTURE_ID = "url";
	public static final String PICTURE_PATH = "picturepath";
	/**
	 * Written as "yyyy-MM-dd HH:mm:ss" text, so getPicture can compare it with Datetime(?) and
	 * treat rows older than seven days as misses.
	 */
	public static final String PICTURE_ADDED_DATE = "picture_added";

	// columns when using gateways for sms in email view
	public static final String TABLE_NAME_SMSGATEWAY = "gateway_sms";
	/**
	 * Reuses the column names "phone" and "text" from the SMS table; this is harmless because they
	 * live in a different table.
	 */
	public static final String COLUMN_NUMBER_GATEWAY = "phone";
	public static final String COLUMN_NAME = "text";
	public static final String COLUMN_ID_SMSGATEWAY = "id";

	private static final String DATABASE_NAME = "pendingmessages.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which discards all cached
	 * picture rows and pending gateway entries.
	 */
	private static final int DATABASE_VERSION = 6;

	// Database creation sql statement
	private static final String DATABASE_CREATE_EMAIL = "create table "
			+ TABLE_NAME_EMAIL + "(" + COLUMN_ID_EMAIL
			+ " integer primary key autoincrement, " + COLUMN_TOKEN
			+ " text not null, " + COLUMN_BCID + " integer not null, "
			+ COLUMN_EMAIL + " text not null);";

	private static final String DATABASE_CREATE_SMS = "create table "
			+ TABLE_NAME_SMS + "(" + COLUMN_ID_SMS
			+ " integer primary key autoincrement, " + COLUMN_NUMBER
			+ " text not null, " + COLUMN_TEXT + " text not null);";

	/**
	 * The text primary key lets SQLiteCommands.replace overwrite an earlier row for the same key
	 * instead of adding a duplicate.
	 */
	private static final String DATABASE_PICTURES = "create table "
			+ TABLE_NAME_PICTURES + "(" + PICTURE_ID + " text primary key, "
			+ PICTURE_PATH + " text not null, " + PICTURE_ADDED_DATE
			+ " datetime not null);";

	private static final String DATABASE_CREATE_SMSGATEWAY = "create table "
			+ TABLE_NAME_SMSGATEWAY + "(" + COLUMN_ID_SMSGATEWAY
			+ " integer primary key autoincrement, " + COLUMN_NUMBER_GATEWAY
			+ " text not null, " + COLUMN_NAME + " text);";

	private static final String DATABASE_CREATE_SHARE_HISTORY = "CREATE TABLE "
			+ TABLE_SHARE_HISTORY
			+ "("
			+ SHARE_ID
			+ " integer primary key autoincrement, "
			+ SHARE_TYPE
			+ " text not null, "
			+ SHARE_STATUS
			+ " text not null, "
			+ SHARE_CARD_ID
			+ " integer not null, "
			+ SHARE_USER_ID
			+ " integer not null, "
			+ SHARE_CONTACT
			+ " text not null, "
			+ SHARE_NAME
			+ " text, "
			+ SHARE_COMPANY
			+ " text, "
			+ SHARE_NOTE
			+ " text, "
			+ SHARE_DATE + " text not null)";

	public SQLHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Runs only once per database file, so a table added here reaches existing installs only
		// through a version bump.
		database.execSQL(DATABASE_PICTURES);
		database.execSQL(DATABASE_CREATE_SMSGATEWAY);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(SQLHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// IF EXISTS keeps these drops from failing for tables that onCreate never made; cached
		// image files on storage are not deleted, only their rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHARE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_EMAIL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PICTURES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SMSGATEWAY);
		onCreate(db);
	}

}
