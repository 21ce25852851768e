/*
 * Turns a vNote delivered by an intent into plain memo text, either one memo in mContent or
 * several in memoItems. The constructor finds the intent's URI and, for a file URI ending in .vnt
 * or any content URI, calls readVntFile, which picks the multi-memo or the single-memo path from
 * the item count that VNoteManager reports. On the multi-memo path getVntData decodes the stream
 * into lines, setTokeningBody groups them into one string per memo, and setVntContent decodes each
 * string. On the single-memo path getMemo or readContent fills the shared mStrBulider, and
 * setVntContent then decodes it into mContent. setVntContent splits off the DCREATED value, reads
 * the charset and encoding from the parameters before the first ':' and decodes the value with
 * handleOneValue.
 */
package com.samsung.android.app.memo.uiwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.vnote.VNoteManager;
import com.samsung.android.app.memo.util.vnote.pim.VNote;
import com.samsung.android.app.migration.utils.Utils;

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

/**
 * Reads memo text from a vNote (.vnt) file delivered by an intent.
 */
public class VNTReader {

    private static String TAG = VNTReader.class.getSimpleName();
    private Context mContext;
    private String mCharSet;
    /**
     * Single-memo text buffer: getMemo and readContent fill it, and readVntFile then passes it to
     * setVntContent.
     */
    StringBuilder mStrBulider = new StringBuilder();
    boolean DEBUG = false;
    /**
     * Decoded memos for the multi-memo path; it stays null until getVntData runs.
     */
    private ArrayList<String> memoItems;

    private ArrayList<String> mMultilBodies;

    /**
     * Result of the latest setVntContent call. Each call overwrites it, so after the multi-memo
     * path it holds the last memo.
     */
    private String mContent = "";

    private Intent mIntent = null;
    public boolean mIsMultiVnt = false;
    /**
     * Set by getMemo; once true, readVntFile skips decoding and mContent stays "".
     */
    public boolean mIsVntCorrupt = false;

    public String TEXT_VNOTE = "text/x-vnote";

    /**
     * Constructor
     * 
     * @param context
     *            the context
     * @param intent
     *            the intent of the file
     */
    public VNTReader(Context context, Intent intent) {
        // All reading happens here, at construction. With a null intent nothing is read and
        // getVntText returns "".
        this.mContext = context;
        this.mIntent = intent;
        if (this.mIntent != null) {
            getVNTFileData(this.mIntent);
        }
    }

    private void getVNTFileData(Intent intent) {
        // The data URI is used first, and EXTRA_STREAM only when there is no data URI.
        Uri sUri = intent.getData();
        if (sUri == null) {
            sUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if (sUri == null || sUri.getScheme() == null) {
            return;
        }

        String sFilepath = null;
        if (sUri.getScheme().equals("file")) {
            sFilepath = sUri.getPath();
            // Only these three spellings of the extension are read, so a path ending in ".vNt"
            // leaves mContent as "".
            if (sFilepath.endsWith(".vnt") || sFilepath.endsWith(".VNT") || sFilepath.endsWith(".Vnt")) {
                readVntFile();
            }
        } else if (sUri.getScheme().equals("content")) {
            // baseName keeps only the last path segment, so a reported name "a/b.vnt" becomes
            // "b.vnt". A null name is concatenated as the text "null".
            final String sFilename = baseName(MemoDataHandler.getContentName(mContext.getContentResolver(), sUri));
            sFilepath = Utils.SNB_TMP_FOLDER_PATH + sFilename;
            // The content is copied to the temporary path before readVntFile runs, and the copy is
            // deleted once reading returns.
            FileHelper.writeFileFromURI(mContext, sUri, sFilepath);
            readVntFile();
            FileHelper.deleteFileItem(new File(sFilepath));
        }
    }

    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Reads the vNote referenced by the intent, either as several memos or as
     * a single one.
     */
    public void readVntFile() {
        // The intent must carry a non-null MIME type. Types other than these two leave every
        // result unset.
        if (mIntent.getType().equals(TEXT_VNOTE) || mIntent.getType().equals("application/octet-stream")) {
            // getMemoItemCount returns 0 for application/octet-stream, so that type always takes
            // the single-memo path.
            if (1 < getMemoItemCount()) { // if multi vnote
                mIsMultiVnt = true;
                memoItems = getVntData(mIntent);
            } else { // only one vonote
                mIsMultiVnt = false;
                getMemo(mIntent);
                // The context must be an Activity. Nothing is decoded when that Activity is
                // already finishing.
                if (!((Activity) mContext).isFinishing()) {
                    if (mIsVntCorrupt == false) {
                        setVntContent(mStrBulider);
                    }
                }
            }
        }
    }

    /**
     * Get the content of the vNote
     * 
     * @return the content
     */
    public String getVntText() {
        return mContent;
    }

    private int getMemoItemCount() {
        VNoteManager vm = new VNoteManager(mContext);
        int nCount = 0;
        mIntent.getExtras();
        // Only text/x-vnote is counted by VNoteManager, and every other type counts as 0.
        if (mIntent.getType() != null) {
            if (mIntent.getType().equals(TEXT_VNOTE)) {
                nCount = vm.getItemCount(mContext, mIntent);
            }
        }
        return nCount;
    }

    private ArrayList<String> getVntData(Intent intent) {
        VNoteManager vm = new VNoteManager(mContext);
        Uri stream = null;
        // Unlike getVNTFileData, this prefers EXTRA_STREAM over the data URI.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            Bundle extras = intent.getExtras();
            stream = (Uri) extras.get(Intent.EXTRA_STREAM);
        } else if (intent.getData() != null) {
            stream = intent.getData();
        }

        if (stream != null) {
            try {
                mMultilBodies = vm.decodeVNote(stream);
                ArrayList<String> memoList = setTokeningBody(mMultilBodies);
                memoItems = new ArrayList<String>();

                // setVntContent writes its result to mContent, which is copied into the list
                // before the next memo overwrites it.
                for (String str : memoList) {
                    setVntContent(new StringBuilder(str));
                    memoItems.add(mContent);
                }

            } catch (IOException e) {
                // If decodeVNote throws, memoItems is returned as it was before this call, which
                // may be null.
                Logger.e(TAG, " getVntData ", e);
            }
        }
        return memoItems;
    }

    private void getMemo(Intent intent) {
        VNoteManager vm = new VNoteManager(mContext);
        // intent.getScheme() is the scheme of the data URI. A URI that only arrived as
        // EXTRA_STREAM matches neither branch, so mStrBulider stays empty.
        if ("content".equals(intent.getScheme())) {
            readContent(intent);
        } else if ("file".equals(intent.getScheme())) {
            mStrBulider = vm.readFile(mContext, intent);

            int len = 0;
            if (null != mStrBulider) {
                // Inserts '=' just after every "==\n". For example "ab==\ncd" becomes "ab==\n=cd".
                // The search resumes at the inserted character, so a following "==\n" is still
                // found.
                while (true) {
                    len = mStrBulider.indexOf("==\n", len);
                    if (-1 == len) {
                        break;
                    }
                    len += 3;
                    mStrBulider.insert(len, "=");
                }
            }

            // A null from readFile always shows the corrupt toast and sets the flag. VNote.vntTag
            // is reset only when the file exists.
            if (mStrBulider == null) {

                Uri uri = intent.getData();
                String path = uri.getPath();
                File file = new File(path);
                if (file.exists() == false) {
                    Toast.makeText(mContext, mContext.getString(R.string.VNT_Corrupt), Toast.LENGTH_SHORT).show();
                    mIsVntCorrupt = true;
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.VNT_Corrupt), Toast.LENGTH_SHORT).show();
                    VNote.vntTag = 0;
                    mIsVntCorrupt = true;
                }

            } else {
                // Any value other than 5 in the static VNote.vntTag marks the file corrupt. The
                // tag is reset to 0 on both branches, so the next read starts from 0.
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
     * Read the content of the vnote
     * 
     * @param intent
     *            the intent to read the content
     */
    public void readContent(Intent intent) {
        InputStream is = null;
        String tmp = "";
        // When an "ics" extra is present, the stream is not read and nothing is appended to
        // mStrBulider.
        String data = intent.getStringExtra("ics");
        ArrayList<String> arrString = new ArrayList<String>();
        if (data == null) {
            Uri content = intent.getData();
            if (content != null) {
                try {
                    is = mContext.getContentResolver().openInputStream(content);
                    // No charset is given, so the bytes are decoded with the platform default
                    // charset.
                    InputStreamReader ir = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(ir);
                    while ((tmp = br.readLine()) != null) {
                        // checkPrefix returns null for lines that are dropped. Surviving lines are
                        // stored in their converted form.
                        if (null != checkPrefix(tmp)) {
                            arrString.add(checkPrefix(tmp));
                            if (!((intent.getScheme()).equals("content"))) {
                                mMultilBodies.add(checkPrefix(tmp));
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
        if ((intent.getScheme()).equals("content")) {
            // Lines are joined with '\n' and no trailing newline, so ["a","b"] appends "a\nb". The
            // text is appended after whatever mStrBulider already holds.
            int arrStringSize = arrString.size();
            for (int j = 0; j < arrStringSize; j++) {
                mStrBulider.append(arrString.get(j));
                if (j < arrString.size() - 1) {
                    mStrBulider.append('\n');
                }
            }

            if (mStrBulider.toString().length() == 0) {
                return;
            }

        }
    }

    /**
     * Check the tag and change it to clear tag
     * 
     * @param tmp
     *            the tag to check, ie, the prefix
     * @return clear tag correspond to the input tag
     */
    public String checkPrefix(String tmp) {
        final String BEGIN = "BEGIN:VNOTE";
        final String CHARSET = "VERSION:1.1";
        final String BODY = "BODY";
        final String CREATED = "DCREATED:";
        final String X_VNT_ID = "X-IRMC-LUID";
        final String SUMMERY = "SUMMARY";
        final String CATEGORIES = "CATEGORIES";
        final String CLASS = "CLASS";
        final String LASTMOD = "LAST-MODIFIED:";
        final String END = "END:VNOTE";
        final String X_SH_CATE = "X-SH-CATEGORIES:";
        final String DATALINK = "X-DCM-DATALINKID";

        // Lines matching none of the prefixes are returned unchanged. Because the checks use
        // startsWith, any line beginning with "BODY" goes to VNote.vNoteBodyParsing. The DCREATED
        // line is kept whole so that setVntContent can find it.
        String ret = tmp;
        if (tmp.startsWith(BEGIN)) {
            ret = null;
        } else if (tmp.startsWith(CHARSET)) {
            ret = null;
        } else if (tmp.startsWith(BODY)) {
            ret = VNote.vNoteBodyParsing(tmp); // parse prefix
        } else if (tmp.startsWith(CREATED)) {
            // the creation date line is kept unchanged
        } else if (tmp.startsWith(X_VNT_ID)) {
            ret = null;
        } else if (tmp.startsWith(SUMMERY)) {
            ret = null;
        } else if (tmp.startsWith(CATEGORIES)) {
            ret = null;
        } else if (tmp.startsWith(CLASS)) {
            ret = null;
        } else if (tmp.startsWith(LASTMOD)) {
            ret = null;
        } else if (tmp.startsWith(END)) {
            ret = null;
        } else if (tmp.startsWith(X_SH_CATE)) {
            ret = null;
        } else if (tmp.startsWith(DATALINK)) {
            ret = null;
        }
        return ret;
    }

    /**
     * Set the vNote content to mContent and change tag
     * 
     * @param strBulider
     *            the input value
     */
    public void setVntContent(StringBuilder strBulider) {
        TimeZone timezone = TimeZone.getDefault();
        Calendar localCalendar = new GregorianCalendar(timezone);

        String vntBody = "";
        // The date can appear in two layouts. When it is at the start, the 15-character value
        // YYYYMMDDThhmmss follows the 9-character prefix. Anywhere else, the date runs from after
        // the prefix to the end of the text, as in the strings setTokeningBody builds.
        int dateRange = strBulider.indexOf("DCREATED:");
        if (dateRange >= 0) {
            String strDate;
            if (dateRange == 0) {
                // Needs at least 24 characters. The body starts at index 24, directly after the
                // date value.
                strDate = strBulider.substring(9, 24);
                vntBody = strBulider.substring(strDate.length() + 9);
            } else {
                strDate = strBulider.substring(dateRange + 9);
                vntBody = strBulider.substring(0, dateRange);
            }
            try {
                // A date that fails to parse is logged, and the body is still decoded.
                parseDateTime(strDate, localCalendar);
            } catch (Exception e) {
                Logger.e(TAG, " setVntContent ", e);
            }
        } else {
            vntBody = strBulider.substring(0);
        }

        mCharSet = getCharSet(vntBody);
        String encoding = null;
        // Everything before the first ':' is treated as parameters and dropped from the value,
        // even when it is ordinary text. For example "CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=41"
        // gives charset UTF-8, encoding QUOTED-PRINTABLE and value "=41".
        int index = vntBody.indexOf(':');
        if (index >= 0) {
            encoding = vntBody.substring(0, index).contains("QUOTED-PRINTABLE") ? "QUOTED-PRINTABLE" : null;
            vntBody = vntBody.substring(index + 1);
        }
        // The value is decoded as quoted-printable only when the parameters name it; otherwise
        // it is taken as plain text.
        mContent = handleOneValue(vntBody, mCharSet, encoding);
        if (mContent != null) {
            // set \r\n format to \n format
            mContent = mContent.replace("\r\n", "\n");
        }
    }

    /**
     * Get char set of the body of memo contents in vnote
     * 
     * @param vntBody
     *            the body of the memo contents
     * @return the char set of the vnote, for example, UTF-8
     */
    public String getCharSet(String vntBody) {
        final String CHARSET = "CHARSET=";
        // Text without a leading "CHARSET=" is taken as UTF-8.
        String tmpCharSet = "UTF-8";
        int index;
        if (vntBody.startsWith(CHARSET)) {
            index = vntBody.indexOf(';');
            int colon = vntBody.indexOf(':');
            // The end of the charset name is the first ';' after the prefix, or an earlier ':'.
            // "CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:x" and "CHARSET=UTF-8:x;y" both give "UTF-8".
            if (index < CHARSET.length() || (colon >= 0 && colon < index)) {
                index = colon;
            }
            // There must be a ';' or ':' after the prefix. Without either, index is -1 and
            // substring throws.
            tmpCharSet = vntBody.substring(CHARSET.length(), index);
        }
        return tmpCharSet;
    }

    /**
     * With quoted-printable encoding, the value is cleaned up, its lines are joined, and the
     * result is decoded and read in targetCharset. Otherwise the value only round-trips through
     * targetCharset via encodeString.
     */
    private String handleOneValue(String s, String targetCharset, String encoding) {
        // nextCh carries over between iterations, so a '=' followed directly by another '=' is
        // dropped. For example "==41" becomes "=41".
        char nextCh = '\0';
        if (encoding != null) {
            if ("QUOTED-PRINTABLE".equals(encoding)) {
                StringBuilder tmpBuilder = new StringBuilder();
                char ch = 0;
                int inputLength = s.length();
                for (int i = 0; i < inputLength; i++) {
                    ch = s.charAt(i);
                    // an escaped space or tab is taken over literally
                    if (ch == '=' && i < inputLength - 1) {
                        nextCh = s.charAt(i + 1);
                        if (nextCh == ' ' || nextCh == '\t') {
                            tmpBuilder.append(nextCh);
                            i++;
                            continue;
                        }
                    }
                    if (nextCh != '=') {
                        tmpBuilder.append(ch);
                    }
                }

                s = tmpBuilder.toString();
                // Lines are joined without separators and a trailing '=' is removed from each. So
                // "ab=\r\ncd" and "ab\ncd" both become "abcd".
                String[] lines = addToList(s);
                tmpBuilder = new StringBuilder();
                for (String line : lines) {
                    if (line.endsWith("=")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    tmpBuilder.append(line);
                }

                byte[] bytes = null;
                try {
                    // The text is turned into bytes so that QuotedPrintableCodec can decode its
                    // escapes.
                    bytes = tmpBuilder.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    bytes = tmpBuilder.toString().getBytes();
                }

                try {
                    bytes = QuotedPrintableCodec.decodeQuotedPrintable(bytes);
                } catch (DecoderException e) {
                    Logger.e(TAG, " handleOneValue ", e);
                    // A malformed escape makes the whole value "".
                    return "";
                }

                try {
                    // Let's assume the correct encoding is the same as target
                    // charset
                    return new String(bytes, targetCharset);
                } catch (UnsupportedEncodingException e) {
                    Logger.e(TAG, " handleOneValue ", e);
                    return new String(bytes);
                }
            }
        }
        if (DEBUG) {
            Logger.e(TAG, "HandleOneValue completed, result is : " + encodeString(s, targetCharset));
        }
        return encodeString(s, targetCharset);
    }

    /**
     * Splits on "\n", "\r" or "\r\n", which each count as a single break. Empty middle lines are
     * kept but a final empty one is not, so "a\r\n\nb" gives ["a","","b"].
     */
    private String[] addToList(String s) {
        char ch = 0;
        int inputLength = s.length();
        StringBuilder tmpBuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < inputLength; i++) {
            ch = s.charAt(i);
            if (ch == '\n') {
                list.add(tmpBuilder.toString());
                tmpBuilder = new StringBuilder();
            } else if (ch == '\r') {
                list.add(tmpBuilder.toString());
                tmpBuilder = new StringBuilder();
                if (i < inputLength - 1) {
                    char nextCh = s.charAt(i + 1);
                    if (nextCh == '\n') {
                        i++;
                        continue;
                    }
                }
            } else {
                tmpBuilder.append(ch);
            }
        }
        String remains = tmpBuilder.toString();
        if (remains.length() > 0) {
            list.add(remains);
        }

        String[] lines = list.toArray(new String[0]);
        return lines;
    }

    private String encodeString(String originalString, String targetCharset) {
        // Characters the charset cannot encode are replaced during encode, so the result may
        // differ from the input. An unknown charset name falls back to the platform default.
        Charset charset;
        try {
            charset = Charset.forName(targetCharset);
        } catch (IllegalArgumentException e) {
            charset = Charset.defaultCharset();
            // The charset name is replaced by the fallback's own name so that the String
            // constructor below accepts it.
            targetCharset = charset.name();
        }
        ByteBuffer byteBuffer = charset.encode(originalString);
        // Only the remaining bytes are copied. The buffer's backing array can be larger than the
        // encoded data.
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);

        String result = null;
        try {
            result = new String(bytes, targetCharset);
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, " encodeString ", e);
        }

        return result;
    }

    /**
     * Parses a date (YYYYMMDD) or date-time (YYYYMMDDThhmmss[Z]) into the
     * calendar.
     * 
     * @param str
     *            the date string
     * @param cal
     *            the calendar to fill
     * @return true for a plain date or a time ending in 'Z', false for a time
     *         without 'Z'
     * @throws Exception
     *             if the string is not a valid date or date-time
     */
    public static boolean parseDateTime(String str, Calendar cal) throws Exception {

        int n = str.length();

        // Accepts 15 or 16 characters with 'T' at index 8, or exactly 8 characters. Every other
        // input reaches the exception at the end.
        boolean haveTime = (n == 15 || n == 16) && str.charAt(8) == 'T';
        boolean justDate = n == 8;

        if (haveTime || justDate) {
            cal.clear();

            // The digits are combined by position, and ctoi throws on any non-digit.
            cal.set(Calendar.YEAR, ctoi(str, 0) * 1000 + ctoi(str, 1) * 100 + ctoi(str, 2) * 10 + ctoi(str, 3));
            // Calendar months are zero-based, so "12" becomes 11 (DECEMBER).
            cal.set(Calendar.MONTH, check(Calendar.JANUARY, Calendar.DECEMBER, ctoi(str, 4) * 10 + ctoi(str, 5) - 1));
            // The day is only checked against 1–31, not against the length of the month.
            cal.set(Calendar.DATE, check(1, 31, ctoi(str, 6) * 10 + ctoi(str, 7)));

            if (haveTime) {
                cal.set(Calendar.HOUR_OF_DAY, check(0, 23, ctoi(str, 9) * 10 + ctoi(str, 10)));
                cal.set(Calendar.MINUTE, check(0, 59, ctoi(str, 11) * 10 + ctoi(str, 12)));
                cal.set(Calendar.SECOND, check(0, 59, ctoi(str, 13) * 10 + ctoi(str, 14)));
            }

            if (justDate) {
                // Reset the time fields
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                return true;
            }

            // Fifteen characters is a local time and returns false. A 16th character must be 'Z',
            // or the exception is thrown.
            if (n == 15) {
                return false;
            }

            // UTC time
            if (str.charAt(15) == 'Z') {
                return true;
            }
        }

        throw new Exception("Invalid time (expected YYYYMMDDThhmmssZ? got '" + str + "').");
    }

    /**
     * Returns the numeric value of the digit at index and throws for any other character.
     */
    private static final int ctoi(final String str, final int index) throws Exception {
        final char c = str.charAt(index);
        if (c < '0' || c > '9')
            throw new Exception("Expected numeric character.  Got '" + c + "'");

        return c - '0';
    }

    /**
     * Both bounds are inclusive, so check(0, 59, 59) passes and check(0, 59, 60) throws.
     */
    private static final int check(final int min, final int max, final int value) throws Exception {
        if (value < min || value > max)
            throw new Exception("field out of bounds.  max=" + max + " value=" + value);

        return value;
    }

    /**
     * Joins the decoded vNote lines into one string per memo, each ending with
     * its DCREATED line.
     * 
     * @param arrayStr
     *            the decoded lines
     * @return the memo strings
     */
    private ArrayList<String> setTokeningBody(final ArrayList<String> arrayStr) {

        final ArrayList<String> resultArray = new ArrayList<String>();
        final StringBuilder temporaryStr = new StringBuilder();
        boolean delete = false;

        int size = arrayStr.size();
        for (int i = 0; i < size; i++) {

            final String item = arrayStr.get(i);

            if (item.contains(":")) {
                if (DEBUG)
                    Logger.d(TAG, "VNT PARSE - key ':' contains in : " + item);

                if (item.contains("DCREATED")) {
                    delete = true;
                    temporaryStr.append(item);
                    resultArray.add(temporaryStr.toString());
                    if (DEBUG)
                        Logger.d(TAG, "item added list, content is : " + temporaryStr.toString());
                    // The builder is reused for the next memo, so it is cleared after each one is
                    // emitted.
                    temporaryStr.delete(0, temporaryStr.length());
                } else {
                    delete = false;
                    temporaryStr.append(item.substring(0, item.length()));
                }
            } else if (delete) {
                delete = false;
            } else {
                temporaryStr.append(item);
            }
        }
        return resultArray;
    }
}
