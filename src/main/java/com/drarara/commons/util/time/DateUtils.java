package com.drarara.commons.util.time;

import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * ISO-8601 date and time with milliseconds and zone offset, written in UTC, for example
	 * "2020-01-31T12:30:00.000Z"; any ISO-8601 date-time (fraction of any length or none, "Z" or an
	 * offset) is read. A new instance on each call, since DateFormat is not thread-safe.
	 */
	public static DateFormat createIso8601DateFormat() {
		// XXX writes "Z" for a zero offset, and the zone is always UTC, so every formatted value
		// ends in "Z".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX") {
			@Override
			public Date parse(String source) throws ParseException {
				// Only parse(String) goes to Jackson's StdDateFormat. parse(String, ParsePosition)
				// still uses the pattern above.
				return new StdDateFormat().parse(source);
			}
		};
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
