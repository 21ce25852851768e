package com.samsung.android.app.memo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 31-32: other apps pick memos from the list. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {

    /** Job 31: an app that asks for text gets the tapped memo's title and text back. */
    @Test
    public void pickedMemoIsReturnedAsText() {
        ShareTest.insertMemo("Address", "<p>12 High Street</p>");
        Main main = picker(new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain"), null);
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Intent result = shadowOf(main).getResultIntent();
        assertEquals("Address", result.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(result.getStringExtra(Intent.EXTRA_TEXT).contains("12 High Street"));
    }

    /** Job 32: Quick Connect picks several memos and gets each back as a .memo file. */
    @Test
    public void quickConnectPicksMemosAsFiles() {
        ShareTest.grantStorage();
        ShareTest.insertMemo("One", "<p>first</p>");
        ShareTest.insertMemo("Two", "<p>second</p>");
        Main main = picker(new Intent(Intent.ACTION_PICK).setType("text/plain"), "com.samsung.android.qconnect");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        }
        assertTrue(main.getWindow().getDecorView().findViewById(R.id.mitem_done_action_mode).performClick());

        Intent result = ShareTest.waitFor(() -> shadowOf(main).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        ArrayList<Uri> files = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri file : files) {
            assertTrue(file.getPath().endsWith(".memo") && new File(file.getPath()).isFile());
        }
    }

    /** Main started for a result by the given package, its list loaded. */
    static Main picker(Intent intent, String callingPackage) {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent);
        shadowOf(controller.get()).setCallingPackage(callingPackage);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
