package com.samsung.android.app.memo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.samsung.android.app.memo.control.core.share.beam.XMLUtills;
import com.samsung.android.app.memo.control.core.sync.vnote.pim.VNote;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Memos made from what other apps send or open with the app. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** Editors opened by a test; closed after it, as leaving them does, so no state of theirs lasts. */
    static final List<ActivityController<MemoContentActivity>> EDITORS = new ArrayList<>();

    @After
    public void closeEditors() {
        for (ActivityController<MemoContentActivity> editor : EDITORS) {
            editor.pause().stop().destroy();
        }
        EDITORS.clear();
    }

    /** Text and subject shared by another app open a new memo that Done saves. */
    @Test
    public void sharedTextBecomesNewMemo() {
        ShareTest.grantStorage();
        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "From the web").putExtra(Intent.EXTRA_TEXT, "A useful link"));
        assertEquals("From the web", ((EditText) editor.findViewById(R.id.editor_title)).getText().toString());

        pressDone(editor);
        assertMemo("From the web", "A useful link");
    }

    /**
     * A shared text file (a stream without text) and any share while storage is short are
     * refused with a toast, and no editor opens.
     */
    @Test
    public void sharesThatCannotBecomeMemosAreRefused() throws Exception {
        ShareTest.grantStorage();
        File text = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "notes.txt");
        Files.write(text.toPath(), "plain".getBytes("UTF-8"));
        assertRefused(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)),
                R.string.memo_send_not_supported);

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 100, 100);
        assertRefused(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "some text"),
                R.string.ss_unable_to_create_memo_not_enough_memory);
    }

    /**
     * A shared subject longer than 30 characters is cut to 30 for the title, and the whole
     * subject starts the body, so no text is lost.
     */
    @Test
    public void longSharedSubjectIsCutForTitleAndKeptInBody() {
        ShareTest.grantStorage();
        String subject = "A subject that is longer than thirty characters";
        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, "and a body"));
        pressDone(editor);
        assertMemo(subject.substring(0, 30), subject, "and a body");
    }

    /** An image shared by another app becomes a new memo with a copy of it attached. */
    @Test
    public void sharedImageBecomesNewMemoWithAttachment() throws Exception {
        ShareTest.grantStorage();
        File png = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_SUBJECT, "Holiday").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
        ShareTest.finishAsyncTasks();
        pressDone(editor);

        assertMemo("Holiday", "<img src=");
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.samsung.android.memo/file"), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * A memo written as a .memo file by the app's share code, opened with ACTION_VIEW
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
        assertEquals("Round trip", ((EditText) editor.findViewById(R.id.editor_title)).getText().toString());

        pressDone(editor);
        assertMemo("Round trip", "There and back");
    }

    /** A memo whose voice recording file is gone still makes a .memo file that opens. */
    @Test
    public void memoFileOfMemoWithMissingVoiceFileOpens() {
        ShareTest.grantStorage();
        ContentValues values = MemoListTest.memoValues("Talk", "<p>Notes</p>");
        values.put("vrfileUUID", java.util.UUID.randomUUID().toString());
        Uri original = RuntimeEnvironment.getApplication().getContentResolver().insert(MemoListTest.MEMO_URI, values);
        String path = new XMLUtills(ShareTest.openMemo(ShareTest.insertMemo("Host", "<p>open</p>")))
                .createXMLFile(Long.parseLong(original.getLastPathSegment()));

        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(path)), "application/vnd.samsung.android.memo"));
        assertEquals("Talk", ((EditText) editor.findViewById(R.id.editor_title)).getText().toString());
    }

    /**
     * A .memo file that a files app hands over as a content URI is copied and opened as a
     * new memo; another kind of file is refused with a toast.
     */
    @Test
    public void contentUriOfMemoFileIsCopiedAndOtherFilesRefused() throws Exception {
        ShareTest.grantStorage();
        Robolectric.setupContentProvider(FilesProvider.class, "com.example.files");
        FilesProvider.file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "plain.txt");
        Files.write(FilesProvider.file.toPath(), "plain".getBytes("UTF-8"));
        assertRefused(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.files/1")), R.string.drop_not_supported);

        Uri original = ShareTest.insertMemo("Via provider", "<p>copied first</p>");
        FilesProvider.file = new File(new XMLUtills(ShareTest.openMemo(original))
                .createXMLFile(Long.parseLong(original.getLastPathSegment())));
        RuntimeEnvironment.getApplication().getContentResolver().delete(original, null, null);
        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://com.example.files/2"), "application/vnd.samsung.android.memo"));
        pressDone(editor);
        assertMemo("Via provider", "copied first");
    }

    /** A one-note .vnt file opened with the app becomes a new memo holding its text. */
    @Test
    public void vNoteFileBecomesNewMemo() throws Exception {
        ShareTest.grantStorage();
        File vnt = writeVNote("note.vnt", "Buy milk");

        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(vnt), "text/x-vnote"));
        pressDone(editor);
        assertMemo("", "Buy milk");
    }

    /**
     * A note whose only parameter is its charset, with a ';' and '=' signs in its text, keeps the
     * text as written: with no ENCODING it is not read as quoted-printable.
     */
    @Test
    public void vNotePlainTextWithSemicolonAndEqualsIsKept() throws Exception {
        ShareTest.grantStorage();
        File vnt = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "latin.vnt");
        Files.write(vnt.toPath(), (VNote.BEGIN + VNote.mNewLine + VNote.VERSION + VNote.mNewLine
                + "BODY;CHARSET=ISO-8859-1:Cafe; 1+1=2 and x=yz" + VNote.mNewLine + VNote.DCREATED + "20240301T101500"
                + VNote.mNewLine + VNote.END + VNote.mNewLine).getBytes("US-ASCII"));

        MemoContentActivity editor = editorStartedBy(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(vnt), "text/x-vnote"));
        pressDone(editor);
        assertMemo("", "Cafe; 1+1=2 and x=yz");
    }

    /**
     * A .vnt file holding two notes is refused, and so is one whose note lacks its
     * creation time (a toast calls it corrupt); no editor opens for either.
     */
    @Test
    public void vNoteFilesOtherThanOneWholeNoteAreRefused() throws Exception {
        ShareTest.grantStorage();
        Main two = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(writeVNote("two.vnt", "first", "second")), "text/x-vnote")).setup().get();
        assertTrue(two.isFinishing());
        assertNull(shadowOf(two).getNextStartedActivity());

        File broken = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "broken.vnt");
        Files.write(broken.toPath(), (VNote.BEGIN + VNote.mNewLine + VNote.VERSION + VNote.mNewLine + VNote.BODY
                + "no date" + VNote.mNewLine + VNote.END + VNote.mNewLine).getBytes("US-ASCII"));
        assertRefused(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(broken), "text/x-vnote"),
                R.string.VNT_Corrupt);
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
        Intent started = ShareTest.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(MemoContentActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MemoContentActivity> controller = Robolectric.buildActivity(MemoContentActivity.class, started).setup();
        EDITORS.add(controller);
        MemoContentActivity editor = controller.get();
        ShareTest.waitFor(() -> editor.getMemoContentFragment());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return editor;
    }

    /** Presses Done, which the editor shows in edit mode. */
    static void pressDone(MemoContentActivity editor) {
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.mitem_done).isVisible());
        shadowOf(editor).clickMenuItem(R.id.mitem_done);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Main, started with the intent, shows the toast and closes without opening the editor. */
    static void assertRefused(Intent intent, int toast) {
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The only memo row has the title, and its content holds the texts. */
    static void assertMemo(String title, String... texts) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MemoListTest.MEMO_URI,
                new String[] {"title", "content"}, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(title, c.getString(0));
            for (String text : texts) {
                assertTrue(c.getString(1), c.getString(1).contains(text));
            }
        }
    }

    /** A files app's provider: every URI is the one file, under its own name. */
    public static class FilesProvider extends ContentProvider {
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {file.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
