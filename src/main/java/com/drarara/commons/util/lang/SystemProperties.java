package com.drarara.commons.util.lang;

public final class SystemProperties {

	private SystemProperties() {
	}

	/**
	 * The system property read as a boolean ("true" in any case is true), or the default when unset.
	 */
	public static boolean booleanProp(String name, boolean defaultValue) {
		String value = System.getProperty(name);
		// The value is trimmed, so " TRUE " is true. Any other set value, such as "yes", gives
		// false rather than the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
