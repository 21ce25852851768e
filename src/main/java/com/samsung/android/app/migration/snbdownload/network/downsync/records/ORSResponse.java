/*
 * Parses a JSON reply string into a response code and one RecordORSItem taken from its metadata
 * array. Each array element replaces the previous item, so only the last key/value pair survives:
 * [{"key":"a","value":"1"},{"key":"b","value":"2"}] leaves key b. An empty or missing array leaves
 * the item as it was, so clear() resets it to null and the code to 0 between parses.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ORSResponse extends AbstractJSON {

    private static final String RCODE = "rcode";
    private static final String METADATA = "metadata";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private int mResponseCode;
    private RecordORSItem mORSResponse;

    public ORSResponse() {
        super();
    }

    /**
     * Clears the current ORSResponse.
     */
    public void clear() {
        mResponseCode = 0;
        mORSResponse = null;
    }

    /**
     * @return responsecode
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    public RecordORSItem getORSResponse() {
        return mORSResponse;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        JSONObject jsonObj = new JSONObject((String) obj);
        if (jsonObj.has(RCODE)) {
            mResponseCode = jsonObj.optInt(RCODE);
        }
        if (jsonObj.has(METADATA)) {
            JSONArray dataitemarray = jsonObj.getJSONArray(METADATA);
            int length = dataitemarray.length();
            for (int i = 0; i < length; i++) {
                JSONObject dataItem = dataitemarray.getJSONObject(i);
                String key = dataItem.optString(KEY);
                // A missing key or value becomes an empty string.
                String value = dataItem.optString(VALUE);
                mORSResponse = new RecordORSItem(key, value);
            }
        }
    }

    @Override
    public Object toJSON() throws JSONException {
        return null;
    }

}
