/*
 * A key listing entry: key, timestamp, deleted flag and a size in place of a value, built from
 * list entries that carry a size.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordKey extends RecordBaseKeyItem {
    private static final String SIZE = "size";

    long mSize;

    public long getSize() {
        return mSize;
    }

    public RecordKey(String key, Long timeStamp, long size, boolean deleted) {
        super(key, timeStamp, deleted);
        mSize = size;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        super.fromJSON(obj);
        JSONObject json = (JSONObject) obj;
        // optLong also converts a numeric string, so both "3" and 3 give size 3.
        if (json.has(RecordKey.SIZE)) {
            mSize = json.optLong(RecordKey.SIZE);
        }
    }

    @Override
    public Object toJSON() throws JSONException {
        JSONObject json = (JSONObject) super.toJSON();
        json.put(RecordKey.SIZE, mSize);
        return json;
    }
}
