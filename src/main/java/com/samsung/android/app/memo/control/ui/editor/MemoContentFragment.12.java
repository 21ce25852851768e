package com.samsung.android.app.memo.control.ui.editor;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.model.sync.SyncParseUtils;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class MemoContentFragment extends Fragment implements View.OnClickListener,
        ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback,
        RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {
    private FragmentActionInterface mFragmentAction;

    private EditText mTitle;
    private LinearLayout mTodoListLayout;
    private boolean mIsEditMode;
    private boolean mIsFromWidget = false;
    private boolean mIsFromSharedMemo;
    private long mMemoId;
    private boolean isNeedWidgetUpdate;
    private RichEditor mCurrentEditText;
    private ArrayList<ToDoData> mTodoIDs;
    private String mXmlContent;
    private StringBuilder mDisplayContent;
    private StringBuilder mHtmlContent;
    private String mChangedCategoryId;
    private boolean mIsMemoCategoryChanged;
    private boolean mIsrequiredTosaveInviewMode;
    /**
     * This is static, so the last clicked position is shared by all instances.
     */
    private static int mLastSpanClickPosition = -1;

    private boolean saveExistingMemoonCall;
    public boolean mIsAutoSave;
    private boolean duringCall;
    private Uri mTempImageUri;
    private boolean mIsShowImageViewer;
    private boolean mIsDiscardBackPressed;
    private boolean mIsSaveButtonPressed;
    public boolean mIsNeedAddAnim;
    private boolean requiredToResoreLastmemo;
    private boolean mNeedTaskChangeSave;
    private boolean isthemechange;

    private String phoneNumber;
    private boolean isNeedThumbnailCreation;
    private OnEventListener updateCurrentMemoListner;
    private boolean mIsSkipSaveToast;
    Handler keypadHandler;
    /**
     * Holds one row: its id, HTML content, checked state and type. Type 1 is handled as a check
     * item.
     */
    private static class ToDoData {
        public ToDoData(int id, String tag, boolean ischecked, int type) {
            nToDoID = id;
            mContent = tag;
            isChecked = ischecked;
            mType = type;
        }

        public int nToDoID;
        public String mContent;// (Html format)
        public boolean isChecked;
        public int mType;
    }

    private Bitmap upDateDrawableFromLocalUri(Uri uri) {
        Bitmap bm = null;
        try {
            int orientation = 0;
            Bundle info = ImageUtil.lookupImageInfo(uri);
            orientation = info.getInt("ImageUtil_orientation", 0);
            int width = ImageUtil.getActualImageWidth(getActivity(), uri, orientation);
            int height = ImageUtil.getActualImageHeight(getActivity(), uri, orientation);

            // Landscape or square images are capped at MAX_WIDTH, and taller ones at the portrait
            // limit. Drawing memos override both.
            int maxWidth = width >= height ? HtmlImageSpan.MAX_WIDTH : HtmlImageSpan.MAX_WIDTH_WITH_BIGGER_HEIGHT;

            if (ImageUtil.isDrawingMemo(uri)) {
                maxWidth = (int) Utils.getDimension(R.dimen.editor_max_image_width_drawing_image);
            }

            // Load the resized image
            bm = ImageUtil.decodeImageScaledIf(getActivity(), uri, width, orientation, maxWidth);
            ImageUtil.updateExifInterface(uri.getLastPathSegment(), orientation, true);

        } catch (IOException ioe) {
            Logger.e("MemoContentFragment", "Failed to loaded content " + uri, ioe);
        }

        // This is null when reading the image failed.
        return bm;
    }

    private void galleryAddPic(Uri contentUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        if (getActivity() != null) {
            getActivity().sendBroadcast(mediaScanIntent);
        }
    }

    private boolean insertImage(Uri contentUri,
            String mimeType, int offset, String mMemoPath, boolean isContentUri) {
        boolean result = false;
        if (contentUri != null) {
            // A null mime type is treated as JPEG. Non-image types return false without touching
            // the editor.
            if (mimeType == null) mimeType = "image/jpeg";
            if (mimeType.contains("image")) {
                getCurrentEditorView();
                // If there is still no current editor, the method returns false.
                if (mCurrentEditText != null) {
                    result = mCurrentEditText.insertImage(contentUri, offset, mMemoPath, isContentUri);
                }
            }
        }
        return result;
    }

    private void openImagePicker() {
        final String action = Intent.ACTION_GET_CONTENT;
        Intent intent = new Intent(action);
        intent.setType("image/*");
        intent.putExtra("theme", 2);
        intent.putExtra("DocumentsUIPolicy", 1);
        // The request code must stay distinct from 20002 (image viewer) and 20003 (camera).
        startActivityForResult(intent, 20001);
    }

    private void openImageTaker() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String TargetComponentName = null;
        // This needs an attached activity, because getActivity() is dereferenced without a check.
        ComponentName cn = intent.resolveActivity(getActivity().getPackageManager());
        if (cn != null) {
            TargetComponentName = cn.flattenToString();
        }
        // An output file is created and passed as EXTRA_OUTPUT with write permission only when the
        // camera resolves to a work-mode forwarding target. Otherwise no output is set and
        // mTempImageUri keeps its previous value.
        if (TargetComponentName != null && Utils.isWorkModeForwarding(TargetComponentName)) {
            try {
                File outFile = Utils.createUserImageFile();
                if (outFile != null) {
                    outFile.createNewFile();
                    if (outFile.exists()) {
                        Utils.sendMediaScanEvent(getActivity());
                        // mTempImageUri keeps the file Uri, while the camera receives the content
                        // Uri of the same file.
                        mTempImageUri = Uri.fromFile(outFile);
                        Uri imageContentUri = Utils.getImageContentUri(getActivity(), outFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageContentUri);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            } catch (IOException ex) {
                Logger.e("MemoContentFragment", "openImageTaker()", ex);
            }
        }
        startActivityForResult(intent, 20003);
    }

    private void prepareSaveData() {
        int size = mTodoListLayout.getChildCount();
        int i;
        mHtmlContent = new StringBuilder();
        mDisplayContent = new StringBuilder();
        TodoListItem todoListItem;
        for (i = 0; i < size; i++) {
            todoListItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            ToDoData todoData = (ToDoData) todoListItem.getEditText().getTag();
            String curStr = (String) todoListItem.getEditText().getHtml();

            // The single placeholder row of a new memo with whitespace-only text is cleared and
            // skipped, so it does not count as content.
            if (size == 1 && mIsNeedAddAnim && todoData.mType != 1 && todoListItem.getEditText() != null
                    && curStr.length() == 0) {
                String txt = todoListItem.getEditText().getText().toString();
                if (txt.trim().length() == 0) {
                    todoData.mContent = "";
                    continue;
                }
            }

            // The row is skipped only when its HTML is "" and its stored content is also "".
            // Content is copied only when the row's id appears in mTodoIDs. The XML below is built
            // from mTodoIDs alone.
            if (!("".equals(curStr) && todoData.mContent != null && todoData.mContent.equals(curStr))) {
                for (ToDoData eachToDoData : mTodoIDs) {
                    if (todoData.nToDoID == eachToDoData.nToDoID) {
                        todoData.mContent = curStr;
                        todoListItem.getCheckbox().setTag(todoData);
                        todoListItem.getEditText().setTag(todoData);
                    }
                }
            }
        }
        // A lone, non-check item with empty content counts as an empty memo. mXmlContent becomes
        // "", and both builders stay empty because the loop below does not run.
        if (mTodoIDs.size() == 1 && TextUtils.isEmpty(mTodoIDs.get(0).mContent) && mTodoIDs.get(0).mType != 1) {
            mXmlContent = "";
        } else {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            try {
                docBuilder = docFactory.newDocumentBuilder();
                // Todo item information.
                Document doc = docBuilder.newDocument();
                Element roottodolists = doc.createElement("todolist");
                doc.appendChild(roottodolists);

                for (ToDoData mTodoData : mTodoIDs) {
                    Element listItem = doc.createElement("todolist_item");
                    Attr listItem_state_attr = doc.createAttribute("todo_item_state");
                    listItem_state_attr.setValue("" + mTodoData.isChecked);
                    listItem.setAttributeNode(listItem_state_attr);
                    Attr listItem_type_attr = doc.createAttribute("todo_item_type");
                    listItem_type_attr.setValue("" + mTodoData.mType);
                    listItem.setAttributeNode(listItem_type_attr);
                    Attr listItem_content_attr = doc.createAttribute("todo_item_content");
                    // The attribute value is taken here, before the type-1 branch rewrites
                    // mContent. The XML therefore keeps the content without the delimiter, while
                    // mHtmlContent gets the delimited form.
                    listItem_content_attr.setValue(mTodoData.mContent);

                    if (mTodoData.mContent != null) {
                        String strippedContent = HtmlUtil.stripHtmlToSingleLine(mTodoData.mContent).toString().trim();
                        if (mTodoData.mType == 1) {
                            if (mTodoData.isChecked) {
                                mDisplayContent.append("<CHECK state=true>").append(strippedContent)
                                        .append("</CHECK>");
                            } else {
                                mDisplayContent.append("<CHECK state=false>").append(strippedContent)
                                        .append("</CHECK>");
                            }
                            // An empty check item becomes "<p></p>" before appendDelimiter, so the
                            // delimiter always has a paragraph to attach to. Such items also never
                            // reach the empty-content branch below.
                            if (mTodoData.mContent != null && mTodoData.mContent.equals(""))
                                mTodoData.mContent += "<p></p>";
                            mTodoData.mContent = SyncParseUtils.appendDelimiter(mTodoData.mContent, mTodoData.isChecked);

                        } else {
                            // strippedContent is already trimmed, so a blank item adds just a
                            // newline and each non-empty item adds its text and a newline.
                            if (!TextUtils.isEmpty(strippedContent) && !"\n".equals(strippedContent)) {
                                mDisplayContent.append(strippedContent).append("\n");
                            } else if ("".equals(strippedContent)) {
                                mDisplayContent.append("\n");
                            }
                        }
                    }
                    // appending Html Content
                    if ("".equals(mTodoData.mContent)) {
                        mHtmlContent.append("<p></p>");
                    } else {
                        mHtmlContent.append(mTodoData.mContent);
                    }

                    listItem.setAttributeNode(listItem_content_attr);
                    roottodolists.appendChild(listItem);
                }

                // Html - move the version marker into the first paragraph tag
                if (mHtmlContent.length() > 0) {
                    // Any existing marker is removed first, so the memo never carries two markers
                    // after the insert below. Only the first occurrence is removed.
                    if (mHtmlContent.toString().contains(" value=\"" + "memo2" + "\" ")) {
                        int start = mHtmlContent.indexOf(" value=\"" + "memo2" + "\" ");
                        int end = start + (" value=\"" + "memo2" + "\" ").length();
                        mHtmlContent.replace(start, end, "");
                    }

                    // Inserting at the index of "<p>" plus 2 lands just after "<p", so
                    // "<p>abc</p>" becomes "<p value="memo2" >abc</p>". The marker therefore ends
                    // up on the first paragraph tag only.
                    int insertTagPos = mHtmlContent.indexOf("<p>") + 2;
                    mHtmlContent.insert(insertTagPos, " value=\"" + "memo2" + "\" ");
                }

                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                // Line breaks, including the encoded &#10;, are stripped so the stored XML is a
                // single line.
                mXmlContent = writer.getBuffer().toString().replaceAll("\n|\r|&#10;", "");
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }
    }

    private void openImageView(Uri uri, int orientation) {
        if (keypadHandler != null) {
            // This sends message 0 to keypadHandler; removeFragment cancels pending ones with
            // removeMessages(0).
            keypadHandler.sendEmptyMessage(0);
        }
        // The flag is set even when no session exists and the viewer is not started.
        mIsShowImageViewer = true;
        if (mFragmentAction != null && mFragmentAction.getSession() != null) {
            final Intent intent = new Intent().setClass(getActivity(), ImageViewActivity.class);
            intent.setData(uri);
            intent.putExtra("ImageViewFragment_orientation", orientation);
            intent.putExtra("ImageViewFragment_position", mLastSpanClickPosition);
            intent.putExtra("ImageViewFragment_session_id", mFragmentAction.getSession().getId());
            final TodoListItem nowlastItem = (TodoListItem) mTodoListLayout.getFocusedChild();
            // indexOfChild gives -1 when no row has focus.
            int index = mTodoListLayout.indexOfChild(nowlastItem);
            intent.putExtra("ImageViewFragment_focusablechildpos", index);
            startActivityForResult(intent, 20002);
        }
    }

    private void cancelCurrentContent(final boolean viewMode) {
        Session ss = mFragmentAction.getSession();

        // Only a dirty draft evicts its attached images from the bitmap cache, since its changes
        // are being dropped.
        if (ss.isDirty() && ss.isDraft()) {
            ArrayList<Uri> imageAttachmentList = getAttachmentList();
            for (Uri imageattached : imageAttachmentList) {
                HtmlImageSpan.removeBitmapFromCache(imageattached);
            }
        }
        // The thumbnail and widget update happen before cancelEditing ends the session.
        if (isNeedThumbnailCreation) {
            ss.createThumbnail();
        }
        if (isNeedWidgetUpdate) {
            sendUpdateAllWidgetBroadcastEvent();
        }
        Logger.d("MemoContentFragment", "cancelCurrentContent()");
        ss.cancelEditing();
        if (!viewMode) {
            mIsDiscardBackPressed = true;
            if (getActivity() instanceof Main) {
                removeFragment();
            } else {
                mFragmentAction.onFragmentSuicide(getTag());
            }
        }
    }

    private void saveCurrentContent(final boolean viewMode) {
        Logger.d("MemoContentFragment", "saveCurrentContent()");
        // The save is deferred: 400 ms when there is no mobile keyboard and no multi-window,
        // otherwise 300 ms.
        int delayTime = 0;
        if (!Utils.isMobileKeyboard(getActivity()) && !isMultiwindow()) {
            delayTime = 400;
        } else {
            delayTime = 300;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is set before cancelOrSave, so the save sees it.
                saveExistingMemoonCall = true;
                cancelOrSave();
                removeFragment(viewMode);
            }
        }, delayTime);
    }

    private void removeFragment(final boolean viewMode) {
        // In view mode, nothing is removed and no keypad handling happens.
        if (!viewMode) {
            mIsDiscardBackPressed = true;
            if (getActivity() instanceof Main) {
                if (mIsEditMode) {
                    // This cancels any pending message 0, such as the one openImageView sends,
                    // before the keypad is hidden.
                    keypadHandler.removeMessages(0);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && mCurrentEditText != null) {
                        imm.hideSoftInputFromWindow(mCurrentEditText.getWindowToken(), 0);
                    }

                }
                removeFragment();
                // The restore listener fires at most once, because the flag is cleared first. A
                // successful save clears it as well in updateFlagToLoadMemo.
                if (requiredToResoreLastmemo && updateCurrentMemoListner != null) {
                    requiredToResoreLastmemo = false;
                    updateCurrentMemoListner.onEvent();
                }
            } else {
                if (getActivity() instanceof MemoContentActivity) {
                    mFragmentAction.onFragmentSuicide(getTag());
                }
            }
        }
    }

    private void cancelOrSave() {

        boolean isTitleEmpty = false;
        mNeedTaskChangeSave = false;
        // This must run first: it rebuilds mHtmlContent, mDisplayContent and mXmlContent, which
        // everything below reads.
        prepareSaveData();

        final Session ss = mFragmentAction.getSession();
        if (ss != null) {

            if (mTitle != null) {
                String title = mTitle.getText().toString();

                // A draft or auto-saved memo with no title and no body text gets a generated
                // title. isTitleEmpty is kept for loggingSave.
                if ((ss.isDraft() || mIsAutoSave) && title.trim().length() == 0
                        && getPlainText().trim().length() == 0) {
                    isTitleEmpty = true;
                    title = getTitleForDraftMemo();
                }
                ss.setTitle(title);
            }

            String content = mHtmlContent.toString();

            // For a draft, empty XML means an empty memo, so the HTML content is cleared as well.
            if (ss.isDraft() && mXmlContent.trim().length() == 0) {
                // means empty memo and empty tag
                content = "";
            }

            ss.setIsFromSave(true);
            ss.setDrawingEdited(isNeedThumbnailCreation);
            ss.setContent(content);
            ss.setXmlContent(mXmlContent);
            ss.setDisplayContent(mDisplayContent.toString());
            // A thumbnail is created before the dirty check, so it is built even when the draft is
            // then discarded.
            ss.createThumbnail();
            // A draft that is not dirty is discarded rather than saved. The empty-memo toast shows
            // only after an explicit back/discard or a save press.
            if (ss.isDraft() && !ss.isDirty()) {
                Logger.d("MemoContentFragment", "cancelOrSave() cancel: " + ss.getId());
                ss.cancelEditing();
                mIsSkipSaveToast = true;
                Utils.mIsCategoryChanged = mIsMemoCategoryChanged;
                Utils.mCurCategoryID = mChangedCategoryId;
                if (mIsDiscardBackPressed || mIsSaveButtonPressed) {
                    Utils.showToast(getActivity(), R.string.empty_memo);
                    mIsNeedAddAnim = false;
                }
            } else if (ss.isDirty()) {
                Logger.d("MemoContentFragment", "cancelOrSave() save: " + ss.getId());
                // In the add-animation path, saveMemo runs only for a draft opened from a widget
                // or after a theme change. In that case the return skips the list hand-off, the
                // toasts, the call broadcast and loggingSave.
                if (ss.isDraft() && mIsNeedAddAnim
                        && Utils.HAVE_TWADDDELETELISTANIMATOR_API) {
                    // special case for add animation
                    if (ss.isDraft() && (mIsFromWidget || isthemechange)) {
                        try {
                            mMemoId = ss.saveMemo();
                            sendUpdateAllWidgetBroadcastEvent();
                            return;
                        } catch (Session.SessionException e) {
                            Logger.e("MemoContentFragment", "cancelOrSave()", e);
                        }
                    }
                } else {
                    saveFavoriteMemo();
                    try {
                        mMemoId = ss.saveMemo();
                        if (mIsrequiredTosaveInviewMode) {
                            mIsrequiredTosaveInviewMode = false;
                        }
                        updateFlagToLoadMemo();
                    } catch (Session.SessionException e) {
                        Logger.e("MemoContentFragment", "cancelOrSave()", e);
                    }
                }
                sendUpdateAllWidgetBroadcastEvent();

                // The session and the draft state are handed to MemoListFragment through static
                // fields for its new-item animation.
                if (mIsNeedAddAnim) {
                    MemoListFragment.RUN_NEW_ITEM_ADD_ANIMATION = ss.isDraft();
                    MemoListFragment.sessions = ss;
                }
                Utils.mIsCategoryChanged = mIsMemoCategoryChanged;
                Utils.mCurCategoryID = mChangedCategoryId;
                Utils.isMemoChangedOrSaved = true;
                if (!mIsEditMode) {
                    Utils.isIsMemoChangedViewMode = true;
                }
                Utils.refreshToast(getActivity());
                if (mIsFromSharedMemo) {
                    Utils.showToast(getActivity(), R.string.new_memo_saved);
                }

                // During a call, the saved memo's UUID and the phone number are broadcast to the
                // call app.
                if (duringCall) {
                    final Intent callMemoIntent = new Intent("com.android.server.telecom.action.CREATETOCALL");
                    callMemoIntent.putExtra("memo_uuid", ss.getUUID());
                    callMemoIntent.putExtra("memo_number", phoneNumber);
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(callMemoIntent);
                    }
                    Logger.e("MemoContentFragment", "sendBroadcast for call app");
                }

            } else {
                Logger.d("MemoContentFragment", "cancelOrSave() does nothing");
            }
            // isDraft is read again after saving, so the outcome depends on what saveMemo did to
            // the session.
            if (ss.isDraft()) {
                loggingSave(isTitleEmpty);
            }

        }

    }

    private void updateFlagToLoadMemo() {
        requiredToResoreLastmemo = false;
        // Reloading the current memo is turned off for view mode, view-mode saves, memo-file
        // content, unscaled multi-window and shared memos.
        if (!mIsEditMode || mIsrequiredTosaveInviewMode || MemoContentActivity.isContentFromMemoFile || isMultiWindowAndNotScaleWindow()
                || Main.isFromSharedMemo) {
            Utils.isLoadingCurrentMemoEnabled = false;
        } else {
            Utils.isLoadingCurrentMemoEnabled = true;
        }
    }

    private void updateFlagToLoadMemoAfterDelete() {
        requiredToResoreLastmemo = false;
        // A deleted memo is not reloaded for memo-file content, or in multi-window outside a pen
        // window.
        if (MemoContentActivity.isContentFromMemoFile || (isMultiwindow() && !isPenWindow())) {
            Utils.isLoadingDeletedMemoEnabled = false;
        } else {
            Utils.isLoadingDeletedMemoEnabled = true;
        }
    }

    private void deletingCurrentContent() {
        Logger.d("MemoContentFragment", "deletingCurrentContent()");

        Session ss = mFragmentAction.getSession();

        // An id of -1 has no stored memo, so only the fragment is removed.
        if (ss.getId() != -1L) {
            try {
                if (mIsEditMode) {
                    // In edit mode, pending edits are saved before the memo is deleted.
                    ss.saveMemo();
                    Utils.SetIsFromDeleteMemo(true);
                }
                // The activity may be gone after the save, so the deletion and broadcast are
                // skipped.
                if (getActivity() == null) {
                    return;
                }
                ArrayList<Integer> mIDsBeingDeleted = new ArrayList<Integer>();
                // The id is narrowed to int for the deletion list.
                mIDsBeingDeleted.add((int) ss.getId());

                MemoDataHandler.deletingMemos(getActivity(), mIDsBeingDeleted);
                // For widget-launched memos, deleteMemos is also called after deletingMemos.
                if (mIsFromWidget) {
                    MemoDataHandler.deleteMemos(getActivity(), mIDsBeingDeleted, null);
                }
                // Attached file deletion from cache for removed session
                ArrayList<String> mInitialFileUUIDsList = ss.getInitialFileUUIDsList();

                // Cached bitmaps for files the memo held when opened are evicted.
                for (int i = 0; i < mInitialFileUUIDsList.size(); i++) {
                    String mFileUUID = mInitialFileUUIDsList.get(i);
                    Uri fileUri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, mFileUUID);
                    HtmlImageSpan.removeBitmapFromCache(fileUri);
                }

                final Intent callMemoIntent = new Intent("com.android.server.telecom.action.DELETETOCALL");
                callMemoIntent.putExtra("memo_uuid", ss.getUUID());
                getActivity().sendBroadcast(callMemoIntent);
                Logger.e("MemoContentFragment", "sendBroadcast delete for call app");
            } catch (MemoDataHandler.MemoDataHandlerException mdhe) {
                Logger.d("MemoContentFragment", "deletingCurrentContent()", mdhe);
            } catch (Session.SessionException se) {
                Logger.e("MemoContentFragment", "deletingCurrentContent()", se);
            }
        }
        // This runs even when the id was -1 or deletion threw, so the editor always closes.
        if (getActivity() instanceof Main) {
            removeFragment();
            updateFlagToLoadMemoAfterDelete();
        } else {
            mFragmentAction.onFragmentSuicide(getTag());
        }
    }

    private ArrayList<Uri> getAttachmentList() {
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        final int viewCount = mTodoListLayout.getChildCount();

        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            // Spans are read from a copy of the row text.
            SpannableStringBuilder sb = new SpannableStringBuilder(rowItem.getEditText().getText());

            Object[] objArr = sb.getSpans(0,
                    sb.length(), HtmlImageSpan.class);

            if (objArr != null) {
                for (Object obj : objArr) {
                    if (obj instanceof HtmlImageSpan) {
                        HtmlImageSpan sp = (HtmlImageSpan) obj;
                        uriList.add(sp.getContentUri());
                    }
                }
            }
        }
        return uriList;
    }
}
