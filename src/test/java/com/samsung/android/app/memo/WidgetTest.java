package com.samsung.android.app.memo;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.control.ui.widget.MemoWidgetProvider;
import com.samsung.android.app.memo.control.ui.widget.WidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen memo widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Tapping an empty widget opens the picker; the memo picked there is shown by the widget,
     * its title on the widget and its text in the widget's list.
     */
    @Test
    public void pickedMemoShowsOnWidget() {
        EditorTest.insertMemo("Widget memo", "<p>Call the plumber</p>");
        int id = widgets.createWidget(MemoWidgetProvider.class, R.layout.widget_paper);

        widgets.getViewFor(id).findViewById(R.id.widget_paper_layout).performClick();
        EditorTest.idle(0);
        deliverLastBroadcast();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals("com.samsung.android.app.memo.ExternalPicker", picker.getComponent().getClassName());

        Main main = Robolectric.buildActivity(ExternalPicker.class, picker).setup().get();
        EditorTest.idle(0);
        ListView list = MemoListTest.findFirst(main.getWindow().getDecorView(), ListView.class);
        int position = list.getFirstVisiblePosition();
        list.performItemClick(list.getChildAt(0), position, list.getItemIdAtPosition(position));
        EditorTest.idle(0);
        deliverLastBroadcast();

        TextView title = widgets.getViewFor(id).findViewById(R.id.widget_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Widget memo", title.getText().toString());
        List<String> texts = listTexts(id, 1);
        assertTrue(texts.toString(), texts.contains("Call the plumber"));
    }

    /**
     * A widget bound to a memo opens that memo when tapped, shows its new title after an edit,
     * empties when the memo is deleted, and forgets its memo when the widget is removed.
     */
    @Test
    public void boundWidgetFollowsItsMemo() {
        long memo = EditorTest.insertMemo("Before", "<p>text</p>");
        String uuid = EditorTest.memo(memo, "UUID")[0];
        int id = widgets.createWidget(MemoWidgetProvider.class, R.layout.widget_paper);
        ReceiverTest.deliver(app, new Intent("com.sec.android.widgetapp.MEMO_SAVE")
                .putExtra("memo_uuid", uuid).putExtra("appWidgetId", (long) id));

        widgets.getViewFor(id).findViewById(R.id.widget_paper_layout).performClick();
        deliverLastBroadcast();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MemoContentActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(android.content.ContentUris.withAppendedId(MemoListTest.MEMO_URI, memo),
                editor.getParcelableExtra("MemoContentActivity_uri"));
        assertTrue(editor.getBooleanExtra("from_widget", false));

        android.content.ContentValues title = new android.content.ContentValues();
        title.put("title", "After");
        app.getContentResolver().update(android.content.ContentUris.withAppendedId(MemoListTest.MEMO_URI, memo), title, null, null);
        ReceiverTest.deliver(app, new Intent("com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET").putExtra("memo_uuid", uuid));
        assertEquals("After", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());

        app.getContentResolver().delete(android.content.ContentUris.withAppendedId(MemoListTest.MEMO_URI, memo), null, null);
        ReceiverTest.deliver(app, new Intent("com.samsung.android.widget.memo.UPDATE_ALL_WIDGET"));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widget_title).getVisibility());
        assertTrue(listTexts(id, 0).isEmpty());

        ReceiverTest.deliver(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(!app.getSharedPreferences("widgetPref", 0).contains("widgetID" + id));
    }

    /**
     * "Pin to home screen" in the editor asks the launcher to place a memo widget; the widget the
     * launcher then adds shows that memo. The device is set up as the item needs: Samsung's launcher as
     * home app, standard (not easy) mode.
     */
    @Test
    public void pinnedMemoShowsOnNewWidget() {
        android.content.ComponentName launcher =
                new android.content.ComponentName("com.sec.android.app.launcher", "com.sec.android.app.launcher.Home");
        android.content.IntentFilter home = new android.content.IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        android.provider.Settings.System.putInt(app.getContentResolver(), "easy_mode_switch", 1); // standard mode

        long memo = EditorTest.insertMemo("Pinned memo", "<p>On the home screen</p>");
        EditorTest.select(EditorTest.open(EditorTest.editorIntent(memo, false)).get(), R.id.mitem_pin);
        // the pin's AsyncTask posts its work from a background thread
        EditorTest.idleUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent bind = sent.get(sent.size() - 1);
        assertEquals("com.sec.android.launcher.action.BIND_WIDGET", bind.getAction());
        assertEquals(app.getPackageName() + "/" + MemoWidgetProvider.class.getName(), bind.getStringExtra("componentName"));

        int id = widgets.createWidget(MemoWidgetProvider.class, R.layout.widget_paper);
        assertEquals("Pinned memo", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());
        assertEquals(0, app.getSharedPreferences("widgetPref", 0).getInt("pinCount", -1));
    }

    /** Hands the broadcast last sent to the manifest receiver that the system would deliver it to. */
    private void deliverLastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        ReceiverTest.deliver(app, sent.get(sent.size() - 1));
    }

    /** The texts of the widget list's items (0 or 1), as WidgetService builds them for the widget. */
    private List<String> listTexts(int widgetId, int items) {
        WidgetService service = Robolectric.setupService(WidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(items, factory.getCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items; i++) {
            MemoListTest.collectTexts(factory.getViewAt(i).apply(app, new FrameLayout(app)), texts);
        }
        return texts;
    }
}
