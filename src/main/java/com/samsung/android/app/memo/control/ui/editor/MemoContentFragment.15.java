package com.samsung.android.app.memo.control.ui.editor;
import android.app.Fragment;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import java.util.ArrayList;

public final class MemoContentFragment extends Fragment implements View.OnClickListener,
        ClickableSpanType.OnClickListener,
        RichEditor.EditViewModeListener,
        View.OnKeyListener,
        MemoKeyEventCallback,
        RichEditor.MemoContentLimitListner,
        AttachSheetFragment.OnAttachInterfaceListener
{

  private FragmentActionInterface mFragmentAction;
  private boolean mIsEditMode;
  private View v;
  private int mTodoItemID;
  public static boolean isForwardDel = false;
  private boolean mIsCheckedInserted;
  private RichEditor mCurrentEditText;
  private LinearLayout mTodoListLayout;
  View.OnFocusChangeListener editTextFocusListener;
  View.OnTouchListener editTextTouchListener;
  private View.OnClickListener addCheckBoxClickListener;

  private static class ToDoData {
    public int nToDoID;

    public String mContent;

    public boolean isChecked;

    public int mType;

    public ToDoData(int id, String tag, boolean ischecked, int mType) {
      this.nToDoID = id;
      this.mContent = tag;
      this.isChecked = ischecked;
      this.mType = mType;
    }
  }

  private Button mTodoButton;
  private ArrayList<ToDoData> mTodoIDs;

  /**
   * Toggles the row under the caret between a plain row (mType 0) and a to-do row (mType 1). A
   * non-empty row is split so that only the caret's line changes type: text before that line and
   * text after it stay in rows of their own.
   */
  private void handleTodoButton() {
    TodoListItem CurrentRow = getCurrentRow();
    if (CurrentRow == null) {
      return;
    }
    final String htmlBeforePos = (String) CurrentRow.getEditText().getHtmlBeforePos();
    String htmlContBeforePos;
    int selectionOffset = 0;
    int selection = 0;
    if (!CurrentRow.getHtmlContent().isEmpty()) {
      RichEditor currEditText = CurrentRow.getEditText();
      if (currEditText.hasFocus()) {
        // Moves the caret to the start of its line and keeps the caret relative to that start. For
        // example, caret at 12 on a line starting at 8 gives selectionOffset 8 and selection 4, so
        // the caret can land at 4 in a row that begins with that line.
        selectionOffset = currEditText.getBeforeNLPos();
        selection = currEditText.getSelectionStart() - selectionOffset;
        currEditText.setSelection(selectionOffset);
      }
    }

    // Read after the caret move, so this is the content before the caret's line, not before the
    // caret.
    htmlContBeforePos = (String) CurrentRow.getEditText().getHtmlBeforePos();
    if (mTodoButton == null) {
      mTodoButton = (Button) v.findViewById(R.id.btn_todo);
    }
    if (mCurrentEditText != null && mTodoButton != null) {
      //current edittext is filled to max, so dont allow any todoitem to be add
      if (!mTodoButton.isSelected()
          && ((TextUtils.isEmpty(htmlContBeforePos))
          ? mCurrentEditText.isMaximumContentReached(2)
          : mCurrentEditText.isMaximumContentReached(3))) {
        return;
      }
    }
    RichEditor currEditText = CurrentRow.getEditText();
    CheckBox checkBox = CurrentRow.getCheckbox();
    View paddingView = CurrentRow.getPaddingView();
    String htmlContent = CurrentRow.getHtmlContent();
    final ToDoData data = (ToDoData) currEditText.getTag();
    int lastIndex = mTodoIDs.indexOf(data);
    TodoListItem nextRow = null;
    int type = data.mType;

    // Without focus the caret goes to the end, so the whole row counts as the caret's line and
    // what follows it is empty.
    if (!currEditText.hasFocus()) {
      currEditText.setSelection(currEditText.length());
    }
    // With the caret at the line start, this is the caret's line and the next value is everything
    // after that line.
    final String strAfterPosTillNL = (String) CurrentRow.getEditText()
        .getHtmlAfterPosTillNewline();
    final String strAfterFirstNewLine = (String) CurrentRow.getEditText()
        .getHtmlAfterFirstNewline();
    if (htmlContent != null) {
      if (TextUtils.isEmpty(htmlContent)) {
        switch (type) {

          case 0:
            Drawable temp_background = checkBox.getBackground();
            checkBox.setBackgroundResource(R.drawable.checkbox_anim);
            final AnimationDrawable todoAnim = (AnimationDrawable) checkBox
                .getBackground();
            checkBox.setVisibility(View.VISIBLE);
            paddingView.setVisibility(View.VISIBLE);
            currEditText.scaleImage(true);
            todoAnim.start();

            // Puts the old background back once the 200 ms animation has run, so the animation
            // frames do not stay as the checkbox background.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                checkBox.setBackground(temp_background);
              }
            }, 200);

            data.mType = 1;
            mIsCheckedInserted = true;
            break;

          case 1:
            checkBox.setVisibility(View.GONE);
            paddingView.setVisibility(View.GONE);
            currEditText.scaleImage(false);
            // Clears only the strike-through bit and keeps the other paint flags.
            if (checkBox.isChecked()) {
              checkBox.setChecked(false);
              currEditText.setPaintFlags(currEditText
                  .getPaintFlags()
                  & (~Paint.STRIKE_THRU_TEXT_FLAG));
              currEditText.setTextColor(getResources().getColor(
                  R.color.edit_font_color));
            }
            data.mType = 0;
            data.isChecked = false;
            mIsCheckedInserted = false;
            break;
          default:
            break;
        }

        setTagTodoData(data, currEditText, checkBox);
        updateInsertTodoButton();
        currEditText.requestFocus();
        // The hint is refreshed only when this is the sole row.
        if (mTodoIDs.size() == 1) {
          updateHint(CurrentRow.getEditText());
        }
        showSoftInput(mCurrentEditText);
      } else {
        switch (type) {
          case 1:
            mIsCheckedInserted = false;
            checkBox.setVisibility(View.GONE);
            paddingView.setVisibility(View.GONE);
            currEditText.scaleImage(false);
            if (checkBox.isChecked()) {
              checkBox.setChecked(false);
              currEditText.setPaintFlags(currEditText
                  .getPaintFlags()
                  & (~Paint.STRIKE_THRU_TEXT_FLAG));
              currEditText.setTextColor(getResources().getColor(
                  R.color.edit_font_color));
            }
            data.mType = 0;
            data.isChecked = false;
            currEditText.setTag(data);
            checkBox.setTag(data);

            mTodoIDs.set(lastIndex, data);
            mIsCheckedInserted = false;
            // This branch keeps the text in the same row, so the line start is added back. With
            // the numbers above, the caret returns to 12.
            selection += selectionOffset;
            break;

          default:
            mIsCheckedInserted = true;

            // The branches below differ by which of three parts is empty: content before the line,
            // the line itself, and content after it. Each filled part ends up in its own row, and
            // the line's row becomes a to-do.
            if(((TextUtils.isEmpty(htmlContBeforePos))) && (!TextUtils.isEmpty(strAfterPosTillNL)) && (TextUtils.isEmpty(strAfterFirstNewLine))){
              // When the row ends with a newline, the row keeps the content before the line and
              // the line moves into a new to-do row. Otherwise the whole row becomes a to-do in
              // place.
              if(currEditText.endWithNL()){
                data.mContent = htmlContBeforePos;
                currEditText.setHtml(0, htmlContBeforePos);
                setTagTodoData(data, currEditText, checkBox);
                mTodoItemID++;
                final ToDoData newTagData = new ToDoData(mTodoItemID, "", false, 1);
                newTagData.mContent = strAfterPosTillNL;
                CurrentRow = addRow(1, newTagData, lastIndex + 1);
                mTodoIDs.add(lastIndex + 1, newTagData);
                currEditText = CurrentRow.getEditText();
                currEditText.scaleImage(true);

                updateHint(currEditText);
              }
              else{
                Drawable temp_background = checkBox.getBackground();
                checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                final AnimationDrawable todoAnim = (AnimationDrawable) checkBox
                    .getBackground();
                checkBox.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.VISIBLE);
                currEditText.scaleImage(true);
                todoAnim.start();


                final int checkbox_animation_duration = 200;
                final Drawable tempBackground = temp_background;

                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    checkBox.setBackground(tempBackground);
                  }
                }, checkbox_animation_duration);
                data.mType = 1;

                setTagTodoData(data, currEditText, checkBox);
              }
              updateHint(currEditText);

            } else if ((TextUtils.isEmpty(htmlContBeforePos)) && (!TextUtils.isEmpty(strAfterPosTillNL)) && (!TextUtils.isEmpty(strAfterFirstNewLine))) {
              // Nothing before the line, not even a newline, so this row becomes the to-do. The
              // rest moves into a new plain row below it.
              if(((String)CurrentRow.getEditText().getHtmlBeforePoswithNL()).isEmpty()){


                Drawable temp_background = checkBox.getBackground();
                checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                AnimationDrawable todoAnim2 = (AnimationDrawable) checkBox
                    .getBackground();
                checkBox.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.VISIBLE);
                currEditText.scaleImage(true);
                todoAnim2.start();


                final int checkbox_animation_duration = 200;
                final Drawable tempBackground = temp_background;

                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    checkBox.setBackground(tempBackground);
                  }
                }, checkbox_animation_duration);
                data.mType = 1;
                data.mContent = strAfterPosTillNL;
                currEditText.setHtml(0, strAfterPosTillNL);
                int curPos = ((currEditText.getText().toString()).length());
                currEditText.setSelection(curPos);
                setTagTodoData(data, currEditText, checkBox);
                mTodoItemID++;
                final ToDoData newTagData = new ToDoData(mTodoItemID, "", false, 0);
                newTagData.mContent = strAfterFirstNewLine;
                addRow(0, newTagData, lastIndex + 1);
                mTodoIDs.add(lastIndex + 1, newTagData);
              }
              else{
                // Three rows: the content before the line stays here, the line becomes a to-do at
                // lastIndex + 1, and the rest becomes a plain row at lastIndex + 2.
                data.mContent = htmlContBeforePos;
                currEditText.setHtml(0, htmlContBeforePos);
                setTagTodoData(data, currEditText, checkBox);

                mTodoItemID++;
                final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
                newtagdata1.mContent = strAfterPosTillNL;
                CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
                currEditText = CurrentRow.getEditText();
                mTodoIDs.add(lastIndex + 1, newtagdata1);
                mTodoItemID++;
                currEditText.scaleImage(true);
                final ToDoData newTagData = new ToDoData(mTodoItemID, "", false,
                    0);
                newTagData.mContent = strAfterFirstNewLine;
                addRow(0, newTagData, lastIndex + 2);
                mTodoIDs.add(lastIndex + 2, newTagData);
              }


            } else if ((TextUtils.isEmpty(htmlContBeforePos)) && (TextUtils.isEmpty(strAfterPosTillNL)) && (!TextUtils.isEmpty(strAfterFirstNewLine))) {
              // The line is empty, so this row becomes an empty to-do and the content after it
              // moves to a new plain row.
              data.mContent = strAfterPosTillNL;

              checkBox.setVisibility(View.VISIBLE);
              paddingView.setVisibility(View.VISIBLE);
              checkBox.setChecked(false);
              currEditText.setPaintFlags(currEditText.getPaintFlags()
                  & (~Paint.STRIKE_THRU_TEXT_FLAG));
              currEditText.setTextColor(getResources().getColor(
                  R.color.edit_font_color));
              data.mType = 1;
              data.isChecked = false;
              currEditText.setHtml(0, strAfterPosTillNL);
              currEditText.scaleImage(true);

              setTagTodoData(data, currEditText, checkBox);
              mTodoItemID++;
              final ToDoData newTagData = new ToDoData(mTodoItemID, "", false, 0);
              newTagData.mContent = strAfterFirstNewLine;
              nextRow = addRow(0, newTagData, lastIndex + 1);
              mTodoIDs.add(lastIndex + 1, newTagData);

              if (nextRow != null) {
                nextRow.getEditText().scaleImage(false);
                updateHint(nextRow.getEditText());
              }

            } else if ((!TextUtils.isEmpty(htmlContBeforePos)) && (TextUtils.isEmpty(strAfterPosTillNL)) && (!TextUtils.isEmpty(strAfterFirstNewLine))) {

              data.mContent = htmlContBeforePos;
              currEditText.setHtml(0, htmlContBeforePos);
              setTagTodoData(data, currEditText, checkBox);
              mTodoItemID++;
              final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
              newtagdata1.mContent = strAfterPosTillNL;
              CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
              mTodoIDs.add(lastIndex + 1, newtagdata1);
              currEditText = CurrentRow.getEditText();
              currEditText.scaleImage(true);

              updateHint(currEditText);
              final ToDoData newtagdata2 = new ToDoData(mTodoItemID, "", false, 0);
              newtagdata2.mContent = strAfterFirstNewLine;
              addRow(0, newtagdata2, lastIndex + 2).getEditText().scaleImage(false);
              mTodoIDs.add(lastIndex + 2, newtagdata2);

            } else if ((!TextUtils.isEmpty(htmlContBeforePos)) && (TextUtils.isEmpty(strAfterFirstNewLine))) {
              data.mContent = htmlContBeforePos;
              currEditText.setHtml(0, "");
              currEditText.setHtml(0, htmlContBeforePos);

              setTagTodoData(data, currEditText, checkBox);
              mTodoItemID++;
              final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
              newtagdata1.mContent = strAfterPosTillNL;
              CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
              mTodoIDs.add(lastIndex + 1, newtagdata1);
              currEditText = CurrentRow.getEditText();
              currEditText.scaleImage(true);
              updateHint(currEditText);
            } else if ((!TextUtils.isEmpty(htmlContBeforePos))
                && (!TextUtils.isEmpty(strAfterPosTillNL))
                && (!TextUtils.isEmpty(strAfterFirstNewLine))) {

              data.mContent = htmlContBeforePos;
              currEditText.setHtml(0, htmlContBeforePos);
              setTagTodoData(data, currEditText, checkBox);
              mTodoItemID++;
              final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
              newtagdata1.mContent = strAfterPosTillNL;
              CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
              currEditText = CurrentRow.getEditText();
              updateHint(currEditText);
              mTodoIDs.add(lastIndex + 1, newtagdata1);
              mTodoItemID++;

              currEditText.scaleImage(true);
              final ToDoData newTagData = new ToDoData(mTodoItemID, "", false,
                  0);
              newTagData.mContent = strAfterFirstNewLine;
              addRow(0, newTagData, lastIndex + 2);
              mTodoIDs.add(lastIndex + 2, newTagData);
            } else if ((TextUtils.isEmpty(htmlContBeforePos))
                && (TextUtils.isEmpty(strAfterPosTillNL))
                && (TextUtils.isEmpty(strAfterFirstNewLine))) {

              // Every part is empty, so the content including the newline decides. If there is
              // any, it stays here and a new to-do row follows. Otherwise this row turns into a
              // to-do in place.
              final String strTemp1 = (String)CurrentRow.getEditText().getHtmlBeforePoswithNL();
              if(!strTemp1.isEmpty()){
                data.mContent = htmlContBeforePos;
                currEditText.setHtml(0, htmlContBeforePos);
                setTagTodoData(data, currEditText, checkBox);
                mTodoItemID++;
                final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
                newtagdata1.mContent = strAfterPosTillNL;
                CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
                mTodoIDs.add(lastIndex + 1, newtagdata1);

                currEditText = CurrentRow.getEditText();

                currEditText.setHtml(mTodoItemID, newtagdata1.mContent);
                currEditText.scaleImage(true);
                currEditText.setSelection(0);

                updateHint(currEditText);

              }else {
                checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                final AnimationDrawable todoAnim1 = (AnimationDrawable) checkBox
                    .getBackground();
                checkBox.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.VISIBLE);
                currEditText.scaleImage(true);
                todoAnim1.start();
                data.mContent = strTemp1;

                data.mType = 1;

                currEditText.setHtml(mTodoItemID, data.mContent);
                setTagTodoData(data, currEditText, checkBox);
              }

            }

            break;
        }
        updateInsertTodoButton();
        CurrentRow.requestFocus();
        // From here on the current editor is the row that holds the caret's line, which may be a
        // newly added row.
        mCurrentEditText = currEditText;
        mCurrentEditText.requestFocus();
        // The kept offset can exceed the new row's length. The exception is logged and the caret
        // stays where it is.
        try {
          mCurrentEditText.setSelection(selection);
        } catch (IndexOutOfBoundsException e) {
          Logger.e("MemoContentFragment", "handleTodoButton", e);
        }
        showSoftInput(mCurrentEditText);
        // Rows added above need the drag listener and the editor font size as well.
        initializeDragListener();
        setEditorFontSize();

      }
    }

  }

  private TodoListItem addRow(int mType, final ToDoData mTodoData,
      int lastIndex) {
    final TodoListItem item = new TodoListItem(getActivity(), mType);
    final CheckBox checkBox = item.getCheckbox();

    final RichEditor richEditText = item.getEditText();
    Drawable temp_background = checkBox.getBackground();

    checkBox.setTag(mTodoData);
    checkBox.setBackgroundResource(R.drawable.checkbox_anim);
    final AnimationDrawable todoAnim = (AnimationDrawable) checkBox
        .getBackground();
    todoAnim.start();

    final int checkbox_animation_duration = 200;
    final Drawable tempBackground = temp_background;

    // Restores the checkbox background once the 200 ms animation has run.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        checkBox.setBackground(tempBackground);
      }
    }, checkbox_animation_duration);
    richEditText.setTag(mTodoData);
    richEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {


      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter adds a new to-do row, or ends the list on an empty row
        if ((MemoContentFragment.this.getContentLength(true) < RichEditor.mMaxCharSize)
            && (mIsCheckedInserted) && (event != null)
            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          // Trimming makes a whitespace-only row count as empty.
          if ((TextUtils.isEmpty(richEditText.getText().toString().trim()))) {
            handleDoubleEnter();
          } else {
            addNewRow(1);
          }
          return true;
        }
        return false;
      }
    });

    richEditText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (!MemoContentFragment.this.isEditorEmpty()) {
            // DEL, or BACK reported for a virtual keyboard, runs the row backspace logic. The key
            // is consumed only when the editor ends up empty, so otherwise the editor still
            // deletes normally.
            if (keyCode == KeyEvent.KEYCODE_DEL || ((Utils.isVirtualKeyboard(event)) && (keyCode == KeyEvent.KEYCODE_BACK))) {
              handleBackspace(v);
              // The flag is static and so shared by all instances. It is cleared after a backspace
              // and set on forward delete.
              MemoContentFragment.isForwardDel = false;

              if (MemoContentFragment.this.isEditorEmpty()) {
                return true;
              }
            }
          }


          if(keyCode == KeyEvent.KEYCODE_FORWARD_DEL){
            MemoContentFragment.isForwardDel =(keyCode ==  KeyEvent.KEYCODE_FORWARD_DEL);
          }
        }
        return false;
      }
    });

    richEditText.setMemoContentListner(this);
    richEditText.setCurrentMemoId(this.mFragmentAction.getSession());
    checkBox.setOnClickListener(addCheckBoxClickListener);
    richEditText.setOnTouchListener(editTextTouchListener);
    richEditText.setOnFocusChangeListener(editTextFocusListener);
    richEditText.setSpanOnClickListener(this);
    richEditText.setEditMode(mIsEditMode);
    // Content is set after the listeners are attached, and the row is added to the layout last.
    richEditText.setHtml(0, mTodoData.mContent);
    mTodoListLayout.addView(item, lastIndex);
    return item;
  }

}
