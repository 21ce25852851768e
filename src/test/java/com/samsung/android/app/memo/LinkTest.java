package com.samsung.android.app.memo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Browser;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.view.editor.MemoLinkify;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.webview.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Links found in a memo shown in view mode (web, phone, e-mail, date), the actions a tap
 * on them starts, and the web page panel. Native graphics, so that the editor's layout and the
 * link hit test measure text alike.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTest {

    private static final String PAGE = "http://localhost:8080/page.html";

    /** A tap on a web link opens the page in the memo's WebFragment; its close button returns to the memo. */
    @Test
    @Config(shadows = SizedWebView.class)
    public void tapOnWebLinkOpensPageInWebFragmentAndCloseReturnsToMemo() {
        installApp("org.example.browser", Intent.ACTION_VIEW, "http");
        MemoContentActivity activity = openMemo("<p>See " + PAGE + " today</p>");
        RichEditor editor = editor(activity);

        tap(editor, "localhost");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Fragment fragment = activity.getFragmentManager().findFragmentByTag("$web");
        assertTrue(String.valueOf(fragment), fragment instanceof WebFragment);
        assertTrue(fragment.isVisible());
        WebView webView = MemoListTest.findFirst(fragment.getView(), WebView.class);
        assertNotNull(webView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.webview_container));

        fragment.getView().findViewById(R.id.ic_close_x).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertNull(activity.getFragmentManager().findFragmentByTag("$web"));
        assertNull(activity.findViewById(R.id.webview_container));
        assertTrue(editor.isShown());
        assertTrue(editor.getText().toString().contains(PAGE));
    }

    /** A tap on a phone number dials it through the contacts app. */
    @Test
    public void tapOnPhoneNumberDialsIt() {
        installApp("com.android.contacts", Intent.ACTION_DIAL, "tel");
        MemoContentActivity activity = openMemo("<p>Call 555-123-4567 now</p>");

        tap(editor(activity), "123");

        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234567"), dial.getData());
    }

    /** A tap on a date adds a calendar event that begins at that date and time. */
    @Test
    public void tapOnDateAddsCalendarEvent() throws Exception {
        installApp("com.android.calendar", Intent.ACTION_EDIT, null);
        MemoContentActivity activity = openMemo("<p>Dentist 2014/12/25 10:30 sharp</p>");

        tap(editor(activity), "12/25");

        Intent event = shadowOf(activity).getNextStartedActivity();
        assertNotNull(event);
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2014/12/25 10:30").getTime(),
                event.getLongExtra("beginTime", 0));
        assertFalse(event.getBooleanExtra("allDay", true));
    }

    /** The link action chooser lists what a web link offers; Open URL starts the browser, Copy copies the text. */
    @Test
    public void linkActionChooserOpensUrlInBrowserAndCopiesText() {
        installApp("org.example.browser", Intent.ACTION_VIEW, "http");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        MemoContentActivity activity = openMemo("<p>" + PAGE + "</p>");

        AlertDialog dialog = showPageChooser(activity);
        assertNotNull(dialog);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        assertEquals("[Open URL, Copy]", items.toString());

        shadowOf(dialog).clickOnItem(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(PAGE), open.getData());
        assertEquals(activity.getPackageName(), open.getStringExtra(Browser.EXTRA_APPLICATION_ID));

        shadowOf(showPageChooser(activity)).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("the page", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    /** With only Chrome installed, the offered Add to bookmark entry says the app is missing rather than doing nothing. */
    @Test
    public void bookmarkEntryWithOnlyChromeShowsAppNotFound() {
        installApp("com.android.chrome", Intent.ACTION_VIEW, "http");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        MemoContentActivity activity = openMemo("<p>" + PAGE + "</p>");

        AlertDialog dialog = showPageChooser(activity);
        assertEquals(activity.getString(R.string.add_to_bookmark),
                String.valueOf(dialog.getListView().getAdapter().getItem(1)));

        shadowOf(dialog).clickOnItem(1);
        assertEquals(activity.getString(R.string.ss_application_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the link action chooser for PAGE, as a tap on the link does, and returns its dialog. */
    private static AlertDialog showPageChooser(MemoContentActivity activity) {
        Utils.showLinksContextMenu(activity, PAGE, "the page", false, null);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** View mode marks web, e-mail and phone links; a tap finding no app to act shows a toast and opens nothing. */
    @Test
    public void linksAreFoundAndTapsWithoutAnAppOnlyToast() {
        MemoContentActivity activity = openMemo(
                "<p>Mail ann@example.com, call 555-123-4567, see " + PAGE + "</p>");
        RichEditor editor = editor(activity);
        List<String> urls = new ArrayList<>();
        for (URLSpan span : editor.getText().getSpans(0, editor.length(), URLSpan.class)) {
            urls.add(span.getURL());
        }
        assertTrue(urls.toString(), urls.contains("mailto:ann@example.com"));
        assertTrue(urls.toString(), urls.contains("tel:5551234567"));
        assertTrue(urls.toString(), urls.contains(PAGE));

        tap(editor, "123");
        assertEquals(activity.getString(R.string.ss_application_not_found), ShadowToast.getTextOfLatestToast());
        tap(editor, "localhost");
        assertEquals(activity.getString(R.string.unable_to_perform_this_action), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getFragmentManager().findFragmentByTag("$web"));
    }

    /** The date and time rules of MemoLinkify: one link per expression, relative words from the memo's time, all-day dates. */
    @Test
    public void dateLinksFollowTheMemoTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        long modified = format.parse("2014/12/25 09:00").getTime();
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("[time:2014/12/25 10:00]", timeLinks("Meet 2014/12/25 10:00 here", context, modified));
        assertEquals("[time:2014/12/26 10:00am]", timeLinks("Tomorrow 10:00am", context, modified));
        assertEquals("[time:2014/12/25 8pm, time:2014/12/26 00:00]",
                timeLinks("Tonight or Tomorrow", context, modified));
        assertEquals("[time:2014/1/25 00:00]", timeLinks("Since 25th January 2014.", context, modified));
        assertEquals("[]", timeLinks("Version 1.2 of 99/99/2014", context, modified));
        assertFalse(MemoLinkify.addLinks(new SpannableString("2014/12/25"), 0, context, modified));

        assertEquals(format.parse("2014/12/25 15:05"), MemoLinkify.toDate("12/25/2014 3:5pm"));
        assertEquals(format.parse("2014/12/26 20:00"), MemoLinkify.toDate("2014/12/26 8pm"));
        assertTrue(Utils.isAllday("2014/12/25", "2014/12/25 00:00"));
        assertFalse(Utils.isAllday("2014/12/25 00:00", "2014/12/25 00:00"));
    }

    /** A weekday joined to its time by a comma links that time on the next such day. */
    @Test
    public void weekdayJoinedToTimeByCommaIsLinked() throws Exception {
        long modified = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2014/12/25 09:00").getTime();
        assertEquals("[time:2014/12/26 8pm]",
                timeLinks("Call Friday,8pm", RuntimeEnvironment.getApplication(), modified));
    }

    /**
     * Robolectric's WebView has no engine to take its bounds; the real one fills its place, so
     * that collapsing the page panel can take a snapshot of it.
     */
    @Implements(WebView.class)
    public static class SizedWebView extends ShadowWebView {
        @RealObject
        private WebView realWebView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFrame.class, realWebView).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private static String timeLinks(String text, Context context, long modified) {
        SpannableString s = new SpannableString(text);
        MemoLinkify.addLinks(s, MemoLinkify.DATE_TIME, context, modified);
        List<String> times = new ArrayList<>();
        for (MemoLinkify.InternalURLSpan span : s.getSpans(0, s.length(), MemoLinkify.InternalURLSpan.class)) {
            times.add(span.getTime());
        }
        return times.toString();
    }

    /** Inserts a memo through the provider and opens it in view mode, as the list does. */
    static MemoContentActivity openMemo(String html) {
        Uri uri = MemoListTest.insertMemo("Links", html);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoContentActivity.class);
        intent.putExtra(MemoContentActivity.KEY_URI, uri);
        MemoContentActivity activity = Robolectric.buildActivity(MemoContentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static RichEditor editor(MemoContentActivity activity) {
        LinearLayout body = (LinearLayout) activity.findViewById(R.id.memo_content_body);
        return ((TodoListItem) body.getChildAt(0)).getEditText();
    }

    /** Taps the editor's text a character into the first place where the word stands. */
    static void tap(RichEditor editor, String word) {
        // A second tap at once would be a double tap, which selects text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int offset = editor.getText().toString().indexOf(word) + 1;
        Layout layout = editor.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + editor.getTotalPaddingLeft() - editor.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
                + editor.getTotalPaddingTop() - editor.getScrollY();
        long t = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Installs an enabled app with one activity that handles the action (for the scheme, if any). */
    static void installApp(String pkg, String action, String scheme) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(pm).installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }
}

