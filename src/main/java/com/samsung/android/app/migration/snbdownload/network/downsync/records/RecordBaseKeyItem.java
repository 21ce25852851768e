/*
 * Adds a deleted flag to the key and timestamp of RecordBase, and serves as the parent of both
 * RecordItem and RecordKey.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBaseKeyItem extends RecordBase {
    private static final String DELETED = "deleted";
    boolean mDeleted;

    public boolean isDeleted() {
        return mDeleted;
    }

    public RecordBaseKeyItem(String key, Long timeStamp, boolean deleted) {
        super(key, timeStamp);
        mDeleted = deleted;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        super.fromJSON(obj);
        JSONObject json = (JSONObject) obj;
        // The flag changes only when the input has the field, so parsing an object without it
        // keeps the constructor value.
        if (json.has(RecordBaseKeyItem.DELETED)) {
            mDeleted = json.optBoolean(RecordBaseKeyItem.DELETED);
        }
    }

    @Override
    public Object toJSON() throws JSONException {
        // Inherits the non-null key and timestamp check, then adds the deleted flag.
        JSONObject json = (JSONObject) super.toJSON();
        json.put(RecordBaseKeyItem.DELETED, mDeleted);
        return json;
    }
}
