package com.drarara.commons.util.io;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtil {

	private IOUtil() {
	}

	/**
	 * Closes the given resource, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		// null is accepted, so a caller can pass a resource that was never opened.
		if (closeable == null) {
			return;
		}
		try {
			// Only IOException is swallowed; runtime exceptions still propagate.
			closeable.close();
		} catch (IOException e) {
			// ignored: nothing more can be done with a resource that fails to close
		}
	}
}
