package com.samsung.android.app.memo.control.ui.editor;
import android.app.Fragment;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.webview.WebFragment;
import java.util.ArrayList;

public final class MemoContentFragment extends Fragment implements View.OnClickListener, ClickableSpanType.OnClickListener,
        RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback, RichEditor.MemoContentLimitListner,
        AttachSheetFragment.OnAttachInterfaceListener {

    private FragmentActionInterface mFragmentAction;
    private View v;
    private Toolbar mToolbar;
    private EditText mTitle;

    private TextView mModifiedTime;
    private View mSeperator;

    /**
     * Per-row state, stored as the tag of both the row's editor and its checkbox. getRowType
     * distinguishes mType values 1 and 0.
     */
    private static class ToDoData {
        public int nToDoID;
        public String mContent;
        public boolean isChecked;
        public int mType;

        public ToDoData(int id, String tag, boolean ischecked, int mType) {
            nToDoID = id;
            mContent = tag;
            isChecked = ischecked;
            this.mType = mType;
        }
    }

    private ArrayList<ToDoData> mTodoIDs;
    public static boolean mIsInitViewEnd;
    private boolean mIsEditMode;
    private String mSearchString;
    private LinearLayout mTodoListLayout;
    private RichEditor mCurrentEditText;
    private boolean mIsCheckedInserted;
    private boolean mIsrequiredTosaveInviewMode;

    private VoiceInfo mCurrentVoiceInfo;
    private WebFragment mWebFragment;

    private float mFontSize;
    private boolean mIsSavingThenClose;
    private boolean mIsSaveButtonPressed;
    private boolean mIsSkipSaveToast;
    private long mLastRequestClose;

    public static boolean isForwardDel = false;
    private boolean mIsBTSavePressed;
    private boolean mTitleTouched;

    private OnEventListener mComposerCloseListener;
    private boolean requiredToResoreLastmemo;

    Handler keypadHandler;

    private VoiceViewLayout mVoiceView;

    public boolean mIsAttachViewVisible;

    View.OnFocusChangeListener editTextFocusListener;

    View.OnTouchListener editTextTouchListener;

    private View.OnClickListener addCheckBoxClickListener;

    /**
     * Handles hardware keyboard shortcuts (Ctrl+S save, Ctrl+Z undo, Ctrl+Y
     * redo), the menu key and the back key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_D: {
                if (keyEvent.isCtrlPressed()) {

                }
                break;
            }
            case KeyEvent.KEYCODE_F: {
                if (keyEvent.isCtrlPressed()) {

                }
                break;
            }
            case KeyEvent.KEYCODE_N: {
                if (keyEvent.isCtrlPressed()) {

                }
                break;
            }
            case KeyEvent.KEYCODE_S: {
                // This branch sets mIsBTSavePressed to true at its end, so a repeated Ctrl+S is
                // ignored until something clears the flag.
                if (!mIsBTSavePressed && keyEvent.isCtrlPressed()) {
                    requiredToResoreLastmemo = true;
                    mIsSaveButtonPressed = true;
                    // Voice content is saved only when the view, the voice info and its URI are
                    // all present.
                    if (mVoiceView != null && mCurrentVoiceInfo != null && mCurrentVoiceInfo.mUri != null) {
                        mVoiceView.save();
                    }
                    if (mIsAttachViewVisible) {
                        hideAttachedFragment(true, false);
                    }
                    // Both flags are set before saveCurrentContent(false) runs, and
                    // mIsSavingThenClose is cleared only after it.
                    mIsSkipSaveToast = true;
                    keypadHandler.sendEmptyMessage(0);
                    mCurrentEditText.unregisterClipboard();
                    saveCurrentContent(false);
                    mIsSavingThenClose = false;
                    mIsBTSavePressed = true;
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_Z: {
                // Undo applies only when the title exists and does not hold focus; redo has no
                // such check.
                if (keyEvent.isCtrlPressed() && mTitle != null && !mTitle.hasFocus()) {
                    mCurrentEditText.undo();
                }
                // Z and Y key-ups are consumed even without Ctrl, so they never reach other
                // handlers.
                return true;
            }
            case KeyEvent.KEYCODE_Y: {
                if (keyEvent.isCtrlPressed()) {
                    mCurrentEditText.redo();
                }
                return true;
            }
            // An expanded web fragment gets its own popup menu. Otherwise the toolbar overflow is
            // shown, and the key is left unhandled only when there is no toolbar.
            case KeyEvent.KEYCODE_MENU: {
                if (mWebFragment != null && mWebFragment.isExpanded()) {
                    mWebFragment.showPopupMenu();
                } else {
                    if (getToolbar() != null) {
                        getToolbar().showOverflowMenu();
                        return true;
                    } else {
                        return false;
                    }

                }

                return true;
            }
            // The back key is always consumed; a close is requested only when onBackPressed
            // returns true.
            case KeyEvent.KEYCODE_BACK: {
                if (onBackPressed()) {
                    requestClose();
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Requests closing the composer. In edit mode the discard dialog is shown;
     * otherwise the content is saved or the fragment is removed.
     *
     * @return true if the edit mode discard dialog was requested or the split
     *         mode is 1
     */
    public boolean requestClose() {
        long mCurRequestClose = System.currentTimeMillis();
        // Requests within 1000 ms of the last accepted one are dropped, and only accepted calls
        // move mLastRequestClose. With calls at 0, 600 and 1200 ms, the 600 ms call is dropped and
        // the 1200 ms call is accepted, because 1200 - 0 >= 1000.
        if (mCurRequestClose - mLastRequestClose < 1000) {
            // Throttled: Too Fast calls
            return false;
        }
        mLastRequestClose = mCurRequestClose;
        boolean handledBySplitView = false;

        if (mIsEditMode) {
            keypadHandler.sendEmptyMessage(0);
            // The discard dialog is posted 100 ms after message 0 is sent to keypadHandler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDiscardDialog();
                }
            }, 100);

            handledBySplitView = true;
        } else {
            if (mIsrequiredTosaveInviewMode) {
                saveCurrentContent(false);
            } else {
                removeFragment(false);
            }
            // Outside edit mode the close counts as handled only in split mode 1. getSplitMode
            // returns -1 when the host is not Main.
            if (getSplitMode() == 1) {
                handledBySplitView = true;
            }
        }
        return handledBySplitView;
    }

    private void removeFragment() {
        if (mComposerCloseListener != null) {
            mComposerCloseListener.onEvent();
        }
    }

    public void removeOptionMenu() {
        keypadHandler.sendEmptyMessage(0);
        if (mToolbar != null && mToolbar.getMenu() != null) {
            mToolbar.getMenu().clear();
        }
    }

    public int getSplitMode() {
        return getActivity() instanceof Main ? ((Main) getActivity()).getSplitMode() : -1;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean isEditorFocussed() {
        return mCurrentEditText != null && mCurrentEditText.isFocused();
    }

    public boolean isTitleFocussed() {
        return mTitle != null && mTitle.isFocused();
    }

    public boolean isEditorEmpty() {
        // Empty means getContentLength(true) returns 0.
        return getContentLength(true) == 0;
    }

    private void inflateView(boolean isEditMode) {

        final int todoSize = mTodoIDs.size();
        if (!mIsEditMode) {
            mSeperator.setVisibility(View.GONE);
            mTitle.setHint("");
            mTodoListLayout.requestFocus();
            mTodoListLayout.setFocusable(true);
            mTodoListLayout.setOnKeyListener(this);

            if (!mSearchString.isEmpty()) {
                Utils.highlightTextForList(mSearchString, mTitle);
            }
        }

        if (isEditMode) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setFocusable(true);
            mModifiedTime.setVisibility(View.GONE);
            mTitle.setCursorVisible(false);

        } else {
            mTitle.setCursorVisible(false);
            mTitle.setFocusable(false);
        }

        // Stays false while rows are being added and turns true only after every row exists and
        // focus is set. Being static, it is shared by all instances.
        mIsInitViewEnd = false;


        getEditorFontSize();

        for (Object o : mTodoIDs) {
            final ToDoData todoData = (ToDoData) o;
            if (todoData == null) {
                continue;
            }

            final String tag = todoData.mContent;
            final boolean isChecked = todoData.isChecked;
            int type = todoData.mType;
            final TodoListItem item = new TodoListItem(getActivity(), type);

            final CheckBox mCheckBox = item.getCheckbox();
            final RichEditor richEditText = item.getEditText();
            // After the loop this holds the editor of the last row added.
            mCurrentEditText = richEditText;
            if (!mIsEditMode) {
                mCurrentEditText.setFocusable(false);
            }
            richEditText.setTag(todoData);
            richEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
            mCheckBox.setTag(todoData);

            richEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean isDoubleEnterPressed = false;

                    // Enter is handled only in checklist mode, only on key-down with a non-null
                    // event, and only while the content is under mMaxCharSize. A non-empty row
                    // adds a new type 1 row unless isMaximumContentReached(3) holds. An empty row
                    // goes to handleDoubleEnter. Returning true consumes the action.
                    if (getContentLength(true) < RichEditor.mMaxCharSize) {
                        if (mIsCheckedInserted && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {

                            if (!TextUtils.isEmpty(richEditText.getText().toString().trim())) {
                                if (mCurrentEditText != null && mCurrentEditText.isMaximumContentReached(3)) {
                                    return true;
                                }

                                addNewRow(1);
                            } else {
                                handleDoubleEnter();
                            }
                            isDoubleEnterPressed = true;
                        }

                    }
                    return isDoubleEnterPressed;
                }
            });

            richEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    RichEditor edittext;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!isEditorEmpty()
                                && ((keyCode == KeyEvent.KEYCODE_DEL) || (Utils.isVirtualKeyboard(event)
                                && (keyCode == KeyEvent.KEYCODE_BACK)))) {
                            handleBackspace(v);
                            isForwardDel = false;

                            if (isEditorEmpty()) {
                                return true;
                            }
                        }

                        // This static flag is shared across instances. Forward-delete sets it, and
                        // the backspace path above clears it.
                        if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                            isForwardDel = true;
                        }

                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            TodoListItem CurrentRow = getCurrentRow();
                            int size = mTodoListLayout.getChildCount();
                            if (CurrentRow != null) {
                                edittext = CurrentRow.getEditText();
                                CheckBox checkbox = CurrentRow.getCheckbox();

                                String text = edittext.getText().toString();
                                handleBackspace(v);
                                // The hint comes back only for a single row whose text was empty
                                // before handling and whose checkbox is hidden.
                                if (size == 1 && TextUtils.isEmpty(text) && checkbox.getVisibility() == View.GONE) {
                                    updateHint(edittext);
                                }
                            }
                        }
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        boolean dpadKey;
                        // D-pad up is intercepted only when the event's source and flags equal
                        // exactly these values; any other D-pad up falls through.
                        if ((event.getSource() == 258)
                                && (event.getFlags() == 6)) {
                            dpadKey = true;
                        } else {
                            dpadKey = false;
                        }
                        if (dpadKey) {
                            // Only a caret inside the first line is handled here. With the first
                            // line ending at 20 and the caret at 7, the caret moves to 0; a caret
                            // already at 0 stays put. A selection such as 3..9 is left as it is,
                            // but the key is still consumed.
                            int endOfFirstLine = richEditText.getLayout().getLineEnd(0);
                            int curStart = richEditText.getSelectionStart();
                            int curEnd = richEditText.getSelectionEnd();
                            if (endOfFirstLine <= 0) {
                                return true;
                            }
                            if (curEnd < endOfFirstLine) {
                                if (curStart != 0) {
                                    if (curStart == curEnd) {
                                        richEditText.setSelection(0, 0);
                                    }
                                }
                                return true;
                            }
                        }
                    }

                    if ((keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) && Utils.isMobileKeyboard(getActivity())
                            && mIsAttachViewVisible) {
                        hideAttachedFragment(true, true);
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        TodoListItem CurrentRow = getCurrentRow();
                        if (CurrentRow != null) {
                            // At position 0, left-arrow focus points to the editor itself, so
                            // focus does not leave the row.
                            if (richEditText.getSelectionStart() == 0) {
                                edittext = CurrentRow.getEditText();
                                edittext.setNextFocusLeftId(edittext.getId());
                            }
                        }
                    }
                    return false;

                }
            });

            richEditText.setMemoContentListner(this);

            // Null content is never applied. Empty content is applied only when there are two or
            // more rows, so a lone empty row keeps its default text and hint.
            if (tag != null && (todoSize >= 2 || !tag.isEmpty())) {
                richEditText.setHtml(todoData.nToDoID, tag);
            }
            mCheckBox.setChecked(isChecked);
            richEditText.setChecked(isChecked);

            if (isChecked) {

                richEditText.setPaintFlags(richEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                richEditText.setTextColor(getResources().getColor(R.color.edit_checked_font_color));
            } else {
                richEditText.setPaintFlags(richEditText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                richEditText.setTextColor(getResources().getColor(R.color.edit_font_color));
            }

            // Capitalizes sentences, and passing true turns on auto text.
            richEditText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true));
            mCheckBox.setOnClickListener(addCheckBoxClickListener);
            richEditText.setOnTouchListener(editTextTouchListener);
            richEditText.setOnFocusChangeListener(editTextFocusListener);
            richEditText.setSpanOnClickListener(this);
            richEditText.setEditViewModeChangeListener(this);


            richEditText.setCurrentMemoId(mFragmentAction.getSession());

            if (type == 1) {
                richEditText.scaleImage(true);
            } else {
                richEditText.scaleImage(false);
            }

            if (isEditMode) {
                richEditText.setEditMode(true);
            } else {
                richEditText.setFocusable(false);
                richEditText.setLinks();
            }

            if (!mIsEditMode && !TextUtils.isEmpty(mSearchString)) {
                Utils.highlightTextForDetail(mSearchString, richEditText);
            }

            if ((todoSize == 1) && mIsEditMode) {
                updateHint(richEditText);
            }

            Session s = mFragmentAction.getSession();

            // The modified-time margin is adjusted only for a single empty type 0 row in view mode
            // with a session. It is the dimension difference truncated to int, for example 24.0 -
            // 8.0 gives 16.
            if (s != null && (todoSize == 1) && !mIsEditMode && (type == 0)
                    && TextUtils.isEmpty(richEditText.getText())) {
                float margin = getResources().getDimension(R.dimen.last_modified_no_text_margin_top);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mModifiedTime.getLayoutParams();
                params.topMargin = (int) (margin
                        - getResources().getDimension(R.dimen.last_modified_no_text_margin_top_content_offset));

                mModifiedTime.setLayoutParams(params);
            }

            // Add the row to the root layout
            mTodoListLayout.addView(item);

        }

        // Runs after all rows are added, so focus can land on the last row.
        updateViewFocus();

        mIsInitViewEnd = true;

        if (mToolbar == null) {
            mToolbar = (Toolbar) getActivity().findViewById(R.id.composer_toolbar);
        }
        if (mToolbar != null) {
            onPrepareViewOptionsMenu(mToolbar.getMenu());
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The click is forwarded, but false is returned regardless.
                    onOptionsItemSelected(item);
                    return false;
                }
            });
            updateHomeUpIcon();
        }
    }

    private void updateView() {
        TodoListItem todoListItem;
        RichEditor edittext;
        RichEditor tempEditor = null;
        if (mCurrentEditText != null) {
            tempEditor = mCurrentEditText;
        }

        int viewcount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewcount; i++) {
            todoListItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            edittext = todoListItem.getEditText();
            // The hint is set only when there is exactly one row and it is not type 1.
            if (viewcount == 1 && todoListItem.getMType() != 1) {
                updateHint(edittext);
            }

            // The first call after creation receives the earlier value of mTitleTouched; every
            // later call passes true.
            edittext.removeLinks(mTitleTouched);
        }
        mTitleTouched = true;
        if (tempEditor != null) {
            mCurrentEditText = tempEditor;
        }

        mTodoListLayout.invalidate();
    }

    private void restoreView(boolean isEditMode) {
        int size = mTodoIDs.size();
        TodoListItem list;
        for (int val = 0; val < size; val++) {
            ToDoData todoData = mTodoIDs.get(val);

            list = (TodoListItem) mTodoListLayout.getChildAt(val);
            RichEditor editText = list.getEditText();
            editText.setHtml(todoData.nToDoID, todoData.mContent);

            list.getCheckbox().setChecked(todoData.isChecked);

            // Views are reused here, so the strike-through flag and colour are set in both
            // directions rather than only added.
            if (todoData.isChecked) {

                editText.setPaintFlags(editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                editText.setTextColor(getResources().getColor(R.color.edit_checked_font_color));
            } else {
                editText.setPaintFlags(editText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                editText.setTextColor(getResources().getColor(R.color.edit_font_color));
            }
            if (isEditMode) {
                editText.setEditMode(true);
            } else {
                editText.setFocusable(false);
                editText.setLinks();
            }
        }
        mTodoListLayout.invalidate();
        updateViewFocus();
    }

    /**
     * Focuses the last row, only in edit mode and only when at least one row exists.
     */
    private void updateViewFocus() {
        int viewcount = mTodoListLayout.getChildCount();
        if (viewcount > 0 && mIsEditMode) {
            TodoListItem tdlistitem = (TodoListItem) mTodoListLayout.getChildAt(viewcount - 1);
            RichEditor edittext = tdlistitem.getEditText();
            edittext.requestFocus();
        }
    }

    protected void getRowType(View v) {

        RichEditor mEdit = (RichEditor) v;
        mEdit.registerClipboard();

        if (((ToDoData) mEdit.getTag()).mType == 1) {
            mIsCheckedInserted = true;
            updateInsertTodoButton();
        } else if (((ToDoData) mEdit.getTag()).mType == 0) {
            mIsCheckedInserted = false;
            updateInsertTodoButton();
        }

    }

    private void setTagTodoData(ToDoData data, RichEditor currEditText, CheckBox checkBox) {
        int lastIndex;
        if (currEditText != null) {
            lastIndex = mTodoIDs.indexOf(data);
            currEditText.setTag(data);
            checkBox.setTag(data);
            if (lastIndex != -1) {
                mTodoIDs.set(lastIndex, data);
            }

            updateHint(currEditText);
        }

    }

}
