package com.samsung.android.app.memo.control.ui.category;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;

/**
 * Keeps emoji out of category names: typed or pasted emoji are dropped with a "Not supported"
 * toast. hasEmoji tells whether the last filtered input held any, and CategoryNamingDialog's
 * text watcher then puts the text back as it was before that input.
 */
public class EmojiInputFilter implements InputFilter {

    public static boolean hasEmoji = false;

    private static final int ZERO_WIDTH_JOINER = 0x200D;
    private static final int VARIATION_SELECTOR_EMOJI = 0xFE0F;
    private static final int COMBINING_KEYCAP = 0x20E3;

    private Activity mActivity;

    public EmojiInputFilter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String parsed = emojiParsing(source.subSequence(start, end).toString(), true);
        if (!hasEmoji) {
            return null; // keep the input as it is
        }
        Utils.showToast(mActivity, R.string.not_supported);
        return parsed;
    }

    /**
     * Returns text without its emoji (with their joiners, skin tones, keycaps and variation
     * selectors). With updateFlag, hasEmoji is set to whether any were found.
     */
    public static String emojiParsing(String text, boolean updateFlag) {
        boolean found = false;
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            boolean afterEmoji = false;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                i += Character.charCount(cp);
                if (isEmoji(cp) || cp == VARIATION_SELECTOR_EMOJI || cp == COMBINING_KEYCAP) {
                    found = true;
                    afterEmoji = true;
                } else if (afterEmoji && (cp == ZERO_WIDTH_JOINER || (cp >= 0xE0020 && cp <= 0xE007F))) {
                    // joins or tags the emoji before it
                } else {
                    afterEmoji = false;
                    sb.appendCodePoint(cp);
                }
            }
        }
        if (updateFlag) {
            hasEmoji = found;
        }
        return sb.toString();
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF) // pictographs, emoticons, flags, skin tones
                || (cp >= 0x2600 && cp <= 0x27BF) // miscellaneous symbols, dingbats
                || (cp >= 0x2B05 && cp <= 0x2B07) || cp == 0x2B1B || cp == 0x2B1C
                || cp == 0x2B50 || cp == 0x2B55
                || cp == 0x231A || cp == 0x231B || (cp >= 0x23E9 && cp <= 0x23FA)
                || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }
}
