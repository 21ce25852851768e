package com.samsung.android.app.memo.control.ui.editor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Layout;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.interpolator.SineInOut33;
import android.view.animation.interpolator.SineInOut80;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderDefaultImpl;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderSecMediaImpl;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

/**
 * Fragment that shows and edits the content of a memo.
 */
public final class MemoContentFragment
        extends Fragment
        implements View.OnClickListener, ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener,
        View.OnKeyListener, MemoKeyEventCallback, RichEditor.MemoContentLimitListner,
        AttachSheetFragment.OnAttachInterfaceListener {

    private View v;
    private Button mCategoryButton;
    private Button mDrawButton;

    private FragmentActionInterface mFragmentAction;

    private boolean mIsSaveButtonPressed;
    private boolean mIsDiscardBackPressed;

    private ScrollView mScrollView;
    private boolean mIsFromWidget = false;
    private LinearLayout mTodoListLayout;
    private boolean mIsCheckedSavedState;

    private BroadcastReceiver mReceiver;
    private float mFontSize;
    private RichEditor mCurrentEditText;

    private TextView tvTakeCamera;
    private SMultiWindowActivity multiWindowActivity;

    private VoiceRecorderBase mVoiceRecorderProxy;

    private Button mInsertButton;
    private Button mVoiceButton;
    private Button mTodoButton;
    private boolean mStubInflate;
    private boolean mIsVoiceLayoutVisible;

    public boolean mIsAttachViewVisible;
    public InputFilter.LengthFilter lengthFilter;
    public InputFilter inputFilter;

    private Toolbar mToolbar;

    private EditText mTitle;
    private TextView mModifiedTime;
    private View mSeperator;
    private Boolean mIsFavorite;

    /**
     * Expects mScrollView, mFragmentAction, multiWindowActivity, inputFilter and lengthFilter to
     * be set before this runs. Each call registers mReceiver again, so it should run once per view
     * creation.
     */
    private void initView(View v) {
        Utils.isFavoriteChanged = false;
        mScrollView.requestFocus();
        mScrollView.setFocusable(true);
        mScrollView.setOnKeyListener(this);

        mTitle = (EditText) v.findViewById(R.id.editor_title);
        // Keeps the title's own KeyListener in its tag, so code that clears the listener to stop
        // editing can put it back from there.
        mTitle.setTag(mTitle.getKeyListener());
        mModifiedTime = (TextView) v.findViewById(R.id.memo_content_date);
        if (Features.isTablet8InchDelta()) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getActivity().getResources().getDimension(R.dimen.title_font_size_8delta));
        } else {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getActivity().getResources().getDimension(R.dimen.title_font_size));
        }
        // Filters run in array order, so inputFilter sees the text before lengthFilter trims it.
        mTitle.setFilters(new InputFilter[] {
                inputFilter, lengthFilter
        });
        mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (Features.isphilipe()) {
                    return false;
                }
                handleTitleNext();
                return true;
            }
        });
        mTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false even after hiding the attach sheet, so the touch still reaches the
                // EditText and places the cursor.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && mIsAttachViewVisible) {
                    hideAttachedFragment(false, true);
                }
                return false;
            }
        });
        mTitle.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Key events sent by the cursor control come with this source and these flags
                    boolean isKeyFromCursorControl = event.getSource() == 258 && event.getFlags() == 6;
                    if (isKeyFromCursorControl) {
                        int endOfFirstLine = mTitle.getLayout().getLineEnd(0);
                        int curStart = mTitle.getSelectionStart();
                        int curEnd = mTitle.getSelectionEnd();
                        // An empty first line swallows the key, so cursor-control DOWN never
                        // leaves an empty title.
                        if (endOfFirstLine <= 0) {
                            return true;
                        }
                        // With the cursor at or past the end of the first line, the key is
                        // consumed and the caret stays put rather than moving focus down. Earlier
                        // positions fall through to default handling.
                        if (curEnd >= endOfFirstLine) {
                            if (curEnd != 0 && curStart == curEnd) {
                                mTitle.setSelection(curEnd, curEnd);
                            }
                            return true;
                        }
                    }
                }
                // Enter never reaches the title text; it switches the editor mode instead, so the
                // title stays one paragraph.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onModeChanged(true);
                    return true;
                }
                return false;
            }
        });

        // The toolbar belongs to the activity and is looked up only once, then reused.
        if (mToolbar == null) {
            mToolbar = (Toolbar) getActivity().findViewById(R.id.composer_toolbar);
        }
        mSeperator = v.findViewById(R.id.editor_title_separator);
        mIsDiscardBackPressed = false;
        mIsSaveButtonPressed = false;

        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("MEMO_WIDGET_ACTION")
                && intent.getStringExtra("MEMO_WIDGET_ACTION").equals("NEW_MEMO_VOICE_OPEN")) {
            isCheckedVoiceRecorderBase();
            mIsFromWidget = true;
        }
        // Anything other than a fresh draft opened normally gets a recorder proxy. Examples are a
        // saved memo, a share, a URI or a widget launch.
        if (!mFragmentAction.getSession().isDraft()
                || getActivity().getIntent().getBooleanExtra("isFromShareVia", false)
                || getActivity().getIntent().getParcelableExtra("MemoContentActivity_uri") != null
                || intent.getBooleanExtra("from_widget", false)) {
            isCheckedVoiceRecorderBase();
        }
        if (intent.getBooleanExtra("from_widget", true)) {
            mIsFromWidget = true;
        }
        if (!mStubInflate && mIsVoiceLayoutVisible) {
            setRecordingPlay();
        }
        mIsFavorite = mFragmentAction.getSession().isFavorite();

        // Side margins are only for a tablet in landscape that is not in multi-window.
        if (Utils.IS_MULTIWINDOW_DEVICE && Features.isTablet()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !multiWindowActivity.isMultiWindow()) {
            showSideMargin(true);
        }

        if (Features.isTablet()) {
            ViewTreeObserver vto = mTitle.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The layout is null until the title is measured, so the check waits for a
                    // global layout pass. The listener then removes itself so it runs only once.
                    Layout layout = mTitle.getLayout();
                    if (layout != null && layout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT) {
                        changeFavoriteLocationToRTL();
                    }
                    mTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.samsung.settings.FONT_SIZE_CHANGED".equals(action)) {
                        setEditorFontSize();
                    }
                    if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
                        Utils.isLocaleChanged = true;
                    }
                }
            };
        }
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.samsung.settings.FONT_SIZE_CHANGED");
        theFilter.addAction("android.intent.action.LOCALE_CHANGED");
        // getActivity() is null once detached. The NullPointerException is caught so the rest of
        // the setup still runs.
        try {
            getActivity().registerReceiver(mReceiver, theFilter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        initWebFragment();
        initAttachedFragment();
    }

    public void setEditorFontSize() {
        Context context = this.getContext();
        // Values 7 to 10 of the global "font_size" setting select the larger dimens. Any other
        // value, including the default 0, keeps the base sizes. For example, level 9 picks the
        // "_third" title and content sizes.
        int mLargerFontLevel = Settings.Global.getInt(context.getContentResolver(), "font_size", 0);

        int mTitleLargerTextSize = R.dimen.title_font_size;
        int mContentLargerTextSize = R.dimen.edit_font_size;

        switch (mLargerFontLevel) {
            case 7:
                mTitleLargerTextSize = R.dimen.title_font_size_larger_font_level_first;
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_first;
                break;
            case 8:
                mTitleLargerTextSize = R.dimen.title_font_size_larger_font_level_second;
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_second;
                break;
            case 9:
                mTitleLargerTextSize = R.dimen.title_font_size_larger_font_level_third;
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_third;
                break;
            case 10:
                mTitleLargerTextSize = R.dimen.title_font_size_larger_font_level_fourth;
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_fourth;
                break;
            default:
                break;
        }

        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getActivity().getResources().getDimension(
                mTitleLargerTextSize));
        getCurrentEditorView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getActivity().getResources().getDimension(mContentLargerTextSize));

        if (this.mTodoListLayout != null) {
            int viewCount = this.mTodoListLayout.getChildCount();
            for (int i = 0; i < viewCount; i++) {
                TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
                if (rowItem != null && rowItem.getEditText() != null) {
                    rowItem.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            this.getActivity().getResources().getDimension(mContentLargerTextSize));
                }
            }
        }

    }

    /**
     * Returns nothing; it stores the content size for the current setting in mFontSize, using the
     * same level mapping as setEditorFontSize().
     */
    public void getEditorFontSize() {
        Context context = this.getContext();
        int mLargerFontLevel = Settings.Global.getInt(context.getContentResolver(), "font_size", 0);

        int mContentLargerTextSize = R.dimen.edit_font_size;

        switch (mLargerFontLevel) {
            case 7:
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_first;
                break;
            case 8:
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_second;
                break;
            case 9:
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_third;
                break;
            case 10:
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_fourth;
                break;
            default:
                break;
        }

        mFontSize = this.getActivity().getResources().getDimension(mContentLargerTextSize);

    }

    /**
     * Icon changes are posted to the current thread's Handler, so they apply after the message now
     * running, and the caller needs a Looper. In read mode on a tablet the back icon shows unless
     * getSplitMode() returns 2. Edit mode always hides it.
     */
    public void updateHomeUpIcon() {
        if (!isEditMode()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (Features.isTablet() && getSplitMode() != 2) {
                        showHomeUpIcon();
                    } else {
                        hideHomeUpIcon();
                    }
                }
            });
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    hideHomeUpIcon();
                }
            });
        }
    }

    /**
     * VoiceRecorderBase.isSecMediaLibraryEnabled decides which recorder implementation backs
     * mVoiceRecorderProxy.
     */
    private void isCheckedVoiceRecorderBase() {
        if (VoiceRecorderBase.isSecMediaLibraryEnabled) {
            mVoiceRecorderProxy = VoiceRecorderSecMediaImpl.getInstance(this.getActivity());
        } else {
            mVoiceRecorderProxy = VoiceRecorderDefaultImpl.getInstance(this.getActivity());
        }
    }

    private void showHomeUpIcon() {
        // getResources() needs the fragment to be attached, and a finishing activity gets no new
        // navigation icon.
        if (mToolbar != null && this.isAdded() && !this.getActivity().isFinishing()) {
            mToolbar.setNavigationIcon(R.drawable.tw_ic_ab_back_holo_light);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestClose();
                }
            });
            int padding = getResources().getDimensionPixelSize(R.dimen.content_back_icon_padding);
            // Padding goes on the start side: right for RTL languages, left otherwise.
            if (Utils.isRTLlanguage()) {
                mToolbar.setPadding(0, 0, padding, 0);
            } else {
                mToolbar.setPadding(padding, 0, 0, 0);
            }
            mToolbar.setTitleTextColor(getResources().getColor(R.color.theme_action_menu_text_color));
        }
    }

    private void hideHomeUpIcon() {
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(null);
            mToolbar.setNavigationIcon(null);
            // Clears the toolbar title too, not only the navigation icon.
            mToolbar.setTitle("");
        }
    }

    private void changeFavoriteLocationToRTL() {
        ImageView favIcon = (ImageView) this.v.findViewById(R.id.memo_content_favorite);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) favIcon.getLayoutParams();
        // A subject of 0 removes the rule. This drops end alignment, plus right alignment when
        // mIsCheckedSavedState is set.
        param.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        if (mIsCheckedSavedState) {
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        favIcon.setLayoutParams(param);

    }

    private void startAnimationFavorite(ImageView favIcon) {
        if (favIcon != null) {
            AnimatorSet mAnimSet = getButtonScaleAnimator(favIcon);
            mAnimSet.start();
        }
    }

    /**
     * Returns an unstarted set. Scale up goes from 1 to 1.2 over 100 ms and scale down from 1.2 to
     * 1 over 300 ms.
     */
    private AnimatorSet getButtonScaleAnimator(ImageView imageView) {
        AnimatorSet animSet = new AnimatorSet();

        // Scale up
        PropertyValuesHolder scaleX1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.2f);
        PropertyValuesHolder scaleY1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.2f);
        ObjectAnimator scaleUp = ObjectAnimator.ofPropertyValuesHolder(imageView, scaleX1, scaleY1);
        scaleUp.setInterpolator(new SineInOut33());
        scaleUp.setDuration(100);

        // Scale down
        PropertyValuesHolder scaleX2 = PropertyValuesHolder.ofFloat("scaleX", 1.2f, 1f);
        PropertyValuesHolder scaleY2 = PropertyValuesHolder.ofFloat("scaleY", 1.2f, 1f);
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(imageView, scaleX2, scaleY2);
        scaleDown.setInterpolator(new SineInOut80());
        scaleDown.setDuration(300);

        animSet.play(scaleUp);
        animSet.play(scaleDown);

        return animSet;
    }

    private void handleTitleNext() {
        int size = mTodoListLayout.getChildCount();
        if (size > 0) {
            TodoListItem nowlastItem = (TodoListItem) mTodoListLayout.getChildAt(size - 1);
            if (nowlastItem != null) {
                mCurrentEditText = nowlastItem.getEditText();
                mCurrentEditText.requestFocus();
                mCurrentEditText.setSelection(mCurrentEditText.getText().length());
                mCurrentEditText.requestLayout();
            }
        }

    }

    private void updateToolbarWidth(boolean isMultiWindow) {

        final int newWidth;
        if (isMultiWindow) {
            newWidth = getResources().getDimensionPixelSize(
                    R.dimen.edit_toolbar_ic_width_multi_window);
        } else {
            newWidth = getResources().getDimensionPixelSize(R.dimen.edit_toolbar_ic_width);
        }

        if (mCategoryButton != null && mInsertButton != null && mDrawButton != null
                && mVoiceButton != null && mTodoButton != null) {

            // One LayoutParams instance is shared by all five buttons, so a later change to it
            // affects every button.
            ViewGroup.LayoutParams param = mCategoryButton.getLayoutParams();
            param.width = newWidth;
            mCategoryButton.setLayoutParams(param);
            mInsertButton.setLayoutParams(param);
            mVoiceButton.setLayoutParams(param);
            mDrawButton.setLayoutParams(param);
            mTodoButton.setLayoutParams(param);
        }

    }

    private void updateTakePictureMaxLine(boolean isMultiWindow) {

        if (tvTakeCamera != null) {
            if (isMultiWindow) {
                // Multi-window allows one line for the camera label; full screen allows two.
                tvTakeCamera.setMaxLines(1);
            } else {
                tvTakeCamera.setMaxLines(2);
            }
        }
    }

    private void updateMarginLayout() {

    }

}
