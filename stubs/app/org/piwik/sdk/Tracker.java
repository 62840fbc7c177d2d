// Stand-in for the Piwik analytics SDK's tracker, which can't be had here: it sends nothing.
package org.piwik.sdk;

public class Tracker {

	public Tracker setUserCustomVariable(int index, String name, String value) {
		return this;
	}

	public Tracker setUserId(String userId) {
		return this;
	}

	public Tracker trackScreenView(String path, String title) {
		return this;
	}

	public Tracker trackEvent(String category, String action) {
		return this;
	}
}
