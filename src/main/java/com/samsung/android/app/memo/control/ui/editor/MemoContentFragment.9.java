package com.samsung.android.app.memo.control.ui.editor;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import java.util.ArrayList;

/**
 * Fragment that shows and edits one memo, and handles its menu, favorite, pin, share, delete and
 * discard actions.
 */
public final class MemoContentFragment extends Fragment implements
        View.OnClickListener, ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener,
        View.OnKeyListener, MemoKeyEventCallback, RichEditor.MemoContentLimitListner,
        AttachSheetFragment.OnAttachInterfaceListener {

    private FragmentActionInterface mFragmentAction;

    // to check whether widget or editor mode.
    private boolean mIsFromWidget = false;

    private StringBuilder mHtmlContent;

    private AlertDialog mAlertDialog;

    public AlertDialog mDeleteDialog;

    private Button mInsertButton;

    private boolean isFromShareVia;

    private boolean isDiscardingMemo;

    private String mXmlContent;

    private boolean mIsEditMode;

    private Toolbar mToolbar;

    public boolean mIsAttachViewVisible;

    private boolean mIsEasyMode;

    private AttachSheetFragment mAttachSheetFragment;
    private EditText mTitle;

    /** member to check if delete dialog is active */
    public static boolean mIsDeleteDialogShowing = false;

    private VoiceViewLayout mVoiceView;
    private VoiceInfo mCurrentVoiceInfo;
    private OnEventListener updateCurrentMemoListner;
    private boolean requiredToResoreLastmemo;
    private boolean isNeedThumbnailCreation;

    private boolean mIsrequiredTosaveInviewMode;

    private boolean isBackViwer;
    private boolean mIsDiscardBackPressed;

    private Menu mMenu;

    private boolean mIsDeleted;

    private boolean mIsSkipSaveToast;
    private boolean mIsSavingThenClose;
    private long mLastMemoOpenClickTime;

    private boolean mIsSaveButtonPressed;

    private Boolean mIsFavorite;

    private boolean mIsFromSharedMemo;

    protected Activity mActivity;

    Handler keypadHandler;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so repeated calls do not add duplicate items.
        menu.clear();
        inflater.inflate(R.menu.memo_content, menu);
        mMenu = menu;
            initToolbar();
        menu.findItem(R.id.mitem_done).setVisible(mIsEditMode);
        if (Features.isTablet()) {
            updateFavoriteIcon(mIsFavorite);
            toggleFavIconVisiblity(!mIsEditMode);
        }
        menu.findItem(R.id.mitem_delete).setVisible(!mIsEditMode);
        menu.findItem(R.id.mitem_share_via).setVisible(!mIsEditMode);
        // The ternary binds last: (edit mode || shared || Knox folder || easy mode) ? false :
        // isSamsungLauncher. So pin shows only when none of the four holds and the launcher check
        // passes.
        menu.findItem(R.id.mitem_pin).setVisible(
                mIsEditMode
                        || mIsFromSharedMemo
                        || (Utils.isKnoxMode() && Utils
                                .isKnoxFolderMode(getContext())) || mIsEasyMode ? false : Utils
                        .isSamsungLauncher(getContext()));
        // The && binds before ||, so this reads (session present && id == -1) || shared memo. A
        // shared memo hides delete even with no session.
        if (mFragmentAction.getSession() != null
                && mFragmentAction.getSession().getId() == -1
                || mIsFromSharedMemo) {
            menu.findItem(R.id.mitem_delete).setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (Features.isTablet()) {
            if (mToolbar != null) {
                // On tablets the toolbar's own menu is rebuilt, and the menu passed in is left as
                // it is.
                onPrepareViewOptionsMenu(mToolbar.getMenu());
            }
        } else {
            if (menu != null) {
                menu.findItem(R.id.mitem_share_via).setEnabled(true);
                menu.findItem(R.id.mitem_pin).setEnabled(true);
                if (Features.isTablet()) {
                    updateFavoriteIcon(mIsFavorite);
                    toggleFavIconVisiblity(!mIsEditMode);
                }
                if (Utils.isUPSM()) {
                    menu.findItem(R.id.mitem_pin).setVisible(false);
                } else {
                    menu.findItem(R.id.mitem_pin).setVisible(
                            mIsEditMode
                                    || mIsFromSharedMemo
                                    || (Utils.isKnoxMode() && Utils
                                            .isKnoxFolderMode(getContext()))
                                    || mIsEasyMode ? false : Utils
                                    .isSamsungLauncher(getContext()));
                }
                if (mFragmentAction.getSession() != null
                        && mFragmentAction.getSession().getId() == -1
                        || mIsFromSharedMemo) {
                    menu.findItem(R.id.mitem_delete).setVisible(false);
                }
            }
        }
    }

    /**
     * This clears the given menu and inflates into the toolbar menu. It is called with
     * mToolbar.getMenu(), so both are the same menu.
     */
    public void onPrepareViewOptionsMenu(Menu menu) {
        menu.clear();

        mToolbar.inflateMenu(R.menu.memo_content);
        mMenu = menu;
            initToolbar();
        menu.findItem(R.id.mitem_done).setVisible(mIsEditMode);
        if (Features.isTablet()) {
            updateFavoriteIcon(mIsFavorite);
            toggleFavIconVisiblity(!mIsEditMode);
        }
        menu.findItem(R.id.mitem_delete).setVisible(!mIsEditMode);
        menu.findItem(R.id.mitem_share_via).setVisible(!mIsEditMode);
        // In edit mode the ternary below hides pin anyway, so power saving mode only needs
        // handling in view mode.
        if (!mIsEditMode && Utils.isUPSM()) {
            menu.findItem(R.id.mitem_pin).setVisible(false);
        } else {
            menu.findItem(R.id.mitem_pin).setVisible(
                    mIsEditMode
                            || mIsFromSharedMemo
                            || (Utils.isKnoxMode() && Utils
                                    .isKnoxFolderMode(getContext()))
                            || mIsEasyMode ? false : Utils
                            .isSamsungLauncher(getContext()));
        }
        if (mFragmentAction.getSession() != null
                && mFragmentAction.getSession().getId() == -1
                || mIsFromSharedMemo) {
            menu.findItem(R.id.mitem_delete).setVisible(false);
        }
    }

    /**
     * The star lives in the activity layout, not in this fragment's view, so a missing view is
     * skipped. getActivity() must be non-null. The click listener is replaced on every call.
     */
    void updateFavoriteIcon(boolean isFav) {
        if (!getActivity().isFinishing()) {
            ImageView favicon = (ImageView) getActivity().findViewById(
                    R.id.memo_content_favorite);
            if (favicon != null) {
                if (isFav) {
                    favicon.setImageResource(R.drawable.attach_ic_list_star_on);
                    favicon.setContentDescription(getResources().getString(R.string.category_favorite) + " " + getResources().getString(R.string.task_selected));
                } else {
                    favicon.setImageResource(R.drawable.attach_ic_list_star_off);
                    favicon.setContentDescription(getResources().getString(R.string.category_favorite) + " " + getResources().getString(R.string.task_not_selected));
                }
                favicon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The global flag is toggled, not set, so two taps on the star return it
                        // to its old value. saveFavoriteMemo only notifies the session while it is
                        // true.
                        Utils.isFavoriteChanged= ! Utils.isFavoriteChanged;
                        setFavoirteMemo(null);
                        Utils.insertLog("M006", "Favourites icon check", 0);
                    }
                });
            }
        }
    }

    void toggleFavIconVisiblity(boolean isVisible) {
        if (!getActivity().isFinishing()) {
            ImageView favicon = (ImageView) getActivity().findViewById(
                    R.id.memo_content_favorite);
            if (favicon != null) {
                if (isVisible) {
                    favicon.setVisibility(View.VISIBLE);
                } else {
                    favicon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        switch (item.getItemId()) {
        case android.R.id.home:
            try {
                // isBackViwer is set before onBackPressed so back handling can tell the toolbar's
                // home button from the hardware key. An IllegalStateException from the back press
                // is only logged.
                if (getActivity() != null) {
                    this.isBackViwer = true;
                    getActivity().onBackPressed();
                }
            } catch (IllegalStateException e) {
                Logger.e("MemoContentFragment", "IllegalStateException :" + e);
            }
            break;

        case R.id.mitem_done: {
            long l = System.currentTimeMillis();
            // Taps closer than 500 ms to the previous one are ignored. The timestamp below is
            // refreshed on every tap, even an ignored one, so tapping at least every 500 ms keeps
            // each tap from being accepted.
            if (l - this.mLastMemoOpenClickTime > 500L) {
                this.requiredToResoreLastmemo = true;
                if (this.isFromShareVia
                        && Utils.isMemoPinned(getActivity())
                        && getActivity().isTaskRoot()) {
                    Toast.makeText(getActivity(), R.string.app_pinned_message,
                            Toast.LENGTH_SHORT).show();
                    // This break leaves the switch before the timestamp update below, so a blocked
                    // tap does not restart the 500 ms window.
                    break;
                }
                this.mIsSaveButtonPressed = true;
                if (this.mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }
                this.mIsSkipSaveToast = true;
                if ((this.mVoiceView != null) && (this.mCurrentVoiceInfo != null)
                        && (this.mCurrentVoiceInfo.mUri != null)) {
                    this.mVoiceView.save();
                }
                // Posts empty message 0 to the keypad handler, with a 300 ms delay unless the
                // Features check gives 0, then saves without waiting for it.
                if (this.keypadHandler != null) {
                    long ms;
                    if (Features.isNovelInProduction()) {
                        ms = 0L;
                    } else {
                        ms = 300L;
                    }

                    this.keypadHandler.sendEmptyMessageDelayed(0, ms);
                }
                saveCurrentContent(false);
                this.mIsSavingThenClose = false;
            }
            this.mLastMemoOpenClickTime = System.currentTimeMillis();
            break;
        }
        case R.id.mitem_delete:
            // The same empty message 0 is posted before the popup, as on the other close paths.
            if (null != keypadHandler) {
                keypadHandler.sendEmptyMessage(0);
            }
            showDeletePopup();
            break;

        case R.id.mitem_share_via:
            share();
            break;

        case R.id.mitem_pin:
            // doInBackground does nothing. All the preference and broadcast work runs on the UI
            // thread in onPostExecute, with the context taken in onPreExecute.
            AsyncTask<Void, Void, Void> updateWidgetTask = new AsyncTask<Void, Void, Void>() {
                Context mContext;
                SharedPreferences widgetPref;

                @Override
                protected void onPreExecute() {
                    mContext = getActivity();
                    widgetPref = mContext.getSharedPreferences("widgetPref",
                            Context.MODE_PRIVATE);
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    SharedPreferences.Editor editor = widgetPref.edit();
                    // pinIDs is a comma list kept in step with pinCount. The first pin stores the
                    // id alone and later pins append it. For example, pinning ids 5 then 9 gives
                    // pinCount 2 and "5,9".
                    int pinCount = widgetPref.getInt("pinCount", 0);
                    pinCount++;
                    editor.putInt("pinCount", pinCount);
                    if ((mFragmentAction.getSession() != null)
                            && (pinCount == 1)) {
                        editor.putString(
                                "pinIDs",
                                String.valueOf(mFragmentAction.getSession()
                                        .getId()));
                    } else {
                        String pinIDs = widgetPref
                                .getString("pinIDs", "");
                        pinIDs = pinIDs + "," + mFragmentAction.getSession().getId();
                        editor.putString("pinIDs", pinIDs);
                    }
                    editor.commit();

                    AppWidgetManager appWidgetManager = AppWidgetManager
                            .getInstance(mContext);
                    Intent intent = new Intent();
                    // Asks the launcher to place a memo widget for this provider, with the spans
                    // below. The toast is shown whatever the launcher does.
                    intent.setAction("com.sec.android.launcher.action.BIND_WIDGET");
                    intent.putExtra(
                            "componentName",
                            "com.samsung.android.app.memo/com.samsung.android.app.memo.control.ui.widget.MemoWidgetProvider");

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) mContext
                            .getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(displaymetrics);
                    Logger.d("widget", "width pixel : " + displaymetrics.widthPixels);
                    // The widget width is fixed at 5 cells. The display metrics above are only
                    // logged and never change the span.
                    intent.putExtra("spanX", 5);

                    // height calculation
                    int spanY = Features.isTablet() ? 2 : 1;
                    intent.putExtra("spanY", spanY);
                    mContext.sendBroadcast(intent);
                    Toast.makeText(mContext, R.string.pin_toast,
                            Toast.LENGTH_LONG).show();
                    super.onPostExecute(result);
                }
            };
            updateWidgetTask.execute();
            break;

        default:
            break;
        }
        return false;
    }

	public void share() {
        // mActivity is refreshed on each call. Sharing stops if the activity is gone or finishing.
        mActivity = getActivity();
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // Playback is stopped in view mode before sharing, while the voice item is still playing.
        if (!mIsEditMode && null != this.mVoiceView && VoiceViewLayout.State.STATE_PLAY == this.mVoiceView.getState()) {
            this.mVoiceView.handleStopPlaying();
        } 
        
        if (mIsrequiredTosaveInviewMode && !mIsFromSharedMemo) {
            saveCurrentContent(true);
        }
        prepareSaveData();

        MemoShare memoShare = new MemoShare(mActivity);
        memoShare.setText(HtmlUtil.getPlainTextFromHTML(mHtmlContent
                .toString(), mActivity.getApplicationContext(), null, -1));
        memoShare.setHtmlText(mHtmlContent.toString());
        // Attachments, voice, chooser title and subject are only added when the session id is -1.
        if (mFragmentAction.getSession() != null
                && mFragmentAction.getSession().getId() == -1) {
            memoShare.setImageAttachmentList(getAttachmentList());
            if (mCurrentVoiceInfo != null) {
                memoShare.setVoiceAttachment(mCurrentVoiceInfo.mUri);
            }
            memoShare.setTitle(mActivity.getText(R.string.share_via).toString());
            memoShare.setSubject(mTitle.getText().toString());
        }
        
        // Under low memory only a toast appears and nothing is shared. The log entry below is
        // still written.
        if (Utils.checkLowMemory()) {
            Utils.showToast(mActivity, R.string.ss_unable_to_create_memo_not_enough_memory);
        } else {
            // getSession() is dereferenced without a null check here, so sharing needs a session.
            MemoShare.MemoShareTask memoShareTask = memoShare.new MemoShareTask(mActivity, mFragmentAction.getSession().getId());
            memoShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
            Utils.PRINT_CLICK_FROM = 2;
        }
        Utils.insertLog("M003", "Detail View", 0);
    }

    private String getText(long id) {
        String content = "";
        try {
            // The id is narrowed to int. On a lookup failure content stays "" and is still passed
            // to the HTML conversion.
            content = (MemoDataHandler.getContent(getActivity(), (int) id));
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoContentFragment", "getText", e);
        }
        return HtmlUtil.getPlainTextFromHTML(content, getActivity(), null, -1);
    }

    private void showDeletePopup() {
        if (getActivity() != null) {
            // One dialog instance is reused. Its message, buttons and listeners are set again on
            // every call, so each show uses fresh handlers.
            if (mDeleteDialog == null) {
                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                mDeleteDialog = ab.create();
            }

            String text = getResources().getString(R.string.delete_popup_msg);
            mDeleteDialog.setMessage(text);

            mDeleteDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getResources().getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // When opened from a widget and the app is pinned as the task root,
                            // deleting is refused with a toast.
                            if ((mIsFromWidget)
                                    && (Utils.isMemoPinned(getActivity()))
                                    && (getActivity().isTaskRoot())) {
                                Toast.makeText(getActivity(),
                                        R.string.app_pinned_message,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // mIsDeleted is set before the delete runs, so code reached from
                                // deletingCurrentContent already sees it.
                                mIsDeleted = true;
                                deletingCurrentContent();
                                sendUpdateAllWidgetBroadcastEvent();
                            }

                        }
                    });
            mDeleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel_full),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            mDeleteDialog
                    .setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // Static, so the state is shared by every instance of this fragment
                            // while the dialog is up.
                            mIsDeleteDialogShowing = true;

                        }
                    });
            mDeleteDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mIsDeleteDialogShowing = false;
                        }
                    });
            mDeleteDialog.show();
        }
    }

    /**
     * mIsFavorite is a Boolean and must be non-null here, because negating it unboxes it. In view
     * mode the flag set below makes share() save before sharing.
     */
    void setFavoirteMemo(MenuItem item) {
        if (mIsEditMode) {
            mIsrequiredTosaveInviewMode = false;
        } else {
            mIsrequiredTosaveInviewMode = true;
        }
        mIsFavorite = !mIsFavorite;
        if (Features.isTablet()) {
            updateFavoriteIcon(mIsFavorite);
            toggleFavIconVisiblity(mIsEditMode ? false : true);
        }
        saveFavoriteMemo();
    }

    void saveFavoriteMemo() {
        MemoDataHandler dataHandler = new MemoDataHandler();
        try {
            ArrayList<Integer> mIDsFavoriteMemo = new ArrayList<Integer>();
            mIDsFavoriteMemo.add((int) mFragmentAction.getSession().getId());
            // mIsFavorite was already flipped by the caller, so this passes the value from before
            // the toggle.
            dataHandler.favoriteMemos(getActivity(), mIDsFavoriteMemo,
                    !mIsFavorite);
            if (Utils.isFavoriteChanged) {
                mFragmentAction.getSession().favStateChanged();
            }
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            e.printStackTrace();
        }
    }

    public void showDiscardDialog() {
        // getActivity() and getResources() are used below, so nothing runs once the fragment is
        // detached.
        if (!isAdded()) {
            return;
        }
        if ((this.isFromShareVia) && (Utils.isMemoPinned(getActivity()))
                && (getActivity().isTaskRoot())) {
            Toast
                    .makeText(getActivity(), R.string.app_pinned_message,
                            Toast.LENGTH_SHORT).show();
            return;
        }
        // The session is filled from the editor before isDirty() is asked, so the check reflects
        // the current title, body and drawing state.
        prepareSaveData();
        Session ss = this.mFragmentAction.getSession();
        if (ss == null) {
            return;
        }
        ss.setTitle(this.mTitle.getText().toString());

        ss.setContent(this.mHtmlContent.toString());
        ss.setXmlContent(this.mXmlContent);

        ss.setDrawingEdited(this.isNeedThumbnailCreation);

        // Cleared so a save from this dialog shows its toast. The done button sets it true
        // instead.
        this.mIsSkipSaveToast = false;
        // With nothing changed, the editor closes at once without asking, the same way the discard
        // button does.
        if (!ss.isDirty()) {
            this.mIsEditMode = false;
            dismissAttachSheetOnClose();
            if (this.keypadHandler != null) {
                this.keypadHandler.sendEmptyMessage(0);
            }
            cancelCurrentContent(false);
            this.mIsSavingThenClose = false;

            if ((this.updateCurrentMemoListner != null)
                    && (!isMultiWindowAndNotScaleWindow())) {
                this.updateCurrentMemoListner.onEvent();
            }
            return;
        }
        if ((this.mAlertDialog == null) && (getActivity() != null)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            this.mAlertDialog = ab.create();
        }

        String text = getResources().getString(R.string.memo_will_discard);
        this.mAlertDialog.setMessage(text);

        // Cancel only resets the two flags. The dialog closes and the memo stays open with its
        // edits.
        this.mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getResources().getString(R.string.cancel_full),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MemoContentFragment.this.mIsSkipSaveToast = false;
                        MemoContentFragment.this.mIsDiscardBackPressed = false;
                    }
                });

        this.mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if ((MemoContentFragment.this.mVoiceView != null)
                                && (MemoContentFragment.this.mCurrentVoiceInfo != null)
                                && (MemoContentFragment.this.mCurrentVoiceInfo.mUri != null)) {
                            MemoContentFragment.this.mVoiceView.save();
                        }
                        MemoContentFragment.this.dismissAttachSheetOnClose();
                        if (MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler
                                    .sendEmptyMessage(0);
                        }
                        MemoContentFragment.this.saveCurrentContent(false);
                        MemoContentFragment.this.mIsSavingThenClose = false;
                    }
                });
        // Discard marks isDiscardingMemo before cancelling, so later handling can tell a discard
        // from a save.
        this.mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.discard_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MemoContentFragment.this.isDiscardingMemo = true;
                        MemoContentFragment.this.dismissAttachSheetOnClose();
                        if (MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler
                                    .sendEmptyMessage(0);
                        }
                        MemoContentFragment.this.cancelCurrentContent(false);
                        // A discarded memo must not trigger the list's new item animation.
                        MemoListFragment.RUN_NEW_ITEM_ADD_ANIMATION = false;
                        MemoContentFragment.this.mIsSavingThenClose = false;

                        // Refresh the memo list when not in multi window mode.
                        if ((MemoContentFragment.this.updateCurrentMemoListner != null)
                                && (!isMultiwindow())) {
                            MemoContentFragment.this.updateCurrentMemoListner
                                    .onEvent();
                        }
                    }
                });

        this.mAlertDialog
                .setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // AlertDialog only creates its buttons when shown, so the accessibility
                        // labels can be set here but not before show().
                        if (MemoContentFragment.this.mAlertDialog != null) {
                            Button btnCancel = MemoContentFragment.this.mAlertDialog
                                    .getButton(AlertDialog.BUTTON_NEUTRAL);
                            Button btnSave = MemoContentFragment.this.mAlertDialog
                                    .getButton(AlertDialog.BUTTON_POSITIVE);
                            btnCancel.setContentDescription(MemoContentFragment.this.getResources().getString(R.string.cancel_tts));
                            btnSave.setContentDescription(MemoContentFragment.this.getResources().getString(R.string.save));
                        }
                    }
                });
        this.mAlertDialog.show();
    }

    public void dismissAttachSheetOnClose() {
        // Closes the attach sheet only when the insert button is selected, and the sheet is either
        // on a tablet in non-full mode or in multi window in portrait.
        if ((this.mInsertButton != null) && (this.mInsertButton.isSelected())
                && (this.mAttachSheetFragment != null) &&
                (((Features.isTablet()) && (!this.mAttachSheetFragment
                        .isFullMode())) || ((isMultiwindow()) && (!Utils.isLandscapeMode(getActivity()))))) {
            hideAttachedFragment(false, false);
        }
    }
    
}
