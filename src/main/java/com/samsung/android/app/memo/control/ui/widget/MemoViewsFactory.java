/*
 * Supplies the single RemoteViews item of a home-screen widget that shows one memo.
 * onDataSetChanged looks up the widget's memo UUID in SharedPreferences, converting an older
 * stored row id when needed, and queries the memo provider into mCursor. getViewAt reads that row,
 * sizes the content area from the stored widget height and passes the HTML body to buildView.
 * buildView splits the body into text, image and checkbox segments with findNextType and writes
 * each into numbered slots of row layouts of ten lines, through handleText, handleImage and
 * changeToUnCheckedImage. Image orientations and decoded bitmaps sit in static lists shared by
 * every instance and guarded by the class lock.
 */
package com.samsung.android.app.memo.control.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Each instance serves the widget id taken from its intent. The static image caches are the only
 * state shared between instances.
 */
class MemoViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context mContext;
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent has no id. It forms the preference keys
     * "widgetID<id>", "<id>" and "widgetHeight<id>".
     */
    private final int mAppWidgetId;

    private static final String TAG = WidgetService.class.getSimpleName();

    /**
     * Holds at most the one memo row, with columns in the projection order of onDataSetChanged.
     * onDataSetChanged closes and replaces it, and onDestroy closes it.
     */
    private Cursor mCursor;
    /**
     * getViewAt fills these from the cursor. Only mStrBody is reset at the start of each call, so
     * when no row is read the title and other fields keep their values from an earlier call.
     */
    public String mStrBody = null;
    public String mTitle = null;
    public String voiceRecodData = null;
    public String mXmlContent = null;
    public String voiceMemo = "";
    public String strippedContents;
    /**
     * Alpha for images on checked lines, on ImageView's 0-255 integer scale (30 is roughly 12%
     * opacity).
     */
    private static final int ALPHA_INT = 30;

    /**
     * Parallel lists: entry i of the URI list pairs with entry i of the flag list, which is true
     * when that image's width is at least its height. They are static, so every factory in the
     * process shares them, always under the class lock.
     */
    private static ArrayList<String> mURIArray = null;
    private static ArrayList<Boolean> mImageWidthArray = null;

    /**
     * Parallel cache: a key of URI string plus target width, such as "<uri>91", maps to the bitmap
     * decoded at that width.
     */
    private static ArrayList<String> mBitmapChecker = null;
    private static ArrayList<Bitmap> mBitmapArray = null;

    /**
     * Assigned in buildView before any handleImage call, which reads it. Calling handleImage
     * without a prior buildView would find it unset.
     */
    private SharedPreferences widgetPref;
    private int widgetWidth;
    private boolean isMobileKeyboardEnabled;

    /**
     * The root view built by the latest getViewAt call.
     */
    RemoteViews rv;

    public MemoViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // Lock on the class object because the caches that checkSavedImageData prepares are
        // static.
        synchronized (MemoViewsFactory.class) {
            checkSavedImageData();
        }
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public int getCount() {
        // A null cursor still reports one item, which renders with empty strings. A count of zero
        // comes only when the query ran and matched no memo.
        if (mCursor == null || mCursor.getCount() != 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        mStrBody = null;
        String modifiedTimeStr = "";
        String temp = null;
        // Read on every call. The helpers use this field to pick the layouts and the "_m" id
        // suffix, so it must be set before buildView runs.
        isMobileKeyboardEnabled = Utils.isMobileKeyboard(mContext);
        if (isMobileKeyboardEnabled) {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_header_mobile_keyboard);
        } else {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_header);
        }

        Resources r = mContext.getResources();
        float px, widgetHeight, titleHeight;

        // This local shadows the widgetPref field, which buildView assigns separately.
        SharedPreferences widgetPref = mContext.getSharedPreferences("widgetPref", Context.MODE_PRIVATE);
        widgetPref.edit();

        // Minimum content height is the stored widget height in dp, defaulting to 1, converted to
        // px minus the title height. Example: 200 dp at density 2.0 gives 400 px, and with a 56 px
        // title the minimum is 344 px.
        if (isMobileKeyboardEnabled) {
            titleHeight = (int) mContext.getResources().getDimension(R.dimen.widget_title_m_height);
            widgetHeight = widgetPref.getInt("widgetHeight" + mAppWidgetId, 1);
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widgetHeight, r.getDisplayMetrics());
            px = px - titleHeight;
            rv.setInt(R.id.widget_content_cover_m, "setMinHeight", (int) px);
        } else {
            titleHeight = (int) mContext.getResources().getDimension(R.dimen.widget_title_height);
            widgetHeight = widgetPref.getInt("widgetHeight" + mAppWidgetId, 1);
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widgetHeight, r.getDisplayMetrics());
            px = px - titleHeight;
            rv.setInt(R.id.widget_content_cover, "setMinHeight", (int) px);
        }

        // Column indexes 0-5 follow the projection in onDataSetChanged (content, title,
        // vrfileUUID, strippedContent, xmlContent, lastModifiedAt). Both places must change
        // together.
        if (mCursor != null && mCursor.moveToPosition(position) && !mCursor.isClosed()) {
            mStrBody = mCursor.getString(0);
            mTitle = mCursor.getString(1);
            voiceRecodData = mCursor.getString(2);
            strippedContents = mCursor.getString(3);
            mXmlContent = mCursor.getString(4);
            long lastModifiedTime = mCursor.getLong(5);
            modifiedTimeStr = String.format(mContext.getResources().getString(R.string.last_modified),
                    Utils.toCurrentTimeOrDate(lastModifiedTime));
            // Removing spaces and blank-line pairs lets whitespace-only content count as empty in
            // the check below.
            if (strippedContents != null) {
                temp = strippedContents.replaceAll(" ", "");
                temp = temp.replaceAll("\n\n", "");
            }

        }

        if (TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(voiceRecodData)
                && TextUtils.isEmpty(temp)) {
            mTitle = "";
        }

        if (mTitle == null) {
            mTitle = "";
        }
        if (mStrBody == null) {
            mStrBody = "";
        }
        // An empty body still reaches buildView. There indexOf('>') returns -1, so the scan starts
        // at 0, the loop never runs, and one empty row is added.
        if (mStrBody != null) {
            buildView(rv, mStrBody);
        }

        // The item index is always 0 because getCount never exceeds one. The extras fill in the
        // collection's click template.
        Bundle extras = new Bundle();
        extras.putInt("com.samsung.android.widget.EXTRA_ITEM", 0);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        if (isMobileKeyboardEnabled) {
            rv.setOnClickFillInIntent(R.id.widget_content_m, fillInIntent);

            rv.setTextViewText(R.id.widget_modified_time_m, modifiedTimeStr);
            int paddingtopInt = (int) mContext.getResources().getDimension(R.dimen.widget_modieifed_time_padding_top);
            int paddingbottomInt = (int) mContext.getResources().getDimension(R.dimen.widget_modieifed_time_padding_bottom);
            int paddingendInt = (int) mContext.getResources().getDimension(R.dimen.widget_modieifed_time_padding_end);
            // End padding is kept only when the memo has a voice recording.
            if (TextUtils.isEmpty(voiceRecodData)) {
                paddingendInt = 0;
            }
            rv.setViewPadding(R.id.widget_modified_time_m, 0, paddingtopInt, paddingendInt,
                    paddingbottomInt);
        } else {
            rv.setOnClickFillInIntent(R.id.widget_content, fillInIntent);

            rv.setTextViewText(R.id.widget_modified_time, modifiedTimeStr);
            int paddingtopInt = (int) mContext.getResources().getDimension(R.dimen.widget_modieifed_time_padding_top);
            int paddingbottomInt = (int) mContext.getResources().getDimension(R.dimen.widget_modieifed_time_padding_bottom);
            int paddingendInt = (int) mContext.getResources().getDimension(R.dimen.widget_modieifed_time_padding_end);
            if (TextUtils.isEmpty(voiceRecodData)) {
                paddingendInt = 0;
            }
            rv.setViewPadding(R.id.widget_modified_time, 0, paddingtopInt, paddingendInt,
                    paddingbottomInt);
        }

        return rv;
    }

    private void buildView(RemoteViews rootview, String rawContent) {
        RemoteViews rowview = null;
        String buildingContent = rawContent;

        // Substrings the scanner matches on. The two characters are the checked and unchecked
        // checkbox markers that findNextType also looks for.
        String mImageHead = "<img src=";
        String mOri = " orientation=";
        String mTapEnd = "\t";
        String mParagrephStart = "<p>";
        String mChecked = Character.toString((char) 11035);
        String mUnChecked = Character.toString((char) 11036);

        int count = 0;
        int position = 0;
        int checkboxChecker = 1001;
        // lastHasText means the previous segment was text, so the next segment must start a new
        // line. isFirstLine means a checkbox was just placed with no text yet. hasNext means the
        // current row is fresh and not yet attached.
        boolean lastHasText = false;
        boolean isTodoMode = false;
        boolean isChecked = false;
        boolean isFirstLine = false;
        boolean[] todoVisibleArray = new boolean[checkboxChecker];
        boolean hasNext = false;

        // handleImage reads this field, so it has to be set before the loop.
        widgetPref = mContext.getSharedPreferences("widgetPref", Context.MODE_PRIVATE);

        if (isMobileKeyboardEnabled) {
            rootview.removeAllViews(R.id.widget_lines_m);
            rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows_mobile_keyboard);
        } else {
            rootview.removeAllViews(R.id.widget_lines);
            rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows);
        }

        // Turns an empty paragraph into a one-space text segment, which handleText renders as a
        // blank line instead of skipping it.
        String mStr = buildingContent.replace("<p></p>", "<p> </p>");
        // Skips the first opening tag. For "<p>hello</p>" the scan starts at 3.
        int mStart = mStr.indexOf('>') + 1;

        while (mStart < mStr.length()) {
            // The search starts one character past mStart so a marker or tab at mStart cannot end
            // the segment at once. That would give an empty mText and charAt(0) would throw. For
            // "<p>hello</p>" nothing is found, so mEnd is 12 and the segment is "hello</p>".
            int mEnd = findNextType(mStr, mStart + 1);
            // findNextType can return less than mStart when mStart has run past a marker near the
            // end of the string. The scan stops there.
            if (mStart > mEnd) {
                break;
            }
            String mText = (String) mStr.subSequence(mStart, mEnd);
            String mSub;
            int mOriPosition;

            // A checkbox marker starts a to-do line. It takes a new slot only when text preceded
            // it, because text already owns the current slot.
            if (mText.charAt(0) == mChecked.charAt(0) || mText.charAt(0) == mUnChecked.charAt(0)) {
                isFirstLine = true;

                if (lastHasText) {
                    count++;
                    position++;
                    if (count == 10) {
                        if (isMobileKeyboardEnabled) {
                            rootview.addView(R.id.widget_lines_m, rowview);
                            rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows_mobile_keyboard);
                        } else {
                            rootview.addView(R.id.widget_lines, rowview);
                            rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows);
                        }
                        count = 0;
                        hasNext = true;
                    }
                }

                if (mText.charAt(0) == mChecked.charAt(0)) { //check box checked

                    // Both states go through the same helper with a different drawable, in slot
                    // `count`.
                    changeToUnCheckedImage(rowview, count, (R.drawable.memo_widget_ic_check_box_on), 0);
                    isChecked = true;
                } else { //check box unchecked
                    changeToUnCheckedImage(rowview, count, (R.drawable.memo_widget_ic_check_box_off), 0);
                    isChecked = false;

                }
                isTodoMode = true;
                // Records that this line carries a checkbox, so later text and images on it keep
                // the box visible.
                todoVisibleArray[position] = true;
                lastHasText = false;
                // Skips only the single marker character, so the to-do's text becomes the next
                // segment.
                mStart++;

            } else if (mText.indexOf(mImageHead) == 0) { //get image
                isFirstLine = false;

                // Inside a to-do run, a line without its own checkbox hides the checkbox slot.
                if (!todoVisibleArray[position] && isTodoMode) {
                    changeToUnCheckedImage(rowview, count, 0, View.INVISIBLE);
                }

                mOriPosition = mText.indexOf(mOri);

                Uri mUri = Uri.parse(Uri.decode((String) mText.subSequence(mImageHead.length() + 1,
                        mOriPosition - 1)));

                int oriEnd = mText.indexOf(" ", mOriPosition + 1);
                int orientation = Integer.valueOf((String) mText.subSequence(mOri.length()
                        + mOriPosition + 1, oriEnd - 1));
                // The image fills the current slot, then the counters advance so the next segment
                // lands on a new line. Because lastHasText is false, that text does not advance
                // again.
                handleImage(rowview, mUri, orientation, count, isChecked);
                mStart = mEnd;
                lastHasText = false;
                hasNext = false;
                count++;
                position++;

                // count is reset whenever it reaches ten, so this test equals count == 10.
                if (count % 10 == 0) {
                    if (isMobileKeyboardEnabled) {
                        rootview.addView(R.id.widget_lines_m, rowview);
                        rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows_mobile_keyboard);
                    } else {
                        rootview.addView(R.id.widget_lines, rowview);
                        rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows);
                    }
                    count = 0;
                    hasNext = true;
                }
            } else if (mText.indexOf(mTapEnd) == 0) { //end of a todo item
                isTodoMode = false;
                isChecked = false;
                // A tab directly after "<p>" means a paragraph that starts with the tab. A blank
                // text line goes into the next slot and the count advances by two.
                if (mStr.subSequence(mStart - 3, mStart).equals(mParagrephStart)) {

                    handleText(rowview, " ", count + 1, isChecked, todoVisibleArray[position]);
                    // skip the tab and the following "</p><p>"
                    mStart += 8;
                    count += 2;
                    position += 2;

                    // Rolls over at eight rather than ten because this branch advances two slots
                    // at once.
                    if (count >= 8) {
                        if (isMobileKeyboardEnabled) {
                            rootview.addView(R.id.widget_lines_m, rowview);
                            rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows_mobile_keyboard);
                        } else {
                            rootview.addView(R.id.widget_lines, rowview);
                            rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows);
                        }
                        count = 0;
                        hasNext = true;
                    }
                } else {
                    mStart += 8;
                    // A new line is needed only if text or a bare checkbox occupied the current
                    // slot.
                    if (lastHasText || isFirstLine) {
                        count++;
                        position++;
                        if (count == 10) {
                            if (isMobileKeyboardEnabled) {
                                rootview.addView(R.id.widget_lines_m, rowview);
                                rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows_mobile_keyboard);
                            } else {
                                rootview.addView(R.id.widget_lines, rowview);
                                rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows);
                            }
                            count = 0;
                            hasNext = true;
                        }
                    }
                }

                isFirstLine = false;
                lastHasText = false;
            } else if (mText.equals("</p><p>")) {
                mStart += 7;
            } else if (mText.equals("</p>")) {
                mStart += 4;
            } else {
                isFirstLine = false;
                if (lastHasText) {
                    count++;
                    position++;
                    if (count == 10) {
                        if (isMobileKeyboardEnabled) {
                            rootview.addView(R.id.widget_lines_m, rowview);
                            rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows_mobile_keyboard);
                        } else {
                            rootview.addView(R.id.widget_lines, rowview);
                            rowview = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_rows);
                        }
                        hasNext = true;
                        count = 0;
                    }
                }

                lastHasText = true;
                hasNext = false;
                // A segment cut before an image can end with the next paragraph's opening tag. For
                // "abc</p><p>" that tag is dropped, leaving "abc</p>".
                if (mText.contains("<p>")) {
                    mSub = (String) mText.subSequence(mText.length() - 3, mText.length());
                    if (mSub.equals("<p>")) {
                        mText = (String) mText.subSequence(0, mText.length() - 3);
                    }

                }
                // Adds the opening tag that the scan start skipped, so "abc</p>" becomes
                // "<p>abc</p>" for HTML conversion.
                if (mText.contains("</p>")) {
                    mText = "<p>" + mText;
                    handleText(rowview, mText, count, isChecked, todoVisibleArray[position]);
                } else {
                    handleText(rowview, mText, count, isChecked, todoVisibleArray[position]);
                }

                if (!todoVisibleArray[position] && isTodoMode) {
                    changeToUnCheckedImage(rowview, count, 0, View.INVISIBLE);
                }
                mStart = mEnd;
            }

        }
        // When hasNext is still true, the last row was attached and its replacement stayed empty,
        // so the replacement is not attached.
        if (!hasNext) {
            if (isMobileKeyboardEnabled) {
                rootview.addView(R.id.widget_lines_m, rowview);
            } else {
                rootview.addView(R.id.widget_lines, rowview);
            }
        }

    }

    /**
     * Returns where the segment that begins at mStart - 1 ends. An image segment runs through the
     * next "<p>", or stops at an earlier tab, or runs to the end of the string. Any other segment
     * ends at the nearest image, tab or checkbox marker, or at the end of the string.
     */
    private int findNextType(String line, int mStart) {
        int temp;

        String mImageHead = "<img src=";
        String mParagrephStart = "<p>";
        String mTapEnd = "\t";
        String mChecked = Character.toString((char) 11035);
        String mUnChecked = Character.toString((char) 11036);

        int mImageStart = line.indexOf(mImageHead, mStart);
        int mTextStart = line.indexOf(mParagrephStart, mStart);
        int mTapStart = line.indexOf(mTapEnd, mStart);
        int mCheckedStart = line.indexOf(mChecked, mStart);
        int mUnCheckedStart = line.indexOf(mUnChecked, mStart);

        // The segment itself is an image. Example: for `<img src=...></p><p>next`, the end falls
        // just after the "<p>", so the caller's next segment starts at "next".
        if (line.indexOf(mImageHead, mStart - 1) == mStart - 1) {

            if (mTextStart == -1) {
                temp = line.length();
                return temp;
            } else if (mTextStart >= mTapStart && mTapStart != -1) { //tab
                temp = mTapStart;
                return temp;
            } else {
                temp = mTextStart + 3;
                return temp;
            }

        } else if (mCheckedStart == -1 || (mCheckedStart > mUnCheckedStart && mUnCheckedStart != -1)) {
            // take whichever check box comes first
            mCheckedStart = mUnCheckedStart;
        }

        // A missing type is treated as found at the end, so it never wins the comparison below
        // unless nothing at all was found.
        if (mImageStart == -1) {
            mImageStart = line.length();
        }
        if (mTapStart == -1) {
            mTapStart = line.length();
        }
        if (mCheckedStart == -1) {
            mCheckedStart = line.length();
        }

        // The strict comparisons can tie only when all three equal the length. That case falls to
        // the last branch and still returns the length.
        if (mImageStart < mTapStart && mImageStart < mCheckedStart) {
            temp = mImageStart;
        } else if (mTapStart < mImageStart && mTapStart < mCheckedStart) {
            temp = mTapStart;
        } else {
            temp = mCheckedStart;
        }

        return temp;
    }

    private void changeToUnCheckedImage(RemoteViews rootview, int count, int resourceID, int visibilityInt) {

        int itemId = 0;
        int lineId = 0;
        if (isMobileKeyboardEnabled) {
            itemId = mContext.getResources().getIdentifier("todo" + (count + 1) + "_m", "id",
                    mContext.getPackageName());

            lineId = mContext.getResources().getIdentifier("widget_line" +
                    (count + 1) + "_m", "id", mContext.getPackageName());
        } else {
            itemId = mContext.getResources().getIdentifier("todo" + (count + 1), "id",
                    mContext.getPackageName());

            lineId = mContext.getResources().getIdentifier("widget_line" +
                    (count + 1), "id", mContext.getPackageName());
        }

        // 0 is View.VISIBLE. Showing a checkbox also shows its line container, while hiding leaves
        // the line alone so text or an image on it stays visible.
        if (visibilityInt == 0) {
            rootview.setViewVisibility(lineId, visibilityInt);
        }
        rootview.setViewVisibility(itemId, visibilityInt);
        // Hiding passes resource 0, which clears the image.
        rootview.setImageViewResource(itemId, resourceID);
    }

    private void handleText(RemoteViews rootview, String rawText, int count, boolean isChecked, boolean isTodoMode) {
        CharSequence mText;

        if (rawText != null) {
            // Line breaks are dropped so that only the HTML paragraph tags produce breaks.
            rawText = rawText.replace("\n", "");

            // Matches the empty-paragraph substitution in buildView and renders it as a single
            // space.
            if (rawText.equals("<p> </p>")) {
                rawText = " ";
            }

            mText = HtmlUtil.fromHtml(rawText, mContext, null, -1L);

            int itemId = 0;
            int lineId = 0;
            int topMarginId = 0;

            if (isMobileKeyboardEnabled) {

                lineId = mContext.getResources().getIdentifier("widget_line" +
                        (count + 1) + "_m", "id", mContext.getPackageName());

                topMarginId = mContext.getResources().getIdentifier("widget_row_text" +
                        (count + 1) + "_top_margin_m", "id", mContext.getPackageName());

                // RTL languages get a separate text view per slot, with the "_rtl" id suffix.
                if (Utils.isRTLlanguage()) {
                    itemId = mContext.getResources().getIdentifier("widget_item_text" + (count + 1)
                            + "_rtl_m", "id", mContext.getPackageName());
                } else {
                    itemId = mContext.getResources().getIdentifier("widget_item_text" + (count + 1) + "_m", "id",
                            mContext.getPackageName());
                }
            } else {

                lineId = mContext.getResources().getIdentifier("widget_line" +
                        (count + 1), "id", mContext.getPackageName());

                topMarginId = mContext.getResources().getIdentifier("widget_row_text" +
                        (count + 1) + "_top_margin", "id", mContext.getPackageName());

                if (Utils.isRTLlanguage()) {
                    itemId = mContext.getResources().getIdentifier("widget_item_text" + (count + 1)
                            + "_rtl", "id", mContext.getPackageName());
                } else {
                    itemId = mContext.getResources().getIdentifier("widget_item_text" + (count + 1), "id",
                            mContext.getPackageName());
                }
            }

            rootview.setViewVisibility(lineId, View.VISIBLE);
            rootview.setInt(itemId, "setVisibility", View.VISIBLE);

            // Checked styling is only ever added. Every build inflates new rows, so unchecked
            // lines keep the layout's defaults.
            if (isChecked) {
                rootview.setInt(itemId, "setTextColor", mContext.getResources()
                                .getColor(R.color.widget_checked_text_color));

                rootview.setInt(itemId, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG
                                | Paint.ANTI_ALIAS_FLAG);
            }

            // To-do lines get a top margin view, and other lines have it removed from layout.
            if (isTodoMode) {
                rootview.setViewVisibility(topMarginId, View.VISIBLE);
            } else {
                rootview.setViewVisibility(topMarginId, View.GONE);
            }

            rootview.setTextViewText(itemId, mText);
        }
    }

    /**
     * Creates the shared lists on first use. If either pair has fallen out of step in size, it
     * clears that pair, because lookups rely on equal indexes.
     */
    private void checkSavedImageData() {
        if (mURIArray == null) {
            mURIArray = new ArrayList<String>();
        }
        if (mImageWidthArray == null) {
            mImageWidthArray = new ArrayList<Boolean>();
        }

        if (mBitmapChecker == null) {
            mBitmapChecker = new ArrayList<String>();
        }
        if (mBitmapArray == null) {
            mBitmapArray = new ArrayList<Bitmap>();
        }

        // For example, three URIs but two flags would pair later URIs with the wrong flags, so
        // both lists are emptied.
        if (mURIArray.size() != mImageWidthArray.size()) {
            mURIArray.clear();
            mImageWidthArray.clear();
        }
        if (mBitmapChecker.size() != mBitmapArray.size()) {
            mBitmapChecker.clear();
            mBitmapArray.clear();
        }
    }

    /**
     * Draws one image into slot count + 1. The view width depends on the image's orientation and
     * on whether the line is checked, and that width picks the decode size and the maximum height.
     */
    private void handleImage(RemoteViews rootview, Uri mUri, int orientation, int count, boolean isChecked) {
        Bitmap mBitmap;
        int width;
        int height;
        mBitmap = null;
        int mImageWidth;
        int mViewWidth;

        if (mUri != null) {
            // Provider and file access then run under this process's own identity, not the binder
            // caller's. The finally block restores the caller's identity.
            final long identity = Binder.clearCallingIdentity();
            synchronized (MemoViewsFactory.class) {
            checkSavedImageData();

            try {

                // Starting width of the image area. It is reduced below for portrait or checked
                // images.
                mViewWidth = (int) mContext.getResources().getDimension(R.dimen.widget_max_width);

                int index = -1;
                if (mURIArray.contains(mUri.toString())) {
                    index = mURIArray.indexOf(mUri.toString());
                }
                // The orientation is already cached, so the image is not decoded here.
                if (index >= 0 && index < mImageWidthArray.size()) {
                    boolean isWidthIsLongger = mImageWidthArray.get(index);
                    if (!isWidthIsLongger) {
                        int imageViewSpaceId;
                        if (isMobileKeyboardEnabled) {

                            imageViewSpaceId = mContext.getResources().getIdentifier("widget_item_image" +
                                    (count + 1) + "_end_space_m", "id", mContext.getPackageName());
                        } else {

                            imageViewSpaceId = mContext.getResources().getIdentifier("widget_item_image" +
                                    (count + 1) + "_end_space", "id", mContext.getPackageName());
                        }
                        rootview.setViewVisibility(imageViewSpaceId, View.VISIBLE);
                        // Portrait images show an end spacer and use 61% of the width. For a 300
                        // px maximum the view is 183 px wide.
                        mViewWidth = (int) (mViewWidth * 0.61f);
                    }

                } else {

                    // On a cache miss the image is decoded once to compare its width and height.
                    // The result is cached by URI.
                    mBitmap = ImageUtil.decodeImageScaledIf(mContext, mUri, -1, orientation, 100);
                    mURIArray.add(mUri.toString());
                    width = mBitmap.getWidth();
                    height = mBitmap.getHeight();

                    if (width < height) {
                        mImageWidthArray.add(false);
                        int imageViewSpaceId;
                        if (isMobileKeyboardEnabled) {

                            imageViewSpaceId = mContext.getResources().getIdentifier("widget_item_image" +
                                    (count + 1) + "_end_space_m", "id", mContext.getPackageName());
                        } else {
                            imageViewSpaceId = mContext.getResources().getIdentifier("widget_item_image" +
                                    (count + 1) + "_end_space", "id", mContext.getPackageName());
                        }
                        rootview.setViewVisibility(imageViewSpaceId, View.VISIBLE);
                        mViewWidth = (int) (mViewWidth * 0.61f);
                    } else {
                        mImageWidthArray.add(true);
                    }
                }

                // The bitmap is decoded at half the view width. Example: 183 gives 91, and a
                // checked line halves both again to 45 and 91.
                mImageWidth = mViewWidth / 2;
                if (isChecked) {
                    mImageWidth = mImageWidth / 2;
                    mViewWidth = mViewWidth / 2;
                }

                // A true flag stored under the URI makes this call skip the bitmap cache and
                // decode the image again.
                Boolean isEditedDirawingImage = widgetPref.getBoolean(mUri.toString(), false);

                index = -1;
                if (mBitmapChecker.contains(mUri.toString() + String.valueOf(mImageWidth))
                         && !isEditedDirawingImage) {
                    index = mBitmapChecker.indexOf(mUri.toString() + String.valueOf(mImageWidth));
                }
                if (index >= 0 && index < mBitmapArray.size()) {
                    mBitmap = mBitmapArray.get(index);

                } else {
                    mBitmap = ImageUtil.decodeImageScaledIf(mContext, mUri, -1, orientation, mImageWidth);

                    // The flag is handled: the stale entry for this key is dropped, and the flag
                    // is removed and committed, so later calls use the cache again.
                    if (isEditedDirawingImage) {
                        SharedPreferences.Editor editor = widgetPref.edit();
                        int mCheckerIndex = mBitmapChecker.indexOf(mUri.toString() + String.valueOf(mImageWidth));
                        if (mCheckerIndex >= 0 && mCheckerIndex < mBitmapArray.size()) {
                            mBitmapChecker.remove(mCheckerIndex);
                            mBitmapArray.remove(mCheckerIndex);
                        }
                        editor.remove(mUri.toString());
                        editor.commit();
                    }
                    mBitmapChecker.add(mUri.toString() + String.valueOf(mImageWidth));
                    mBitmapArray.add(mBitmap);

                }

                height = mBitmap.getHeight();

                int lineId;
                int imageViewId;
                if (isMobileKeyboardEnabled) {

                    lineId = mContext.getResources().getIdentifier("widget_line" +
                            (count + 1) + "_m", "id", mContext.getPackageName());

                    imageViewId = mContext.getResources().getIdentifier("widget_item_image" +
                            (count + 1) + "_m", "id", mContext.getPackageName());
                } else {
                    lineId = mContext.getResources().getIdentifier("widget_line" +
                            (count + 1), "id", mContext.getPackageName());

                    imageViewId = mContext.getResources().getIdentifier("widget_item_image" +
                            (count + 1), "id", mContext.getPackageName());
                }

                rootview.setViewVisibility(lineId, View.VISIBLE);
                rootview.setInt(imageViewId, "setVisibility", View.VISIBLE);
                // Scales the bitmap height by the view-to-bitmap width ratio. A 120 px tall bitmap
                // at width 91 in a 183 px view allows 183 × 120 / 91 = 241 px.
                rootview.setInt(imageViewId, "setMaxHeight", (height * mViewWidth) / mImageWidth);
                if (isChecked) {
                    rootview.setInt(imageViewId, "setAlpha", ALPHA_INT);
                }
                rootview.setImageViewBitmap(imageViewId, mBitmap);

            } catch (IOException e) {

                // A decode failure leaves this slot unchanged and the rest of the body still
                // renders. The caller identity is restored by the finally block.
                return;
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
            }
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // With a single item, the id is always 0.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // The provider query runs under this process's identity. The finally block restores the
        // caller's identity even if the query throws.
        final long identity = Binder.clearCallingIdentity();
        try {

            SharedPreferences widgetPref = mContext.getSharedPreferences("widgetPref", Context.MODE_PRIVATE);
            // "None" marks a widget with no memo UUID stored.
            String mUUID = widgetPref.getString("widgetID" + String.valueOf(mAppWidgetId), "None");
            // The old cursor is closed before being replaced, so only one stays open.
            if (mCursor != null) {
                mCursor.close();
            }
            // No UUID is stored yet, but the memo row id may sit under the bare widget id. It is
            // converted once and saved as a UUID.
            if (mUUID.equals("None")) {
                int memoId = widgetPref.getInt(mAppWidgetId + "", -1);

                if (memoId != -1) {
                    mUUID = getUUID(memoId);
                    SharedPreferences.Editor editor = widgetPref.edit();
                    editor.putString("widgetID" + String.valueOf(mAppWidgetId), mUUID);
                    editor.commit();
                }
            }

            // A UUID of "None" matches no memo, so the cursor comes back empty and getCount
            // returns 0.
            mCursor = mContext.getContentResolver().query(
                    MemoContract.BASE_URI_MEMO,
                    new String[] {
                            "content",
                            "title",
                            "vrfileUUID",
                            "strippedContent",
                            "xmlContent",
                            "lastModifiedAt" },
                    "UUID=?", new String[] { String.valueOf(mUUID) }, null);
            // No memo matched, perhaps after it was deleted. The widget's key goes back to "None"
            // and the cached fields are cleared.
            if (mCursor != null && mCursor.getCount() <= 0) {
                SharedPreferences.Editor editor = widgetPref.edit();
                editor.putString("widgetID" + String.valueOf(mAppWidgetId), "None");
                editor.commit();
                mTitle = null;
                mStrBody = null;

            }

        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Returns the UUID of the memo with the given row id, or "" when no row matches or the query
     * returns null. The cursor is closed before returning.
     */
    private String getUUID(int mMemoId) {
        Cursor mCursor;
        String mUUID = "";
        mCursor = mContext.getContentResolver().query(
                MemoContract.BASE_URI_MEMO,
                new String[] {
                    "UUID"
                }, "_id=" + mMemoId, null, null);

        if (mCursor != null) {

            if (mCursor.moveToFirst()) {
                mUUID = mCursor.getString(0);
            }
            mCursor.close();
        }

        return mUUID;
    }
}
