package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics tracker (stubs/): logs each hit under the tag "Analytics", a screen
 * hit with the screen name, an event with its category, action and label.
 */
public class Tracker {
	private String screenName = null;

	Tracker() {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		if (HitBuilders.EVENT.equals(hit.get(HitBuilders.TYPE))) {
			Log.i("Analytics", "event " + hit.get("category") + " / " + hit.get("action") + " / " + hit.get("label"));
		} else {
			Log.i("Analytics", "screen " + screenName);
		}
	}
}
