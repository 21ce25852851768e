package com.samsung.android.scloud.oem.lib.sync;

import android.accounts.Account;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the client interface of Samsung's cloud sync library. The app implements it
 * (MemoImpl, CategoryImpl) and the sync library, running in Samsung's cloud service, calls it;
 * stock Android has no such service.
 */
public interface ISCloudSyncClient {

    /** The local items to sync, given the server's keys, change times and tags. */
    List<SyncItem> prepareToSync(Context context, String[] keyList, long[] timestampList,
            String[] tagList, String accountType, String accountName);

    /** The attachment files of a local item, by name, with their sizes. */
    Map<String, Long> getAttachmentFileInfo(Context context, int version, String localId);

    /** The local item as the server takes it; its attachments are opened into the map. */
    String getLocalChange(Context context, int version, String localId, String[] attachmentList,
            HashMap<String, ParcelFileDescriptor> attachmentFdList);

    /** Writes the server's item into the local store; returns the local id. */
    String updateLocal(Context context, int version, SyncItem localItem, String serverItem,
            HashMap<String, ParcelFileDescriptor> attachmentFdList, String[] deletedAttachments);

    boolean deleteLocal(Context context, String localId);

    /** Records the outcome of syncing the item. */
    boolean complete(Context context, SyncItem syncItem, int status);

    void accountSignedIn(Context context, Account account);

    void accountSignedOut(Context context, String accountType);

    boolean isSyncable(Context context);
}
