/*
 * Builds UUID strings from two longs: newUUID pairs Utils.getUniqueId() with the current time in
 * milliseconds, getUUIDforDefaultCategory pairs zero with a caller's timestamp, and verify checks
 * the format.
 */
package com.samsung.android.app.memo.util;

import java.util.UUID;

public final class UUIDHelper {

	private static final String TAG = UUIDHelper.class.getSimpleName();

	private static long getMostSigBits() {
		return Utils.getUniqueId();
	}

	public static String newUUID() {

		long mostSigBits = getMostSigBits();
		long leastSigBits = System.currentTimeMillis();

		final String id = new UUID(mostSigBits, leastSigBits).toString();

		return id;
	}

	public static String getUUIDforDefaultCategory(long timeStamp) {

		long MostSigbit = 0;
		UUID tempId = new UUID(MostSigbit, timeStamp);
		return tempId.toString();

	}

	public static void verify(String value) throws IllegalArgumentException {
		try {
			// A malformed string throws IllegalArgumentException; a null value's
			// NullPointerException is rewrapped so callers see one exception type.
			UUID.fromString(value);
		} catch (NullPointerException ne) {
			throw new IllegalArgumentException(ne);
		}
	}

	private UUIDHelper() {
		Logger.d(TAG, TAG);
	}
}
