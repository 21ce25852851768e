/*
 * Converts between database rows and JSON objects for sync. toJSON reads the cursor's current row
 * into a JSONObject keyed by column name, and fromJSON turns a JSONObject back into ContentValues
 * for insert or update. Both take a column list, so only listed columns are carried, and every
 * value they write is a string.
 */
package com.samsung.android.app.memo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.samsung.android.app.memo.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

   private static final String TAG = "JSONParser";

   /**
    * Convert Cursor to JSONObject
    * @param cursor Cursor
    * @param columnList Column information
    * @param isUpload Is this call for upload task
    * @return Returns JSONObject
    */
   public static JSONObject toJSON(Cursor cursor, String[] columnList, boolean isUpload) throws JSONException {
      // The caller must have positioned the cursor. Listed columns missing from the cursor, where
      // the index is -1, produce no key.
      JSONObject jsonObj = new JSONObject();
      for (String column : columnList) {
         int columnIndex = cursor.getColumnIndex(column);

         if (columnIndex != -1) {
            int type = cursor.getType(columnIndex);
            switch (type) {
               case Cursor.FIELD_TYPE_STRING:
                  // During upload the memo column vrfileUUID is written under the key vrfileuuid;
                  // every other string keeps its column name.
                  if (isUpload && column.equals(Memo.MemoTable.VRFILEUUID_MEMO)) {
                     jsonObj.put(Memo.MemoTable.VRFILEUUID_SYNCADAPTER, cursor.getString(columnIndex));
                  } else {
                     jsonObj.put(column, cursor.getString(columnIndex));
                  }
                  break;
               case Cursor.FIELD_TYPE_INTEGER:
                  // Integers become decimal strings, so 42 is stored as "42" rather than as a JSON
                  // number.
                  jsonObj.put(column, Long.toString(cursor.getLong(columnIndex)));
                  break;
               case Cursor.FIELD_TYPE_BLOB:
                  byte[] temp = cursor.getBlob(columnIndex);
                  // Base64.DEFAULT wraps its output into lines, so the stored text can contain
                  // newline characters.
                  String imageBase64 = Base64.encodeToString(temp, Base64.DEFAULT);
                  jsonObj.put(column, imageBase64);
                  break;
               // Float and null values leave the key out, so fromJSON later leaves those columns
               // untouched.
               case Cursor.FIELD_TYPE_FLOAT:
                  // Do nothing. Not supported column type in JSON
                  break;
               case Cursor.FIELD_TYPE_NULL:
                  // Do nothing. Not supported column type in JSON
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
    * Convert JSON String to ContentValues
    */
   public static ContentValues fromJSONString(String jsonString, String[] columnList) throws JSONException {
      JSONObject json = new JSONObject(jsonString);
      return fromJSON(json, columnList);
   }

   /**
    * Convert JSONObject to ContentValues
    */
   public static ContentValues fromJSON(JSONObject jsonObject, String[] columnList) throws JSONException {
      // Each listed column is put as a string only when the JSON has its key. An error on one
      // column is logged, and the remaining columns are still converted.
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
