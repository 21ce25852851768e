/*
 * Answers a memo request from a companion app: it reads at most 20 memos from the memo provider,
 * newest modification first, turns each memo's attachment fields into content URIs and broadcasts
 * the list to receivers that hold the app's read permission. Columns are read by position, so the
 * projection order and the indexes below must change together.
 */
package com.samsung.android.app.memo.control.core.migration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.app.memo.Manifest;
import com.samsung.android.app.memo.control.core.migration.utils.MemoData;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

import java.util.ArrayList;

public class SideSyncReceiver extends BroadcastReceiver {
    /**
     * Items gathered during one request; the whole list goes out in a single broadcast.
     */
    ArrayList<MemoData> memoItems = new ArrayList<MemoData>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.sec.android.sidesync.common.MEMO_REQEUST")){
            takedata(context);
        }
    }

    private void takedata(Context context){
        // Column indexes 0 to 6 used below follow this order.
        String[] mProjection = {
                "_id",
                "title",
                "strippedContent",
                "vrfileUUID",
                "lastModifiedAt",
                "_data",
                "UUID",
        };

        // Upper bound on the memos sent back per request.
        int sideSyncCount = 20; //The number that sideSync sends

        String imgString = MemoContract.AUTHORITY_URI+"/";
        String voiceString = MemoContract.BASE_URI_FILE+"/";
        String uriString = MemoContract.BASE_URI_MEMO+"/";

        Uri uri = MemoContract.BASE_URI_MEMO;
        Cursor c = context.getContentResolver().query(uri,
                mProjection, null, null, "lastModifiedAt DESC");

        // The loop ends after the cursor's row count or 20 rows, whichever comes first.
        if(c != null && c.moveToFirst()) {
            for(int j=0; j<c.getCount(); j++){
                if(j >= sideSyncCount){
                    break;
                }
                String id = c.getString(0);
                String title = c.getString(1);
                String content = c.getString(2);
                String voiceUri = c.getString(3);
                String lastModified = c.getString(4);
                String data = c.getString(5);
                String Uiid = c.getString(6);

                //Because content is including attachment URI,
                //so we should make Uri to send to sidesync correctly.
                if(!data.isEmpty()){
                    // The image value sent is the provider authority URI plus the memo UUID, not
                    // the stored _data value; a UUID "abc" gives the authority URI followed by
                    // "/abc".
                    data = imgString+Uiid;
                }
                if(!voiceUri.isEmpty()){
                    // The voice value becomes the file base URI followed by the stored UUID.
                    voiceUri = voiceString+voiceUri;
                }
                String memoUri = uriString+id;

                MemoData newData = new MemoData(id, title, content, voiceUri, data, memoUri, lastModified);

                memoItems.add(newData);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        Intent sendSideSync = new Intent("com.sec.android.sidesync.common.MEMO_SHARE");
        sendSideSync.putParcelableArrayListExtra("MemoList", memoItems);
        // Sent even when no memo was read, in which case the list is empty.
        context.sendBroadcast(sendSideSync, Manifest.permission.EXTRA_READ);
    }
}
