/*
 * Turns an incoming intent into vNote text: getUri picks the file URI from the intent, copying
 * some content URIs to a temporary file first, and readFile and getItemCount hand that URI to the
 * VNote reader. pasreVNT separately cuts a raw string into BEGIN:VNOTE to END:VNOTE blocks and
 * extracts each block's body. decodeText un-escapes that body from quoted-printable, using
 * getLines to join soft line breaks. All results are built fresh per call; the only state is the
 * VNote reader created in the constructor.
 */
package com.samsung.android.app.memo.util.vnote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.vnote.pim.VNote;
import com.samsung.android.app.migration.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class VNoteManager {
    private static final String TAG = VNoteManager.class.getSimpleName();

    private VNote mVn;

    public VNoteManager(Context context) {
        mVn = new VNote();
    }

    /**
     * Returns whatever VNote.readFile produces for the URI; readFile below joins those entries
     * into one string.
     */
    public ArrayList<String> decodeVNote(Uri uri) throws IOException {

        return mVn.readFile(uri);
    }

    /**
     * retrieve Importable file uri from intent
     * 
     * @param mContext
     * @param intent
     * @return
     */
    private Uri getUri(Context mContext, Intent intent) {
        Uri uri = null;
        if (intent != null) {
            uri = intent.getData();
            if (uri != null) {
                // A data URI containing this package string is copied to a .vnt file in
                // Utils.SNB_TMP_FOLDER_PATH, named after Utils.getTitle of the URI, and the
                // resulting file URI is returned instead.
                if (uri.toString().contains("com.google.android.apps.docs")) {
                	String mFileName = new File(Utils.getTitle(uri.toString())).getName();
                	String name = Utils.SNB_TMP_FOLDER_PATH+mFileName+".vnt";
                    FileHelper.writeFileFromURI(mContext, uri, name);
                    uri = Uri.fromFile(new File(name));
                } else {
                    // For any other data URI, an EXTRA_STREAM URI takes precedence when present.
                    if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                        uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                    } 
                }
            } else {
                // Without data, EXTRA_STREAM is the only source; null is returned when it is
                // absent too.
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                } 
            }
        }
        return uri;
    }

    /**
     * get Importable file item count
     * 
     * @param mContext
     * @param intent
     * @return
     */
    public int getItemCount(Context mContext, Intent intent) {
        if (intent != null) {

            Uri uri = getUri(mContext, intent);
            if (uri != null) {

                try {
                    return mVn.getFileLineCount(uri);
                } catch (IOException e) {
                    Logger.e(TAG, "getItemCount() ", e);
                }
            }
        }
        // Zero covers a null intent, no URI and a read failure alike.
        return 0;

    }

    public StringBuilder readFile(Context mContext, Intent intent) {
        StringBuilder strBulider = null;
        
        Uri uri = getUri(mContext, intent);
        if (uri == null) {
            return strBulider;
        } else {
            strBulider = new StringBuilder();
            try {
                ArrayList<String> vNoteArray = decodeVNote(uri);
                int vNoteArraySize = vNoteArray.size();
                // Entries are joined with '\n' only between them, so ["a", "b", "c"] becomes
                // "a\nb\nc" with no trailing break.
                for (int i = 0; i < vNoteArraySize; i++) {
                    strBulider.append(vNoteArray.get(i));
                    
                    // Separate the notes with a line break
                    if (i < vNoteArray.size() - 1) {
                        strBulider.append('\n');
                    }
                       
                }
                
            } catch (IOException e) {
                Logger.e(TAG, " readFile() ", e);
            }
            // An IOException, an empty list or only empty entries all leave the builder empty, and
            // callers then receive null rather than an empty builder.
            if (strBulider.toString().length() == 0) {
                strBulider = null;
            }
        }
        return strBulider;
    }
    
    /**
     * 
     * @param str BEGIN: VNOTE END:VNOTE
     * @return String ArrayList(strBodyList) of VNotes
     */
    public ArrayList<String> pasreVNT(String str) {
		ArrayList<String> strBodyList = new ArrayList<String>();
		String subStr = null;
		// Each pass takes the text from the first BEGIN:VNOTE through the first END:VNOTE, then
		// drops everything up to that footer, so the loop runs until the string is consumed; the
		// remaining text has to hold a complete block each time.
		while (str.length() > 0 && str.length() > 0) {
			int header = str.indexOf("BEGIN:VNOTE");
			String VTN_TYPE = "END:VNOTE";
			int footer = str.indexOf(VTN_TYPE);
			subStr = str.substring(header, footer + VTN_TYPE.length());

			String tmpStr;
			// Body parsing starts at the BODY;CHARSET property; later properties are cut off at
			// LAST-MODIFIED: or DCREATED: when found after position 0.
			tmpStr = subStr.substring(subStr.indexOf("BODY;CHARSET"));
			
			// When BODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:   LAST-MODIFIED:20120727T134834Z
			int nLMIndex = tmpStr.indexOf("LAST-MODIFIED:");
			if (nLMIndex > 0) {
				tmpStr = tmpStr.substring(0, nLMIndex);
			}
			
			nLMIndex = tmpStr.indexOf("DCREATED:");
            if (nLMIndex > 0) {
                tmpStr = tmpStr.substring(0, nLMIndex);
            }

            
			// For example, "BODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Hi=20" has its header
			// before the first ':' split into "BODY", "CHARSET=UTF-8" and
			// "ENCODING=QUOTED-PRINTABLE". That gives charSet "UTF-8" and encoding "Hi=20", the
			// text after the first ':'. charSet stays "UTF-8" when no CHARSET part is present.
			int nBodyIndex = tmpStr.indexOf(':');
			if (nBodyIndex < 0) {
				nBodyIndex = tmpStr.length();
			}
			String[] arrStr = tmpStr.substring(0, nBodyIndex).split(";");
			String charSet = "UTF-8";
			String encoding = "";
			for (int i = 0; i < arrStr.length; i++) {
				if (arrStr[i].startsWith("CHARSET")) {
					charSet = arrStr[i].split("=")[1];
				} else if (arrStr[i].startsWith("ENCODING=QUOTED-PRINTABLE")) {
					encoding = tmpStr.substring(nBodyIndex + 1);
				}
			}
			
			
			// The encoding is always passed as QUOTED-PRINTABLE here, so a body without that
			// ENCODING part decodes from an empty string to an empty body.
			String body = decodeText(encoding, charSet, "QUOTED-PRINTABLE");
			strBodyList.add(body);
			str = str.substring(footer + VTN_TYPE.length());
		}
		return strBodyList;
	}
    private String decodeText(String text, String charset, String encoding) {
        char nextCh = '\0';
    
        // Any other encoding skips un-escaping and only round-trips the text through the charset.
        if (encoding == null || !"QUOTED-PRINTABLE".equals(encoding)) {
           
            return encodeString(text, charset);
        }
        // for 'QUOTED-PRINTABLE' encoding
        String buffer;
        {
            // drop '=' in front of spaces and tabs
            final StringBuilder stringBuilder = new StringBuilder();
            final int len = text.length();
            for (int i = 0; i < len; i++) {
                char ch = text.charAt(i);
                // A '=' directly before a space or tab is dropped and the blank kept, so "a= b"
                // becomes "a b".
                if (ch == '=' && i < len - 1) {
                    nextCh = text.charAt(i + 1);
                    if (nextCh == ' ' || nextCh == '\t') {
                        stringBuilder.append(nextCh);
                        i++;
                        continue;
                    }
                }
                if (nextCh != '=') {
                    stringBuilder.append(ch);
                }
            }
            buffer = stringBuilder.toString();
        }
        // join soft line breaks
        {
            final StringBuilder stringBuilder = new StringBuilder();
            String[] lines = getLines(buffer, stringBuilder);
            stringBuilder.setLength(0);
            for (String line : lines) {
                // A trailing '=' marks a soft break; lines are concatenated with no separator, so
                // "Hel=" and "lo" join to "Hello".
                if (line.endsWith("=")) {
                    line = line.substring(0, line.length() - 1);
                }
                stringBuilder.append(line);
            }
            buffer = stringBuilder.toString();
        }
        byte[] data;
        try {
            // QuotedPrintableCodec works on bytes, so the text is encoded as UTF-8, or in the
            // platform default if that fails.
            data = buffer.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            data = buffer.getBytes();
        }
        try {
            // =XX escapes become single bytes; a malformed escape makes the whole body an empty
            // string.
            data = QuotedPrintableCodec.decodeQuotedPrintable(data);
        } catch (DecoderException e) {
            Logger.e(TAG, " decodeText ", e);
            return "";
        }
        
        // The decoded bytes are read in the body's CHARSET, falling back to the platform default
        // for an unknown charset name.
        try {
        	 //VNT file case: It could be encoded as UTF-8 or other compatible encoding
            return new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Splits on \n, \r or \r\n, using the caller's builder as scratch space; "a\r\nb\n" gives
     * ["a", "b"], while "a\n\nb" keeps the empty middle line.
     */
    private String[] getLines(String buffer, StringBuilder stringBuilder) {
        final List<String> lines = new ArrayList<String>();
        final int length = buffer.length();
        for (int i = 0; i < length; i++) {
            char ch = buffer.charAt(i);
            switch (ch) {
                case '\n':
                    lines.add(stringBuilder.toString());
                    stringBuilder.setLength(0);
                    break;

                case '\r':
                    lines.add(stringBuilder.toString());
                    stringBuilder.setLength(0);
                    if (i < length - 1) {
                        char nextChar = buffer.charAt(i + 1);
                        if (nextChar == '\n') i++;
                    }
                    break;

                default:
                    stringBuilder.append(ch);
            }
        }

        // final line which was not terminated by line break
        final String lastLine = stringBuilder.toString();

        // An unterminated last line is added only when non-empty, so a trailing break adds no
        // empty entry.
        if (lastLine.length() > 0) {
            lines.add(lastLine);
        }

        return lines.toArray(new String[0]);
    }

    /**
     * Encodes the string in the given charset and decodes it back.
     * 
     * @param string The input string to encode
     * @param charset The charset to use in encoding
     * @return Encoded string, or null if the charset is not supported
     */
    private String encodeString(String string, String charset) {
        final Charset cs = Charset.forName(charset);
        // Characters the charset cannot map are replaced by its replacement bytes, so the result
        // shows what survives the round trip.
        final ByteBuffer bb = cs.encode(string);
        final byte[] d = new byte[bb.remaining()];
        bb.get(d);
        String encoded = null;
        try {
            encoded = new String(d, charset);
        } catch (UnsupportedEncodingException ignored) {
        }
        return encoded;
    }

}
