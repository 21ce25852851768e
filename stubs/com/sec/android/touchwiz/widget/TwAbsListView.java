package com.sec.android.touchwiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Stand-in for the list base of Samsung's TouchWiz widgets. Here it is the list type that the
 * scroll callbacks hand over, with the listener and layout types of the list; TwListView, a stock
 * ListView, implements it.
 */
public interface TwAbsListView extends TwAdapterView<ListAdapter> {

    /** The layout of a row; TwListView gives every row one of these. */
    class LayoutParams extends AbsListView.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height, int viewType) {
            super(width, height, viewType);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** The action-mode callback of multiple choice, as stock AbsListView has it. */
    interface MultiChoiceModeListener extends AbsListView.MultiChoiceModeListener {
    }

    interface OnScrollListener {
        void onScrollStateChanged(TwAbsListView view, int scrollState);

        void onScroll(TwAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    interface RecyclerListener {
        void onMovedToScrapHeap(View view);
    }
}
