/*
 * Turns a print broadcast into a print job for memos. onReceive reads printer settings from the
 * "PRINTER" bundle and the stream URIs, sets up an AsyncPrintTask, and passes it memo row ids.
 * getMemoIdsFromUri splits the first URI's text on commas and takes a UUID from each piece.
 * loadMemo queries the provider for that UUID, and fromCursor stores the row's _id in mId. The
 * loop then reads mId right after each load, so the load and the read are tied through that field.
 */
package com.samsung.android.app.memo.control.core.common;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.samsung.android.app.memo.control.core.print.AsyncPrintTask;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

import java.util.ArrayList;

public class FromSConnectReceiver extends BroadcastReceiver {
    private Context mContext = null;
    private String TAG = "FromSConnectReceiver";

    private final static String PRN_BUNDLE = "PRINTER";
    /**
     * Column index of "_id" within PROJECTION.
     */
    private static final int CID_ID = 0;
    private static final String[] PROJECTION = { "_id", "UUID" };
    /**
     * Written by fromCursor and read by getMemoIdsFromUri straight after each loadMemo call.
     */
    private long mId;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Logger.d(TAG, "in onReceive");
        Bundle mBundle = intent.getBundleExtra(PRN_BUNDLE);
        ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uriList != null) {
            // The task is sized by the number of stream URIs, but the ids come only from the first
            // URI's text.
            AsyncPrintTask asyncPrintTask = new AsyncPrintTask(mContext, uriList.size(), null);
            asyncPrintTask.setFromSConnectPrint(true);
            asyncPrintTask.setPrinterInfo(mBundle);
            // One URI string can carry several memo references separated by commas.
            ArrayList<Integer> memoUUIDList = getMemoIdsFromUri((Uri) uriList.get(0));

            asyncPrintTask.execute(memoUUIDList.toArray(new Integer[memoUUIDList.size()]));
        }
    }

    @SuppressWarnings({ "boxing", "unboxing" })
    private ArrayList<Integer> getMemoIdsFromUri(Uri uriList) {
        String uriData = uriList.toString();
        // Commas with any whitespace around them act as separators.
        String separator = "\\s*,\\s*";
        String[] strFileUriData = uriData.split(separator);

        ArrayList<Integer> mMemoIdsList = new ArrayList<Integer>();
        String strFileUri;

        for (int i = 0; i < strFileUriData.length; i++) {
            strFileUri = strFileUriData[i];
            int lastIndexSlash = strFileUri.lastIndexOf("/");
            int lastIndexDot = strFileUri.indexOf(".", lastIndexSlash + 1);
            if (lastIndexDot < 0) {
                lastIndexDot = strFileUri.length();
            }
            try {
                // The id argument of -1 is not used, because a non-null UUID always selects the
                // UUID-path URI.
                loadMemo((strFileUri.substring(lastIndexSlash + 1, lastIndexDot)), -1);
                mMemoIdsList.add((int) mId);
            } catch (Session.SessionException e) {
                Logger.e(TAG, "SessionException : " + e);
            }
        }
        return mMemoIdsList;
    }

    private void loadMemo(String uuid, long id) throws Session.SessionException {
        Cursor c = null;
        // A null UUID falls back to looking the row up by numeric id.
        final Uri uri = (uuid == null) ? ContentUris.withAppendedId(MemoContract.BASE_URI_MEMO, id)
                : Uri.withAppendedPath(MemoContract.BASE_URI_MEMO, uuid);

        try {
            c = getContentResolver().query(uri, PROJECTION, null, null, null);
            // A null cursor returns without touching mId.
            if (c == null) {
                return;
            }
            if (c.moveToNext()) {
                fromCursor(c);
            } else {
                // No matching row is turned into an SQLException, so the catch below wraps it in a
                // SessionException just as it does for query failures.
                throw new SQLException("empty");
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "insertNew()", sqle);
            throw new Session.SessionException("fail to load", sqle);
        } finally {
            // The cursor is closed on every path, including when the exception is thrown.
            if (c != null) {
                c.close();
            }
        }
    }

    public ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    private void fromCursor(Cursor c) {
        mId = c.getLong(CID_ID);
    }

}
