package com.samsung.android.app.memo.control.ui.editor;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Rows of mTodoListLayout and entries of mTodoIDs are kept at the same positions, so an index
 * found in one list is used for the other. An entry with mType 1 is a to-do row with its checkbox
 * shown; mType 0 is a plain row.
 */
public final class MemoContentFragment extends Fragment
        implements View.OnClickListener, ClickableSpanType.OnClickListener,
        RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback,
        RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {
    Handler mAddRowHandler;
    private FragmentActionInterface mFragmentAction;
    private Button mTodoButton;
    private View v;
    private boolean mIsEditMode;
    public static boolean isForwardDel = false;
    private LinearLayout mTodoListLayout;
    private ArrayList<ToDoData> mTodoIDs;
    private int mTodoItemID;
    private float mFontSize;
    private boolean mIsCheckedInserted;
    private boolean mIsAccessibilityDisabled;
    private RichEditor mCurrentEditText;
    private int index_for_remove;
    View.OnFocusChangeListener editTextFocusListener;
    View.OnTouchListener editTextTouchListener;

    /**
     * equals is not overridden, so indexOf and remove find the exact instance stored as a view
     * tag, not an equal copy.
     */
    private static class ToDoData {
        public ToDoData(int id, String tag, boolean ischecked, int mType) {
            mContent = tag;
            nToDoID = id;
            isChecked = ischecked;
            this.mType = mType;
        }

        public String mContent;
        public int nToDoID;
        public boolean isChecked;
        public int mType;
    }

    private View.OnClickListener addCheckBoxClickListener;


    /**
     * Backspace on the current row. On a sole empty row it only refreshes the hint or drops the
     * to-do state. With the caret at the start, a to-do row loses its checkbox, and a plain row is
     * merged into the row above it.
     */
    protected void handleBackspace(View v) {
        ToDoData data = (ToDoData) v.getTag();
        int size = mTodoListLayout.getChildCount();
        int index = mTodoIDs.indexOf(data);
        // getChildAt returns null when index - 1 is out of range, so prevItem is null for the
        // first row or when data is not in mTodoIDs.
        TodoListItem prevItem = (TodoListItem) mTodoListLayout.getChildAt(index - 1);
        // -1 lets getContentLength count every row until a merge marks one for removal.
        index_for_remove = -1;
        TodoListItem CurrentRow = getCurrentRow();
        if (CurrentRow == null) return;
        RichEditor currEditText = CurrentRow.getEditText();
        CheckBox checkbox = CurrentRow.getCheckbox();
        View paddingView = CurrentRow.getPaddingView();

        ToDoData curData = (ToDoData) currEditText.getTag();
        int selectionStart = currEditText.getSelectionStart();
        int SelectionEnd = currEditText.getSelectionEnd();

        String text = currEditText.getText().toString();
        int length = currEditText.getText().toString().length();

        if (size == 1 && TextUtils.isEmpty(text) && checkbox.getVisibility() == View.GONE) {
            updateHint(currEditText);

        } else if (size == 1 && TextUtils.isEmpty(text) && (checkbox.getVisibility() == View.VISIBLE)) {
            if (length == 0) {
                if (checkbox.isChecked()) {
                    checkbox.setChecked(false);
                    currEditText.setPaintFlags(currEditText.getPaintFlags()
                            & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    currEditText.setTextColor(getResources().getColor(R.color.edit_font_color));
                }
            }
            checkbox.setVisibility(View.GONE);
            paddingView.setVisibility(View.GONE);
            currEditText.setChecked(false);
            currEditText.scaleImage(false);
            curData.mType = 0;
            curData.isChecked = false;
            mIsCheckedInserted = false;

            currEditText.setTag(curData);
            checkbox.setTag(curData);
            mTodoListLayout.invalidate();
            mTodoIDs.set(index, curData);
            updateInsertTodoButton();

            updateHint(currEditText);
        } else if (selectionStart <= 0 || SelectionEnd <= 0 || length <= 1) {
            if (selectionStart == 0 && SelectionEnd == 0 && (checkbox.getVisibility() == View.VISIBLE)) {
                if (checkbox.isChecked()) {
                    checkbox.setChecked(false);
                }
                currEditText.setChecked(false);
                checkbox.setVisibility(View.GONE);
                paddingView.setVisibility(View.GONE);
                currEditText.scaleImage(false);

                mIsCheckedInserted = false;

                curData.mType = 0;
                if (curData.isChecked) {
                    currEditText.setPaintFlags(currEditText.getPaintFlags()
                            & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    currEditText.setTextColor(getResources().getColor(R.color.edit_font_color));
                }
                curData.isChecked = false;
                currEditText.setTag(curData);
                checkbox.setTag(curData);
                mTodoListLayout.invalidate();

                // index is -1 when the tag is not in mTodoIDs; set(-1) would throw.
                if (index != -1) {
                    mTodoIDs.set(index, curData);
                }
                updateInsertTodoButton();

            } else if (selectionStart == 0 && SelectionEnd == 0 && (checkbox.getVisibility() == View.GONE)
                    && prevItem != null) {
                // Merge this row into the previous one and remove it
                if (index > 0 && length > 0) {
                    String htmlContent = prevItem.getEditText().getHtml().toString();
                    // Plain-text length of the row above before the merge, so the caret lands at
                    // the join.
                    int cursorPos = prevItem.getEditText().getText().toString().length();
                    String currHtmlContent = currEditText.getHtml().toString();

                    // Splice the two paragraphs into one. For "<p>ab</p>" and "<p>cd</p>",
                    // dropping the last "</p>" and the first "<p>" gives "<p>ab" + "cd</p>" =
                    // "<p>abcd</p>".
                    if (!TextUtils.isEmpty(htmlContent) && htmlContent.lastIndexOf("</p>") != -1) {
                        htmlContent = htmlContent.substring(0, htmlContent.lastIndexOf("</p>"));
                        // An image at the start of the current row gets an empty paragraph in
                        // front. The splice then yields "<p>ab</p><p><img…", keeping the image in
                        // its own paragraph.
                        if (currHtmlContent.startsWith("<p><img")) {
                            currHtmlContent = "<p></p>" + currHtmlContent;
                        }
                        // When the row above ends in a self-closing tag such as an image, a <br>
                        // puts the joined text on a new line.
                        if (htmlContent.endsWith("/>")
                                && !currHtmlContent.startsWith("<p></p><p><img")) {
                            htmlContent = htmlContent + "<br>"
                                    + currHtmlContent.substring(
                                            currHtmlContent.indexOf("<p>") + "<p>".length());
                        } else {
                            htmlContent = htmlContent
                                    + currHtmlContent.substring(
                                            currHtmlContent.indexOf("<p>") + "<p>".length());
                        }

                    } else {
                        htmlContent = htmlContent + currHtmlContent;
                    }
                    currEditText.setChecked(prevItem.getCheckbox().isChecked());
                    currEditText.scaleImage(prevItem.getCheckbox().getVisibility() == View.VISIBLE);
                    // While both rows are cleared and refilled, getContentLength skips this row,
                    // so its text is not counted twice with the merged copy.
                    index_for_remove = index;

                    CurrentRow.getEditText().setText("");
                    prevItem.getEditText().setText("");
                    prevItem.getEditText().setHtml(0, htmlContent);

                    prevItem.getEditText().setSelection(cursorPos);
                    prevItem.getEditText().setEditMode(true);
                    prevItem.getEditText().requestFocus();


                    mTodoListLayout.removeViewAt(index);
                    index_for_remove = -1;

                } else {
                    mTodoListLayout.removeViewAt(index);
                    prevItem.getEditText().setSelection(prevItem.getEditText().getText().toString().length());
                    prevItem.getEditText().setFocusable(true);
                    prevItem.getEditText().requestFocus();
                    prevItem.getEditText().setEditMode(true);
                }
                // Data is removed only after its view, so both lists shrink together.
                mTodoIDs.remove(data);
            }

            // Once a single row is left, its hint may need to show again.
            if (mTodoListLayout.getChildCount() == 1) {
                if (prevItem != null) {
                    updateHint(prevItem.getEditText());
                } else {
                    updateHint(currEditText);
                }
            }
        }
    }

    private void updateHint(RichEditor edittext) {
        // The hint shows only when no to-do row is active, and either one row exists or the
        // content is empty.
        if (mIsCheckedInserted || (mTodoListLayout.getChildCount() != 1 && getContentLength(true) > 0)) {
            edittext.setHint("");
        } else {
            edittext.setHint(getActivity().getResources().getString(R.string.editor_hint));
        }
    }

    /**
     * Returns the row holding focus, else the last row. Returns null if the layout is missing or
     * has no rows.
     */
    private TodoListItem getCurrentRow() {
        TodoListItem nowlastItem = null;
        if (null != mTodoListLayout) {
            nowlastItem = (TodoListItem) mTodoListLayout.getFocusedChild();
            mTodoListLayout.indexOfChild(nowlastItem);
            if (nowlastItem == null) {
                int size = mTodoListLayout.getChildCount();
                if (size > 0) {
                    nowlastItem = (TodoListItem) mTodoListLayout.getChildAt(size - 1);
                }
            }
        }
        return nowlastItem;
    }

    /**
     * On an empty row this toggles between plain and to-do and adds nothing. Otherwise it splits
     * the row at the caret into a new row of mType.
     */
    private void addNewRow(final int mType) {
        final TodoListItem nowlastItem = getCurrentRow();
        if (nowlastItem == null) { return; }

        ToDoData mFocusedData = (ToDoData) (nowlastItem.getEditText().getTag());
        final int lastIndex = mTodoIDs.indexOf(mFocusedData);
        getEditorFontSize();
        RichEditor currEditText = nowlastItem.getEditText();
        final CheckBox checkBox = nowlastItem.getCheckbox();
        final View paddingView = nowlastItem.getPaddingView();

        // The split parts are read now, before the posted task changes the row.
        String htmlContent = nowlastItem.getHtmlContent();
        final String htmlCont = (String) nowlastItem.getEditText().getHtmlBeforePos();
        if (htmlContent != null) {
            if (TextUtils.isEmpty(htmlContent)) {

                ToDoData data = (ToDoData) (currEditText.getTag());
                if (data.mType == 1) {
                    checkBox.setVisibility(View.GONE);
                    paddingView.setVisibility(View.GONE);
                    currEditText.scaleImage(false);

                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        currEditText.setPaintFlags(currEditText.getPaintFlags()
                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        currEditText.setTextColor(getResources().getColor(R.color.edit_font_color));
                    }

                    data.mType = 0;
                    data.isChecked = false;

                    currEditText.setTag(data);
                    checkBox.setTag(data);
                    mTodoIDs.set(lastIndex, data);
                    mIsCheckedInserted = false;
                    updateInsertTodoButton();
                    currEditText.requestFocus();

                    if (mTodoIDs.size() == 1) {
                        updateHint(nowlastItem.getEditText());
                    }
                    return;
                } else if (data.mType == 0) {
                    checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                    AnimationDrawable todoAnim = (AnimationDrawable) checkBox.getBackground();
                    checkBox.setVisibility(View.VISIBLE);
                    paddingView.setVisibility(View.VISIBLE);
                    currEditText.scaleImage(true);

                    todoAnim.start();

                    data.mType = 1;
                    currEditText.setTag(data);
                    checkBox.setTag(data);
                    mTodoIDs.set(lastIndex, data);
                    mIsCheckedInserted = true;
                    // Updates the to-do toolbar button
                    updateInsertTodoButton();
                    currEditText.requestFocus();

                    if (mTodoIDs.size() == 1) {
                        updateHint(nowlastItem.getEditText());
                    }
                    return;
                }
            }


            // Posted with no delay, so it runs after the rest of this method. The row added below
            // for text after the first newline is already at lastIndex + 1 when this task inserts
            // its own row there, so the caret's new row ends up above it.
            mAddRowHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToDoData oldtagdata = (ToDoData) (nowlastItem.getEditText().getTag());
                    oldtagdata.mContent = htmlCont;
                    nowlastItem.getCheckbox().setTag(oldtagdata);
                    nowlastItem.getEditText().setTag(oldtagdata);
                    mTodoIDs.set(lastIndex, oldtagdata);
                    // IDs only grow, so each new row gets an ID not used before in this session.
                    mTodoItemID++;
                    ToDoData newtagdata = new ToDoData(mTodoItemID, "", false, mType);
                    newtagdata.mContent = (String) nowlastItem.getEditText().getHtmlAfterPosTillNewline();
                    // The current row keeps only the HTML before the caret;
                    // getHtmlAfterPosTillNewline was read first for the new row.
                    nowlastItem.getEditText().setHtml(0, oldtagdata.mContent);
                    nowlastItem.getEditText().setHint("");
                    mTodoIDs.add(lastIndex + 1, newtagdata);
                    final TodoListItem item = new TodoListItem(MemoContentFragment.this.getActivity(), mType);
                    final CheckBox checkBox = item.getCheckbox();
                    final RichEditor richEditText = (RichEditor) item.getEditText();
                    richEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
                    checkBox.setTag(newtagdata);
                    // The animation runs on a temporary background; the original is put back after
                    // checkbox_animation_duration, 200 ms.
                    final Drawable temp_background = checkBox.getBackground();
                    checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                    AnimationDrawable todoAnim = (AnimationDrawable) checkBox.getBackground();
                    todoAnim.start();

                    int checkbox_animation_duration = 200;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkBox.setBackground(temp_background);
                        }
                    }, checkbox_animation_duration);
                    if (mType == 1) {
                        richEditText.scaleImage(true);
                    } else {
                        richEditText.scaleImage(false);
                    }
                    richEditText.setTag(newtagdata);
                    richEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Enter on a to-do row within the size limit: a row with text starts a
                            // new to-do row, and an empty one becomes a plain row. Returning true
                            // consumes the action.
                            if ((getContentLength(true) < RichEditor.mMaxCharSize)
                                    && mIsCheckedInserted && null != event) {
                                if (KeyEvent.ACTION_DOWN == event.getAction()) {

                                    String str = richEditText.getText().toString().trim();

                                    if (!TextUtils.isEmpty(str)) {
                                        addNewRow(1);
                                    } else {
                                        handleDoubleEnter();
                                    }
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    richEditText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // The key is consumed only when the backspace leaves the editor empty.
                            // Otherwise false lets the editor apply the deletion itself.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (!isEditorEmpty()) {
                                    if (keyCode == KeyEvent.KEYCODE_DEL
                                            || (Utils.isVirtualKeyboard(event) && keyCode == KeyEvent.KEYCODE_BACK)) {

                                        handleBackspace(v);
                                        MemoContentFragment.isForwardDel = false;

                                        if (isEditorEmpty()) {
                                            return true;
                                        }
                                    }
                                }
                                // The static flag is only set here and cleared after
                                // handleBackspace.
                                if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                                    MemoContentFragment.isForwardDel = true;
                                }
                            }
                            return false;
                        }
                    });
                    richEditText.setMemoContentListner(MemoContentFragment.this);

                    richEditText.setCurrentMemoId(mFragmentAction.getSession());
                    checkBox.setOnClickListener(addCheckBoxClickListener);
                    richEditText.setOnTouchListener(editTextTouchListener);
                    richEditText.setOnFocusChangeListener(editTextFocusListener);
                    richEditText.setSpanOnClickListener(MemoContentFragment.this);
                    richEditText.setEditMode(mIsEditMode);
                    richEditText.setHtml(0, newtagdata.mContent);

                    nowlastItem.getEditText().setHint("");


                    // Posted so the caret is placed after setHtml and after the row is added to
                    // the layout.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            richEditText.setSelection(0);
                        }
                    });

                    // Inserted at the same index as newtagdata in mTodoIDs to keep both lists
                    // aligned.
                    mTodoListLayout.addView(item, lastIndex + 1);
                    richEditText.requestFocus();
                    showSoftInput(richEditText);
                }
            }, 0);

            // Text after the first newline in the current row becomes its own plain row at
            // lastIndex + 1.
            if (!"".equals((String) nowlastItem.getEditText().getHtmlAfterFirstNewline())) {
                mTodoItemID++;
                ToDoData newtagdata = new ToDoData(mTodoItemID, "", false, 0);

                newtagdata.mContent = (String) nowlastItem.getEditText().getHtmlAfterFirstNewline();
                addRow(0, newtagdata, lastIndex + 1);
                mTodoIDs.add(lastIndex + 1, newtagdata);
            }


            getCurrentEditorView();

            initializeDragListener();
            setEditorFontSize();
        }
    }

    private void parseData(String data) {
        boolean state = false;
        String content = "";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DTDs where the parser supports it, so no external entities are resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();

            Document doc = builder.parse(new InputSource(new StringReader(data)));
            NodeList nodeList = doc.getElementsByTagName("todolist_item");
            if (nodeList.getLength() == 0) {
                mTodoIDs.add(new ToDoData(mTodoItemID, content, state, 0));
            }
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node instanceof Element) {
                    // Boolean.valueOf gives true only for "true" in any letter case; anything else
                    // is unchecked.
                    state = Boolean.valueOf(node.getAttributes().getNamedItem("todo_item_state")
                            .getNodeValue());
                    int Type = Integer.parseInt(node.getAttributes().getNamedItem("todo_item_type")
                            .getNodeValue());

                    content = node.getAttributes().getNamedItem("todo_item_content").getNodeValue();

                    // Any type other than 1 is stored as a plain row.
                    if (1 == Type) {
                        mTodoIDs.add(new ToDoData(mTodoItemID, content, state, 1));
                    } else {
                        mTodoIDs.add(new ToDoData(mTodoItemID, content, state, 0));
                    }
                    mTodoItemID++;

                }

            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * With accessibility not disabled, the cached editor is refreshed from the current row, and in
     * view mode it is made non-focusable on the UI thread. Otherwise the last cached editor is
     * returned unchanged.
     */
    public RichEditor getCurrentEditorView() {	
    	if (!mIsAccessibilityDisabled){
    		final TodoListItem nowlastItem = getCurrentRow();
            if (nowlastItem != null) {
            	mCurrentEditText = nowlastItem.getEditText();
            }
            if( mCurrentEditText != null && !mIsEditMode && getActivity() != null){
            	getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	mCurrentEditText.setFocusable(false);
                    }
                });
            }
    	}
        return mCurrentEditText;
    }

    public RichEditor getCurrentEditorView(int index) {
        // A negative index means the last row. An index past the end leaves the cached editor
        // unchanged.
        if (index < 0) { index = mTodoListLayout.getChildCount() - 1; }
        TodoListItem nowlastItem = (TodoListItem) mTodoListLayout.getChildAt(index);
        if (nowlastItem != null) {
            mCurrentEditText = nowlastItem.getEditText();
        }
        return mCurrentEditText;
    }

    /**
     * Turns an empty to-do row back into a plain row.
     */
    private void handleDoubleEnter() {
        // Uses the focused row only, with no fallback to the last row as getCurrentRow has.
        TodoListItem nowlastItem = (TodoListItem) mTodoListLayout.getFocusedChild();
        RichEditor richEditor = nowlastItem.getEditText();
        ToDoData mFocusedData = (ToDoData) richEditor.getTag();
        int lastIndex = mTodoIDs.indexOf(mFocusedData);
        int size = mTodoListLayout.getChildCount();
        String plainContent = nowlastItem.getItemStr();

        if (plainContent != null) {
            if (plainContent.trim().length() == 0) {
                ToDoData data = (ToDoData) (richEditor.getTag());
                if (data.mType == 1) {
                    if (nowlastItem.getCheckbox().isChecked()) {
                        nowlastItem.getCheckbox().setChecked(false);
                        richEditor.setPaintFlags(richEditor.getPaintFlags()
                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        richEditor.setTextColor(getResources().getColor(R.color.edit_font_color));
                    }
                    nowlastItem.getCheckbox().setVisibility(View.GONE);
                    nowlastItem.getPaddingView().setVisibility(View.GONE);

                    data.mType = 0;
                    data.isChecked = false;
                    richEditor.scaleImage(false);

                    richEditor.setTag(data);
                    nowlastItem.getCheckbox().setTag(data);
                    mTodoIDs.set(lastIndex, data);
                    mIsCheckedInserted = false;
                    updateInsertTodoButton();

                    // plainContent is untrimmed here, so a whitespace-only row keeps its hint
                    // unchanged.
                    if (size == 1 && TextUtils.isEmpty(plainContent)) {
                        updateHint(richEditor);
                    }
                }
            }
        }
    }

    private void updateInsertTodoButton() {
        if (mTodoButton != null) {
            if (mIsCheckedInserted) {
                mTodoButton.setContentDescription(getResources().getString(R.string.toolbar_task));
                mTodoButton.setSelected(true);

                mTodoButton.setContentDescription(getResources().getString(R.string.toolbar_task)
                        + " "
                        + getResources().getString(R.string.task_selected));
            } else {

                mTodoButton.setSelected(false);
                mTodoButton.setContentDescription(getResources().getString(R.string.toolbar_task)
                        + " "
                        + getResources().getString(R.string.task_not_selected));
            }
        }
    }

    private void showSoftInput(final View view) {
        if (getActivity() != null) {
                  InputMethodManager im = (InputMethodManager) getActivity()
                          .getSystemService(Context.INPUT_METHOD_SERVICE);
                  im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
          }
    }

    /**
     * Length as counted against the memo limit: 2 for each shown checkbox, 1 separator for each
     * row after the first, plus the text minus any selected characters, which typing would
     * replace. A to-do row "ab" followed by a plain "cde" gives 2 + 2 + 1 + 3 = 8. With
     * isAllIncluded false, the focused row's text is left out, but its checkbox and separator
     * still count.
     */
    @Override
    public int getContentLength(boolean isAllIncluded) {
        int contentLength = 0;
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            // The row being merged away in handleBackspace is skipped entirely.
            if (i == index_for_remove) {
                continue;
            }
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            if (rowItem.getCheckbox().getVisibility() == View.VISIBLE) {
                contentLength += 2;
            }
            if (i > 0) {
                contentLength++;
            }
            if (isAllIncluded || !rowItem.getEditText().hasFocus()) {
                int charsUnderSelection = 0;
                if (rowItem.getEditText().getSelectionStart() != rowItem.getEditText()
                        .getSelectionEnd()) {
                    charsUnderSelection = Math.abs(rowItem.getEditText().getSelectionStart()
                            - rowItem.getEditText().getSelectionEnd());
                }

                contentLength += rowItem.getEditText().getText().length() - charsUnderSelection;
            }
        }

        return contentLength;
    }

    @Override
    public int getImageCount() {
        int imageCount = 0;
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            imageCount += totalImageCount(rowItem.getEditText());
        }
        return imageCount;
    }

    /**
     * Sums totalDrawingImageCount over every row, like getImageCount does with totalImageCount.
     */
    public int getDrawingImageCount() {
        int imageCount = 0;
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            imageCount += totalDrawingImageCount(rowItem.getEditText());
        }
        return imageCount;
    }
}
