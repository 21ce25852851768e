package com.samsung.android.app.memo.control.ui.editor;

import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.samsung.android.webview.WebFragment;
import java.lang.reflect.Field;
import java.util.ArrayList;

public final class MemoContentFragment extends Fragment implements
		View.OnClickListener, ClickableSpanType.OnClickListener,
		RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback,
		RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {

	private FragmentActionInterface mFragmentAction;
	private boolean mIsFromWidget = false, mIsPickMemo = false;
	private StringBuilder mHtmlContent;
	private String mXmlContent;

	private LinearLayout mContainerView;
	private Button mInsertButton, mVoiceButton;
	private EditText mTitle;
	private TextView mModifiedTime;

	private boolean mIsEditMode;
	private Toolbar mToolbar;
	private RichEditor mCurrentEditText;
	private VoiceViewLayout mVoiceView;
	private LinearLayout mVoiceDeleteLayout;
	private boolean mIsVoiceLayoutVisible;
	public boolean mIsAttachViewVisible;
	private int position;
	private LinearLayout mTodoListLayout;
	private ScrollView mScrollView;
	private boolean mPreventKeypadShow;
	private View mSeperator;
	private int mTitleTouchPos;
	private boolean mIsVoiceButtonEnable;
	private boolean mIsrequiredTosaveInviewMode;
	private boolean mIsFromSharedMemo;
	private boolean saveExistingMemoonCall;
	private boolean mIsDeleted;
	private boolean mIsSkipSaveToast;
	private WebFragment mWebFragment;
	private boolean mIsShowImageViewer;
	private boolean isBackViwer;
	private boolean mIsDiscardBackPressed;
	private AttachSheetFragment mAttachSheetFragment;
	private SMultiWindowActivity multiWindowActivity;
	private long mMemoId;
	private long mWidgetID;

	private boolean mIskeyPadShown;
	public Handler mMessageHandler;
	private String mSearchString;
	private boolean isFromShareVia;
	private VoiceInfo mCurrentVoiceInfo;
	private VoiceRecorderBase mVoiceRecorderProxy;
	private boolean mIsFirstModeChange;
	private boolean mIsModeChangeFromScrollView;
	private boolean mIsModeChanged;
	private boolean mIsCheckedInserted;
	private TextView tv;

	protected Activity mActivity;
	private boolean mIsSavingThenClose;

	private OnEventListener onComposerModeChange;

	Handler keypadHandler;

	/**
	 * Builds a fallback title from the attachment kinds present, in a fixed order: drawing, then
	 * image, then voice, joined by ", ". For example, a memo with one drawing and a voice file
	 * gets the drawing label, ", ", and the voice label. The result is empty when the fragment is
	 * detached or nothing is attached.
	 */
	private String getTitleForDraftMemo() {

		boolean isExistVoice = false;
		boolean isExistImage = false;
		boolean isExistDrawing = false;

		String title = "";

		String voiceUuid = mFragmentAction.getSession().getVrFileUUID();
		if (voiceUuid != null && !TextUtils.isEmpty(voiceUuid))
			isExistVoice = true;

		boolean comma = false;
		ArrayList<Uri> attachList = getAttachmentList();
		// Each attachment is either a drawing or an image. The loop stops once both kinds are
		// seen, since more items cannot change the title.
		for (Uri attachItem : attachList) {
			if (ImageUtil.isDrawingMemo(attachItem)) {
				isExistDrawing = true;
			} else {
				isExistImage = true;
			}
			if (isExistImage && isExistDrawing)
				break;
		}

		if(getActivity() == null)
			return title ;
		if (isExistDrawing) {
			if (Features.IsJapanLanguage()) {
				title += getActivity().getResources().getString(
						R.string.toolbar_drawing);
			} else {
				title += getActivity().getResources().getString(
						R.string.title_drawing);
			}
			comma = true;
		}

		if (isExistImage) {
			title += (comma ? ", " : "")
					+ getActivity().getResources().getString(
							R.string.toolbar_image);
			comma = true;
		}

		if (isExistVoice) {
			title += (comma ? ", " : "")
					+ getActivity().getResources().getString(
							R.string.toolbar_voice);
		}

		return title;

	}

	public VoiceRecorderBase getVoiceRecorder() {
		return mVoiceRecorderProxy;
	}

	public void loggingSave(boolean isTitleEmpty) {
		if (mTitle != null) {
			if (isTitleEmpty) {
				Utils.insertLog("M021", "Create memo without title", 1000);
			} else {
				Utils.insertLog("M021", "Create memo with title", 1000);
			}
		}

		int drawingCount = getDrawingImageCount();
		if (drawingCount != 0) {
			Utils.insertLog("M022", "Drawing", 1000);
			Utils.insertLog("M023", "Count Drawing", drawingCount);
		}

		// getImageCount includes drawings, so they are subtracted to log plain images only. For
		// example, 5 images with 2 drawings logs 3 images.
		int imageCount = getImageCount() - drawingCount;
		if (imageCount != 0) {
			Utils.insertLog("M022", "Image", 1000);
			Utils.insertLog("M024", "Count Image", imageCount);
		}

		if (mIsCheckedInserted) {
			Utils.insertLog("M022", "Tasks", 1000);
		}

		// "None" is about tasks, images and drawings only. A voice-only memo therefore logs both
		// "None" and "Voice".
		if ((!mIsCheckedInserted) && imageCount == 0 && drawingCount == 0) {
			Utils.insertLog("M022", "None", 1000);
		}

		boolean isExistVoice = (mVoiceView != null && mCurrentVoiceInfo != null && mCurrentVoiceInfo.mUri != null);
		if (isExistVoice)
			Utils.insertLog("M022", "Voice", 1000);
	}

	/**
	 * Scrollable only when the content plus vertical padding is taller than the viewport. For
	 * example, a viewport of 800, a child of 780 and padding of 16+16 gives 812, so this returns
	 * true.
	 */
	private boolean canScroll() {
		if (mScrollView == null) {
			return false;
		}
		View child = mScrollView.getChildAt(0);
		if (child != null) {
			int childHeight = (child).getHeight();
			return mScrollView.getHeight() < childHeight
					+ mScrollView.getPaddingTop()
					+ mScrollView.getPaddingBottom();
		}
		return false;
	}

	/**
	 * Whitespace-only text counts as empty. The memo is empty only with no body text, no
	 * attachments and no voice file. The title is also checked when isTitlePossible is set.
	 */
	public boolean isMemoContentEmpty(boolean isTitlePossible) {
		boolean isExistVoice = false;
		String voiceUuid = mFragmentAction.getSession().getVrFileUUID();
		if (voiceUuid != null && !TextUtils.isEmpty(voiceUuid))
			isExistVoice = true;
		if (isTitlePossible) {
			return !(!getSpannableText().toString().trim().isEmpty()
					|| !mTitle.getText().toString().trim().isEmpty()
					|| !getAttachmentList().isEmpty() || isExistVoice);
		} else {
			return !(!getSpannableText().toString().trim().isEmpty()
					|| !getAttachmentList().isEmpty() || isExistVoice);
		}
	}

	public boolean onBackPressed() {

		boolean handled = false;
		Logger.d("MemoContentFragment", "onBackPressed()-" + mIsDiscardBackPressed);
		// Playback is stopped before any other back handling, so audio never outlives the screen
		// it belongs to.
		if (mVoiceView != null) {
			if (VoiceViewLayout.State.STATE_PLAY == mVoiceView.getState()) {
				mVoiceView.handleStopPlaying();
			}
		}

		if (mInsertButton != null && mInsertButton.isSelected()
				&& mAttachSheetFragment != null) {
			// A partially expanded sheet is hidden, and the earlier keypad state is handed back. A
			// full-mode sheet is only collapsed, so the first back press never closes the editor.
			if ((!Features.isTablet() && !mAttachSheetFragment.isPortraitFullMode())
					|| (Features.isTablet() && !mAttachSheetFragment.isFullMode())
					|| (isMultiwindow() && !Utils.isLandscapeMode(getActivity()))) {
				hideAttachedFragment(false, mIskeyPadShown);
				mIskeyPadShown = true;
			} else {
				mAttachSheetFragment.setExpansionFragments(false);
			}

		} else if (mWebFragment != null && !isBackViwer) {
			// The web fragment gets the first chance to consume back. It is closed only when it
			// declines.
			if (!mWebFragment.onBackPressed()) {
				finishWebFragment();
			}
		} else {
			isBackViwer = false;

			// When opened through sharing as the task root while the app is pinned, back only
			// shows a toast, and nothing is saved or discarded.
			if (isFromShareVia && Utils.isMemoPinned(getActivity())
					&& getActivity().isTaskRoot()) {
				Toast.makeText(getActivity(), R.string.app_pinned_message,
						Toast.LENGTH_SHORT).show();
			} else {
				mIsSkipSaveToast = true;
				if (!(mIsDiscardBackPressed) && mIsEditMode) {
					if (mIsEditMode) {
						// The keypad is hidden first, and the discard dialog is posted afterwards.
						// The longer 250 ms wait applies when the attach view is open, and the
						// keypad is then kept from reopening behind the dialog.
						keypadHandler.sendEmptyMessage(0);
						if (mIsAttachViewVisible) {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									showDiscardDialog();
									mPreventKeypadShow = true;
								}
							}, 250);
						} else {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									showDiscardDialog();
								}
							}, 100);

						}

					} else {
						if (mIsrequiredTosaveInviewMode && !mIsDeleted) {
							saveCurrentContent(false);
						}
						setOverFlowMenu(false);
						handled = true;
					}
				} else {

					if ((mIsFromSharedMemo || mIsFromWidget)
							&& mIsrequiredTosaveInviewMode) {
						saveExistingMemoonCall = true;
						cancelOrSave();
					}
					handled = true;
				}
			}

		}
		return handled;
	}

	public boolean isWebFragmentOpen() {
		return mWebFragment != null;
	}

	/**
	 * Saves an existing memo that was changed in view mode, or any memo when a shared memo is
	 * being launched.
	 */
	public void saveIfNeeded(boolean isLaunchingSharedMemo) {
		if ((!mIsEditMode && mIsrequiredTosaveInviewMode)
				|| isLaunchingSharedMemo) {
			saveExistingMemoonCall = true;
			cancelOrSave();
		}
	}

	public void onModeChanged(boolean isEditMode) {
		mFragmentAction.disableListItemTouch();
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		if (isEditMode) {
			finishWebFragment();
		}

		actionBar.setElevation(0);

		if (!mIsEditMode) {
			final Animation animation = AnimationUtils.loadAnimation(
					getActivity(), R.anim.fade_out);
			if (animation != null && tv != null)
				tv.startAnimation(animation);
			if (!Features.isTablet()) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if(getActivity()!=null)
							getActivity().invalidateOptionsMenu();
					}
				}, 100);
			}
		}

		mIsModeChanged = true;
		mIsEditMode = isEditMode;

		if (isEditMode) {
			mTitle.setFocusable(true);
			mTitle.setFocusableInTouchMode(true);
			// The title's tag must hold its KeyListener, because edit mode restores input from it.
			mTitle.setKeyListener((KeyListener) mTitle.getTag());
			mTitle.setCursorVisible(true);
		} else {
			mTitle.setFocusable(false);
			mTitle.setFocusableInTouchMode(false);
			mTitle.setCursorVisible(false);
		}

		if (Features.isTablet()) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if (mToolbar != null) {
				onPrepareViewOptionsMenu(mToolbar.getMenu());
			} else {
				getActivity().invalidateOptionsMenu();
			}
		}
		if (isEditMode) {
			if (mToolbar != null)
				hideHomeUpIcon();
			LayoutTransition transition = new LayoutTransition();
			transition.setDuration(300);
			transition.disableTransitionType(LayoutTransition.APPEARING);
			mContainerView.setLayoutTransition(transition);
			if (Utils.getEnableSplitMode()) {
				RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) mTitle
						.getLayoutParams();
				layoutParams.setMargins(layoutParams.getMarginStart(),
						getActivity().getResources().getDimensionPixelSize(
								R.dimen.edit_title_margin_top),
						layoutParams.getMarginEnd(), 0);
				mTitle.setLayoutParams(layoutParams);
			}
			// no need to show highlight text when on edit mode
			if (!mSearchString.isEmpty()) {
				ForegroundColorSpan[] ss = mTitle.getText().getSpans(0,
						mTitle.getText().length(), ForegroundColorSpan.class);
				for (int i = 0; i < ss.length; i++) {
					mTitle.getText().removeSpan(ss[i]);
				}
			}

			if (mVoiceDeleteLayout != null)
				mVoiceDeleteLayout.setVisibility(View.VISIBLE);
			mTodoListLayout.setFocusable(false);
			mScrollView.setFocusable(true);
			mScrollView.setOnKeyListener(this);

			mTitle.setHint(getActivity().getResources().getString(R.string.title_hint));

			if (Features.isTablet())
				mSeperator.setVisibility(View.VISIBLE);
			mModifiedTime.setVisibility(View.GONE);
		}

		final Animation animation1 = AnimationUtils.loadAnimation(
				getActivity(), R.anim.title_fade_in);
		if (mIsFirstModeChange) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mTitle.getVisibility() == View.GONE && getActivity()!=null) {
						mTitle.startAnimation(animation1);
						mTitle.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTodoListLayout
								.getLayoutParams();
						layoutParams.setMargins(layoutParams.getMarginStart(),
								getActivity()
										.getResources()
										.getDimensionPixelSize(
												R.dimen.edit_content_margin_top),
								layoutParams.getMarginEnd(), getActivity()
										.getResources().getDimensionPixelSize(
												R.dimen.view_margin_bottom));
						mTodoListLayout.setLayoutParams(layoutParams);
					}
					mSeperator.startAnimation(animation1);
					mSeperator.setVisibility(View.VISIBLE);
					// The title cursor is restored only when the touch position still lies within
					// the title. A negative position skips both focusing and drag setup.
					if (mTitleTouchPos >= 0) {
						if (mTitleTouchPos <= mTitle.length()) {
							mTitle.requestFocus();
							mTitle.setSelection(mTitleTouchPos);
						}
						initializeDragListener();
					}
				}
			}, mIsModeChangeFromScrollView ? 250 : 0);
		}
		// When the change comes from the scroll view, updateView is not run now. On the first
		// change it runs 400 ms later instead.
		if (!(mIsModeChangeFromScrollView)) {
			updateView();
		}
		// Touch focus and cursor for the body are enabled only after 300 ms, once the mode
		// animations have begun.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mCurrentEditText != null) {
					mCurrentEditText.setFocusableInTouchMode(true);
					mCurrentEditText.setCursorVisible(true);
				}
			}
		}, 300);
		if (mCurrentEditText != null) {
			mCurrentEditText.updateUndoData(0, mCurrentEditText.getSelectionStart());
		}

		if (mCurrentEditText != null && position == 1) {
			mCurrentEditText.requestFocus();
			try {
				mCurrentEditText.setSelection(mCurrentEditText.length());

			} catch (IndexOutOfBoundsException ie) {
				Logger.e("MemoContentFragment", " onModeChanged " + ie);
			}
			showSoftInput(mCurrentEditText);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showSoftInput(mTitle);
				}
			}, 200);

		} else if (mCurrentEditText != null && position == 0) {
			mCurrentEditText.requestFocus();
			try {
				mCurrentEditText.setSelection(mCurrentEditText.length());
			} catch (IndexOutOfBoundsException ie) {
				Logger.e("MemoContentFragment", " onModeChanged " + ie);
			}
		}

		initializeDragListener();
        if(mIsFirstModeChange && mIsModeChangeFromScrollView){
            new Handler().postDelayed(new Runnable() {
                public void run() {
					updateView();
                }
            }, 400);
        }
        if(onComposerModeChange != null){
        	onComposerModeChange.onEvent();
        }

        // These flags are cleared last, because every step above reads them to choose its delays.
        if (mIsFirstModeChange)
            mIsFirstModeChange = false;
        if (mIsModeChangeFromScrollView)
            mIsModeChangeFromScrollView = false;
	}

	private void enableDisableVoiceButton(boolean enable) {
		if (mVoiceButton != null) {
			mVoiceButton.setEnabled(enable);
			mIsVoiceButtonEnable = enable;
		}
	}

	/**
	 * Only these message codes are dropped. Other pending messages on the handler are kept.
	 */
	private void removeMessageHandlerCallBacks() {
		if (mMessageHandler != null) {
			mMessageHandler.removeMessages(4037);
			mMessageHandler.removeMessages(4038);
			mMessageHandler.removeMessages(4039);
			mMessageHandler.removeMessages(4040);
			mMessageHandler.removeMessages(4041);
			mMessageHandler.removeMessages(4044);
		}
	}

	public void requestUpdateSession() {
		Session ss = mFragmentAction.getSession();
		// prepareSaveData must run first so that mHtmlContent and mXmlContent hold the current
		// editor state before they are copied into the session.
		prepareSaveData();
		ss.setContent(mHtmlContent.toString());
		ss.setXmlContent(mXmlContent);
		ss.setTitle(mTitle.getText().toString());
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			position = 1;
			onModeChanged(true);
			break;
		default:
			break;
		}
		// Returning false lets the key keep propagating after the switch into edit mode.
		return false;
	}

	public boolean isMultiwindow() {
		// This is false on devices without multi-window support, or when no multi-window activity
		// is set.
		return Utils.IS_MULTIWINDOW_DEVICE && multiWindowActivity != null ? multiWindowActivity
				.isMultiWindow() : false;
	}

	private boolean isPenWindow() {
		return Utils.IS_MULTIWINDOW_DEVICE && multiWindowActivity != null ? multiWindowActivity
				.isScaleWindow() : false;
	}

	public boolean isMultiWindowAndNotScaleWindow() {
		return isMultiwindow() && !isPenWindow();
	}

	public void showKeyboard() {
		if ((!mIsAttachViewVisible) && (!mIsShowImageViewer)
				&& (mWebFragment == null || !mWebFragment.isExpanded())
				&& (mVoiceView == null || !mVoiceView.getIsDeleteDialogShowing())
				&& keypadHandler != null) {
			// Message 1 is the one removeKeypadShowCallbacks cancels, and message 0 is the one
			// hideKeyboard sends. The 100 ms delay applies only while the voice layout is visible.
			if (mIsEditMode && mIsSavingThenClose) {
				keypadHandler.sendEmptyMessageDelayed(1,
						mIsVoiceLayoutVisible && mIsEditMode ? 100 : 0);
			} else {
				keypadHandler.sendEmptyMessageDelayed(0, 80);
			}
		}
	}

	public void hideKeyboard() {
		keypadHandler.sendEmptyMessageDelayed(0, 0);
	}

	void removeKeypadShowCallbacks() {
		if (keypadHandler != null) {
			keypadHandler.removeMessages(1);
		}
	}

	/*
	 * Sends a broadcast for updating widgets.
	 */
	public void sendUpdateAllWidgetBroadcastEvent() {
		mMemoId = mFragmentAction.getSession().getId();
		String mMemoUUID = mFragmentAction.getSession().getUUID();

		// A memo picked for a widget sends the save broadcast with the widget id and returns
		// RESULT_OK. Otherwise only a stored memo (id not -1) triggers a widget refresh.
		if (mIsPickMemo && mIsFromWidget) {
			Intent widgetIntent = new Intent("com.sec.android.widgetapp.MEMO_SAVE");
			widgetIntent.putExtra("memo_uuid", mMemoUUID);
			widgetIntent.putExtra("appWidgetId", mWidgetID);
			getActivity().sendBroadcast(widgetIntent);
			getActivity().setResult(Activity.RESULT_OK);
		} else {
			if (mMemoId != -1) {
				Intent intent = new Intent("com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET");
				intent.putExtra("memo_uuid", mMemoUUID);
				if (mActivity != null) {
					mActivity.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Returns false when the host is not a MemoContentActivity.
	 */
	private boolean getUiPickerMode() {
		boolean ispickermode = false;
		if (getActivity() instanceof MemoContentActivity) {
			ispickermode = ((MemoContentActivity) getActivity()).isUiPickerMode;
		}
		return ispickermode;
	}

	/**
	 * Sets the private static ViewConfiguration flag by reflection. When it is true, the framework
	 * treats the device as having a hardware menu key, so the action bar drops its overflow
	 * button. Any failure is logged and the menu stays as it was.
	 */
	public void setOverFlowMenu(boolean isFromEditedTextView) {
		try {
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, isFromEditedTextView ? false : true);
			}
		} catch (Exception e) {
			Logger.e("MemoContentFragment", "setOverFlowMenu exception", e);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU && mWebFragment != null
				&& mWebFragment.isExpanded()) {
			// don't propagate to window,
			// which would cause a popup menu to show
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_Y) {
			// Every Y key press is reported handled, but only Ctrl+Y performs redo.
			if (event.isCtrlPressed())
				mCurrentEditText.redo();
			handled = handled ? handled : true;
		}
		return handled;
	}

}
