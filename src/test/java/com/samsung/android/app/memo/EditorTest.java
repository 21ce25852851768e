/*
 * Drives the memo list (Main) and the editor (MemoContentActivity) through creating, opening,
 * editing, starring, ticking and deleting memos, then checks the results in the memo provider.
 * Activities are built with ActivityController, and idle advances the main looper's clock so
 * delayed and posted work runs. Menu actions go through select, body rows through row, and stored
 * columns are read back as strings through memo. Memos are inserted directly with MemoListTest
 * helpers and opened with editorIntent, which builds the same extras Main sends. freeStorage runs
 * before each test, and one test calls it again to undo its low-storage setup.
 */
package com.samsung.android.app.memo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.view.editor.TodoListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The memo editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /** The device has mounted storage with room: a full card blocks creating memos. */
    @Before
    public void freeStorage() {
        // External storage must be mounted before stats are registered for its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 blocks as total, free and available on the external storage directory,
        // so the free-space check passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /**
     * The list's add button opens the editor; a title and body saved with Done make a memo.
     */
    @Test
    public void newMemoFromListButtonIsSaved() {
        ActivityController<Main> main = launchMain();
        // fab_btn is the list's add button, which starts the editor for a new memo.
        main.get().findViewById(R.id.fab_btn).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MemoContentActivity.class.getName(), started.getComponent().getClassName());
        // Main is paused and stopped as it is when the editor covers it, and restarted after the
        // result comes back.
        main.pause().stop();

        ActivityController<MemoContentActivity> editor = open(started);
        MemoContentActivity activity = editor.get();
        ((EditText) activity.findViewById(R.id.editor_title)).setText("Groceries");
        row(activity, 0).getEditText().setText("Milk and bread");
        select(activity, R.id.mitem_done);
        assertTrue(activity.isFinishing());

        // The editor is fully destroyed before Main receives the result.
        editor.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, null);
        main.restart().start().resume();
        // 2000 ms of looper time lets the save and the list refresh run.
        idle(2000);
        // A null id reads the first memo row; this test creates only one memo.
        String[] memo = memo(null, "title", "content", "isDeleted");
        assertEquals("Groceries", memo[0]);
        assertTrue(memo[1], memo[1].contains("Milk and bread"));
        // isDeleted comes back as the string "0" because memo reads every column with getString.
        assertEquals("0", memo[2]);
    }

    /**
     * A tapped list row opens in view mode; a touch on the title edits it and Done updates
     * the row.
     */
    @Test
    public void memoOpenedFromListIsEdited() {
        long id = insertMemo("Trip", "<p>Pack the tent</p>");
        ActivityController<Main> main = launchMain();
        ListView list = MemoListTest.findFirst(main.get().getWindow().getDecorView(), ListView.class);
        // Lets the list load its rows before row 0 is clicked.
        idle(1000);
        // Clicks row 0 and passes the memo's id as the row id.
        list.performItemClick(list.getChildAt(0), 0, id);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ContentUris.withAppendedId(MemoListTest.MEMO_URI, id),
                started.getParcelableExtra(MemoContentActivity.KEY_URI));

        MemoContentActivity activity = open(started).get();
        EditText title = (EditText) activity.findViewById(R.id.editor_title);
        assertEquals("Trip", title.getText().toString());
        assertTrue(row(activity, 0).getEditText().getText().toString().contains("Pack the tent"));
        // Done is hidden while the memo is in view mode.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.mitem_done).isVisible());

        // A lone ACTION_DOWN at (5,5) on the title, with no matching UP, is enough here to switch
        // the editor to edit mode.
        title.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(1000);
        title.setText("Trip to the lake");
        // select fails if Done is still hidden, so this also checks that the touch turned on edit
        // mode.
        select(activity, R.id.mitem_done);
        assertEquals("Trip to the lake", memo(id, "title")[0]);
    }

    /** Another app's VIEW of a memo's link starts the editor on that memo in view mode. */
    @Test
    public void viewIntentOpensMemo() {
        long id = insertMemo("Trip", "<p>Pack the tent</p>");
        Uri uri = ContentUris.withAppendedId(MemoListTest.MEMO_URI, id);
        // Main receives the VIEW intent and starts the editor itself; the editor is then built
        // from the intent Main started.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        idle(1000);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(uri, started.getParcelableExtra(MemoContentActivity.KEY_URI));
        MemoContentActivity activity = open(started).get();
        assertEquals("Trip", ((EditText) activity.findViewById(R.id.editor_title)).getText().toString());
        // Delete is visible, as it is for a memo opened in view mode.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.mitem_delete).isVisible());
    }

    /**
     * Delete in the open memo's menu, cancelled, keeps it; confirmed, marks it deleted and
     * closes the editor.
     */
    @Test
    public void openMemoIsDeletedFromMenu() {
        long id = insertMemo("Old note", "<p>Throw away</p>");
        MemoContentActivity activity = open(editorIntent(id, false)).get();
        select(activity, R.id.mitem_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels: isDeleted stays "0" and the activity stays open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertEquals("0", memo(id, "isDeleted")[0]);
        assertFalse(activity.isFinishing());

        select(activity, R.id.mitem_delete);
        // The positive button confirms; the row is marked deleted with "1" rather than removed,
        // and the editor finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals("1", memo(id, "isDeleted")[0]);
        assertTrue(activity.isFinishing());
    }

    /**
     * The star in the view-mode bar marks the memo favourite, and a second tap unmarks it.
     */
    @Test
    public void starMarksMemoFavourite() {
        long id = insertMemo("Recipes", "<p>Soup</p>");
        MemoContentActivity activity = open(editorIntent(id, false)).get();
        // The star lives in the action bar's custom view, not in the options menu.
        android.view.View star = activity.getActionBar().getCustomView().findViewById(R.id.favlayout);
        AttachTest.tap(star);
        // The favourite flag is already written straight after the tap, before any idle.
        assertEquals("1", memo(id, "isFavorite")[0]);
        // Idles between the two taps so the first change settles before the second.
        idle(1000);
        AttachTest.tap(star);
        assertEquals("0", memo(id, "isFavorite")[0]);
    }

    /** The to-do button turns the body row into a checklist row, saved as a to-do item. */
    @Test
    public void todoButtonAddsChecklistRow() {
        long id = insertMemo("Chores", "<p>Water plants</p>");
        MemoContentActivity activity = open(editorIntent(id, true)).get();
        // Focus puts the cursor in the row that the to-do button then acts on.
        row(activity, 0).getEditText().requestFocus();
        AttachTest.tap(activity.getActionBar().getCustomView().findViewById(R.id.btn_todo));
        idle(1000);
        assertTrue(row(activity, 0).getCheckbox().isShown());
        // The row must stay at least one text line tall, so its text is still shown beside the
        // checkbox; the message is printed only on failure.
        assertTrue("to-do row hides its text", row(activity, 0).getEditText().getHeight() >= row(activity, 0).getEditText().getLineHeight());
        select(activity, R.id.mitem_done);
        String[] memo = memo(id, "xmlContent", "display_Content");
        assertTrue(memo[0], memo[0].contains("todo_item_type=\"1\""));
        assertTrue(memo[1], memo[1].contains("<CHECK state=false>Water plants</CHECK>"));
    }

    /**
     * A to-do row ticked while the memo is viewed is saved as done when the memo is left.
     */
    @Test
    public void tickedTodoRowIsSavedDone() {
        ContentValues values = MemoListTest.memoValues("Chores", "<p value=\"memo2\" >Water plants</p>");
        values.put("createdAt", 1000L);
        values.put("lastModifiedAt", 1000L);
        // A single to-do row of type 1, unticked, so the memo opens with a visible checkbox.
        values.put("xmlContent", "<todolist><todolist_item todo_item_content=\"&lt;p&gt;Water plants&lt;/p&gt;\""
                + " todo_item_state=\"false\" todo_item_type=\"1\"/></todolist>");
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MemoListTest.MEMO_URI, values));
        ActivityController<MemoContentActivity> editor = open(editorIntent(id, false));
        android.widget.CheckBox box = row(editor.get(), 0).getCheckbox();
        assertEquals(android.view.View.VISIBLE, box.getVisibility());
        // The box is ticked in view mode, and Done is never pressed.
        box.performClick();
        idle(1000);
        // Leaving with back and then destroying the activity is what must save the tick.
        editor.get().onBackPressed();
        idle(1000);
        editor.pause().stop().destroy();
        String[] memo = memo(id, "xmlContent", "display_Content");
        assertTrue(memo[0], memo[0].contains("todo_item_state=\"true\""));
        // Both stored forms of the row switch to state true.
        assertTrue(memo[1], memo[1].contains("<CHECK state=true>Water plants</CHECK>"));
    }

    /**
     * No memo is made when storage is full (the editor stays shut) or when Done meets an
     * empty memo.
     */
    @Test
    public void newMemoRefusedWhenStorageFullOrEmpty() {
        // 100 total blocks with only 10 free and 10 available: too little room, so the add button
        // shows a toast and starts nothing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        ActivityController<Main> main = launchMain();
        main.get().findViewById(R.id.fab_btn).performClick();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(main.get().getString(R.string.ss_unable_to_create_memo_not_enough_memory),
                ShadowToast.getTextOfLatestToast());

        // Puts back the roomy stats from @Before within the same test.
        freeStorage();
        idle(1000);
        main.get().findViewById(R.id.fab_btn).performClick();
        MemoContentActivity activity = open(shadowOf(main.get()).getNextStartedActivity()).get();
        select(activity, R.id.mitem_done);
        assertTrue(activity.isFinishing());
        assertEquals(main.get().getString(R.string.empty_memo), ShadowToast.getTextOfLatestToast());
        // The count helper reports 0, so the empty Done stored no memo.
        assertEquals(0, ListActionsTest.count(null));
    }

    /**
     * A memo that is gone, or a link of another provider, closes the editor as cancelled and
     * deleted.
     */
    @Test
    public void unknownMemoClosesEditor() {
        // Id 999 was never inserted, and the second Uri names a different provider authority.
        Uri[] bad = {ContentUris.withAppendedId(MemoListTest.MEMO_URI, 999),
                Uri.parse("content://com.example.notes/memo/1")};
        for (Uri uri : bad) {
            // editorIntent supplies the bundle, and its KEY_URI is then replaced with the bad Uri.
            Intent intent = editorIntent(1, false).putExtra(MemoContentActivity.KEY_URI, uri);
            // Only create() runs, because the editor finishes during creation.
            MemoContentActivity activity = Robolectric.buildActivity(MemoContentActivity.class, intent)
                    .create().get();
            assertTrue(uri.toString(), activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            // The result pairs RESULT_CANCELED with an intent whose action is ACTION_DELETE.
            assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getResultIntent().getAction());
        }
    }

    /** Done on a memo left as it was does not rewrite it, so its modified time stays. */
    @Test
    public void unchangedMemoKeepsModifiedTime() {
        ContentValues values = MemoListTest.memoValues("Trip", "<p value=\"memo2\" >Pack the tent</p>");
        values.put("createdAt", 1000L);
        // createdAt and lastModifiedAt are fixed at 1000, so any rewrite would show up as a later
        // time.
        values.put("lastModifiedAt", 1000L);
        // A single type 0 row holding the same text as the content, so the editor opens with
        // nothing to change.
        values.put("xmlContent", "<todolist><todolist_item todo_item_content=\"&lt;p&gt;Pack the tent&lt;/p&gt;\""
                + " todo_item_state=\"false\" todo_item_type=\"0\"/></todolist>");
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MemoListTest.MEMO_URI, values));
        MemoContentActivity activity = open(editorIntent(id, true)).get();
        select(activity, R.id.mitem_done);
        assertTrue(activity.isFinishing());
        // Still "1000" after Done, so the row was not updated.
        assertEquals("1000", memo(id, "lastModifiedAt")[0]);
    }

    static ActivityController<Main> launchMain() {
        // A launcher intent, as the home screen sends it; setup drives Main to the resumed state.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // idle(0) runs the tasks already due without moving the clock.
        idle(0);
        return main;
    }

    /** The intent Main sends to open a memo (view or edit mode). */
    static Intent editorIntent(long id, boolean editMode) {
        Bundle args = new Bundle();
        // This bundle key chooses edit mode (true) or view mode (false) for the fragment.
        args.putBoolean("MemoContentFragment_isEditMode", editMode);
        return new Intent(RuntimeEnvironment.getApplication(), MemoContentActivity.class)
                .putExtra(MemoContentActivity.KEY_BUNDLE, args)
                .putExtra(MemoContentActivity.KEY_URI, ContentUris.withAppendedId(MemoListTest.MEMO_URI, id));
    }

    static ActivityController<MemoContentActivity> open(Intent intent) {
        ActivityController<MemoContentActivity> editor =
                Robolectric.buildActivity(MemoContentActivity.class, intent).setup();
        idle(1000);
        return editor;
    }

    static TodoListItem row(Activity activity, int index) {
        return (TodoListItem) ((LinearLayout) activity.findViewById(R.id.memo_content_body)).getChildAt(index);
    }

    /** Presses the options menu item as the user does, then lets the delayed work run. */
    static void select(Activity activity, int itemId) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(itemId);
        // A hidden item fails here, so every call also checks that the item is visible.
        assertTrue(item.isVisible());
        // Dispatches the item as the options panel does, without opening any menu on screen.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle(1000);
    }

    static void idle(long millis) {
        // idleFor moves the looper clock forward by millis and runs every task due up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most five seconds of work. */
    static void idleUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            // Each round gives 100 ms of looper time and 10 ms of real time for background
            // threads; if the condition still fails after the last round, it returns without
            // failing and leaves the check to the caller.
            idle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt during the sleep fails the test.
                throw new AssertionError(e);
            }
        }
    }

    static long insertMemo(String title, String content) {
        return ContentUris.parseId(MemoListTest.insertMemo(title, content));
    }

    /** The columns of the memo row with the id (with none, of the first row), as strings. */
    static String[] memo(Long id, String... columns) {
        // With a null id no selection is passed, so the first row of the result is the one read.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MemoListTest.MEMO_URI.buildUpon().fragment("force").build(), columns, id == null ? null : "_id=?",
                id == null ? null : new String[] {String.valueOf(id)}, null);
        assertNotNull(c);
        try {
            // Fails with the id in the message when no row matched.
            assertTrue("no memo " + id, c.moveToFirst());
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Every column is read with getString, so numbers come back as text such as "0" or
                // "1000".
                values[i] = c.getString(i);
            }
            return values;
        } finally {
            // The cursor is closed in finally, even when the assertion above fails.
            c.close();
        }
    }
}
