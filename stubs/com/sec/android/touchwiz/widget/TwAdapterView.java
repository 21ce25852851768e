package com.sec.android.touchwiz.widget;

import android.view.View;
import android.widget.Adapter;

/**
 * Stand-in for the adapter view of Samsung's TouchWiz widgets. Here it is the view type that the
 * list's callbacks hand over; the list itself is TwListView, a stock ListView.
 */
public interface TwAdapterView<T extends Adapter> {

    /** The number of items, headers and footers included. */
    int getCount();

    interface OnItemClickListener {
        void onItemClick(TwAdapterView<?> parent, View view, int position, long id);
    }

    interface OnItemLongClickListener {
        boolean onItemLongClick(TwAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Told of a pen drag selection: its start and end (with the pen's position) and, in between,
     * each row the pen moves onto.
     */
    interface OnTwMultiSelectedListener {
        void onTwMultiSelected(TwAdapterView<?> parent, View view, int position, long id,
                boolean selected, boolean usePartialArea, boolean triggerForAllItems);

        void OnTwMultiSelectStart(int x, int y);

        void OnTwMultiSelectStop(int x, int y);
    }
}
