/*
 * Holds a link's URL together with its start and end offsets.
 */
package com.samsung.android.app.memo.uiwidget;

class LinkSpec {
    String mUrl;

    int mStart;

    int mEnd;

}
