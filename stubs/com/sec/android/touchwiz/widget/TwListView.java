/*
 * Drag selection runs as a small state machine across the touch methods: a stylus-button
 * ACTION_DOWN, with drag blocking on and a multi-select listener set, is intercepted so the list
 * itself gets the gesture, and onTouchEvent then sets mDragSelecting, resets mLastDragPosition and
 * calls OnTwMultiSelectStart before reporting the first row. Later moves go to dragOver, which
 * reports a row only when pointToPosition finds one different from the last, always with selected
 * true and the two other flags false. ACTION_UP or ACTION_CANCEL clears the flag, which
 * performItemClick reads to drop clicks, and calls OnTwMultiSelectStop.
 */
package com.sec.android.touchwiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Stand-in for the list view of Samsung's TouchWiz widgets: a stock ListView, with the TouchWiz
 * listener types adapted onto ListView's own, rows laid out with TwAbsListView.LayoutParams, and
 * the TouchWiz extras done in stock terms:
 * <ul>
 * <li>pen drag selection (setEnableDragBlock): a drag with the pen's button held reports the rows
 * it passes to the OnTwMultiSelectedListener instead of scrolling;</li>
 * <li>setEnableOnclickInMultiSelectMode(false): item clicks are not passed on while such a drag
 * runs.</li>
 * </ul>
 */
public class TwListView extends ListView implements TwAbsListView {

    private boolean mClickInMultiSelect = true;
    private boolean mDragBlockEnabled;
    private TwAdapterView.OnTwMultiSelectedListener mMultiSelectedListener;
    private boolean mDragSelecting;
    private int mLastDragPosition = INVALID_POSITION;

    public TwListView(Context context) {
        super(context);
    }

    public TwListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnItemClickListener(final TwAdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(TwListView.this, view, position, id);
            }
        });
    }

    public void setOnItemLongClickListener(final TwAdapterView.OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return listener.onItemLongClick(TwListView.this, view, position, id);
            }
        });
    }

    public void setOnScrollListener(final TwAbsListView.OnScrollListener listener) {
        super.setOnScrollListener(listener == null ? null : new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(TwListView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                listener.onScroll(TwListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    public void setRecyclerListener(final TwAbsListView.RecyclerListener listener) {
        super.setRecyclerListener(listener == null ? null : new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                listener.onMovedToScrapHeap(view);
            }
        });
    }

    /** Nothing in the app scrolls the list smoothly, so there is nothing to switch. */
    public void twSetSmoothScrollEnable(boolean enable) {
    }

    public void setEnableOnclickInMultiSelectMode(boolean enable) {
        mClickInMultiSelect = enable;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mDragSelecting && !mClickInMultiSelect) {
            return false;
        }
        return super.performItemClick(view, position, id);
    }

    public void setEnableDragBlock(boolean enable) {
        mDragBlockEnabled = enable;
    }

    public void setTwMultiSelectedListener(TwAdapterView.OnTwMultiSelectedListener listener) {
        mMultiSelectedListener = listener;
    }

    private boolean startsDragSelection(MotionEvent ev) {
        return mDragBlockEnabled && mMultiSelectedListener != null
                && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && (ev.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return startsDragSelection(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragSelecting && !startsDragSelection(ev)) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragSelecting = true;
                mLastDragPosition = INVALID_POSITION;
                mMultiSelectedListener.OnTwMultiSelectStart(x, y);
                dragOver(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                dragOver(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragSelecting = false;
                if (mMultiSelectedListener != null) {
                    mMultiSelectedListener.OnTwMultiSelectStop(x, y);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Reports the row under the pen when the pen has moved onto it from another. */
    private void dragOver(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position == mLastDragPosition || mMultiSelectedListener == null) {
            return;
        }
        mLastDragPosition = position;
        mMultiSelectedListener.onTwMultiSelected(this, getChildAt(position - getFirstVisiblePosition()),
                position, getItemIdAtPosition(position), true, false, false);
    }

    @Override
    public AbsListView.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TwAbsListView.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new TwAbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new TwAbsListView.LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof TwAbsListView.LayoutParams;
    }
}
