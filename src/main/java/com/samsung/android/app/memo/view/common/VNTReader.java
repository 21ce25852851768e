/*
 * Reads a vNote (.vnt) delivered through an Intent and turns it into memo text. The constructor
 * resolves a file or content URI, then readVntFile picks a path. When the intent type is
 * text/x-vnote and VNoteManager counts more than one item, every item is decoded into memoItems.
 * Otherwise one note's lines are gathered into mStrBulider, filtered by checkPrefix and checked
 * for corruption through the static VNote.vntTag counter. Both paths end in setVntContent, which
 * separates timestamp from body, reads the charset and quoted-printable flag from the body's
 * parameters, and leaves decoded text in mContent for getVntText.
 */
package com.samsung.android.app.memo.view.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.sync.vnote.VNoteManager;
import com.samsung.android.app.memo.control.core.sync.vnote.pim.VNote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class VNTReader {
    private static String TAG = VNTReader.class.getSimpleName();
    /**
     * Must be an Activity whenever readVntFile takes the single-note path, because it is cast to
     * check isFinishing; it also supplies the content resolver and the toasts.
     */
    private Context mContext;
    /**
     * Raw text of a single note: the file path replaces it with VNoteManager's result, the content
     * path appends the joined lines to it, and setVntContent then parses it.
     */
    StringBuilder mStrBulider = new StringBuilder();
    boolean DEBUG = false;
    /**
     * Charset named by the last body parsed, UTF-8 when the body names none.
     */
    private String mCharSet;
    /**
     * Decoded text of the most recent body; in the multi-note path it ends up holding the last
     * item.
     */
    private String mContent = "";
    private Intent mIntent = null;
    /**
     * True when more than one item was counted and the items were decoded into memoItems.
     */
    public boolean mIsMultiVnt = false;
    /**
     * Set once a read is judged corrupt and never cleared in this class; it stops readVntFile from
     * parsing the single-note text.
     */
    public boolean mIsVntCorrupt = false;
    private ArrayList<String> memoItems;
    /**
     * MIME type the intent must carry for items to be counted; any other type keeps the
     * single-note path.
     */
    public String TEXT_VNOTE = "text/x-vnote";
    /**
     * Raw item lines from VNoteManager.decodeVNote, later grouped by setTokeningBody.
     */
    private ArrayList<String> mMultilBodies;

    /**
     * With a null intent nothing is read and getVntText returns the empty string.
     */
    public VNTReader(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        if (mIntent != null) {
            getVNTFileData(intent);
        }
    }

    /**
     * Takes the URI from the intent data, else from EXTRA_STREAM. A file URI is read only when its
     * path ends in .vnt, .VNT or .Vnt, so other spellings such as .vNt are ignored. A content URI
     * is first copied into the temporary folder under its display name.
     */
    private void getVNTFileData(Intent intent) {
        Uri fileuri = intent.getData();
        if (fileuri == null) {
            fileuri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (fileuri != null && fileuri.getScheme() != null) {
            String sFilepath = null;
            if (fileuri.getScheme().equals("file")) {
                sFilepath = fileuri.getPath();
                if (sFilepath.endsWith(".vnt") || sFilepath.endsWith(".VNT") || sFilepath.endsWith(".Vnt")) {

                    readVntFile();
                }
            } else if (fileuri.getScheme().equals("content")) {
                String fileName = Utils.getContentName(mContext.getContentResolver(), fileuri);
                if (fileName != null) {
                    // Keeps only the last path segment so the copy stays inside the temporary
                    // folder; a name that reduces to empty, . or .. returns without reading.
                    fileName = new File(fileName).getName();
                    if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                        return;
                    }
                }
                sFilepath = Utils.SNB_TMP_FOLDER_PATH + fileName;

                Utils.writeFileFromURI(mContext, fileuri, sFilepath);

                // readVntFile works from mIntent, so it runs while the copy exists and the copy is
                // deleted right after.
                readVntFile();

                Utils.deleteFileItem(new File(sFilepath));
            }
        }
    }

    /**
     * Chooses multi or single parsing by the item count. The single path skips setVntContent when
     * the activity is finishing or the note was judged corrupt, leaving mContent as it was.
     */
    public void readVntFile() {
        if (getMemoItemCount() > 1) {

            mIsMultiVnt = true;
            memoItems = getVntData(mIntent);
        } else {
            mIsMultiVnt = false;
            getMemo(mIntent);
            if (!((Activity) mContext).isFinishing()) {
                if (!mIsVntCorrupt)
                    setVntContent(mStrBulider);

            }
        }
    }

    public String getVntText() {
        return mContent;
    }


    /**
     * Returns 0 unless the intent type is exactly text/x-vnote, so counts of 0 and 1 both lead to
     * the single-note path.
     */
    private int getMemoItemCount() {
        VNoteManager vm = new VNoteManager();
        int itemCount = 0;
        mIntent.getExtras();
        if (mIntent.getType() != null && mIntent.getType().equals(TEXT_VNOTE)) {
            itemCount = vm.getItemCount(mContext, mIntent);
        }

        return itemCount;
    }

    /**
     * Prefers EXTRA_STREAM over the data URI, the reverse of getVNTFileData. Each grouped item
     * goes through setVntContent and its decoded text is collected in order. On IOException the
     * field is returned as it stood, null if it was never assigned.
     */
    private ArrayList<String> getVntData(Intent iIntent) {
        VNoteManager vm = new VNoteManager();
        Uri fileUri = null;
        if (iIntent.hasExtra(Intent.EXTRA_STREAM)) {
            Bundle b = iIntent.getExtras();
            fileUri = (Uri) b.get(Intent.EXTRA_STREAM);
        } else if (iIntent.getData() != null) {
            fileUri = iIntent.getData();
        }

        if (fileUri != null) {
            try {
                mMultilBodies = vm.decodeVNote(fileUri);
                ArrayList<String> itemList = setTokeningBody(mMultilBodies);
                memoItems = new ArrayList<String>();
                for (String vntBody : itemList) {
                    // setVntContent overwrites mContent and mCharSet, so the value is copied into
                    // the list before the next item is parsed.
                    setVntContent(new StringBuilder(vntBody));
                    memoItems.add(mContent);
                }

            } catch (IOException e) {
                Logger.e(TAG, " getVntData ", e);
            }

        }

        return memoItems;
    }


    /**
     * Content URIs go to readContent. File URIs are read by VNoteManager and validated by the
     * shared VNote.vntTag counter, which must equal 5 afterwards. A missing or other scheme reads
     * nothing and leaves mStrBulider empty.
     */
    private void getMemo(Intent iIntent) {
        VNoteManager vm = new VNoteManager();
        if (iIntent.getScheme() != null) {
            if (iIntent.getScheme().equals("content")) {
                readContent(iIntent);
            } else if (iIntent.getScheme().equals("file")) {

                mStrBulider = vm.readFile(mContext, iIntent);
                int afterOffset = 0;
                if (mStrBulider != null) {
                    // Inserts a '=' after every '==\n'; the search resumes at the inserted
                    // character, so no match is found twice and the loop ends. Example: 'A==\nB'
                    // becomes 'A==\n=B'.
                    while (true) {
                        afterOffset = mStrBulider.indexOf("==\n", afterOffset);
                        if (-1 == afterOffset) {
                            break;
                        }
                        afterOffset = afterOffset + 3;
                        mStrBulider.insert(afterOffset, "=");
                    }
                }

                // A null result means the file could not be read; both branches show the same
                // toast and mark the note corrupt.
                if (mStrBulider == null) {
                    Uri fileUri = iIntent.getData();
                    String filePath = fileUri.getPath();
                    File file = new File(filePath);
                    if (file.exists() == false) {
                        Toast.makeText(mContext, mContext.getString(R.string.VNT_Corrupt), Toast.LENGTH_SHORT).show();
                        mIsVntCorrupt = true;
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.VNT_Corrupt), Toast.LENGTH_SHORT).show();
                        VNote.vntTag = 0;
                        mIsVntCorrupt = true;
                    }
                    return;
                }

                // The counter is static, so it is reset to 0 in both outcomes to keep it from
                // carrying into the next read.
                if (VNote.vntTag != 5) {
                    Toast.makeText(mContext, mContext.getString(R.string.VNT_Corrupt), Toast.LENGTH_SHORT).show();
                    VNote.vntTag = 0;
                    mIsVntCorrupt = true;
                } else {
                    VNote.vntTag = 0;
                }
            }
        }
    }

    /**
     * Without an 'ics' string extra, reads the data URI line by line and keeps only the lines
     * checkPrefix returns. For content URIs the kept lines are joined onto mStrBulider and the
     * note is marked corrupt unless VNote.vntTag reached 5; unlike getMemo, the counter is not
     * reset on success.
     */
    public void readContent(Intent iIntent) {
        String tmps = iIntent.getStringExtra("ics");
        InputStream is = null;
        ArrayList<String> arrString = new ArrayList<String>();
        if (tmps == null) {
            Uri uri = iIntent.getData();
            if (uri != null) {
                try {
                    ContentResolver cr = mContext.getContentResolver();
                    is = cr.openInputStream(uri);
                    InputStreamReader ir = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(ir);
                    String tmp;
                    // Reset before reading so the count reflects only this stream.
                    VNote.vntTag = 0;
                    while ((tmp = br.readLine()) != null) {
                        // checkPrefix runs again in the add, so a DCREATED line, which it keeps,
                        // raises the shared counter twice, while lines it drops are counted once.
                        if (checkPrefix(tmp) != null) {
                            arrString.add(checkPrefix(tmp));
                            if (iIntent.getScheme() != null) {
                                if (!iIntent.getScheme().equals("content")) {
                                    mMultilBodies.add(checkPrefix(tmp));
                                }
                            }
                        }
                    }
                    if (br != null)
                        br.close();
                    if (ir != null)
                        ir.close();
                } catch (FileNotFoundException fnfe) {
                    Logger.e(TAG, " readContent ", fnfe);
                } catch (IOException ioe) {
                    Logger.e(TAG, " readContent ", ioe);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            Logger.e(TAG, " readContent ", ioe);
                        }
                    }
                }
            }
        }
        if (iIntent.getScheme() != null) {
            if (iIntent.getScheme().equals("content")) {

                // Appends rather than replaces, so text already in mStrBulider stays in front.
                // Example: lines 'a' and 'b' add 'a\nb' with no trailing newline.
                int arrStringSize = arrString.size();
                for (int i = 0; i < arrStringSize; i++) {
                    mStrBulider.append(arrString.get(i));
                    if (i < arrString.size() - 1) {
                        mStrBulider.append('\n');
                    }
                }

                if (mStrBulider == null) {
                    Uri fileUri = iIntent.getData();
                    String filePath = fileUri.getPath();

                    File file = new File(filePath);
                    if (file.exists() == false) {
                        Toast.makeText(mContext, mContext.getString(R.string.VNT_Corrupt), Toast.LENGTH_SHORT).show();
                        mIsVntCorrupt = true;
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.VNT_Corrupt), Toast.LENGTH_SHORT).show();
                        VNote.vntTag = 0;
                        mIsVntCorrupt = true;
                    }
                    return;
                }

                if (VNote.vntTag != 5) {
                    Toast.makeText(mContext, mContext.getString(R.string.VNT_Corrupt), Toast.LENGTH_SHORT).show();
                    VNote.vntTag = 0;
                    mIsVntCorrupt = true;
                }
            }
        }
    }

    /**
     * Filters one vNote line: structural and metadata lines return null so callers drop them,
     * lines starting with BODY are rewritten by VNote.vNoteBodyParsing, and DCREATED lines and
     * unrecognised lines pass through unchanged. BEGIN:VNOTE, VERSION:1.1, DCREATED: and END:VNOTE
     * each add one to the static VNote.vntTag per call.
     */
    public String checkPrefix(String prefix) {

        if (prefix.startsWith("BEGIN:VNOTE")) {
            VNote.vntTag++;
            prefix = null;
        } else if (prefix.startsWith("VERSION:1.1")) {
            VNote.vntTag++;
            prefix = null;
        } else if (prefix.startsWith("BODY")) {
            prefix = VNote.vNoteBodyParsing(prefix);
        } else if (prefix.startsWith("DCREATED:")) {
            VNote.vntTag++;
        } else if (prefix.startsWith("X-IRMC-LUID")) {
            prefix = null;
        } else if (prefix.startsWith("SUMMARY")) {
            prefix = null;
        } else if (prefix.startsWith("CATEGORIES")) {
            prefix = null;
        } else if (prefix.startsWith("CLASS")) {
            prefix = null;
        } else if (prefix.startsWith("LAST-MODIFIED:")) {
            prefix = null;
        } else if (prefix.startsWith("END:VNOTE")) {
            VNote.vntTag++;
            prefix = null;
        } else if (prefix.startsWith("X-SH-CATEGORIES:")) {
            prefix = null;
        } else if (prefix.startsWith("X-DCM-DATALINKID")) {
            prefix = null;
        }
        return prefix;
    }

    /**
     * Splits a raw item into time and body. When DCREATED: starts the text, the next 15 characters
     * are the time and the rest is the body, so fewer than 15 characters throws
     * StringIndexOutOfBoundsException. When it appears later, as in items built by
     * setTokeningBody, the body is everything before it and the time everything after.
     */
    public void setVntContent(StringBuilder vntContent) {
        TimeZone timezone = TimeZone.getDefault();
        Calendar local = new GregorianCalendar(timezone);
        String timeString = null;
        String bodyString = null;
        int index = vntContent.indexOf("DCREATED:");
        if (index >= 0) {
            if (0 == index) {
                // YYYYMMDDThhmmss
                timeString = vntContent.substring(("DCREATED:").length(), ("DCREATED:").length() + 15);
                bodyString = vntContent.substring(("DCREATED:".length()) + timeString.length());
            } else {
                timeString = vntContent.substring(index + ("DCREATED:").length());
                bodyString = vntContent.substring(0, index);
            }
            // A malformed time is only logged; the body is still decoded.
            try {
                parseDateTime(timeString, local);
            } catch (Exception e) {
                Logger.e(TAG, " setVntContent ", e);
            }
        } else {
            bodyString = vntContent.substring(0);
        }
        mCharSet = getCharSet(bodyString);
        String encoding = null;
        // The first ':' separates parameters from the value, and the parameters only set the
        // encoding flag. Example: 'CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=41' gives charset
        // UTF-8, encoding QUOTED-PRINTABLE and value '=41', which decodes to 'A'. With no ':' the
        // whole string is the value.
        index = bodyString.indexOf(':');
        if (index >= 0) {
            encoding = bodyString.substring(0, index).contains("QUOTED-PRINTABLE") ? "QUOTED-PRINTABLE" : null;
            bodyString = bodyString.substring(index + 1);
        }

        // The value is decoded as quoted-printable only when the parameters name it; otherwise
        // it is taken as plain text.
        mContent = handleOneValue(bodyString, mCharSet, encoding);
        // CRLF becomes LF; a lone CR is left as it is.
        if (null != mContent) {
            mContent = mContent.replace("\r\n", "\n");
        }
    }

    /**
     * Returns UTF-8 unless the text starts with CHARSET=. The name then ends at the first ';', or
     * at the first ':' when no ';' follows the prefix or a ':' comes sooner. Example:
     * 'CHARSET=UTF-8:Hi' has no ';', so it yields UTF-8. With neither character present, substring
     * gets -1 and throws StringIndexOutOfBoundsException.
     */
    public String getCharSet(String encodingBodyString) {
        String charSet = "UTF-8";

        if (encodingBodyString.startsWith("CHARSET=")) {
            int colonOne = encodingBodyString.indexOf(';');
            int colonTwo = encodingBodyString.indexOf(':');

            if (colonOne < ("CHARSET=").length() || (colonTwo >= 0 && colonTwo < colonOne)) {
                colonOne = colonTwo;
            }
            charSet = encodingBodyString.substring(("CHARSET=").length(), colonOne);
        }
        return charSet;
    }

    /**
     * Quoted-printable input is cleaned, unfolded, decoded to bytes and read in charset, falling
     * back to the platform default if unsupported; a decoding error returns an empty string. Other
     * input is round-tripped through charset by encodeString.
     */
    private String handleOneValue(String encodingBodyString, String charset,
                          String encoding) {

        byte[] bytes;
        String rawValue = encodingBodyString;
        if (encoding != null && "QUOTED-PRINTABLE".equals(encoding)) {
            StringBuilder tempBuilder = new StringBuilder();
            int length = rawValue.length();
            char tempChar = 0;
            // Drops a '=' followed by another '=' and turns '=' plus a space or tab into that
            // whitespace alone. tempChar keeps the last look-ahead, so a final '=' is dropped only
            // when the character before it was '='. Example: 'a==b' becomes 'a=b' and 'a= b'
            // becomes 'a b'.
            for (int i = 0; i < length; i++) {
                char ch = rawValue.charAt(i);
                if (ch == '=' && i < length - 1) {
                    tempChar = rawValue.charAt(i + 1);
                    if (tempChar == ' ' || tempChar == '\t') {
                        tempBuilder.append(tempChar);
                        i++;
                        continue;
                    }
                }
                if (tempChar != '=') {
                    tempBuilder.append(ch);
                }
            }
            String quotedPrintable = tempBuilder.toString();
            // Lines are joined with no separator after a trailing '=' is removed from each.
            // Example: 'ab=' and 'cd' give 'abcd'.
            String[] tmpLines = addToList(quotedPrintable);

            StringBuilder tmpBuilder = new StringBuilder();
            for (String tmpLine : tmpLines) {
                if (tmpLine.endsWith("=")) {
                    tmpLine = tmpLine.substring(0, tmpLine.length() - 1);
                }
                tmpBuilder.append(tmpLine);
            }
            try {
                // Characters outside escapes reach the codec as their UTF-8 bytes and pass through
                // unchanged.
                bytes = tmpBuilder.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                bytes = tmpBuilder.toString().getBytes();
            }

            try {
                // Each =XY escape becomes one byte; an '=' not followed by two hex digits raises
                // DecoderException.
                bytes = QuotedPrintableCodec.decodeQuotedPrintable(bytes);
            } catch (DecoderException e) {
                Logger.e(TAG, " handleOneValue ", e);
                return "";
            }
            String value = null;
            try {
                value = new String(bytes, charset);
            } catch (UnsupportedEncodingException e) {
                Logger.e(TAG, " handleOneValue ", e);
                value = new String(bytes);
            }

            return value;
        } else {
            if (DEBUG)
                Logger.e(TAG, "HandleOneValue completed, result is : " + encodeString(rawValue, charset));
            return encodeString(rawValue, charset);
        }
    }

    /**
     * Splits text at '\n', '\r' or '\r\n', the pair counting as one break. Empty lines between
     * breaks are kept, but a trailing empty line is not. Example: 'a\r\nb\n' gives ['a','b'] and
     * 'a\n\nb' gives ['a','','b'].
     */
    private String[] addToList(String quotedPrintable) {

        StringBuilder tmpBuilder = new StringBuilder();
        int tmpIndex = 0;
        int tmpLength = quotedPrintable.length();
        ArrayList<String> lines = new ArrayList<String>();
        char tmpChar = 0;
        while (tmpIndex < tmpLength) {
            tmpChar = quotedPrintable.charAt(tmpIndex);
            if (tmpChar == '\n') {
                lines.add(tmpBuilder.toString());

                tmpBuilder = new StringBuilder();
            } else if (tmpChar == '\r') {
                lines.add(tmpBuilder.toString());
                tmpBuilder = new StringBuilder();
                if (tmpIndex < tmpLength - 1) {
                    tmpChar = quotedPrintable.charAt(tmpIndex + 1);
                    if (tmpChar == '\n') {
                        tmpIndex++;
                    }
                }
            } else {
                tmpBuilder.append(tmpChar);
            }
            tmpIndex++;
        }
        String remains = tmpBuilder.toString();
        if (remains.length() > 0) {
            lines.add(remains);
        }
        String[] tmpLines = lines.toArray(new String[0]);
        return tmpLines;
    }

    /**
     * Encodes model into the charset and decodes the bytes back with it, so the text is unchanged
     * when the charset can map every character. A null charset name also throws
     * IllegalArgumentException and takes the fallback.
     */
    private String encodeString(String model, String targetCharset) {

        // An unknown charset name falls back to the platform default, as in the quoted-printable
        // branch. Characters the charset cannot map become its replacement bytes in the round trip.
        Charset c;
        try {
            c = Charset.forName(targetCharset);
        } catch (IllegalArgumentException e) {
            c = Charset.defaultCharset();
            targetCharset = c.name();
        }
        ByteBuffer bb = c.encode(model);
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        String res = null;
        try {
            res = new String(b, targetCharset);
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, " encodeString ", e);
        }
        return res;
    }

    /**
     * Parses YYYYMMDD, YYYYMMDDThhmmss, or that form plus a 16th character, into cal, clearing it
     * first so unset fields are zero. Returns true for a date-only value or a trailing 'Z', false
     * for the 15-character form. Any other length, a 16th character other than 'Z', a non-digit or
     * an out-of-range field throws. Example: month digits '12' give 10 + 2 - 1 = 11, December in
     * the 0-based field.
     */
    static public boolean parseDateTime(String timeStr, Calendar cal)
            throws Exception {
        int idx = 0;
        int len = timeStr.length();
        boolean isDateTime = (len == 15 || len == 16)
                && timeStr.charAt(8) == 'T';
        boolean isDate = len == 8;
        if (isDateTime || isDate) {
            cal.clear();
            int year = 1000 * ctoi(timeStr, idx++);
            year += 100 * ctoi(timeStr, idx++);
            year += 10 * ctoi(timeStr, idx++);
            year += ctoi(timeStr, idx++);
            cal.set(Calendar.YEAR, year);
            int month = 10 * ctoi(timeStr, idx++);
            month += ctoi(timeStr, idx++) - 1; // month is 0-based
            cal.set(Calendar.MONTH, check(0, 11, month));
            int date = 10 * ctoi(timeStr, idx++);
            date += ctoi(timeStr, idx++);
            // The day is checked only against 1 to 31, not against the length of the month.
            cal.set(Calendar.DAY_OF_MONTH, check(1, 31, date));
            if (isDateTime) {
                idx++; // skip the 'T'
                int hour = 10 * ctoi(timeStr, idx++);
                hour += ctoi(timeStr, idx++);
                cal.set(Calendar.HOUR_OF_DAY, check(0, 23, hour));
                int minute = 10 * ctoi(timeStr, idx++);
                minute += ctoi(timeStr, idx++);
                cal.set(Calendar.MINUTE, check(0, 59, minute));
                int second = 10 * ctoi(timeStr, idx++);
                second += ctoi(timeStr, idx);
                cal.set(Calendar.SECOND, check(0, 59, second));
            }
            if (isDate) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                return true;
            }
            // Reached only for date-time input, whose length is 15 or 16.
            if (len == 15) {
                return false;
            }
            if (timeStr.charAt(15) == 'Z') {
                return true;
            }
        }
        throw new Exception("Invalid time (expected YYYYMMDDThhmmssZ? got "
                + "'" + timeStr + "').");
    }

    /**
     * Returns the numeric value of the digit at idx; any other character throws.
     */
    static private final int ctoi(String str, int idx) throws Exception {
        char c = str.charAt(idx);
        if (c < '0' || c > '9') {
            throw new Exception("Expected numeric character." + "  Got '" + c + "'");
        }
        return c - '0';
    }

    /**
     * Returns value if it lies in min..max inclusive, otherwise throws.
     */
    static private final int check(int min, int max, int value)
            throws Exception {
        if (value < min || value > max) {
            throw new Exception("field out of bounds." + "  max=" + max
                    + " value=" + value);
        }
        return value;
    }

    /**
     * Groups decoded lines into one string per note, each closed by a line containing DCREATED.
     * Lines with ':' are appended; a line without ':' right after a DCREATED line is dropped,
     * later ones are appended. Lines join without separators, and anything after the last DCREATED
     * line is discarded. Example: ['BODY:hi','DCREATED:x','y','BODY:yo','DCREATED:z'] gives
     * 'BODY:hiDCREATED:x' and 'BODY:yoDCREATED:z', the shape setVntContent splits at DCREATED:.
     */
    private ArrayList<String> setTokeningBody(ArrayList<String> multiBody) {

        ArrayList<String> multiVnt = new ArrayList<String>();
        boolean canTokenize = false;
        StringBuilder tokenizer = new StringBuilder();
        int multiBodySize = multiBody.size();
        for (int i = 0; i < multiBodySize; i++) {
            String token = multiBody.get(i);
            if (token.contains(":")) {
                if (DEBUG)
                    Logger.d(TAG, "VNT PARSE - key ':' contains in : " + token);
                if (token.contains("DCREATED")) {
                    canTokenize = true;
                    tokenizer.append(token);
                    multiVnt.add(tokenizer.toString());
                    if (DEBUG)
                        Logger.d(TAG, "item added list, content is : " + tokenizer.toString());
                    // Cleared so the next item starts empty.
                    tokenizer.delete(0, tokenizer.length());
                } else {
                    canTokenize = false;
                    tokenizer.append(token.substring(0, token.length()));
                }

            } else {
                if (canTokenize) {
                    canTokenize = false;
                } else {
                    tokenizer.append(token);
                }
            }
        }

        return multiVnt;
    }
}
