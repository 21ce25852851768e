package com.samsung.android.app.migration.snbdownload.network.downsync.records;

import org.json.JSONException;

/**
 * fromJSON takes a String in the response classes and a JSONObject in the record classes.
 */
public abstract class AbstractJSON {

    public abstract Object toJSON() throws JSONException;

    /**
     * Parses the given JSON input into this object.
     *
     * @param obj : JSON
     * @throws JSONException
     */
    public abstract void fromJSON(Object obj) throws JSONException;

    public void clear() {
    }

}
