package ralvotor.notify.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for the tag strings ("&lt;tag&gt;value&lt;/tag&gt;") and dates.
 */
public class Auxil {

	private static final String[] DATE_FORMATS = {
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd.MM.yyyy" };

	/**
	 * Returns the text between the first "&lt;tag&gt;" and the "&lt;/tag&gt;" after it, or null
	 * when either is missing.
	 */
	public static String getTag(String s, String tag) {
		if (s == null) return null;
		int i = s.indexOf("<" + tag + ">");
		if (i == -1) return null;
		i += tag.length() + 2;
		int j = s.indexOf("</" + tag + ">", i);
		if (j == -1) return null;
		return s.substring(i, j);
	}

	/**
	 * Parses a date written as milliseconds since the epoch or in one of DATE_FORMATS; null when
	 * none fits.
	 */
	public static Date parseDate(String s) {
		if (s == null) return null;
		s = s.trim();
		try {
			return new Date(Long.parseLong(s));
		} catch (NumberFormatException e) {
			// not a millisecond count
		}
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i]);
				f.setLenient(false);
				return f.parse(s);
			} catch (Exception e) {
				// try the next format
			}
		}
		return null;
	}

	/** Escapes the characters that would break a tag string. */
	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
