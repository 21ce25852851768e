package com.samsung.android.app.memo.view.editor;

/**
 * Data class to store the span data.
 */

class LinkSpec {
    /**
     * mUrl is the link target. mStart and mEnd bound its span in the text.
     */
    String mUrl;
    int mStart;
    int mEnd;
}
