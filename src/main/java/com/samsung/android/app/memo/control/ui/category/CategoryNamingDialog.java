/*
 * Asks the user for a category name, either to add a new category or to rename an existing one,
 * choosing the mode by whether an original name was supplied. When the dialog shows, it fills the
 * field with a suggested unused name (add) or the original name (rename). It enables the positive
 * button only for a non-empty name that differs from the original. On confirm it checks reserved
 * and existing names through the category content provider, then inserts a row with a fresh UUID
 * and next order, or updates the row matching the stored UUID, and reports the result to a static
 * listener. Static fields carry the name, UUID, mode and listener across instances, while a
 * delayed handler message and the focus listener drive the soft keyboard.
 */
package com.samsung.android.app.memo.control.ui.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.sync.UUIDHelper;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.editor.RichEditor;

import java.util.ArrayList;

/**
 * newInstance hands out one shared instance kept in mDlg; onResume clears that reference, so the
 * next newInstance call builds a fresh fragment.
 */
public class CategoryNamingDialog extends DialogFragment {

    private static final String TAG = "CategoryNamingDialog";

    /**
     * Created in onCreateDialog, so the watcher, filters and IME helpers that use it only work
     * after the dialog has been built.
     */
    private EditText mInputText = null;

    /**
     * Shows both the over-length error from lengthFilter and the duplicate-name error from
     * positiveBtnProcess.
     */
    private TextInputLayout mTextInputLayout = null;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateDialog when the fragment
     * is recreated.
     */
    private static final String KEY_RENAMEDIALOG = "CategoryNamingDialog_renameDialog";

    private static final String KEY_ADDDIALOG = "CategoryNamingDialog_addDialog";

    private static final String KEY_CATEGORYNAME = "CategoryNamingDialog_CategoryName";

    private static final String KEY_CATEGORYUUID = "CategoryNamingDialog_categoryUUID";

    private static final String KEY_ORIGINALNAME = "CategoryNamingDialog_OriginalName";

    /**
     * Set in onCreateDialog when a MemoContentFragment hosts the screen; its editor's clipboard is
     * unregistered while the keyboard is shown and registered again in onDestroy.
     */
    private MemoContentFragment mMemocontentFragment = null;

    private RichEditor mEditor = null;

    /**
     * Static, so the original name, UUID, restored text, mode flags and listener are shared by
     * every instance. All but the listener outlive any single fragment; onDestroy clears it unless
     * the activity is being recreated.
     */
    private static String mStrOriginalName = null;

    /**
     * UUID of the category being renamed; positiveBtnProcess builds the update selection from it.
     */
    private static String mStrCategoryUUID = null;

    /**
     * Text restored from saved state; onShow uses it once in place of the default name and then
     * clears it.
     */
    private static String mCategoryName = null;

    /**
     * True from onPause until onResume or show; while set, showIme does nothing, so focus changes
     * during pause cannot raise the keyboard.
     */
    private boolean mIsStatePaused = false;

    /**
     * Fetched in onCreateDialog and again lazily wherever it is found null, since clearObjects
     * resets it.
     */
    private InputMethodManager Imm;

    /**
     * Built in onCreateDialog; setPositiveButtonEnabled reads its button, so that method can only
     * run while this is set.
     */
    private AlertDialog mCategotyNamingDialog = null;

    /**
     * Guards show against adding the fragment twice; onDismiss resets it, and so does a failed
     * show.
     */
    private boolean mIsShowing = false;

    /**
     * Set by setNamingDialogType so that exactly one of mIsAdd and mIsRename is true afterwards.
     */
    private static boolean mIsAdd = false;

    private static boolean mIsRename = false;

    /**
     * Replaced with a new handler on each showIme call; onDismiss and onDestroy remove its pending
     * keyboard message.
     */
    private KeyPadHandler mHandler = null;

    private static final int SHOW_KEYPAD = 1000009;

    /**
     * Ascending order puts the highest orderBy last, which positiveBtnProcess relies on; SELECTION
     * limits every query here to rows not marked deleted.
     */
    private static final String ORDERBY = "orderBy ASC";

    private static final String SELECTION = "isDeleted IS 0";

    private static CategoryNamingDialog mDlg = null;

    private static final int MAX_INPUT_LENGTH = 30;

    /**
     * Column order matters: CID_UUID and CID_ORDER_BY index into this array, so 1 is UUID and 3 is
     * orderBy.
     */
    private static final String[] PROJECTION = new String[]{

            "_id",

            "UUID", "_display_name", "orderBy",
    };

    private static final int CID_UUID = 1;

    private static final int CID_ORDER_BY = 3;

    /**
     * Static, so setting it on one instance affects all; onDestroy keeps it across a configuration
     * change so the recreated dialog can still report a result.
     */
    private static OnDialogResultListener onDialogResultListener = null;

    /**
     * Snapshot of the text taken before each edit, so onTextChanged can put it back.
     */
    private String beforeTxtChanged = null;

    private TextWatcher categoryTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // When EmojiInputFilter.hasEmoji is set, the edit is undone by restoring the snapshot.
            if (EmojiInputFilter.hasEmoji && mInputText != null) {
                mInputText.setText(beforeTxtChanged);
                // The cursor goes to the end of the replaced range in the old text; for example,
                // replacing 2 characters at index 3 puts it at 5, which exists because the old
                // text held those characters.
                mInputText.setSelection(before + start);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeTxtChanged = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed here, so a name of only spaces keeps the positive button disabled.
            setPositiveButtonEnabled(mInputText.getText().toString().trim());

        }
    };

    View.OnFocusChangeListener inputTextFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                showIme();
            } else {

                hideIme();
            }
        }
    };

    /**
     * Setting the click listener directly on the button after the dialog shows replaces
     * AlertDialog's own handler, so the dialog stays open when positiveBtnProcess returns false.
     */
    private DialogInterface.OnShowListener categoryDialogOnShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            if (mCategotyNamingDialog != null) {
                Button posBtn = mCategotyNamingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                posBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final boolean success = positiveBtnProcess();
                        if (success) {
                            dismissDialog();
                        }
                    }
                });
                String defaultCategoryName = getDefaultCategoryName();
                if (defaultCategoryName != null) {
                    // When EmojiInputFilter.emojiParsing yields an empty string for the default
                    // name, every input filter is removed, including the newline and length
                    // filters.
                    if (EmojiInputFilter.emojiParsing(defaultCategoryName.toString(), false).equals("")) {
                        mInputText.setFilters(new InputFilter[]{});
                    }
                    // Text restored after recreation takes priority over the computed default, and
                    // is consumed so later shows fall back to the default.
                    if (mCategoryName != null) {
                        defaultCategoryName = mCategoryName;
                        mCategoryName = null;
                    }
                    mInputText.setText(defaultCategoryName);
                    // Selects the whole name, capped at 30 characters; a 12-character name selects
                    // 0 to 12.
                    mInputText.setSelection(0, (defaultCategoryName.length() <= MAX_INPUT_LENGTH ?
                            defaultCategoryName.length() : MAX_INPUT_LENGTH));
                }
                // Untrimmed here, unlike afterTextChanged, because the filled-in name is checked
                // as set.
                setPositiveButtonEnabled(mInputText.getText().toString());
            }
        }
    };

    /**
     * Posts the focus request and keyboard display onto the UI thread, after the delay set in
     * showIme, for the given activity and fragment.
     */
    private class KeyPadHandler extends Handler {
        CategoryNamingDialog mDialogFragment = null;

        Activity mActivity = null;

        KeyPadHandler(Activity activity, CategoryNamingDialog dialogFragment) {
            mDialogFragment = dialogFragment;
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case SHOW_KEYPAD:
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override

                            public void run() {
                                if (mActivity != null
                                        && mDialogFragment != null
                                        && mDialogFragment.mInputText != null) {
                                    if (Imm == null) {
                                        Imm = (InputMethodManager) mActivity
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    }
                                    // The keyboard is shown only when
                                    // Utils.isAccessoryKeyboardState returns 0.
                                    if (Imm != null && Utils.isAccessoryKeyboardState(Imm) == 0) {
                                        if (mDialogFragment.mInputText != null) {
                                            // Focus is requested only while the activity is not
                                            // finishing, but showSoftInput is attempted in either
                                            // case; an IllegalStateException from either step is
                                            // logged and ignored.
                                            boolean isActivityStopped = mActivity.isFinishing();
                                            try {
                                                if (getDialog() != null && getDialog().getWindow() != null && !isActivityStopped) {
                                                    getDialog().getWindow().setLocalFocus(true, true);
                                                    mDialogFragment.mInputText.requestFocus();
                                                }
                                                Imm.showSoftInput(mDialogFragment.mInputText, 0);
                                            } catch (IllegalStateException e) {
                                                Logger.e(TAG, TAG + " ", e);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * The parent LengthFilter returns non-null when input would exceed 30 characters and is cut.
     * In that case the error text is set once and error display enabled. Any accepted edit
     * disables the error and resets the tint, which also clears a duplicate-name error.
     */
    public InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_INPUT_LENGTH) {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {

            final CharSequence rst = super.filter(source, start, end, dest, dstart, dend);
            if (rst != null) {
                if (!mTextInputLayout.isErrorEnabled()) {
                    mTextInputLayout.setError(getString(R.string.ss_maximum_number_of_characters_exceeded));
                }
                mTextInputLayout.setErrorEnabled(true);
            } else {
                mTextInputLayout.setErrorEnabled(false);
                mInputText.setBackgroundTintList(getResources().getColorStateList(R.color.memo_primary_color));
            }
            return rst;
        }
    };

    /**
     * Rejects an inserted source that is exactly a single newline, so pressing Enter adds no line
     * break.
     */
    public InputFilter inputFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {

            if (source != null && source.equals("\n")) {
                return "";
            }
            return null;
        }
    };

    public CategoryNamingDialog() {
        Logger.d(TAG, TAG);
    }

    /**
     * Reuses the shared instance unless none exists or both the stored name and UUID are non-null
     * and differ from the arguments. For example, with "Work"/"a" stored, ("Home","b") creates a
     * new dialog, while ("Home","a") returns the existing one and keeps "Work"/"a". A new instance
     * with a null name opens in add mode.
     */
    public static DialogFragment newInstance(String originalName, String mUUID) {
        if (mDlg == null
                || (mStrOriginalName != null && !mStrOriginalName.equals(originalName)
                && mStrCategoryUUID != null && !mStrCategoryUUID.equals(mUUID))) {
            mDlg = new CategoryNamingDialog();
            mStrOriginalName = originalName;
            mStrCategoryUUID = mUUID;
        }
        return mDlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the identity, the typed text and the mode so onCreateDialog can rebuild the same
        // dialog.
        outState.putString(KEY_CATEGORYUUID, mStrCategoryUUID);
        outState.putString(KEY_ORIGINALNAME, mStrOriginalName);
        if (mInputText != null) {
            outState.putString(KEY_CATEGORYNAME, mInputText.getText().toString());
        }
        outState.putBoolean(KEY_RENAMEDIALOG, mIsRename);
        outState.putBoolean(KEY_ADDDIALOG, mIsAdd);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (savedInstanceState != null) {
            // The current static values serve as defaults when the bundle lacks these keys.
            mIsRename = savedInstanceState.getBoolean(KEY_RENAMEDIALOG, mIsRename);
            mIsAdd = savedInstanceState.getBoolean(KEY_ADDDIALOG, mIsAdd);
            // An absent value becomes an empty string, which onShow then puts in the field in
            // place of the default name.
            mCategoryName = savedInstanceState.getString(KEY_CATEGORYNAME, "");
            // Rename restores missing values as empty strings, keeping mStrOriginalName non-null
            // so rename mode persists; add restores null so setNamingDialogType picks add again.
            if (mIsRename) {
                mStrCategoryUUID = savedInstanceState.getString(KEY_CATEGORYUUID, "");
                mStrOriginalName = savedInstanceState.getString(KEY_ORIGINALNAME, "");
            } else if (mIsAdd) {
                mStrCategoryUUID = savedInstanceState.getString(KEY_CATEGORYUUID, null);
                mStrOriginalName = savedInstanceState.getString(KEY_ORIGINALNAME, null);
            }
        }
        // Looks for the memo editor in the content frame, and on tablets inside Main also in
        // memo_view_container when the content frame holds no fragment.
        Fragment fragment = this.getFragmentManager().findFragmentById(
                android.R.id.content);
        if (fragment instanceof MemoContentFragment) {
            mMemocontentFragment = (MemoContentFragment) this.getFragmentManager().findFragmentById(
                    android.R.id.content);
            mEditor = mMemocontentFragment.getCurrentEditorView();
        }
        if (fragment == null && getActivity() instanceof Main && Features.isTablet()) {
            Fragment fragmentTab = this.getFragmentManager().findFragmentById(R.id.memo_view_container);
            if (fragmentTab instanceof MemoContentFragment) {
                mMemocontentFragment = (MemoContentFragment) this.getFragmentManager()
                        .findFragmentById(R.id.memo_view_container);
                mEditor = mMemocontentFragment.getCurrentEditorView();
            }
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.category_input_dialog, null);
        mInputText = (EditText) v.findViewById(R.id.text_input_dialog);
        mTextInputLayout = (TextInputLayout) v.findViewById(R.id.text_input_layout);
        // private options added for not showing emoji key board
        mInputText.setPrivateImeOptions("inputType=PredictionOff;disableEmoticonInput=true");
        mInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mInputText.addTextChangedListener(categoryTextWatcher);
        // Filters run in array order: the newline filter, then the emoji filter, then the length
        // check with its error display.
        mInputText.setFilters(new InputFilter[]{inputFilter, new EmojiInputFilter(this.getActivity()), lengthFilter});
        mInputText.setOnFocusChangeListener(inputTextFocusListener);
        if (Features.isTablet8InchDelta()) {
            mInputText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.category_input_dialog_text_height_8delta));
        }
        // Must run before the builder, since the button label and the title both depend on mIsAdd.
        setNamingDialogType();
        mCategotyNamingDialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setCancelable(true)
                .setPositiveButton(mIsAdd ? R.string.add : R.string.rename, null)
                .setNegativeButton(R.string.cancel_full, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the negative button dismisses directly; the keyboard is hidden
                        // afterwards.
                        dismissDialog();
                        hideIme();
                    }
                }).create();
        mCategotyNamingDialog.setOnShowListener(categoryDialogOnShowListener);
        mCategotyNamingDialog.setCanceledOnTouchOutside(true);
        mCategotyNamingDialog.setTitle(mIsAdd ? R.string.add_category : R.string.rename_category);
        return mCategotyNamingDialog;
    }

    /**
     * A null original name means add mode; any other value, including an empty string, means
     * rename.
     */
    private void setNamingDialogType() {
        mIsAdd = false;
        mIsRename = false;
        if (mStrOriginalName == null) {
            mIsAdd = true;
        } else {
            mIsRename = true;
        }
    }

    /**
     * Disabled for null, empty or unchanged names; renaming "Work" to "Work" keeps it disabled.
     */
    private void setPositiveButtonEnabled(String categoryName) {
        if (categoryName == null ||
                categoryName.isEmpty() ||
                categoryName.equals(mStrOriginalName)) {
            mCategotyNamingDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(false);
        } else {
            mCategotyNamingDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(true);
        }
    }

    /**
     * In rename mode returns the original name; in add mode returns the category_name format
     * filled with the smallest positive number not already used by a non-deleted category.
     */
    private String getDefaultCategoryName() {
        String strCategoryName = null;

        if (!mIsRename) {
            int count = 0;
            String selection = null;
            String subCategory = null;
            String categoryName = getString(R.string.category_name);
            String data = null;
            // If the format does not start with "%d", its last two characters are treated as the
            // placeholder and names starting with the rest are matched; otherwise the first two
            // are stripped and names ending with the rest are matched. A format like "Category %d"
            // gives LIKE 'Category %'.
            if (!categoryName.startsWith("%d")) {
                subCategory = categoryName.substring(0, categoryName.length() - 2);
                selection = SELECTION + " AND " + "_display_name" + " LIKE '" + subCategory + "%'";
            } else {
                subCategory = categoryName.substring(2, categoryName.length());
                selection = SELECTION + " AND " + "_display_name" + " LIKE '%" + subCategory + "'";
            }
            Cursor cursor = getActivity().getContentResolver().query(
                    MemoContract.BASE_URI_CATEGORY, PROJECTION,
                    selection, null, null);
            ArrayList<String> categories = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        data = cursor.getString(cursor.getColumnIndex("_display_name"));
                        categories.add(data);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Checking 1 to size+1 always finds a free number, since k matching names can occupy
            // at most k of those k+1 values; names 1, 2 and 4 give 3.
            for (int i = 1; i <= categories.size() + 1; i++) {
                if (!categories.contains(getString(R.string.category_name, i))) {
                    count = i;
                    break;
                }
            }
            // When the fragment is no longer attached, an empty name is returned instead.
            if (isAdded()) {
                strCategoryName = getString(R.string.category_name, count);
            } else {
                strCategoryName = "";
            }
        } else {
            strCategoryName = mStrOriginalName;
        }
        return strCategoryName;
    }

    /**
     * Reports a name as taken if it equals one of the three reserved names or a non-deleted
     * category's display name; a null cursor counts as not taken.
     */
    private boolean checkExistCategoryName(String category) {
        boolean isExist = true;
        if (getString(R.string.none).equals(category) || // reserved name
                getString(R.string.category_memos).equals(category) || // reserved name
                (getString(R.string.category_favorite).equals(category))) {

            return isExist;
        }
        String strChangedCategory = category.replaceAll("'", "''");// escape quotes for the SQL literal
        // IS compares the whole display name exactly, not as a pattern.
        String selection = SELECTION + " AND " + "_display_name" + " IS '" + strChangedCategory + "'";
        Cursor cursorduplicate = getActivity().getContentResolver().query(
                MemoContract.BASE_URI_CATEGORY, PROJECTION, selection, null,
                null);
        if (cursorduplicate == null) {
            isExist = false;
        } else {
            if (cursorduplicate.getCount() <= 0) {

                isExist = false;
            }
            cursorduplicate.close();
        }
        return isExist;
    }

    /**
     * Skipped while paused; otherwise it schedules KeyPadHandler and unregisters the editor's
     * clipboard.
     */
    private void showIme() {
        if (!mIsStatePaused) {
            Activity mActivity = this.getActivity();
            if (mActivity != null && !mActivity.isFinishing()) {
                mHandler = new KeyPadHandler(mActivity, this);

                if (mHandler != null) {
                    // The keyboard appears 300 ms later, through KeyPadHandler's SHOW_KEYPAD
                    // message.
                    mHandler.sendEmptyMessageDelayed(SHOW_KEYPAD, 300);
                }

                if (mEditor != null) {
                    mEditor.unregisterClipboard();
                }
            } else {
                Logger.d(TAG, "showIme error");
            }
        }
    }

    private void hideIme() {
        if (getActivity() != null && mInputText != null) {
            if (Imm == null) {
                Imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            }

            // Hides the keyboard only when the input method manager is active.
            if (Imm.isActive()) {
                Imm.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Raises the keyboard again after a configuration change if the field still has focus.
        if (mInputText != null && mInputText.hasFocus()) {
            showIme();
        }
    }

    public void onPause() {

        // Set before clearFocus, so the resulting focus change can hide but not reshow the
        // keyboard.
        mIsStatePaused = true;

        super.onPause();
        // Dismisses the shared instance, so the dialog does not stay open across a pause.
        if (mDlg != null) {
            mDlg.dismiss();
        }

        if (mInputText != null) {
            mInputText.clearFocus();
        }

        hideIme();
    }

    public void onResume() {

        mIsStatePaused = false;
        // Drops the shared reference so the next newInstance call creates a new dialog.
        mDlg = null;
        super.onResume();
        showIme();
    }

    /**
     * Ignores repeated calls while already showing; if the fragment manager throws
     * IllegalStateException, the flag is reset so a later call can try again.
     */
    public void show(FragmentManager manager, String tag) {

        mIsStatePaused = false;

        if (mIsShowing == false) {

            mIsShowing = true;

            if (manager != null) {
                try {
                    super.show(manager, tag);
                } catch (IllegalStateException e) {
                    mIsShowing = false;
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        mIsShowing = false;
        if (getActivity() != null) {
            Cursor cursor = getActivity().getContentResolver().query(
                    MemoContract.BASE_URI_CATEGORY, PROJECTION, SELECTION,
                    null, null);
            if(cursor!=null) {
                cursor.close();
            }
        }
        // Removes a pending keyboard message so it cannot run after the dialog is gone.
        if (mHandler != null) {
            mHandler.removeMessages(SHOW_KEYPAD);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        // Gives the editor back the clipboard that showIme unregistered.
        if (mMemocontentFragment != null && mEditor != null) {
            mEditor.registerClipboard();
        }
        if (mHandler != null) {
            mHandler.removeMessages(SHOW_KEYPAD);
        }
        mHandler = null;
        // The listener survives only when the activity is recreating for a configuration change.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            onDialogResultListener = null;
        }
        clearObjects();
        super.onDestroy();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Returns false to keep the dialog open and true once the category is written and reported. In
     * add mode the new row gets a fresh UUID and an orderBy one above the last row; in rename mode
     * the row with the stored UUID gets the new name.
     */
    private boolean positiveBtnProcess() {
        final String categoryName = mInputText.getText().toString().trim();

        boolean result;
        if (checkExistCategoryName(categoryName)) {
            // Writes the trimmed name back and selects it, so the user can retype over the
            // duplicate.
            mInputText.setText(categoryName);
            mInputText.setSelection(0, (categoryName.length() <= MAX_INPUT_LENGTH ?
                    categoryName.length() : MAX_INPUT_LENGTH));
            mTextInputLayout.setError(getString(R.string.category_already_in_use));
            result = false;
        } else {
            hideIme();
            String uuid = null;
            Cursor cursor = null;
            Cursor tempcursor = null;
            String selection = null;
            int maxOrder = 0;
            ContentValues values = new ContentValues();
            if (mIsAdd) {
                tempcursor = getActivity().getContentResolver().query(
                        MemoContract.BASE_URI_CATEGORY, PROJECTION, SELECTION,
                        null, ORDERBY);

                // Without a cursor nothing is inserted and the dialog stays open.
                if (tempcursor == null) {
                    return false;
                }

                cursor = tempcursor;

                uuid = UUIDHelper.newUUID();
                if (cursor != null && cursor.getCount() != 0) {
                    // With orderBy values 0, 1 and 4 the last row gives 5; with no categories the
                    // order stays 0.
                    cursor.moveToLast();
                    maxOrder = cursor.getInt(CID_ORDER_BY) + 1;
                }

                // At 100 or more non-deleted categories a toast is shown and nothing is inserted.
                if (cursor.getCount() >= 100) {
                    Toast.makeText(getActivity(),
                            getString(R.string.SS_MAXIMUM_NUMBER_OF_CATEGORIES_REACHED,
                            100),
                            Toast.LENGTH_SHORT).show();
                    cursor.close();
                    return false;
                }

                if (values != null) {
                    values.put("UUID", uuid);
                    values.put("orderBy", maxOrder);
                    values.put("_display_name", categoryName);
                    getActivity().getContentResolver().insert(MemoContract.BASE_URI_CATEGORY,
                            values);
                }

                if (cursor != null) {
                    cursor.close();
                }
            } else if (mIsRename) {
                uuid = mStrCategoryUUID;
                values.put("_display_name", categoryName);
                // Updating the stored original name means retyping the same name again leaves the
                // positive button disabled.
                mStrOriginalName = categoryName;
                selection = "UUID" + " IS '" + uuid + "'";
                getActivity().getContentResolver().update(MemoContract.BASE_URI_CATEGORY, values, selection, null);
            }
            if (onDialogResultListener != null) {
                // Receives the new UUID for an add or the stored UUID for a rename, with the
                // trimmed name.
                onDialogResultListener.onPositiveBtnClick(uuid, categoryName);
            }
            result = true;
        }
        return result;
    }

    /**
     * Hides the cursor, closes the window, then removes the fragment with
     * dismissAllowingStateLoss, which also works after the state has been saved.
     */
    private void dismissDialog() {
        if (mInputText != null) {
            mInputText.setCursorVisible(false);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissAllowingStateLoss();
    }

    public interface OnDialogResultListener {
        void onPositiveBtnClick(String uuid, String categoryName);
    }

    /**
     * Stored in a static field, so the listener applies to whichever instance confirms next.
     */
    public void setOnDialogResultListener(OnDialogResultListener listener) {
        onDialogResultListener = listener;
    }

    public OnDialogResultListener getOnDialogResultListener() {
        return onDialogResultListener;
    }

    /**
     * Drops references to the host fragment, editor, input method manager and dialog when the
     * fragment is destroyed.
     */
    private void clearObjects() {
        mMemocontentFragment = null;
        mEditor = null;
        Imm = null;
        mCategotyNamingDialog = null;
    }
}
