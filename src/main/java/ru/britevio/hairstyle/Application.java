/*
 * Creates the analytics helper singleton before the base class's onCreate runs.
 */
package ru.britevio.hairstyle;

import tools.GAnalyticsHelper;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		GAnalyticsHelper.getInstance(this);
		
		super.onCreate();
	}
	
}
