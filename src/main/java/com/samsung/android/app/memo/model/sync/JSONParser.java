/*
 * Converts between database rows and the JSON used by sync. toJSON reads the named columns of a
 * cursor's current row into a JSONObject, and fromJSON copies the named keys of a JSONObject into
 * ContentValues ready for a provider insert or update.
 */
package com.samsung.android.app.memo.model.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.samsung.android.app.memo.control.core.sync.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    private static final String TAG = "JSONParser";

    /**
     * Columns missing from the cursor are skipped. Integers are written as decimal strings (for
     * example 5 becomes "5"), strings are written unchanged and blobs are Base64-encoded, while
     * float and null fields produce no key.
     */
    public static JSONObject toJSON(Cursor cursor, String[] columnList, boolean isUpload) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        for (String column : columnList) {
            int columnIndex = cursor.getColumnIndex(column);
            if (columnIndex != -1) {

                switch (cursor.getType(columnIndex)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        jsonObj.put(column, Long.toString(cursor.getLong(columnIndex)));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        // On upload, the vrfileUUID column is written under the lowercase key
                        // vrfileuuid, and every other string column keeps its own name.
                        if (isUpload && column.equals(Memo.MemoTable.VRFILEUUID_MEMO))
                            jsonObj.put(Memo.MemoTable.VRFILEUUID_SYNCADAPTER, cursor.getString(columnIndex));
                        else
                        jsonObj.put(column, cursor.getString(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        String imageBase64 = Base64.encodeToString(cursor.getBlob(columnIndex), Base64.DEFAULT);
                        jsonObj.put(column, imageBase64);
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        break;
                    default:
                        Logger.e(TAG, "NO SUCH COLUMN : " + column);
                        break;
                }
            }
        }
        return jsonObj;
    }

    /**
     * A jsonString that does not parse throws JSONException before any columns are read.
     */
    public static ContentValues fromJSONString(String jsonString, String[] columnList) throws JSONException {
        return fromJSON(new JSONObject(jsonString), columnList);
    }

    /**
     * Copies only the listed columns that exist in the JSON, reading each with getString so every
     * value is stored as a String. A failure on one column is logged and skipped, so the other
     * columns are still returned.
     */
    public static ContentValues fromJSON(JSONObject jsonObject, String[] columnList) throws JSONException {
        ContentValues contentValues = new ContentValues();
        for (String column : columnList) {
            try {
                if (jsonObject.has(column)) {
                    String value = jsonObject.getString(column);
                    contentValues.put(column, value);
                }
            } catch (JSONException e) {
                Logger.e(TAG, "JSONException in fromJSON(). ", e);
            }
        }
        return contentValues;
    }
}
