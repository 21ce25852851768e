/*
 * Robolectric tests of Main opened by other apps to pick memos: GET_CONTENT and PICK for text or
 * the memo type, and the Quick Connect caller that picks several memos as files. Each test inserts
 * memos through ShareTest, opens Main with picker or its own controller, taps list rows or selects
 * rows and taps done. It then reads the result code, result intent, toast or dialog from the
 * shadows. Quick Connect results are written off the main thread, so those tests poll with
 * ShareTest.waitFor instead of reading the result at once.
 */
package com.samsung.android.app.memo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other apps pick memos from the list. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {

    /** An app that asks for text gets the tapped memo's title and text back. */
    @Test
    public void pickedMemoIsReturnedAsText() {
        // Memos are inserted before Main opens so its list loads them.
        ShareTest.insertMemo("Address", "<p>12 High Street</p>");
        Main main = picker(new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain"), null);
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        // Clicking child 0 at position 0 with that row's id acts as a tap on the top row.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Intent result = shadowOf(main).getResultIntent();
        assertEquals("Address", result.getStringExtra(Intent.EXTRA_SUBJECT));
        // The returned text must contain the body text, which may come with other text around it.
        assertTrue(result.getStringExtra(Intent.EXTRA_TEXT).contains("12 High Street"));
    }

    /** An app that asks for text and all attachments gets the memo's first image as the data. */
    @Test
    public void pickedMemoReturnsItsImage() {
        Uri image = Uri.parse("content://com.samsung.android.memo/file/photo");
        // The image is placed in the content as an img tag whose src is a memo provider file URI.
        ShareTest.insertMemo("Trip", "<p>Tent</p><img src=\"" + image + "\" orientation=\"0\">");
        // PICKALL asks for attachments as well as text, so the result carries the image as its
        // data.
        Main main = picker(new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain").putExtra("PICKALL", true), null);
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        Intent result = shadowOf(main).getResultIntent();
        assertEquals(image, result.getData());
        // The type is the image wildcard, not the text type asked for.
        assertEquals("image/*", result.getType());
    }

    /**
     * A text pick lists only memos with body text, and a pick of the memo type returns
     * nothing and keeps the list open.
     */
    @Test
    public void pickListsOnlyMemosWithWhatIsAsked() {
        // The first memo has a title but empty content, so a text pick must leave it out.
        ShareTest.insertMemo("Title only", "");
        ShareTest.insertMemo("With text", "<p>body</p>");
        Main text = picker(new Intent(Intent.ACTION_PICK).setType("text/plain"), null);
        ListView list = MemoListTest.findFirst(text.getWindow().getDecorView(), ListView.class);
        // One row: only the memo with body text is listed.
        assertEquals(1, list.getCount());

        Main memo = picker(new Intent(Intent.ACTION_PICK).setType("application/vnd.samsung.memo"), null);
        list = MemoListTest.findFirst(memo.getWindow().getDecorView(), ListView.class);
        // The memo type lists both memos, including the one with no body text.
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // A row tap under the memo type gives no result intent and leaves the activity running.
        assertNull(shadowOf(memo).getResultIntent());
        assertFalse(memo.isFinishing());
    }

    /** Quick Connect picks several memos and gets each back as a .memo file. */
    @Test
    public void quickConnectPicksMemosAsFiles() {
        ShareTest.grantStorage();
        ShareTest.insertMemo("One", "<p>first</p>");
        ShareTest.insertMemo("Two", "<p>second</p>");
        Main main = picker(new Intent(Intent.ACTION_PICK).setType("text/plain"), "com.samsung.android.qconnect");
        // One second of looper time lets the list finish loading before rows are selected.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        // Selecting rows 0 and 1 puts the list in selection mode, where the done button appears.
        ShareTest.select(list, 0, 1);
        // performClick returns true only when a click listener ran, so this proves the done button
        // handled the tap.
        assertTrue(main.getWindow().getDecorView().findViewById(R.id.mitem_done_action_mode).performClick());

        // The result is set after the files are written, so waitFor polls until the supplier gives
        // a non-null intent.
        Intent result = ShareTest.waitFor(() -> shadowOf(main).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // One file URI per selected memo comes back in EXTRA_STREAM.
        ArrayList<Uri> files = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri file : files) {
            // Each path must end in .memo and point to a regular file that exists on disk.
            assertTrue(file.getPath().endsWith(".memo") && new File(file.getPath()).isFile());
        }
    }

    /** Leaving the list while the picked memos are written takes the progress dialog down. */
    @Test
    public void quickConnectPickLeftMidwayClosesProgress() {
        ShareTest.grantStorage();
        ShareTest.insertMemo("One", "<p>first</p>");
        // The controller is built here rather than by picker so it can be kept and paused later.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_PICK).setType("text/plain"));
        // The calling package is set before setup so it is in place from the first lifecycle call.
        shadowOf(controller.get()).setCallingPackage("com.samsung.android.qconnect");
        Main main = controller.setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShareTest.select(MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class), 0);
        main.getWindow().getDecorView().findViewById(R.id.mitem_done_action_mode).performClick();
        // Tapping done shows a progress dialog while the memos are written.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        controller.pause();
        // The supplier gives null while the dialog is showing and true once it is hidden, so this
        // waits until the pause has taken it down.
        ShareTest.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() ? null : true);
    }

    /** More memos selected than the caller's limit are not sent; a toast gives the limit. */
    @Test
    public void quickConnectPickKeepsToTheLimit() {
        ShareTest.grantStorage();
        ShareTest.insertMemo("One", "<p>first</p>");
        ShareTest.insertMemo("Two", "<p>second</p>");
        // The "limit" extra caps the count at 1, so selecting two rows goes over it.
        Main main = picker(new Intent(Intent.ACTION_PICK).setType("text/plain").putExtra("limit", 1),
                "com.samsung.android.qconnect");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        ShareTest.select(list, 0, 1);
        main.getWindow().getDecorView().findViewById(R.id.mitem_done_action_mode).performClick();

        // The toast is the limit message formatted with the limit, here 1.
        assertEquals(main.getString(R.string.ss_the_maximum_number_of_files_that_can_be_shared_msg, 1),
                ShadowToast.getTextOfLatestToast());
        // Over the limit, no progress dialog is shown and no result is set.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(main).getResultIntent());
    }

    /** Main started for a result by the given package, its list loaded. */
    static Main picker(Intent intent, String callingPackage) {
        // The calling package may be null, as the plain pick tests pass; it is set on the shadow
        // before setup.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent);
        shadowOf(controller.get()).setCallingPackage(callingPackage);
        controller.setup();
        // Idling runs the queued work so the list is loaded before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
