package com.samsung.android.app.memo.control.ui.editor;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.graphics.Paint;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.OnImageScaleListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.ui.category.CategoryNamingDialog;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public final class MemoContentFragment extends Fragment implements
		View.OnClickListener, ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener,
		View.OnKeyListener, MemoKeyEventCallback, RichEditor.MemoContentLimitListner,
		AttachSheetFragment.OnAttachInterfaceListener {

	private boolean isDiscardingMemo				= false;
	private boolean isActivityPaused				= false;
	private boolean requiredToResoreLastmemo		= false;
	private boolean mIsEditMode						= false;
	private boolean mIsEasyMode					= false;
	private boolean mIsMobileKeyboard				= false;
	private boolean mToBeHighlighted				= false;
	private String mSearchString					= "";
	private boolean isNeedThumbnailCreation		= false;
	private boolean isNeedWidgetUpdate				= false;
	private boolean mIsFirstModeChange				= true;
	private boolean mIsModeChangeFromScrollView		= false;
	private boolean mTitleTouched					= true;
	private boolean mIsModeChanged					= false;
	private boolean mIsDeleted						= false;
	private boolean mIsVoiceLayoutVisible					= false;
	public boolean mIsAttachViewVisible					= false;
	public boolean mIsAttachViewClosing					= false;
	private boolean mIsMemoCategoryChanged			= false;
	private String mChangedCategoryId				= null;
	private boolean mIsNeedEditorScroll			= false;
	private boolean mIsFromSharedMemo				= false;
	private boolean mIsDialogConfigChange			= false;
	private boolean mIskeyPadShown					= true;
	private boolean mPreventKeypadShow				= false;

	public boolean mInitialBgButton 				= false;
	private long mLastRequestClose				= 0;
	private boolean mIsCheckedInserted				= false;
	private boolean mIsCheckedSavedState			= false;
	private RichEditor mCurrentEditText			= null;
	private boolean mWasTitleFocused				= false;
	private long mMemoId							= -1;
	private long mLastMemoTodoClickTime			= 0;
	private final int TOUCH_TIME_TODO_ITEM			= 200;
	private boolean mIsAccessibilityDisabled		= false;

	private OnEventListener mOnStateChangeListener 	= null;
	private OnEventListener mComposerCloseListener 	= null;

	private View mSeperator = null;

	
	public ProgressDialog mProgress;
	private AddImagesTask mAddImagesTask;
	private Boolean mIsEnableImageBtn		= true;
	private Boolean mIsFavorite				= false;
	private boolean mIsFromVnt				= false;
	private boolean mIsShowImageViewer		= false;
	private boolean mIsSavingThenClose		= true;

	
	private boolean fontscaleflag					= false;
	private BroadcastReceiver mThemeChangeReceiver 	= null;
	private BroadcastReceiver mUPSMChangeReceiver 	= null;
	BroadcastReceiver mScreenOnOffReceiver 			= null;
	private boolean isthemechange 					= false;
	private boolean duringCall 						= false;
	private String phoneNumber 						= null;

	private QuickConnectManager mQuickConnectManager = null;
	private QuickConnectManager.QuickConnectListener mListener = null;

	private FragmentActionInterface mFragmentAction;
	private VoiceInfo mCurrentVoiceInfo;
	private boolean mIsDiscardBackPressed;
	private Menu mMenu;
	private ArrayList<ToDoData> mTodoIDs;
	private boolean mNeedTaskChangeSave = false;
	public boolean mIsAutoSave = false;


	private boolean mIsDrawingSupported = true;
	
	public static AtomicInteger mContentCacheCounter = new AtomicInteger();
	private int mTitleTouchPos		=	-1;
	
	/**
	 * This is the system long-press timeout in milliseconds, read once when the class loads.
	 */
	public static final int LONG_CLICK_TIME = ViewConfiguration.getLongPressTimeout();
	
	public boolean mIsNeedAddAnim = false;
	
	private LinearLayout mTodoListLayout;
	private boolean mIsMemohasVoicedata = false;
	private boolean mIsVoiceButtonEnable = true;
	
	private VoiceViewLayout mVoiceView;
	
	private Button mTodoButton;
	private EditText mTitle = null;
	private TextView mModifiedTime = null;
	private View mSavebutton = null;
	private String mXmlContent = null;
	private Uri mTempImageUri = null;
	private boolean mIsrequiredTosaveInviewMode = false;
	private long mWidgetID = -1;
	CategoryNamingDialog mCategoryNamingDialog;

	private final int HIDE_KEYBOARD 				= 0;
	private final int SHOW_KEYBOARD 				= 1;
	private final int DELAY_SHOW_KEYBOARD 		= 80;
	private final int EXTRA_DELAY_SHOW_KEYBOARD 	= 400;
	private final int DELAY_FRAGMENT_DESTROY 	= 400;
	private final int DELAY_FRAGMENT_DESTROY_MOBILE_KEYBOARD = 300;
	private final int DELAY_COMMON 				= 100;
	private final int DELAY_EXTRA_COMMON			= 500;
	private final int DELAY_HIDE_KEYBOARD_SAVE = 300;
	private final int ANIMATION_DURATION 			= 100;
	private final int ANIMATION_MODE_CHANGE_DURATION 	= 300;
	private final int DELAY_DIALOG_KEYBOARD = 150;
	private final int DELAY_UPDATE_INSERT_BUTTON 		= 200;
	private final int TITLE_MAX_LIMIT = 30;

	
	private final String IMAGE_PICKER_THEME = "theme";
	private final int LIGHT_THEME = 2;

	private final String PREF_NAME = "editorSharedPref";
	private final String PREF_ATTACH_VIEW_CURRENT_TAB = "";
	private int mTodoItemID = 1;
	private int position = -1;
	private float mLongPressYPos = 0;
	private final long MEMO_THRESHOLD_TIME = 30000; //30seconds
	Handler mAddRowHandler = new Handler();
	int limit = Utils.getAppContext().getResources().getInteger(R.integer.edit_title_max_length);
	private int index_for_remove = -1;
	private long mLastMemoOpenClickTime = 0;
	private final int TOUCH_TIME_MENU_ITEM = 500;

	private OnEventListener updateCurrentMemoListner = null;

	private boolean mStubInflate = false;
	private boolean btnBgFlag = false;
	
	private Uri mDrawingTempUri = null;
	
	private boolean isDrawingImage   = false;

	// Sets the initial state and wires up the listeners, handlers and filters of the editor
	public MemoContentFragment() {
		onComposerModeChange = null;
		isFromPermissionRequest = false;
		isfrommultiwindow = false;
		saveExistingMemoonCall = false;
		mIsSkipSaveToast = false;
		mIsBTSavePressed = false;
		mRemovingWebFragment = false;
		mDecorView = null;
		mAttachView = null;
		mAttachSheetCurrentTab = 1;
		isBackViwer = false;
		mDeviceSupportCoverSDK = true;

		onEditorWidthChanged = new OnImageScaleListener() {
			
			@Override
			public void onScale(float newWidth)
			{
				// The width factor is capped at 1, so images never scale past full width. For
				// example, 1.3 becomes 1 while 0.8 is kept.
				if(newWidth >= 1)
					newWidth = 1;
				int size = mTodoListLayout.getChildCount();
				for (int i = 0; i < size; i++) {
					TodoListItem currentItem = (TodoListItem) mTodoListLayout.getChildAt(i);
					RichEditor currentEditor = currentItem.getEditText();
					if(currentEditor != null){
						currentEditor.scaleImage(newWidth);					
					}
				}
			}
		};

		// Only onFinish does work. If 30000 ms pass before the timer is cancelled, the failure
		// toast is shown, the progress dialog closes and the image task is cancelled with
		// interruption allowed.
		thresholdImageAdd = new CountDownTimer(MEMO_THRESHOLD_TIME,
				1000) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				Utils.showToast(getActivity(),
						R.string.failed_to_insert_image);
				if (null != mProgress && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				if (null != mAddImagesTask) {
					mAddImagesTask.cancel(true);
				}
			}
		};

		mOnGLobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				restoreScrollViewPosition();
			}
		};

		editTextFocusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The row type and current editor are refreshed before the drag listener is
					// reinitialised, so it uses the newly focused row.
					getRowType(v);
					getCurrentEditorView();
					initializeDragListener();
				} else {
					if (mTitle.hasFocus()) {
						mTitle.setCursorVisible(true);
					}
					initializeDragListener();
					if (mTitle.hasFocus()) {
						if (mTodoButton != null) {
							mTodoButton.setSelected(false);
						}
					}
					// This cast assumes the listener is set only on RichEditor views. Losing focus
					// drops the clipboard registration that SHOW_KEYBOARD adds.
					RichEditor mEdit = (RichEditor) v;
					mEdit.unregisterClipboard();
				}
			}
		};

		editTextTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The attach sheet closes on the lifting finger. Returning false lets the editor
				// still receive the touch.
				if (mIsAttachViewVisible) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						hideAttachedFragment(false, true);
					}
				}
				return false;
			}
		};

		mShowImageNotFoundHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Utils.showToast(getActivity(),R.string.drop_not_supported);

			}
		};

		mLongClickHandler = new Handler();
		mLongPressed = new Runnable() {
			public void run() {
				showTextContextualMenu();
			}
		};

		mExitListener = new SMultiWindowActivity.ExitListener()
		{
			@Override
			public boolean onWindowExit() 
			{	
				// The memo is saved before exit only in the pen window state. Returning true lets
				// the window exit in every case.
				if(Utils.isPenWindowState(getActivity())){
					saveExistingMemoonCall = true;
					cancelOrSave();
				}
				return true;
			}
		};

		onTouchViewListnerForScrollView = new View.OnTouchListener() {
			private static final int MAX_CLICK_DURATION = 400;
			long startClickTime = 0;
			final int MAX_CLICK_DISTANCE = 15;
			final int MAX_VIEW_CLICK_DISTANCE = 50;
			float x1 = 0;
			float y1 = 0;
			 float x2=0;
			 float y2=0;
			 float dx=0;
			 float dy=0;

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (mIsEditMode) {
					// A press below the title schedules the contextual menu after the system
					// long-press timeout. ACTION_UP removes it, so a shorter press never shows the
					// menu.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (event.getY() > mTitle.getY()) {
							mLongPressYPos = event.getY();
							mLongClickHandler.postDelayed(mLongPressed, LONG_CLICK_TIME);
						}
					}

					if (event.getAction() == MotionEvent.ACTION_UP) {
						mLongClickHandler.removeCallbacks(mLongPressed);
						mCurrentEditText.requestFocus();
					}
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startClickTime = Calendar.getInstance().getTimeInMillis();
					x1 = event.getX();
			        y1 = event.getY();
			        break;
			        
				case MotionEvent.ACTION_UP:
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					x2 = event.getX();
			        y2 = event.getY();
			        dx = Math.abs(x2-x1);
			        dy = Math.abs(y2-y1);	
			        Session ss = mFragmentAction.getSession();
					// The contextual menu is hidden only when the content cannot scroll and the
					// tap lands left of the editor width plus the left margin. In edit mode this
					// applies only after the first mode change, or whenever the session is a
					// draft.
					if (((mIsEditMode && !mIsFirstModeChange) || (ss != null && ss.isDraft()))
							&& !canScroll() && (x2 < (mCurrentEditText.getWidth()+ getResources().getDimensionPixelSize(R.dimen.edit_margin_left)))) {	
						hideTextContextualMenu();
					}

					// A tap counts as a click only if it is shorter than 400 ms and moves less
					// than 15 px in edit mode or 50 px in view mode. For example, a 30 px drift
					// switches from view mode but not in edit mode.
					if (clickDuration < MAX_CLICK_DURATION
							&& ((dx < MAX_CLICK_DISTANCE && dy < MAX_CLICK_DISTANCE && mIsEditMode) 
								|| (dx < MAX_VIEW_CLICK_DISTANCE && dy < MAX_VIEW_CLICK_DISTANCE && !mIsEditMode))) {
						position = 1;
						mIsModeChangeFromScrollView = true;
						// Only the first tap in view mode switches to edit mode.
						if (mIsFirstModeChange && !mIsEditMode) {
							onModeChanged(true);
						}
					} 
					break;

				default:
					break;
				}
				// Returning false lets the scroll view still handle the touch.
				return false;
			}
		};

		// LengthFilter returns null when the edit fits within limit. A non-null result means the
		// input was cut, so the toast appears only on truncation. limit is read in a field
		// initializer, which runs before this constructor body, so it is set here.
		lengthFilter = new InputFilter.LengthFilter(limit) {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence rst = super.filter(source, start, end, dest, dstart, dend);
				if (rst != null) {
					Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
				}
				return rst;
			}
		};

		// Returning null accepts the typed text unchanged.
		inputFilter = new InputFilter() {
			
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				return null;
			}
		};

		// Overriding dispatchMessage rather than handleMessage means every message lands in this
		// switch, and a Runnable posted to this handler is never run. Unknown codes are ignored.
		mMessageHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 4037:
					// In view mode this only sets the edit flags. In edit mode it asks for the
					// keyboard unless the activity is paused or the keypad is held back. Voice
					// state is cleared and sharing re-enabled in both cases.
					if (!mIsEditMode) {
						mIsVoiceButtonEnable = true;
						mIsEditMode = true;
					} else if (keypadHandler != null
							&& !isActivityPaused
							&& !isPreventKeypadShow()) { // for keyboard
						keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
					}
					
					enableDisableVoiceButton(true);
					mCurrentVoiceInfo = null;
					mIsMemohasVoicedata = false;
					mIsVoiceLayoutVisible = false;
					if (mMenu != null) {
						mMenu.findItem(R.id.mitem_share_via).setEnabled(true);
					}
					
					break;
				case 4038:
					mIsMemohasVoicedata = true;
					
					break;
				case 4039:
					if (mVoiceView != null) {
						mVoiceView.releaseVoiceViewResources();
					}
					mIsVoiceLayoutVisible = false;
					mIsMemohasVoicedata = false;
					mCurrentVoiceInfo = null;
					break;
				case 4040:
					enableDisableVoiceButton(true);
					break;
				case 4041:
					enableDisableVoiceButton(false);
					break;
				case 4042:
					// Keyboard requests are forwarded only in edit mode.
					if(mIsEditMode && keypadHandler != null){
						keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
					}
				break;
				case 4043:
					if(mIsEditMode && keypadHandler != null){
						keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
					}
					break;
				case 4044:
					mIsVoiceLayoutVisible = false;
					if(mIsAttachViewVisible){
						hideAttachedFragment(true, true);
					}
					break;
				default:
					break;
				}
			}
		};

		keypadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Activity activity  = getActivity();
				
				// Once the fragment is detached, getActivity() returns null and every keyboard
				// message is dropped.
				if (activity != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					switch (msg.what) {
					case HIDE_KEYBOARD:
						if (imm != null && mCurrentEditText != null) {
							imm.hideSoftInputFromWindow(mCurrentEditText.getWindowToken(), 0);
						}
						break;

					case SHOW_KEYBOARD:
						// The keyboard is not requested again while it is already shown, after
						// discard-on-back, or while paused.
						if (mIsEditMode && mCurrentEditText != null
								&& !mIsDiscardBackPressed && !isActivityPaused
								&& !imm.isInputMethodShown()) {
							// When the title has focus or the category naming dialog is open, the
							// keyboard targets the title instead of the body.
							if (!mTitle.hasFocus()
									&& (mCategoryNamingDialog == null || !mCategoryNamingDialog.isShowing())) {
								imm.showSoftInput(mCurrentEditText,
										InputMethodManager.SHOW_IMPLICIT);
								mCurrentEditText.registerClipboard();
							} else {
								imm.showSoftInput(mTitle, InputMethodManager.SHOW_IMPLICIT);
							}
						}
						break;

					default:
						break;
					}
				}
			}
		};

		addCheckBoxClickListener = new View.OnClickListener() {
			public void onClick(View paramView) {
				mNeedTaskChangeSave = true;
				ToDoData localToDoData =(ToDoData) paramView.getTag();
				int count = mTodoListLayout.getChildCount();
				mTodoIDs.indexOf(localToDoData);
				for (int i = 0; i < count; i++) {
					View currentRowView = mTodoListLayout.getChildAt(i);
					ToDoData data = (ToDoData)(((TodoListItem)currentRowView).getCheckbox().getTag());
					int position = mTodoIDs.indexOf(data);	
					// A row matches only when both the to-do id and non-null content agree with
					// the clicked item. The loop stops at the first match.
					if (localToDoData.nToDoID == data.nToDoID) 
					{
						if (localToDoData.mContent != null
								&& localToDoData.mContent.equals(data.mContent)) 
						{
							RichEditor currentEditor = ((TodoListItem) currentRowView).getEditText();
							if (((CheckBox) paramView).isChecked()) 
							{
								// Strike-through is added with OR and removed with AND NOT,
								// leaving the other paint flags intact.
								currentEditor.setPaintFlags(currentEditor.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
								currentEditor.setTextColor(getResources().getColor(R.color.edit_checked_font_color));
								data.isChecked = true;
								currentEditor.setChecked(true);
								currentEditor.startCheckAnimation();
							} 
							else
							{
								currentEditor.setPaintFlags((((TodoListItem) currentRowView).getEditText().getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)));
								currentEditor.setTextColor(getResources().getColor(R.color.edit_font_color));
								data.isChecked = false;
								currentEditor.setChecked(false);
								currentEditor.startCheckAnimation();
							}
							mCurrentEditText = currentEditor;
							currentEditor.setTag(data);
							((TodoListItem) currentRowView).getCheckbox().setTag(data);
							// indexOf returns -1 when the data is not in mTodoIDs, and the list is
							// then left as is.
							if(position > -1 && position < mTodoIDs.size())
							{
								mTodoIDs.set(position, data);
							}
							mTodoListLayout.invalidate();
							
							if (mIsEditMode) {
								mIsrequiredTosaveInviewMode = false;
							} else {
								// A toggle made in view mode records that the memo needs saving
								// outside edit mode.
								mIsrequiredTosaveInviewMode = true;
							}
							break;
						}
					}
				}

			}
		};

		// The static counter is shared by all instances and grows once per constructed fragment.
		mContentCacheCounter.incrementAndGet();
	}

}
