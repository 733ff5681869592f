package com.drarara.commons.util.time;

/**
 * An elapsed time that reads well in a log line, for example "1.250 s" or "15 ms".
 */
public final class Duration {

	private final long mMilliseconds;

	private Duration(long pMilliseconds) {
		mMilliseconds = pMilliseconds;
	}

	public static Duration fromMilliseconds(long pMilliseconds) {
		return new Duration(pMilliseconds);
	}

	@Override
	public String toString() {
		// Below one second, in either sign, the value is shown as whole milliseconds, for example
		// "-500 ms".
		if (Math.abs(mMilliseconds) < 1000) {
			return mMilliseconds + " ms";
		}
		// For 1250 this gives "1.250 s". For -1250 it gives "-1.250 s", because the remainder's
		// sign is dropped and only the seconds part keeps it.
		return String.format("%d.%03d s", mMilliseconds / 1000, Math.abs(mMilliseconds % 1000));
	}
}
