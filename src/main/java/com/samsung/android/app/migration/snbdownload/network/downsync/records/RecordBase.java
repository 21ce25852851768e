/*
 * Base record holding a key and a boxed timestamp, with JSON conversion that subclasses extend by
 * calling super and then adding their own field. fromJSON takes an already parsed JSONObject and
 * updates only the fields present, so other fields keep their constructor values.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBase extends AbstractJSON {
    protected static final String KEY = "key";
    protected static final String TIMESTAMP = "timestamp";
    protected String mKey;
    protected Long mTimeStamp;

    public String getKEY() {
        return mKey;
    }

    public Long getTimeStamp() {
        return mTimeStamp;
    }

    public RecordBase(String key, Long timeStamp) {
        super();
        mKey = key;
        mTimeStamp = timeStamp;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        JSONObject json = (JSONObject) obj;
        if (json.has(RecordBase.KEY)) {
            mKey = json.optString(RecordBase.KEY);
        }

        if (json.has(RecordBase.TIMESTAMP)) {
            mTimeStamp = Long.valueOf(json
                    .optLong(RecordBase.TIMESTAMP));
        }
    }

    @Override
    public Object toJSON() throws JSONException {
        // Both fields must be set before serializing; a null key or timestamp, including one that
        // fromJSON never filled, raises JSONException.
        if (mKey == null || mTimeStamp == null) {
            throw new JSONException("RecordItemWithResponse :Input parsing error");
        }

        JSONObject json = new JSONObject();
        json.put(RecordBase.KEY, mKey);
        json.put(RecordBase.TIMESTAMP, mTimeStamp);
        return json;
    }
}
