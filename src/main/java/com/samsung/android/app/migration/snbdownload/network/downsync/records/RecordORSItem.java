/*
 * Holds a single key/value string pair and converts it to and from a JSONObject itself, without
 * the timestamp that records derived from RecordBase carry.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordORSItem extends AbstractJSON {

    private static final String KEY = "key";
    private static final String VALUE = "value";

    String mKey;
    String mValue;

    public String getKEY() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public RecordORSItem(String key, String value) {
        super();
        mKey = key;
        mValue = value;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        // Takes an already parsed JSONObject and overwrites each field only when it is present.
        JSONObject json = (JSONObject) obj;
        if (json.has(RecordORSItem.KEY)) {
            mKey = json.optString(RecordORSItem.KEY);
        }
        if (json.has(RecordORSItem.VALUE)) {
            mValue = json.optString(RecordORSItem.VALUE);
        }
    }

    @Override
    public Object toJSON() throws JSONException {
        // Both strings must be non-null to serialize; an empty string passes this check, while
        // null throws JSONException.
        if (mKey == null || mValue == null) {
            throw new JSONException("RecordORSItem :Input parsing error");
        }

        JSONObject json = new JSONObject();
        json.put(RecordORSItem.KEY, mKey);
        json.put(RecordORSItem.VALUE, mValue);
        return json;
    }

}
