/*
 * Robolectric tests that act as another app using the memo content providers through the
 * application's ContentResolver. They cover insert, query, update and delete by id and by UUID,
 * the second authority, URI matching, title cutting, soft delete through URI fragments, memo file
 * streams, checklist parsing and the sync-state guard. The helpers memo, string and count build
 * values, read one cell and count rows, and expectIllegalArgument asserts that a call is refused.
 * Counts such as zero after a delete assume only the rows inserted in the same test.
 */
package com.samsung.android.app.memo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.app.memo.model.migration.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Another app reads and writes memos through MemoProvider and MemoExtraProvider. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * The two authorities are kept apart so a test can write through one and read through the
     * other.
     */
    private static final Uri MEMO = Uri.parse("content://com.samsung.android.memo/memo");
    private static final Uri EXTRA_MEMO = Uri.parse("content://com.samsung.android.memo.extra/memo");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Insert, read by id and by UUID, update and delete a memo through the provider's URIs. */
    @Test
    public void memoLifecycleThroughProvider() {
        // A random UUID keeps lookups by UUID to this memo alone.
        String uuid = UUID.randomUUID().toString();
        Uri memo = resolver.insert(MEMO, memo(uuid, "Groceries", "<p>Eggs <b>and</b> tea</p>"));
        // A URI for a single memo has the item MIME type, not the directory type.
        assertEquals("vnd.android.cursor.item/vnd.samsung.memo", resolver.getType(memo));
        // strippedContent holds the content with tags removed: "<p>Eggs <b>and</b> tea</p>"
        // becomes "Eggs and tea".
        assertEquals("Eggs and tea", string(memo, "strippedContent"));
        // The memo can also be reached by the authority with the UUID as its one path segment.
        assertEquals("Groceries", string(Uri.parse("content://com.samsung.android.memo/" + uuid), "title"));

        ContentValues change = new ContentValues();
        change.put("content", "<p>Coffee</p>");
        assertEquals(1, resolver.update(memo, change, null, null));
        // Trimmed because the stripped text can carry whitespace left by the paragraph tags.
        assertEquals("Coffee", string(memo, "strippedContent").trim());

        assertEquals(1, resolver.delete(memo, null, null));
        // A plain delete leaves no visible rows.
        assertEquals(0, count(MEMO, null));
    }

    /** The extra provider writes the same database. */
    @Test
    public void extraProviderSharesTheMemos() {
        resolver.insert(EXTRA_MEMO, memo(UUID.randomUUID().toString(), "Via extra", "<p>x</p>"));
        // Read through the main authority, which shows both authorities use one database.
        assertEquals(1, count(MEMO, "title=?", "Via extra"));
    }

    /** Unknown URIs are rejected by query, insert, update and delete. */
    @Test
    public void unknownUriIsRejected() {
        Uri bogus = Uri.parse("content://com.samsung.android.memo/notes");
        // The values are valid, so any refusal comes from the URI alone.
        ContentValues values = memo(UUID.randomUUID().toString(), "t", "c");
        expectIllegalArgument(() -> resolver.query(bogus, null, null, null, null));
        expectIllegalArgument(() -> resolver.insert(bogus, values));
        expectIllegalArgument(() -> resolver.update(bogus, values, null, null));
        expectIllegalArgument(() -> resolver.delete(bogus, null, null));
    }

    /** A title longer than the editor's limit is cut to that limit. */
    @Test
    public void longTitleIsCut() {
        int limit = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.edit_title_max_length);
        // A char array starts as all '\0', which is replaced by 't'; with a limit of 100 this
        // inserts 105 characters and expects 100 back.
        String title = new String(new char[limit + 5]).replace('\0', 't');
        Uri memo = resolver.insert(MEMO, memo(UUID.randomUUID().toString(), title, "c"));
        assertEquals(limit, string(memo, "title").length());
    }

    /**
     * Deleted memos are hidden unless the URI carries #force; #undoable marks a memo deleted and
     * #undo brings it back; while signed in to the account a delete only marks the memo and removes
     * that memo's file alone.
     */
    @Test
    public void deletedMemosAreHidden() throws java.io.IOException {
        Uri memo = resolver.insert(MEMO, memo(UUID.randomUUID().toString(), "Old", "c"));
        long id = ContentUris.parseId(memo);
        // The "undoable" fragment turns the delete into a mark: the row stays with isDeleted set
        // to 1.
        Uri undoable = ContentUris.withAppendedId(MEMO, id).buildUpon().fragment("undoable").build();
        assertEquals(1, resolver.delete(undoable, null, null));
        // Marked rows are hidden from a plain query.
        assertEquals(0, count(MEMO, null));
        // The "force" fragment shows marked rows too, so the marked memo is found here.
        assertEquals(1, count(MEMO.buildUpon().fragment("force").build(), "isDeleted=?", "1"));

        // "undo" is sent as a delete call and clears the mark, so the memo is listed again.
        resolver.delete(ContentUris.withAppendedId(MEMO, id).buildUpon().fragment("undo").build(), null, null);
        assertEquals(1, count(MEMO, null));

        String other = UUID.randomUUID().toString();
        resolver.insert(MEMO, memo(other, "Kept", "c"));
        Uri otherFile = Uri.withAppendedPath(MEMO, other);
        // One byte, 7, is written to the other memo's file so its survival can be checked after
        // the delete.
        try (java.io.OutputStream out = resolver.openOutputStream(otherFile)) {
            out.write(7);
        }
        // With the sign-in flag set, a plain delete only marks the memo.
        SharedPref.setSignInCompletedFlag(RuntimeEnvironment.getApplication(), true);
        assertEquals(1, resolver.delete(memo, null, null));
        // One visible row: the other memo, while the deleted one is hidden.
        assertEquals(1, count(MEMO, null));
        assertEquals(1, count(MEMO.buildUpon().fragment("force").build(), "isDeleted=?", "1"));
        try (java.io.InputStream in = resolver.openInputStream(otherFile)) {
            // Reading back 7 shows the other memo's file was left alone.
            assertEquals("other memo's file deleted too", 7, in.read());
        }
    }

    /** A memo's file written again with fewer bytes holds only the new bytes. */
    @Test
    public void rewrittenFileHoldsOnlyTheNewBytes() throws java.io.IOException {
        String uuid = UUID.randomUUID().toString();
        resolver.insert(MEMO, memo(uuid, "Sketch", "c"));
        Uri file = Uri.withAppendedPath(MEMO, uuid);
        try (java.io.OutputStream out = resolver.openOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The second write of one byte follows a three-byte write, so leftover bytes would show
        // after it.
        try (java.io.OutputStream out = resolver.openOutputStream(file)) {
            out.write(9);
        }
        try (java.io.InputStream in = resolver.openInputStream(file)) {
            assertEquals(9, in.read());
            // -1 right after the 9 shows the file ends there, with none of the old bytes left.
            assertEquals(-1, in.read());
        }
    }

    /** A checklist memo whose later text holds a checkbox mark is stored with both rows. */
    @Test
    public void checklistWithMarkInTextIsStored() throws Exception {
        // The first paragraph starts with a checkbox mark and ends with a tab; the second holds a
        // mark in the middle of its text.
        ContentValues values = memo(UUID.randomUUID().toString(), "List",
                "<p>\u2B1CMilk\t</p><p>Tick \u2B1B when done</p>");
        // Inserted from another thread, as another app's call arrives; a hang fails the wait.
        Uri memo = Executors.newSingleThreadExecutor().submit(() -> resolver.insert(MEMO, values))
                .get(30, TimeUnit.SECONDS);
        String xml = string(memo, "xmlContent");
        // Passing the XML as the message shows it on failure; it must hold a to-do row of type 1
        // and still keep the "Tick" row.
        assertTrue(xml, xml.contains("todo_item_type=\"1\"") && xml.contains("Tick"));
    }

    /** Only the sync adapter may write the _sync_state table. */
    @Test
    public void syncStateIsGuarded() {
        Uri syncState = Uri.parse("content://com.samsung.android.memo/_sync_state");
        ContentValues state = new ContentValues();
        state.put("accountType", "local");
        state.put("accountName", "me");
        state.put("data", new byte[] {1, 2});
        // Without the sync adapter parameter both insert and update are refused.
        expectIllegalArgument(() -> resolver.insert(syncState, state));
        expectIllegalArgument(() -> resolver.update(syncState, state, null, null));

        // The caller_is_syncadapter query parameter set to true lets the write through, and the
        // same URI reads the row back.
        Uri asSyncAdapter = syncState.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        resolver.insert(asSyncAdapter, state);
        assertEquals(1, count(asSyncAdapter, "accountName=?", "me"));
    }

    private static ContentValues memo(String uuid, String title, String content) {
        // Base values come from MemoListTest.memoValues; the UUID is added so each memo can be
        // addressed by it.
        ContentValues values = MemoListTest.memoValues(title, content);
        values.put("UUID", uuid);
        return values;
    }

    private String string(Uri uri, String column) {
        // Only the one column is asked for, so the value is always at index 0.
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, null)) {
            // A missing row fails with the URI in the message instead of a cursor error.
            assertTrue("no row at " + uri, c.moveToFirst());
            return c.getString(0);
        }
    }

    private int count(Uri uri, String selection, String... args) {
        // A null selection counts every row the URI exposes.
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    private static void expectIllegalArgument(Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so an accepted call
            // fails the test; any other exception also ends the test.
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            // rejected
        }
    }
}
