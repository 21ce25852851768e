package com.samsung.android.app.memo.control.core.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Turns memo HTML, as HtmlUtil.toHtml writes it, back into text: each paragraph becomes one line,
 * &lt;br&gt; a line break and &lt;img&gt; an image span over U+FFFC. Whitespace collapses as in
 * android.text.Html, so runs of spaces survive only as &amp;nbsp;. Other tags are dropped and
 * their text is kept.
 */
class HtmlToSpannedConverter implements ContentHandler {
    private static final String TAG = "HtmlToSpannedConverter";

    private static final String IMAGE_PLACEHOLDER = "\uFFFC";

    /**
     * Set by the constructor and read when an image span is made. releaseObject clears both, so
     * that no Activity or listener stays referenced after HtmlUtil.fromHtml has returned.
     */
    private static Context mContext = null;
    private static ClickableSpanType.OnClickListener mListener = null;

    private String mSource;
    private HtmlUtil.ImageGetter mImageGetter;
    private Parser mReader;
    private SpannableStringBuilder mSpannableStringBuilder;
    private Context mSpanContext;
    private ClickableSpanType.OnClickListener mSpanListener;
    /**
     * True while the text ends with the line break that closed a paragraph; the last such break
     * is not part of the memo text.
     */
    private boolean mEndsWithParagraph = false;

    public HtmlToSpannedConverter(String source, HtmlUtil.ImageGetter imageGetter, Parser parser,
                                  Context context, ClickableSpanType.OnClickListener listener) {
        mSource = source;
        mSpannableStringBuilder = new SpannableStringBuilder();
        mImageGetter = imageGetter;
        mReader = parser;
        mContext = context;
        mListener = listener;
    }

    public Spanned convert() {
        mSpanContext = mContext;
        mSpanListener = mListener;
        mReader.setContentHandler(this);
        try {
            mReader.parse(new InputSource(new StringReader(mSource == null ? "" : mSource)));
        } catch (IOException e) {
            // We are reading from a string. There should not be IO problems.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            // TagSoup doesn't throw parse exceptions.
            throw new RuntimeException(e);
        }

        int len = mSpannableStringBuilder.length();
        if (mEndsWithParagraph && len > 0 && mSpannableStringBuilder.charAt(len - 1) == '\n') {
            mSpannableStringBuilder.delete(len - 1, len);
        }
        return mSpannableStringBuilder;
    }

    public static void releaseObject() {
        mContext = null;
        mListener = null;
    }

    private void handleStartTag(String tag, Attributes attributes) {
        if (tag.equalsIgnoreCase("p") || tag.equalsIgnoreCase("div")) {
            // A paragraph that follows text on the same line starts a new one.
            int len = mSpannableStringBuilder.length();
            if (len > 0 && mSpannableStringBuilder.charAt(len - 1) != '\n') {
                appendText("\n");
            }
        } else if (tag.equalsIgnoreCase("br")) {
            appendText("\n");
        } else if (tag.equalsIgnoreCase("img")) {
            startImg(attributes);
        }
    }

    private void handleEndTag(String tag) {
        if (tag.equalsIgnoreCase("p") || tag.equalsIgnoreCase("div")) {
            appendText("\n");
            mEndsWithParagraph = true;
        }
    }

    private void appendText(CharSequence text) {
        mSpannableStringBuilder.append(text);
        mEndsWithParagraph = false;
    }

    /**
     * Attribute names come lower-cased from TagSoup, so HtmlImageSpan's altText is read as
     * "alttext". Without an ImageGetter the image becomes an HtmlImageSpan that loads the file
     * itself and reports taps to the listener.
     */
    private void startImg(Attributes attributes) {
        String src = attributes.getValue("", "src");
        if (TextUtils.isEmpty(src)) {
            return;
        }

        Object span = null;
        if (mImageGetter != null) {
            Drawable d = mImageGetter.getDrawable(src);
            if (d != null) {
                span = new ImageSpan(d, src);
            }
        }
        if (span == null) {
            int orientation = 0;
            String value = attributes.getValue("", "orientation");
            if (!TextUtils.isEmpty(value)) {
                try {
                    orientation = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "startImg() orientation: " + value);
                }
            }
            HtmlImageSpan imageSpan = new HtmlImageSpan(mSpanContext, Uri.parse(src), orientation,
                    attributes.getValue("", "alttext"));
            imageSpan.setOnClickListener(mSpanListener);
            span = imageSpan;
        }

        int start = mSpannableStringBuilder.length();
        appendText(IMAGE_PLACEHOLDER);
        mSpannableStringBuilder.setSpan(span, start, mSpannableStringBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        handleStartTag(localName, attributes);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        handleEndTag(localName);
    }

    /**
     * Whitespace that follows other whitespace, or starts a line, is dropped; a newline counts as
     * a space. A non-breaking space is kept as it is.
     */
    public void characters(char ch[], int start, int length) throws SAXException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = ch[i + start];
            if (c == ' ' || c == '\n') {
                char pred;
                int len = sb.length();
                if (len == 0) {
                    len = mSpannableStringBuilder.length();
                    pred = (len == 0) ? '\n' : mSpannableStringBuilder.charAt(len - 1);
                } else {
                    pred = sb.charAt(len - 1);
                }
                if (pred != ' ' && pred != '\n') {
                    sb.append(' ');
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            appendText(sb);
        }
    }

    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }
}
