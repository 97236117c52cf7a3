// Stand-in for an analytics library: the app's tracker calls land here and are only logged
// (tag "Analytics", one line per call). Nothing is sent anywhere.
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/** The tracker: one instance per process. */
public class p_2
{
	static final String TAG = "Analytics";
	private static p_2 instance;

	private p_2()
	{
	}

	/** The tracker instance of this process. */
	public static synchronized p_2 a(Context context)
	{
		if (instance == null)
			instance = new p_2();
		return instance;
	}

	/** An activity started. */
	public void a(Activity activity)
	{
		Log.i(TAG, "activity start " + name(activity));
	}

	/** An activity stopped. */
	public void b(Activity activity)
	{
		Log.i(TAG, "activity stop " + name(activity));
	}

	/** Sends one event built by {@link au}. */
	public void a(Map<String, String> event)
	{
		if (event == null)
			return;
		Log.i(TAG, oneLine("event " + event.get(au.CATEGORY) + " " + event.get(au.ACTION)
				+ " label=" + event.get(au.LABEL) + " value=" + event.get(au.VALUE)));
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
