/*
 * Tests, under Robolectric, the search suggestions that the memo provider and its extra provider
 * give for memos put in through the content resolver. Each test stores memos with insertMemo at
 * fixed times, so the newest-first order is known in advance. It then reads the suggestion cursor
 * and compares its first text column as one list string built by titles. The first test goes
 * through the platform SearchManager with Main's searchable metadata. The others query the regex
 * URI directly, with the search words in the single selection argument.
 */
package com.samsung.android.app.memo;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** Suggestions that another app (system or global search) reads from MemoProvider. */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionTest {

    static final Uri SUGGEST_URI = Uri.parse("content://com.samsung.android.memo/search_suggest_query");

    static final Uri REGEX_URI = Uri.parse("content://com.samsung.android.memo/search_suggest_regex_query");

    /**
     * Same regex path on the extra authority; the loop in regexQueryNeedsEveryWord expects it to
     * return exactly what REGEX_URI returns.
     */
    static final Uri EXTRA_REGEX_URI = Uri.parse("content://com.samsung.android.memo.extra/search_suggest_regex_query");

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The system search reads Main's searchable configuration and asks MemoProvider for the
     * typed text; the matching memo comes back with title, text, thumbnail and the memo to open.
     */
    @Test
    public void systemSearchGetsMatchingMemos() throws Exception {
        // Only this memo's text holds "milk", so it is the single row expected below, and its UUID
        // forms the expected icon URI.
        String uuid = insertMemo("Shopping", "<p>Milk and bread</p>", 1000L, "");
        insertMemo("Trip", "<p>Tickets</p>", 2000L, "");
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo main = context.getPackageManager().getActivityInfo(
                new ComponentName(context, Main.class), PackageManager.GET_META_DATA);
        // Parses the searchable configuration from Main's meta-data; the suggest intent action
        // must be VIEW so that picking a suggestion opens the memo.
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(context, main, 0);
        assertEquals(Intent.ACTION_VIEW, searchable.getSuggestIntentAction());

        // The search service builds the provider query from the searchable's authority and passes
        // the typed text "milk".
        Cursor c = ((SearchManager) context.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "milk");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Shopping", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The second text is the content with its <p> tags stripped.
        assertEquals("Milk and bread", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2_URL)));
        assertEquals("content://com.samsung.android.memo/" + uuid,
                c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
        assertEquals("content://com.samsung.android.memo/memo/" + c.getLong(c.getColumnIndex("_id")),
                searchable.getSuggestIntentData() + "/"
                        + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        c.close();
    }

    /**
     * The regex query (MemoQueryParser) needs every word, in title, text or category name;
     * a list without words, or no query at all, gives every memo, newest first. MemoExtraProvider
     * answers the same.
     */
    @Test
    public void regexQueryNeedsEveryWord() {
        // A random UUID links this category row to the third memo through its categoryUUID.
        String category = UUID.randomUUID().toString();
        ContentValues cv = new ContentValues();
        cv.put("UUID", category);
        cv.put("_display_name", "Groceries");
        mResolver.insert(Uri.parse("content://com.samsung.android.memo/category"), cv);
        // Times 1000, 2000 and 3000 fix the newest-first order: Eggs, then Milk "only", then Milk
        // "eggs too".
        insertMemo("Milk", "<p>eggs too</p>", 1000L, "");
        insertMemo("Milk", "<p>only</p>", 2000L, "");
        insertMemo("Eggs", "<p>Free range</p>", 3000L, category);

        for (Uri uri : new Uri[] {REGEX_URI, EXTRA_REGEX_URI}) {
            // The words are read from the single selection argument. Only the 1000 memo has both
            // words (title Milk, text "eggs too"); the Eggs memo lacks "milk".
            assertEquals("[Milk]", titles(mResolver.query(uri, null, " ?", new String[] {"[milk, eggs]"}, null)));
            // Words joined by "&" in mixed case give the same result as the bracketed list.
            assertEquals("[Milk]", titles(mResolver.query(uri, null, " ?", new String[] {"Milk & EGGS"}, null)));
            // "eggs" matches the Eggs title and the 1000 memo's text; newest first puts Eggs
            // before Milk.
            assertEquals("[Eggs, Milk]", titles(mResolver.query(uri, null, " ?", new String[] {"eggs"}, null)));
            // "groceries" is found only through the category name, which only the Eggs memo has.
            assertEquals("[Eggs]", titles(mResolver.query(uri, null, " ?", new String[] {"groceries+eggs"}, null)));
            // A quoted phrase is matched as one word, here in the 1000 memo's text.
            assertEquals("[Milk]", titles(mResolver.query(uri, null, " ?", new String[] {"\"eggs too\""}, null)));
            // No memo holds "tea", so the list string is empty brackets.
            assertEquals("[]", titles(mResolver.query(uri, null, " ?", new String[] {"[milk, tea]"}, null)));
            assertEquals("[Eggs, Milk, Milk]", titles(mResolver.query(uri, null, " ?", new String[] {"[]"}, null)));
            assertEquals("[Eggs, Milk, Milk]", titles(mResolver.query(uri, null, null, null, null)));
        }
    }

    /** Stime/etime keep the memos changed in that window, limit cuts the list, deleted memos stay out. */
    @Test
    public void regexQueryTimeWindowLimitAndDeleted() {
        // With the window 1500 to 3000 below, the 1000 memo falls outside, and the 3000 memo shows
        // that etime is included.
        insertMemo("Note one", "<p>a</p>", 1000L, "");
        insertMemo("Note two", "<p>b</p>", 2000L, "");
        insertMemo("Note three", "<p>c</p>", 3000L, "");
        // 2500 lies inside the window, so its absence from every result shows that deleted memos
        // are left out.
        String deleted = insertMemo("Note four", "<p>d</p>", 2500L, "");
        ContentValues cv = new ContentValues();
        cv.put("isDeleted", 1);
        mResolver.update(Uri.parse("content://com.samsung.android.memo/memo"), cv, "UUID IS ?", new String[] {deleted});

        Uri window = REGEX_URI.buildUpon().appendQueryParameter("stime", "1500")
                .appendQueryParameter("etime", "3000").build();
        // "note" matches all four titles; the window and the deleted flag leave two.
        assertEquals("[Note three, Note two]", titles(mResolver.query(window, null, " ?", new String[] {"note"}, null)));
        assertEquals("[Note three, Note two]", titles(mResolver.query(window, null, " ?", new String[] {"[]"}, null)));
        Uri limited = window.buildUpon().appendQueryParameter("limit", "1").build();
        // A limit of 1 keeps only the newest of the two memos in the window.
        assertEquals("[Note three]", titles(mResolver.query(limited, null, " ?", new String[] {"[note]"}, null)));
        Uri limitedAll = REGEX_URI.buildUpon().appendQueryParameter("limit", "2").build();
        // With no window, the two newest memos that are not deleted are 3000 and 2000; the deleted
        // 2500 memo is skipped.
        assertEquals("[Note three, Note two]", titles(mResolver.query(limitedAll, null, null, null, null)));
    }

    private String insertMemo(String title, String content, long modified, String categoryUUID) {
        // memoValues gives the title, the content and a fresh UUID; created and modified times are
        // both set to the given time.
        ContentValues values = MemoListTest.memoValues(title, content);
        String uuid = values.getAsString("UUID");
        values.put("createdAt", modified);
        values.put("lastModifiedAt", modified);
        values.put("categoryUUID", categoryUUID);
        mResolver.insert(MemoListTest.MEMO_URI, values);
        return uuid;
    }

    /**
     * Reads suggest_text_1 in cursor order and closes the cursor. The result is List.toString,
     * e.g. "[Eggs, Milk]", or "[]" when there are no rows.
     */
    private static String titles(Cursor c) {
        List<String> titles = new ArrayList<>();
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("suggest_text_1")));
        }
        c.close();
        return titles.toString();
    }
}
