package com.samsung.android.app.memo.view.editor;

import android.text.Editable;
import android.text.util.Linkify;

/**
 * Marks web addresses, e-mail addresses, phone numbers and map addresses in the editor as
 * URLSpans (mailto:, tel:, geo:, http...), with the mask bits of android.text.util.Linkify.
 * Unlike Linkify.addLinks(TextView, int) it leaves the editor's own movement method in place,
 * which is what handles taps on the links.
 */
public class CustLinkify {

    private CustLinkify() {
    }

    public static void addLinks(RichEditor editor, int mask) {
        Editable text = editor.getText();
        if (text == null || text.length() == 0) {
            return;
        }
        Linkify.addLinks(text, mask);
    }
}
