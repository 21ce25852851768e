/*
 * Saves the text from a clipboard-to-memo broadcast as a new memo through the memo content
 * provider. onReceive copies the title and content extras into instance fields and checks storage
 * state and length. saveToMemo then checks for a duplicate, builds the row in toContentValues and
 * inserts it, and reports the outcome through one shared toast. The helpers read the fields that
 * onReceive filled, so it must run first.
 */
package com.samsung.android.app.memo.control.core.common;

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

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.UUIDHelper;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

public class FromClipboardReceiver extends BroadcastReceiver {

    /**
     * Debug logging is on only when the system property ro.debuggable is 1.
     */
    private static final boolean DEBUG = SystemProperties.getInt("ro.debuggable", 0) == 1;

    /**
     * Static, so later broadcasts reuse one toast and replace its text instead of stacking new
     * toasts.
     */
    private static Toast mToast = null;
    private Context mContext = null;
    private String mTitle = null;
    private String mContent = null;
    /**
     * A value of -1 means the extra was absent, which sets it apart from an empty string of length
     * 0.
     */
    private int mTitleLen = -1;
    private int mContentLen = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mTitle = intent.getStringExtra("title");
        mContent = intent.getStringExtra("content");
        // Trimming happens before the length is taken, so content made only of whitespace counts
        // as empty.
        if(mContent!=null)
            mContent = mContent.trim();
        if (DEBUG) Log.secD("memo_receiver", "Broadcast CLIPBOARD_TO_MEMO_INSERT received");

        String state = Environment.getExternalStorageState();
        // While external storage is shared (MEDIA_SHARED), the branch is empty and the broadcast
        // is dropped without saving.
        if (Environment.MEDIA_SHARED.equals(state)) {
        } else {
            if(mTitle!=null)
                mTitleLen = mTitle.length();
            if(mContent!=null) {
                // The length is taken before the 1500-character cut, so mContentLen can be larger
                // than the stored text.
                mContentLen = mContent.length();

                /* Content is capped at 1500 characters */
                if (mContentLen > 1500) {
                    mContent = mContent.substring(0, 1500);
                }
                // A save needs the two lengths to add up to more than zero. For example, title
                // "ab" with empty content gives 2 + 0 and is saved.
                if ((mTitleLen + mContentLen) > 0) {
                    saveToMemo();
                }
            }
        }
    }

    private void saveToMemo() {
        if (mTitle == null) {
            mTitle = "";
        }
        if (mTitle != null) {
            // Titles that start with "DFT_" skip the duplicate check and are always inserted.
            if(!(mTitle.startsWith("DFT_")))
            {
                if (isDuplicated()) {
                    showToast(mContext.getResources().getString(R.string.already_exists));
                    return;
                }
            }

            // An absent title (-1) or empty title (0) is stored as an empty string.
            if ( mTitleLen <= 0 ) {
                mTitle = "";
            }
            if (mContent != null) {
                mContext.getContentResolver().insert(MemoContract.BASE_URI_MEMO, toContentValues());
            }
        }
        // The saved toast appears whenever the duplicate check did not return early.
        showToast(mContext.getResources().getString(R.string.clipboard_saved_textmemo));
    }
    private ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("UUID", UUIDHelper.newUUID());
        // createdAt and lastModifiedAt come from two separate clock reads, so they may differ by a
        // few milliseconds.
        values.put("createdAt", Utils.getCurrentUTCTimeMillis());
        values.put("lastModifiedAt", Utils.getCurrentUTCTimeMillis());
        values.put("categoryUUID", "");
        values.put("title", mTitle);
        values.put("content", mContent);
        values.put("vrfileUUID", "");
        values.put("_data", "");

        return values;
    }
    private void showToast(String message) {
        // The first toast is built with the context of the first broadcast, and later calls only
        // change its text.
        if (mToast == null) {
            mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(message);
        }
        mToast.show();
    }

    private boolean isDuplicated() {
        boolean ret = false;
        // Empty content is never reported as a duplicate, so no query runs for it.
        if (mContentLen > 0) {
            Uri baseUri = Uri.withAppendedPath(MemoContract.BASE_URI_CLIPBOARD, Uri
                    .encode(mContent.replace("'", "''")));
            Cursor cur = mContext.getContentResolver().query(baseUri,
                    new String[]{"strippedContent","isDeleted"},
                    null, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    String isDeleted = cur.getString(cur.getColumnIndex("isDeleted"));
                    // Only the first matching row is checked. If it is marked deleted ("1"), the
                    // text may be saved again.
                    if(isDeleted.equalsIgnoreCase("1"))
                    {
                        ret = false;
                    }else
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
