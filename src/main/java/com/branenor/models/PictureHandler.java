package com.branenor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.branenor.div.Functions;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.interfaces.OnPictureDownloadDone;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for gallery pictures and an asynchronous, cache-backed picture download.
 */
public class PictureHandler
{
	// constants for picture sending
	public final static int SUCCESS = 1000;
	public final static int FAILURE = -100;

	/**
	 * Configures and returns the bitmap of a selected picture from the phone
	 * gallery.
	 * 
	 * @param newWidth
	 *            The new picture width for resizing
	 * @param newHeight
	 *            The new picture height for resizing
	 * @param picture
	 *            Picture uri from the phone gallery
	 * @param context
	 *            The context
	 * @return The resized picture
	 * @throws FileNotFoundException
	 *             If the picture cannot be opened
	 */
	public static Bitmap configurePictureFromPhone(int newWidth, int newHeight,
			Uri picture, Context context) throws FileNotFoundException
	{
		// Stays null only if decoding fails without throwing, in which case null is returned.
		Bitmap returnPicture = null;
		try
		{
			// get the image
			InputStream in = context.getContentResolver().openInputStream(picture);
			Bitmap yourSelectedImage = BitmapFactory.decodeStream(in);
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
			if (yourSelectedImage == null)
			{
				return null;
			}

			// resize the image
			returnPicture = Bitmap.createScaledBitmap(yourSelectedImage,
					newWidth, newHeight, false);
		}
		catch (FileNotFoundException e)
		{
			// Only the message changes; the caller still gets a FileNotFoundException.
			throw new FileNotFoundException(
					"Something went wrong when getting the picture.");
		}

		return returnPicture;
	}

	/**
	 * Downloads the picture from the given URL asynchronously
	 * 
	 * @param con
	 *            The object callback for the task.
	 * @param URL
	 *            The URL for the download picture.
	 * @param tag
	 *            The tag for send back which image was downloaded
	 * @param cache
	 *            Whether the image will be cached
	 */
	public void getBitmapFromUrl(OnPictureDownloadDone con, String URL, String tag, boolean cache)
	{
		// Each call starts its own task, so several downloads can run at once and finish in any
		// order.
		new DownloadImageTask(con, tag, cache).execute(URL);
	}

	/**
	 * Runs the cache lookup and network fetch off the main thread and reports back on it in
	 * onPostExecute.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
	{
		private OnPictureDownloadDone con;
		private String tag;
		private boolean cache;

		public DownloadImageTask(OnPictureDownloadDone connection, String tag, boolean cache)
		{
			this.con = connection;
			this.tag = tag;
			this.cache = cache;
		}

		protected Bitmap doInBackground(String... urls)
		{
			String urldisplay = urls[0];
			Bitmap picture = null;
			// A null or empty URL skips the cache and network and reports a null bitmap.
			if (urldisplay != null && urldisplay.length() > 0)
			{
				// check cache for picture first
				SQLiteCommands slc = new SQLiteCommands(BranenorApplication.getAppContext());
				slc.open();
				// The cache key is the hash of the URL, and addPicture below must use the same key
				// for a hit.
				picture = slc.getPicture(Functions.stringToHash(urldisplay));
				if (picture == null) // picture not in cache
				{

					try
					{
						// Any failure from here on, including a bad URL or I/O error, ends in the
						// catch and returns null.
						InputStream in = new java.net.URL(urldisplay).openStream();
						if (in != null)
						{
							picture = BitmapFactory.decodeStream(in);
							in.close();

							// add new picture to cache
							if (cache)
							{
								// The picture is stored only when caching was asked for.
								slc.addPicture(Functions.stringToHash(urldisplay), picture);
							}
							slc.close();
						}
						else
						{
							slc.close();
						}
					}
					catch (Exception e)
					{
						slc.close();
						picture = null;
					}
				}
				else
				{
					slc.close();
				}
			}
			return picture;
		}

		protected void onPostExecute(Bitmap result)
		{
			Bitmap useResult;
			Bitmap.Config config;
			if (result != null && con != null)
			{
				config = result.getConfig();
				// The callback gets a mutable copy because the decoded original is recycled right
				// after.
				useResult = result.copy(config, true);

				con.receiveReturnResult(useResult, this.tag);
				result.recycle();
			}
			else if (con != null)
			{
				// A failed or empty download still reaches the callback with null, so the caller
				// can tell which tag failed.
				con.receiveReturnResult(null, this.tag);
			}
		}
	}

}
