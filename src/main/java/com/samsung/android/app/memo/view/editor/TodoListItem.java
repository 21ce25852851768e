/*
 * Builds one row of the memo editor by inflating a layout that holds a rich text editor, a
 * checkbox and a padding view, then sizing the padding so the checkbox lines up with the first
 * text line. When the check state changes, the checkbox plays a frame animation or shows a static
 * background. About 200 ms later, checkBoxHandler restores the saved background and sets the final
 * checked or unchecked drawable. The item's type decides whether the checkbox and padding stay
 * visible.
 */
package com.samsung.android.app.memo.view.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;

public class TodoListItem extends RelativeLayout implements StateChangeListner{
	private static final String TAG = "TodoListItem";
	private CheckBox checkBox;
	private View paddingView;
	private RichEditor strEditText;
	/**
	 * Set only by the two-argument constructor; the other constructors leave it at 0, which equals
	 * CONTENT_TYPE_TEXT, so their rows hide the checkbox.
	 */
	private int mType;
	public static final int CONTENT_TYPE_TEXT = 0;
	public static final int CONTENT_TYPE_CHECK = 1;
	private final int DELAY_ANIMATION = 200;
	private final int UNCHECKED = 0;
	private final int CHECKED = 1;
	private Context context;
	/**
	 * The checkbox's own background, captured once in initItemView and put back by the touch
	 * listener and by the delayed handler messages.
	 */
	private Drawable temp_background = null;
	@Override
	public void setCheckedMode(boolean change) {
		
	}

	@Override
	public void setTextMode(boolean isText) {
		
		
	}
	
	public int getModeType() {
		return mType;
	}

	/**
	 * Receives the UNCHECKED or CHECKED message sent DELAY_ANIMATION ms after a state change, and
	 * swaps the animation background for the saved one plus the matching button drawable. The null
	 * checks let a message that arrives after dispose do nothing.
	 */
	Handler checkBoxHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UNCHECKED:
				if (checkBox != null) {
					checkBox.setBackground(temp_background);
					checkBox.setButtonDrawable(R.drawable.memo_task_unchecked);
				}
				break;
			case CHECKED:
				if (checkBox != null) {
					checkBox.setBackground(temp_background);
					checkBox.setButtonDrawable(R.drawable.memo_task_checked);
				}
				break;
			}
		}
	};
	/**
	 * Drops the references to the child views, after which the getters return null.
	 */
	public void dispose(){
		if(strEditText != null){
			strEditText = null;
		}
		if(checkBox != null){
			checkBox = null;
		}
		if(paddingView != null){
			paddingView = null;
		}
	}
	public TodoListItem(Context context) {
		super(context);
		this.context = context;
		initItemView();
	}

	/**
	 * mType must be assigned before initItemView runs, because initItemView reads it to decide
	 * whether to hide the checkbox.
	 */
	public TodoListItem(Context context, int type) {
		super(context);
		this.context = context;
		mType = type;

		initItemView();
	}

	@SuppressLint("NewApi")
	public TodoListItem(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		initItemView();
	}

	@SuppressLint("NewApi")
	public TodoListItem(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.context = context;
		initItemView();
	}

	public void initItemView() {
		LayoutInflater infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching so the view can be added explicitly; findViewById below then
		// searches this new child.
		View v = infalInflater.inflate(R.layout.memo_conent_item_todo_layout, this, false);
		addView(v);
		strEditText = (RichEditor) findViewById(R.id.editText1);
		if (strEditText != null) {
			strEditText.setImeOptions(EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION
					| EditorInfo.IME_FLAG_NO_FULLSCREEN);

			if (Features.isTablet8InchDelta()) {
				strEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
						.getResources()
						.getDimension(R.dimen.edit_font_size_8delta));
			} else {
				strEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
						.getResources().getDimension(R.dimen.edit_font_size));
			}
			
			paddingView = findViewById(R.id.padding_view);
			
			float cursorPadding = Utils.getAppContext().getResources().getDimension(R.dimen.edit_text_cursor_padding);
			float checkboxHeight = Utils.getAppContext().getResources().getDimension(R.dimen.editor_todo_checkbox_height);
			// Example: checkbox height 40 px, line height 30, cursor padding 4 gives (40-30-4)/2 =
			// 3, so the padding view is 3 px tall. With line height 46 it gives -5, so the padding
			// view gets 0 and the checkbox instead gets a top margin of 5 to move it down.
			int padding = Math.round((checkboxHeight - strEditText.getLineHeight()-cursorPadding)/2);
			
			paddingView.getLayoutParams().height = Math.max(padding, 0);
			
			checkBox = (CheckBox) findViewById(R.id.checkBox1);
			if(padding < 0){
				((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).topMargin= padding * -1;
				
			}
			temp_background = checkBox.getBackground();
			
			// Restores the resting look for the current state before the click is processed;
			// returning false lets the checkbox still handle the touch and toggle.
			checkBox.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					checkBox.setBackground(temp_background);
					if (checkBox.isChecked()) {
						checkBox.setButtonDrawable(R.drawable.memo_task_checked);
					} else {
						checkBox.setButtonDrawable(R.drawable.memo_task_unchecked);
					}
					return false;
				}
			});

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Clears the button image so only the animated or static background shows
						// until the handler message arrives.
						checkBox.setButtonDrawable(0);
						if (!isChecked) {
							// The frame animation plays only once the fragment's static flag says
							// view setup has finished; otherwise the plain edit_checkbox
							// background is used.
							if(MemoContentFragment.mIsInitViewEnd == true){
								checkBox.setBackgroundResource(R.drawable.unchecked_anim);
								AnimationDrawable frameAnimation = (AnimationDrawable) checkBox
										.getBackground();
								frameAnimation.start();
								
							} else {
						    	checkBox.setBackgroundResource(R.drawable.edit_checkbox);
						    }
							checkBoxHandler.sendEmptyMessageDelayed(UNCHECKED,DELAY_ANIMATION);
						} else {

							if(MemoContentFragment.mIsInitViewEnd == true){
								checkBox.setBackground(temp_background);
								checkBox.setBackgroundResource(R.drawable.checked_anim);
								AnimationDrawable frameAnimation = (AnimationDrawable) checkBox
										.getBackground();
								frameAnimation.start();
								
							} else {
								checkBox.setBackgroundResource(R.drawable.edit_checkbox);
						    }
							checkBoxHandler.sendEmptyMessageDelayed(CHECKED,
									DELAY_ANIMATION);
						}
					}
				});
			Log.d(TAG, "initItemView   " + mType);
			// Text-type item: hide the checkbox
			if (mType == CONTENT_TYPE_TEXT) {
				checkBox.setVisibility(View.GONE);
				paddingView.setVisibility(View.GONE);
			}
		}
	}

	public CheckBox getCheckbox() {
		return checkBox;
	}
	
	public View getPaddingView() {
		return paddingView;
	}

	/**
	 * Text without formatting; getHtmlContent returns the marked-up form of the same editor.
	 */
	public String getItemStr() {
		return (String) strEditText.getPlainText();
	}
	
	public String getHtmlContent(){
		return (String)strEditText.getHtml();
	}

	public RichEditor getEditText() {
		return strEditText;
	}

	/**
	 * Returns the same value as getModeType.
	 */
	public int getMType() {
		return mType;
	}
}
