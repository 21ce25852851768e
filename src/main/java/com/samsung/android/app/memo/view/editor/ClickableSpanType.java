package com.samsung.android.app.memo.view.editor;

/**
 * Spans in editor text that react to taps; the editor locates images through them.
 */
public interface ClickableSpanType {
    void onClick(ClickableSpanType s);

     interface OnClickListener {
        /**
         * Called when a span has been clicked.
         */
        void onClick(ClickableSpanType s);
    }
}
