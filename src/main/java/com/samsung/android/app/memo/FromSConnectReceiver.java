/*
 * Prints the memos named in a broadcast. onReceive takes the printer bundle and the stream URI
 * list and turns the first URI into memo row ids through getMemoIdsFromUri. It then hands those
 * ids to an AsyncPrintTask marked as a connection print. getMemoIdsFromUri calls loadMemo for each
 * entry. loadMemo leaves the found row id in mId through fromCursor, and the caller reads it right
 * after each call.
 */
package com.samsung.android.app.memo;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.app.memo.print.AsyncPrintTask;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.provider.memo.MemoContract;

import java.util.ArrayList;

public class FromSConnectReceiver extends BroadcastReceiver {
    private Context mContext = null;
    private String TAG = "FromSConnectReceiver";
    private static final String[] PROJECTION = { "_id", "UUID" };
    private static final int CID_ID = 0;
    private long mId;


    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Logger.d(TAG, "in onReceive");
        Bundle bundleinfo = intent.getBundleExtra("PRINTER");
        ArrayList<Uri> uriList = intent
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<Integer> mMemoUUIDList;
        // Without a stream list nothing is printed.
        if (uriList != null) {
            AsyncPrintTask asyncPrintTask = new AsyncPrintTask(mContext, true,
                    uriList.size(), null);
            asyncPrintTask.setFromSConnectPrint(true);
            asyncPrintTask.setPrinterInfo(bundleinfo);
            mMemoUUIDList = getMemoIdsFromUri(uriList.get(0));
            asyncPrintTask.execute(mMemoUUIDList.toArray(new Integer[mMemoUUIDList
                    .size()]));

        }
    }

    private ArrayList<Integer> getMemoIdsFromUri(Uri uri) {
        String[] strFileUriData = (uri.toString()).split("\\s*,\\s*");
        ArrayList<Integer> mMemoIdsList = new ArrayList<Integer>();
        for (String strFileUri : strFileUriData) {
            try {
                String name = strFileUri.substring(strFileUri.lastIndexOf("/") + 1);
                loadMemo(name.indexOf(".") < 0 ? name : name.substring(0, name.indexOf(".")), -1);
                mMemoIdsList.add((int) mId);
            } catch (Session.SessionException e) {
                Logger.e(TAG, "SessionException : " + e);
            }
        }
        return mMemoIdsList;

    }

    private void loadMemo(String uuid, long id) throws Session.SessionException {
        Uri uri = null;

        if (uuid == null) {
            // A null UUID selects the row by numeric id instead; getMemoIdsFromUri always passes a
            // non-null name.
            uri = ContentUris.withAppendedId(MemoContract.BASE_URI_MEMO, id);
        } else {
            uri = Uri.withAppendedPath(MemoContract.BASE_URI_MEMO, uuid);
        }

        Cursor c = null;
        try {
            c = getContentResolver().query(uri, PROJECTION, null, null, null);
            if (c.moveToNext()) {
                fromCursor(c);
            } else {
                // A query with no rows is turned into an SQLException, so the catch reports it as
                // a SessionException.
                throw new SQLException("empty");
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "insertNew()", sqle);
            throw new Session.SessionException("fail to load", sqle);
        } finally {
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
