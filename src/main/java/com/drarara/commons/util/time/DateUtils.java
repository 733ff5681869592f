package com.drarara.commons.util.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * ISO-8601 date and time with milliseconds and zone offset, written in UTC, for example
	 * "2020-01-31T12:30:00.000Z". A new instance on each call, since DateFormat is not thread-safe.
	 */
	public static DateFormat createIso8601DateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
