// Stand-in for the Piwik analytics SDK, which can't be had here: hands out trackers that send nothing.
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class Piwik {
	private static Piwik instance;

	public static synchronized Piwik getInstance(Context context) {
		if (instance == null)
			instance = new Piwik();
		return instance;
	}

	/**
	 * Throws MalformedURLException for an address that is not a URL, as the real SDK does.
	 */
	public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
		new URL(trackerUrl);
		return new Tracker();
	}
}
