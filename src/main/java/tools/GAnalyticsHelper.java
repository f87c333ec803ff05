package tools;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import ru.britevio.hairstyle.R;

/**
 * One analytics tracker per process, made from R.xml.ga_tracker. Every screen sends its hits
 * through it.
 */
public class GAnalyticsHelper {
	private static GAnalyticsHelper instance = null;
	private Tracker tracker;

	private GAnalyticsHelper(Context context) {
		tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.ga_tracker);
	}

	public static synchronized GAnalyticsHelper getInstance(Context context) {
		if (instance == null) {
			instance = new GAnalyticsHelper(context.getApplicationContext());
		}
		return instance;
	}

	public Tracker getTracker() {
		return tracker;
	}
}
