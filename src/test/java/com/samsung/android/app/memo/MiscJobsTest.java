/*
 * Robolectric tests that drive four app jobs from outside: the update check with no network, a
 * reminder intent that opens its memo, the emergency-state broadcast, and a note started from the
 * call app. Each test first sets shadow state (network, call state, notifications), then starts a
 * task, activity or receiver. It then advances the main looper with idle or a wait helper so
 * posted work runs before the asserts. The tests rely on helpers from BackupTest to insert memos,
 * read columns and wait for broadcasts, and on ReceiverTest.deliver to reach manifest receivers.
 */
package com.samsung.android.app.memo;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.control.ui.update.CheckForUpdatesTask;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.view.editor.TodoListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.Calendar;

import static com.samsung.android.app.memo.BackupTest.MEMO_URI;
import static com.samsung.android.app.memo.BackupTest.insertMemo;
import static com.samsung.android.app.memo.BackupTest.queryString;
import static com.samsung.android.app.memo.BackupTest.waitForBroadcast;
import static com.samsung.android.app.memo.BackupTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update check, reminder, ultra power saving mode, call note. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    /**
     * JUnit makes a new test instance per test method, so this field is read again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Mounted storage with room: a full card blocks creating memos. */
    @Before
    public void freeStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are block count, free blocks and available blocks, so every block on the
        // mounted card is free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** Without a network the update check finds no update, shows nothing and records today as checked. */
    @Test
    public void updateCheckWithoutNetworkRecordsTheDay() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Clearing each of the three network types makes the connectivity shadow report no network
        // info for them, so the task finds no connection.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI,
                ConnectivityManager.TYPE_BLUETOOTH}) {
            shadowOf(cm).setNetworkInfo(type, null);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CheckForUpdatesTask task = new CheckForUpdatesTask(activity);
        // The background work runs on the pool thread. Status turns FINISHED only after
        // onPostExecute has run, so the dialog and stored day are checked after the task's full
        // path.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        // get returns doInBackground's result; false means no update was found.
        assertFalse(task.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Calendar now = Calendar.getInstance();
        // Year and day of year are stored and compared separately, so a check on the same day of
        // another year would not match.
        assertEquals(now.get(Calendar.YEAR), SharedPref.getCheckUpdateLastYear(app));
        assertEquals(now.get(Calendar.DAY_OF_YEAR), SharedPref.getCheckUpdateLastDay(app));
    }

    /** A reminder's tap opens Main with the memo id, and Main opens that memo in the editor. */
    @Test
    public void reminderOpensItsMemo() {
        Uri memo = insertMemo("Dentist", "<p>Tuesday 9:00</p>");
        long id = ContentUris.parseId(memo);

        // The memo id travels as a long extra under "from_reminder".
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW)
                .putExtra("from_reminder", id)).setup().get();
        // Advancing the looper 1000 ms runs the work Main posts, including delayed posts, before
        // the started intent is read.
        idle(1000);
        // getNextStartedActivity pops the oldest intent the activity started, here the one to the
        // editor.
        Intent started = shadowOf(main).getNextStartedActivity();

        assertEquals(MemoContentActivity.class.getName(), started.getComponent().getClassName());
        // The editor gets the full item URI, e.g. id 7 gives MEMO_URI with "/7" appended, not the
        // bare id.
        assertEquals(ContentUris.withAppendedId(MEMO_URI, id), started.getParcelableExtra(MemoContentActivity.KEY_URI));
        // The recorded intent is fed to a new editor activity so the editor's own loading of that
        // URI is tested too.
        MemoContentActivity editor = Robolectric.buildActivity(MemoContentActivity.class, started).setup().get();
        idle(1000);
        assertEquals("Dentist", ((TextView) editor.findViewById(R.id.editor_title)).getText().toString());
    }

    /** Entering ultra power saving mode (reason 2) removes the voice notification; other reasons leave it. */
    @Test
    public void ultraPowerSavingModeRemovesTheVoiceNotification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(88150289, new Notification());
        MemoApp.setShowNotificationEnabled(true);

        // A reason of 1 must leave both the notification and the flag untouched.
        ReceiverTest.deliver(app, upsm(1));
        assertNotNull(shadowOf(nm).getNotification(88150289));
        assertTrue(MemoApp.isShowNotificationEnabled());

        // Reason 2 must clear both at once.
        ReceiverTest.deliver(app, upsm(2));
        assertNull(shadowOf(nm).getNotification(88150289));
        assertFalse(MemoApp.isShowNotificationEnabled());
    }

    /**
     * Builds the emergency-state broadcast with the mode carried as an int extra named "reason".
     */
    private Intent upsm(int reason) {
        return new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", reason)
                ;
    }

    /**
     * During a call the call app's share opens a new memo titled after the caller; saved, it holds the number,
     * sits in the during-call category, and the call app is told its UUID.
     */
    @Test
    public void callNoteIsSavedWithTheNumberAndReportedToTheCallApp() {
        // An off-hook call state makes the share count as made during a call.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra("_fromCallApp", true).putExtra(Intent.EXTRA_TITLE, "Alice")
                .putExtra("_phoneNum", "5551234")).setup().get();
        idle(1000);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MemoContentActivity.class.getName(), started.getComponent().getClassName());
        // The editor's arguments come as a Bundle under KEY_BUNDLE, not as separate intent extras.
        Bundle args = started.getBundleExtra(MemoContentActivity.KEY_BUNDLE);
        assertTrue(args.getBoolean("MemoContentFragment_duringcall"));

        MemoContentActivity editor = Robolectric.buildActivity(MemoContentActivity.class, started).setup().get();
        idle(1000);
        String title = ((EditText) editor.findViewById(R.id.editor_title)).getText().toString();
        // The title is the failure message, so a mismatch shows what was actually set after the
        // caller's name.
        assertTrue(title, title.startsWith("Alice_"));
        // The first child of the body is cast to a to-do row; a body that starts with another view
        // type throws here.
        TodoListItem row = (TodoListItem) ((LinearLayout) editor.findViewById(R.id.memo_content_body)).getChildAt(0);
        row.getEditText().setText("Call back on Friday");
        MenuItem done = shadowOf(editor).getOptionsMenu().findItem(R.id.mitem_done);
        // Routing the done item through onMenuItemSelected with the options panel feature saves
        // the memo as a menu tap would.
        editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, done);
        idle(1000);

        // The call app learns of the save only by this broadcast, which carries the number and the
        // memo's UUID.
        Intent toCall = waitForBroadcast("com.android.server.telecom.action.CREATETOCALL");
        assertEquals("5551234", toCall.getStringExtra("memo_number"));
        // A memo can be read by its UUID appended as a path segment to MEMO_URI.
        Uri saved = MEMO_URI.buildUpon().appendPath(toCall.getStringExtra("memo_uuid")).build();
        assertEquals(title, queryString(saved, "title"));
        assertEquals("5551234", queryString(saved, "_phoneNum"));
        // The memo stores its category's UUID; the category row is read by that UUID under the
        // category path.
        Uri category = Uri.parse("content://com.samsung.android.memo/category/" + queryString(saved, "categoryUUID"));
        assertEquals(app.getString(R.string.category_duringcall), queryString(category, "_display_name"));
    }

    /**
     * idleFor moves the main looper's clock forward and runs every task due within that time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
