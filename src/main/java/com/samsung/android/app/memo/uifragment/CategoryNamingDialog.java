/*
 * Lets the user name a new memo category or rename an existing one, and writes the result to the
 * memo content provider. newInstance stores the original name and UUID in static fields;
 * onCreateDialog reads them through setNamingDialogType, which picks add mode when the name is
 * null and rename mode otherwise. When the dialog is shown, the field is filled with either the
 * stored name or the first unused default name. The positive button then checks for duplicates,
 * inserts or updates the row, and notifies the static listener. Because the static state is shared
 * by every instance, only one dialog's data is live at a time.
 */
package com.samsung.android.app.memo.uifragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.samsung.android.app.memo.EmojiInputFilter;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.uiwidget.RichEditor;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.UUIDHelper;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CategoryNamingDialog extends DialogFragment {
    private static final String TAG = CategoryNamingDialog.class.getSimpleName();
    /**
     * Bundle keys are used only in rename mode, to carry the UUID and original name across
     * instance recreation.
     */
    private static final String KEY_CATEGORYUUID = TAG + "_categoryUUID";
    private static final String KEY_ORIGINALNAME = TAG + "_" + "OriginalName";
    /**
     * Column order matters: CID_UUID names index 1 as the UUID column.
     */
    private static final String[] PROJECTION = { "_id",
            "UUID", "_display_name" };
    /**
     * Every query adds this clause, so soft-deleted categories count neither as duplicates nor as
     * taken default names.
     */
    private static final String SELECTION = "isDeleted"
            + " IS 0";
    private static final String ORDERBY = "orderBy"
            + " ASC";
    private static final int CID_UUID = 1;
    private static final int MAX_INPUT_LENGTH = 30;
    private static final int SHOW_KEYPAD = 1000009;

    /**
     * These static fields outlive any one fragment instance, which lets the mode and the name
     * survive recreation, and lets onDestroy keep the listener across configuration changes.
     */
    private static String mStrOriginalName = null;
    private static String mStrCategoryUUID = null;
    private static boolean mIsAdd = false;
    private static boolean mIsRename = false;
    /**
     * Cached instance that newInstance returns again; onResume clears it, so the next newInstance
     * call after the dialog has resumed builds a fresh fragment.
     */
    private static CategoryNamingDialog mDlg = null;
    private static OnDialogResultListener onDialogResultListener;

    private EditText mInputText;
    /**
     * Set in onPause and cleared in onResume and show; while set, showIme does nothing, so a
     * pending focus change cannot raise the keyboard over a paused screen.
     */
    private boolean mIsStatePaused = false;
    private KeyPadHandler mHandler = null;

    /**
     * Set in show and cleared in onDismiss or on a failed show, so repeated show calls while the
     * dialog is up are ignored.
     */
    private boolean mIsShowing = false;
    private AlertDialog mCategotyNamingDialog = null;
    private InputMethodManager Imm;
    private MemoContentFragment mMemocontentFragment;
    private RichEditor mEditor;
    private String beforeTxtChanged = null;

    public static interface OnDialogResultListener {
        public void onPositiveBtnClick(String strUUID, String strName);
    }

    View.OnFocusChangeListener inputTextFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                showIme();
            } else {
                hideIme();
            }
        }

    };

    private TextWatcher categoryTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            // Holds the text as it was just before each edit.
            beforeTxtChanged = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Reads the field rather than s so the button state always reflects the full current
            // text.
            setPositiveButtonEnabled(mInputText.getText().toString());
        }
    };

    /**
     * LengthFilter returns null when the insertion fits in 30 characters and a truncated sequence
     * otherwise, so a non-null result means text was cut and the user gets a toast.
     */
    public InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_INPUT_LENGTH) {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            CharSequence rst = super.filter(source, start, end, dest, dstart,
                    dend);
            if (rst != null) {
                Utils.showToast(getActivity(),
                        R.string.ss_maximum_number_of_characters_exceeded);
            }

            return rst;
        }
    };

    public InputFilter inputFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // A source equal to a single newline is replaced with nothing; any other input passes
            // through unchanged (null means accept as is).
            if (source != null && source.equals("\n")) {
                return "";
            }
            return null;
        }

    };

    private DialogInterface.OnShowListener categoryDialogOnShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {

            // Replacing the positive button's click listener after the dialog is shown stops
            // AlertDialog from dismissing on every click, so a duplicate name can keep the dialog
            // open with a toast.
            Button posBtn = mCategotyNamingDialog
                    .getButton(AlertDialog.BUTTON_POSITIVE);
            posBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveBtnProcess();
                }
            });

            String defaultCategoryName = getDefaultCategoryName();

            if (defaultCategoryName != null) {
                // A stored name that contains emoji would be blanked by the emoji filter during
                // setText, so only the length filter is active while the field is filled; the
                // emoji filter is put back afterwards.
                boolean isEmojiIn = hasEmoticon(defaultCategoryName.toString());
                if (isEmojiIn) {
                    mInputText.setFilters(new InputFilter[] { lengthFilter });
                }

                mInputText.setText(defaultCategoryName);
                // The default name is fully selected so typing replaces it; the end is clamped to
                // 30, because the length filter may have shortened a longer stored name.
                mInputText
                        .setSelection(
                                0,
                                defaultCategoryName.length() <= MAX_INPUT_LENGTH ? defaultCategoryName
                                        .length() : MAX_INPUT_LENGTH);

                mInputText.setFilters(new InputFilter[] {
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source,
                                    int start, int end, Spanned dest,
                                    int dstart, int dend) {

                                if (hasEmoticon(source)) {
                                    Toast.makeText(
                                            getActivity(),
                                            getActivity().getString(
                                                    R.string.unable_to_paste),
                                            Toast.LENGTH_SHORT).show();
                                    // Replacing source with the range it would overwrite leaves
                                    // the existing text unchanged, which rejects the whole pasted
                                    // or typed chunk.
                                    source = dest.subSequence(dstart, dend);
                                }
                                return source;
                            }
                        }, lengthFilter });
            }
            // Sets the initial button state, since the watcher may not have fired for a name that
            // was restored unchanged.
            setPositiveButtonEnabled(mInputText.getText().toString());
        }
    };

    public static DialogFragment newInstance(String strOriginalName,
            String mUUID) {
        // A new fragment is made on the first call, or when both the stored name and UUID differ
        // from the arguments; otherwise the cached fragment and its stored values are returned.
        if (mDlg == null) {
            mDlg = new CategoryNamingDialog();
            mStrOriginalName = strOriginalName;
            mStrCategoryUUID = mUUID;
        } else if (mStrOriginalName != null
                && !mStrOriginalName.equals(strOriginalName)
                && mStrCategoryUUID != null && mStrCategoryUUID != mUUID) {
            mDlg = new CategoryNamingDialog();
            mStrOriginalName = strOriginalName;
            mStrCategoryUUID = mUUID;
        }

        return mDlg;
    }

    public CategoryNamingDialog() {
        Logger.d(TAG, TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only rename mode saves state; add mode regenerates its default name when shown.
        if (mIsRename) {
            outState.putString(KEY_CATEGORYUUID, mStrCategoryUUID);
            outState.putString(KEY_ORIGINALNAME, mStrOriginalName);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Restoring depends on the static mIsRename flag still being set from the earlier
        // instance; missing keys fall back to an empty string.
        if (savedInstanceState != null && mIsRename) {
            mStrCategoryUUID = savedInstanceState.getString(KEY_CATEGORYUUID,
                    "");
            mStrOriginalName = savedInstanceState.getString(KEY_ORIGINALNAME,
                    "");
        }

        FragmentManager fragmentManager = getFragmentManager();
        Fragment currentFragment = fragmentManager
                .findFragmentById(android.R.id.content);

        // The fragment in the activity's content container is recognised by its toString text; its
        // editor's clipboard is unregistered while the dialog is open and registered again in
        // onDestroy.
        if (currentFragment != null
                && currentFragment.toString().contains("MemoContentFragment")) {
            mMemocontentFragment = (MemoContentFragment) currentFragment;
            if (mMemocontentFragment != null) {
                mEditor = mMemocontentFragment.getEditor();
                if (mEditor != null) {
                    mEditor.unregisterClipboard();
                }
            }
        }

        View v = getActivity().getLayoutInflater().inflate(
                R.layout.category_input_dialog, null);

        mInputText = (EditText) v.findViewById(R.id.text_input_dialog);
        mInputText.setPrivateImeOptions("disableEmoticonInput=true");
        mInputText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_CLASS_TEXT);
        mInputText.addTextChangedListener(categoryTextWatcher);
        // Order matters: the emoji filter runs first and rejects a whole chunk, then the length
        // filter trims what is left to 30 characters and shows its toast.
        mInputText.setFilters(new InputFilter[] {
                new InputFilter() {
                    public CharSequence filter(CharSequence source, int start,
                            int end, Spanned dest, int dstart, int dend) {

                        if (hasEmoticon(source)) {
                            Toast.makeText(
                                    getActivity(),
                                    getActivity().getString(
                                            R.string.unable_to_paste),
                                    Toast.LENGTH_SHORT).show();
                            source = dest.subSequence(dstart, dend);
                        }
                        return source;
                    }
                }, lengthFilter });
        mInputText.setOnFocusChangeListener(inputTextFocusListener);

        // Must run before the builder, because the button label and the title both depend on
        // mIsAdd.
        setNamingDialogType();
        mCategotyNamingDialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setCancelable(true)
                .setPositiveButton(mIsAdd ? R.string.ok : R.string.rename, null)
                .setNegativeButton(
                        getResources().getString(R.string.cancel_full)
                                .toUpperCase(),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                hideIme();
                            }
                        }).create();
        mCategotyNamingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the search key keeps it from reaching the activity while the dialog
                // has focus.
                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                    return true;
                return false;
            }
        });

        mCategotyNamingDialog.setOnShowListener(categoryDialogOnShowListener);
        mCategotyNamingDialog.setCanceledOnTouchOutside(false);
        mCategotyNamingDialog.setTitle(mIsAdd ? R.string.add_category
                : R.string.rename_category);

        return mCategotyNamingDialog;
    }

    /**
     * Returns true if any character sequence from the emoji list occurs anywhere in chars; an
     * exception while building or matching the pattern yields false.
     */
    public boolean hasEmoticon(CharSequence chars) {
        Pattern ptn;
        boolean b = false;
        try {
            ptn = getPattern();
            if (ptn != null) {
                Matcher match = ptn.matcher(chars);
                b = match.find();
            }
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Builds an alternation of every listed code point, each converted to UTF-16 and quoted, such
     * as (A|B|C), by replacing the trailing '|' with ')'. The pattern is rebuilt and recompiled on
     * every call; with an empty list the builder holds only '(' and becomes ')'.
     */
    public Pattern getPattern() {
        Pattern EMOJI_PATTERN = null;
        boolean isInitiated = false;
        if (!isInitiated) {
            StringBuilder sb = new StringBuilder(EmojiInputFilter
                    .getUnicodeList().size() * 2);
            sb.append('(');
            Iterator<String> itr = EmojiInputFilter.getUnicodeList().iterator();
            while (itr.hasNext()) {
                String str = itr.next();
                sb.append(Pattern.quote(unicodeToUTF16(str)));
                sb.append('|');
            }
            sb.replace(sb.length() - 1, sb.length(), ")");
            EMOJI_PATTERN = Pattern.compile(sb.toString());
            return EMOJI_PATTERN;
        }
        return null;
    }

    /**
     * Takes a code point written as a prefixed hex literal that Integer.decode accepts. More than
     * four digits after the two-character prefix gives a surrogate pair built from the standard
     * UTF-16 high and low surrogate bases; otherwise a single char. Example: 0x1F600 has five
     * digits; zzzzz = 1, yyyy = 0; low = 0xDC00 | 0x200 = 0xDE00; high = 0xD800 | (0xF600 >> 10 =
     * 0x3D) = 0xD83D.
     */
    public String unicodeToUTF16(String unicode) {

        int unicodeInteger = Integer.decode(unicode);
        String convertedUTF16Str = "";
        if (unicode.length() - 2 > 4) {
            int zzzzz = (unicodeInteger & 0x1F0000) >> 16;
            int yyyy = zzzzz - 1;
            int rear2byte = 0xDC00 | unicodeInteger & 0x03FF;
            String rear2byteString = "0x" + Integer.toHexString(rear2byte);
            int former2byte = 0xD800 | ((unicodeInteger & 0x00FC00) >> 10);
            former2byte = former2byte | (yyyy << 6);
            String former2byteString = "0x" + Integer.toHexString(former2byte);

            int rear2byteInt = Integer.decode(rear2byteString);
            int former2byteInt = Integer.decode(former2byteString);
            convertedUTF16Str = convertedUTF16Str + (char) former2byteInt
                    + (char) rear2byteInt;
        } else
        {
            convertedUTF16Str = convertedUTF16Str + (char) unicodeInteger;
        }
        return convertedUTF16Str;
    }

    private void setNamingDialogType() {
        mIsAdd = false;
        mIsRename = false;

        if (mStrOriginalName == null) {
            mIsAdd = true;
        } else {
            mIsRename = true;
        }
    }

    private void setPositiveButtonEnabled(String categoryName) {

        // The button stays disabled for null, blank or the literal text null, and for a name
        // identical to the original, so a rename has to change something.
        if (categoryName == null || categoryName.trim().equals("null")
                || categoryName.trim().length() <= 0
                || categoryName.equals(mStrOriginalName)) {

            mCategotyNamingDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(false);

        } else {
            mCategotyNamingDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(true);
        }
    }

    /**
     * Rename mode returns the stored name. Add mode probes the provider for names built from the
     * format strings with count 0, 1, 2 and so on, and stops at the first one no live row uses.
     * Example: if the count-0 name and the count-1 name exist but the count-2 name does not, the
     * loop ends with count 2.
     */
    private String getDefaultCategoryName() {
        Cursor cursor;
        int count = 0;
        boolean findCategoryName = false;
        String mStrOriginalName = null;

        if (mIsRename) {
            mStrOriginalName = CategoryNamingDialog.mStrOriginalName;

        } else {
            // The isAdded check stops the loop, and getString, once the fragment is detached.
            while (!findCategoryName && isAdded()) {
                String selection = SELECTION + " AND "
                        + "_display_name" + " IS "
                        + "'"
                        + getString(count == 0 ? R.string.string_category
                                : R.string.category_name, count)
                        + "'";

                cursor = getActivity().getContentResolver().query(
                        MemoContract.BASE_URI_CATEGORY, PROJECTION, selection, null, null);

                // A null cursor also ends the search, so the current candidate is taken as free.
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        findCategoryName = true;
                    }
                    cursor.close();
                } else {
                    findCategoryName = true;
                }
                if (!findCategoryName) {
                    count++;
                }
            }

            // Rebuilds the string for the final count, using the count-0 resource when count is 0;
            // a detached fragment gets an empty string.
            mStrOriginalName = (isAdded() ? (count != 0 ? getString(
                    R.string.category_name, count) : getString(R.string.string_category, count))
                    : "");
        }

        return mStrOriginalName;
    }

    /**
     * Returns true when the name is taken: either it equals the localized none label, or a live
     * row already has it. A null cursor or zero rows means it is free.
     */
    private boolean checkExistCategoryName(String category) {
        boolean result = true;
        String strNoneCategoryName = getString(R.string.none);

        if (!strNoneCategoryName.equals(category)) {
            Cursor cursorduplicate;
            // escape single quotes for use inside the SQL string literal
            String strChangedCategory = category.replaceAll("'", "''");
            String selection = SELECTION + " AND "
                    + "_display_name" + " IS " + "'"
                    + strChangedCategory + "'";

            cursorduplicate = getActivity().getContentResolver().query(
                    MemoContract.BASE_URI_CATEGORY, PROJECTION, selection, null, null);

            if (cursorduplicate == null) {
                result = false;
            } else if (cursorduplicate.getCount() <= 0) {
                result = false;
            }
            if (cursorduplicate != null) {
                cursorduplicate.close();

            }
        }

        return result;
    }

    private void showIme() {
        if (mIsStatePaused) {
            return;
        }

        Activity mActivity = getActivity();

        if (mActivity != null && !mActivity.isFinishing()) {
            // A new handler is created on each focus gain; the keyboard is requested 300 ms later,
            // which gives the dialog window time to take input focus.
            mHandler = new KeyPadHandler(mActivity, this);
            if (mHandler != null)
                mHandler.sendEmptyMessageDelayed(SHOW_KEYPAD, 300);

            if (mEditor != null) {
                mEditor.unregisterClipboard();
            }
        } else {
            Logger.d(TAG, "showIme error");
        }
    }

    /**
     * Inner (non-static) class, so it can read and assign the dialog's shared InputMethodManager
     * field as well as the field of the fragment it was given.
     */
    private class KeyPadHandler extends Handler {
        Activity mActivity;
        CategoryNamingDialog mDialogFragment;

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
                            if (mActivity == null || mDialogFragment == null
                                    || mDialogFragment.mInputText == null) {
                                return;
                            }
                            // onDestroy sets Imm to null, so it is fetched again from the activity
                            // if a delayed message arrives after that.
                            if (Imm == null)
                                Imm = (InputMethodManager) mActivity
                                        .getSystemService(
                                                Context.INPUT_METHOD_SERVICE);

                            if (null != Imm) {
                                // The soft keyboard is requested only when
                                // Utils.isAccessoryKeyboardState reports 0.
                                if (Utils.isAccessoryKeyboardState(Imm) == 0) {
                                    Imm.showSoftInput(
                                            mDialogFragment.mInputText, 0);
                                }
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    private void hideIme() {
        if (getActivity() != null && mInputText != null) {
            if (Imm == null) {
                Imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
            }
            // Hiding is attempted only when the input method manager reports itself active.
            if (Imm.isActive()) {
                Imm.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onPause() {
        mIsStatePaused = true;
        super.onPause();

        // Dismisses the cached instance, which may differ from this one, when the host pauses;
        // clearing focus then triggers the focus listener's hide path, and hideIme runs again
        // explicitly.
        if (mDlg != null) {
            mDlg.dismiss();
        }

        mInputText.clearFocus();
        hideIme();
    }

    @Override
    public void onResume() {
        mIsStatePaused = false;
        // Clearing the cache here makes the next newInstance call build a new fragment.
        mDlg = null;
        super.onResume();
        showIme();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        mIsStatePaused = false;

        if (mIsShowing) {
            return;
        } else {
            mIsShowing = true;
        }

        if (manager != null) {
            try {
                // super.show commits a transaction, which throws IllegalStateException after the
                // activity has saved its state; that case is logged and the flag is cleared.
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                mIsShowing = false;
                Logger.e(TAG, "IllegalStateException :" + e);
            }
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mIsShowing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        // Dropped so that a later show path fetches the service again from a live activity.
        Imm = null;

        if (mMemocontentFragment != null && mEditor != null) {
            mEditor.registerClipboard();
        }
        // The static listener is kept across a configuration change so the recreated dialog still
        // reports to it; any other destruction clears it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            onDialogResultListener = null;
        }
        super.onDestroy();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    private void positiveBtnProcess() {
        String categoryUUID = null;
        ContentValues values = null;

        // The name is trimmed before the duplicate check and the write, so leading and trailing
        // spaces are never stored.
        String categoryName = mInputText.getText().toString().trim();
        if (checkExistCategoryName(categoryName)) {
            // On a duplicate, the field is rewritten with the trimmed text and selected (up to 30
            // characters), and the dialog stays open.
            mInputText.setText(categoryName);
            mInputText
                    .setSelection(
                            0,
                            categoryName.length() <= MAX_INPUT_LENGTH ? categoryName
                                    .length() : MAX_INPUT_LENGTH);
            Utils.showToast(getActivity(), R.string.category_already_in_use);
        } else {
            hideIme();

            if (mIsAdd) {
                int cnt = 0;
                // The count of live categories becomes the new row's orderBy, so with three
                // existing categories the new one gets 3 and sorts after them.
                Cursor cursor = getActivity().getContentResolver().query(
                        MemoContract.BASE_URI_CATEGORY, PROJECTION, SELECTION, null, ORDERBY);

                categoryUUID = UUIDHelper.newUUID();

                if (cursor != null) {
                    cnt = cursor.getCount();
                }

                values = new ContentValues();
                if (values != null) {
                    values.put("UUID", categoryUUID);
                    values.put("orderBy", cnt);
                    values.put("_display_name",
                            categoryName);

                    getActivity().getContentResolver().insert(MemoContract.BASE_URI_CATEGORY,
                            values);
                }

                if (cursor != null) {
                    cursor.close();
                }

            } else if (mIsRename) {
                categoryUUID = mStrCategoryUUID;
                values = new ContentValues();
                values.put("_display_name",
                        categoryName);
                // Updating the stored original name means the new name now counts as unchanged for
                // setPositiveButtonEnabled.
                mStrOriginalName = categoryName;

                // The UUID is placed in the selection as a quoted literal without escaping; only
                // the row with that UUID is renamed.
                String selectionByUUID = "UUID" + " IS "
                        + "'" + categoryUUID + "'";
                getActivity().getContentResolver().update(MemoContract.BASE_URI_CATEGORY,
                        values, selectionByUUID, null);
            }

            // In add mode the callback gets the newly generated UUID, and in rename mode the
            // existing one.
            if (onDialogResultListener != null) {
                onDialogResultListener.onPositiveBtnClick(categoryUUID,
                        categoryName);
            }

            mCategotyNamingDialog.dismiss();
        }
    }

    /**
     * Stored statically, so the listener is shared by every instance and replaced by each call.
     */
    public void setOnDialogResultListener(OnDialogResultListener listener) {
        onDialogResultListener = listener;
    }

    public OnDialogResultListener getOnDialogResultListener() {
        return onDialogResultListener;
    }

}
