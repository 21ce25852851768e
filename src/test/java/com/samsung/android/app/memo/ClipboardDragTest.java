/*
 * Drives the memo editor through paste and drag-and-drop under Robolectric, and checks what ends
 * up in its text and in storage. Each test opens a new memo with newMemo and takes its first body
 * row's editor with editor. It then either sets the primary clip and invokes the paste menu
 * action, or feeds drag events in through drag. The editor builds pasted and dropped content off
 * the main thread, so results are awaited with waitFor, which keeps idling the main looper, and
 * images counts the inserted images as HtmlImageSpan spans. Image bytes come from outside the app:
 * a loopback HTTP server for a web image, and the nested ImageProvider for a content Uri.
 */
package com.samsung.android.app.memo;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.widget.LinearLayout;

import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rich content pasted from the clipboard and dropped onto the memo editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardDragTest {

    /** Pasted HTML keeps its text, and its web image is downloaded and stored as a file of the memo. */
    @Test
    public void pastedHtmlKeepsTextAndStoresDownloadedImage() throws Exception {
        // The served image, whose byte count is later compared with the stored file row's size.
        final byte[] png = png();
        // Counts requests to the image path, so the test can assert the picture was fetched
        // exactly once.
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 on the loopback address lets the system pick a free port, which is read back from
        // getAddress to build the URL; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pic.png", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // The declared length must equal the bytes written, so the client reads the whole PNG.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        // The server runs until the finally block stops it, even when an assertion fails.
        server.start();
        try {
            String url = "http://" + server.getAddress().getHostString() + ":"
                    + server.getAddress().getPort() + "/pic.png";
            MemoContentActivity activity = newMemo();
            final RichEditor editor = editor(activity);
            // The HTML holds both the formatted text and an img tag pointing at the local server;
            // the editor's text is expected to start with the clip's plain "Hello world".
            clipboard(activity).setPrimaryClip(ClipData.newHtmlText("memo", "Hello world",
                    "<p>Hello <b>world</b></p><img src=\"" + url + "\">"));

            // Paste goes through the same context-menu action the user triggers, and it returns
            // true when the action is handled.
            assertTrue(editor.onTextContextMenuItem(android.R.id.paste));
            // The image span appears only after the background download and insertion have
            // finished.
            waitFor(() -> images(editor) == 1);

            assertTrue(editor.getText().toString(), editor.getText().toString().startsWith("Hello world"));
            assertEquals(1, requests.get());
            // With no selection the first file row is read; in this fresh memo that row must be
            // the downloaded image, and it must belong to the session's memo UUID and record the
            // PNG's byte count.
            Cursor c = activity.getContentResolver().query(MemoContract.BASE_URI_FILE,
                    new String[] {"memoUUID", "_size"}, null, null, null);
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            assertEquals(activity.getSession().getUUID(), c.getString(0));
            assertEquals(png.length, c.getLong(1));
            c.close();
        } finally {
            // A delay of 0 closes the server at once.
            server.stop(0);
        }
    }

    /** HTML dropped onto the editor in edit mode is inserted at the editor's cursor. */
    @Test
    public void htmlDroppedOnEditorIsInsertedAtCursor() {
        MemoContentActivity activity = newMemo();
        final RichEditor editor = editor(activity);
        editor.setText("Start");
        // Offset 5 is the end of "Start", so the dropped text is expected after it.
        editor.setSelection(5);
        ClipData clip = ClipData.newHtmlText("drop", "Dropped text", "<p>Dropped <b>text</b></p>");

        // The editor must return true for DRAG_STARTED, or the view is not sent the later DROP.
        assertTrue(drag(editor, DragEvent.ACTION_DRAG_STARTED, clip));
        assertTrue(drag(editor, DragEvent.ACTION_DROP, clip));
        waitFor(() -> editor.getText().toString().contains("Dropped text"));
        // The dropped paragraph follows "Start" after a space and keeps two trailing line breaks,
        // unlike a plain-text paste, which drops them.
        assertEquals("Start Dropped text\n\n", editor.getText().toString());
    }

    /** An image dropped before storage may be read asks for the permission, and is inserted once it is granted. */
    @Test
    public void imageDropWaitsForStoragePermission() throws Exception {
        MemoContentActivity activity = newMemo();
        final RichEditor editor = editor(activity);
        // ImageProvider reads this static field, so it must be set before the provider answers
        // anything.
        ImageProvider.file = new File(activity.getFilesDir(), "dropped.png");
        try (FileOutputStream out = new FileOutputStream(ImageProvider.file)) {
            out.write(png());
        }
        // Registers ImageProvider under the authority in the clip's Uri, so the content resolver
        // routes the drop's reads to it.
        Robolectric.setupContentProvider(ImageProvider.class, "org.example.gallery");
        ClipData clip = new ClipData("image", new String[] {"image/png"},
                new ClipData.Item(Uri.parse("content://org.example.gallery/image/1")));

        assertTrue(drag(editor, DragEvent.ACTION_DRAG_STARTED, clip));
        assertTrue(drag(editor, DragEvent.ACTION_DROP, clip));
        // A single idle with no waiting: a drop held for the permission must insert nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, images(editor));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // The request code the activity uses here; the result passed back below must carry the
        // same code.
        assertEquals(8, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The shadow is granted before the callback, so a permission check made while handling the
        // result passes.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(8, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> images(editor) == 1);
    }

    /** An image file dropped onto the editor (a file Uri, as a file manager drags it) is inserted. */
    @Test
    public void imageFileDroppedOnEditorIsInserted() throws Exception {
        ShareTest.grantStorage();
        MemoContentActivity activity = newMemo();
        final RichEditor editor = editor(activity);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(pictures, "drop.png");
        // The public Pictures directory either exists already or is created here; the file write
        // below needs it.
        assertTrue(pictures.isDirectory() || pictures.mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        // A plain file Uri with an image MIME type, read without any content provider.
        ClipData clip = new ClipData("image", new String[] {"image/png"}, new ClipData.Item(Uri.fromFile(file)));

        assertTrue(drag(editor, DragEvent.ACTION_DRAG_STARTED, clip));
        assertTrue(drag(editor, DragEvent.ACTION_DROP, clip));
        waitFor(() -> images(editor) == 1);
    }

    /** Plain text replaces the selection without its trailing line breaks; an empty clipboard changes nothing. */
    @Test
    public void plainPasteReplacesSelectionAndEmptyClipboardDoesNothing() {
        MemoContentActivity activity = newMemo();
        RichEditor editor = editor(activity);
        editor.setText("Buy milk today");
        // Offsets 4 to 8 select "milk" in "Buy milk today".
        editor.setSelection(4, 8);
        clipboard(activity).setPrimaryClip(ClipData.newPlainText("memo", "bread\n\n"));
        assertTrue(editor.onTextContextMenuItem(android.R.id.paste));
        shadowOf(Looper.getMainLooper()).idle();
        // "bread\n\n" replaces "milk" as just "bread", giving "Buy " + "bread" + " today".
        assertEquals("Buy bread today", editor.getText().toString());

        // With no primary clip, paste still reports the action as handled but leaves the text as
        // it was.
        clipboard(activity).clearPrimaryClip();
        editor.setSelection(0);
        assertTrue(editor.onTextContextMenuItem(android.R.id.paste));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy bread today", editor.getText().toString());
    }

    /** The memo's own drags and files that are no images insert nothing. */
    @Test
    public void dropsThatInsertNothing() {
        MemoContentActivity activity = newMemo();
        final RichEditor editor = editor(activity);
        editor.setText("Start");
        // Granted up front, so the text-file drop below meets the type check rather than a
        // permission request.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // A clip carrying the editor's own multi-window label, as the editor's own drags do.
        ClipData own = ClipData.newPlainText(RichEditor.MULTIWINDOW_CLIPDATA_LABEL, "Start");
        assertTrue(drag(editor, DragEvent.ACTION_DRAG_STARTED, own));
        assertTrue(drag(editor, DragEvent.ACTION_DROP, own));

        ClipData text = new ClipData("file", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN},
                new ClipData.Item(Uri.fromFile(new File(activity.getFilesDir(), "notes.txt"))));
        assertTrue(drag(editor, DragEvent.ACTION_DRAG_STARTED, text));
        assertTrue(drag(editor, DragEvent.ACTION_DROP, text));
        // A file Uri typed text/plain is refused with the "drop not supported" toast.
        assertEquals(activity.getString(R.string.drop_not_supported), ShadowToast.getTextOfLatestToast());

        // Drops are built in turn on one background queue: once a last one is in, the others are done.
        ClipData last = ClipData.newHtmlText("drop", "End", "<p>End</p>");
        assertTrue(drag(editor, DragEvent.ACTION_DRAG_STARTED, last));
        assertTrue(drag(editor, DragEvent.ACTION_DROP, last));
        waitFor(() -> editor.getText().toString().contains("End"));
        // "Start" appears only once, so the own-label drop inserted nothing; "End" lands before it
        // with two line breaks.
        assertEquals("End\n\nStart", editor.getText().toString());
    }

    /** Another app's images, as a gallery shares them: a name, a type and the bytes of one file. */
    public static class ImageProvider extends ContentProvider {
        /**
         * Robolectric creates the provider itself, so the test passes the file in through this
         * static field, which must be non-null before any query or open.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same single row of display name and type, whatever Uri or
            // projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE});
            cursor.addRow(new Object[] {file.getName(), "image/png"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports image/png, which matches the clip's declared type.
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the shared file read-only whatever mode is asked for, and throws
            // FileNotFoundException if the file is absent.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing: insert returns no Uri, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the editor on a new memo, as the list's add button does; it starts in edit mode. */
    private static MemoContentActivity newMemo() {
        // No KEY_URI extra is set, so there is no stored memo to load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoContentActivity.class);
        // setup drives the activity through create, start and resume; the idle afterwards runs
        // work posted during startup.
        MemoContentActivity activity = Robolectric.buildActivity(MemoContentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RichEditor editor(MemoContentActivity activity) {
        LinearLayout body = (LinearLayout) activity.findViewById(R.id.memo_content_body);
        RichEditor editor = ((TodoListItem) body.getChildAt(0)).getEditText();
        // Every caller needs edit mode, because paste and drop are tested there.
        assertTrue(editor.isEditMode());
        return editor;
    }

    private static ClipboardManager clipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Hands the editor a drag event as the system does, at a point inside it. */
    private static boolean drag(RichEditor editor, int action, ClipData clip) {
        // The point (10,10) lies inside the editor; every event carries the description, but only
        // ACTION_DROP carries the ClipData, as the system sends it; the trailing false is the drag
        // result flag.
        DragEvent event = DragEvent.obtain(action, 10, 10, 0, 0, 0, null, clip.getDescription(),
                action == DragEvent.ACTION_DROP ? clip : null, null, null, false);
        return editor.dispatchDragEvent(event);
    }

    /**
     * Counts the HtmlImageSpan spans over the whole text, so 1 means exactly one image was
     * inserted.
     */
    private static int images(RichEditor editor) {
        return editor.getText().getSpans(0, editor.length(), HtmlImageSpan.class).length;
    }

    /** The editor builds pasted and dropped content on a background task: waits up to 10 s for it. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Checks the condition first, then idles the main looper so posted results are applied,
        // and sleeps 10 ms of real time so background threads can run.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop carries on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Fails if the condition still does not hold once the deadline has passed.
        assertTrue(done.getAsBoolean());
    }

    private static byte[] png() {
        // A 40x30 bitmap filled with one opaque colour gives a small valid PNG; the quality
        // argument has no effect on lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
