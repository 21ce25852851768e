/*
 * Drives the editor's voice panel under Robolectric. setUp grants the microphone permission, posts
 * a sticky battery broadcast at 80% and discharging, gives every shadow media player a 3000 ms
 * duration and keeps the shadow of the latest player created. Helpers open the panel, make a
 * recording by tapping record, writing bytes to the recorder's output file and tapping stop, and
 * read the provider's single file row back as UUID, MIME type, name and absolute path. The tests
 * cover saving, playback and deletion, refusal on an empty battery or during a call, the
 * notification path when the editor pauses mid-recording, and a failing recorder stop that must
 * not leave AsyncTask's serial queue blocked.
 */
package com.samsung.android.app.memo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.editor.KillVoiceNotificationService;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice memos recorded, played and deleted in the editor. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /**
     * Memo table queried after Done to read the saved memo's vrfileUUID.
     */
    static final Uri MEMO_URI = Uri.parse("content://com.samsung.android.memo/memo");

    /**
     * Set by the create listener in setUp, so it is the shadow of the player created most
     * recently; playback checks read its state and data source.
     */
    private ShadowMediaPlayer mPlayer;

    @Before
    public void setUp() {
        // Without this permission the record button would not start a recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The device's player: every recording lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
    }

    /**
     * A sticky broadcast stays available to any later battery lookup and each call replaces the
     * last, so a test can change the level mid-way; with scale 100 the level is a percentage, for
     * example 50 means 50%.
     */
    static void battery(int percent, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** The voice button's recorder records into a file of the memo, which the saved memo names. */
    @Test
    public void recordedVoiceIsSavedWithMemo() {
        MemoContentActivity editor = openVoicePanel();
        record(editor);
        String[] file = voiceFile(editor);
        assertEquals("audio/mp4", file[1]);
        // The name must be memo_voice_ followed by exactly two characters and .m4a, such as
        // memo_voice_01.m4a.
        assertTrue(file[2], file[2].matches("memo_voice_..\\.m4a"));

        shadowOf(editor).clickMenuItem(R.id.mitem_done);
        // Saving after Done runs on the main looper, so 500 ms of its clock pass before the
        // provider is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        try (Cursor memo = editor.getContentResolver().query(MEMO_URI, new String[] { "vrfileUUID" }, null, null, null)) {
            assertTrue(memo.moveToFirst());
            assertEquals(file[0], memo.getString(0));
        }
    }

    /** The recording plays from its file, and delete (confirmed) removes it from the memo. */
    @Test
    public void recordedVoicePlaysAndIsDeleted() {
        MemoContentActivity editor = openVoicePanel();
        record(editor);
        // Index 3 is the absolute path, which the player's data source must equal.
        String path = voiceFile(editor)[3];

        AttachTest.tap(editor.findViewById(R.id.button_play));
        AttachTest.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
        assertEquals(DataSource.toDataSource(path), mPlayer.getDataSource());

        AttachTest.tap(editor.findViewById(R.id.voice_delete_btn));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In this dialog the negative button is the one that confirms deletion, as the empty file
        // table afterwards shows.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AttachTest.idle();
        try (Cursor files = editor.getContentResolver().query(AttachTest.FILE_URI, null, null, null, null)) {
            assertEquals(0, files.getCount());
        }
    }

    /** No recording starts on a nearly empty battery that isn't charging, or during a call. */
    @Test
    public void recordingRefusedOnLowBatteryOrCall() {
        MemoContentActivity editor = openVoicePanel();
        // Level 0 while discharging is refused with the low-battery toast.
        battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        editor.findViewById(R.id.tv_record_button).performClick();
        AttachTest.idle();
        assertEquals(editor.getString(R.string.low_batt_msg), ShadowToast.getTextOfLatestToast());

        // The battery is raised to 50% so that only the active call can be the reason for the
        // second refusal.
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf((TelephonyManager) editor.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        editor.findViewById(R.id.tv_record_button).performClick();
        AttachTest.idle();
        assertEquals(editor.getString(R.string.cannot_recording_incalling), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt leaves a file row behind.
        try (Cursor files = editor.getContentResolver().query(AttachTest.FILE_URI, null, null, null, null)) {
            assertEquals(0, files.getCount());
        }
    }

    /**
     * Leaving the editor while recording puts the recorder in a notification (with its service
     * bound); the notification's stop ends the recording, which stays in the memo.
     */
    @Test
    public void notificationStopsRecording() {
        // The controller is kept so the editor can be paused later with the recording still
        // running.
        ActivityController<MemoContentActivity> controller = Robolectric.buildActivity(MemoContentActivity.class,
                new Intent()).setup();
        MemoContentActivity editor = controller.get();
        AttachTest.idle();
        AttachTest.tap(editor.getActionBar().getCustomView().findViewById(R.id.btn_voice));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        editor.findViewById(R.id.tv_record_button).performClick();
        AttachTest.idle();

        // The system creates the notification's service for the binding the editor asks for.
        KillVoiceNotificationService service = Robolectric.buildService(KillVoiceNotificationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(editor, KillVoiceNotificationService.class), service.onBind(null));
        // Pausing the editor while recording is what moves the recorder into the notification.
        controller.pause();
        NotificationManager notifications = (NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recorder's timer counts real seconds; its view updates are posted on the main looper's clock.
        AttachTest.waitFor("recording notification", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(notifications).getNotification(88150289) != null;
        });
        // The editor holds one service binding and has also started the same service.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(KillVoiceNotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The stop action the notification sends; afterwards the notification is gone, the play
        // button shows and the file row stays.
        editor.sendBroadcast(new Intent("com.samsung.android.app.memo.voicerecorder.stop"));
        AttachTest.idle();
        assertNull(shadowOf(notifications).getNotification(88150289));
        assertTrue(editor.findViewById(R.id.button_play).isShown());
        assertEquals("audio/mp4", voiceFile(editor)[1]);
    }

    /** A device's recorder: stop fails while no sound has been recorded yet. */
    @Implements(MediaRecorder.class)
    public static class RecorderWithoutSound extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Thrown from every stop call, so stopping at once goes through the recorder's failure
            // path.
            throw new RuntimeException("stop failed.");
        }
    }

    /** A recording stopped at once (the recorder's stop fails) ends its timer, which holds AsyncTask's queue. */
    @Test
    @Config(shadows = RecorderWithoutSound.class)
    public void recordingStoppedAtOnceEndsItsTimer() throws InterruptedException {
        MemoContentActivity editor = openVoicePanel();
        editor.findViewById(R.id.tv_record_button).performClick();
        AttachTest.idle();
        editor.findViewById(R.id.recording_button_stop).performClick();
        AttachTest.idle();

        // SERIAL_EXECUTOR runs one task at a time, so this runnable runs only after the
        // recording's timer task has ended; waiting up to 5 s shows the queue is not held.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(5, TimeUnit.SECONDS));
    }

    static MemoContentActivity openVoicePanel() {
        MemoContentActivity editor = AttachTest.openEditor();
        // The voice button sits in the action bar's custom view; 200 ms of looper time let the
        // panel open.
        AttachTest.tap(editor.getActionBar().getCustomView().findViewById(R.id.btn_voice));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return editor;
    }

    /**
     * Records for a second; the microphone's sound lands in the recorder's output file, as on a device
     * (whose data folder, unlike Robolectric's "<package>-dataDir", gives that path's folders).
     */
    static void record(Activity editor) {
        editor.findViewById(R.id.tv_record_button).performClick();
        // One second of the main looper's clock passes while recording, so the recording has some
        // length before stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The output path is read from the file row that the record tap inserted; its parent
        // folders are created because Robolectric's data folder does not already have them.
        File output = new File(voiceFile(editor)[3]);
        output.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(output)) {
            // A few bytes, so the output file exists and is not empty when stop is tapped.
            out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        editor.findViewById(R.id.recording_button_stop).performClick();
        AttachTest.idle();
    }

    /** UUID, MIME type, name and path of the memo's one file. */
    static String[] voiceFile(Activity editor) {
        try (Cursor files = editor.getContentResolver().query(AttachTest.FILE_URI,
                new String[] { "UUID", "mime_type", "_display_name", "_data" }, null, null, null)) {
            // Each caller expects exactly one file row, so a missing or extra file fails here
            // rather than giving the wrong row.
            assertEquals(1, files.getCount());
            files.moveToFirst();
            // The stored _data value goes through Utils.getAbsolutePath, giving the full path that
            // the recorder and the player use.
            return new String[] { files.getString(0), files.getString(1), files.getString(2),
                    Utils.getAbsolutePath(editor, files.getString(3)) };
        }
    }
}
