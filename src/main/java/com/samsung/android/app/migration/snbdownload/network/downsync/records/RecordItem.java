/*
 * A record with key, timestamp, deleted flag and string value, the form KVSResponse builds for
 * list entries that carry a value.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordItem extends RecordBaseKeyItem {
    private static final String VALUE = "value";
    String mValue;

    public String getValue() {
        return mValue;
    }

    public RecordItem(String key, Long timeStamp, String value, boolean deleted) {
        super(key, timeStamp, deleted);
        mValue = value;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        super.fromJSON(obj);
        JSONObject json = (JSONObject) obj;
        if (json.has(RecordItem.VALUE)) {
            mValue = json.optString(RecordItem.VALUE);
        }

    }

    @Override
    public Object toJSON() throws JSONException {
        JSONObject json = (JSONObject) super.toJSON();
        // JSONObject.put with a null value removes the key, so a record without a value serializes
        // with no value field rather than failing.
        json.put(RecordItem.VALUE, mValue);
        return json;
    }

}
