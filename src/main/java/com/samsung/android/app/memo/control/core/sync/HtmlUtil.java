package com.samsung.android.app.memo.control.core.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;

import com.samsung.android.app.memo.model.sync.SyncParseUtils;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public final class HtmlUtil {

    public static final String HTML_DOC = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">";
    private static final String TAG = "HtmlUtil";
    /**
     * Entries come in opening/closing pairs: even indexes are openings and odd indexes are
     * closings, so the order must stay paired for the num % 2 lookup into replacementTagArray.
     */
    private static final String[] unsupportedTagArray = {
            "<strong ", "/strong>",
            "<small", "/small>",
            "<big", "/big>",
            "<span", "/span>",
            "<b>", "/b>",
            "<i ", "/i>",
            "<u", "/u>",
            "<em", "/em>",
            "<cite", "/cite>",
            "<dfn", "/dfn>",
            "<font", "/font>",
            "<h1", "/h1>",
            "<h2", "/h2>",
            "<h3", "/h3>",
            "<h4", "/h4>",
            "<h5", "/h5>",
            "<h6", "/h6>",
    };
    /**
     * Index 0 replaces every opening entry and index 1 every closing entry of unsupportedTagArray.
     */
    private static final String[] replacementTagArray = {
            "<text ", "/text>"
    };

    /**
     * <p>Returns the plain text version of a piece of HTML text,
     * with object replacement characters turned into spaces.</p>
     *
     * @param htmlText HTML text to extract the text from.
     * @return The extracted plain text.
     * @hide
     */
    public static final CharSequence stripHtml(CharSequence htmlText) {
        // Images parse to U+FFFC placeholders; each one becomes a space so the surrounding words
        // stay apart.
        return Html.fromHtml(htmlText.toString()).toString().replace(
                '\ufffc', ' ');
    }

    /**
     * <p>Returns the plain text version of a piece of HTML text,
     * collapsing object replacement characters and repeated line breaks
     * into single line breaks.</p>
     *
     * @param htmlText HTML text to extract the text from.
     * @return The extracted plain text.
     * @hide
     */
    public static final CharSequence stripHtmlToSingleLine(CharSequence htmlText) {
        String returnString = Html.fromHtml(htmlText.toString()).toString()
                .replaceAll("\n*\ufffc\n*", "\n")
                .replaceAll("\n+", "\n").replace(
                        '\u00a0', ' ')
                .replace("\t", "");
        return returnString;
    }

    /**
     * <p>Same as {@link #stripHtmlToSingleLine(CharSequence)}, additionally
     * removing the checkbox characters.</p>
     *
     * @param htmlText HTML text to extract the text from.
     * @return The extracted plain text.
     * @hide
     */
    public static final CharSequence stripHtmlToSingleLineForStripContent(CharSequence htmlText) {
        String returnString = Html.fromHtml(htmlText.toString()).toString()
                .replaceAll("\n*\ufffc\n*", "\n")
                .replaceAll("\n+", "\n").replace(
                        '\u00a0', ' ')
                .replace("\t", "")
                .replace("\u2b1b", "")
                .replace("\u2b1c", "");
        return returnString;
    }

    /**
     * Holder for the shared HTML schema.
     */
    private static class HtmlParser {
        /**
         * Nested holder, so the schema is built once, on the first fromHtml call, and shared by
         * every parser after that.
         */
        private static final HTMLSchema schema = new HTMLSchema();
    }

    /**
     * Retrieves images for HTML &lt;img&gt; tags.
     */
    public static interface ImageGetter {
        /**
         * Returns the Drawable for the given image source.
         */
        public Drawable getDrawable(String source);
    }

    /**
     * Is used when the caller wishes to handle a specific tag.
     */
    public static interface TagHandler {
        /**
         * Notifies the handler that the specified tag has been encountered.
         *
         * @param opening    {@code true} if the tag is an open tag, {@code false}
         *                   if it is a closing tag.
         * @param tag        the name of the tag encountered
         * @param output     the editable output where text should be written to
         * @param xmlReader  if more information is needed about the tag.
         * @param attributes the attributes associated with the tag
         */
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader, String attributes);
    }

    private HtmlUtil() {
        Logger.d(TAG, "HtmlUtil");
    }

    /**
     * <p>Parses the given HTML code and returns a {@link android.text.Spanned}
     * object.</p>
     * <p/>
     * <p>This is a convenience method that is equivalent to
     * {@link #fromHtml(String,ImageGetter,TagHandler,Context, ClickableSpanType.OnClickListener, long)} with a {@code null}
     * image getter and tag handler.</p>
     *
     * @param source The HTML code to parse
     * @return A new {@code Spanned} object containing styled text
     */
    public static Spanned fromHtml(String source, Context mContext, ClickableSpanType.OnClickListener mListener, long mID) {
        return fromHtml(source, null, null, mContext, mListener, mID);
    }

    /**
     * <p>Parses the given HTML code and returns a {@link android.text.Spanned}
     * object.</p>
     *
     * @param source    The HTML code to parse
     * @param imageGetter Returns Drawables for image tags
     * @param tagHandler  Handles otherwise unknown tags
     * @return A new {@code Spanned} object containing styled text
     */
    public static Spanned fromHtml(
            String source, ImageGetter imageGetter, TagHandler tagHandler, Context mContext,
            ClickableSpanType.OnClickListener mListener, long mID) {
        Parser parser = new Parser();
        try {
            // An unknown or unsupported schema property is rethrown unchecked, so fromHtml
            // declares no SAX exceptions.
            parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", HtmlParser.schema);
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            throw new RuntimeException(e);
        }

        HtmlToSpannedConverter converter = new HtmlToSpannedConverter(source, imageGetter, parser, mContext, mListener);
        Spanned rs = converter.convert();
        HtmlToSpannedConverter.releaseObject();

        return rs;
    }

    /**
     * <p>Returns an HTML representation of the provided <code>Spanned</code>
     * text, with object replacement characters removed.</p>
     *
     * @param text Spanned to return an HTML representation of
     * @return An HTML representation of <code>text</code>
     */
    public static String toHtml(Spanned text) {
        // withinStyle writes the last space of a run as a plain space, which HTML would collapse
        // at a paragraph start. The replace keeps it: " a" becomes "<p>&nbsp;a</p>". Image
        // placeholders are removed.
        StringBuilder out = new StringBuilder();
        withinHtml(out, text);
        return out.toString().replace("\ufffc",
                "")
                .replace("<p>"
                                + " ",
                        "<p>"
                                + "&nbsp;");
    }

    /**
     * Escapes angle brackets in the given text.
     *
     * @param text text to escape
     * @return the escaped text, or an empty string for empty input
     */
    public static String filterHtml(String text) {
        // Null and empty input both yield "".
        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            return text.replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    /**
     * Same output as toHtml, but U+FFFC placeholders are kept.
     */
    public static String toHtmlForUndo(Spanned text) {
        StringBuilder out = new StringBuilder();
        withinHtml(out, text);
        return out.toString().replace("<p>"
                        + " ",
                "<p>"
                        + "&nbsp;");
    }

    /**
     * Only these three markers count as HTML; other tags return false. A null argument throws
     * NullPointerException.
     */
    public static boolean isHtml(String rb) {
        if (rb.contains("<p>")
                || rb.contains("<br>") || rb.contains("<img")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empty text produces no output. Otherwise the whole text sits in one <p>...</p>, and each
     * newline adds a paragraph break: "a\n\nb" gives "<p>a</p>\n<p></p>\n<p>b</p>".
     */
    private static void withinHtml(StringBuilder out, Spanned text) {

        if (text.toString().isEmpty()) {
            return;
        }

        int len = text.length();

        out.append("<p>");

        int next;
        for (int i = 0; i < text.length(); i = next) {
            // Ranges are split at paragraph-style boundaries, but no tag is written for those
            // styles.
            next = text.nextSpanTransition(i, len, ParagraphStyle.class);
            withinDiv(out, text, i, next);
        }

        out.append("</p>");
    }

    private static void withinDiv(StringBuilder out, Spanned text, int start, int end) {
        int next;
        for (int i = start; i < end; i = next) {
            next = text.nextSpanTransition(i, end, QuoteSpan.class);
            withinBlockquote(out, text, i, next);
        }
    }

    private static void withinBlockquote(StringBuilder out, Spanned text, int start, int end) {
        int next;
        for (int i = start; i < end; i = next) {
            // The newline run is consumed here and passed on as a count, so the paragraph text
            // itself never contains '\n'.
            next = TextUtils.indexOf(text, '\n', i, end);
            if (next < 0) {
                next = end;
            }

            int nl = 0;

            while (next < end && text.charAt(next) == '\n') {
                next++;
                nl++;
            }

            withinParagraph(out, text, i, next - nl, nl);

        }
    }

    /**
     * Static, so it is shared by all callers. It is reset to false after every span range.
     */
    private static boolean isImageSpan = false;

    private static void withinParagraph(StringBuilder out, Spanned text, int start, int end, int nl) {
        int next;
        for (int i = start; i < end; i = next) {
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
            CharacterStyle[] style = text.getSpans(i, next, CharacterStyle.class);

            for (int j = 0; j < style.length; j++) {
                // An HtmlImageSpan writes its own HTML in place of the characters it covers; those
                // characters are not written.
                if (style[j] instanceof HtmlImageSpan) {
                    out.append(((HtmlImageSpan) style[j]).toHtml());
                    isImageSpan = true;
                }
            }

            if (!isImageSpan) {
                processHtmlImage(out, text, i, next);
            }

            isImageSpan = false;
        }

        String p = "</p>\n<p>";

        // One paragraph break is written per newline consumed in withinBlockquote.
        for (int i = 0; i < nl; i++) {
            out.append(p);
        }
    }

    private static void processHtmlImage(StringBuilder out, Spanned text, int start, int end) {
        int next;
        SpannableString[] images;

        for (int i = start; i < end; i = next) {
            // Spans that are SpannableString instances are written as raw text before the escaped
            // characters of the same range.
            next = text.nextSpanTransition(i, end, SpannableString.class);

            images = text.getSpans(i, next, SpannableString.class);

            for (SpannableString image : images) {
                out.append(image.toString());
            }

            withinStyle(out, text.toString(), i, next);
        }
    }

    /**
     * Escapes <, >, &, " and ' as entities. In a run of spaces or non-breaking spaces, all but the
     * last become &nbsp;: "a   b" gives "a&nbsp;&nbsp; b", and a lone U+00A0 becomes a plain
     * space.
     */
    public static void withinStyle(
            StringBuilder out, String text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == ' '
                    || c == '\u00a0') {
                // runs of spaces keep all but the last one as &nbsp;
                while ((i + 1 < end) && (text.charAt(i + 1) == ' '
                        || text.charAt(i + 1) == '\u00a0')) {
                    out.append("&nbsp;");
                    i++;
                }

                out.append(' ');
            } else if (c == '"') {
                out.append("&quot;");
            } else if (c == '\'') {
                out.append("&apos;");
            } else {
                out.append(c);
            }
        }
    }

    public static String getPlainTextFromHTML(String htmlString, Context mContext, Object htmlImageGetter, long mID) {

        // Checkbox characters are passed through SyncParseUtils.replaceCBChars before parsing. No
        // click listener is attached.
        Spanned conText = HtmlUtil.fromHtml(SyncParseUtils.replaceCBChars(htmlString), mContext, null, mID);
        String result = "";
        if (TextUtils.isEmpty(conText)) {
            result = "";
        } else {
            String temp = conText.toString();
            // Image placeholders at the very start, with their newlines, are removed completely
            // rather than turned into newlines.
            if (temp.indexOf("\n\ufffc\n") == 0) {
                temp = temp.replaceFirst("(\\n\\uFFFC\\n)+", "");
            }

            if (temp.indexOf("\ufffc\n")
                    == 0) {
                temp = temp.replaceFirst("(\\uFFFC\\n)+", "");
            }

            result = temp.replaceAll(
                    "(\\n\\uFFFC\\n)+",
                    "\n").replaceAll(
                    "(\\uFFFC\\n)+",
                    "\n").replaceAll(
                    "(\\uFFFC)+",
                    "\n").replace(
                    '\u00a0', ' ');
        }

        return result;
    }

    public static String removeUnsupportedStyleTags(String htmlString) {

        if (htmlString == null) {
            return "";
        }

        // (?s) lets a comment span lines. The non-greedy match keeps the text between two separate
        // comments.
        htmlString = htmlString.replaceAll("(?s)<!--.*?-->", "");
        StringBuilder s = new StringBuilder(htmlString);

        // 1. strong --> text

        for (int num = 0; num < unsupportedTagArray.length; ++num) {
            String from = unsupportedTagArray[num];
            String to = replacementTagArray[num % 2];

            int found = s.indexOf(from);

            // "<b>" has no trailing space, so "<text " alone would lose the closing '>'.
            // "<b>x</b>" becomes "<text >x</text>".
            if (from.compareTo("<b>") == 0) {
                // one space
                to = "<text >";
            }

            while (found != -1) {
                int after = found + from.length();
                // A prefix entry must not match a longer tag name, such as "<u" inside "<ul".
                if (Character.isLetter(from.charAt(from.length() - 1))
                        && after < s.length() && Character.isLetter(s.charAt(after))) {
                    found = s.indexOf(from, after);
                    continue;
                }
                s.replace(found, (found + from.length()), to);

                // Scanning resumes after the inserted text, so a replacement is never rescanned.
                found += to.length();
                found = s.indexOf(from, found);
            }
        }

        // 2. span --> text
        replaceAll(s, "<span ", "<text ");

        // 3. font --> text
        replaceAll(s, "<font ", "<text ");

        // 4. tag related
        String[] html_tag = {
                "b", "i", "u", "strong"
        };
        for (String aHtml_tag : html_tag) {
            replaceAll(s, "<" + aHtml_tag + ">", "");
            replaceAll(s, "</" + aHtml_tag + ">", "");
        }

        return s.toString();
    }

    /**
     * The search resumes past the inserted text, so a replacement that contains _from, such as "a"
     * to "aa", still ends.
     */
    public static void replaceAll(StringBuilder _builder, String _from, String _to) {
        int index = _builder.indexOf(_from);

        while (index != -1) {
            _builder.replace(index, index + _from.length(), _to);
            index += _to.length();
            index = _builder.indexOf(_from, index);
        }
    }
}
