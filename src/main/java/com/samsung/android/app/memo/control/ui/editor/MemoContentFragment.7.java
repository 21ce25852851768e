package com.samsung.android.app.memo.control.ui.editor;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.control.ui.category.CategoryListFragment;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.MemoDragListener;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import java.io.IOException;
import java.util.ArrayList;

public final class MemoContentFragment extends Fragment implements
        View.OnClickListener, ClickableSpanType.OnClickListener,
        RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback,
        RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {

    private String phoneNumber;
    /**
     * Static, so the debounce timestamps are shared by all instances and survive recreation of the
     * fragment.
     */
    private static long lastInsertClick = 0L;
    private static long lastDrawClick = 0L;

    private Toolbar mToolbar;


    private LinearLayout mTodoListLayout;

    private EditText mTitle;
    private RichEditor mCurrentEditText;

    private TextView mModifiedTime;
    private Button mTodoButton;
    private boolean mIsEditMode;
    private int mTodoItemID;

    private AttachSheetFragment mAttachSheetFragment;
    private ArrayList<ToDoData> mTodoIDs;
    private boolean mIsFromWidget = false;
    private boolean mIsPickMemo = false;

    private boolean mIsMemohasVoicedata;
    private View v;

    private ScrollView mScrollView;

    private boolean mIsVoiceButtonEnable;
    private boolean mIsCheckedInserted;
    private VoiceRecorderBase mVoiceRecorderProxy;
    private SMultiWindowActivity multiWindowActivity;
    public boolean mIsAttachViewVisible;
    private AddVoiceTask mAddVoiceTask;
    private AddImagesTask mAddImagesTask;
    private boolean isFromShareVia;
    private long mMemoId;
    private boolean mIsVoiceLayoutVisible;
    private long mWidgetID;
    private boolean mIsMobileKeyboard;
    private boolean mIsFromVnt;
    private boolean mIsFromSharedMemo;
    private String mSearchString;
    private boolean mToBeHighlighted;
    private FragmentActionInterface mFragmentAction;
    private boolean isDrawingImage;
    private boolean duringCall;

    private int mAttachSheetCurrentTab;

    private final ViewTreeObserver.OnGlobalLayoutListener mOnGLobalLayoutListener;
    Handler keypadHandler;

    /**
     * One to-do entry: its id, its text, whether it is checked, and its type.
     */
    private static class ToDoData {
        public int nToDoID;
        public String mContent;
        public boolean isChecked;
        public int mType;

        public ToDoData(int id, String tag, boolean ischecked, int mtype) {
            nToDoID = id;
            mContent = tag;
            isChecked = ischecked;
            mType = mtype;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("MemoContentFragment", "onActivityCreated");
        setHasOptionsMenu(true);

        final Intent intent = getIntent();
        mTodoIDs = new ArrayList<>();
        Session s = mFragmentAction.getSession();
        // A fresh draft that does not come from a memo file starts in edit mode with one empty
        // to-do entry. A restored draft falls through and is rebuilt from its XML.
        if (s.isDraft() && MemoContentActivity.isContentFromMemoFile == false
                && savedInstanceState == null) {
            mTodoIDs.add(new ToDoData(mTodoItemID, "", false, 0));
            mIsEditMode = true;
            if (Features.isTablet()) {
                View viewTB = (View) v.findViewById(R.id.toolbar);
                viewTB.setVisibility(View.VISIBLE);
            }
        } else {
            String data = s.getXmlContent();
            // Content that is only whitespace counts as empty.
            if (data != null && !TextUtils.isEmpty(data.trim())) {
                parseData(data);
            } else {
                // With no usable XML, a single entry is created that holds the raw data, which may
                // be null.
                mTodoIDs.add(new ToDoData(mTodoItemID, data, false, 0));
            }
        }

        // resetFragment can switch mIsEditMode on from the arguments, so it must run before
        // inflateView reads the flag.
        resetFragment(getArguments());
        // Search highlighting is only applied when the memo is opened for viewing.
        if (!mIsEditMode && intent != null) {
            if (intent.hasExtra("MemoContentFragment_searchstring")) {
                mToBeHighlighted = true;
                mSearchString = intent.getStringExtra("MemoContentFragment_searchstring");
            }
        }

        if (Features.isTablet()) {
            if (getArguments() != null && getArguments().containsKey("MemoContentActivity_searchString")) {
                mSearchString = "" + getArguments().getString("MemoContentActivity_searchString");
                mToBeHighlighted = true;
            }
        }


        inflateView(mIsEditMode);
        getCurrentEditorView();
        initializeDragListener();
        // Three cases: a restore with an intent, a restore without one, and a fresh launch with an
        // intent.
        if (intent != null && savedInstanceState != null) {
            mIsFromWidget = savedInstanceState.getBoolean("from_widget", false);
            if (mIsFromWidget) {
                mTitle.setText(s.getTitle());
                mModifiedTime.setText(String
                        .format(getResources().getString(R.string.last_modified), Utils
                                .toCurrentTimeOrDate(s.getLastModifiedAt())));
            }
        } else if (intent == null && savedInstanceState != null) {
            // A restore without an intent stops here, before the receivers are registered and
            // before the editor font size is set.
            return;
        } else if (intent != null && savedInstanceState == null) {
            // it is contents sent to MemoContentActivity via ACTION_SEND or
            // ACTION_SEND_DRAG
            isFromShareVia = intent.getBooleanExtra("isFromShareVia", false);
            if (intent.hasExtra("MemoContentFragment_actionSendImageUri")) {
                if (intent.hasExtra("MemoContentFragment_titleSendExtra")) {
                    mTitle.setText(intent.getStringExtra("MemoContentFragment_titleSendExtra"));

                }
                if (intent.hasExtra("MemoContentFragment_stringSendExtra")) {
                    final String mBodyText = intent
                            .getStringExtra("MemoContentFragment_stringSendExtra");
                    Session ss = mFragmentAction.getSession();
                    if (mBodyText != null) {
                        if (!HtmlUtil.isHtml(mBodyText)) {
                            SpannedString body = new SpannedString(mBodyText);
                            mCurrentEditText.setHtml(ss.getId(), HtmlUtil.toHtml(body));
                        } else {
                            mCurrentEditText.setHtml(ss.getId(), mBodyText);
                        }
                        // Puts the caret after the inserted shared text.
                        mCurrentEditText.setSelection(mCurrentEditText.getText().length());

                    }
                }

                mAddImagesTask = new AddImagesTask(getActivity(), intent);
                mAddImagesTask.execute();

            } else if (intent.hasExtra("MemoContentFragment_stringSendExtra")) {
                String mBodyText = intent
                        .getStringExtra("MemoContentFragment_stringSendExtra");
                if (intent.getBooleanExtra("MemoContentFragmentisFromDragListener", false)) {
                    // Text from a drag is inserted at the start of the body, and the title is left
                    // untouched.
                    this.mCurrentEditText.insertHtmlText(mBodyText, 0, 0);
                } else {
                    String title = "";
                    boolean titleOverFlow = false;
                    if (intent.hasExtra("MemoContentFragment_titleSendExtra")) {
                        title = intent.getStringExtra("MemoContentFragment_titleSendExtra");
                        // Titles longer than 30 characters are cut for the title field. The full
                        // title is then put in front of the body with a newline, so no text is
                        // lost. A 45-character title shows its first 30 characters as the title,
                        // and all 45 appear on the first body line.
                        if (title.length() > 30) {
                            titleOverFlow = true;
                            mTitle.setText(title.subSequence(0, 30));
                        } else {
                            mTitle.setText(title);
                        }
                    }
                    Session ss = mFragmentAction.getSession();
                    if (mBodyText != null) {
                        if (!HtmlUtil.isHtml(mBodyText)) {
                            mCurrentEditText
                                    .setHtml(ss.getId(), HtmlUtil
                                            .toHtml(new SpannedString(
                                                    (titleOverFlow) ? (title + "\n" + mBodyText)
                                                            : mBodyText)));
                        } else {
                            mCurrentEditText
                                    .setHtml(ss.getId(), (titleOverFlow) ? (title + "\n" + mBodyText)
                                            : mBodyText);
                        }
                    }
                }

                if (mCurrentEditText != null) {
                    mCurrentEditText.setSelection(mCurrentEditText.getText().length());
                }
            } else if (intent.hasExtra("MemoContentFragment_isFromVNT") || intent.hasExtra("MemoContentFragment_isFromSharedMemo")) {
                String vntContent = null;
                if (!mIsEditMode) {
                    if (mCurrentEditText != null) {
                        mCurrentEditText.setHint("");
                    }
                }
                mIsFromVnt = intent.getBooleanExtra("MemoContentFragment_isFromVNT", false);
                mIsFromSharedMemo = intent.getBooleanExtra("MemoContentFragment_isFromSharedMemo", false);
                if (mIsFromVnt) {
                    if (intent.hasExtra("MemoContentFragment_vntText")) {
                        vntContent = intent.getStringExtra("MemoContentFragment_vntText");
                    }
                }
                checkVoiceRecord();
                mIsVoiceButtonEnable = true;
                if (mIsMemohasVoicedata) {
                    setRecordingPlay();
                    mIsVoiceButtonEnable = false;
                }
                // Only the VNT path fills vntContent, so a shared-memo launch always reaches the
                // error log.
                if (vntContent != null && mCurrentEditText != null) {
                    mCurrentEditText.setText(vntContent);
                } else {
                    Logger.e("MemoContentFragment", "VNT content null !!");
                }
            } else if (intent.hasExtra("MemoContentFragment_actionSendAudioUri")) {
                 ArrayList<Parcelable> mReceiveMultiUris = intent.getParcelableArrayListExtra("MemoContentFragment_actionSendAudioUri");
                // Only a single audio URI is handled. A null list, an empty list or several URIs
                // add nothing and show no message.
                if(mReceiveMultiUris != null && mReceiveMultiUris.size() == 1){
                    long voiceRecordingTime = 0L;
                    if (mVoiceRecorderProxy != null) {
                        voiceRecordingTime = mVoiceRecorderProxy.getVoiceRecordingTime((Uri) mReceiveMultiUris.get(0));
                    }
                    // Integer division makes any time below 1000 count as 0, so 999 is rejected
                    // and 1000 is accepted. If there is no recorder proxy the time stays 0, so the
                    // audio is added only when it came through share-via.
                    if(voiceRecordingTime/1000 < 1 && !isFromShareVia){
                        Utils.showToast(getActivity(), R.string.attachment_failed_to_add);
                    }else{
                        mAddVoiceTask = new AddVoiceTask(getActivity(), (Uri)mReceiveMultiUris.get(0));
                        mAddVoiceTask.execute();
                    }
                }
             } else if (intent.hasExtra("MEMO_WIDGET_ACTION")) {
                String getParam = intent.getStringExtra("MEMO_WIDGET_ACTION");
                Logger.d("widget", "from widget : " + getParam);
                switch (getParam) {
                    case "NEW_MEMO_OPEN":
                        break;
                    case "NEW_MEMO_IMAGE_OPEN": {
                        // This return leaves onActivityCreated itself, so the theme and UPSM
                        // receivers, the during-call handling and setEditorFontSize below are
                        // skipped for this launch.
                        if (mCurrentEditText != null && mCurrentEditText.isImageMaximum()) {
                            return;
                        }
                        keypadHandler.sendEmptyMessage(0);
                        if (checkPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION, 4)) {
                            long currentClickTime = System.currentTimeMillis();
                            // Debounce: an image request within 500 ms of the previous one is
                            // ignored. lastInsertClick is static, so the window is shared by every
                            // instance, and it is updated even when a request is ignored. With
                            // requests at 1000, 1400 and 1800 ms, only the first opens the sheet.
                            if ((currentClickTime - lastInsertClick) > 500L) {
                                keypadHandler.sendEmptyMessage(0);
                                mAttachSheetCurrentTab = 1;
                                showAttachedFragment(true);
                            }
                            lastInsertClick = currentClickTime;
                        }
                    }
                    break;

                    case "NEW_MEMO_VOICE_OPEN":
                        if (checkPermission(Utils.EDIT_TOOLBAR_VOICE_BTN_PERMISSION, 3)) {
                            if (mIsVoiceLayoutVisible) {
                                setVoiceLayoutInvisible();
                                keypadHandler.sendEmptyMessageDelayed(1, 80L);
                            } else {
                                // setRecordingPlay runs 100 ms later through a Handler bound to
                                // this thread's looper.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setRecordingPlay();
                                    }
                                }, 100);
                                Utils.insertLog("M010", "", 0L);
                            }
                        }
                        break;

                    case "NEW_MEMO_TASK_OPEN":
                        if (!mIsCheckedInserted) {
                            Utils.insertLog("M012", "", 0L);
                        }

                        // Like the image case, returning here skips receiver registration and font
                        // sizing for the rest of onActivityCreated.
                        if (mCurrentEditText != null && mCurrentEditText.isMaximumContentReached(3)) {
                            return;
                        }
                        if (mTodoButton == null) {
                            mTodoButton = (Button) v.findViewById(R.id.btn_todo);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The task button is handled 500 ms later, by which time the
                                // activity may be finishing or gone.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    handleTodoButton();
                                }

                            }
                        }, 500);
                        break;

                    case "NEW_MEMO_DRAW_OPEN":
                        if (checkPermission(new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                                5)) {
                            if (mCurrentEditText != null
                                    && mCurrentEditText.isImageMaximum()) {
                                // Returns from onActivityCreated as well, skipping everything
                                // after the switch.
                                return;
                            }
                            long currentClickTime = System.currentTimeMillis();
                            // Same 500 ms debounce as the image request, kept in its own static
                            // timestamp. isAdded() keeps the drawing activity from being launched
                            // once the fragment has left its activity.
                            if ((currentClickTime - lastDrawClick) > 500L) {
                                if (isAdded()) {
                                    launchDrawingActivity();
                                }
                            }
                            lastDrawClick = currentClickTime;
                        }
                        break;
                    // Any unrecognised widget action only logs and shows a toast.
                    default:
                        Logger.d("MemoContentFragment", "onClick() unknown: " + v);
                        Toast.makeText(getActivity(), "not implemeted yet",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // These widget flags are read for every fresh launch, whichever branch above ran.
            mIsFromWidget = intent.getBooleanExtra("from_widget", false);
            mIsPickMemo = intent.getBooleanExtra("widget_action_pick", false);
            boolean mIsFromTaskEdge = intent.getBooleanExtra("from_task", false);
            if (mIsFromWidget || mIsFromTaskEdge) {
                mTitle.setText(s.getTitle());
                mModifiedTime.setText(String
                        .format(getResources().getString(R.string.last_modified), Utils
                                .toCurrentTimeOrDate(s.getLastModifiedAt())));
                // -1 is used when the intent has no widget id.
                mWidgetID = intent.getLongExtra("appWidgetId", -1);
                checkVoiceRecord();
                if (mIsMemohasVoicedata) {
                    setRecordingPlay();
                    mIsVoiceButtonEnable = false;
                }
            }
        }
        // In view mode an empty title is hidden, and the list's top margin becomes twice
        // edit_content_margin_top. A 12 px dimension gives a 24 px top margin.
        if (!mIsEditMode) {
            if (mTitle.getText().length() == 0) {
                mTitle.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTodoListLayout.getLayoutParams();
                params.setMargins(params.getMarginStart(), getActivity().getResources().getDimensionPixelSize(R.dimen.edit_content_margin_top) * 2, params.getMarginEnd(), getActivity().getResources().getDimensionPixelSize(R.dimen.view_margin_bottom));
                mTodoListLayout.setLayoutParams(params);
            }
        }
        registerThemeChangeReceiver(true);
        registerUPSMChangeReceiver(true);

        if (duringCall) {
            Utils.findCategoryUUIDofDuringCall(getActivity());
            CategoryListFragment.mSelectedPosition = -3;
        }
        setEditorFontSize();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved edit-mode flag replaces whatever onActivityCreated decided, and the view
            // is rebuilt to match it.
            mIsEditMode = savedInstanceState.getBoolean("MemoContentFragment_isEditMode", false);
            restoreView(mIsEditMode);

        }
    }

    /**
     * Unlike initializeDragListener, this always gives the scroll view the full body listener,
     * whatever has focus. Both do nothing outside edit mode.
     */
    public void initDragListnerForMultiWindow() {
        if (getActivity() != null && mIsEditMode && mCurrentEditText != null && !getActivity().isFinishing()) {
            if (mScrollView != null) {
                mScrollView.setOnDragListener(new MemoDragListener(getActivity(), mCurrentEditText,
                        mTitle, mFragmentAction.getSession()));
            }
            mCurrentEditText.setOnDragListener(new MemoDragListener(getActivity(), mCurrentEditText,
                    mTitle, mFragmentAction.getSession()));
        }
    }

    public void initializeDragListener() {
        if (getActivity() != null && mIsEditMode && mCurrentEditText != null && !getActivity().isFinishing()) {
            if (mScrollView != null) {
                // While the title has focus, drops on the scroll view go to a listener that only
                // knows the title.
                if (mTitle.hasFocus()) {
                    mScrollView.setOnDragListener(new MemoDragListener(getActivity(),
                            mTitle));
                } else {
                    mScrollView.setOnDragListener(new MemoDragListener(getActivity(),
                            mCurrentEditText, mTitle, mFragmentAction.getSession()));
                }
            }
            mCurrentEditText.setOnDragListener(new MemoDragListener(getActivity(), mCurrentEditText,
                    mTitle, mFragmentAction.getSession()));
        }
    }

    /**
     * Returns null when the image cannot be read.
     */
    private Bitmap getDrawableFromLocalUri(Uri mContentUri) {
        Logger.d("MemoContentFragment", "getDrawableFromLocalUri() uri: " + mContentUri);
        Bitmap bm = null;
        try {
            int orientation;
            orientation = ImageUtil.lookupImageInfo(mContentUri).getInt("ImageUtil_orientation", 0);
            int imageWidth = ImageUtil.getActualImageWidth(getActivity(), mContentUri,
                    orientation);
            int imageHeight = ImageUtil
                    .getActualImageHeight(getActivity(), mContentUri, orientation);

            // Images at least as wide as they are tall use MAX_WIDTH: 800x600 and 600x600 do,
            // while 600x800 uses MAX_WIDTH_WITH_BIGGER_HEIGHT. Drawing images ignore both and use
            // their own dimension.
            int maxWidth = (imageWidth >= imageHeight) ? HtmlImageSpan.MAX_WIDTH : HtmlImageSpan.MAX_WIDTH_WITH_BIGGER_HEIGHT;
            int targetWidth = isDrawingImage(mContentUri) ? (int) Utils
                    .getDimension(R.dimen.editor_max_image_width_drawing_image) : maxWidth;
            bm = ImageUtil.decodeImageScaledIf(getActivity(), mContentUri, imageWidth, orientation, targetWidth);

        } catch (IOException ioe) {
            Logger.e("MemoContentFragment", "Failed to loaded content " + mContentUri, ioe);
        }
        return bm;
    }

    public void resetFragment(Bundle args) {
        Logger.d("MemoContentFragment", "resetFragment()" + args);
        Session ss = mFragmentAction.getSession();
        mMemoId = ss.getId();
        // An id of -1 means no stored memo, so there is no image cache to load.
        if (mMemoId != -1) {
            final ImageCacheLoaderTask imageCacheTask = new ImageCacheLoaderTask((int) mMemoId, getActivity());
            imageCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        if (args != null) {
            duringCall = args.getBoolean("MemoContentFragment_duringcall", false);
            String titlePrefix = args.getString("MemoContentFragment_titleprefix");
            phoneNumber = args.getString("MemoContentFragment_phoneNum");

            String categoryUUID = args.getString("MemoContentFragment_categoryUUID");
            if (categoryUUID != null) {
                mFragmentAction.getSession().setCategoryUUID(categoryUUID);
            }
            // The session is updated with the category even when there is no view yet. Only the UI
            // work below is skipped.
            if (getView() == null) {
                Logger.d("MemoContentFragment", "this fragment is net yet attached on");
                return;
            }

            Logger.d("MemoContentFragment", "resetFragmentUI()" + mFragmentAction);
            // Arguments can only turn edit mode on. A fragment already in edit mode stays there
            // whatever the bundle says.
            if (!mIsEditMode) {
                mIsEditMode = args
                        .getBoolean("MemoContentFragment_isEditMode");
            }
            if (mIsEditMode && duringCall) {
                long currentTimeMillis = System.currentTimeMillis();
                // A null prefix gives an empty title. Otherwise the title is prefix, "_", and the
                // formatted date with every "/" changed to "_", so a date text of "a/b/c" with
                // prefix "P" becomes "P_a_b_c".
                ss.setTitle(titlePrefix == null ? ""
                        : titlePrefix
                        + "_" + Utils.getDateFormat(currentTimeMillis).replace("/", "_"));

                ss.setPhoneNumer(phoneNumber);
                new Thread() {
                    @Override
                    public void run() {
                        // The category lookup runs only when the session's category UUID is the
                        // empty string.
                        if ("".equals(ss.getCategoryUUID())) {
                            setName("lookup category UUID for during call");
                            ss.setCategoryUUID(Utils.findCategoryUUIDofDuringCall(getActivity()));
                        }
                    }
                }.run();
            }
        }
        mTitle.setText(ss.getTitle());
        mModifiedTime.setText(String.format(getResources().getString(R.string.last_modified), Utils.toCurrentTimeOrDate(ss.getLastModifiedAt())));
        if (!mIsEditMode) {
            checkVoiceRecord();
            if (mIsMemohasVoicedata) {
                setRecordingPlay();
                mIsVoiceButtonEnable = false;
            }
            mTitle.setKeyListener((KeyListener) mTitle.getTag());
        } else {
            if (mIsVoiceLayoutVisible) {
                setRecordingPlay();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGLobalLayoutListener);
        saveScrollViewPosition();
        if (getActivity() != null && mIsEditMode && mTitle != null) {
            if (Features.isTablet8InchDelta()) {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.title_font_size_8delta));
            } else {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.title_font_size));
            }
        }
        // On tablets, side margins are shown only in landscape and never in multi-window.
        if (Features.isTablet() && multiWindowActivity != null) {
            if (multiWindowActivity.isMultiWindow())
                showSideMargin(false);
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                showSideMargin(false);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showSideMargin(true);
            }
        }
        if (Utils.getEnableSplitMode()) {
            updateHomeUpIcon();
        }
        initToolbar();
        setEditorFontSize();
        if (Features.isTablet()) {
            if (mToolbar != null) {
                getToolbar().hideOverflowMenu();
            }
            updateMarginLayout();
        }
        if (mIsAttachViewVisible) {
            // In full mode the sheet covers the editor, so accessibility is disabled for it.
            if (mAttachSheetFragment != null && mAttachSheetFragment.isFullMode()) {
                adjustEditorForAttachFrag(false);
                disableAccessibility();
            } else {
                adjustEditorForAttachFrag(true);
            }
            // If the keyboard type changed, hide the attach sheet and show the keyboard.
            boolean isMobileKeyboard = Utils.isMobileKeyboard(getActivity());
            // The comparison must use the keyboard type from the previous configuration, so the
            // field is refreshed only after this check.
            if (mIsMobileKeyboard != isMobileKeyboard) {
                hideAttachedFragment(false, true);
            }
        }
        // Refreshed even when the attach sheet is hidden, so the next comparison starts from the
        // current keyboard type.
        mIsMobileKeyboard = Utils.isMobileKeyboard(getActivity());
    }

}
