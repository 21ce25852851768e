/*
 * Exercises memo categories through the UI of Main, the memo editor and CategoryChooserActivity,
 * with data seeded and checked directly through the category and memo content providers. Tests
 * insert categories (name and orderBy) and memos (categoryUUID and isFavorite), start Main with
 * startMain, drive views through clicks, menu items, dialogs and touch events, then compare
 * provider rows through categories() and memoCategory, and shown text through texts, listTexts and
 * assertShows. Because loaders query off the main thread, waitFor and assertShows repeatedly sleep
 * and idle the looper until the views catch up. A chooser started for a result is run by the test
 * itself with pick, and its answer is handed back with receiveResult. finishMain ends Main after
 * each test.
 */
package com.samsung.android.app.memo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.memo.control.ui.category.CategoryChooserActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Categories of memos. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    /**
     * Category rows hold UUID, _display_name and orderBy; orderBy sets the order in which lists
     * show them.
     */
    static final Uri CATEGORY_URI = Uri.parse("content://com.samsung.android.memo/category");

    /**
     * JUnit makes a new instance for each test, so each test gets this resolver afresh, and every
     * helper that reads or seeds data uses it.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Picking a category, then Favorites, in the title spinner's popup filters the list. */
    @Test
    public void spinnerFiltersListByCategoryAndFavorites() throws Exception {
        String work = insertCategory("Work", 0);
        // Three memos: one in Work, one with no category, and one favourite with no category.
        insertMemo("Report", work, false);
        insertMemo("Groceries", "", false);
        insertMemo("Gift idea", "", true);
        Main main = startMain();
        waitFor(() -> listTexts(main).containsAll(List.of("Report", "Groceries", "Gift idea")));

        // In this popup position 2 holds the single category and position 1 the favourites, as the
        // assertions after each pick show.
        pickInSpinner(main, 2);
        waitFor(() -> !listTexts(main).contains("Groceries"));
        assertEquals("[Report]", memoTitles(main, "Report", "Groceries", "Gift idea"));
        assertEquals("Work", ((TextView) main.findViewById(R.id.main_spinner)).getText().toString());
        // The chosen category is kept in shared preferences by its UUID, not by its name.
        assertEquals(work, main.getSharedPreferences("MemoListFragment_category_pref", 0)
                .getString("MemoListFragment_category_uuid", null));

        pickInSpinner(main, 1);
        waitFor(() -> !listTexts(main).contains("Report"));
        assertEquals("[Gift idea]", memoTitles(main, "Report", "Groceries", "Gift idea"));
    }

    /** The titles among those given that the memo list shows. */
    private static String memoTitles(Main main, String... titles) {
        // Keeps the order of the titles given and drops those not shown; e.g. with Report,
        // Groceries and Gift idea given and only Report on screen, the result is "[Report]".
        List<String> shown = new ArrayList<>(List.of(titles));
        shown.retainAll(listTexts(main));
        return shown.toString();
    }

    /**
     * Selected memos, moved with the selection mode's Move to a category picked in the
     * chooser, are stored in that category.
     */
    @Test
    public void selectedMemosMoveToChosenCategory() throws Exception {
        insertCategory("Work", 0);
        String home = insertCategory("Home", 1);
        String rent = insertMemo("Rent", "", false);
        String bread = insertMemo("Bread", "", false);
        Main main = startMain();
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        waitFor(() -> listTexts(main).contains("Rent"));

        // The select menu item enters selection mode, so the row click below selects Rent instead
        // of opening it.
        shadowOf(main).clickMenuItem(R.id.mitem_select);
        idle();
        clickRow(list, "Rent");
        clickActionItem(main, R.id.mitem_move_action_mode);
        // Robolectric only records activities started for a result, so the intent is read here and
        // the chooser is run separately.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CategoryChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        // The move flow starts the chooser with type 4, while the editor's button uses type 5.
        assertEquals(4, started.intent.getIntExtra("MemoListFragment_category_chooser_type", 0));

        String result = chooseCategory(started.intent, "Home");
        assertEquals(home, result);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("MemoContentFragment_categoryUUID", result));
        idle();
        // Only the selected memo changes; Bread keeps "", the value a memo with no category
        // carries.
        assertEquals(home, memoCategory(rent));
        assertEquals("", memoCategory(bread));
        assertEquals("1 memo moved.", ShadowToast.getTextOfLatestToast());
    }

    /** The editor's category button opens the chooser; the category picked is saved with the memo. */
    @Test
    public void editorCategoryButtonSetsMemoCategory() throws Exception {
        insertCategory("Work", 0);
        String home = insertCategory("Home", 1);
        long id = EditorTest.insertMemo("Trip", "<p>Tent</p>");
        MemoContentActivity editor = EditorTest.open(EditorTest.editorIntent(id, true)).get();

        // No activity for a result had been started before this tap, so the next one recorded is
        // the chooser opened by the button.
        clickCategoryButton(editor);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(5, started.intent.getIntExtra("MemoListFragment_category_chooser_type", 0));
        String result = chooseCategory(started.intent, "Home");
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("MemoContentFragment_categoryUUID", result));
        // The category is checked only after Done, which saves the memo.
        EditorTest.select(editor, R.id.mitem_done);
        assertEquals(home, EditorTest.memo(id, "categoryUUID")[0]);
    }

    /**
     * With no category yet, the category button first asks for a name; the new category
     * is offered as chosen, and picking it (unchanged) still answers it.
     */
    @Test
    public void editorCategoryButtonCreatesFirstCategory() throws Exception {
        long id = EditorTest.insertMemo("Trip", "<p>Tent</p>");
        MemoContentActivity editor = EditorTest.open(EditorTest.editorIntent(id, true)).get();

        // With no category stored, the button opens a name dialog instead of the chooser, and the
        // chooser follows once the name is added.
        clickCategoryButton(editor);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input_dialog)).setText("Travel");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first category gets orderBy 0.
        assertEquals("[Travel:0]", categories());
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("MemoContentFragmentisFirstCategory", false));
        String result = chooseCategory(started.intent, "Travel");
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("MemoContentFragment_categoryUUID", result));
        EditorTest.select(editor, R.id.mitem_done);
        // The only category row's UUID must be the one now stored on the memo.
        Cursor c = mResolver.query(CATEGORY_URI, new String[] {"UUID"}, null, null, null);
        c.moveToFirst();
        assertEquals(c.getString(0), EditorTest.memo(id, "categoryUUID")[0]);
        c.close();
    }

    /**
     * Chooser rules: picking the memo's own category again changes nothing,
     * "Uncategorised" answers no category, and moving memos out of "Uncategorised" doesn't offer it.
     */
    @Test
    public void chooserRules() throws Exception {
        String home = insertCategory("Home", 0);
        // The memo is already in Home, and the chooser is started as from the editor, with type 5.
        Intent editor = new Intent(RuntimeEnvironment.getApplication(), CategoryChooserActivity.class)
                .putExtra("MemoContentFragment_categoryUUID", home)
                .putExtra("MemoListFragment_category_chooser_type", 5)
                .putExtra("MemoContentFragmentisFirstCategory", false);
        // Picking the category the memo already has finishes with RESULT_CANCELED, so the caller
        // keeps what it has.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick(editor, "Home")).getResultCode());
        // "Uncategorised" answers "", the same value as a memo with no category.
        assertEquals("", chooseCategory(editor, "Uncategorised"));

        // A move with category type 2 and current category "" must leave Uncategorised out, so
        // only Home and the footer remain.
        Intent move = new Intent(RuntimeEnvironment.getApplication(), CategoryChooserActivity.class)
                .putExtra("MemoListFragment_category_chooser_type", 4)
                .putExtra("MemoListFragment_category_type", 2)
                .putExtra("MemoContentFragment_categoryUUID", "");
        ActivityController<CategoryChooserActivity> chooser =
                Robolectric.buildActivity(CategoryChooserActivity.class, move).setup();
        ListView rows = (ListView) chooser.get().findViewById(android.R.id.list);
        waitFor(() -> texts(rows).contains("Home"));
        assertEquals("[Home, Add category]", texts(rows).toString());
        chooser.pause().stop().destroy();
    }

    private static void clickCategoryButton(MemoContentActivity editor) {
        // The category button lives in the editor's custom action bar view, not in its content
        // view.
        AttachTest.tap(editor.getActionBar().getCustomView().findViewById(R.id.btn_category));
    }

    /** Starts the chooser with the intent given, picks the row with that name and returns the UUID it answers. */
    private String chooseCategory(Intent intent, String name) throws Exception {
        // pick has already finished and destroyed the chooser, but its result code and intent stay
        // readable through the shadow.
        CategoryChooserActivity chooser = pick(intent, name);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        return shadowOf(chooser).getResultIntent().getStringExtra("MemoContentFragment_categoryUUID");
    }

    /** Starts the chooser with the intent given and picks the row with that name; the chooser then closes. */
    private static CategoryChooserActivity pick(Intent intent, String name) throws Exception {
        // setup() runs the whole start-up; the rows come from a background query, so the click
        // waits until the name appears.
        ActivityController<CategoryChooserActivity> chooser =
                Robolectric.buildActivity(CategoryChooserActivity.class, intent).setup();
        idle();
        ListView rows = (ListView) chooser.get().findViewById(android.R.id.list);
        waitFor(() -> texts(rows).contains(name));
        clickRow(rows, name);
        // Picking a row finishes the chooser, and the lifecycle is then ended so that its loaders
        // stop.
        assertTrue(chooser.get().isFinishing());
        chooser.pause().stop().destroy();
        return chooser.get();
    }

    private static void clickRow(ListView list, String text) {
        // Only attached children are searched, so a row scrolled out of view counts as missing and
        // fails the test with the list's texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // The child index is offset by the first visible position; e.g. first visible 3
                // and child 1 give adapter position 4.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    private String memoCategory(String uuid) {
        // The memo is matched by its UUID, and the first row's categoryUUID is returned.
        Cursor c = mResolver.query(MemoListTest.MEMO_URI, new String[] {"categoryUUID"}, "UUID IS ?", new String[] {uuid}, null);
        c.moveToFirst();
        String category = c.getString(0);
        c.close();
        return category;
    }

    /**
     * Manage categories, then the "add category" row, offers "Category 1"; the name typed
     * over it is stored after the existing categories and shown in the list.
     */
    @Test
    public void manageCategoriesAddsCategory() throws Exception {
        insertCategory("Work", 0);
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.mitem_manage_categories);
        idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertShows("[Work, Add category]", list);

        clickFooter(list);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.text_input_dialog);
        // With only Work stored, the dialog offers the lowest free "Category n", here "Category
        // 1".
        assertEquals("Category 1", name.getText().toString());
        // The spaces around the typed name are trimmed, and the new category is stored after Work
        // with orderBy 1.
        name.setText("  Travel ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals("[Work:0, Travel:1]", categories());
        assertShows("[Work, Travel, Add category]", list);
    }

    /**
     * In selection mode (Edit), Rename gives one category a new name, and Delete removes
     * the selected ones and puts their memos back to no category.
     */
    @Test
    public void manageCategoriesRenamesAndDeletes() throws Exception {
        insertCategory("Work", 0);
        String home = insertCategory("Home", 1);
        String memo = insertMemo("Rent", home, false);
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.mitem_manage_categories);
        idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);

        shadowOf(main).clickMenuItem(R.id.menu_category_edit);
        idle();
        // In edit mode a row click selects it; position 0 is Work.
        list.performItemClick(list.getChildAt(0), 0, 0);
        clickActionItem(main, R.id.mitem_rename_action_mode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.text_input_dialog);
        // The rename dialog starts with the current name, and its positive button stays disabled
        // until the name changes.
        assertEquals("Work", name.getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Office");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[Office:0, Home:1]", categories());
        assertShows("[Office, Home, Add category]", list);

        shadowOf(main).clickMenuItem(R.id.menu_category_edit);
        idle();
        // Position 1 is Home, the category that holds Rent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        clickActionItem(main, R.id.mitem_delete_action_mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[Office:0]", categories());
        assertShows("[Office, Add category]", list);
        // Deleting Home puts Rent back to "", no category.
        assertEquals("", memoCategory(memo));
    }

    /**
     * When the category that the list shows is deleted, the list, back through the
     * category screen's up arrow, shows all memos again.
     */
    @Test
    public void deletingShownCategoryShowsAllMemos() throws Exception {
        String home = insertCategory("Home", 0);
        insertMemo("Rent", home, false);
        insertMemo("Bread", "", false);
        Main main = startMain();
        waitFor(() -> listTexts(main).contains("Bread"));
        // The list is filtered to Home before the category is deleted, so the deleted category is
        // the one shown.
        pickInSpinner(main, 2);
        waitFor(() -> !listTexts(main).contains("Bread"));

        shadowOf(main).clickMenuItem(R.id.mitem_manage_categories);
        idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        shadowOf(main).clickMenuItem(R.id.menu_category_edit);
        idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        clickActionItem(main, R.id.mitem_delete_action_mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[]", categories());
        Thread.sleep(600); // the up arrow, too, is ignored within 500 ms (wall clock) of the last item
        // android.R.id.home is the up arrow, which returns from the category screen to the memo
        // list.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();

        waitFor(() -> listTexts(main).containsAll(List.of("Rent", "Bread")));
        // With the shown category gone, the spinner falls back to "All memos".
        assertEquals("All memos", ((TextView) main.findViewById(R.id.main_spinner)).getText().toString());
    }

    /** In selection mode, dragging a category by its handle below two others stores the new order. */
    @Test
    public void manageCategoriesReordersByDrag() throws Exception {
        insertCategory("Alpha", 0);
        insertCategory("Beta", 1);
        insertCategory("Gamma", 2);
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.mitem_manage_categories);
        idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertShows("[Alpha, Beta, Gamma, Add category]", list);
        shadowOf(main).clickMenuItem(R.id.menu_category_edit);
        idle();

        View handle = list.getChildAt(0).findViewById(R.id.category_management_reorder_button);
        // The reorder handle is checked as shown, which the edit mode entered above brings about.
        assertTrue(handle.isShown());
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] origin = new int[2];
        list.getLocationInWindow(origin);
        // The handle's centre in the list's own coordinates: its window position minus the list's,
        // plus half its width and height.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The distance from the first row's top to the third's; e.g. rows 100 px tall give 200, so
        // the drag ends over Gamma.
        float down = list.getChildAt(2).getTop() - list.getChildAt(0).getTop();
        long time = android.os.SystemClock.uptimeMillis();
        // One gesture, with down, a move halfway, a move the whole way and up, sharing one
        // downTime and 100 ms apart in event time.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, y + down / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_MOVE, x, y + down, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + down, 0));
        idle();
        // Robolectric renders nothing on its own, so the list is drawn once into an offscreen
        // bitmap before the stored order is checked.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();

        // Alpha, moved below the other two, takes orderBy 2, and Beta and Gamma move up to 0 and
        // 1.
        assertEquals("[Beta:0, Gamma:1, Alpha:2]", categories());
        assertEquals("[Beta, Gamma, Alpha]", texts(list).subList(0, 3).toString());
    }

    /**
     * Naming rules of a new category: the lowest free "Category n" is offered; blank
     * names can't be added; a name in use or reserved keeps the dialog open with an error; emoji
     * and line breaks are kept out; names stop at 30 characters; at 100 categories adding is refused.
     */
    @Test
    public void newCategoryNameRules() throws Exception {
        insertCategory("Category 1", 0);
        insertCategory("Category 3", 1);
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.mitem_manage_categories);
        idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // With Category 1 and Category 3 stored, the lowest free number is 2, which the dialog
        // below offers.
        assertShows("[Category 1, Category 3, Add category]", list);
        clickFooter(list);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.text_input_dialog);
        TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.text_input_layout);
        Button add = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Category 2", name.getText().toString());

        // A name made only of spaces counts as blank and disables Add.
        name.setText("   ");
        assertFalse(add.isEnabled());
        // Each name, whether already stored or reserved for a built-in list, keeps the dialog open
        // and shows the same error.
        for (String taken : new String[] {"Category 3", "Favourites", "Uncategorised", "All memos"}) {
            name.setText(taken);
            add.performClick();
            idle();
            assertTrue(taken, dialog.isShowing());
            assertEquals("Category name already in use.", String.valueOf(layout.getError()));
        }

        name.setText("Trip");
        // An emoji given as a surrogate pair is removed with a toast, and a line break is removed
        // as well.
        name.append("\uD83D\uDE00");
        assertEquals("Trip", name.getText().toString());
        assertEquals("Not supported.", ShadowToast.getTextOfLatestToast());
        name.append("\n");
        assertEquals("Trip", name.getText().toString());
        // 31 characters are typed; only 30 are kept, and the layout shows the limit error.
        name.setText("abcdefghijklmnopqrstuvwxyz12345");
        assertEquals(30, name.length());
        assertEquals("Maximum number of characters reached.", String.valueOf(layout.getError()));
        // Cancel adds nothing, so only the two seeded categories remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[Category 1:0, Category 3:1]", categories());

        // 98 more bring the store to 100 categories, and the list to 101 rows with the footer.
        for (int i = 0; i < 98; i++) {
            insertCategory("Extra " + i, 2 + i);
        }
        waitFor(() -> list.getCount() == 101);
        clickFooter(list);
        assertEquals("Maximum number of categories (100) reached.", ShadowToast.getTextOfLatestToast());
        // The footer click is refused with a toast, so no new dialog opens and the latest dialog
        // is still the cancelled one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // 100 entries are counted by their commas, which works because no seeded name contains a
        // comma.
        assertEquals(100, categories().split(",").length);
    }

    private static void clickFooter(ListView list) {
        int footer = list.getCount() - 1;
        // The footer view comes from the adapter rather than from the attached children, so the
        // click also works when the footer lies beyond the attached rows, as with 101 rows.
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, list.getItemIdAtPosition(footer));
        idle();
    }

    /** Clicks a selection-mode item; the screen ignores items clicked within 500 ms (wall clock) of the last. */
    private static void clickActionItem(Main main, int id) throws InterruptedException {
        // Sleeping 600 ms of wall-clock time clears the 500 ms window in which the screen ignores
        // a further item.
        Thread.sleep(600);
        idle();
        View item = main.getWindow().getDecorView().findViewById(id);
        // The item must be shown, so a hidden action fails here instead of being clicked silently.
        assertTrue(item.isShown());
        item.performClick();
        idle();
    }

    private void pickInSpinner(Main main, int position) {
        View spinner = main.findViewById(R.id.main_spinner);
        // The popup opens from a tap on the spinner's parent view, and the latest popup shown is
        // the one used.
        AttachTest.tap((View) spinner.getParent());
        idle();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        ListView list = popup.getListView();
        // The row must be attached and lie wholly inside the popup's height before it is tapped.
        assertTrue("row " + position + " beyond the popup", position < list.getChildCount()
                && list.getChildAt(position).getBottom() <= list.getHeight());
        AttachTest.tap(list.getChildAt(position));
        idle();
    }

    String categories() {
        List<String> rows = new ArrayList<>();
        // Rows are read in ascending orderBy as "name:order", e.g. "[Work:0, Travel:1]".
        Cursor c = mResolver.query(CATEGORY_URI, new String[] {"_display_name", "orderBy"}, null, null, "orderBy ASC");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + ":" + c.getInt(1));
        }
        c.close();
        return rows.toString();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        MemoListTest.collectTexts(view, texts);
        // Empty strings are dropped, so views without text don't appear in the comparisons.
        texts.removeIf(String::isEmpty);
        return texts;
    }

    /**
     * Set by startMain; it stays null for tests that never start Main, and finishMain then does
     * nothing.
     */
    private ActivityController<Main> mController;

    /** Ends Main as Android would, so that its loaders stop filling the category screen's shared list. */
    @After
    public void finishMain() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    Main startMain() {
        // setup() runs create, start and resume, and the idle lets the first loader results reach
        // the views.
        mController = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return mController.get();
    }

    static void idle() {
        // Advances the main looper's clock by 2 s, running every task due within that time,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Idles the main looper until the condition holds (at most 5 s). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep followed by an idle, about 5 s of wall-clock time;
        // the final assert fails if the condition still doesn't hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Idles the main looper until the loaders' background queries have shown what is expected (at most 5 s). */
    static void assertShows(String expected, View view) throws InterruptedException {
        // The same loop, but it compares the shown texts with the expected string and reports the
        // actual text on failure.
        for (int i = 0; i < 100 && !expected.equals(texts(view).toString()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, texts(view).toString());
    }

    static List<String> listTexts(Main main) {
        // The first ListView in Main's window is the memo list; only its attached rows are read,
        // and empty texts are kept.
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            MemoListTest.collectTexts(list.getChildAt(i), texts);
        }
        return texts;
    }

    String insertCategory(String name, int order) {
        // A fresh random UUID is stored and returned so that tests can point memos at this
        // category.
        String uuid = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("UUID", uuid);
        values.put("_display_name", name);
        values.put("orderBy", order);
        mResolver.insert(CATEGORY_URI, values);
        return uuid;
    }

    String insertMemo(String title, String categoryUUID, boolean favorite) {
        // MemoListTest.memoValues supplies the memo's UUID, which is returned, and the content
        // wraps the title in a paragraph.
        ContentValues values = MemoListTest.memoValues(title, "<p>" + title + "</p>");
        String uuid = values.getAsString("UUID");
        values.put("categoryUUID", categoryUUID);
        // isFavorite is stored as 1 or 0.
        values.put("isFavorite", favorite ? 1 : 0);
        mResolver.insert(MemoListTest.MEMO_URI, values);
        return uuid;
    }
}
