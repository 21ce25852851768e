/*
 * Inserts a memo through the content provider, starts Main as the launcher does and checks that
 * the memo's title is among the texts of the list's shown rows. The static helpers are used by
 * other tests too: memoValues builds a row, insertMemo writes it to MEMO_URI, findFirst searches
 * the view tree depth first for the first visible view of a type, and collectTexts gathers the
 * text of every TextView below a view.
 */
package com.samsung.android.app.memo;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The memo list that the launcher start shows. */
@RunWith(RobolectricTestRunner.class)
public class MemoListTest {

    static final Uri MEMO_URI = Uri.parse("content://com.samsung.android.memo/memo");

    @Test
    public void insertedMemoShowsAsRowOfTheList() {
        insertMemo("Shopping list", "<p>Milk and bread</p>");

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs the tasks queued on the main looper, so that work the launch posted has run before
        // the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = findFirst(controller.get().getWindow().getDecorView(), ListView.class);
        assertNotNull(list);
        List<String> texts = new ArrayList<>();
        // Only the children the ListView has laid out are scanned, so a row that is off screen
        // would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            collectTexts(list.getChildAt(i), texts);
        }
        assertTrue(texts.toString(), texts.contains("Shopping list"));
    }

    /** A memo row as the app's Session writes it: a new UUID, created and modified now, title and HTML. */
    static ContentValues memoValues(String title, String content) {
        ContentValues values = new ContentValues();
        values.put("UUID", java.util.UUID.randomUUID().toString());
        values.put("createdAt", System.currentTimeMillis());
        values.put("lastModifiedAt", System.currentTimeMillis());
        values.put("title", title);
        values.put("content", content);
        return values;
    }

    static Uri insertMemo(String title, String content) {
        Uri uri = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MEMO_URI, memoValues(title, content));
        // Fails at once when the provider returns no URI, so callers always get a non-null one.
        assertNotNull(uri);
        return uri;
    }

    static <T extends View> T findFirst(View view, Class<T> type) {
        // A matching view that is not VISIBLE is passed over, but its children are still searched
        // if it is a group; the first match in child order wins, and null means none was found.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            // String.valueOf turns a null text into "null" instead of throwing.
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
