package com.samsung.android.app.memo.control.ui.list;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.interpolator.SineInOut70;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwListView;
import java.util.ArrayList;

public class MemoListFragment extends Fragment implements View.OnClickListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {

    protected Activity mActivity;
    protected boolean mIsSearchRequested;
    protected ViewGroup mSelectAllLayout;
    private final long ANIMATION_TIMER_HIDE;
    private ListCursorAdapter mAdapter;
    private InputMethodManager Imm;
    private Menu mMenuSelectionMode;
    private boolean mIsEditMode;
    private boolean misSharvia;
    private boolean mIsActionMode;
    private QuickConnectManager mQuickConnectManager;
    private QuickConnectManager.QuickConnectListener mListener;
    private TwAbsListView.MultiChoiceModeListener mActionModeCallback;
    private MenuItem mMenuSearch;
    private MenuItem mMenuDonePick;
    private MenuItem mMenuShareVia;
    private String mStrQuery;
    private String mStrCurFilter;
    private String mStrBeforeQuery;
    protected MySearchView mSearchView;
    private TwListView mAbsListView;
    private boolean mIsCheckboxShowing;
    private ArrayList<Integer> mCheckBoxIds;
    private boolean mIsDeleteStartedNoAnimation;
    public CheckBox mSelectAllCheckBox;
    public SelectAllActionBar mSelectionMenu;
    private TextView mSelectAllTitleText;
    private View mFabButton;
    private ActionModeStyle mMenuType;
    private View mMultiSelectActionBarView;
    private long lastselectedMemoid;

    public ActionMode mActionMode;

    private void initMultiSelectActionBar() {
        mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(
                R.layout.contextual_actionbar_spinner_view, null);
        mSelectAllLayout = (ViewGroup) mMultiSelectActionBarView.findViewById(R.id.select_all_layout);
        if (Utils.isUPSM()) {
            mSelectAllLayout.setBackgroundResource(
                    R.drawable.action_bar_spinner_focus_bg_upsm);
        } else {
            mSelectAllLayout.setBackgroundResource(
                    R.drawable.action_bar_spinner_focus_bg);
        }
        mSelectAllCheckBox = (CheckBox) mMultiSelectActionBarView
                .findViewById(R.id.select_all_checkbox);
        mSelectAllTitleText = (TextView) mMultiSelectActionBarView
                .findViewById(R.id.select_all_title_text);
        mSelectAllCheckBox.setButtonTintList(getResources().getColorStateList(R.color.select_all_check_box_color_off));
        mSelectAllCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // The tint follows the checked state every time it changes, not only when
                        // the view is created.
                        mSelectAllCheckBox.setButtonTintList(getResources().getColorStateList(isChecked ?
                                R.color.select_all_check_box_color_on :
                                R.color.select_all_check_box_color_off));
                    }
                });
        mSelectionMenu = new SelectAllActionBar(
                mSelectAllLayout,
                (TextView) mMultiSelectActionBarView
                        .findViewById(R.id.select_all_text),
                mSelectAllCheckBox);
        // In split mode the custom view is not attached to the action mode. Otherwise mActionMode
        // must already be set when this runs.
        if (!Utils.getEnableSplitMode()) {
            mActionMode.setCustomView(mMultiSelectActionBarView);
        }
    }

    public enum ActionModeStyle {
        NORMAL, PICK_ONE, PICK_MULTIPLE
    }

    /**
     * Recomputes the selection from the adapter and syncs menu visibility, the select-all
     * checkbox, the title and the accessibility text with it.
     */
    private void updateSelectionMenu() {
        mCheckBoxIds = getSelectedMemoIds();
        int count = mCheckBoxIds.size();

        if (mMenuSelectionMode != null) {
            // Group 0 items appear only while something is selected.
            mMenuSelectionMode.setGroupVisible(0, count > 0);
        }

        if (mMenuShareVia != null) {
            // Share is offered only for exactly one selected memo, and never in edit mode.
            if (!mIsEditMode && count == 1) {
                mMenuShareVia.setEnabled(true);
                mMenuShareVia.setVisible(true);
            } else {
                mMenuShareVia.setVisible(false);
            }
        }

        Logger.d("MemoListFragment", "count" + count);
        String selectedMemos = "" + Utils.toDigitString(count);

        // An empty list turns the whole select-all control off. When misSharvia is set and the
        // list is not empty, the select-all state is left as it was.
        if (mAdapter.getCount() == 0) {
            mSelectAllCheckBox.setEnabled(false);
            mSelectionMenu.setLayoutEnable(false);
            mSelectionMenu.setTitle(getString(R.string.select_items));
            if (mSelectAllTitleText != null) {
                mSelectAllTitleText.setTextColor(getResources().getColor(
                        R.color.selectall_text_color_disable));
            }
            mSelectionMenu.setSelectTextEnable(false);
        } else if (!misSharvia) {
            mSelectionMenu.setLayoutEnable(true);
            mSelectAllCheckBox.setEnabled(true);
            mSelectionMenu.setSelectTextEnable(true);
            if (mSelectAllTitleText != null) {
                mSelectAllTitleText.setTextColor(getResources().getColor(
                        R.color.selectall_text_color));
            }
            // Select-all shows as checked only when every row is selected.
            mSelectAllCheckBox.setChecked(count == mAdapter.getCount());
            // Phones show just the count. Tablets show a singular string for 1 and a formatted
            // string otherwise. A count of 0 shows the prompt.
            mSelectionMenu.setTitle(count == 0 ? getString(R.string.select_items)
                    : Features.isTablet()
                    ? count == 1 ? getString(R.string.memo_selected) : String.format(
                    getString(R.string.memos_selected),
                    Integer.parseInt(selectedMemos))
                    : selectedMemos);

        }

        if (mMenuDonePick != null) {
            // Uses the adapter's own selection rather than mCheckBoxIds.
            if (mAdapter.getCount() == 0 || mAdapter.getSelectedIds().size() == 0) {
                mMenuDonePick.setVisible(false);
            } else {
                mMenuDonePick.setEnabled(true);
                mMenuDonePick.setVisible(true);
            }
        }
        // Built after setChecked above, so the spoken text matches the new checkbox state.
        mSelectAllLayout
                .setContentDescription((count == 0 ? getString(R.string.nothing_selected)
                        : Integer.toString(count) + " " + getResources().getString(R.string.selected))
                        + " "
                        + (mSelectAllCheckBox.isChecked() ? getString(R.string.double_tap_to_deselect_all)
                        : getString(R.string.double_tap_to_select))
                        + " "
                        + getString(R.string.tick_box)
                        + " "
                        + (mSelectAllCheckBox.isChecked() ? getString(R.string.task_selected)
                        : getString(R.string.task_not_selected)));

        // Rows redraw so their checkboxes reflect the new selection.
        mAdapter.notifyDataSetChanged();
    }

    private void setFabEnableInNovel(boolean isEnable) {
        if (mFabButton != null) {
            mFabButton.setFocusable(isEnable);
            mFabButton.setClickable(isEnable);
            // A disabled button stays on screen at half opacity and ignores focus and clicks.
            mFabButton.setAlpha(isEnable ? 1.0f : 0.5f);
        }
    }

    public boolean isInActionmode() {
        return mIsActionMode;
    }

    private void startActionMode() {
        // Does nothing until a multi-choice callback is set.
        if (null != mActionModeCallback) {
            mAbsListView.startActionMode(mActionModeCallback);
            startActionMode(true);
        }
    }

    protected void startActionMode(final boolean isInSelectionMode) {
        // The checkbox animation starts 40 ms later, after the action mode has begun changing the
        // layout.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isInSelectionMode) {
                    showCheckBox();
                } else {
                    hideCheckBox();
                }
            }
        }, 40);
    }

    public void initActionCheckboxAni(Context context, final boolean show,
                                      final View selectAllCustomView) {

        if (selectAllCustomView != null) {
            int chboxAniWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.main_selectall_checkbox_width);
            // The start position is set directly, so each call starts from a known offset whatever
            // the previous animation left.
            selectAllCustomView.setTranslationX(show ? -chboxAniWidth : 0);

            ViewPropertyAnimator chboxAnimator = selectAllCustomView.animate();
            if (Features.isTablet()) {
                // View.animate() returns the same animator each time and keeps its listener.
                // Showing clears the listener so an earlier hide cannot set the view to GONE after
                // it slides in.
                if (!show) {
                    // Hide the custom view once the slide-out has finished
                    chboxAnimator.setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            selectAllCustomView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                } else {
                    chboxAnimator.setListener(null);
                }
            }

            // ViewPropertyAnimator starts on its own at the next frame. Showing slides in from
            // -width to 0 over 385 ms; hiding slides back out over ANIMATION_TIMER_HIDE.
            chboxAnimator
                    .translationX(show ? 0 : -chboxAniWidth)
                    .setInterpolator(new SineInOut70())
                    .setDuration(
                            show ? 385L
                                    : ANIMATION_TIMER_HIDE);
        }
    }

    private void showCheckBox() {
        if (null == mAbsListView) {
            return;
        }

        mAbsListView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    // Runs once per request because it removes itself first. Returning false skips
                    // this frame so every visible row can get its start width and offset before
                    // anything is drawn. Row width is read from the first child, so all rows are
                    // assumed to be equally wide.
                    @Override
                    public boolean onPreDraw() {
                        mAbsListView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        final int childCount = mAbsListView.getChildCount();
                        if (childCount != 0) {
                            // Distance each row slides: checkbox width, plus left padding, plus
                            // the start margin on both sides. For example, 40 + 16 + 2 * 8 gives
                            // 72 px.
                            int checkboxWidth = getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.main_selectall_checkbox_width)
                                    + getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.memo_list_item_rl_padding_left)
                                    + getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.memo_list_item_container_margin_start)
                                    * 2;
                            final int parentWidth = mAbsListView.getChildAt(0)
                                    .getMeasuredWidth();

                            final boolean isRTLMode = Utils
                                    .isRTLlanguage();
                            // In LTR the row starts 72 px to the left and slides right to 0. In
                            // RTL the row stays in place and only its extra width shrinks back.
                            final int initialStartX = isRTLMode ? checkboxWidth
                                    : -checkboxWidth;
                            for (int i = 0; i < childCount; i++) {
                                final View parentView = mAbsListView
                                        .getChildAt(i);
                                final View chb = parentView
                                        .findViewById(R.id.list_item_cb);

                                if (chb != null) {
                                    ValueAnimator mValueAnim = ValueAnimator
                                            .ofInt(initialStartX, 0);

                                    final TwAbsListView.LayoutParams parentParams = (TwAbsListView.LayoutParams) parentView
                                            .getLayoutParams();

                                    mValueAnim.setDuration(300);
                                    mValueAnim
                                            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                                public void onAnimationUpdate(
                                                        ValueAnimator animation) {

                                                    final int value = (int) animation
                                                            .getAnimatedValue();
                                                    // First frame: the checkbox becomes visible before
                                                    // any movement. In LTR the row is shifted left by 72
                                                    // and widened by 72, so its right edge stays where
                                                    // it was.
                                                    if (value == initialStartX) {
                                                        if (isRTLMode) {
                                                            parentParams.width = parentWidth
                                                                    + initialStartX;
                                                        } else {
                                                            parentView
                                                                    .setTranslationX(initialStartX);
                                                            parentParams.width = parentWidth
                                                                    - initialStartX;
                                                        }

                                                        chb.setVisibility(View.VISIBLE);
                                                    } else if (0 == value) {

                                                        if (!isRTLMode) {
                                                            parentView.setTranslationX(0);
                                                        }
                                                        // At the end the row returns to MATCH_PARENT, so
                                                        // later resizes are not pinned to the width measured
                                                        // at the start.
                                                        parentParams.width = TwAbsListView.LayoutParams.MATCH_PARENT;

                                                    } else {
                                                        if (isRTLMode) {
                                                            parentParams.width = parentWidth
                                                                    + value;
                                                        } else {
                                                            parentParams.width = parentWidth
                                                                    - value;
                                                            parentView
                                                                    .setTranslationX(value);
                                                        }
                                                    }
                                                    parentView
                                                            .setLayoutParams(parentParams);
                                                }
                                            });
                                    mValueAnim.start();

                                }
                            }
                        }
                        return false;

                    }

                });

        // This invalidate causes the draw that fires the pre-draw listener above. If the checkbox
        // has not been laid out yet (width 0), the redraw is pushed back 10 ms. The showing flag
        // is set only when the list has children.
        final int childCount = mAbsListView.getChildCount();
        if (childCount != 0) {
            View chbox = mAbsListView.getChildAt(0).findViewById(R.id.list_item_cb);
            // Checkbox not laid out yet: delay the redraw slightly
            if (chbox != null && chbox.getWidth() == 0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (null != mAbsListView) {
                            mAbsListView.invalidate();
                        }
                    }
                }, 10);

            } else {
                mAbsListView.invalidate();
            }
            mIsCheckboxShowing = true;
        }
    }

    private void hideCheckBox() {
        if (null == mAbsListView) {
            return;
        }

        mAbsListView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Removed first so it runs only once. Every exit below returns false,
                        // which skips this frame, except the detached case.
                        mAbsListView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);

                        final int childCount = mAbsListView.getChildCount();
                        if (childCount == 0) {
                            return false;
                        }
                        final int checkboxWidth;
                        // Fragment.getResources() throws IllegalStateException once the fragment
                        // is no longer attached. Returning true then lets the frame draw
                        // unchanged.
                        try {
                            checkboxWidth = getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.main_selectall_checkbox_width)
                                    + getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.main_selectall_checkbox_margin_left);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            return true;
                        }

                        final int initialStartX = -checkboxWidth;

                        final boolean isRTLMode = Utils
                                .isRTLlanguage();

                        final int parentWidth;
                        View tempView = mAbsListView.getChildAt(0);
                        // Without the item container there is no width to animate toward, so the
                        // rows are left as they are.
                        View itemView = tempView.findViewById(R.id.memo_item_container_parent);
                        if (itemView == null) {
                            return false;
                        } else {
                            parentWidth = itemView.getMeasuredWidth();
                        }
                        final int containerWidth = tempView
                                .findViewById(R.id.memo_item_container)
                                .getMeasuredWidth();

                        // Start margin counted on both sides, the same way showCheckBox computes
                        // its slide distance.
                        final int margin = (int) getActivity()
                                .getResources()
                                .getDimension(
                                        R.dimen.memo_list_item_container_margin_start) * 2;

                        for (int i = 0; i < childCount; i++) {
                            tempView = mAbsListView.getChildAt(i);
                            final View chb = tempView
                                    .findViewById(R.id.list_item_cb);
                            if (chb != null) {

                                final View parentView = tempView;
                                final TwAbsListView.LayoutParams parentParams = (TwAbsListView.LayoutParams) parentView
                                        .getLayoutParams();

                                // Animates from the content width (container plus margins) up to
                                // the full item width. For example, with container 600, margin 16
                                // and parent 688, the value runs from 616 to 688.
                                ValueAnimator mValueAnim = ValueAnimator
                                        .ofInt(containerWidth + margin, parentWidth);

                                mValueAnim.setDuration(300);
                                mValueAnim
                                        .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                            public void onAnimationUpdate(
                                                    ValueAnimator animation) {

                                                final int value = (int) animation
                                                        .getAnimatedValue();

                                                // Last frame: the checkbox is hidden, the row goes
                                                // back to MATCH_PARENT and, in LTR, the offset is
                                                // cleared.
                                                if (value == parentWidth) {
                                                    chb.setVisibility(View.GONE);

                                                    parentParams.width = TwAbsListView.LayoutParams.MATCH_PARENT;
                                                    if (!isRTLMode) {
                                                        parentView
                                                                .setTranslationX(0);
                                                    }

                                                } else if (isRTLMode) {
                                                    if (Features.isTablet()) {
                                                        parentParams.width = checkboxWidth
                                                                + value;
                                                    } else {
                                                        parentParams.width = checkboxWidth
                                                                + value
                                                                + margin / 2;
                                                    }

                                                } else {
                                                    // Width is the value plus the checkbox width,
                                                    // because initialStartX is negative. Phones also add
                                                    // half the margin.
                                                    if (Features.isTablet()) {
                                                        parentParams.width = value
                                                                - initialStartX;
                                                    } else {
                                                        parentParams.width = value
                                                                - initialStartX
                                                                + margin / 2;
                                                    }

                                                    // In LTR this offset starts at 0 and goes negative
                                                    // as the value grows. With the numbers above it runs
                                                    // from 0 to -72, sliding the checkbox out on the
                                                    // left.
                                                    parentView
                                                            .setTranslationX(containerWidth
                                                                    + margin
                                                                    - value);
                                                }
                                                parentView
                                                        .setLayoutParams(parentParams);

                                            }
                                        });
                                // When a delete asked for no animation, rows keep their current
                                // layout. Each checkbox is still unchecked either way.
                                if (!mIsDeleteStartedNoAnimation) {
                                    mValueAnim.start();
                                }
                                ((CheckBox) chb).setChecked(false);

                            }
                        }

                        // The no-animation request covers only one hide; it is cleared here.
                        if (mIsDeleteStartedNoAnimation) {
                            mIsDeleteStartedNoAnimation = false;
                        }

                        return false;

                    }

                });
        // Triggers the draw that runs the listener above.
        mAbsListView.invalidate();
        mIsCheckboxShowing = false;
    }

    public void finishActionMode() {
        if (mIsActionMode && null != mActionMode) {
            // In split mode the callback is closed directly instead of through
            // ActionMode.finish().
            if (Utils.getEnableSplitMode()) {
                mActionModeCallback.onDestroyActionMode(mActionMode);
            } else {
                mActionMode.finish();
            }
        }
    }

    public void setActionModeStyle(ActionModeStyle actionModeStyle) {
        mMenuType = actionModeStyle;
    }

    public void setSearchQuery(StringBuilder sb) {
        // Only applied while the search view is expanded. The query is set without submitting.
        if (mSearchView != null && !mSearchView.isIconified() && sb != null) {
            mSearchView.setQuery(sb.toString(), false);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mStrQuery = newText;
        // An empty string and null both mean "no filter", so clearing text that was already empty
        // does nothing.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        if (!((mStrCurFilter == null && newFilter == null) || (mStrCurFilter != null && mStrCurFilter
                .equals(newFilter)))) {

            // Queries are limited to 500 characters
            if (mStrBeforeQuery != null
                    && 500 == mStrBeforeQuery.length()
                    && newText.length() > 500) {
                Utils.showToast(mActivity,
                        R.string.ss_maximum_number_of_characters_exceeded);
                String res = Utils.removeBrokenEmojiChar(mStrBeforeQuery
                        .substring(0, 500));
                mSearchView.setQuery(res, false);
                return true;
            }

            if (newText != null && newText.length() > 500) {
                Utils.showToast(mActivity,
                        R.string.ss_maximum_number_of_characters_exceeded);

                // Cutting at 500 chars can split a character stored as two chars, so the cut text
                // is cleaned before it is set back.
                String res = Utils.removeBrokenEmojiChar(newText
                        .substring(0, 500));
                mSearchView.setQuery(res, false);
                mStrBeforeQuery = newText.substring(0, 500);
            }

            // The filter and the last accepted query change only for text within the limit.
            if (newText != null && newText.length() <= 500) {
                mStrCurFilter = newFilter;
                mStrBeforeQuery = newText;
            }

            Handler handler = new Handler();
            // The list reloads 250 ms after each change, and only while a search is requested.
            // Outside multi-window the remembered memo id is reset to -1.
            if (mIsSearchRequested) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isMultiwindow()) {
                            Utils.isLoadingCurrentMemoEnabled = true;
                            lastselectedMemoid = -1;
                        }
                        reloadedCursor();
                    }
                }, 250);
            }
        }
        return true;
    }

    public void setListFocus() {
        if (mAbsListView != null) {
            mAbsListView.setFocusable(true);
        }
    }

    public void setSearchFocus(boolean isfocus) {
        if (mSearchView != null && mMenuSearch != null
                && mMenuSearch.isActionViewExpanded()) {
            // Focus is cleared before the view is made unfocusable.
            if (!isfocus)
                mSearchView.clearFocus();
            mSearchView.setFocusable(isfocus);
            if (mSearchView.isFocusable()) {
                mSearchView.requestFocus();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled, so SearchView takes no default action.
        mSearchView.clearFocus();
        hideIme();
        return true;
    }

    private void hideIme() {
        if (getActivity() == null || mSearchView == null) {
            return;
        }
        // The input method manager is looked up once and cached.
        if (Imm == null) {
            Imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
        }
        boolean isKeyboardUp = Imm != null && Imm.isActive()
                && Imm.isInputMethodShown();
        if (isKeyboardUp) {
            Imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onClose() {
        // Clears the text and submits the empty query. Returning true replaces SearchView's
        // default close behaviour.
        if (!TextUtils.isEmpty(mSearchView.getQuery())) {
            mSearchView.setQuery(null, true);
        }
        return true;
    }

    public void onSearchRequested() {
        if (mMenuSearch != null && !mMenuSearch.isActionViewExpanded()) {
            mMenuSearch.expandActionView();
        }
        if (mSearchView != null) {
            mSearchView.requestFocus();
        }
    }

    public void closeSearch() {
        if (mSearchView != null) {
            // Opacity is reset first so the fade always starts from fully visible. The collapse
            // waits the same 360 ms, so it happens only after the fade.
            mSearchView.setAlpha(1f);
            mSearchView.animate().alpha(0f)
                    .setDuration(360L).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMenuSearch != null) {
                        mMenuSearch.collapseActionView();
                    }
                }
            }, 360L);
        }
    }

    private void initSConnect(Activity activity) {
        if (Utils.HAVE_SCONNECT_API) {
            mQuickConnectManager = (QuickConnectManager) getActivity().getSystemService(
                    "quickconnect");
            if (mQuickConnectManager != null) {
                mListener = new QuickConnectManager.QuickConnectListener() {
                    @Override
                    public void onItemSelected() {
                        // The task starts only when storage write permission is already granted.
                        // Otherwise permission is requested and the task is not started here.
                        if (getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                                == PackageManager.PERMISSION_DENIED) {
                            getActivity().requestPermissions(
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 15);
                        } else {
                            startQuickConnectTask();
                        }
                    }
                };
            }
        }
    }

}
