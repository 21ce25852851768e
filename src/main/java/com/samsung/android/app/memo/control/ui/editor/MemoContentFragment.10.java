package com.samsung.android.app.memo.control.ui.editor;

import android.Manifest;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.control.ui.category.CategoryChooserActivity;
import com.samsung.android.app.memo.control.ui.category.CategoryNamingDialog;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.common.PermissionDialogWrapper;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import java.util.ArrayList;

public final class MemoContentFragment extends Fragment implements View.OnClickListener,
        ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback,
        RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {

    private FragmentActionInterface mFragmentAction;

    private View v;

    // voice part
    private FrameLayout mMainLayout;

    private LinearLayout mVoiceDeleteLayout;

    private ViewStub mVoiceMainLayoutStub;

    private VoiceViewLayout mVoiceView;

    private VoiceRecorderBase mVoiceRecorderProxy;

    private NotificationManager mNotificationManager;

    private boolean mIsVoiceLayoutVisible;

    private boolean mStubInflate;

    private VoiceInfo mCurrentVoiceInfo;

    private boolean mIsMemohasVoicedata;

    public Handler mMessageHandler;

    /**
     * Handler used to hide (0) or show (1) the keypad.
     */
    Handler keypadHandler;

    /**
     * These click timestamps are static, so debouncing is shared by every instance of this
     * fragment.
     */
    private static long lastCategoryClick = 0L;

    private static long lastDrawClick = 0L;

    private static long lastInsertClick = 0L;

    private static long lastClick = 0L;

    public boolean mIsAttachViewVisible;

    private boolean mIsShowImageViewer;

    public boolean mIsAttachViewClosing;

    private PermissionDialogWrapper mPermissionDialogWrapper;

    private boolean isFromPermissionRequest;

    CategoryNamingDialog mCategoryNamingDialog;

    private boolean mIsEditMode;

    private boolean mIsMobileKeyboard;

    private boolean mIsVoiceButtonEnable;

    private boolean mIsNeedEditorScroll;

    private long mLastMemoTodoClickTime;

    private EditText mTitle;

    private boolean mWasTitleFocused;

    private boolean mIsCheckedInserted;

    private boolean isDrawingImage;

    private static int mLastSpanClickPosition = -1;

    private Button mInsertButton;

    private boolean mIskeyPadShown;

    private RichEditor mCurrentEditText;

    private boolean mPreventKeypadShow;

    public boolean isPreventKeypadShow() {
        return this.mPreventKeypadShow;
    }

    public void setPreventKeypadShow(boolean preventKeypadShow) {
        this.mPreventKeypadShow = preventKeypadShow;
    }

    private void onClick_btn_insert() {
        if (this.mInsertButton != null) {

            if (this.mCurrentEditText != null) {
                // Collapses any selection to its end before the attach sheet takes focus.
                int selectionEnd = this.mCurrentEditText.getSelectionEnd();
                this.mCurrentEditText.setSelection(selectionEnd);
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm.isInputMethodShown()) {
                mIskeyPadShown = true;
            } else {
                mIskeyPadShown = false;
            }

            setPreventKeypadShow(true);

            // The sheet opens only if the editor is below its image limit and the sheet is not
            // already visible.
            if ((this.mCurrentEditText == null || !this.mCurrentEditText.isImageMaximum()) && !mIsAttachViewVisible) {
                mIsAttachViewClosing = false;

                // On a mobile keyboard the keypad is not hidden (0 = hide) and is treated as not
                // shown.
                if ((this.keypadHandler != null) && !mIsMobileKeyboard) {
                    this.keypadHandler.sendEmptyMessage(0);
                }

                if (mIsMobileKeyboard) {
                    mIskeyPadShown = false;
                }

                this.mInsertButton.setSelected(true);
                // The editor needs scrolling only when no keypad was up to keep the caret in view.
                mIsNeedEditorScroll = (mIskeyPadShown) ? false : true;

                if (checkPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION, 4)) {
                    showAttachedFragment(false);
                }
            }
        }
    }

    private void onClick_btn_voice() {
        isCheckedVoiceRecorderBase();

        // Closing the voice panel brings the keypad back (1 = show) after 80 ms. Opening it is
        // deferred 100 ms.
        if (this.mIsVoiceLayoutVisible) {
            setVoiceLayoutInvisible();
            this.keypadHandler.sendEmptyMessageDelayed(1, 80L);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRecordingPlay();
                }
            }, 100);
            Utils.insertLog("M010", "", 0);
        }
    }

    private void onClick_btn_draw() {
        if (this.mCurrentEditText == null || !this.mCurrentEditText.isImageMaximum()) {
            setPreventKeypadShow(true);
            long currentTime = System.currentTimeMillis();
            // ignore clicks that follow too shortly
            if (currentTime - lastDrawClick > 500L) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler.sendEmptyMessage(0);
                        }
                        if (isAdded()) {
                            launchDrawingActivity();
                        }
                    }
                }, 100);
            }
            // The stamp moves even when the click is dropped, as in onClick.
            lastDrawClick = currentTime;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (Utils.verifyPermissions(grantResults)) {
            switch (requestCode) {
            // Request codes match the toolbar handlers: 3 is voice, 4 is insert and 5 is draw. A
            // grant replays the click that asked for it.
            case 3:
                onClick_btn_voice();
                break;
            case 4:
                isFromPermissionRequest = true;
                onClick_btn_insert();
                break;
            case 5:
                isFromPermissionRequest = true;
                onClick_btn_draw();
                break;
            case 19:
                if (this.mCurrentEditText != null) {
                    this.mCurrentEditText.pasteHtml();
                }
                break;

            default:
                break;
            }
        } else {
            // On denial, each permission group whose rationale is no longer offered gets a flag in
            // "Permission_state". That flag is what lets checkPermission send the user to settings
            // next time.
            SharedPreferences permission_state = getContext().getSharedPreferences("Permission_state", Context.MODE_PRIVATE);
            SharedPreferences.Editor permission_editor = permission_state.edit();
            switch (requestCode) {
            case 3:
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Utils.EDIT_TOOLBAR_VOICE_BTN_PERMISSION[0]), true);
                    permission_editor.commit();
                }
                break;
            case 4:
                // If none of the three image permissions offers a rationale, all three groups are
                // flagged. Otherwise only the ones still denied (-1 is PERMISSION_DENIED) and
                // without rationale are flagged, so one group that can still be asked does not
                // block the others.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) ) {
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[0]), true);
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[1]), true);
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[2]), true);
                    permission_editor.commit();
                } else {
                    if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == -1 &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                                Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[0]), true);
                        permission_editor.commit();
                    }
                    if (getContext().checkSelfPermission(Manifest.permission.CAMERA) == -1 &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                                Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[1]), true);
                        permission_editor.commit();
                    }
                    if (getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == -1 &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                                Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[2]), true);
                        permission_editor.commit();
                    }
                }
                break;
            case 5:
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // This writes its flag under the group name of the permission string itself,
                    // not of an entry from a toolbar permission array.
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE), true);
                    permission_editor.commit();
                }
                break;
            // Paste runs whether or not the permission was granted.
            case 19:
                if (this.mCurrentEditText != null) {
                    this.mCurrentEditText.pasteHtml();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns true only when none of the given permissions is missing (an empty list counts as
     * granted). Otherwise it returns false and either asks the system for them or shows the
     * settings dialog. The caller then resumes from onRequestPermissionsResult with the same
     * request code.
     */
    public boolean checkPermission(String[] permissions, int requestCode) {
        boolean result = false;

        ArrayList<String> mNeedPermissions = Utils.checkNeedPermissions(getActivity(), permissions);
        if (mNeedPermissions.size() == 0) {
            result = true;
        } else {
            SharedPreferences permission_state = getContext().getSharedPreferences("Permission_state", Context.MODE_PRIVATE);
            int prev_permission = 0;
            for (String permission : mNeedPermissions) {
                // A permission counts as lost for good when no rationale would be shown and the
                // "Permission_state" preferences hold the flag recorded on an earlier denial, or
                // when policy has revoked it.
                if ((!shouldShowRequestPermissionRationale(permission)
                    && permission_state.getBoolean(Utils.getPermissionGroupName(getActivity(), permission), false))
                    || getActivity().getPackageManager().isPermissionRevokedByPolicy(permission, "com.samsung.android.app.memo")) {
                    prev_permission++;
                }
            }

            // every missing permission was denied for good: send the user to the settings
            if (prev_permission == mNeedPermissions.size()) {
                mPermissionDialogWrapper = Utils.showGoToPermissionDialog(getActivity(), requestCode, permissions);
            } else {
                requestPermissions(permissions, requestCode);
            }
        }
        return result;
    }

    /**
     * handle click event for the toolbar buttons (category, todo, insert, draw, voice).
     */
    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();

        // ignore clicks that follow too shortly
        if (currentTime - lastClick > 500L) {
            switch (v.getId()) {
            case R.id.btn_insert:
                long currentTime1 = System.currentTimeMillis();
                // The insert button has its own 600 ms window on top of the 500 ms one. A tap
                // while the attach sheet is visible only closes it.
                if (currentTime1 - lastInsertClick > 600L) {
                    if (mIsAttachViewVisible) {
                        hideAttachedFragment(false, true);
                        lastInsertClick = currentTime1;
                        return;
                    }

                    if (this.mTitle != null) {
                        this.mWasTitleFocused = this.mTitle.isFocused();
                    }

                    // checkPermission runs again inside onClick_btn_insert before the sheet opens,
                    // so the sheet opens only after both checks pass.
                    if (checkPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION, 4)) {
                        onClick_btn_insert();
                    }
                }
                lastInsertClick = currentTime1;
                break;
            case R.id.btn_draw:
                if (mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }
                if (checkPermission(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 5)) {
                    onClick_btn_draw();
                }
                break;
            case R.id.btn_voice:
                lastInsertClick = System.currentTimeMillis();
                if (mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }

                if (checkPermission(Utils.EDIT_TOOLBAR_VOICE_BTN_PERMISSION, 3)) {
                    onClick_btn_voice();
                }
                break;
            case R.id.btn_category:
                lastInsertClick = System.currentTimeMillis();
                if (mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }
                Utils.insertLog("M007", "", 0);
                Utils.insertLog("M008", "", 0);
                this.keypadHandler.sendEmptyMessage(0);
                long currentCategoryTime = System.currentTimeMillis();
                if (currentCategoryTime - lastCategoryClick > 500L) {
                    // Only non-deleted categories are counted. With none, the naming dialog comes
                    // first and the chooser then opens with isFirstCategory set. A null cursor
                    // falls through to the plain chooser.
                    Cursor cur = getActivity().getContentResolver().query(MemoContract.BASE_URI_CATEGORY,
                            null,
                            "isDeleted IS 0",
                            null,
                            null);
                    if (cur != null && cur.getCount() == 0) {
                        // This avoids stacking a second naming dialog over one already showing.
                        if (mCategoryNamingDialog == null || !mCategoryNamingDialog.isShowing()) {
                            mCategoryNamingDialog = (CategoryNamingDialog)CategoryNamingDialog.newInstance(null, null);
                            mCategoryNamingDialog.setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {

                                @Override
                                public void onPositiveBtnClick(String uuid, String category) {
                                    mFragmentAction.getSession().setCategoryUUID(uuid);
                                    startCategoryChooserActivity(true);
                                    Utils.insertLog("M005", "In Create Memo", 0);
                                }
                            });
                            mCategoryNamingDialog.show(getActivity().getFragmentManager(), "dialog");
                        }
                    } else {
                        startCategoryChooserActivity(false);
                    }
                    if (cur != null) {
                        cur.close();
                    }
                }
                lastCategoryClick = currentCategoryTime;
                break;
            case R.id.btn_todo:
                lastInsertClick = System.currentTimeMillis();
                if (mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }
                if (!this.mIsCheckedInserted) {
                    Utils.insertLog("M012", "", 0);
                }

                final long currentTouchTime = System.currentTimeMillis();
                if (currentTouchTime - mLastMemoTodoClickTime > 200L) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleTodoButton();
                        }
                    }, 300L);
                }
                this.mLastMemoTodoClickTime = System.currentTimeMillis();
                break;
            default:
                Logger.d("MemoContentFragment", "onClick() unknown: " + v);
                Toast.makeText(getActivity(), "not implemeted yet", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        // This is updated even when the click was ignored, so a steady burst keeps being dropped.
        // With taps at 0, 400 and 800 ms, only the first runs, because each later tap is under 500
        // ms after the previous one.
        lastClick = currentTime;

    }

    void launchDrawingActivity() {
        if (getActivity() == null || !getActivity().isFinishing()) {
            String action = "android.intent.memo.draw";
            Intent intent = new Intent(action);

            // A new drawing uses request code 20005 and an existing one 20006, so the two results
            // can be told apart.
            startActivityForResult(intent, 20005);
        }
    }

    void launchDrawingActivity(Uri contentUri) {
        if (getActivity() == null || !getActivity().isFinishing()) {
            String action = "android.intent.memo.draw";
            Intent intent = new Intent(action);
            intent.putExtra("DrawActivity_drawingURI", contentUri.toSafeString());
            startActivityForResult(intent, 20006);
        }
    }

    public void startCategoryChooserActivity(boolean isFirstCategory) {
        // Does nothing unless an action interface, its session and an activity are all present.
        if (mFragmentAction != null && mFragmentAction.getSession() != null && getActivity() != null) {
            Intent intent = new Intent().setClass(getActivity(), CategoryChooserActivity.class);

            intent.putExtra("MemoContentFragment_categoryUUID", mFragmentAction.getSession().getCategoryUUID());
            // The chooser gets the current category UUID so it can preselect it. The result
            // arrives under request code 20004.
            intent.putExtra("MemoListFragment_category_chooser_type", 5);
            intent.putExtra("MemoContentFragmentisFirstCategory", isFirstCategory);
            startActivityForResult(intent, 20004);
        }
    }

    private void setRecordingPlay() {
        try {
            if (mCurrentEditText != null) {
                mCurrentEditText.requestLayout();
            }
            // The stub is inflated at most once. A ViewStub cannot be inflated a second time, so
            // later calls reuse mMainLayout.
            if (mStubInflate == false) {
                mMainLayout = (FrameLayout) mVoiceMainLayoutStub.inflate();
                mStubInflate = true;

                mVoiceDeleteLayout = (LinearLayout) v.findViewById(R.id.edit_voice_delete_layout);

                mVoiceDeleteLayout.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);

            }

            mNotificationManager = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // On first creation the panel's visibility is toggled. Afterwards a visible panel with
            // no recorder is hidden, and otherwise an existing recorder gets its controls rebuilt
            // and the panel is shown.
            if (mVoiceView == null) {
                checkVoiceRecord();

                // The existing-recording layout is used only when the session has a voice file and
                // its info is set.
                if (mIsMemohasVoicedata && mCurrentVoiceInfo != null) {
                    makeVoiceControlLayout();
                } else {
                    makeNewVoiceControl();
                }

                if (mMainLayout.getVisibility() == View.VISIBLE) {
                    mMainLayout.setVisibility(View.GONE);
                    mIsVoiceLayoutVisible = false;
                } else {
                    mMainLayout.setVisibility(View.VISIBLE);
                    mIsVoiceLayoutVisible = true;
                }
            } else if ((mMainLayout.getVisibility() == View.VISIBLE) && mVoiceRecorderProxy == null) {
                mMainLayout.setVisibility(View.GONE);
                mIsVoiceLayoutVisible = false;
            } else {
                if ( mVoiceRecorderProxy != null) {
                    checkVoiceRecord();
                    makeVoiceControlLayout();

                    mMainLayout.setVisibility(View.VISIBLE);
                    mIsVoiceLayoutVisible = true;
                }
            }

            // Media session and focus are refreshed on every call, whichever branch ran.
            if (mVoiceView != null) {
                mVoiceView.registerMediaSession();
                mVoiceView.updateRequestFocus();
            }

            mVoiceDeleteLayout.setVisibility( mIsEditMode ? View.VISIBLE : View.GONE);
        } catch (NullPointerException e) {
            Logger.d("MemoContentFragment", "setRecordingPlay" + e);
        }
    }

    private void setVoiceLayoutInvisible() {
        if (mStubInflate == false) {
            mMainLayout = (FrameLayout) mVoiceMainLayoutStub.inflate();
            mStubInflate = true;
        }

        if (mMainLayout.getVisibility() == View.VISIBLE) {
            mMainLayout.setVisibility(View.GONE);
            mIsVoiceLayoutVisible = false;
        }
    }

    private void makeNewVoiceControl() {
        mVoiceView = new VoiceViewLayout(getActivity(), mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout, true,
                mMessageHandler, mNotificationManager);
    }

    private void makeVoiceControlLayout() {
        if (mVoiceView == null) {
            if (mIsMemohasVoicedata && mCurrentVoiceInfo != null) {
                mVoiceView = new VoiceViewLayout(getActivity(), mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout,
                        false, true, mMessageHandler, mNotificationManager);
            } else {
                mVoiceView = new VoiceViewLayout(getActivity(), mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout,
                        false, mMessageHandler, mNotificationManager);
            }
        } else {
            // An existing view is updated in place instead of being rebuilt, and gets the current
            // handler.
            mVoiceView.setDioVoiceViewStatus(getActivity(), mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout);
            mVoiceView.setContentHandler(mMessageHandler);
        }
    }

    private void checkVoiceRecord() {
        Session ss = mFragmentAction.getSession();
        String mVoiceId = ss.getVrFileUUID();

        if (mVoiceId != null && !TextUtils.isEmpty(mVoiceId)) {
            Uri uri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, mVoiceId);

            // A known total time (> 0) is carried into the new VoiceInfo for the file URI, so the
            // duration survives a rebuild.
            if (mCurrentVoiceInfo != null && mCurrentVoiceInfo.mTotalTime > 0) {
                mCurrentVoiceInfo = new VoiceInfo(uri, mCurrentVoiceInfo.mTotalTime);
            } else {
                mCurrentVoiceInfo = new VoiceInfo(uri);
            }
            mIsMemohasVoicedata = true;
            // A memo that already has a recording disables the voice button.
            mIsVoiceButtonEnable = false;
        } else {
            mIsMemohasVoicedata = false;

            if (!mIsMemohasVoicedata && (mCurrentVoiceInfo == null)) {
                // Without a voice file, an existing VoiceInfo is kept and an empty one is created
                // only when none exists.
                mCurrentVoiceInfo = new VoiceInfo();
            }
        }
    }

    /**
     * handle click the ImageSpan
     */
    @Override
    public void onClick(ClickableSpanType span) {
        if (mIsShowImageViewer || this.keypadHandler == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // ignore clicks that follow too shortly
        if (currentTime - lastDrawClick > 500L) {
            if (span instanceof HtmlImageSpan) {
                final HtmlImageSpan imgSpan = (HtmlImageSpan) span;
                // The position is stored before either launch so the clicked image can be located
                // when the result comes back.
                getSpanPosition(isDrawingImage(imgSpan.getContentUri()));
                // Drawing images reopen in the drawing activity with their URI (request 20006).
                // Any other image goes to the viewer.
                if (isDrawingImage(imgSpan.getContentUri())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MemoContentFragment.this.keypadHandler != null) {
                                MemoContentFragment.this.keypadHandler.sendEmptyMessage(0);
                            }
                            if (isAdded()) {
                                launchDrawingActivity(imgSpan.getContentUri());
                            }
                        }
                    }, 100);
                } else {
                    openImageView(imgSpan.getContentUri(), imgSpan.getOrientation());
                }
            }
            lastDrawClick = currentTime;
        }
    }

    private boolean isDrawingImage(Uri contentUri) {
        return ImageUtil.isDrawingMemo(contentUri);
    }

    void getSpanPosition(boolean isDrwaing) {
        if (this.mCurrentEditText != null) {
            // For example, a selection start of 5 with U+FFFC at index 4 is stored as 4. The field
            // is static, so it is shared across instances.
            mLastSpanClickPosition = this.mCurrentEditText.getSelectionStart();
            // step back over the object replacement character of the clicked image
            if (!isDrwaing && mLastSpanClickPosition > 0
                    && this.mCurrentEditText.getText().charAt(mLastSpanClickPosition - 1) == '\ufffc') {
                mLastSpanClickPosition = mLastSpanClickPosition - 1;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

}
