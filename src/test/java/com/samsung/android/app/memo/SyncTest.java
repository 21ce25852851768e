/*
 * Tests the memo provider's account handling and the sync clients MemoImpl and CategoryImpl
 * against Robolectric's application, reusing BackupTest's provider helpers to insert memos, read
 * single columns and poll. Sign-in and sign-out are started by handing the account intents to
 * ReceiverTest.deliver, and the tests then poll or wait for a broadcast because the provider work
 * finishes later. The sync tests call the client in the order a sync run does: prepareToSync lists
 * dirty items, getLocalChange builds their JSON, complete records the server key, and updateLocal
 * or deleteLocal apply server changes. force() adds the fragment that lets a query see rows a
 * plain query hides, such as soft-deleted ones.
 */
package com.samsung.android.app.memo;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.model.sync.CategoryImpl;
import com.samsung.android.app.memo.model.sync.MemoImpl;
import com.samsung.android.scloud.oem.lib.sync.SyncItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.HashMap;
import java.util.List;

import static com.samsung.android.app.memo.BackupTest.MEMO_URI;
import static com.samsung.android.app.memo.BackupTest.insertMemo;
import static com.samsung.android.app.memo.BackupTest.queryString;
import static com.samsung.android.app.memo.BackupTest.waitForBroadcast;
import static com.samsung.android.app.memo.BackupTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Samsung account sign-in and sign-out, cloud sync through the sync library's client calls. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Category table of the same provider; the category-merge tests insert into it and read rows
     * back by UUID path.
     */
    static final Uri CATEGORY_URI = Uri.parse("content://com.samsung.android.memo/category");
    /**
     * Account type given to the Account passed to the client, to synced rows and to server
     * categories; prepareToSync is called with it and ACCOUNT_NAME.
     */
    static final String ACCOUNT_TYPE = "com.osp.app.signin";
    static final String ACCOUNT_NAME = "me@example.com";

    private final Application app = RuntimeEnvironment.getApplication();

    /** On sign-in the memos deleted before are purged, and from then on a delete only marks the memo for sync. */
    @Test
    public void signInPurgesDeletedMemosAndLaterDeletesWaitForSync() {
        // A synced memo already marked deleted for the account, with no pending change: the kind
        // of row sign-in should purge.
        Uri gone = insertSynced("Deleted earlier", 0, 1);
        Uri kept = insertMemo("Kept", "<p>kept</p>");

        ReceiverTest.deliver(app, new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED"));
        // The purge runs after deliver returns, so the test polls until even a forced query finds
        // no UUID, which means the row itself is gone and not just hidden.
        waitUntil(() -> queryString(force(gone), "UUID") == null);

        assertTrue(SharedPref.isSignInCompleted(app));
        assertEquals("Kept", queryString(kept, "title"));
        // After sign-in a delete is soft: the plain query finds nothing while the forced one still
        // shows the row with isDeleted set to 1, left for the next sync to send.
        app.getContentResolver().delete(kept, null, null);
        assertNull(queryString(kept, "title"));
        assertEquals("1", queryString(force(kept), "isDeleted"));
    }

    /** On sign-out the synced cloud memos go, unsynced ones stay as local memos, and the widgets are told. */
    @Test
    public void signOutDropsSyncedCloudMemosAndKeepsTheRestLocal() {
        // The flag is set directly, with no sign-in broadcast, so the sign-out has a completed
        // sign-in to clear.
        SharedPref.setSignInCompletedFlag(app, true);
        // isDirty 0 marks a memo the server already has; isDirty 1 in the next row marks a change
        // not yet uploaded.
        Uri synced = insertSynced("Synced", 0, 0);
        Uri unsynced = insertSynced("Unsynced", 1, 0);

        ReceiverTest.deliver(app, new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED"));
        // The test takes the widget-refresh broadcast as the point where the sign-out work has
        // finished, so the checks below see its result.
        waitForBroadcast("com.samsung.android.widget.memo.UPDATE_ALL_WIDGET");

        assertFalse(SharedPref.isSignInCompleted(app));
        // The synced memo is removed outright, since even the forced query finds no UUID.
        assertNull(queryString(force(synced), "UUID"));
        assertEquals("Unsynced", queryString(unsynced, "title"));
        // The unsynced memo stays but moves to the local account: type "local", an empty name and
        // isDirty back to 0.
        assertEquals("local", queryString(unsynced, "accountType"));
        assertEquals("", queryString(unsynced, "accountName"));
        assertEquals("0", queryString(unsynced, "isDirty"));
    }

    /**
     * After the account is added, a local memo is offered for upload, its change goes up as JSON and is marked
     * synced; a memo from the server is written to the store.
     */
    @Test
    public void cloudSyncUploadsLocalMemoAndStoresServerMemo() throws Exception {
        Uri local = insertMemo("Local", "<p>to the cloud</p>");
        String uuid = queryString(local, "UUID");
        SharedPref.setSignInCompletedFlag(app, true);
        MemoImpl client = new MemoImpl();
        // accountSignedIn moves local memos to the account in the background, so the test polls
        // until the memo's accountName matches.
        client.accountSignedIn(app, new Account(ACCOUNT_NAME, ACCOUNT_TYPE));
        waitUntil(() -> ACCOUNT_NAME.equals(queryString(local, "accountName")));

        // The null filters make prepareToSync list every dirty item of the account; only the new
        // memo is dirty, and its local id is its UUID.
        List<SyncItem> items = client.prepareToSync(app, null, null, null, ACCOUNT_TYPE, ACCOUNT_NAME);
        assertEquals(1, items.size());
        assertEquals(uuid, items.get(0).getLocalId());
        // The change is JSON with a MEMO object for the row and a FILE array for attachments; a
        // memo without attachments gives an empty array.
        JSONObject change = new JSONObject(client.getLocalChange(app, 0, uuid, null, new HashMap<>()));
        assertEquals("Local", change.getJSONObject("MEMO").getString("title"));
        assertEquals(0, change.getJSONArray("FILE").length());
        // The completed item carries the memo's UUID, a server key and the same timestamp
        // prepareToSync reported, so the memo counts as unchanged since it was listed.
        SyncItem done = new SyncItem(uuid, "server-1", items.get(0).getTimestamp(), false, null);
        // With status 301, complete clears isDirty and stores the server key in sync2, which is
        // why the next prepareToSync finds nothing.
        assertTrue(client.complete(app, done, 301));
        assertEquals("0", queryString(local, "isDirty"));
        assertEquals("server-1", queryString(local, "sync2"));
        assertEquals(0, client.prepareToSync(app, null, null, null, ACCOUNT_TYPE, ACCOUNT_NAME).size());

        // The server memo is the uploaded JSON with a new UUID and title; the incoming item has no
        // local id, and updateLocal returns the UUID it stored, with the item's key in sync2.
        JSONObject fromServer = new JSONObject(change.toString());
        fromServer.getJSONObject("MEMO").put("UUID", "b0000000-0000-0000-0000-000000000002").put("title", "From server");
        SyncItem incoming = new SyncItem(null, "server-2", 0, false, null);
        assertEquals("b0000000-0000-0000-0000-000000000002",
                client.updateLocal(app, 0, incoming, fromServer.toString(), null, null));
        Uri stored = MEMO_URI.buildUpon().appendPath("b0000000-0000-0000-0000-000000000002").build();
        assertEquals("From server", queryString(stored, "title"));
        assertEquals("server-2", queryString(stored, "sync2"));
    }

    /**
     * An item edited during the sync stays dirty, a corrupt or UUID-less server item is refused, a server delete
     * removes the memo, and sync is off for the CHM sales code.
     */
    @Test
    public void cloudSyncRules() {
        Uri memo = insertMemo("Edited", "<p>v1</p>");
        String uuid = queryString(memo, "UUID");
        MemoImpl client = new MemoImpl();
        // Here the timestamp is 1, not the one prepareToSync would report for this memo, so
        // complete still stores key "k" but leaves the memo dirty for another upload.
        assertTrue(client.complete(app, new SyncItem(uuid, "k", 1L, false, null), 301));
        assertEquals("1", queryString(memo, "isDirty"));
        assertEquals("k", queryString(memo, "sync2"));

        try {
            // Content that is not JSON is refused with an UnsupportedOperationException whose
            // message is FAIL_CORRUPTED_FILE.
            client.updateLocal(app, 0, new SyncItem(null, "k2", 0, false, null), "not json", null, null);
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("FAIL_CORRUPTED_FILE", e.getMessage());
        }
        try {
            // A MEMO with no UUID fails with some RuntimeException, and the count of one memo
            // shows nothing was inserted.
            client.updateLocal(app, 0, new SyncItem(null, "k3", 0, false, null),
                    "{\"MEMO\":{\"title\":\"No id\"},\"FILE\":[]}", null, null);
            fail();
        } catch (RuntimeException e) {
            assertEquals(1, BackupTest.count(MEMO_URI));
        }

        // deleteLocal removes the row entirely rather than marking it, since even the forced query
        // finds no UUID.
        assertTrue(client.deleteLocal(app, uuid));
        assertNull(queryString(force(memo), "UUID"));

        assertTrue(client.isSyncable(app));
        // With the sales-code property set to CHM both the memo and the category client report
        // that they cannot sync; before the override the memo client could.
        ShadowSystemProperties.override("ro.csc.sales_code", "CHM");
        assertFalse(client.isSyncable(app));
        assertFalse(new CategoryImpl().isSyncable(app));
    }

    /** A server category named like a local one takes over its memos, and the local one is deleted for sync. */
    @Test
    public void serverCategoryMergesLocalCategoryOfTheSameName() throws Exception {
        // A local category "Trips" holding one memo, so the merge has a memo to move.
        ContentValues local = new ContentValues();
        local.put("UUID", "c0000000-0000-0000-0000-000000000001");
        local.put("_display_name", "Trips");
        app.getContentResolver().insert(CATEGORY_URI, local);
        Uri memo = insertMemo("Paris", "<p>plan</p>");
        ContentValues move = new ContentValues();
        move.put("categoryUUID", "c0000000-0000-0000-0000-000000000001");
        app.getContentResolver().update(memo, move, null, null);

        // Same display name as the local category but a different UUID, owned by the signed-in
        // account.
        JSONObject server = new JSONObject().put("CATEGORY", new JSONObject()
                .put("UUID", "c0000000-0000-0000-0000-000000000002").put("_display_name", "Trips")
                .put("accountType", ACCOUNT_TYPE).put("accountName", ACCOUNT_NAME));
        SyncItem item = new SyncItem(null, "cat-key", 0, false, null);
        // updateLocal keeps the server UUID, moves the memo to it and soft-deletes the local
        // category with isDirty 1, so the next sync sends that delete; the forced query is needed
        // to read the hidden row.
        String id = new CategoryImpl().updateLocal(app, 0, item, server.toString(), null, null);

        assertEquals("c0000000-0000-0000-0000-000000000002", id);
        assertEquals(id, queryString(memo, "categoryUUID"));
        Uri old = force(CATEGORY_URI.buildUpon().appendPath("c0000000-0000-0000-0000-000000000001").build());
        assertEquals("1", queryString(old, "isDeleted"));
        assertEquals("1", queryString(old, "isDirty"));
    }

    /** A new server category whose name no local category has is kept, not deleted as its own duplicate. */
    @Test
    public void serverCategoryWithANewNameIsKept() throws Exception {
        JSONObject server = new JSONObject().put("CATEGORY", new JSONObject()
                .put("UUID", "c0000000-0000-0000-0000-000000000003").put("_display_name", "Recipes")
                .put("accountType", ACCOUNT_TYPE).put("accountName", ACCOUNT_NAME));
        String id = new CategoryImpl().updateLocal(app, 0, new SyncItem(null, "cat-key", 0, false, null),
                server.toString(), null, null);

        // Read through force so that the row would still be found if it had been marked deleted;
        // isDeleted 0 shows it was not.
        Uri stored = force(CATEGORY_URI.buildUpon().appendPath(id).build());
        assertEquals("Recipes", queryString(stored, "_display_name"));
        assertEquals("0", queryString(stored, "isDeleted"));
    }

    /** A server memo whose UUID a local memo has is stored as a copy with its own voice recording. */
    @Test
    public void serverMemoWithALocalUuidGetsItsOwnRecording() throws Exception {
        SharedPref.setSignInCompletedFlag(app, true);
        // The local memo points at a voice file through vrfileUUID, and the file row points back
        // through memoUUID.
        String voice = "f0000000-0000-0000-0000-000000000001";
        ContentValues values = MemoListTest.memoValues("Local", "<p>local</p>");
        values.put("vrfileUUID", voice);
        String uuid = values.getAsString("UUID");
        app.getContentResolver().insert(MEMO_URI, values);
        ContentValues file = new ContentValues();
        file.put("UUID", voice);
        file.put("memoUUID", uuid);
        file.put("mime_type", "audio/mp4");
        app.getContentResolver().insert(AttachTest.FILE_URI, file);

        MemoImpl client = new MemoImpl();
        // The server JSON comes from the local memo's own change, so it carries the same UUID and
        // voice reference; only the title is changed.
        JSONObject server = new JSONObject(client.getLocalChange(app, 0, uuid, null, new HashMap<>()));
        server.getJSONObject("MEMO").put("title", "From server");
        client.updateLocal(app, 0, new SyncItem(null, "server-1", 0, false, null), server.toString(), null, null);

        // The stored copy is found by its new title: its vrfileUUID must differ from the
        // original's, and that file row's memoUUID must be the copy's UUID, so the two memos do
        // not share one recording.
        try (Cursor c = app.getContentResolver().query(MEMO_URI, new String[] {"vrfileUUID", "UUID"}, "title=?",
                new String[] {"From server"}, null)) {
            assertTrue(c.moveToFirst());
            String copyVoice = c.getString(0);
            assertNotEquals(voice, copyVoice);
            assertEquals(c.getString(1), queryString(AttachTest.FILE_URI.buildUpon().appendPath(copyVoice).build(),
                    "memoUUID"));
        }
    }

    /** A memo as the sync adapter stores it for the signed-in account. */
    private Uri insertSynced(String title, int dirty, int deleted) {
        // memoValues supplies a UUID, which is read back below to build the returned URI.
        ContentValues values = MemoListTest.memoValues(title, "<p>" + title + "</p>");
        values.put("createdAt", 1000L);
        values.put("lastModifiedAt", 1000L);
        values.put("accountType", ACCOUNT_TYPE);
        values.put("accountName", ACCOUNT_NAME);
        values.put("isDirty", dirty);
        values.put("isDeleted", deleted);
        // The caller_is_syncadapter parameter makes the insert as the sync adapter does, so the
        // given account and the isDirty and isDeleted values are stored for the tests to rely on.
        app.getContentResolver().insert(MEMO_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), values);
        return MEMO_URI.buildUpon().appendPath(values.getAsString("UUID")).build();
    }

    /**
     * Returns a copy of the URI with the fragment "force"; the tests query through it to read
     * rows, such as soft-deleted ones, that a plain query does not return.
     */
    static Uri force(Uri uri) {
        return uri.buildUpon().fragment("force").build();
    }
}
