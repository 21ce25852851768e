package com.samsung.android.scloud.oem.lib.sync;

/**
 * Stand-in for an item of Samsung's cloud sync library: one local record as the sync sees it,
 * by its local id, its key on the server, its change time, whether it was deleted, and a tag.
 */
public class SyncItem {

    private String mLocalId;
    private final String mSyncKey;
    private final long mTimestamp;
    private final boolean mDeleted;
    private final String mTag;

    public SyncItem(String localId, String syncKey, long timestamp, boolean deleted, String tag) {
        mLocalId = localId;
        mSyncKey = syncKey;
        mTimestamp = timestamp;
        mDeleted = deleted;
        mTag = tag;
    }

    public String getLocalId() {
        return mLocalId;
    }

    /** Set when an item that came from the server gets its local record. */
    public void setLocalId(String localId) {
        mLocalId = localId;
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
