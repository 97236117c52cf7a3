// Stand-in for the Google Analytics library for Android, which Maven Central does not serve: builds the event map that the tracker (EasyTracker) logs.
// Nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builder of one event: category, action, label and an optional value. */
public class MapBuilder
{
	static final String CATEGORY = "category", ACTION = "action", LABEL = "label", VALUE = "value";
	private final Map<String, String> fields = new LinkedHashMap<>();

	private MapBuilder(String category, String action, String label, Long value)
	{
		fields.put(CATEGORY, category);
		fields.put(ACTION, action);
		fields.put(LABEL, label);
		fields.put(VALUE, value == null ? null : value.toString());
	}

	/** A builder for an event. */
	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		Log.i(EasyTracker.TAG, EasyTracker.oneLine("build event " + category + " " + action + " label=" + label + " value=" + value));
		return new MapBuilder(category, action, label, value);
	}

	/** The event's fields. */
	public Map<String, String> build()
	{
		Log.i(EasyTracker.TAG, "event ready " + fields.get(CATEGORY) + " " + fields.get(ACTION));
		return new LinkedHashMap<>(fields);
	}
}
