/*
 * Draws home-screen memo widgets and keeps, in the "widgetPref" shared preferences, which memo
 * UUID each widget id shows. onReceive stores the context in mContext, handles the custom
 * broadcasts, then hands off to the platform dispatcher, which calls onUpdate,
 * onAppWidgetOptionsChanged and onDeleted. The helpers read preferences through mContext, so they
 * depend on onReceive having run first. onUpdate builds one RemoteViews per widget: it binds the
 * list adapter service and the click intents, takes memos from a pending pin queue, and calls
 * checkForVoiceMemo to fill the title, voice icon and change button. Clicks return as broadcasts
 * that open the editor or the memo picker, and the picker's choice returns through the save
 * broadcast.
 */
package com.samsung.android.app.memo.control.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.util.Arrays;

public class MemoWidgetProvider extends AppWidgetProvider {
    /**
     * Action of the click intent that onUpdate attaches to the paper, cover and list items;
     * onReceive sends it to createMemoIntent.
     */
    public static final String ACTION_WIDGET_CLICKED = "com.samsung.android.widget.APPWIDGET_CLICKED";

    /**
     * Redraws every widget of this provider and tells their list adapters to reload; TIME_SET is
     * handled the same way.
     */
    public static final String ACTION_UPDATE_ALL_WIDGET = "com.samsung.android.widget.memo.UPDATE_ALL_WIDGET";

    /**
     * Expects a "memo_uuid" extra and redraws only the widgets whose stored UUID equals it.
     */
    public static final String ACTION_UPDATE_SELECTED = "com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET";

    /**
     * Expects "memo_uuid" and the widget id as a long extra; an id stored as an int reads back as
     * the -1 default through getLongExtra.
     */
    public static final String ACTION_MEMO_SAVE = "com.sec.android.widgetapp.MEMO_SAVE";

    public static final String ACTION_MEMO_DELETE = "com.sec.android.widgetapp.MEMO_DELETE";

    public static final String ACTION_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";

    /**
     * Rebuilds all widgets but, unlike the update-all action, does not ask the list adapters to
     * reload.
     */
    public static final String ORIENTATION_CHANGE = "com.samsung.android.widget.ORIENTATION_CHANGE";

    public static final String TIME_SET_CHANGE = "android.intent.action.TIME_SET";

    /**
     * Sent by the change button; onReceive opens the memo picker for the widget id in the extras.
     */
    public static final String ACTION_MEMO_CHANGE_CLICKED = "com.samsung.android.widget.memo.CHANGE_MEMO_WIDGET";

    public static final String EXTRA_ITEM = "com.samsung.android.widget.EXTRA_ITEM";

    private static final String TAG = "MemoWidgetProvider";

    public static  final String EXTRA_KEY_WIDGET_PICK_MEMO = "widget_action_pick";

    public static final String EXTRA_KEY_FROM_WIDGET = "from_widget";

    /**
     * Same key as AppWidgetManager.EXTRA_APPWIDGET_ID, so the ids that onUpdate puts under the
     * platform key are read back through this constant.
     */
    public static final String EXTRA_KEY_FROM_WIDGET_ID = "appWidgetId";

    /**
     * Keys in this file: "widgetID"+id holds the UUID, the bare id holds a legacy int memo id, and
     * "isPin"+id, "pinCount", "pinIDs", "needPin", "cells"+id, "width"+id, "widgetHeight"+id and
     * "beforeOrientation" hold the rest.
     */
    public static final String WIDGET_PREFERENCES = "widgetPref";


    /**
     * Height thresholds compared with the widget's OPTION_APPWIDGET_MIN_HEIGHT; 100 is also the
     * bucket size used by getCellsNumber.
     */
    public static final int WIDGET_MIN_HEIGHT = 100;
    public static final int WIDGET_MIN_HEIGHT_FONBLET = 150;
    /**
     * Set in the onUpdate loop just before saveWidgetCells, which stores it under "width"+id.
     */
    private int widgetWidth;

    /**
     * Assigned at the top of onReceive; every preference and content-resolver helper reads through
     * it.
     */
    private Context mContext;

    /**
     * Static flags refreshed at the start of onUpdate; checkForVoiceMemo and
     * onAppWidgetOptionsChanged read the value from the most recent onUpdate.
     */
    private static boolean isShowButtonShapeEnabled;
    private static boolean isMobileKeyboardEnabled;

    /**
     * Only delegates; stored keys are removed in the ACTION_APPWIDGET_DELETED branch of onReceive,
     * which runs before super.onReceive calls this.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Id of the widget taking a memo from the pin queue in the current onUpdate iteration.
     */
    private int pinnedWidgetID = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive" + intent);
        // Must come first, because the branches below and the callbacks dispatched by
        // super.onReceive all use mContext.
        mContext = context;

        String action = intent.getAction();

        if (ACTION_MEMO_SAVE.equals(action)) {
            String mUUID = intent.getStringExtra("memo_uuid");
            long widgetId = intent.getLongExtra(EXTRA_KEY_FROM_WIDGET_ID, -1);
            // Key is built from the long, so widget 12 becomes "widgetID12", the same key that the
            // int-based lookups build.
            saveWidgetPreferences(String.valueOf(widgetId), mUUID);

            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Narrowing back to int; the -1 default gives an array holding -1.
            int[] updateWIds = new int[] { (int) widgetId };
            // Each layout variant has its own list view, so the notified id has to match the one
            // onUpdate binds.
            if (Utils.isMobileKeyboard(context)) {
                mgr.notifyAppWidgetViewDataChanged(updateWIds, R.id.listView_main_m);
            } else {
                mgr.notifyAppWidgetViewDataChanged(updateWIds, R.id.listView_main);
            }
            // Runs onUpdate for this single widget, so the title and change button pick up the
            // newly stored UUID.
            updateWidget(context, widgetId);

        } else if (ACTION_UPDATE_ALL_WIDGET.equals(action) || TIME_SET_CHANGE.equals(action)) {
            updateAllWidget(context);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MemoWidgetProvider.class);
            if (Utils.isMobileKeyboard(context)) {
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.listView_main_m);
            } else {
                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.listView_main);
            }

        } else if (ACTION_UPDATE_SELECTED.equals(action)) {
            String mUUID = intent.getStringExtra("memo_uuid");
            // May be empty when no widget shows this memo; the notify and onUpdate calls then do
            // nothing per widget.
            int[] updateWIds = updateSelectedWidgets(context, mUUID);

            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            if (Utils.isMobileKeyboard(context)) {
                mgr.notifyAppWidgetViewDataChanged(updateWIds, R.id.listView_main_m);
            } else {
                mgr.notifyAppWidgetViewDataChanged(updateWIds, R.id.listView_main);
            }
            onUpdate(context, mgr, updateWIds);

        } else if (ACTION_MEMO_CHANGE_CLICKED.equals(action)) {
            // Read as an int here, while the save branch reads the same key as a long.
            int widgetId = intent.getIntExtra(EXTRA_KEY_FROM_WIDGET_ID, -1);
            changeMemoContent(context, widgetId);

        } else if (ACTION_WIDGET_CLICKED.equals(action)) {
            createMemoIntent(context, intent);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // The widget id is widened to long; the default INVALID_APPWIDGET_ID is used when the
            // extra is absent.
            final long widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            removeWidgetCells(widgetId);

        } else if (ORIENTATION_CHANGE.equals(action)) {
            updateAllWidget(context);
        }

        // The platform dispatcher turns standard widget broadcasts into onUpdate,
        // onAppWidgetOptionsChanged and onDeleted calls.
        super.onReceive(context, intent);
    }

    /**
     * Returns the stored UUID or the string "None". If only a legacy entry exists, for example "7"
     * mapped to memo 42, it looks up memo 42's UUID, stores it under "widgetID7" and returns it. A
     * legacy id with no matching row yields an empty string, which is stored and returned in place
     * of "None".
     */
    private String getMemoUUIDFromPreferences(long widgetID) {
        SharedPreferences widgetPref = mContext.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        String mUUID = widgetPref.getString("widgetID" + String.valueOf(widgetID), "None");
        if (mUUID.equals("None")) {
            int memoID = widgetPref.getInt(String.valueOf(widgetID), -1);
            if (memoID != -1) {
                mUUID = getUUID(memoID);
                SharedPreferences.Editor editor = widgetPref.edit();
                editor.putString("widgetID" + String.valueOf(widgetID), mUUID);
                // commit writes synchronously, so later reads in the same broadcast see the
                // migrated key.
                editor.commit();
            }
        }
        return mUUID;
    }

    /**
     * Overwrites any previous UUID for the widget; a null UUID makes putString act as a removal,
     * so later reads return "None".
     */
    private void saveWidgetPreferences(String key, String mUUID) {
        SharedPreferences widgetPref = mContext.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetPref.edit();
        editor.putString("widgetID" + key, mUUID);
        editor.commit();
    }

    /**
     * The widget id comes from the fill-in or click extras; a negative id, including the -1
     * default, does nothing. With no memo assigned, the picker opens. With a memo assigned, its
     * row id is looked up by UUID and the editor opens; if the row is gone, the picker opens
     * instead.
     */
    private void createMemoIntent(Context context, Intent intent) {
        MemoApp.setIsSaveOnDetach(true);
        long widgetId = intent.getIntExtra(EXTRA_KEY_FROM_WIDGET_ID, -1);
        if (widgetId >= 0) {
            String mUUID = getMemoUUIDFromPreferences(widgetId);
            if (mUUID.equals("None")) {
                // Passing "None" collects every widget that has no memo assigned, this one
                // included, so all of them are redrawn.
                int[] updateWIds = updateSelectedWidgets(context, mUUID);
                changeMemoContent(context, widgetId);

                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                if (Utils.isMobileKeyboard(context)) {
                    mgr.notifyAppWidgetViewDataChanged(updateWIds, R.id.listView_main_m);
                } else {
                    mgr.notifyAppWidgetViewDataChanged(updateWIds, R.id.listView_main);
                }
                onUpdate(context, mgr, updateWIds);

            } else {
                // Maps the stored UUID back to the row _id, because the editor is opened with a
                // content URI.
                Cursor mCursor = mContext.getContentResolver().query(MemoContract.BASE_URI_MEMO, new String[]{"_id"},
                        "UUID=?", new String[]{mUUID}, null);
                if (mCursor != null) {
                    if (mCursor.moveToFirst()) {
                        long memoid = mCursor.getLong(0);
                        Uri memoUri = ContentUris.withAppendedId(MemoContract.BASE_URI_MEMO, memoid);
                        Intent memoIntent = new Intent().setClass(context, MemoContentActivity.class);
                        memoIntent.putExtra(EXTRA_KEY_FROM_WIDGET, true);
                        memoIntent.putExtra(EXTRA_KEY_FROM_WIDGET_ID, widgetId);
                        memoIntent.putExtra("MemoContentActivity_uri", memoUri);
                        memoIntent.putExtra("MemoContentFragmentisFromDragListener", false);
                        // NEW_TASK is required to start an activity from a receiver context;
                        // CLEAR_TASK also clears whatever that task already held.
                        memoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(memoIntent);
                    } else {
                        // The UUID no longer matches any memo, so the user picks a new one.
                        changeMemoContent(context, widgetId);
                    }
                    mCursor.close();
                }
            }
        }
    }

    /**
     * For each id, builds the paper layout, applies any pending pin, binds the adapter and click
     * intents, fills the title through checkForVoiceMemo, records the cell count and pushes the
     * views. needPin is cleared only after the loop.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.d(TAG, "onUpdate");
        int minHeight = 0;
        SharedPreferences widgetPref = mContext.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        isShowButtonShapeEnabled = Utils.isShowBtnBg();

        isMobileKeyboardEnabled = Utils.isMobileKeyboard(context);

        // needPin and pinCount are read once; pinCount is then decremented locally as widgets take
        // queued memos.
        boolean needToAddPin = widgetPref.getBoolean("needPin", false);
        int pinCount = widgetPref.getInt("pinCount", 0);

        for (int i = 0; i < appWidgetIds.length; i++) {
            minHeight = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);


            // One layout holds both variants; the keyboard flag decides which half is visible and
            // which list id is used below.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_paper);
            if (isMobileKeyboardEnabled) {
                rv.setViewVisibility(R.id.widget_paper_mobile_keyboard_layout, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_paper_normal_layout, View.GONE);
                // The loading view is hidden again just before updateAppWidget, so the pushed
                // views never show it.
                rv.setViewVisibility(R.id.widget_loading_view_m, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.widget_paper_mobile_keyboard_layout, View.GONE);
                rv.setViewVisibility(R.id.widget_paper_normal_layout, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_loading_view, View.VISIBLE);
            }


            // Defaults to true, so a widget with no "isPin" entry counts as waiting for a pinned
            // memo while pinCount is above zero.
            boolean isPinWidget = widgetPref.getBoolean("isPin" + appWidgetIds[i], true);


            // Committed once per widget, so the next iteration reads the shortened "pinIDs" queue.
            final SharedPreferences.Editor editor = widgetPref.edit();

            if (pinCount > 0) {
                if (isPinWidget) {
                    pinnedWidgetID = appWidgetIds[i];
                    // Take the next pending memo id from the comma-separated pin queue
                    String pinIDs = widgetPref.getString("pinIDs", "");
                    long pinId;
                    // Example: "3,8" gives pinId 3 and leaves "8"; the next pin finds no comma and
                    // takes 8, leaving "". A leading comma, as in ",5,9", is dropped first. The
                    // queue must hold a number whenever pinCount is positive, otherwise parseLong
                    // throws.
                    if (pinIDs.contains(",")) {
                        if (pinIDs.indexOf(",") == 0) {
                            pinIDs = pinIDs.substring(1, pinIDs.length());
                        }
                        int commaIndex = pinIDs.indexOf(",");
                        pinId = Long.parseLong(pinIDs.substring(0, commaIndex));
                        String tempId = pinIDs.substring(commaIndex + 1, pinIDs.length());
                        editor.putString("pinIDs", tempId);
                    } else {
                        pinId = Long.parseLong(pinIDs);
                        editor.putString("pinIDs", "");

                    }
                    // Fills the title directly from the pinned row id, because no UUID is stored
                    // for this widget yet.
                    checkForVoiceMemo(rv, pinnedWidgetID, pinId);
                    editor.putBoolean("isPin" + pinnedWidgetID, false);
                    // Stores the UUID so later redraws resolve this widget through the normal UUID
                    // lookup.
                    editor.putString("widgetID" + String.valueOf(pinnedWidgetID), getUUID((int) pinId));
                    pinCount--;
                    editor.putInt("pinCount", pinCount);
                }
            } else {
                // With no pins pending, every widget drawn is marked as not pinned.
                editor.putBoolean("isPin" + appWidgetIds[i], false);
            }
            editor.commit();
            // Intent bound to the list adapter service for this widget.
            Intent intent = new Intent();

            intent.setClassName(context, "com.samsung.android.app.memo.control.ui.widget.WidgetService");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Extras are ignored when intents are compared, so putting the intent's own URI into
            // its data keeps the adapter intents of different widgets distinct.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            Intent clickIntent = new Intent(context, MemoWidgetProvider.class);
            clickIntent.setAction(ACTION_WIDGET_CLICKED);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // The widget id as request code gives each widget its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the extras.
            PendingIntent pi = PendingIntent.getBroadcast(context, appWidgetIds[i], clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent mIntentChange = new Intent(ACTION_MEMO_CHANGE_CLICKED);

            mIntentChange.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Request code is id*100, for example 300 for widget 3; the different action already
            // keeps it apart from the click intent.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetIds[i] * 100, mIntentChange, PendingIntent.FLAG_UPDATE_CURRENT);

            // Same request code and intent as pi, so it resolves to the same PendingIntent; it
            // serves as the list item template.
            PendingIntent pendingintent = PendingIntent.getBroadcast(context, appWidgetIds[i], clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (isMobileKeyboardEnabled) {
                rv.setRemoteAdapter(R.id.listView_main_m, intent);

                if (Features.isTablet()) {
                    rv.setEmptyView(R.id.listView_main_m, R.id.empty_list_view_tablet_m);
                } else {
                    rv.setEmptyView(R.id.listView_main_m, R.id.empty_list_view_m);
                }
                if (!Features.isTablet()) {
                    // Landscape on this configuration uses the higher threshold of 150. A
                    // minHeight of 120 therefore gets widget_no_memos_m_text_size here, but the
                    // min size in the other branch, because 120 is at least 100.
                    if (Features.isFHD_double() && (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        // minHeight is read from this widget's options at the start of the loop.
                        if (minHeight < WIDGET_MIN_HEIGHT_FONBLET) {
                            rv.setTextViewTextSize(R.id.widget_no_memo_text_m, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_no_memos_m_text_size));
                        } else {
                            rv.setTextViewTextSize(R.id.widget_no_memo_text_m, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_no_memos_min_m_text_size));
                        }
                    } else {
                        if (minHeight < WIDGET_MIN_HEIGHT) {
                            rv.setTextViewTextSize(R.id.widget_no_memo_text_m, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_no_memos_m_text_size));
                        } else {
                            rv.setTextViewTextSize(R.id.widget_no_memo_text_m, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_no_memos_min_m_text_size));
                        }

                    }
                }
                rv.setOnClickPendingIntent(R.id.widget_list_button_m, pIntent);
                // Fill-in intents from list items are merged into this template, so an item tap
                // arrives as ACTION_WIDGET_CLICKED.
                rv.setPendingIntentTemplate(R.id.listView_main_m, pendingintent);
            } else {
                rv.setRemoteAdapter(R.id.listView_main, intent);
                if (Features.isTablet()) {
                    // On tablets the empty view invites a tap when no memo is assigned and shows a
                    // blank when one is.
                    String uuid = widgetPref.getString("widgetID" + appWidgetIds[i], "None");
                    if (uuid.equals("None")) {
                        rv.setTextViewText(R.id.empty_list_view_tablet, context.getResources().getString(R.string.tap_here_to_add_a_memo));
                    } else {
                        rv.setTextViewText(R.id.empty_list_view_tablet, " ");

                    }
                    rv.setEmptyView(R.id.listView_main, R.id.empty_list_view_tablet);
                } else {
                    rv.setEmptyView(R.id.listView_main, R.id.empty_list_view);
                }

                if (!Features.isTablet()) {
                    if (Features.isFHD_double() && (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        if (minHeight < WIDGET_MIN_HEIGHT_FONBLET) {
                            rv.setTextViewTextSize(R.id.widget_no_memo_text, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_no_memos_text_size));
                        } else {
                            rv.setTextViewTextSize(R.id.widget_no_memo_text, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_no_memos_min_text_size));
                        }
                    } else {
                        if (minHeight < WIDGET_MIN_HEIGHT) {
                            rv.setTextViewTextSize(R.id.widget_no_memo_text, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_no_memos_text_size));
                        } else {
                            rv.setTextViewTextSize(R.id.widget_no_memo_text, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_no_memos_min_text_size));
                        }
                    }
                }
                // The paper and the list cover both carry the click intent, so a tap outside the
                // list items also opens the memo.
                rv.setOnClickPendingIntent(R.id.widget_paper_layout, pi);
                rv.setOnClickPendingIntent(R.id.listView_cover, pi);
                rv.setOnClickPendingIntent(R.id.widget_list_button, pIntent);
                rv.setPendingIntentTemplate(R.id.listView_main, pendingintent);
            }


            // The title is filled from the stored UUID unless this is a pin widget during a pin
            // pass. isPinWidget was read before this iteration's edits, so a widget pinned while
            // needPin was false is filled twice, the second time from the UUID committed above.
            if (!isPinWidget || !needToAddPin) {
                checkForVoiceMemo(rv, appWidgetIds[i], -1);
            }


            // The options are read again to get the width and max height, which saveWidgetCells
            // records.
            Bundle widgetBundle = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
            minHeight = widgetBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            widgetWidth = widgetBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // Maps the max height to a cell count from 1 to 6, or 0 when no bucket matches.
            int nWidgetLines = getCellsNumber(widgetBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));

            saveWidgetCells(appWidgetIds[i], nWidgetLines);
            if (isMobileKeyboardEnabled) {
                rv.setViewVisibility(R.id.widget_loading_view_m, View.GONE);
            } else {
                rv.setViewVisibility(R.id.widget_loading_view, View.GONE);
            }
            // Only this final push reaches the host; the edits above only build the RemoteViews.
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }

        // Cleared after all widgets, so every widget in this pass saw the same needPin value.
        final SharedPreferences.Editor editor = widgetPref.edit();
        editor.putBoolean("needPin", false);
        editor.commit();
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * With pinId -1 the memo is found through the widget's stored UUID, migrating a legacy int
     * entry on the way; otherwise it is found by row id. The change button is shown when a UUID is
     * stored or a pin id is given. A returned row sets the title, RTL variant and voice icon; no
     * row or a null cursor hides the title group.
     */
    private void checkForVoiceMemo(RemoteViews rv, int mAppWidgetId, long pinId) {
        String mUUID = "";
        Cursor mCursor;
        if (pinId == -1) {
            SharedPreferences widgetPref = mContext.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
            mUUID = widgetPref.getString("widgetID" + String.valueOf(mAppWidgetId), "None");
            if (mUUID.equals("None")) {
                int memoID = widgetPref.getInt(String.valueOf(mAppWidgetId), -1);
                if (memoID != -1) {
                    mUUID = getUUID(memoID);
                    SharedPreferences.Editor editor = widgetPref.edit();
                    editor.putString("widgetID" + String.valueOf(mAppWidgetId), mUUID);
                    editor.commit();
                }
            }

            mCursor = mContext.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[]{"content", "title", "vrfileUUID"},
                    "UUID=?", new String[]{mUUID}, null);
        } else {
            mCursor = mContext.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[]{"content", "title", "vrfileUUID"},
                    "_id=" + pinId, null, null);
        }
        // A stored empty UUID also passes this test, since only "None" counts as unassigned.
        if (!mUUID.equals("None") || pinId != -1) {
            // Button label and accessibility suffix are joined without a separator.
            String buttonDescription = mContext.getResources().getString(R.string.change) + mContext.getResources().getString(R.string.button_tts);
            if (isMobileKeyboardEnabled) {
                rv.setContentDescription(R.id.widget_list_button_m, buttonDescription);
                rv.setViewVisibility(R.id.widget_list_button_m, View.VISIBLE);
                // The button shape starts hidden and is shown only when Utils.isShowBtnBg()
                // returns true.
                rv.setViewVisibility(R.id.widget_list_button_shape_m, View.GONE);
                if (Utils.isShowBtnBg()) {
                    rv.setViewVisibility(R.id.widget_list_button_shape_m, View.VISIBLE);
                }
            } else {
                rv.setContentDescription(R.id.widget_list_button, buttonDescription);
                rv.setViewVisibility(R.id.widget_list_button, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_list_button_shape, View.GONE);
                if (Utils.isShowBtnBg()) {
                    rv.setViewVisibility(R.id.widget_list_button_shape, View.VISIBLE);
                }
            }
        }
        if (mCursor != null) {
            if (isMobileKeyboardEnabled) {
                rv.setViewVisibility(R.id.widget_title_shadow_m, View.VISIBLE);

                if (mCursor.moveToFirst()) {
                    String mContent = mCursor.getString(0);
                    int titlepos = mCursor.getColumnIndex("title");
                    String mTitle = mCursor.getString(titlepos);

                    int voiceMemopos = mCursor.getColumnIndex("vrfileUUID");
                    String voiceMemo = mCursor.getString(voiceMemopos);

                    rv.setViewVisibility(R.id.widget_voice_icon_m, View.GONE);
                    // The voice icon is shown when vrfileUUID is a non-empty string.
                    if (!voiceMemo.equals("")) {
                        rv.setViewVisibility(R.id.widget_voice_icon_m, View.VISIBLE);
                    }

                    rv.setViewVisibility(R.id.widget_title_m, View.VISIBLE);
                    rv.setViewVisibility(R.id.widget_title_rtl_m, View.GONE);
                    // Only one of the two title views stays visible: the RTL one when
                    // Utils.isRTLlanguage() is true.
                    if (Utils.isRTLlanguage()) {
                        rv.setViewVisibility(R.id.widget_title_rtl_m, View.VISIBLE);
                        rv.setViewVisibility(R.id.widget_title_m, View.GONE);
                    }
                    rv.setViewVisibility(R.id.widget_title_shadow_m, View.VISIBLE);
                    // A title of only whitespace is shown as an empty string.
                    if (!mTitle.trim().equals("")) {
                        rv.setTextViewText(R.id.widget_title_m, mTitle);
                        rv.setTextViewText(R.id.widget_title_rtl_m, mTitle);
                    } else {
                        rv.setTextViewText(R.id.widget_title_m, "");
                        rv.setTextViewText(R.id.widget_title_rtl_m, "");
                    }
                    rv.setViewVisibility(R.id.listView_main_m, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.widget_title_m, View.GONE);
                    rv.setViewVisibility(R.id.widget_title_shadow_m, View.GONE);
                    rv.setViewVisibility(R.id.widget_list_button_m, View.GONE);
                    rv.setViewVisibility(R.id.widget_list_button_shape_m, View.GONE);
                    rv.setViewVisibility(R.id.widget_voice_icon_m, View.GONE);
                }
            } else {
                rv.setViewVisibility(R.id.widget_title_shadow, View.VISIBLE);

                if (mCursor.moveToFirst()) {
                    String mContent = mCursor.getString(0);
                    int titlepos = mCursor.getColumnIndex("title");
                    String mTitle = mCursor.getString(titlepos);

                    int voiceMemopos = mCursor.getColumnIndex("vrfileUUID");
                    String voiceMemo = mCursor.getString(voiceMemopos);

                    rv.setViewVisibility(R.id.widget_voice_icon, View.GONE);
                    if (!voiceMemo.equals("")) {
                        rv.setViewVisibility(R.id.widget_voice_icon, View.VISIBLE);
                    }

                    rv.setViewVisibility(R.id.widget_title, View.VISIBLE);
                    rv.setViewVisibility(R.id.widget_title_rtl, View.GONE);
                    if (Utils.isRTLlanguage()) {
                        rv.setViewVisibility(R.id.widget_title_rtl, View.VISIBLE);
                        rv.setViewVisibility(R.id.widget_title, View.GONE);
                    }
                    rv.setViewVisibility(R.id.widget_title_shadow, View.VISIBLE);
                    if (!mTitle.trim().equals("")) {
                        rv.setTextViewText(R.id.widget_title, mTitle);
                        rv.setTextViewText(R.id.widget_title_rtl, mTitle);
                    } else {
                        rv.setTextViewText(R.id.widget_title, "");
                        rv.setTextViewText(R.id.widget_title_rtl, "");
                    }

                    rv.setViewVisibility(R.id.listView_main, View.VISIBLE);
                } else {
                    // This placeholder text is set on the non-keyboard layout whether or not the
                    // device is a tablet.
                    rv.setTextViewText(R.id.empty_list_view_tablet, mContext.getResources().getString(R.string.tap_here_to_add_a_memo));
                    rv.setViewVisibility(R.id.widget_title, View.GONE);
                    rv.setViewVisibility(R.id.widget_title_rtl, View.GONE);
                    rv.setViewVisibility(R.id.widget_title_shadow, View.GONE);
                    rv.setViewVisibility(R.id.widget_list_button, View.GONE);
                    rv.setViewVisibility(R.id.widget_list_button_shape, View.GONE);
                    rv.setViewVisibility(R.id.widget_voice_icon, View.GONE);
                }
            }
            mCursor.close();
        } else {
            // A null cursor hides the same views as a query with no rows.
            if (isMobileKeyboardEnabled) {
                rv.setViewVisibility(R.id.widget_title_m, View.GONE);
                rv.setViewVisibility(R.id.widget_title_rtl_m, View.GONE);
                rv.setViewVisibility(R.id.widget_title_shadow_m, View.GONE);
                rv.setViewVisibility(R.id.widget_list_button_m, View.GONE);
                rv.setViewVisibility(R.id.widget_list_button_shape_m, View.GONE);
                rv.setViewVisibility(R.id.widget_voice_icon_m, View.GONE);
            } else {
                rv.setTextViewText(R.id.empty_list_view_tablet, mContext.getResources().getString(R.string.tap_here_to_add_a_memo));
                rv.setViewVisibility(R.id.widget_title, View.GONE);
                rv.setViewVisibility(R.id.widget_title_rtl, View.GONE);
                rv.setViewVisibility(R.id.widget_title_shadow, View.GONE);
                rv.setViewVisibility(R.id.widget_list_button, View.GONE);
                rv.setViewVisibility(R.id.widget_list_button_shape, View.GONE);
                rv.setViewVisibility(R.id.widget_voice_icon, View.GONE);
            }
        }
    }

    /**
     * Stores the new max height under "widgetHeight"+id. It rebuilds only when the orientation
     * matches the stored one, and asks the list to reload only when the height changes in its
     * tens. Example: 310 to 318 gives 31 both times, so there is no reload; 310 to 320 reloads. On
     * the first call the stored -1 divides to 0, so any height of 10 or more reloads.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle bundle) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] wIds = new int[] { appWidgetId };

        int minHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        int maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        Bundle widgetBundle = appWidgetManager.getAppWidgetOptions(appWidgetId);
        SharedPreferences widgetPref = mContext.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = widgetPref.edit();
        int beforeHeight = widgetPref.getInt("widgetHeight" + appWidgetId, -1);
        editor.putInt("widgetHeight" + appWidgetId, maxHeight);
        editor.commit();
        int orientation = context.getResources().getConfiguration().orientation;
        int beforeOrientation = widgetPref.getInt("beforeOrientation", -1);
        // While "beforeOrientation" is still -1, no rebuild happens; the value is stored further
        // down.
        if (orientation == beforeOrientation) {
            onUpdate(context, manager, wIds);
        }

        // The keyboard flag is the static value left by the last onUpdate, which may have been the
        // call just above.
        if (isMobileKeyboardEnabled && beforeHeight / 10 != maxHeight / 10) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView_main_m);

        } else if (beforeHeight / 10 != maxHeight / 10) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView_main);
        }

        // Written only on a change, so the next options change in the same orientation triggers a
        // rebuild.
        if (orientation != beforeOrientation) {
            editor.putInt("beforeOrientation", orientation);
            editor.commit();
        }

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, bundle);
    }

    /**
     * Rebuilds every widget instance of this provider.
     */
    private void updateAllWidget(Context context) {
        Logger.d("widget", "updateAllWidget()");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, MemoWidgetProvider.class);
        int[] wIds = manager.getAppWidgetIds(provider);

        onUpdate(context, manager, wIds);
    }

    /**
     * The result holds only the ids of the matching widgets. Reading each UUID also migrates
     * legacy entries.
     */
    private int[] updateSelectedWidgets(Context context, String mUUID) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, MemoWidgetProvider.class);
        int[] wIds = manager.getAppWidgetIds(provider);
        int[] updateWIds = new int[wIds.length];
        int count = 0;
        for (int i = 0; i < wIds.length; i++) {
            if (getMemoUUIDFromPreferences(wIds[i]).equals(mUUID)) {
                updateWIds[count++] = wIds[i];
            }
        }
        return Arrays.copyOf(updateWIds, count);
    }

    /**
     * Narrows the long id to int and rebuilds just that widget.
     */
    private void updateWidget(Context context, long widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] wIds = new int[] { (int) widgetId };
        Logger.d("widget", "updateWidget();");
        onUpdate(context, manager, wIds);
    }

    /**
     * Records the value that onUpdate assigned to widgetWidth just before this call.
     */
    private void saveWidgetCells(int widgetId, int cells) {
        SharedPreferences widgetPref = mContext.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = widgetPref.edit();
        editor.putInt("cells" + widgetId, cells);
        editor.putInt("width" + widgetId, widgetWidth);
        editor.commit();
    }

    /**
     * Called from the delete broadcast with a long id; "cells"+5L gives "cells5", matching the
     * keys written with int ids. The "widgetHeight" entry and any legacy numeric entry stay in
     * place.
     */
    private void removeWidgetCells(long widgetId) {
        SharedPreferences widgetPref = mContext.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = widgetPref.edit();
        editor.remove("cells" + widgetId);
        editor.remove("width" + widgetId);
        editor.remove("widgetID" + widgetId);
        editor.remove("isPin" + widgetId);
        editor.commit();
    }

    /**
     * Opens the memo picker as a new, cleared task, passing the widget id so the chosen memo can
     * return through the save broadcast. On multi-window devices the intent is first adjusted by
     * the multi-window library. A missing picker is only logged.
     */
    void changeMemoContent(Context context, long widgetId) {
        Intent memoIntent = new Intent(Intent.ACTION_PICK);
        memoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Utils.IS_MULTIWINDOW_DEVICE) {
            SMultiWindowActivity.makeMultiWindowIntent(memoIntent, 2, null);
        }
        memoIntent.setClassName(context, "com.samsung.android.app.memo.ExternalPicker");
        memoIntent.putExtra(EXTRA_KEY_WIDGET_PICK_MEMO, true);
        memoIntent.putExtra(EXTRA_KEY_FROM_WIDGET, true);
        memoIntent.putExtra(EXTRA_KEY_FROM_WIDGET_ID, widgetId);
        memoIntent.setType("*/*");
        try {
            context.startActivity(memoIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Logger.d(TAG, "Activity not found");
        }
    }

    /**
     * Buckets the height and each cell resource by integer division by 100; the first equal bucket
     * wins. Example: a height of 250 matches a cell resource of 280, since both divide to 2, and 0
     * means no match.
     */
    private int getCellsNumber(int height) {
        return (height / WIDGET_MIN_HEIGHT) == (mContext.getResources().getInteger(R.integer.widget_cell_1) / WIDGET_MIN_HEIGHT) ? 1 :
                (height / WIDGET_MIN_HEIGHT) == (mContext.getResources().getInteger(R.integer.widget_cell_2) / WIDGET_MIN_HEIGHT) ? 2 :
                (height / WIDGET_MIN_HEIGHT) == (mContext.getResources().getInteger(R.integer.widget_cell_3) / WIDGET_MIN_HEIGHT) ? 3 :
                (height / WIDGET_MIN_HEIGHT) == (mContext.getResources().getInteger(R.integer.widget_cell_4) / WIDGET_MIN_HEIGHT) ? 4 :
                (height / WIDGET_MIN_HEIGHT) == (mContext.getResources().getInteger(R.integer.widget_cell_5) / WIDGET_MIN_HEIGHT) ? 5 :
                (height / WIDGET_MIN_HEIGHT) == (mContext.getResources().getInteger(R.integer.widget_cell_6) / WIDGET_MIN_HEIGHT) ? 6  : 0;
    }

    /**
     * Returns the memo's UUID, or an empty string when the cursor is null or has no row.
     */
    private String getUUID(int memoID) {
        String result = "";
        Cursor mCursor = mContext.getContentResolver().query(MemoContract.BASE_URI_MEMO, new String[]{"UUID"},
                "_id=" + memoID, null, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                result = mCursor.getString(0);

            }
            mCursor.close();
        }
        return result;
    }
}
