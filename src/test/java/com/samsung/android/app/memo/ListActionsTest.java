package com.samsung.android.app.memo;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;

import com.android.internal.view.menu.MenuView;
import com.samsung.android.app.memo.model.migration.SharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Actions on the memo list. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {

    /** The device has mounted storage with room. */
    @Before
    public void freeStorage() {
        new EditorTest().freeStorage();
    }

    /** Lets the list's background queries answer within this test, so that none answers into the next one. */
    @After
    public void finishQueries() {
        EditorTest.idleUntil(() -> ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR)
                .getActiveCount() == 0);
    }

    /**
     * Select, a tapped row, then Delete confirmed removes that memo and leaves the other.
     */
    @Test
    public void selectedMemoIsDeleted() {
        long keep = EditorTest.insertMemo("Keep me", "<p>Stay</p>");
        long gone = EditorTest.insertMemo("Delete me", "<p>Go</p>");
        ListView list = deleteFromList(gone, "Delete me");
        assertEquals(0, count(gone));
        assertEquals(1, count(keep));
        assertEquals(-1, rowOf(list, "Delete me"));
        assertTrue(rowOf(list, "Keep me") >= 0);
    }

    /**
     * Signed in to an account, a deleted memo stays as a row marked deleted, for the sync.
     */
    @Test
    public void signedInDeleteKeepsRowMarkedDeleted() {
        SharedPref.setSignInCompletedFlag(RuntimeEnvironment.getApplication(), true);
        long gone = EditorTest.insertMemo("Delete me", "<p>Go</p>");
        ListView list = deleteFromList(gone, "Delete me");
        assertEquals("1", EditorTest.memo(gone, "isDeleted")[0]);
        assertEquals(-1, rowOf(list, "Delete me"));
    }

    /** Launches the list, selects the memo's row in Select mode and confirms Delete. */
    private static ListView deleteFromList(long id, String title) {
        Main main = EditorTest.launchMain().get();
        EditorTest.idle(1000);
        MenuItem select = shadowOf(main).getOptionsMenu().findItem(R.id.mitem_select);
        assertTrue(select.isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, select);
        EditorTest.idle(1000);

        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        int position = rowOf(list, title);
        list.performItemClick(list.getChildAt(position), position, id);
        EditorTest.idle(1000);
        clickActionItem(main.getWindow().getDecorView(), R.id.mitem_delete_action_mode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditorTest.idle(3000);
        return list;
    }

    /** Text typed into the list's search view leaves only the memos that contain it. */
    @Test
    public void searchShowsOnlyMatchingMemos() {
        EditorTest.insertMemo("Camping", "<p>Pack the tent</p>");
        EditorTest.insertMemo("Shopping", "<p>Milk</p>");
        Main main = EditorTest.launchMain().get();
        EditorTest.idle(1000);
        clickActionItem(main.getWindow().getDecorView(), R.id.mitem_search);
        EditorTest.idle(1000);
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.mitem_search);
        assertTrue(search.isActionViewExpanded());
        ((SearchView) search.getActionView()).setQuery("tent", false);
        final ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        EditorTest.idleUntil(() -> rowOf(list, "Shopping") == -1);
        assertTrue(rowOf(list, "Camping") >= 0);
        assertEquals(-1, rowOf(list, "Shopping"));
    }

    /** A query from the system search starts Main on its list, filtered by the query. */
    @Test
    public void systemSearchStartsFilteredList() {
        EditorTest.insertMemo("Camping", "<p>Pack the tent</p>");
        EditorTest.insertMemo("Shopping", "<p>Milk</p>");
        Main main = Robolectric.buildActivity(Main.class, systemSearch("tent")).setup().get();
        assertSearchShows(main, "tent", "Camping", "Shopping");
    }

    /** A query from the system search reaches a running Main whose search view is closed. */
    @Test
    public void systemSearchFiltersRunningList() {
        EditorTest.insertMemo("Camping", "<p>Pack the tent</p>");
        EditorTest.insertMemo("Shopping", "<p>Milk</p>");
        ActivityController<Main> main = EditorTest.launchMain();
        EditorTest.idle(1000);
        main.newIntent(systemSearch("milk"));
        assertSearchShows(main.get(), "milk", "Shopping", "Camping");
    }

    /** The intent the system search hands Main (its searchable activity). */
    private static Intent systemSearch(String query) {
        return new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra(SearchManager.QUERY, query);
    }

    /** The list's search view is open with the query; the list shows the matching memo, not the other. */
    private static void assertSearchShows(Main main, String query, String shown, String hidden) {
        EditorTest.idle(1000);
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.mitem_search);
        assertTrue(search.isActionViewExpanded());
        assertEquals(query, ((SearchView) search.getActionView()).getQuery().toString());
        final ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        EditorTest.idleUntil(() -> rowOf(list, hidden) == -1);
        assertTrue(rowOf(list, shown) >= 0);
        assertEquals(-1, rowOf(list, hidden));
    }

    /**
     * A query longer than 500 characters is cut to 500, with a note that the limit is
     * reached.
     */
    @Test
    public void searchQueryCutAt500Characters() {
        EditorTest.insertMemo("Camping", "<p>Pack the tent</p>");
        Main main = EditorTest.launchMain().get();
        EditorTest.idle(1000);
        clickActionItem(main.getWindow().getDecorView(), R.id.mitem_search);
        EditorTest.idle(1000);
        SearchView view = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.mitem_search).getActionView();
        view.setQuery(new String(new char[501]).replace('\0', 'a'), false);
        assertEquals(500, view.getQuery().length());
        assertEquals(main.getString(R.string.ss_maximum_number_of_characters_exceeded),
                ShadowToast.getTextOfLatestToast());
    }

    /** The position of the shown row holding the text, or -1. */
    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            MemoListTest.collectTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** Taps the shown action item of the given id, as in the action mode's bar. */
    static void clickActionItem(View view, int itemId) {
        View item = findActionItem(view, itemId);
        assertNotNull("no action item " + itemId, item);
        item.performClick();
    }

    private static View findActionItem(View view, int itemId) {
        if (view instanceof MenuView.ItemView && view.isShown()
                && ((MenuView.ItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findActionItem(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static int count(Long id) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MemoListTest.MEMO_URI.buildUpon().fragment("force").build(), null, id == null ? null : "_id=?",
                        id == null ? null : new String[] {String.valueOf(id)}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
