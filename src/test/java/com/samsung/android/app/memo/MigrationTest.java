/*
 * Tests import paths that are driven by broadcasts. ReceiverTest.deliver hands the app an intent,
 * then the test waits for the reply broadcast with waitForBroadcast or for a condition with
 * waitUntil, and checks the memo table through the content provider. The inputs are T-Memo 1 memos
 * carried in intent extras, folders of T-Memo 2 .snb zip files, a password-locked .snb whose
 * dialog gets a wrong password, and a SideSync request whose answer is a parceled list. Helpers
 * build those inputs: tMemo1 builds a Kies intent, snb writes a zip of note text and settings, and
 * fields reads a parceled item back as strings.
 */
package com.samsung.android.app.memo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.migration.task.ConvertTMemo2Task;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.samsung.android.app.memo.BackupTest.MEMO_URI;
import static com.samsung.android.app.memo.BackupTest.count;
import static com.samsung.android.app.memo.BackupTest.waitForBroadcast;
import static com.samsung.android.app.memo.BackupTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kies import of T-Memo memos (T-Memo 2 files too), SideSync's request for the recent memos. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * Action of the reply to a T-Memo 1 import; in these tests RESULT 0 means imported and 1 means
     * refused.
     */
    static final String TMEMO1_RESPONSE = "com.sec.android.memo.KIES_RESPONSE_AMEMO";

    private final Application app = RuntimeEnvironment.getApplication();

    /** A T-Memo 1.x memo sent by Kies becomes a memo with its times and category, and Kies gets a success reply. */
    @Test
    public void kiesTMemo1ImportCreatesTheMemo() {
        // The category extra is checked later by following the memo's categoryUUID into the
        // category table, whose display name must be "Work".
        ReceiverTest.deliver(app, tMemo1("Old note", "first line\nsecond <line>").putExtra("category", "Work"));
        Intent reply = waitForBroadcast(TMEMO1_RESPONSE);

        assertEquals(0, reply.getIntExtra("RESULT", -1));
        assertEquals("Kies", reply.getStringExtra("SOURCE"));
        try (Cursor c = app.getContentResolver().query(MEMO_URI, null, "title = ?", new String[] {"Old note"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // 1000 and 2000 come straight from the create_t and modify_t extras that tMemo1 sets.
            assertEquals(1000L, c.getLong(c.getColumnIndex("createdAt")));
            assertEquals(2000L, c.getLong(c.getColumnIndex("lastModifiedAt")));
            String content = c.getString(c.getColumnIndex("content"));
            // The import turns each line into a paragraph, spaces into &nbsp; and escapes angle
            // brackets, so "second <line>" is stored as "second&nbsp;&lt;line&gt;".
            assertTrue(content, content.contains("first&nbsp;line</p><p>second&nbsp;&lt;line&gt;"));
            String categoryUUID = c.getString(c.getColumnIndex("categoryUUID"));
            try (Cursor cat = app.getContentResolver().query(Uri.parse("content://com.samsung.android.memo/category"),
                    new String[] {"_display_name"}, "UUID = ?", new String[] {categoryUUID}, null)) {
                assertTrue(cat.moveToFirst());
                assertEquals("Work", cat.getString(0));
            }
        }
    }

    /**
     * A memo already there is not imported again (failure reply), a title is cut to 30 characters and a
     * content longer than the editor's limit (4096) is split into several memos.
     */
    @Test
    public void kiesTMemo1ImportSkipsDuplicatesCutsTitlesAndSplitsLongContent() {
        ReceiverTest.deliver(app, tMemo1("Twice", "same"));
        assertEquals(0, waitForBroadcast(TMEMO1_RESPONSE).getIntExtra("RESULT", -1));
        // Clears the broadcasts recorded so far, so the reply awaited next belongs to the second
        // delivery and not to the first.
        shadowOf(app).clearBroadcastIntents();
        ReceiverTest.deliver(app, tMemo1("Twice", "same"));
        assertEquals(1, waitForBroadcast(TMEMO1_RESPONSE).getIntExtra("RESULT", -1));
        assertEquals(1, count(MEMO_URI));

        shadowOf(app).clearBroadcastIntents();
        String longTitle = "A title that is longer than thirty characters";
        // 4096 'a' plus 4096 'b' plus one 'c' is 8193 characters; at 4096 per memo that splits
        // into 4096 + 4096 + 1, hence three memos.
        ReceiverTest.deliver(app, tMemo1(longTitle, repeat('a', 4096) + repeat('b', 4096) + "c"));
        assertEquals(0, waitForBroadcast(TMEMO1_RESPONSE).getIntExtra("RESULT", -1));
        try (Cursor c = app.getContentResolver().query(MEMO_URI, null, "title = ?",
                new String[] {longTitle.substring(0, 30)}, null)) {
            assertEquals(3, c.getCount());
        }
    }

    /**
     * A Kies restore of a folder of T-Memo 2 files (.snb) turns each text memo (template 14) into a memo named
     * after its file, skips other templates and a file whose settings hold no number for its time, and
     * removes the files it took.
     */
    @Test
    public void kiesRestoreOfTMemo2FilesMakesTextMemos() throws Exception {
        // The restore reads a folder on external storage, so the shadow app is granted read access
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "KiesSnb");
        // The assertion needs mkdirs to create the folder; it returns false if the folder already
        // exists.
        assertTrue(folder.mkdirs());
        snb(new File(folder, "Groceries.snb"), "14", "milk and bread");
        snb(new File(folder, "Drawing.snb"), "1", "lines");
        // "soon" is passed as createdTime, so this file's settings hold no number for its time;
        // "Drawing" uses template 1, so only "Groceries" should become a memo.
        snb(new File(folder, "Broken.snb"), "14", "lost", "soon");

        // SAVE_PATH "/KiesSnb" names the folder made above under external storage.
        ReceiverTest.deliver(app, new Intent("com.sec.android.intent.action.REQUEST_RESTORE_MEMO")
                .putExtra("SAVE_PATH", "/KiesSnb").putExtra("SOURCE", "Kies"));
        assertEquals(0, waitForBroadcast(BackupTest.RESTORE_RESPONSE).getIntExtra("RESULT", -1));
        // The wait looks in Utils.SNB_TMP_KIES_FOLDER_PATH, not in the source folder, and ends
        // only when all three files, the skipped ones too, are gone from it.
        waitUntil(() -> !new File(Utils.SNB_TMP_KIES_FOLDER_PATH, "Drawing.snb").exists()
                && !new File(Utils.SNB_TMP_KIES_FOLDER_PATH, "Broken.snb").exists()
                && !new File(Utils.SNB_TMP_KIES_FOLDER_PATH, "Groceries.snb").exists());

        assertEquals(1, count(MEMO_URI));
        try (Cursor c = app.getContentResolver().query(MEMO_URI, null, "title = ?", new String[] {"Groceries"}, null)) {
            assertTrue(c.moveToFirst());
            // 1500 is the createdTime that the three-argument snb writes.
            assertEquals(1500L, c.getLong(c.getColumnIndex("createdAt")));
            assertTrue(c.getString(c.getColumnIndex("content")).contains("milk&nbsp;and&nbsp;bread"));
        }
    }

    /** A locked T-Memo 2 file given a wrong password in the app's password dialog is kept for another try. */
    @Test
    public void kiesRestoreKeepsLockedTMemo2FileAfterWrongPassword() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "KiesSnb");
        assertTrue(folder.mkdirs());
        // Builds a zip4j parameter set for an AES-256 encrypted entry named snote/snote.xml with
        // the password "right"; setSourceExternalStream lets addStream take the entry's bytes from
        // a stream.
        ZipParameters locked = new ZipParameters();
        locked.setEncryptFiles(true);
        locked.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        locked.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        locked.setPassword("right");
        locked.setSourceExternalStream(true);
        locked.setFileNameInZip("snote/snote.xml");
        new ZipFile(new File(folder, "Locked.snb")).addStream(new ByteArrayInputStream("<sn/>".getBytes("UTF-8")), locked);
        // Main is running before the restore, so the password dialog can be looked up in its
        // fragment manager.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        ReceiverTest.deliver(app, new Intent("com.sec.android.intent.action.REQUEST_RESTORE_MEMO")
                .putExtra("SAVE_PATH", "/KiesSnb").putExtra("SOURCE", "Kies"));
        // A one-element array lets the lambda below store the fragment it finds, since a lambda
        // may only capture effectively final locals.
        DialogFragment[] password = new DialogFragment[1];
        // Clicks only once the dialog is shown and the ConvertTMemo2Task thread is in the WAITING
        // state.
        waitUntil(() -> (password[0] = (DialogFragment) main.getFragmentManager().findFragmentByTag("passwordDialog")) != null
                && password[0].getDialog() != null && ConvertTMemo2Task.getInstance().getState() == Thread.State.WAITING);
        AlertDialog dialog = (AlertDialog) password[0].getDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 20 seconds for the task thread, then requires it to have ended after the
        // wrong password.
        ConvertTMemo2Task.getInstance().join(20000);
        assertFalse(ConvertTMemo2Task.getInstance().isAlive());

        // The locked file is still in the temporary Kies folder and no memo was made from it.
        assertTrue(new File(Utils.SNB_TMP_KIES_FOLDER_PATH, "Locked.snb").exists());
        assertEquals(0, count(MEMO_URI));
    }

    /** A T-Memo 2 file: a zip of the note's text and its settings. */
    private static void snb(File file, String template, String text) throws Exception {
        snb(file, template, text, "1500");
    }

    private static void snb(File file, String template, String text, String createdTime) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("snote/snote.xml"));
            // The text goes into the XML unescaped, so callers pass text without XML special
            // characters.
            zip.write(("<?xml version=\"1.0\"?><sn><p><t>" + text + "</t></p></sn>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("snote/settings.xml"));
            // settings.xml carries the template number (14 marks a text memo in these tests), the
            // given createdTime and a fixed modifiedTime of 2500.
            zip.write(("<?xml version=\"1.0\"?><settings><TemplateInfo val=\"" + template + "\"/>"
                    + "<createdTime val=\"" + createdTime + "\"/><modifiedTime val=\"2500\"/></settings>").getBytes("UTF-8"));
        }
    }

    /** SideSync asks for memos and gets the 20 most recently changed ones, newest first; apps without the memo read permission get none. */
    @Test
    public void sideSyncRequestGetsTheTwentyNewestMemos() {
        // Memo i gets createdAt and lastModifiedAt 1000·i, so Memo 21 (21000) is the newest; with
        // 20 returned, Memo 1 is left out and Memo 2 comes last.
        for (int i = 1; i <= 21; i++) {
            ContentValues values = MemoListTest.memoValues("Memo " + i, "<p>text " + i + "</p>");
            values.put("createdAt", 1000L * i);
            values.put("lastModifiedAt", 1000L * i);
            app.getContentResolver().insert(MEMO_URI, values);
        }

        List<Intent> heardWithoutPermission = new ArrayList<>();
        // This receiver is registered without holding the memo read permission, so it serves as
        // the app that must get nothing.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heardWithoutPermission.add(intent);
            }
        }, new IntentFilter("com.sec.android.sidesync.common.MEMO_SHARE"));
        ReceiverTest.deliver(app, new Intent("com.sec.android.sidesync.common.MEMO_REQEUST"));
        Intent share = waitForBroadcast("com.sec.android.sidesync.common.MEMO_SHARE");
        // Idling lets any delivery still pending for that receiver run before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only an app that holds the memo read permission gets the memos.
        assertTrue(heardWithoutPermission.isEmpty());

        ArrayList<Parcelable> list = share.getParcelableArrayListExtra("MemoList");
        assertEquals(20, list.size());
        // Read back as strings: [0] the id, [1] the title, [2] the content as plain text, [5] the
        // memo URI made from the id, [6] lastModifiedAt, so "21000" for Memo 21.
        String[] first = fields(list.get(0));
        assertEquals("Memo 21", first[1]);
        assertEquals("text 21", first[2]);
        assertEquals("content://com.samsung.android.memo/memo/" + first[0], first[5]);
        assertEquals("21000", first[6]);
        assertEquals("Memo 2", fields(list.get(19))[1]);
    }

    /** The strings of a SideSync item in the order that SideSync reads them from the parcel. */
    private static String[] fields(Parcelable item) {
        // Writes the item to a new Parcel, rewinds to the start and reads seven strings in a row,
        // then recycles the Parcel.
        Parcel p = Parcel.obtain();
        item.writeToParcel(p, 0);
        p.setDataPosition(0);
        String[] out = new String[7];
        for (int i = 0; i < out.length; i++) {
            out[i] = p.readString();
        }
        p.recycle();
        return out;
    }

    private Intent tMemo1(String title, String content) {
        // Every T-Memo 1 intent has create_t 1000, modify_t 2000 and SOURCE "Kies", so a second
        // call with the same title and content gives an identical memo.
        return new Intent("com.sec.android.memo.KIES_RESTORES_AMEMO")
                .putExtra("title", title).putExtra("content", content).putExtra("create_t", 1000L)
                .putExtra("modify_t", 2000L).putExtra("SOURCE", "Kies");
    }

    private static String repeat(char c, int n) {
        // new char[n] holds n '\0' characters, each replaced by c; for example repeat('a', 3)
        // gives "aaa".
        return new String(new char[n]).replace('\0', c);
    }
}
