/*
 * Pairs a record key and timestamp with a per-item result code, and converts the three fields to
 * and from a JSONObject through RecordBase.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record Item with Rcode.
 */
public final class RecordItemResponse extends RecordBase {
    private static final String RCODE = "rcode";
    private int mRcode;

    public int getRcode() {
        return mRcode;
    }


    public RecordItemResponse(String key, Long timeStamp, int rcode) {
        super(key, timeStamp);
        mRcode = rcode;
    }


    @Override
    public void fromJSON(Object obj) throws JSONException {
        super.fromJSON(obj);
        JSONObject json = (JSONObject) obj;
        // rcode is read only when present, so an object without it keeps the code passed to the
        // constructor.
        if (json.has(RecordItemResponse.RCODE)) {
            mRcode = json.optInt(RecordItemResponse.RCODE);
        }
    }

    @Override
    public Object toJSON() throws JSONException {
        JSONObject json = (JSONObject) super.toJSON();
        json.put(RecordItemResponse.RCODE, mRcode);
        return json;
    }
}
