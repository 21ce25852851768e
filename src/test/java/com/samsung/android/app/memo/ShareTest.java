package com.samsung.android.app.memo;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing, printing and beaming memos. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    static final String PRINT_ACTION = "android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE";

    /**
     * Share in a memo's menu starts a chooser whose ACTION_SEND carries the memo's text,
     * and offers a Bluetooth app the memo as a .memo file instead.
     */
    @Test
    public void shareMenuStartsChooserWithMemoTextAndFile() throws Exception {
        grantStorage();
        installSendTarget("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
        MemoContentActivity editor = openMemo(insertMemo("Trip", "<p>Pack the tent</p>"));

        shadowOf(editor).clickMenuItem(R.id.mitem_share_via);
        Intent chooser = waitFor(() -> shadowOf(editor).getNextStartedActivity());

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Pack the tent"));
        assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));

        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, initial.length);
        Intent bluetooth = (Intent) initial[0];
        assertEquals("application/vnd.samsung.android.memo", bluetooth.getType());
        File memoFile = new File(((Uri) bluetooth.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(memoFile.getName().endsWith(".memo"));
        try (ZipFile zip = new ZipFile(memoFile)) {
            assertNotNull(zip.getEntry("memo_content.xml"));
        }
    }

    /**
     * Nothing is shared when storage is short (a toast says so) or not readable (storage
     * permission is asked with request code 7, and its grant shares the memo).
     */
    @Test
    public void shareNeedsFreeAndReadableStorage() {
        grantStorage();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 100, 100);
        MemoContentActivity editor = openMemo(insertMemo("Full", "<p>disk</p>"));
        shadowOf(editor).clickMenuItem(R.id.mitem_share_via);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(editor.getString(R.string.ss_unable_to_create_memo_not_enough_memory), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());

        grantStorage();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MemoContentActivity locked = openMemo(insertMemo("Locked", "<p>away</p>"));
        shadowOf(locked).clickMenuItem(R.id.mitem_share_via);
        assertEquals(7, waitFor(() -> shadowOf(locked).getLastRequestedPermission()).requestCode);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() ? null : true);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(locked).getNextStartedActivity().getAction());
        assertNull(shadowOf(locked).getNextStartedActivity());
        grantStorage();
        locked.onRequestPermissionsResult(7, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, waitFor(() -> shadowOf(locked).getNextStartedActivity()).getAction());
    }

    /** Share in the list's selection mode is offered for one selected memo, not for two. */
    @Test
    public void listShareTakesExactlyOneSelectedMemo() {
        grantStorage();
        insertMemo("First", "<p>one</p>");
        insertMemo("Second", "<p>two</p>");
        Main main = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        List<String> firstRow = new ArrayList<>();
        MemoListTest.collectTexts(list.getChildAt(0), firstRow);

        select(list, 0, 1);
        View share = main.getWindow().getDecorView().findViewById(R.id.mitem_share_action_mode);
        assertTrue(share == null || !share.isShown());

        select(list, 1);
        assertTrue(main.getWindow().getDecorView().findViewById(R.id.mitem_share_action_mode).performClick());
        Intent send = waitFor(() -> shadowOf(main).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(firstRow.contains(send.getStringExtra(Intent.EXTRA_SUBJECT)));
    }

    /**
     * After Share, the chooser's print action (the MOBILE_PRINT broadcast naming this app)
     * loads the memo's title and text into the print WebView, once only for one Share; the
     * broadcast naming another app prints nothing.
     */
    @Test
    @Config(shadows = PrintWebView.class)
    public void printActionOfShareChooserPrintsTheMemo() {
        PrintWebView.last = null;
        grantStorage();
        MemoContentActivity editor = openMemo(insertMemo("Recipe", "<p>Two eggs</p>"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(editor).clickMenuItem(R.id.mitem_share_via);
        waitFor(() -> shadowOf(editor).getNextStartedActivity());

        editor.sendBroadcast(new Intent(PRINT_ACTION).putExtra("more_actions_package_name", "com.example.other"));
        finishAsyncTasks();
        assertNull(PrintWebView.last);

        editor.sendBroadcast(new Intent(PRINT_ACTION).putExtra("more_actions_package_name", "com.samsung.android.app.memo"));
        WebView page = waitFor(() -> PrintWebView.last);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Recipe</b>") && html.contains("Two eggs"));
        PrintWebView.last = null;
        editor.sendBroadcast(new Intent(PRINT_ACTION).putExtra("more_actions_package_name", "com.samsung.android.app.memo"));
        finishAsyncTasks();
        assertNull(PrintWebView.last);
    }

    /**
     * With a memo selected in the list, the Quick Connect pick (after its storage
     * permission is granted) sends S Connect the memo as a .memo file. Quick Connect itself is a
     * Samsung system service that Robolectric lacks, so the test starts at the permission result.
     */
    @Test
    public void quickConnectSendsSelectedMemoFileToSConnect() {
        grantStorage();
        insertMemo("Plan", "<p>Step one</p>");
        Main main = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        select(list, 0);

        main.onRequestPermissionsResult(15, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent sconnect = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals("com.samsung.android.sconnect.START", sconnect.getAction());
        ArrayList<Uri> files = sconnect.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getPath().endsWith(".memo") && new File(files.get(0).getPath()).isFile());
    }

    /**
     * Files sent back by S Connect for printing, each named by a memo's UUID, reach
     * FromSConnectReceiver, which prints that memo.
     */
    @Test
    @Config(shadows = PrintWebView.class)
    public void printSentBackFromSConnectPrintsTheNamedMemo() {
        String uuid = java.util.UUID.randomUUID().toString();
        insertMemo(uuid, "Invoice", "<p>Total 42</p>");
        String html = printSentBack(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp/" + uuid + ".jpg")));
        assertTrue(html, html.contains("<b>Invoice</b>") && html.contains("Total 42"));
    }

    /** A file sent back from a folder whose name holds a dot prints its memo too. */
    @Test
    @Config(shadows = PrintWebView.class)
    public void printSentBackFromDottedFolderPrintsTheNamedMemo() {
        String uuid = java.util.UUID.randomUUID().toString();
        insertMemo(uuid, "Receipt", "<p>Paid</p>");
        String html = printSentBack(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "org.example.share/" + uuid + ".jpg")));
        assertTrue(html, html.contains("<b>Receipt</b>"));
    }

    /** S Connect's comma-separated list of files prints every memo that it names. */
    @Test
    @Config(shadows = PrintWebView.class)
    public void printSentBackFromSConnectPrintsEveryNamedMemo() {
        String first = java.util.UUID.randomUUID().toString();
        String second = java.util.UUID.randomUUID().toString();
        insertMemo(first, "Invoice", "<p>Total 42</p>");
        insertMemo(second, "Receipt", "<p>Paid 17</p>");
        File temp = new File(Environment.getExternalStorageDirectory(), "temp");
        String html = printSentBack(Uri.parse(Uri.fromFile(new File(temp, first + ".jpg")) + "," + Uri.fromFile(new File(temp, second + ".jpg"))));
        assertTrue(html, html.contains("<b>Invoice</b>") && html.contains("Total 42")
                && html.contains("<b>Receipt</b>") && html.contains("Paid 17"));
    }

    /** Sends the file back for printing as S Connect does, with storage granted, and returns the HTML printed. */
    private String printSentBack(Uri file) {
        PrintWebView.last = null;
        grantStorage();
        ArrayList<Uri> files = new ArrayList<>();
        files.add(file);
        ReceiverTest.deliver(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files).putExtra("PRINTER", new Bundle()));
        return shadowOf(waitFor(() -> PrintWebView.last)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * With S Beam switched on in the settings app, the open memo's Beam callback sends an
     * NDEF message that lists the memo written as a .memo file, and the completed push starts the
     * direct share service.
     */
    @Test
    public void sBeamPushListsTheOpenMemoFile() throws Exception {
        grantStorage();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        installPackage("com.android.settings");
        installPackage("com.sec.android.directshare");
        Context settings = RuntimeEnvironment.getApplication().createPackageContext("com.android.settings", 0);
        settings.getSharedPreferences("pref_sbeam", Context.MODE_PRIVATE).edit()
                .putBoolean("SBeam_support", true).putBoolean("SBeam_on_off", true).commit();
        MemoContentActivity editor = openMemo(insertMemo("Beam me", "<p>Over</p>"));

        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(editor));
        NdefMessage message = nfc.getNdefPushMessageCallback().createNdefMessage(null);
        assertNotNull(message);
        NdefRecord record = message.getRecords()[0];
        assertEquals("text/DirectShareKMemo", new String(record.getType()));
        JSONObject file = new JSONObject(new String(record.getPayload())).getJSONArray("list").getJSONObject(0);
        assertTrue(file.getString("fileName").endsWith(".memo"));
        assertTrue(new File(file.getString("filepath")).isFile());

        nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals("com.sec.android.directshare.DIRECT_SHARE_START_ACTION", started.get(started.size() - 1).getAction());
    }

    /**
     * Taps the rows; outside selection mode the first is long-pressed instead, which starts that
     * mode with the row selected.
     */
    static void select(ListView list, int... rows) {
        int first = 0;
        if (list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(rows[0]), rows[0],
                list.getItemIdAtPosition(rows[0]))) {
            first = 1;
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        for (int i = first; i < rows.length; i++) {
            list.performItemClick(list.getChildAt(rows[i]), rows[i], list.getItemIdAtPosition(rows[i]));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** An installed app of that package, with a data folder for its preferences. */
    static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.targetSdkVersion = 23;
        File dataDir = new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), name);
        dataDir.mkdirs();
        info.applicationInfo.dataDir = dataDir.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Keeps the last WebView that loaded a page, which the print code makes off screen. */
    @Implements(WebView.class)
    public static class PrintWebView extends ShadowWebView {
        static WebView last;
        @RealObject
        WebView real;

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = real;
        }
    }

    /** An app of the given package that takes ACTION_SEND of plain text. */
    static void installSendTarget(String pkg, String activity) {
        ComponentName component = new ComponentName(pkg, activity);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /** Storage as a device has it: readable, writable and with 1 GB free. */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    static Uri insertMemo(String title, String content) {
        return MemoListTest.insertMemo(title, content);
    }

    static Uri insertMemo(String uuid, String title, String content) {
        ContentValues values = MemoListTest.memoValues(title, content);
        values.put("UUID", uuid);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MemoListTest.MEMO_URI, values);
        assertNotNull(uri);
        return uri;
    }

    /** Opens the memo in the editor in view mode, as the list does on a tap. */
    static MemoContentActivity openMemo(Uri memo) {
        Bundle args = new Bundle();
        args.putBoolean("MemoContentFragment_isEditMode", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoContentActivity.class)
                .putExtra(MemoContentActivity.KEY_BUNDLE, args)
                .putExtra(MemoContentActivity.KEY_URI, memo);
        ActivityController<MemoContentActivity> editor = Robolectric.buildActivity(MemoContentActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return editor.get();
    }

    /** Waits for the AsyncTasks started with execute() to end, and runs their results. */
    static void finishAsyncTasks() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the supplier gives a value, for at most 10 s of background work. */
    static <T> T waitFor(Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out");
    }
}
