/*
 * Handles drag-and-drop onto the memo screens. When a drag starts it records whether the drop will
 * land in an editable rich editor. On drop it works out the drop point's screen Y and the title's
 * bottom, splits the clip into HTML or text and URIs, and keeps only image URIs. The result is
 * either inserted into the editor as HTML or sent to the memo main activity in a new intent. All
 * working state is static: the constructors fill it, and the static onDragForACTION_DROP reads it,
 * so the drop can be processed again after a storage-permission request using the stored clipData.
 */
package com.samsung.android.app.memo.view.editor;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;

import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Only the two offsets are per instance; everything else is shared by every instance and every
 * static call.
 */
public class MemoDragListener implements View.OnDragListener {
    /**
     * Kept from the last drop so onDragForACTION_DROP can run later without the DragEvent; it must
     * be non-null when that method runs.
     */
    private static ClipData clipData;
    private static Context mContext;
    private static RichEditor mRichEditor;
    /**
     * Chooses the drop outcome: true inserts into the editor, false launches a new memo through an
     * intent.
     */
    private static boolean mIsForEditScreen = true;
    /**
     * Offset recorded at drag start: the text length, or the lower selection bound when the editor
     * has focus.
     */
    private int mStart;
    /**
     * When true, onDragForACTION_DROP takes the editor-insertion branch even if the drag did not
     * start on an edit screen.
     */
    public static boolean isFromPermissionRequest = false;
    private static Session mSession;
    private static EditText mTitle;

    /**
     * Screen-space Y values compared at drop time: content is inserted only when absDropY is at or
     * below absTitleBottom.
     */
    public static int absDropY = 0;
    public static int titleBottom = 0;
    public static int absTitleBottom = 0;

    /**
     * Does not touch mRichEditor or mSession, so any values set by an earlier four-argument
     * construction stay in effect.
     */
    public MemoDragListener(Context context, EditText title) {
        mContext = context;
        mTitle = title;
    }

    public MemoDragListener(Context context, RichEditor editor, EditText title, Session session) {
        mContext = context;
        mRichEditor = editor;
        mTitle = title;
        mSession = session;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        boolean returnValue = false;

        // don't allow v-card drag event
        ClipData data = event.getClipData();
        // vCard clips are rejected for every action; returning false also declines the drag at
        // ACTION_DRAG_STARTED.
        if (data != null && data.getDescription().hasMimeType("text/x-vcard")) {
            return returnValue;
        }

        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // mSession is only dereferenced when the editor is not in edit mode, so a session
                // must be set whenever an editor is set.
                if (mRichEditor != null && (mRichEditor.isEditMode() || mSession.isDraft())) {
                    mIsForEditScreen = true;
                    mStart = mRichEditor.getText().length();

                    if (mRichEditor.isFocused()) {
                        final int selStart = mRichEditor.getSelectionStart();
                        final int selEnd = mRichEditor.getSelectionEnd();

                        // Takes the lower bound so a backwards selection works, and clamps at 0
                        // for a -1 offset; e.g. selStart 7 and selEnd 3 give 3, and -1/-1 gives 0.
                        mStart = Math.max(0, Math.min(selStart, selEnd));
                    }
                } else {
                    mIsForEditScreen = false;
                }
                // Returning true here is what keeps this view receiving the later events of the
                // drag, including the drop.
                returnValue = true;
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                if (mIsForEditScreen) {
                    if (mRichEditor != null)
                        mRichEditor.recycleDragImange();
                    mIsForEditScreen = false;
                }
                break;

            case DragEvent.ACTION_DROP:
                int loc[] = new int[2];
                if (v != null) {
                    v.getLocationOnScreen(loc);
                }
                // The event Y is relative to the view, so the view's screen Y is added; a view at
                // 200 with a drop at 50 gives 250.
                absDropY = loc[1] + (int) event.getY();

                int titleLoc[] = new int[2];
                if (mTitle != null) {
                    titleBottom = mTitle.getBottom();
                    mTitle.getLocationOnScreen(titleLoc);
                }
                // If there is no title, the location stays 0 and titleBottom keeps its previous
                // value.
                absTitleBottom = titleLoc[1] + titleBottom;
                clipData = event.getClipData();
                if (clipData != null) {
                    // Drags labelled as memo-to-memo multi-window drags are consumed without
                    // inserting anything.
                    if (clipData.getDescription().getLabel() != null && ("MultiWindow_DragDrop_Memo")
                            .equals(clipData.getDescription().getLabel())) {
                        // there is nothing to show.
                        return true;
                    }

                    // && binds tighter than ||, so the drop is processed now if a context exists
                    // and the permission is granted, or if the clip has no URI or image content.
                    if (mContext != null && ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            || !checkImageContent(clipData)) {
                        returnValue = onDragForACTION_DROP();
                    } else if (mContext != null) {
                        // The context must be an Activity here, or the cast fails.
                        Activity activity = (Activity) mContext;
                        // The flag is set before asking, so a later call to onDragForACTION_DROP
                        // inserts into the editor.
                        isFromPermissionRequest = true;
                        Utils.checkPermission(activity, new String[]{Manifest.permission
                                        .READ_EXTERNAL_STORAGE},
                                8);
                        returnValue = true;
                    }
                }
                break;
            default:
                break;
        }
        return returnValue;
    }

    /**
     * Returns the lower selection bound for a focused, editable editor, and 0 in every other case;
     * the drop code uses 0 to mean that no leading line break is needed.
     */
    private static int getPosition() {
        int start = 0;
        if (mRichEditor != null && (mRichEditor.isEditMode() || mSession.isDraft())) {
            if (mRichEditor.isFocused()) {
                final int selStart = mRichEditor.getSelectionStart();
                final int selEnd = mRichEditor.getSelectionEnd();

                start = Math.max(0, Math.min(selStart, selEnd));
            }
        }
        return start;
    }

    /**
     * Returns true when the drop was consumed. This includes the toast-only case, where no URI is
     * an image. It returns false only when the editor branch has nothing to insert.
     */
    public static boolean onDragForACTION_DROP() {

        boolean isFinished = false;

        StringBuilder textBuilder = new StringBuilder();
        StringBuilder dropDataBuilder = new StringBuilder();
        ArrayList<Uri> uriArrayList = new ArrayList<>();
        ArrayList<Uri> imageUriArrayList = new ArrayList<>();

        updateContent(clipData, textBuilder, uriArrayList);

        // URIs are present but none are images: the user is told and the drop is still reported as
        // handled.
        if (!uriArrayList.isEmpty()) {
            imageUriArrayList = filterImageUris(uriArrayList);

            if (imageUriArrayList.isEmpty()) {
                Utils.showToast(mContext, R.string.drop_not_supported);
                return true;
            }
            // Some URIs were dropped as non-images alongside images; the video warning appears
            // only if one of them is a video.
            if (!imageUriArrayList.isEmpty() && uriArrayList.size() > imageUriArrayList.size()) {
                if (ImageUtil.containVideoUri(uriArrayList))
                    Utils.showToast(mContext, R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB);
            }
        }
        if (!imageUriArrayList.isEmpty()) {
            int size = imageUriArrayList.size();
            //11 image only
            for (int i = size; i > 11; i--) {
                imageUriArrayList.remove(i - 1);
            }

            StringBuilder buf = new StringBuilder();
            int index = 0;
            int cursor = getPosition();
            for (Uri item : imageUriArrayList) {
                if (item != null) {
                    // Each image tag ends with a break; a leading break is added only when the
                    // cursor is not at offset 0, keeping the image off the current line.
                    if (cursor == 0) {
                        buf.append("<img src='").append(item.
                                toString()).append("'></img>").append("<br>");
                    } else {
                        buf.append("<br>").append("<img src='").append(item.
                                toString()).append("'></img>").append("<br>");
                    }
                    index++;
                }
            }
            dropDataBuilder.append(buf);
        }

        if (!textBuilder.toString().isEmpty()) {
            // Any text follows the image tags, so images come first in the inserted HTML.
            dropDataBuilder.append(textBuilder);
        }
        if (!mIsForEditScreen && !isFromPermissionRequest) {
            if (!mIsForEditScreen) {

                // Only content longer than 100001 characters is cut to its first 100000; exactly
                // 100001 passes unchanged.
                if (dropDataBuilder.length() > 100001) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(dropDataBuilder.subSequence(0, 100000));
                    isFinished = createNewIntent(isFinished, builder, imageUriArrayList);
                } else {
                    isFinished = createNewIntent(isFinished, dropDataBuilder, imageUriArrayList);
                }
            }
        } else {
            // Nothing to insert means the drop is reported as not handled.
            if (dropDataBuilder != null) {
                if (dropDataBuilder.length() < 1) {
                    return false;
                }
            } else {
                return false;
            }

            // Drops on or above the title's bottom edge insert nothing but are still reported as
            // finished.
            if (mRichEditor != null && (absDropY >= absTitleBottom)) {
                //for Editor screen
                boolean isMultiWindowMemoMode = false;
                ClipDescription clipDescription = clipData.getDescription();
                if (clipDescription != null) {
                    if (clipDescription.getLabel() != null && ("MultiWindow_DragDrop_Memo").equals(clipDescription.getLabel())) {
                        isMultiWindowMemoMode = true;
                    }
                }
                if (!isMultiWindowMemoMode) {
                    // Inserted at the selection start with an empty range, so no existing text is
                    // replaced.
                    mRichEditor.insertHtmlText(dropDataBuilder, mRichEditor.getSelectionStart(), mRichEditor.getSelectionStart());
                }
            }
            isFinished = true;
        }
        return isFinished;
    }

    /**
     * Index moves past the inserted text, so matches inside the replacement are not rescanned;
     * e.g. replacing "b" with "xy" in "abab" gives "axyaxy".
     */
    public static void replaceAll(StringBuilder builder, String from, String to) {
        int index = builder.indexOf(from);
        while (index != -1) {
            builder.replace(index, index + from.length(), to);
            index += to.length(); // Move to the end of the replacement
            index = builder.indexOf(from, index);
        }
    }

    /**
     * HTML or text content takes priority and is sent as a single text/html SEND. An image-only
     * list is sent as SEND_MULTIPLE streams. If the memo activity is unavailable or there is
     * nothing to send, isFinished is returned unchanged.
     */
    private static boolean createNewIntent(boolean isFinished, StringBuilder dropDataBuilder, ArrayList<Uri> imageUriArrayList) {
        if (Utils.isMemoMainAvailable(mContext)) {//check Memo is available
            if (!TextUtils.isEmpty(dropDataBuilder)) {
                Intent intent = new Intent();
                intent.setClassName(mContext, "com.samsung.android.app.memo.Main");
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_TEXT, dropDataBuilder.toString());
                intent.putExtra("isFromDragListener", true);
                mContext.startActivity(intent);
                isFinished = true;
            } else if (imageUriArrayList != null && !imageUriArrayList.isEmpty()) {
                Intent intent = new Intent();
                intent.setClassName(mContext, "com.samsung.android.app.memo.Main");
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriArrayList);
                intent.putExtra("isFromDragListener", true);
                mContext.startActivity(intent);
                isFinished = true;
            }
        }
        return isFinished;
    }

    /**
     * Each clip item contributes one thing, tested in this order: HTML (with unsupported styles
     * removed), URI, plain text (with HTML stripped and trimmed), then an image intent's stream
     * URI.
     */
    private static void updateContent(ClipData clipData, StringBuilder textBuilder, ArrayList<Uri> uriArrayList) {

        for (int i = 0, cnt = clipData.getItemCount(); i < cnt; i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (item.getHtmlText() != null) {
                textBuilder.append(HtmlUtil.removeUnsupportedStyleTags(item.getHtmlText()));
            } else if (item.getUri() != null) {
                uriArrayList.add(item.getUri());
            } else if (item.getText() != null) {
                textBuilder.append(HtmlUtil.stripHtml(item.getText()).toString().trim());
            } else if (item.getIntent() != null && item.getIntent().getType() != null && item.getIntent().getType().contains("image")) {
                Uri uri = (Uri) item.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    uriArrayList.add(uri);
                }
            }
        }
    }

    /**
     * Any URI counts, image or not, so a clip with any URI triggers the permission check in
     * onDrag.
     */
    private boolean checkImageContent(ClipData clipData) {
        // return true, if clipData has Image
        for (int i = 0, cnt = clipData.getItemCount(); i < cnt; i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (item.getUri() != null) {
                return true;
            } else if (item.getIntent() != null && item.getIntent().getType() != null && item.getIntent().getType().contains("image")) {
                Uri uri = (Uri) item.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Content URIs need "image" in their string and get their MIME type from ImageUtil; file URIs
     * are guessed from the name, e.g. a .png file gives image/png. Other schemes are skipped.
     */
    private static ArrayList<Uri> filterImageUris(ArrayList<Uri> uriArrayList) {
        ArrayList<Uri> returnArray = new ArrayList<>();
        String mime = null;
        for (Uri uri : uriArrayList) {
            if ("content".equals(uri.getScheme()) && uri.toString().contains("image")) {
                mime = ImageUtil.lookupImageInfo(uri).getString("ImageUtil_mimetype", null);
            } else if ("file".equals(uri.getScheme())) {
                mime = URLConnection.guessContentTypeFromName(uri.toString());
            } else {
                continue;
            }
            if (mime != null && mime.startsWith("image")) {
                returnArray.add(uri);
            }
        }
        return returnArray;
    }

    /**
     * clipData is left as it is.
     */
    public static void release() {
        // The static flags and coordinates also survive, so they still reflect the last drag.
        mContext = null;
        mTitle = null;
        mRichEditor = null;
        mSession = null;
    }
}
