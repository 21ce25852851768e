/*
 * Tests the binder interface that MemoService and MemoExtraService return to other apps, used
 * in-process. bind checks that the intent resolves to the expected service class, creates the
 * service with Robolectric and wraps its onBind result with MemoServiceIF.Stub.asInterface. Each
 * test starts a memo with createNew, fills it through setters and stores it with saveCurrent. It
 * then checks the rows through the memo provider URI or the file URI. The calls keep one current
 * memo, so their order matters: later setters and saveCurrent act on the memo that createNew
 * started.
 */
package com.samsung.android.app.memo;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;

import com.samsung.android.app.memo.control.core.common.MemoExtraService;
import com.samsung.android.app.memo.control.core.common.MemoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Another app builds memos through the bound MemoService / MemoExtraService (MemoServiceIF). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A memo built with createNew, setTitle, appendText and saveCurrent is stored by the provider. */
    @Test
    public void boundServiceCreatesMemo() throws RemoteException {
        // The category is added only here; the third test binds without it, and bind asserts that
        // both forms resolve to MemoService.
        MemoServiceIF memo = bind(MemoService.class, new Intent("com.samsung.android.intent.action.MEMO_SERVICE")
                .addCategory("com.samsung.android.intent.category.APP_MEMO"));
        // createNew returns the new memo's UUID, which the saved row must carry.
        String uuid = memo.createNew();
        memo.setTitle("From service");
        memo.appendText("Hello <b>world</b>");
        // saveCurrent returns the row _id, which is used both for the expected URI and for the
        // query.
        long id = memo.saveCurrent();

        assertEquals(ContentUris.withAppendedId(Uri.parse("content://com.samsung.android.memo"), id), memo.getUriWithId());
        try (Cursor c = query("_id=?", String.valueOf(id))) {
            assertTrue(c.moveToFirst());
            assertEquals(uuid, c.getString(c.getColumnIndex("UUID")));
            assertEquals("From service", c.getString(c.getColumnIndex("title")));
            // The content is only checked to contain "world" because the stored HTML around the
            // appended markup is not fixed by this test.
            assertTrue(c.getString(c.getColumnIndex("content")), c.getString(c.getColumnIndex("content")).contains("world"));
        }
    }

    /** The extra service saves through the extra provider into the same memos, with the dates it was given. */
    @Test
    public void extraServiceSavesThroughExtraProvider() throws RemoteException {
        MemoServiceIF memo = bind(MemoExtraService.class, new Intent("com.samsung.android.intent.action.MEMO_EXTRA_SERVICE"));
        memo.createNew();
        memo.setTitle("Dated");
        memo.appendText("old note");
        // The arguments are createdAt, then lastModifiedAt, in milliseconds; the query matches all
        // three columns, so a count of 1 proves both dates were stored unchanged.
        memo.setDate(1000000000000L, 1100000000000L);
        long id = memo.saveCurrent();

        // The extra service reports the id under the extra authority, although the row is read
        // through the main memo URI.
        assertEquals(Uri.parse("content://com.samsung.android.memo.extra/" + id), memo.getUriWithId());
        try (Cursor c = query("_id=? AND createdAt=? AND lastModifiedAt=?", String.valueOf(id), "1000000000000", "1100000000000")) {
            assertEquals(1, c.getCount());
        }
    }

    /** A memo not yet saved has no id URI; updateMemo replaces the text of a saved memo. */
    @Test
    public void unsavedMemoHasNoUriAndUpdateReplacesText() throws RemoteException {
        MemoServiceIF memo = bind(MemoService.class, new Intent("com.samsung.android.intent.action.MEMO_SERVICE"));
        memo.createNew();
        try {
            // Before saveCurrent there is no id, and the call throws RemoteException.
            memo.getUriWithId();
            fail("URI of an unsaved memo");
        } catch (RemoteException expected) {
            // not saved yet
        }
        memo.appendText("first text");
        long id = memo.saveCurrent();
        // updateMemo selects the memo by row id and replaces its text, so the old text must be
        // gone.
        memo.updateMemo(id, "second text");
        try (Cursor c = query("_id=?", String.valueOf(id))) {
            assertTrue(c.moveToFirst());
            String content = c.getString(c.getColumnIndex("content"));
            assertTrue(content, content.contains("second text") && !content.contains("first text"));
        }
    }

    /**
     * An image handed over as a bitmap is stored as a file of the memo, and stays when a later change
     * to that memo is dropped by starting the next memo.
     */
    @Test
    public void bitmapBecomesAttachedImage() throws RemoteException {
        MemoServiceIF memo = bind(MemoService.class, new Intent("com.samsung.android.intent.action.MEMO_SERVICE"));
        String uuid = memo.createNew();
        memo.appendImageByBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        memo.saveCurrent();
        Uri files = Uri.parse("content://com.samsung.android.memo/file");
        // File rows are linked to a memo by memoUUID; one image gives one row.
        try (Cursor c = app.getContentResolver().query(files, null, "memoUUID=?", new String[] {uuid}, null)) {
            assertEquals(1, c.getCount());
        }
        memo.setTitle("Not kept");
        // Starting a new memo without saving drops the pending title but leaves the stored image
        // row.
        memo.createNew();
        try (Cursor c = app.getContentResolver().query(files, null, "memoUUID=?", new String[] {uuid}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * A voice recording offered without the storage permission is refused with a notification
     * whose action opens the app's settings page.
     */
    @Test
    public void voiceWithoutPermissionPostsNotification() throws Exception {
        MemoServiceIF memo = bind(MemoService.class, new Intent("com.samsung.android.intent.action.MEMO_SERVICE"));
        // Registers the storage group and READ_EXTERNAL_STORAGE with the shadow package manager.
        // The test never grants the permission, so setVRByUri meets it denied.
        android.content.pm.PermissionGroupInfo storage = new android.content.pm.PermissionGroupInfo();
        storage.name = "android.permission-group.STORAGE";
        storage.labelRes = android.R.string.unknownName;
        android.content.pm.PermissionInfo read = new android.content.pm.PermissionInfo();
        read.name = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        read.group = storage.name;
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(storage);
        shadowOf(app.getPackageManager()).addPermissionInfo(read);
        memo.createNew();
        memo.setVRByUri(Uri.parse("file:///sdcard/voice.m4a"));

        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        android.app.Notification notification = shadowOf(manager).getNotification(88150290);
        assertTrue("no notification", notification != null);
        // Sending the content intent runs its action; idling the main looper lets the started
        // activity and the cancel take place.
        notification.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.samsung.android.app.memo"), settings.getData());
        // Once its action has run, the notification under that id is gone.
        assertEquals(null, shadowOf(manager).getNotification(88150290));
    }

    private MemoServiceIF bind(Class<? extends MemoService> service, Intent intent) {
        // Limiting the intent to this app keeps resolution to this app's own services.
        intent.setPackage(app.getPackageName());
        // Fails if the manifest maps the intent to any service class but the one given.
        assertEquals(service.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // create() runs onCreate before onBind, so the binder comes from a started service.
        return MemoServiceIF.Stub.asInterface(Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    /**
     * Every test reads memo rows through this selection on the memo provider URI.
     */
    private Cursor query(String selection, String... args) {
        return app.getContentResolver().query(MemoListTest.MEMO_URI, null, selection, args, null);
    }
}
