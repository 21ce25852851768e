/*
 * Holds a link's URL and its start and end offsets.
 */
package com.samsung.android.app.memo.view.editor;

class MemoLinkSpec{
    String url;
    int start;
    int end;
}
