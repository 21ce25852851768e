package com.samsung.android.app.memo.control.ui.editor;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toolbar;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.print.AsyncPrintTask;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.webview.WebFragment;
import java.util.ArrayList;

public final class MemoContentFragment extends Fragment implements View.OnClickListener,
        ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback,
        RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {

    public static final int LONG_CLICK_TIME = ViewConfiguration.getLongPressTimeout();
    public static boolean isWebFragmentClosed = false;
    private FragmentActionInterface mFragmentAction;
    private LinearLayout mTodoListLayout;
    private View v;
    private Toolbar mToolbar;
    private RichEditor mCurrentEditText;
    private VoiceViewLayout mVoiceView;
    private BroadcastReceiver mThemeChangeReceiver, mUPSMChangeReceiver, mPrintReceiver;
    private VoiceInfo mCurrentVoiceInfo;
    public ProgressDialog mProgress;
    private boolean isthemechange, mIsEditMode;
    public boolean mIsAttachViewVisible;
    private Button mInsertButton, mDrawButton;
    private ViewGroup mWebDecoView;
    private WebFragment mWebFragment;
    private FrameLayout mWebFragmentContainer;
    private boolean isDrawingImage;
    private Boolean mIsEnableImageBtn;
    private boolean mRemovingWebFragment;
    private boolean mIsMemohasVoicedata, mIsVoiceButtonEnable;
    private float mLongPressYPos;
    public boolean isfrommultiwindow;
    private boolean saveExistingMemoonCall;
    private static class ToDoData {
        public String mContent;
        public boolean isChecked;
        public int mType;
        public int nToDoID;
        public ToDoData(int id, String tag, boolean ischecked, int mType) {
            this.nToDoID = id;
            this.mContent = tag;
            this.isChecked = ischecked;
            this.mType = mType;
        }
    }

    /**
     * In UPSM the insert button stays disabled whatever the flag. mIsEnableImageBtn stores the
     * requested flag, not the insert button's actual state, and it is not updated when the buttons
     * are missing.
     */
    @Override
    public void setEnableImageButton(boolean flag) {
        if (mInsertButton == null || mDrawButton == null) return;
        if(Utils.isUPSM()) {
            mInsertButton.setEnabled(false);
        } else {
            mInsertButton.setEnabled(flag);
        }
        mDrawButton.setEnabled(flag);
        mIsEnableImageBtn = flag;
    }

    @Override
    public void hideAttachView() {
        if(mIsAttachViewVisible){
            // In multi-window the first argument is false, while the second stays true in both
            // cases.
            if (isfrommultiwindow) {
                hideAttachedFragment(false, true);
            } else {
                hideAttachedFragment(true, true);
            }
        }
    }

    /**
     * Counts image spans in the whole text minus those overlapping the current selection. For
     * example, 5 images with 2 in the selection gives 3. With no selection (start == end), all
     * images count.
     */
    private int totalImageCount(RichEditor editor) {
        CharSequence textSeq = editor.getText();
        HtmlImageSpan[] arrImg = null;
        int imageCount = 0;
        int selimageCount = 0;
        SpannableStringBuilder span = new SpannableStringBuilder(textSeq);
        arrImg = span.getSpans(0, span.length(), HtmlImageSpan.class);
        if (arrImg != null)
            for (Object obj : arrImg) {
                if (obj instanceof HtmlImageSpan) {
                    imageCount++;
                }
            }
        final int start = editor.getSelectionStart();
        final int end = editor.getSelectionEnd();
        // images inside the current selection are not counted
        if (start != end) {
            arrImg = span.getSpans(start, end, HtmlImageSpan.class);
            if (arrImg != null)
                for (Object obj : arrImg) {
                    if (obj instanceof HtmlImageSpan) {
                        selimageCount++;
                    }
                }
        }
        return imageCount - selimageCount;
    }

    /**
     * Counts the same way as totalImageCount, but only spans whose content URI isDrawingImage
     * accepts.
     */
    private int totalDrawingImageCount(RichEditor editor) {
        Uri contentUri;
        CharSequence textSeq = editor.getText();
        HtmlImageSpan[] arrImg = null;
        int imageCount = 0;
        int selimageCount = 0;
        SpannableStringBuilder span = new SpannableStringBuilder(textSeq);
        arrImg = span.getSpans(0, span.length(), HtmlImageSpan.class);
        if (arrImg != null) {
            for (Object obj : arrImg) {
                if (obj instanceof HtmlImageSpan) {
                    contentUri = ((HtmlImageSpan) obj).getContentUri();
                    if (isDrawingImage(contentUri)) {
                        imageCount++;
                    }
                }
            }
        }
        final int start = editor.getSelectionStart();
        final int end = editor.getSelectionEnd();
        if (start != end) {
            arrImg = span.getSpans(start, end, HtmlImageSpan.class);
            if (arrImg != null) {
                for (Object obj : arrImg) {
                    if (obj instanceof HtmlImageSpan) {
                        contentUri = ((HtmlImageSpan) obj).getContentUri();
                        if (isDrawingImage(contentUri)) {
                            selimageCount++;
                        }
                    }
                }
            }
        }
        return imageCount - selimageCount;
    }

    /**
     * Joins every row's styled text with "\n" and adds no trailing newline. A layout with no rows
     * gives an empty builder.
     */
    private SpannableStringBuilder getSpannableText() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            sb.append(rowItem.getEditText().getText());
            if (i != viewCount - 1)
                sb.append("\n");
        }
        return sb;
    }

    private String getPlainText() {
        StringBuilder sb = new StringBuilder();
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            CheckBox cb = rowItem.getCheckbox();
            if (cb.getVisibility() == View.VISIBLE)
                sb.append(cb.isChecked() ? "\u2b1b" : "\u2b1c");
            sb.append(rowItem.getEditText().getPlainText());
            if (i != viewCount - 1)
                sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Registers at most once while attached. On unregister the field is cleared only when
     * unregisterReceiver succeeds, so after an IllegalArgumentException it keeps pointing at the
     * old receiver.
     */
    private void registerPrintReceiver(boolean isAdd) {
        if (isAdd) {
            if (mPrintReceiver == null && getActivity() != null) {
                mPrintReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Prints only when the print click came from source 2 and the sender
                        // package contains this app's package name. Resetting PRINT_CLICK_FROM to
                        // 0 makes a repeated broadcast not print a second time.
                        if (intent.hasExtra("more_actions_package_name")
                                && Utils.PRINT_CLICK_FROM == 2) {
                            String launchPkgName = intent.getStringExtra("more_actions_package_name");
                            if (launchPkgName != null && launchPkgName.contains("com.samsung.android.app.memo")) {
                                final AsyncPrintTask  printTask = new AsyncPrintTask(getActivity(),1,mFragmentAction.getSession());
                                printTask.execute((int) mFragmentAction.getSession().getId());
                                Utils.PRINT_CLICK_FROM = 0;
                            }
                        }
                    }
                };
                IntentFilter intntFilter = new IntentFilter();
                intntFilter.addAction("android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE");
                try {
                    getActivity().registerReceiver(mPrintReceiver, intntFilter);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        else {
            if (mPrintReceiver != null) {
                try {
                    getActivity().unregisterReceiver(mPrintReceiver);
                    mPrintReceiver = null;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    // Dispatches a synthetic long press at the end of the current editor to bring up its context menu
    private void showTextContextualMenu() {
        if (mCurrentEditText != null) {
            float totalEditorHeight = getTotalEditorHeight();
            if (mLongPressYPos < totalEditorHeight) {
                return;
            }
            final long downTime1 = SystemClock.uptimeMillis();
            // The event time is set one long-press timeout after the down time, so the editor sees
            // a press held long enough to count as a long click.
            final long eventTime2 = SystemClock.uptimeMillis()
                    + LONG_CLICK_TIME;
            final float x = mCurrentEditText.getX()
                    + mCurrentEditText.getWidth();
            final float y = mCurrentEditText.getY()
                    + mCurrentEditText.getHeight();
            final int metaState = 0;
            final MotionEvent motionEvent = MotionEvent.obtain(downTime1,
                    eventTime2, MotionEvent.ACTION_DOWN, x, y, metaState);
            mCurrentEditText.dispatchTouchEvent(motionEvent);
        }
    }

    /**
     * Returns 0 when the layout is null. Rows that are null or have no editor are skipped, not
     * counted as zero-height failures.
     */
    private float getTotalEditorHeight() {
        float totalEditorHeight = 0;
        if (mTodoListLayout == null) {
            return totalEditorHeight;
        }
        int size = mTodoListLayout.getChildCount();
        TodoListItem currentItem;
        for (int i = 0; i < size; i++) {
            currentItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            if (currentItem == null || currentItem.getEditText() == null) {
                continue;
            }
            totalEditorHeight += currentItem.getEditText().getHeight();
        }
        return totalEditorHeight;
    }

    /**
     * Expects mCurrentEditText to be non-null, because there is no guard here. It sends an
     * ACTION_UP 1 ms after the down time at the same bottom-right point used by
     * showTextContextualMenu.
     */
    private void hideTextContextualMenu() {
        final long downTime1 = SystemClock.uptimeMillis();
        final long eventTime2 = SystemClock.uptimeMillis() + 1;
        final float x = mCurrentEditText.getX() + mCurrentEditText.getWidth();
        final float y = mCurrentEditText.getY() + mCurrentEditText.getHeight();
        final int metaState = 0;
        final MotionEvent motionEvent = MotionEvent.obtain(downTime1,
                eventTime2, MotionEvent.ACTION_UP, x, y, metaState);
        try {
            mCurrentEditText.dispatchTouchEvent(motionEvent);
        } catch (IndexOutOfBoundsException IndexError) {
            Logger.e("MemoContentFragment","hideTextContextualMenu",IndexError);
        }
    }

    private void showSideMargin(boolean isshow) {
        RelativeLayout listRightMargin, listLeftMargin;
        // Split mode hides the margins even when isshow is true. Once a ViewStub is inflated, its
        // id no longer resolves, so the null checks let repeated calls skip inflation. The show
        // branch relies on the margin views existing after inflation.
        if (isshow && !Utils.getEnableSplitMode()) {
            ViewStub stubRight = (ViewStub) v.findViewById(R.id.content_right_bg_stub);
            if (stubRight != null) {
                stubRight.inflate();
            }
            ViewStub stubLeft = (ViewStub) v.findViewById(R.id.content_left_bg_stub);
            if (stubLeft != null) {
                stubLeft.inflate();
            }
            listRightMargin = (RelativeLayout) v.findViewById(R.id.list_right_bg);
            listRightMargin.setVisibility(View.VISIBLE);
            listLeftMargin = (RelativeLayout) v.findViewById(R.id.list_left_bg);
            listLeftMargin.setVisibility(View.VISIBLE);
        } else {
            listRightMargin = (RelativeLayout) v.findViewById(R.id.list_right_bg);
            if (listRightMargin != null) {
                listRightMargin.setVisibility(View.GONE);
            }
            listLeftMargin = (RelativeLayout) v.findViewById(R.id.list_left_bg);
            if (listLeftMargin != null) {
                listLeftMargin.setVisibility(View.GONE);
            }
        }
    }

    private void registerThemeChangeReceiver(boolean isAdd) {
        if (isAdd) {
            if (mThemeChangeReceiver == null) {
                mThemeChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("com.samsung.android.theme.themecenter.THEME_APPLY_START")) {
                            // An active or paused recording is saved before the memo itself is
                            // handled, so it is not lost when the theme is applied.
                            if (mVoiceView != null && mCurrentVoiceInfo != null
                                    && mCurrentVoiceInfo.mUri != null) {
                                if (mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD
                                        || mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD_PAUSE) {
                                    mVoiceView.save();
                                    mVoiceView.showToast(R.string.voice_recorded);
                                }
                            }
                            saveExistingMemoonCall = true;
                            // The flag flips on every broadcast, so cancelOrSave runs on the
                            // first, third and fifth broadcast and is skipped on the ones in
                            // between. Unregistering resets it to false, so a new registration
                            // starts again at "run".
                            isthemechange = !isthemechange;
                            if (isthemechange) {
                                cancelOrSave();
                            }
                        }
                    }
                };
                getActivity().registerReceiver(mThemeChangeReceiver,
                        new IntentFilter("com.samsung.android.theme.themecenter.THEME_APPLY_START"));
            }
        } else {
            if (mThemeChangeReceiver != null) {
                try {
                    getActivity().unregisterReceiver(mThemeChangeReceiver);
                    mThemeChangeReceiver = null;
                    isthemechange = false;
                } catch (IllegalArgumentException e) {
                    Logger.e("MemoContentFragment", "registerThemeChangeReceiver():", e);
                }
            }
        }
    }

    private void registerUPSMChangeReceiver(boolean isAdd) {
        if (isAdd) {
            if (mUPSMChangeReceiver == null) {
                mUPSMChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
                            // Only reason values 2 and 4 stop an active or paused recording. Any
                            // other value, including a missing extra read as 0, is ignored.
                            if (intent.getIntExtra("reason", 0) == 2
                                    || intent.getIntExtra("reason", 0) == 4) {
                                if (mVoiceView != null && mCurrentVoiceInfo != null && mCurrentVoiceInfo.mUri != null) {
                                    if (mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD
                                            || mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD_PAUSE) {
                                        mVoiceView.showToast(R.string.voice_recorded);
                                        mVoiceView.handleRecordingStop(false);
                                        checkVoiceRecord();
                                    }
                                }
                            }
                        }
                    }
                };
                getActivity().registerReceiver(mUPSMChangeReceiver,
                        new IntentFilter("com.samsung.intent.action.EMERGENCY_STATE_CHANGED"));
            }
        } else {
            if (mUPSMChangeReceiver != null) {
                try {
                    getActivity().unregisterReceiver(mUPSMChangeReceiver);
                    mUPSMChangeReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e("MemoContentFragment", "registerUPSMChangeReceiver():", e);
                }
            }
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    @Override
    public void setEnableDrawButton(boolean flag) {
        if (mDrawButton != null) {
            if (!flag) {
                mDrawButton.setEnabled(false);
            } else {
                mDrawButton.setEnabled(true);
            }
        }
    }

    /**
     * The web fragment is removed before its container is detached from the decor view.
     * isWebFragmentClosed is set only when a container existed.
     */
    protected void finishWebFragment() {
        removeWebFragment();
        if (mWebFragmentContainer != null) {
            try {
                mWebDecoView.removeView(mWebFragmentContainer);
            } catch (IndexOutOfBoundsException exception) {
                Logger.e("MemoContentFragment"," finishWebFragment "+exception);
            }
            mWebFragmentContainer = null;
            isWebFragmentClosed = true;
        }
    }

    private void removeWebFragment() {
        if (mWebFragment != null && !mRemovingWebFragment) {
            if (getFragmentManager() == null)
                return;
            // The flag blocks a re-entrant call while executePendingTransactions runs.
            // commitAllowingStateLoss lets removal proceed after state is saved, and executing the
            // transactions immediately makes the removal finish before the reference is cleared.
            mRemovingWebFragment = true;
            getFragmentManager().beginTransaction().remove(mWebFragment).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            mWebFragment = null;
            mRemovingWebFragment = false;
        }
    }

    /**
     * Walks the memo's image URIs from last to first and decodes only those missing from the
     * shared bitmap cache. If the content cannot be read, it loads nothing.
     */
    public class ImageCacheLoaderTask extends AsyncTask<Void, Integer, Void> {
        int id;
        boolean invalidate = false;
        Activity mActivity;
        public ImageCacheLoaderTask(int id, Activity activity) {
            this.id = id;
            mActivity = activity;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String content = null;
            try {
                content = MemoDataHandler.getContent(mActivity, id);
            } catch (MemoDataHandler.MemoDataHandlerException e) {
                Logger.d("MemoContentFragment", "getImageUris", e);
            }
            if (content != null) {
                ArrayList<Uri> imageList = ImageUtil.getImageUriList(content);
                for (int i = imageList.size() - 1; i >= 0; i--) {
                    Uri uri = imageList.get(i);
                    Bitmap bitmap = HtmlImageSpan.getBitMapFromCache(uri);
                    if (bitmap == null) {
                        bitmap = getDrawableFromLocalUri(uri);
                        if (bitmap != null) {
                            HtmlImageSpan.addBitMapToCache(uri, bitmap);
                            invalidate = true;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    public class AddVoiceTask extends AsyncTask<Void, Integer, Void> {

        private Uri uri;
        private Context mActivity;

        public AddVoiceTask(Context activity, Uri uri) {
            this.mActivity = activity;
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // A dialog is created only if none is already showing, so overlapping tasks share one
            // dialog.
            if (mProgress == null && mActivity != null) {
                mProgress = new ProgressDialog(mActivity);
                mProgress.setProgressStyle(1000);
                mProgress.setCancelable(false);
                mProgress.setIndeterminate(true);
                mProgress.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (uri != null) {
                try {
                    // The recorded file is attached to the current session off the main thread. A
                    // session error is only logged, and onPostExecute still runs.
                    final Session ss = mFragmentAction.getSession();
                    ss.setVoiceRecordedFile(uri);
                } catch (Session.SessionException e) {
                    Logger.e("MemoContentFragment", "AddVoiceTask doInBackground" + e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the fragment is no longer attached, the voice state and dialog are left
            // untouched.
            if (getActivity() != null) {
                checkVoiceRecord();
                if (mIsMemohasVoicedata) {
                    setRecordingPlay();
                    mIsVoiceButtonEnable = false;
                }
                mIsVoiceButtonEnable = false;

                try {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                } catch (IllegalArgumentException ie) {

                    Logger.e("MemoContentFragment", "onPostExecute", ie);
                } finally {
                    mProgress = null;
                }
                super.onPostExecute(result);
            }
        }
    }
}
