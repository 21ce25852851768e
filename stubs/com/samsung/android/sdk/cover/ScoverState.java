package com.samsung.android.sdk.cover;

/**
 * Stand-in for the state of an attached cover in Samsung's cover SDK. A stock device has no cover,
 * so ScoverManager hands out no state (see ScoverManager.getCoverState).
 */
public class ScoverState {

    private final boolean mSwitchState;

    ScoverState(boolean switchState) {
        mSwitchState = switchState;
    }

    /** True while the cover is open. */
    public boolean getSwitchState() {
        return mSwitchState;
    }
}
