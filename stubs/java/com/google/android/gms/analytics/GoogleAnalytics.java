package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service (stubs/, not the real library): hands out trackers that
 * write each hit to the log instead of sending it.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance = null;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
