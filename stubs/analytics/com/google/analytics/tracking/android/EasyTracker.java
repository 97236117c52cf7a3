// Stand-in for the Google Analytics library for Android, which Maven Central does not serve: the app's tracker calls land here and are only logged
// (tag "Analytics", one line per call). Nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/** The tracker: one instance per process. */
public class EasyTracker
{
	static final String TAG = "Analytics";
	private static EasyTracker instance;

	private EasyTracker()
	{
	}

	/** The tracker instance of this process. */
	public static synchronized EasyTracker getInstance(Context context)
	{
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	/** An activity started. */
	public void activityStart(Activity activity)
	{
		Log.i(TAG, "activity start " + name(activity));
	}

	/** An activity stopped. */
	public void activityStop(Activity activity)
	{
		Log.i(TAG, "activity stop " + name(activity));
	}

	/** Sends one event built by {@link MapBuilder}. */
	public void send(Map<String, String> event)
	{
		if (event == null)
			return;
		Log.i(TAG, oneLine("event " + event.get(MapBuilder.CATEGORY) + " " + event.get(MapBuilder.ACTION)
				+ " label=" + event.get(MapBuilder.LABEL) + " value=" + event.get(MapBuilder.VALUE)));
	}

	private static String name(Activity activity)
	{
		return activity == null ? "null" : activity.getClass().getSimpleName();
	}

	/** Keeps a log entry on one line (crash labels carry a stack trace). */
	static String oneLine(String text)
	{
		return text.replace("\r", "").replace("\n", " | ").replace("\t", " ");
	}
}
