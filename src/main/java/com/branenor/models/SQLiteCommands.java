package com.branenor.models;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Wraps the database for the picture cache and gateway tables; open() must be called before any
 * query method.
 */
public class SQLiteCommands
{

	// database and helper
	private SQLiteDatabase database;
	private SQLHelper dbHelper;

	// column selectors
	private String[] allColumnsPicture = { SQLHelper.PICTURE_ID, SQLHelper.PICTURE_PATH, SQLHelper.PICTURE_ADDED_DATE };
	private String[] allColumnsGateway = { SQLHelper.COLUMN_ID_SMSGATEWAY, SQLHelper.COLUMN_NUMBER_GATEWAY,
			SQLHelper.COLUMN_NAME };

	/**
	 * This pattern sorts as text in time order, matching the Datetime() comparison in getPicture.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public SQLiteCommands(Context context)
	{
		dbHelper = new SQLHelper(context);
	}

	public synchronized void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes the database for every user of this instance.
	 */
	public synchronized void close()
	{
		dbHelper.close();
	}

	/**
	 * Used for deleting all pictures from the phone
	 */
	public void deleteAllPictures()
	{
		Cursor cursor = this.database.query(SQLHelper.TABLE_NAME_PICTURES,
				this.allColumnsPicture, null, null, null, null, null);

		cursor.moveToFirst();
		// loop through the pictures and delete those from the phone
		while (!cursor.isAfterLast())
		{
			// Index 1 is the path column, following the order of allColumnsPicture.
			File file = new File(cursor.getString(1));
			// A file that is already gone makes delete return false, and the loop keeps going.
			file.delete();
			cursor.moveToNext();
		}
		cursor.close();

		// delete all the pictures from db
		this.database.delete(SQLHelper.TABLE_NAME_PICTURES, null, null);
	}

	/**
	 * Used for when using gateways to send sms in email view, inserts the sms
	 * details
	 * 
	 * @param number
	 *            The phone number for the sms
	 * @param nameText
	 *            The text of the sms
	 */
	public synchronized void addSMSGatewayInput(String number, String nameText)
	{
		if (this.database.isOpen())
		{
			ContentValues values = new ContentValues();
			values.put(SQLHelper.COLUMN_NUMBER_GATEWAY, number);
			values.put(SQLHelper.COLUMN_NAME, nameText);

			this.database.insert(SQLHelper.TABLE_NAME_SMSGATEWAY, null, values);
		}
		else
		{
			Log.e(getClass().getName(), "Please open db before inserting");
		}
	}

	/**
	 * Used for when using gateways to send sms in email view, opens the
	 * database and returns the first pending entry. The database stays open
	 * when an entry is found.
	 * 
	 * @return The id, phone number and text of the entry, null if there is none
	 */
	public synchronized String[] getNextSMSGatewayInput()
	{
		String[] result = null;

		// Opens the database itself; on a hit it stays open and the caller must close it.
		open();
		Cursor cursor = this.database.query(SQLHelper.TABLE_NAME_SMSGATEWAY,
				this.allColumnsGateway, null, null, null, null, null);
		if (cursor.moveToFirst())
		{
			// The id is returned as text so all three fields fit one String array.
			result = new String[] { cursor.getInt(0) + "", cursor.getString(1),
					cursor.getString(2) };
			cursor.close();
		}
		else
		{
			cursor.close();
			close();
		}
		return result;
	}

	/**
	 * Used for deleting a sms gateway entry based on its phone number
	 * 
	 * @param key
	 *            The phone number for deleting
	 */
	public synchronized void deleteSMSGatewayInput(String key)
	{
		if (this.database.isOpen())
		{
			int result = this.database.delete(SQLHelper.TABLE_NAME_SMSGATEWAY,
					SQLHelper.COLUMN_NUMBER_GATEWAY + " = ?", new String[] { key });
			// Zero rows deleted is only logged, and every row with this number is removed at once.
			if (result <= 0)
			{

				Log.e(getClass().getName(), "No Deleted");
			}
		}

	}

	/**
	 * Used for inserting a new picture to the download cache table
	 * 
	 * @param url
	 *            The url of the picture
	 * @param bm
	 *            The bitmap of the picture
	 */
	@SuppressLint("SimpleDateFormat")
	public void addPicture(final String url, final Bitmap bm)
	{
		// This is null if the picture directory cannot be created; the picture is then not cached.
		File path = getOutputMediaFile(url);
		if (path == null)
		{
			return;
		}

		ContentValues values = new ContentValues();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] data = stream.toByteArray();

		FileOutputStream fos = null;
		try
		{
			// save picture to phone
			fos = new FileOutputStream(path);
			fos.write(data);
			fos.close();

			// save the url and path to the db
			values.put(SQLHelper.PICTURE_ID, url.replace("/", "_"));
			values.put(SQLHelper.PICTURE_PATH, path.getAbsolutePath());
			values.put(SQLHelper.PICTURE_ADDED_DATE,
					this.dateFormat.format(new Date()));
			// replace overwrites an older row with the same key and refreshes its date.
			this.database.replace(SQLHelper.TABLE_NAME_PICTURES, null, values);
		}
		catch (FileNotFoundException e)
		{
			Log.e("ERROR", e.toString());
		}
		catch (IOException e)
		{
			Log.e("ERROR", e.toString());
			try
			{
				fos.close();
			}
			catch (IOException closeError)
			{
			}
		}
	}

	/**
	 * Used for retrieving a picture bitmap based on the url
	 * 
	 * @param incUrl
	 *            The url to the picture
	 * @return The the bitmap of a picture, null if not found
	 */
	public Bitmap getPicture(String incUrl)
	{
		String url = incUrl.replace("/", "_");
		Bitmap bitmap = null;
		// Get the date from 1 week ago
		Calendar cal = Calendar.getInstance();
		// A picture added more than seven days ago counts as missing, so it is downloaded again.
		cal.add(Calendar.DATE, -7);
		Cursor cursor = this.database.query(SQLHelper.TABLE_NAME_PICTURES,
				this.allColumnsPicture, SQLHelper.PICTURE_ID + " = ?"
						+ " AND " + SQLHelper.PICTURE_ADDED_DATE
						+ " >= Datetime(?)",
				new String[] { url, this.dateFormat.format(cal.getTime()) },
				null, null, null);
		if (cursor.moveToFirst())
		{
			String bitmapPath = cursor.getString(1);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The cached bitmap is decoded as ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// A row whose file was removed gives a null bitmap, which callers treat as a miss.
			bitmap = BitmapFactory.decodeFile(bitmapPath, options);
		}
		cursor.close();
		return bitmap;
	}

	/**
	 * Returns the file path based on the url
	 * 
	 * @param url
	 *            The url to the picture
	 * @return The file, null if the directory could not be created
	 */
	private File getOutputMediaFile(String url)
	{
		File mediaFile;
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"BranenorPhotos");
		if (!mediaStorageDir.exists())
		{
			if (!mediaStorageDir.mkdirs())
			{
				mediaFile = null;
			}
			else
			{

				// The file name is the key with "/" replaced by "_", so the same key always maps
				// to the same file.
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ url.replace("/", "_") + ".png");
			}
		}
		else
		{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ url.replace("/", "_") + ".png");
		}

		return mediaFile;
	}

}
