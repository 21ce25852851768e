package com.samsung.android.app.memo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.samsung.android.app.memo.control.core.share.beam.XMLUtills;
import com.samsung.android.app.memo.control.core.sync.vnote.pim.VNote;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 28-30: memos made from what other apps send or open with the app. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** Job 28: text and subject shared by another app open a new memo that Done saves. */
    @Test
    public void sharedTextBecomesNewMemo() {
        ShareTest.grantStorage();
        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "From the web").putExtra(Intent.EXTRA_TEXT, "A useful link"));
        assertEquals("From the web", ((EditText) editor.findViewById(R.id.editor_title)).getText().toString());

        shadowOf(editor).clickMenuItem(R.id.mitem_done);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertMemo("From the web", "A useful link");
    }

    /**
     * Job 29: a memo written as a .memo file by the app's share code, opened with ACTION_VIEW
     * (as a Bluetooth receive hands it over), becomes a new memo again when saved.
     */
    @Test
    public void sharedMemoFileOpensAsNewMemo() {
        ShareTest.grantStorage();
        Uri original = ShareTest.insertMemo("Round trip", "<p>There and back</p>");
        MemoContentActivity source = ShareTest.openMemo(original);
        String path = new XMLUtills(source).createXMLFile(Long.parseLong(original.getLastPathSegment()));
        RuntimeEnvironment.getApplication().getContentResolver().delete(original, null, null);

        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(path)), "application/vnd.samsung.android.memo"));
        ShareTest.waitFor(() -> editor.getMemoContentFragment());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Round trip", ((EditText) editor.findViewById(R.id.editor_title)).getText().toString());

        shadowOf(editor).clickMenuItem(R.id.mitem_done);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertMemo("Round trip", "There and back");
    }

    /** Job 30: a one-note .vnt file opened with the app becomes a new memo holding its text. */
    @Test
    public void vNoteFileBecomesNewMemo() throws Exception {
        ShareTest.grantStorage();
        File vnt = writeVNote("note.vnt", "Buy milk");

        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(vnt), "text/x-vnote"));
        shadowOf(editor).clickMenuItem(R.id.mitem_done);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertMemo("", "Buy milk");
    }

    /** A .vnt file in the form VNote reads: one note per body, each quoted-printable in UTF-8. */
    static File writeVNote(String name, String... bodies) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String body : bodies) {
            sb.append(VNote.BEGIN).append(VNote.mNewLine).append(VNote.VERSION).append(VNote.mNewLine)
                    .append(VNote.BODY).append(new String(QuotedPrintableCodec.encodeQuotedPrintable(null,
                            body.getBytes("UTF-8")), "US-ASCII")).append(VNote.mNewLine)
                    .append(VNote.DCREATED).append("20240301T101500").append(VNote.mNewLine)
                    .append(VNote.END).append(VNote.mNewLine);
        }
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(sb.toString().getBytes("US-ASCII"));
        }
        return file;
    }

    /** Starts Main with the intent, as another app does, and the editor it opens. */
    static MemoContentActivity editorStartedBy(Intent intent) {
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MemoContentActivity.class.getName(), started.getComponent().getClassName());
        MemoContentActivity editor = Robolectric.buildActivity(MemoContentActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** The only memo row has the title, and its content holds the text. */
    static void assertMemo(String title, String text) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MemoListTest.MEMO_URI,
                new String[] {"title", "content"}, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(title, c.getString(0));
            assertTrue(c.getString(1), c.getString(1).contains(text));
        }
    }
}
