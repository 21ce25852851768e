package com.samsung.android.app.memo.control.core.common;

import com.samsung.android.app.memo.Main;

/**
 * Separate entry point that behaves exactly like the Main activity.
 */
public class FromTaskEdgeActivity extends Main {
}
