/*
 * Converts memo text between a checkbox-symbol form and display or plain forms during sync.
 * appendDelimiter marks a paragraph with a symbol after its opening tag and a tab before its
 * closing tag. parseDisplayContent turns symbols into CHECK tags, first calling scanForCBAnomaly
 * so each symbol starts a line, or turns tabs into closing tags when no symbol is present.
 * replaceCBChars strips tabs and rewrites symbols that follow '>' into bracket forms, while
 * isFromKMemo decides from the leading tag whether content should be parsed.
 */
package com.samsung.android.app.memo.model.sync;

import com.samsung.android.app.memo.control.core.sync.Logger;

public class SyncParseUtils {

    private static final String TAG = "SyncParseUtils";

    /**
     * Each symbol is a single char, which scanForCBAnomaly relies on when it compares against
     * charAt(0).
     */
    public static final String checked = "\u2B1B";
    public static final String unchecked = "\u2B1C";
    /**
     * The tab ends a checkbox item: appendDelimiter adds it, and parseDisplayContent and
     * replaceCBChars consume it.
     */
    public static final String delimiter = "\t";
    public static final String checkedBraces = "[v]";
    public static final String uncheckedBraces = "[ &nbsp]";

    public static final String checkedDisplay = "<CHECK state=true>";
    public static final String uncheckedDisplay = "<CHECK state=false>";
    public static final String uncheckedDisplay_end = "</CHECK>";

    public static final String htmlStartTag = "<p>";
    public static final String htmlEndTag = "</p>";

    /**
     * isFromKMemo treats content that begins with exactly this tag as already in this format.
     */
    public static final String LMemoIdentifyTag = "<p value=\"memo2\" >";
    public static final String LMemoTag = " value=\"memo2\" ";

    public SyncParseUtils() {
    }

    /**
     * Returns false for null content, or when content longer than the tag begins with
     * LMemoIdentifyTag and canForceParse is false; any other content, including strings no longer
     * than the tag, gives true. The substring is exactly as long as the tag, so contains here
     * means the prefix equals the tag.
     */
    public static boolean isFromKMemo(String content, boolean canForceParse) {
        boolean result = false;

        Logger.d(TAG, "isFromKMemo : canForceParse " + canForceParse);

        if (content != null) {
            if (content.length() > LMemoIdentifyTag.length()) {
                if (content.substring(0, LMemoIdentifyTag.length()).contains(LMemoIdentifyTag)) {
                    if (canForceParse) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = true;
                }
            } else {
                if (!content.contains(checked) && !content.contains(unchecked)) {
                    if (content.contains(delimiter)) {
                    }
                }
                result = true;
            }

            Logger.d(TAG, "isFromKMemo :" + result);
        }

        return result;
    }


    /**
     * Index 3 is just past a leading "<p>", and the tab goes before the last four characters,
     * where "</p>" sits, so "<p>abc</p>" with isChecked becomes "<p>" + checked + "abc\t</p>".
     * Null content or content shorter than 3 is returned unchanged.
     */
    public static String appendDelimiter(String mContent, boolean isChecked) {
        if (mContent != null && mContent.length() >= 3) {

            StringBuilder str = new StringBuilder(mContent);
            if (isChecked) {
                str.insert(3, checked);
                str.insert(str.length() - htmlEndTag.length(), delimiter);
            } else {
                str.insert(3, unchecked);
                str.insert(str.length() - htmlEndTag.length(), delimiter);
            }
            mContent = str.toString();
        }
        return mContent;
    }

    public static String parseDisplayContent(String content) {

        // Content must not be null. Tabs are left as they are in this branch; only content with no
        // symbol has its tabs turned into </CHECK>.
        if (content.contains(checked) || content.contains(unchecked)) {

            // if a checkbox symbol does not start a line, put a line break
            // in front of it
            content = scanForCBAnomaly(content);

            //Replace checked symbol with <CHECK state=true>
            content = content.replaceAll(checked, checkedDisplay);

            //Replace unchecked symbol with <CHECK state=false>
            content = content.replaceAll(unchecked, uncheckedDisplay);
        } else if (content.contains(delimiter)) {
            //replace each '\t' with the closing </CHECK> tag
            content = content.replaceAll(delimiter, uncheckedDisplay_end);
        }
        return content;
    }

    /**
     * Puts a newline before each symbol at index 1 or later that is not already preceded by one,
     * so "a" + checked + "b" becomes "a\n" + checked + "b"; a symbol at index 0 is kept as is.
     */
    public static String scanForCBAnomaly(String content) {

        for (int j = 0; j < content.length(); j++) {
            if (j > 0 && (content.charAt(j) == checked.charAt(0) || content.charAt(j) == unchecked.charAt(0))) {
                if (content.charAt(j - 1) != '\n') {
                    content = content.substring(0, j) + "\n" + content.substring(j);
                    // Skips past the inserted newline so the same symbol, now one index later, is
                    // not examined again; the loop bound is re-read because content grows.
                    j++;
                }
            }

        }

        return content;
    }

    /**
     * Handles a \t entered by the user: if the text contains \t, it is removed,
     * and checkbox symbols following a '>' are replaced with bracket forms.
     *
     *@param text
     * @return
     */
    public static String replaceCBChars(String text) {
        String result;

        if (text == null) {
            result = "";

        } else {
            result = text;

            if (!text.contains(SyncParseUtils.delimiter)) {
                // do nothing
            } else {
                // The checks read the original text, so edits to result never shift the indices
                // being scanned, and each replace acts on all occurrences; "<p>" + checked +
                // "x\t</p>" becomes "<p>[v]x</p>".
                try {
                    int len = result.length();

                    // The symbol checks read the preceding character, so they skip index 0.
                    for (int i = 0; i < len; i++) {

                        if (SyncParseUtils.delimiter.compareTo(Character.toString(text.charAt(i))) == 0) {
                            result = result.replace(SyncParseUtils.delimiter, "");
                        } else if (i > 0 && SyncParseUtils.checked.compareTo(Character.toString(text.charAt(i))) == 0 && text.charAt(i - 1) == '>') {
                            result = result.replace(">" + SyncParseUtils.checked, ">" + SyncParseUtils.checkedBraces);

                        } else if (i > 0 && SyncParseUtils.unchecked.compareTo(Character.toString(text.charAt(i))) == 0 && text.charAt(i - 1) == '>') {
                            result = result.replace(">" + SyncParseUtils.unchecked, ">" + SyncParseUtils.uncheckedBraces);
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
        // Null input gives an empty string, and text without a tab comes back unchanged with its
        // symbols intact.
        return result;
    }
}
