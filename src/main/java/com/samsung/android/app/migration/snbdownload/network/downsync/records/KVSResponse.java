/*
 * Parses a key-value JSON reply into a response code, paging fields (max timestamp and next key),
 * a server timestamp and three record lists. fromJSON reads a JSON string and sorts each element
 * of its list array into RecordItemResponse, RecordItem or RecordKey entries, according to which
 * fields the element carries. fromJSON only overwrites fields present in the input and appends to
 * the lists, so an instance is reused by calling clear() before each parse.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KVSResponse extends AbstractJSON {

    private final static String RCODE = "rcode";
    private final static String KEY = "key";
    private final static String LIST = "list";
    private final static String TIMESTAMP = "timestamp";
    private final static String VALUE = "value";
    private final static String DELETED = "deleted";
    private final static String SIZE = "size";
    private final static String MAX_TIMESTAMP = "maxTimestamp";
    private final static String NEXTKEY = "nextKey";
    private final static String SERVER_TIMESTAMP = "serverTimestamp";
    private int mResponseCode;
    private String mMaxTimeStamp = null;
    private String mNextKey = null;
    private Long mServerTimeStamp;
    private final List<RecordItemResponse> mItemResponseList;
    private final List<RecordItem> mItemDetailsList;
    private final List<RecordKey> mKeyDetailList;

    /**
     * Constructor for KVSResponse.
     */
    public KVSResponse() {
        super();
        mItemResponseList = new ArrayList<RecordItemResponse>();
        mItemDetailsList = new ArrayList<RecordItem>();
        mKeyDetailList = new ArrayList<RecordKey>();
    }

    /**
     * Clears the current KVSResponse.
     */
    public void clear() {
        // Sets the marker values -1 for the response code and 0 for the server timestamp. The
        // lists are emptied in place, so lists already handed out by the getters become empty too.
        mMaxTimeStamp = null;
        mNextKey = null;
        mResponseCode = -1;
        mServerTimeStamp = 0L;
        mItemResponseList.clear();
        mItemDetailsList.clear();
        mKeyDetailList.clear();
    }

    // --------- Getters ------------- ///

    /**
     * @return responsecode
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return server timestamp
     */
    public long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    /**
     * @return max timestamp
     */
    public String getMaxTimeStamp() {

        return mMaxTimeStamp;
    }

    /**
     * @return next key
     */
    public String getNextKey() {
        return mNextKey;
    }

    /**
     * Item detail list.
     *
     * @return record items
     */
    public List<RecordItem> getItemDetailsList() {
        // Returns the internal list itself, so changes made by the caller affect this response.
        return mItemDetailsList;
    }

    /**
     * Item Response List with key, timestamp and rcode.
     */
    public List<RecordItemResponse> getItemResponseList() {
        return mItemResponseList;
    }

    /**
     * Get Key Detail List
     */
    public List<RecordKey> getKeyDetailList() {
        return mKeyDetailList;
    }

    // ------- Setters ---------- //

    /**
     * Converts the KVS Response Object from JSON
     */
    @Override
    public void fromJSON(Object obj) throws JSONException {

        // obj must be a String holding a JSON object; another type throws ClassCastException, and
        // malformed text throws JSONException.
        JSONObject jsonObj = new JSONObject((String) obj);

        if (jsonObj.has(RCODE)) {
            mResponseCode = jsonObj.optInt(RCODE);
        }
        if (jsonObj.has(MAX_TIMESTAMP)) {
            mMaxTimeStamp = jsonObj.optString(MAX_TIMESTAMP);
        }

        if (jsonObj.has(NEXTKEY)) {
            mNextKey = jsonObj.optString(NEXTKEY);
        }

        if (jsonObj.has(SERVER_TIMESTAMP)) {
            // optString renders a numeric or a string timestamp as digits, so 123 and "123" both
            // give 123L; a non-integer value throws NumberFormatException rather than
            // JSONException.
            mServerTimeStamp = Long.parseLong(jsonObj
                    .optString(SERVER_TIMESTAMP));
        }

        if (jsonObj.has(LIST)) {

            JSONArray dataitemarray = jsonObj.getJSONArray(LIST);
            int length = dataitemarray.length();
            boolean deleted;
            for (int i = 0; i < length; i++) {
                JSONObject dataItem = dataitemarray.getJSONObject(i);
                // Missing fields fall back to 0 from optLong and an empty string from optString,
                // so an entry without a key still produces records keyed by an empty string.
                Long timestamp = dataItem.optLong(TIMESTAMP);
                String key = dataItem.optString(KEY);

                // The three checks are independent, so one entry can feed several lists:
                // {"key":"k","timestamp":5,"value":"v","size":3} yields a RecordItem and a
                // RecordKey but no RecordItemResponse.
                if (dataItem.has(RCODE)) {
                    int retcode = dataItem.optInt(RCODE);
                    mItemResponseList.add(new RecordItemResponse(key, timestamp, retcode));
                }

                //To differentiate b/w getkey & get api
                if (dataItem.has(VALUE)) {
                    // An absent deleted flag reads as false.
                    deleted = dataItem.optBoolean(DELETED);
                    String value = dataItem.optString(VALUE);
                    mItemDetailsList.add(new RecordItem(key, timestamp, value, deleted));
                }
                if (dataItem.has(SIZE)) {
                    deleted = dataItem.optBoolean(DELETED);
                    long size = dataItem.optLong(SIZE);
                    mKeyDetailList.add(new RecordKey(key, timestamp, size, deleted));
                }
            }

        }

    }

    @Override
    public Object toJSON() throws JSONException {

        return null;
    }

}
