/*
 * Plain value holder for one stored entry: id, deleted flag, timestamp, string value and size. The
 * no-argument constructor marks id and size as unset with -1 and leaves value null and timestamp
 * 0. Only id, timestamp and value have setters, so deleted and size are fixed once the object is
 * constructed.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

public class KVSItem {
    private long mId;
    private boolean mDeleted;
    private long mTimeStamp;
    private String mValue;
    private long mSize;

    public KVSItem() {
        mId = -1;
        mDeleted = false;
        mValue = null;
        mSize = -1;
    }

    public KVSItem(long id, boolean bDeleted, long timeStamp, String value, long size) {
        mId = id;
        mDeleted = bDeleted;
        mTimeStamp = timeStamp;
        mValue = value;
        mSize = size;
    }

    public long getID() {
        return mId;
    }

    public void setID(long id) {
        mId = id;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public long getSize() {
        return mSize;
    }
}
