package ralmedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.security.SecureRandom;

/**
 * Number, text and byte helpers of the protocol, and the saved session history.
 */
public class Util
{
	/** Sessions that ended within this many milliseconds count as recent use. */
	static final long RECENT_MILLIS = 24L * 60 * 60 * 1000;
	static final String HISTORY_KEY = "history";
	private static final SecureRandom random = new SecureRandom();

	public int parseNumber(String text)
	{
		return Integer.parseInt(text);
	}

	/** The protocol's text encoding; it carries text unchanged. */
	public String encodeString(String text)
	{
		return text;
	}

	/** Inverse of encodeString. */
	public String decodeString(String text)
	{
		return text;
	}

	public String encodeName(String name)
	{
		return encodeString(name);
	}

	/** A command number as the one byte that starts a packet. */
	public byte[] encode(String command)
	{
		return new byte[] { (byte) parseNumber(command) };
	}

	/**
	 * Returns the literal "" when the text has a character that is neither a letter, a digit nor
	 * one of ". _ - @", and the text itself otherwise.
	 */
	public String normalize(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!Character.isLetterOrDigit(c) && ".-_@".indexOf(c) == -1)
				return "";
		}
		return text;
	}

	/**
	 * The ID without spaces, "" unless it is all digits, and the password without surrounding
	 * blanks.
	 */
	public String[] normalizeCredentials(String id, String password)
	{
		String cleanId = id.replace(" ", "");
		if (!cleanId.matches("[0-9]+"))
			cleanId = "";
		return new String[] { cleanId, password.trim() };
	}

	public static String randomDigits(int count)
	{
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < count; i++)
			digits.append(random.nextInt(10));
		return digits.toString();
	}

	public byte[] randomKey(int bits)
	{
		byte[] key = new byte[bits / 8];
		random.nextBytes(key);
		return key;
	}

	public int readShort(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff;
	}

	public void writeShort(byte[] bytes, char value, int offset)
	{
		bytes[offset] = (byte) (value >> 8);
		bytes[offset + 1] = (byte) value;
	}

	/** Writes each character of text as one byte from offset on. */
	public void writeLatin(byte[] bytes, String text, int offset)
	{
		for (int i = 0; i < text.length(); i++)
			bytes[offset + i] = (byte) text.charAt(i);
	}

	/** Adds a finished session (its length in seconds, ending at the time in ms) to the history. */
	public void saveHistory(TimeRange range, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String history = prefs.getString(HISTORY_KEY, "");
		prefs.edit().putString(HISTORY_KEY, history + range.start + ":" + range.end + ";").commit();
	}

	/** Seconds of all sessions that ended within RECENT_MILLIS of now. */
	public int sumRecent(Context context)
	{
		String history = PreferenceManager.getDefaultSharedPreferences(context).getString(HISTORY_KEY, "");
		// the clock that disconnect stamps each range's end with
		Time clock = new Time();
		clock.setToNow();
		long now = clock.toMillis(true);
		int sum = 0;
		for (String entry : history.split(";"))
		{
			if (entry.isEmpty())
				continue;
			String[] parts = entry.split(":");
			if (now - Long.parseLong(parts[1]) <= RECENT_MILLIS)
				sum += Integer.parseInt(parts[0]);
		}
		return sum;
	}
}
