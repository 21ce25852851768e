package com.samsung.android.app.memo.control.ui.editor;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;

/**
 * Memo screen fragment holding the title and rich editor. It switches the action bar between edit
 * and view toolbars and turns accessibility on and off for its controls.
 */
public final class MemoContentFragment extends Fragment
        implements View.OnClickListener, ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback, RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {
    private Button mCategoryButton;
    private Button mDrawButton;
    private Boolean mIsEnableImageBtn;
    private Boolean mIsFavorite;
    private Button mInsertButton;
    private Intent mIntent;
    private LinearLayout mLinearLayout;
    private FrameLayout mMainLayout;
    private Button mTodoButton;
    private LinearLayout mTodoListLayout;
    private Button mVoiceButton;
    private VoiceViewLayout mVoiceView;
    private View v;
    private RichEditor mCurrentEditText;
    private boolean mWasTitleFocused;
    private boolean mIsAccessibilityDisabled;
    private boolean mIsEditMode;
    private boolean mToBeHighlighted;
    private String mSearchString;
    private boolean mTitleTouched;
    private boolean mIsModeChanged;

    // for attach button -- start
    public boolean mIsAttachViewVisible;
    public boolean mIsAttachViewClosing;
    // for attach button -- end

    private EditText mTitle;
    private View mSavebutton;
    private boolean mIsMemohasVoicedata;
    private boolean mIsVoiceButtonEnable;
    private boolean mIsrequiredTosaveInviewMode;
    private boolean duringCall;
    private int mTitleTouchPos;

    // for drawing enable
    private boolean mIsDrawingSupported;

    /**
     * Builds the action bar for the current mode. Edit mode binds the toolbar buttons and sets
     * their enabled states. View mode sets the title touch handler that enters edit mode and, on
     * phones, the favourite toggle.
     */
    private void initToolbar() {
        ActionBar ab = getActivity().getActionBar();

        if (mIsEditMode) {
            ab.setDisplayShowTitleEnabled(false);

            ab.setElevation(0);
            mTitle.setTextColor(getContext().getColor(R.color.edit_title_font_color));

            View v;
            if (!Features.isTablet()) {
                v = getActivity().getLayoutInflater().inflate(R.layout.memo_edit_tb, null);
                getActivity().getActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
            } else {
                v = getActivity().findViewById(R.id.toolbar);
                final View toolbarView = v;
                // On tablets the activity's toolbar is made visible 100 ms later through a Handler
                // on the current thread. toolbarView is the final copy the Runnable needs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toolbarView.setVisibility(View.VISIBLE);
                    }
                }, 100);


                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setHomeButtonEnabled(true);
            }

            int[] btns = {R.id.btn_category, R.id.btn_insert, R.id.btn_voice, R.id.btn_todo, R.id.btn_draw};

            if (mIsModeChanged) {
                if (!Features.isTablet()) {
                    Animation slideintop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                    v.startAnimation(slideintop);
                }

                // Collapses any selection to a caret at its end.
                if (mCurrentEditText != null) {
                    int selectionE = mCurrentEditText.getSelectionEnd();
                    mCurrentEditText.getSelectionStart();
                    mCurrentEditText.setSelection(selectionE);
                }

                // Cleared so the slide animation and caret collapse run only once per mode change.
                mIsModeChanged = false;
            }

            // Registers this fragment as the click listener for every toolbar button. If the
            // activity has no toolbar view, v is null and no buttons are bound.
            for (int btn : btns) {
                if (v != null) {
                    View button = v.findViewById(btn);
                    button.setOnClickListener(this);
                }
            }

            if (v != null) {
                RichEditor.getInsertButtonView(v);
                mCategoryButton = (Button) v.findViewById(R.id.btn_category);
                mVoiceButton = (Button) v.findViewById(R.id.btn_voice);
                mTodoButton = (Button) v.findViewById(R.id.btn_todo);
                mInsertButton = (Button) v.findViewById(R.id.btn_insert);
                // for drawing enable
                if (mIsDrawingSupported)
                    mDrawButton = (Button) v.findViewById(R.id.btn_draw);
            }

            if (Utils.isHoveringUI(getActivity())) {
                mVoiceButton.setHoverPopupType(0);
                mTodoButton.setHoverPopupType(0);
            }

            // This only ever clears the flag. Below ten images, mIsEnableImageBtn keeps whatever
            // value it already had. It must run before updateInsertButton, which reads it.
            if (getImageCount() == 10) {
                mIsEnableImageBtn = false;
            }

            if (!Features.isTablet()) {
                updateToolbarWidth(Utils.isMultiWindowState(getActivity()));
            }

            updateInsertButton();
            updateInsertTodoButton();

            updateToolbarBg();

            // for attach button -- start
            if (mIsAttachViewVisible && !mIsAttachViewClosing) {
                mInsertButton.setSelected(true);
            }
            // for attach button -- end

            if (mIsMemohasVoicedata && !mIsVoiceButtonEnable) {
                enableDisableVoiceButton(mIsVoiceButtonEnable);
            }
        } else {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            mTitle.setTextColor(getContext().getColor(R.color.title_font_color));
            mTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Records the offset into the title text under the finger, before the mode
                        // switch.
                        mTitleTouchPos = mTitle.getOffsetForPosition(event.getX(), event.getY());
                        mTitleTouched = false;
                        // The listener is installed in view mode but stays on the title after the
                        // switch. Later touches in edit mode take this branch and close an open
                        // attach sheet.
                        if (!mIsEditMode) {
                            onModeChanged(true);
                        } else {
                            // for attach button -- start
                            // hide attach view once view is clicked
                            if (mIsAttachViewVisible) {
                                hideAttachedFragment(false, true);
                            }
                            // for attach button -- end
                        }
                    }
                    // Returning false lets the EditText handle the same touch too, for focus and
                    // cursor placement.
                    return false;
                }
            });

            // isAdded guards the inflater and action bar lookup while the fragment is detached.
            if (!Features.isTablet() && isAdded()) {
                View v = getActivity().getLayoutInflater().inflate(R.layout.memo_view_tb, null);
                getActivity().getActionBar().setCustomView(v);
                final ImageView favIcon = (ImageView) v.findViewById(R.id.memo_content_favorite);
                final LinearLayout favLayout = (LinearLayout) v.findViewById(R.id.favlayout);
                favLayout.setVisibility(View.VISIBLE);
                favIcon.setVisibility(View.VISIBLE);
                updateFavoriteButton(favIcon, favLayout);
                favLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Utils.insertLog("M006", "Favourites icon check", 0L);
                        // Marks the memo for saving even though it is in view mode.
                        mIsrequiredTosaveInviewMode = true;
                        // mIsFavorite is a Boolean that is unboxed here and in
                        // updateFavoriteButton, so it must be set before the view-mode toolbar is
                        // built.
                        mIsFavorite = !mIsFavorite;
                        updateFavoriteButton(favIcon, favLayout);
                        if (mIsFavorite)
                            startAnimationFavorite(favIcon);
                        AccessibilityManager accessibilityManager = (AccessibilityManager) favLayout.getContext().
                                getSystemService(Context.ACCESSIBILITY_SERVICE);
                        // The change is announced as a window-state event. sendAccessibilityEvent
                        // throws IllegalStateException when accessibility is off, so that case is
                        // only logged.
                        if (accessibilityManager.isEnabled()) {
                            try {
                                String s = (mIsFavorite) ? favLayout.getResources().getString(R.string.add_favorite_tts) : favLayout.getResources().getString(R.string.remove_favorite_tts);
                                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                                event.getText().add(s);
                                AccessibilityManager accessibilityManager1 = (AccessibilityManager) favLayout.getContext().
                                        getSystemService(Context.ACCESSIBILITY_SERVICE);
                                accessibilityManager1.sendAccessibilityEvent(event);
                            } catch (IllegalStateException e) {
                                Logger.d("MemoContentFragment", "sendAccessibilityEvent() : Accessibility off");
                            }
                        }
                        // Flips the shared flag on every tap, so two taps in a row restore it:
                        // false becomes true, then false again.
                        Utils.isFavoriteChanged = Utils.isFavoriteChanged ? false : true;
                        saveFavoriteMemo();
                    }

                });
            }

            // Split mode pushes the title down by a top margin and sets its bottom margin to zero.
            if (Utils.getEnableSplitMode()) {
                // to bring Title ET downward in view mode
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                params.setMargins(params.getMarginStart(), getActivity().getResources().
                        getDimensionPixelSize(R.dimen.editor_view_mode_margin_top), params.getMarginEnd(), 0);
                mTitle.setLayoutParams(params);
            }
        }
    }

    /**
     * The content description is three resource strings joined by spaces: the favourite label, the
     * button label, then selected or not selected.
     */
    public void updateFavoriteButton(ImageView favIcon, LinearLayout favLayout) {
        if (mIsFavorite) {
            favIcon.setImageResource(R.drawable.attach_ic_list_star_on);
            favLayout.setContentDescription(getResources().getString(R.string.category_favorite) + " " + getResources().getString(R.string.button_tts) + " " + getResources().getString(R.string.task_selected));
        } else {
            favIcon.setImageResource(R.drawable.attach_ic_list_star_off);
            favLayout.setContentDescription(getResources().getString(R.string.category_favorite) + " " + getResources().getString(R.string.button_tts) + " " + getResources().getString(R.string.task_not_selected));
        }
    }

    public void updateToolbarBg() {
        int res = R.drawable.edit_toolbar_btn_bg;
        if (Utils.isShowBtnBg()) {
            res = R.drawable.tw_text_action_btn_material_light;
        }

        // The four edit buttons are restyled only together. The draw button is handled separately
        // because it is assigned only when drawing is supported.
        if ((mCategoryButton != null) && (mInsertButton != null) && (mVoiceButton != null) && (mTodoButton != null)) {
            mCategoryButton.setBackground(null);
            // Each button gets its own getDrawable result, so no Drawable instance or its state is
            // shared between views.
            mCategoryButton.setBackground(getActivity().getResources().getDrawable(res, null));
            mInsertButton.setBackground(getActivity().getResources().getDrawable(res, null));
            mVoiceButton.setBackground(getActivity().getResources().getDrawable(res, null));
            mTodoButton.setBackground(getActivity().getResources().getDrawable(res, null));
        }

        // for drawing enable
        if (mDrawButton != null)
            mDrawButton.setBackground(getActivity().getResources().getDrawable(res, null));
    }

    /**
     * Clears accessibility focus before making each view unimportant and unfocusable. Layouts and
     * text fields use NO_HIDE_DESCENDANTS so their children are hidden as well. The flag set here
     * tells enableAccessibility to restore focus.
     */
    public void disableAccessibility() {
        if (getActivity() != null) {
            mIsAccessibilityDisabled = true;
            if (mCategoryButton != null) {
                mCategoryButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mCategoryButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mCategoryButton.setFocusable(false);
            }

            if (mInsertButton != null) {
                mInsertButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mInsertButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mInsertButton.setFocusable(false);
            }

            if (mVoiceButton != null) {
                mVoiceButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mVoiceButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mVoiceButton.setFocusable(false);
            }

            if (mTodoButton != null) {
                mTodoButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mTodoButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mTodoButton.setFocusable(false);
            }

            // The save button belongs to the activity, so it is looked up again on every call
            // instead of being kept from initToolbar.
            mSavebutton = getActivity().findViewById(R.id.mitem_done);
            if (mSavebutton != null) {
                mSavebutton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mSavebutton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mSavebutton.setFocusable(false);
            }

            if (mLinearLayout != null) {
                mLinearLayout.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mLinearLayout, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                mLinearLayout.setFocusable(false);
            }

            if (mCurrentEditText != null) {
                mCurrentEditText.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mCurrentEditText, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                mCurrentEditText.setFocusable(false);
            }

            if (mTitle != null) {
                mTitle.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mTitle, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                mTitle.setFocusable(false);
            }

            if (mDrawButton != null) {
                mDrawButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mDrawButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mDrawButton.setFocusable(false);
            }

            if (mVoiceView != null) {
                mVoiceView.disableAccessibilityVoiceViewLayout();
            }
        }
    }

    /**
     * Reverses disableAccessibility. Focus goes back to the title or the editor, chosen by
     * mWasTitleFocused, only when a disable preceded this call.
     */
    public void enableAccessibility() {
        if (getActivity() != null) {
            if (mCategoryButton != null) {
                ViewCompat.setImportantForAccessibility(mCategoryButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mCategoryButton.setFocusable(true);
            }

            if (mInsertButton != null) {
                ViewCompat.setImportantForAccessibility(mInsertButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mInsertButton.setFocusable(true);
            }

            if (mVoiceButton != null) {
                ViewCompat.setImportantForAccessibility(mVoiceButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mVoiceButton.setFocusable(true);
            }

            if (mTodoButton != null) {
                ViewCompat.setImportantForAccessibility(mTodoButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mTodoButton.setFocusable(true);
            }

            mSavebutton = getActivity().findViewById(R.id.mitem_done);
            if (mSavebutton != null) {
                ViewCompat.setImportantForAccessibility(mSavebutton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mSavebutton.setFocusable(true);
            }

            if (mLinearLayout != null) {
                ViewCompat.setImportantForAccessibility(mLinearLayout, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mLinearLayout.setFocusable(true);
            }

            if (mCurrentEditText != null) {
                ViewCompat.setImportantForAccessibility(mCurrentEditText, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mCurrentEditText.setFocusable(true);
                mCurrentEditText.setFocusableInTouchMode(true);
                if (mIsAccessibilityDisabled && !mWasTitleFocused) {
                    mCurrentEditText.requestFocus();
                }
            }

            if (mTitle != null) {
                ViewCompat.setImportantForAccessibility(mTitle, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mTitle.setFocusable(true);
                mTitle.setFocusableInTouchMode(true);
                if (mIsAccessibilityDisabled && mWasTitleFocused) {
                    mTitle.requestFocus();
                }
            }

            if (mDrawButton != null) {
                ViewCompat.setImportantForAccessibility(mDrawButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mDrawButton.setFocusable(true);
            }

            if (mVoiceView != null) {
                mVoiceView.enableAccessibilityVoiceViewLayout();
            }

        }
        // Reset even when the activity is gone, so a later enable does not request focus.
        mIsAccessibilityDisabled = false;
    }


    /**
     * Returns early while detached or before the toolbar buttons exist.
     */
    public void updateInsertButton() {
        if (getActivity() == null || mInsertButton == null || mVoiceButton == null)
            return;
        boolean Callstate = callCheck();
        if (Callstate) {
            if (Utils.isUPSM()) {
                mInsertButton.setEnabled(false);
            }
            mVoiceButton.setEnabled(false);
        } else {
            if (Utils.isUPSM()) {
                mInsertButton.setEnabled(false);
                // for drawing enable
                if (mDrawButton != null)
                    mDrawButton.setEnabled(mIsEnableImageBtn);
            } else {
                if (!mIsEnableImageBtn) {
                    // for drawing enable
                    if (mDrawButton != null)
                        mDrawButton.setEnabled(false);
                    mInsertButton.setEnabled(false);
                } else {
                    // for drawing enable
                    if (mDrawButton != null)
                        mDrawButton.setEnabled(true);
                    mInsertButton.setEnabled(true);
                }
                // Once the main layout is gone and no call is running, the voice button is turned
                // on and stays on. Nothing in this method sets mIsVoiceButtonEnable back to false.
                if (mMainLayout != null && (mMainLayout.getVisibility() == View.GONE) && !duringCall) {
                    mIsVoiceButtonEnable = true;
                }
                mVoiceButton.setEnabled(mIsVoiceButtonEnable);
                mTodoButton.setEnabled(true);
            }
        }
    }

    /**
     * Ringing and off-hook both count as a call. Without a context the method also reports a call,
     * which keeps the voice button disabled.
     */
    private boolean callCheck() {
        Context mContext = getContext();
        if (mContext != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                return false;
            else
                return true;
        } else return true;
    }

    public synchronized void setIntent(Intent intent) {
        Logger.d("MemoContentFragment", "setIntent()");
        mIntent = intent;
    }

    /**
     * Both accessors lock the fragment. When no intent was set, the hosting MemoContentActivity's
     * intent is cached on first read. After that, a newer intent is seen only through setIntent.
     */
    public synchronized Intent getIntent() {
        if (mIntent == null && (getActivity() instanceof MemoContentActivity)) {
            mIntent = getActivity().getIntent();
        }
        return mIntent;
    }

    /**
     * A null or unchanged search does nothing. mSearchString must already be non-null because
     * equals is called on it.
     */
    public void updateSearchString(String search) {
        if ((search != null) && (!mSearchString.equals(search))) {
            mSearchString = "" + search;
            mToBeHighlighted = true;
            if (!mSearchString.isEmpty() && (mTitle != null)) {
                Utils.highlightTextForList(mSearchString, mTitle);
            }

            int viewCount = mTodoListLayout.getChildCount();
            TodoListItem rowItem;
            for (int i = 0; i < viewCount; i++) {
                rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
                RichEditor editor = rowItem.getEditText();
                Utils.highlightTextForDetail(mSearchString, editor);
            }
        }
    }


}
