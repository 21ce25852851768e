package com.sec.android.touchwiz.animator;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;

import com.sec.android.touchwiz.widget.TwListView;

import java.util.ArrayList;

/**
 * Stand-in for the add/delete list animator of Samsung's TouchWiz widgets, which animates rows
 * into and out of a list around the app's own change of the data.
 * <p>
 * Delete: setDeletePending starts fading out the shown rows at the given positions and at once
 * asks the listener to delete (onDelete), while the ids the app collected for it are still set
 * (the app's delete dialog clears them when it closes). The app tells deleteFromAdapterCompleted
 * once the data is gone; at the adapter's next change the faded rows, which the list will reuse,
 * are shown again and the animation ends. Add: setInsert asks the listener to add (onAdd), and
 * once the list has laid out the new data, fades in the rows at the given positions. The listener
 * hears onAnimationStart and onAnimationEnd around each, with true for a delete and false for an
 * add.
 */
public class TwAddDeleteListAnimator {

    private static final long DURATION = 300;

    public interface OnAddDeleteListener {
        void onAdd();

        void onDelete();

        void onAnimationStart(boolean isDelete);

        void onAnimationEnd(boolean isDelete);
    }

    private final TwListView mListView;
    private OnAddDeleteListener mListener;
    private final ArrayList<View> mFadedRows = new ArrayList<View>();

    public TwAddDeleteListAnimator(Context context, TwListView listView) {
        mListView = listView;
    }

    public void setOnAddDeleteListener(OnAddDeleteListener listener) {
        mListener = listener;
    }

    /** The shown rows at the positions; positions off screen have none. */
    private ArrayList<View> rowsAt(ArrayList<Integer> positions) {
        ArrayList<View> rows = new ArrayList<View>();
        int first = mListView.getFirstVisiblePosition();
        for (Integer position : positions) {
            View row = mListView.getChildAt(position - first);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Fades the rows to the alpha and runs the end once, after the last row (or at once). */
    private void fade(ArrayList<View> rows, float alpha, final Runnable end) {
        if (rows.isEmpty()) {
            mListView.post(end);
            return;
        }
        for (View row : rows) {
            row.animate().alpha(alpha).setDuration(DURATION);
        }
        rows.get(rows.size() - 1).animate().withEndAction(end);
    }

    public void setDeletePending(ArrayList<Integer> positions) {
        if (mListener != null) {
            mListener.onAnimationStart(true);
        }
        ArrayList<View> rows = rowsAt(positions);
        mFadedRows.addAll(rows);
        for (View row : rows) {
            row.animate().alpha(0f).setDuration(DURATION);
        }
        if (mListener != null) {
            mListener.onDelete();
        }
    }

    public void deleteFromAdapterCompleted() {
        final ListAdapter adapter = mListView.getAdapter();
        if (adapter == null) {
            endDelete();
            return;
        }
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                adapter.unregisterDataSetObserver(this);
                endDelete();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }

    private void endDelete() {
        for (View row : mFadedRows) {
            row.animate().cancel();
            row.setAlpha(1f);
        }
        mFadedRows.clear();
        if (mListener != null) {
            mListener.onAnimationEnd(true);
        }
    }

    public void setInsert(final ArrayList<Integer> positions) {
        if (mListener != null) {
            mListener.onAnimationStart(false);
            mListener.onAdd();
        }
        mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                ArrayList<View> rows = rowsAt(positions);
                for (View row : rows) {
                    row.setAlpha(0f);
                }
                fade(rows, 1f, new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onAnimationEnd(false);
                        }
                    }
                });
                return true;
            }
        });
        mListView.invalidate();
    }
}
