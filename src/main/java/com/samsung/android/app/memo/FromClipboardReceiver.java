/*
 * Saves text from a broadcast as a new memo through the memo content provider. onReceive reads the
 * title and content extras into fields and trims the content. It caps the content at 1500
 * characters and drops the broadcast when storage is shared or both values are empty. saveToMemo
 * then checks for an existing clipboard entry, inserts the row built by toContentValues and shows
 * a toast. The fields are the shared state between these methods, so onReceive must fill them
 * before saveToMemo runs.
 */
package com.samsung.android.app.memo;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemProperties;
import android.util.secutil.Log;
import android.widget.Toast;

import com.samsung.android.app.memo.util.UUIDHelper;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;

public class FromClipboardReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = SystemProperties.getInt("ro.debuggable", 0) == 1;
    private static Toast mToast = null;
    private Context mContext = null;
    private String mTitle = null;
    private String mContent = null;
    /**
     * A length stays -1 when its extra is missing, and the emptiness check in onReceive relies on
     * that.
     */
    private int mTitleLen = -1;
    private int mContentLen = -1;

    public FromClipboardReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mTitle = intent.getStringExtra("title");
        mContent = intent.getStringExtra("content");
        if (mContent != null) {
            mContent = mContent.trim();
        }

        if (DEBUG) {
            Log.secD("memo_receiver", "Broadcast CLIPBOARD_TO_MEMO_INSERT received");
        }

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_SHARED.equals(state)) {
            return;
        }
        if (mTitle != null) {
            mTitleLen = mTitle.length();
        }
        if (mContent != null) {
            // The length is measured before truncation, so 2000 characters of content give
            // mContentLen 2000 while mContent keeps only its first 1500 characters.
            mContentLen = mContent.length();

            if (mContentLen > 1500) {
                mContent = mContent.substring(0, 1500);
            }
        }
        // Example: no title (-1) plus content "ab" (2) sums to 1, so the memo is saved; an empty
        // title (0) with no content (-1) sums to -1, so the method returns.
        if ((mTitleLen + mContentLen) <= 0) {
            return; // do not insert if both title & content are empty
        }
        saveToMemo(context);
    }

    private void saveToMemo(Context context) {
        if (mTitle == null) {
            mTitle = "";
        }
        if (mTitle != null) {
            // Titles that start with DFT_ skip the duplicate check.
            if (!mTitle.startsWith("DFT_"))
            {
                if(isDuplicated())
                {
                  showToast(mContext.getResources().getString(R.string.already_exists));
                  return;

                }
            }
            if (mTitleLen <= 0) {
                mTitle = "";
            }
            if (mContent != null) {
                mContext.getContentResolver().insert(MemoContract.BASE_URI_MEMO, toContentValues());
            }
        }
        showToast(mContext.getResources().getString(
                R.string.clipboard_saved_textmemo));

    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("UUID", UUIDHelper.newUUID());
        values.put("createdAt", Utils.getCurrentUTCTimeMillis());
        values.put("lastModifiedAt", Utils.getCurrentUTCTimeMillis());
        values.put("categoryUUID", "");
        values.put("title", mTitle);
        values.put("content", mContent);
        values.put("vrfileUUID", "");
        values.put("_data", "");
        return values;
    }

    /**
     * The static toast is reused, so a new message replaces the one still on screen instead of
     * stacking another.
     */
    private void showToast(String message) {
        if (mToast == null) {
            mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(message);
        }
        mToast.show();
    }

    private boolean isDuplicated() {

        boolean ret = false;

        // The content is matched by appending it to the clipboard URI, with single quotes doubled
        // and the result URI-encoded. Empty content never counts as a duplicate. Only the first
        // row is read, and a row whose isDeleted is "1" is not a duplicate.
        if (mContentLen > 0) {
           Uri baseUri = Uri.withAppendedPath(MemoContract.BASE_URI_CLIPBOARD, Uri.encode(mContent.replace("'", "''")));
           Cursor cur = mContext.getContentResolver().query(baseUri,
                     new String[] {"strippedContent",
                       "isDeleted" },
                     null, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                      cur.moveToFirst();
                      String isDeleted = cur.getString(cur.getColumnIndex("isDeleted"));
                      if(isDeleted.equalsIgnoreCase("1"))
                      {
                        ret = false;
                      }
                      else
                      {
                        ret = true;
                      }

                 }
                 cur.close();
            }
        }

        return ret;
    }

}
