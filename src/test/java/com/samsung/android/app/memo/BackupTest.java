/*
 * Drives the app's memo backup and restore through broadcast request intents delivered with
 * ReceiverTest.deliver, and checks the reply broadcasts the app sends back. Each test seeds or
 * removes memos through the memo content provider, sends a request naming a folder under external
 * storage and a session key, then reads RESULT and ERR_CODE from the reply that waitForBroadcast
 * finds. A restore request must carry the same session key as the backup that wrote memo.bk.
 * waitForBroadcast returns the first matching intent recorded so far, so a test that expects a
 * second reply with the same action clears the recorded broadcasts first.
 */
package com.samsung.android.app.memo;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.samsung.android.app.memo.control.core.migration.task.BackupMemoTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kies backup and restore, Smart Switch restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Appending a memo's UUID to this URI as a path segment addresses that one row, which is how
     * the restore checks find the recreated memo.
     */
    static final Uri MEMO_URI = Uri.parse("content://com.samsung.android.memo/memo");
    /**
     * Reply actions that waitForBroadcast matches against the action of each recorded broadcast.
     */
    static final String BACKUP_RESPONSE = "com.sec.android.intent.action.RESPONSE_BACKUP_MEMO";
    static final String RESTORE_RESPONSE = "com.sec.android.intent.action.RESPONSE_RESTORE_MEMO";

    private Application app;

    @Before
    public void setUp() {
        // Every test starts with READ_EXTERNAL_STORAGE granted; the permission test denies it and
        // then grants it again itself.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Kies asks for a backup; the app writes an encrypted memo.bk where asked and replies
     * success. Sent back as a restore request, the backup brings the lost memo back.
     */
    @Test
    public void kiesBackupAndRestoreBringTheMemoBack() {
        Uri memo = insertMemo("Backed up", "<p>keep me</p>");
        // The UUID is read before the row is deleted, because the restored memo is looked up by
        // this same UUID afterwards.
        String uuid = queryString(memo, "UUID");

        ReceiverTest.deliver(app, backupRequest("/KiesBackup", "key-1"));
        Intent reply = waitForBroadcast(BACKUP_RESPONSE);

        // RESULT 0 with ERR_CODE 0 means success; the -1 defaults make a missing extra fail the
        // assertion instead of passing as 0.
        assertEquals(0, reply.getIntExtra("RESULT", -1));
        assertEquals(0, reply.getIntExtra("ERR_CODE", -1));
        assertEquals("Kies", reply.getStringExtra("SOURCE"));
        // The reply echoes the session time "t1" that backupRequest put in the request.
        assertEquals("t1", reply.getStringExtra("EXPORT_SESSION_TIME"));
        // SAVE_PATH "/KiesBackup" is resolved below the external storage root, and the backup file
        // is written inside that folder.
        File bk = new File(Environment.getExternalStorageDirectory(), "KiesBackup/memo.bk");
        assertTrue(bk.isFile());
        // Only checks that more than 32 bytes were written; the encrypted content itself is not
        // read back.
        assertTrue(bk.length() > 32);

        // Exactly one row is removed, so the store is empty and anything found later came from the
        // restore.
        assertEquals(1, app.getContentResolver().delete(memo, null, null));
        ReceiverTest.deliver(app, restoreRequest("/KiesBackup", "key-1"));
        reply = waitForBroadcast(RESTORE_RESPONSE);
        assertEquals(0, reply.getIntExtra("RESULT", -1));
        assertEquals("Kies", reply.getStringExtra("SOURCE"));
        assertEquals("Backed up", queryString(MEMO_URI.buildUpon().appendPath(uuid).build(), "title"));
    }

    /** A backup is refused without storage permission (code 4) and for an empty store (code 3). */
    @Test
    public void kiesBackupRefusedWithoutPermissionOrData() {
        // With the permission denied the reply is ERR_CODE 4, and the requested folder is not even
        // created.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ReceiverTest.deliver(app, backupRequest("/NoPermission", "k"));
        Intent reply = waitForBroadcast(BACKUP_RESPONSE);
        assertEquals(1, reply.getIntExtra("RESULT", -1));
        assertEquals(4, reply.getIntExtra("ERR_CODE", -1));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "NoPermission").exists());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without this clear, waitForBroadcast would return the earlier refusal again instead of
        // the new reply.
        shadowOf(app).clearBroadcastIntents();
        // This test inserts no memo, so the store is empty and the backup is refused with ERR_CODE
        // 3 and no file.
        ReceiverTest.deliver(app, backupRequest("/Empty", "k"));
        reply = waitForBroadcast(BACKUP_RESPONSE);
        assertEquals(1, reply.getIntExtra("RESULT", -1));
        assertEquals(3, reply.getIntExtra("ERR_CODE", -1));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Empty/memo.bk").exists());
    }

    /** A restore with the wrong session key, or from a folder with no backup, fails (code 1) and adds nothing. */
    @Test
    public void kiesRestoreFailsWithWrongKeyOrNoBackup() {
        Uri memo = insertMemo("Locked", "<p>secret</p>");
        // The backup is made with key "right", and its reply is awaited before the memo is
        // deleted.
        ReceiverTest.deliver(app, backupRequest("/KiesBackup", "right"));
        waitForBroadcast(BACKUP_RESPONSE);
        app.getContentResolver().delete(memo, null, null);

        // The same folder restored with a different key must fail and leave the memo table empty.
        ReceiverTest.deliver(app, restoreRequest("/KiesBackup", "wrong"));
        Intent reply = waitForBroadcast(RESTORE_RESPONSE);
        assertEquals(1, reply.getIntExtra("RESULT", -1));
        assertEquals(1, reply.getIntExtra("ERR_CODE", -1));
        assertEquals(0, count(MEMO_URI));

        shadowOf(app).clearBroadcastIntents();
        // The folder exists but holds no backup, so this failure comes from the missing file, not
        // from a missing folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Nothing").mkdirs());
        ReceiverTest.deliver(app, restoreRequest("/Nothing", "right"));
        reply = waitForBroadcast(RESTORE_RESPONSE);
        assertEquals(1, reply.getIntExtra("RESULT", -1));
        assertEquals(1, reply.getIntExtra("ERR_CODE", -1));
        assertEquals(0, count(MEMO_URI));
    }

    /** A JSON backup (memo.json, encrypted by the backup side's encryptZip) whose memo lacks its title fails (code 1). */
    @Test
    public void kiesRestoreOfJsonMemoWithoutTitleFails() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "JsonBackup");
        assertTrue(folder.mkdirs());
        // A plain zip holding memo.json, whose only memo has createdAt, lastModifiedAt and content
        // but no title.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "memo.zip")))) {
            zip.putNextEntry(new ZipEntry("memo.json"));
            zip.write("{\"MemoList\":[{\"createdAt\":1,\"lastModifiedAt\":1,\"content\":\"lost\"}]}".getBytes("UTF-8"));
        }
        // encryptZip is not accessible from here, so reflection calls it on a task built only for
        // this call, with the folder path ending in "/" and the key "k" that the restore request
        // also uses.
        Method encryptZip = BackupMemoTask.class.getDeclaredMethod("encryptZip", String.class, String.class);
        encryptZip.setAccessible(true);
        encryptZip.invoke(new BackupMemoTask(null, app, null, "Kies", "k", "t1", 0), folder + "/", "k");

        ReceiverTest.deliver(app, restoreRequest("/JsonBackup", "k"));
        Intent reply = waitForBroadcast(RESTORE_RESPONSE);
        assertEquals(1, reply.getIntExtra("RESULT", -1));
        assertEquals(1, reply.getIntExtra("ERR_CODE", -1));
    }

    /** A Smart Switch backup left in MemoData is restored when Main resumes, then removed. */
    @Test
    public void smartSwitchBackupIsRestoredWhenMainResumes() {
        Uri memo = insertMemo("Switched", "<p>from the old phone</p>");
        String uuid = queryString(memo, "UUID");
        // The backup goes to the MemoData folder, the folder that Main looks in when it resumes.
        ReceiverTest.deliver(app, backupRequest("/MemoData", "SmartSwitchMobile"));
        assertEquals(0, waitForBroadcast(BACKUP_RESPONSE).getIntExtra("RESULT", -1));
        app.getContentResolver().delete(memo, null, null);
        File folder = new File(Environment.getExternalStorageDirectory(), "MemoData");
        assertTrue(new File(folder, "memo.bk").isFile());

        // setup() runs create, start and resume, and that resume alone starts the restore; no
        // restore request is broadcast.
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent reply = waitForBroadcast(RESTORE_RESPONSE);

        assertEquals(0, reply.getIntExtra("RESULT", -1));
        // The reply's SOURCE differs from the "Kies" of the backup request, marking this as the
        // restore that Main started.
        assertEquals("SmartSwitch", reply.getStringExtra("SOURCE"));
        assertEquals("Switched", queryString(MEMO_URI.buildUpon().appendPath(uuid).build(), "title"));
        // After restoring, the whole MemoData folder is removed, not only memo.bk.
        assertFalse(folder.exists());
    }

    /**
     * Mirrors backupRequest but with session time "t2" and without the ACTION extra.
     */
    static Intent restoreRequest(String path, String key) {
        return new Intent("com.sec.android.intent.action.REQUEST_RESTORE_MEMO")
                .putExtra("SAVE_PATH", path).putExtra("SESSION_KEY", key).putExtra("SOURCE", "Kies")
                .putExtra("EXPORT_SESSION_TIME", "t2").putExtra("SECURITY_LEVEL", 0);
    }

    static int count(Uri uri) {
        // Queries all columns with no selection; the row count of the cursor is the result.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    static String queryString(Uri uri, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {column}, null, null, null)) {
            // Returns the first row's value of the one requested column, or null when the cursor
            // is null or has no rows.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static Intent backupRequest(String path, String key) {
        return new Intent("com.sec.android.intent.action.REQUEST_BACKUP_MEMO")
                .putExtra("SAVE_PATH", path).putExtra("SESSION_KEY", key).putExtra("SOURCE", "Kies")
                .putExtra("EXPORT_SESSION_TIME", "t1").putExtra("SECURITY_LEVEL", 0).putExtra("ACTION", 0);
    }

    static Uri insertMemo(String title, String content) {
        return MemoListTest.insertMemo(title, content);
    }

    /** Runs the main looper until the app has sent a broadcast with this action (at most 20 s). */
    static Intent waitForBroadcast(String action) {
        // A one-element array lets the lambda hand the matching intent out of waitUntil.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // Scans every broadcast recorded since the last clear, so the earliest one with this
            // action wins.
            for (Intent i : sent) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void waitUntil(BooleanSupplier condition) {
        // The 20 s deadline is wall-clock time, and the condition is tested before any idling, so
        // an already recorded broadcast returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks posted to the main looper, then sleeps 20 ms so that work on background
            // threads can post its results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
