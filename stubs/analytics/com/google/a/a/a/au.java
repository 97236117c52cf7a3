// Stand-in for an analytics library: builds the event map that the tracker (p_2) logs.
// Nothing is sent anywhere.
package com.google.a.a.a;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builder of one event: category, action, label and an optional value. */
public class au
{
	static final String CATEGORY = "category", ACTION = "action", LABEL = "label", VALUE = "value";
	private final Map<String, String> fields = new LinkedHashMap<>();

	private au(String category, String action, String label, Long value)
	{
		fields.put(CATEGORY, category);
		fields.put(ACTION, action);
		fields.put(LABEL, label);
		fields.put(VALUE, value == null ? null : value.toString());
	}

	/** A builder for an event. */
	public static au a(String category, String action, String label, Long value)
	{
		Log.i(p_2.TAG, p_2.oneLine("build event " + category + " " + action + " label=" + label + " value=" + value));
		return new au(category, action, label, value);
	}

	/** The event's fields. */
	public Map<String, String> a()
	{
		Log.i(p_2.TAG, "event ready " + fields.get(CATEGORY) + " " + fields.get(ACTION));
		return new LinkedHashMap<>(fields);
	}
}
