package com.samsung.android.app.memo.control.core.sync;

import com.samsung.android.app.common.util.Utils;

import java.util.UUID;

public final class UUIDHelper {
    private static final String TAG = "UUIDHelper";

    private UUIDHelper() {
        Logger.d(TAG, "UUIDHelper");
    }

    private static long getMostSigBits() {
        return Utils.getUniqueId();
    }

    /**
     * Create new UUID. Use {@link #verify(java.lang.String)} to make sure the UUID is of valid form.
     *
     * @return New generated UUID
     */
    public static String newUUID() {
        // High 64 bits come from Utils.getUniqueId and low 64 bits from the current time in
        // milliseconds. The low bits repeat within a millisecond, so uniqueness rests on
        // getUniqueId.
        final long mostSigBits = getMostSigBits();

        final long leastSigBits = System.currentTimeMillis();

        UUID newUUID = new UUID(mostSigBits, leastSigBits);

        return newUUID.toString();
    }

    public static String getUUIDforDefaultCategory(long leastSigBit) {
        final long mostSigBits = 0L;

        // The high bits are zero, so getUUIDforDefaultCategory(1) gives
        // "00000000-0000-0000-0000-000000000001".
        UUID newUUID = new UUID(mostSigBits, leastSigBit);

        return newUUID.toString();
    }

    /**
     * Verify to check if UUID is valid
     *
     * @param uuid Target
     */
    public static void verify(String uuid) throws IllegalArgumentException {
        try {
            // Malformed input throws IllegalArgumentException, and null is wrapped into one, so
            // callers only see IllegalArgumentException.
            UUID.fromString(uuid);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
