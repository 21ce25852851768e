package com.samsung.android.app.memo;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.samsung.android.app.memo.control.core.common.FromClipboardReceiver;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.view.editor.TodoListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entry points that other apps (edge panel, S Voice, clipboard) reach by intent or broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The edge panel picks a memo through Main and gets back a shortcut that opens it in the editor. */
    @Test
    public void edgeViewMemoReturnsShortcutToTheMemo() {
        Uri memo = MemoListTest.insertMemo("Edge memo", "<p>Pinned to the edge</p>");

        Main main = Robolectric.buildActivity(Main.class, new Intent("com.samsung.android.app.memo.EDGE_VIEW_MEMO"))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        int row = -1;
        for (int i = 0; i < list.getChildCount() && row < 0; i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            MemoListTest.collectTexts(list.getChildAt(i), texts);
            row = texts.contains("Edge memo") ? i : -1;
        }
        assertTrue("memo not listed", row >= 0);
        int position = list.getFirstVisiblePosition() + row;
        list.performItemClick(list.getChildAt(row), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(android.app.Activity.RESULT_OK, shadowOf(main).getResultCode());
        Intent result = shadowOf(main).getResultIntent();
        assertEquals("Edge memo", result.getStringExtra("com.samsung.android.execute.extra.NAME"));
        assertNotNull(result.getParcelableExtra("com.samsung.android.execute.extra.ICON"));
        Intent open = result.getParcelableExtra("com.samsung.android.execute.extra.INTENT");
        assertEquals(MemoContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(memo, open.getData());
        assertTrue(open.getBooleanExtra("from_task", false));
    }

    /**
     * The edge panel's "add task" broadcast opens the editor on a new memo with a to-do row; the
     * task typed there is saved when the editor closes.
     */
    @Test
    public void edgeAddTaskOpensEditorWithTodoRowAndSavesIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        deliver(app, new Intent("com.samsung.android.app.memo.EDGE_ADD_TASK"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MemoContentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("NEW_MEMO_TASK_OPEN", started.getStringExtra("MEMO_WIDGET_ACTION"));

        ActivityController<MemoContentActivity> editor = EditorTest.open(started);
        TodoListItem row = EditorTest.row(editor.get(), 0);
        assertEquals(View.VISIBLE, row.getCheckbox().getVisibility());
        row.getEditText().setText("Water the plants");
        editor.pause().stop().destroy();
        EditorTest.idle(1000);
        String[] memo = EditorTest.memo(null, "content", "xmlContent");
        assertTrue(memo[0], memo[0].contains("Water the plants"));
        assertTrue(memo[1], memo[1].contains("todolist"));
    }

    /** S Voice's "new" command starts Main for a new memo. */
    @Test
    public void sVoiceNewCommandStartsMainForNewMemo() {
        deliver(app, new Intent("com.sec.voice").putExtra("command", "new"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        assertEquals(Main.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(Main.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertNotNull("no editor", editor);
        assertEquals(MemoContentActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(null, editor.getParcelableExtra("MemoContentActivity_uri"));
    }

    /** Clipboard text sent to the memo app is saved as a memo and a toast says so. */
    @Test
    public void clipboardTextIsSavedAsMemo() {
        deliver(app, new Intent("com.samsung.android.app.memo.CLIPBOARD_TO_MEMO_INSERT")
                .putExtra("title", "From clipboard").putExtra("content", "  copied words  "));

        assertEquals(1, count("title=? AND content=?", "From clipboard", "copied words"));
        assertEquals(app.getString(R.string.clipboard_saved_textmemo), ShadowToast.getTextOfLatestToast());
    }

    /** Clipboard text sent without a title is saved too. */
    @Test
    public void clipboardTextWithoutTitleIsSaved() {
        clip(null, "copied words");
        assertEquals(1, count("content=?", "copied words"));
    }

    /** An S Voice command other than "new" starts nothing. */
    @Test
    public void sVoiceOtherCommandStartsNothing() {
        deliver(app, new Intent("com.sec.voice").putExtra("command", "open"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * The same text twice is saved once (a "DFT_" title skips that check), text is cut at 1500
     * characters, blank or missing text without a title is not saved, nothing is saved while storage is shared.
     */
    @Test
    public void clipboardRules() {
        clip("Note", "same words");
        clip("Note", "same words");
        assertEquals(1, count("content=?", "same words"));
        assertEquals(app.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        clip("DFT_draft", "same words");
        assertEquals(2, count("content=?", "same words"));

        clip("Long", new String(new char[2000]).replace('\0', 'x'));
        assertEquals(1, count("title=? AND length(content)=CAST(? AS INTEGER)", "Long", "1500"));

        clip(null, "   ");
        clip("No content", null);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_SHARED);
        clip("Shared", "while shared");
        assertEquals(3, count(null));
    }

    private void clip(String title, String content) {
        deliver(app, new Intent("com.samsung.android.app.memo.CLIPBOARD_TO_MEMO_INSERT")
                .putExtra("title", title).putExtra("content", content));
    }

    /**
     * Delivers a broadcast as the system does to manifest receivers: each receiver whose manifest filter
     * matches the intent gets a new instance. (Robolectric registers manifest receivers by their actions
     * alone, so a typed intent such as S Connect's SEND wouldn't reach them through sendBroadcast.)
     */
    static void deliver(Application app, Intent intent) {
        java.util.List<android.content.pm.ResolveInfo> receivers = app.getPackageManager()
                .queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0);
        assertTrue("no receiver for " + intent, !receivers.isEmpty());
        for (android.content.pm.ResolveInfo info : receivers) {
            try {
                ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance())
                        .onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(MemoListTest.MEMO_URI, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
