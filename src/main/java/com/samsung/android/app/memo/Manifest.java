/*
 * Declares the custom permission name strings used by the memo app, under a nested permission
 * class.
 */
package com.samsung.android.app.memo;

public final class Manifest {
    public static final class permission {
        public static final String EXTRA_READ = "com.samsung.android.memo.EXTRA_READ";
        public static final String EXTRA_WRITE = "com.samsung.android.memo.EXTRA_WRITE";
        public static final String READ_COUNT = "com.samsung.android.memo.READ_COUNT";
    }
}
