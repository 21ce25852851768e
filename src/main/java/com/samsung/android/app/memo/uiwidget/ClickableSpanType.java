package com.samsung.android.app.memo.uiwidget;

/**
 * Span type in editor text that reacts to clicks; AddNewLineFilter finds them per line with
 * getSpans.
 */
public interface ClickableSpanType {
    interface OnClickListener {
        /**
         * Called when the given span has been clicked.
         *
         * @param item the clicked span
         */
        void onClick(ClickableSpanType item);
    }

    /**
     * Receives the span itself.
     */
    void onClick(ClickableSpanType widget);
}
