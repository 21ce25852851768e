/*
 * Turns the text of vNote records, read line by line from a URI, into a list of strings. Each line
 * goes through checkPrefix. Header and property lines are dropped, BODY lines keep the text after
 * their first semicolon, and lines it does not recognise pass through unchanged. DCREATED and
 * LAST-MODIFIED lines are held in two instance fields until the record's END line. That line emits
 * one DCREATED line built by vNoteTime and then clears both fields, so a record's time lines only
 * count if they come before its END line. getFileLineCount separately counts BEGIN and END lines
 * to tell how many complete records a file holds.
 */
package com.samsung.android.app.memo.util.vnote.pim;

import android.net.Uri;

import com.samsung.android.app.memo.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VNote {
	
	public static final String TAG = VNote.class.getSimpleName();
	public static String mNewLine = "\r\n";
	
	public static final String BEGIN = "BEGIN:VNOTE";
	public static final String END = "END:VNOTE";
	public static final String VERSION = "VERSION:1.1";
	public static final String BODY = "BODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
	private static final String TIME_FORMAT_STRING = "yyyyMMdd'T'HHmmss";
	
	public static final String LAST_MODIFIED = "LAST-MODIFIED:";
	public static final String DCREATED = "DCREATED:";
	public static final int PARSE_ERROR = -1;
	
	public String KEY_TITLE = "title";
	public String KEY_CONTENT = "content";
	public String KEY_MODIFY = "modify_t";
	public String KEY_CREATE = "create_t";
	
	/**
	 * Raw DCREATED and LAST-MODIFIED lines of the record being read; set by vNoteTimeParsing and
	 * reset to null at each END line.
	 */
	private String mModifyTime;
	private String mCreateTime;
	
	StringBuilder mStrBuilder;
	
	/**
	 * Static, so one count is shared by every VNote and keeps growing across files; checkPrefix
	 * adds one for each BEGIN, VERSION, DCREATED and END line.
	 */
	public static int vntTag = 0;
	public static final int vntTagRequired = 5;
	
	public VNote() {
		mStrBuilder = new StringBuilder();
  }
	
	/**
	 * The URI string is handed to java.net.URL, so the URI must use a scheme URL can open. Lines
	 * are decoded with the platform default charset, and every non-null checkPrefix result is kept
	 * in file order.
	 */
	public ArrayList<String> readFile(Uri vntUri) throws IOException {
    URL url = new URL(vntUri.toString());
    InputStream is = url.openStream();
    InputStreamReader ir = new InputStreamReader(is);
    BufferedReader br = new BufferedReader(ir);
    String tmp = "";
    ArrayList<String> arrString = new ArrayList<String>();
    try {
      while((tmp = br.readLine()) != null) {
      	if (checkPrefix(tmp) != null)
      		arrString.add(checkPrefix(tmp));
      }
    } catch (IOException e) {
    	Logger.e(TAG, "readFile()", e);
    	throw e;
    } finally {
      ir.close();
      is.close();
      br.close();
    }
    return arrString;
  }
	
	/**
	 * Returns a number of records, not lines: the count of lines starting BEGIN:VNOTE, but only
	 * when it equals the count starting END:VNOTE. For example 3 BEGIN and 3 END lines give 3,
	 * while 3 and 2 give 0, as does an empty file.
	 */
	public int getFileLineCount(Uri vntUri) throws IOException {
		
    URL url = new URL(vntUri.toString());
    InputStream is = url.openStream();
    InputStreamReader ir = new InputStreamReader(is);
    BufferedReader br = new BufferedReader(ir);
    String tmp = "";
    int cntBegin = 0;
    int cntEnd = 0;
    try {
      while((tmp = br.readLine()) != null) {
      	if (tmp.startsWith(BEGIN)) {
      		cntBegin++;
      	}
      	else if (tmp.startsWith(END)) {
      		cntEnd++;
      	}
      }
    } catch (IOException e) {
    	Logger.e(TAG, "readFile()", e);
    	throw e;
    } finally {
      ir.close();
      is.close();
      br.close();
    }
    if (cntBegin == cntEnd) {
    	return cntBegin;
    }
    else {
    	return 0;
    }
	}
	
	
	public ArrayList<String> readFile(Uri vntUri, int cntItem) throws IOException {
    URL url = new URL(vntUri.toString());
    InputStream is = url.openStream();
    InputStreamReader ir = new InputStreamReader(is);
    BufferedReader br = new BufferedReader(ir);
    String tmp = "";
    ArrayList<String> arrString = new ArrayList<String>();
    try {
      while((tmp = br.readLine()) != null) {
      	if (checkPrefix(tmp) != null)
      		arrString.add(checkPrefix(tmp));
      }
    } catch (IOException e) {
    	Logger.e(TAG, "readFile()", e);
    	throw e;
    } finally {
      ir.close();
      is.close();
      br.close();
    }
    return arrString;
  }
	
	/**
	 * Tests run top to bottom and the first matching prefix wins; null means the line is dropped.
	 * BODY is matched as a bare word, so any line starting with those letters takes the body path.
	 * A line matching none of the prefixes, such as a continuation of a body, is returned
	 * unchanged.
	 */
	public String checkPrefix(String line) {
		//	The line contains BEGIN:VNOTE
		if (line.startsWith(BEGIN)) {
			vntTag++;
			return null;
		}
		//	The line contains VERSION:1.1
		else if (line.startsWith(VERSION)) {
			vntTag++;
			return null;
		}
		//	The line contains BODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:
		else if (line.startsWith("BODY")) {
			return vNoteBodyParsing(line);
		}
		//	The line contains DCREATED:
		else if (line.startsWith("DCREATED:")) {
			vntTag++;
			return vNoteTimeParsing(line);
		}
		//	The line contains X-IRMC-LUID
		else if (line.startsWith("X-IRMC-LUID")) {
			return null;
		}
		//	The line contains SUMMARY:
		else if (line.startsWith("SUMMARY")) {
			return null;
		}
		//	The line contains CATEGORIES:
		else if (line.startsWith("CATEGORIES")) {
			return null;
		}
		//	The line contains CLASS:
		else if (line.startsWith("CLASS")) {
			return null;
		}
		//	The line contains LAST-MODIFIED:
		else if (line.startsWith("LAST-MODIFIED:")) {
			return vNoteTimeParsing(line);
		}
		//	The line contains END:VNOTE
		else if (line.startsWith("END:VNOTE")) {
			// Builds the output time line before clearing the held times, so the next record
			// cannot reuse this record's values.
			vntTag++;
			String time = vNoteTime();
			mModifyTime = null;
			mCreateTime = null;
			return time;
		}
		//	The line contains X-SH-CATEGORIES:
		else if (line.startsWith("X-SH-CATEGORIES:")) {
			return null;
		}
		//	The line contains X-DCM-DATALINKID:
		else if (line.startsWith("X-DCM-DATALINKID")) {
			return null;
		}
		else {
			return line;
		}
	}
	
	/**
	 * Drops everything up to and including the first semicolon. For example
	 * BODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Hi becomes
	 * CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Hi, while BODY:Hi, having no semicolon, is returned
	 * whole.
	 */
	public static String vNoteBodyParsing(String line) {
		String body;
		int seperator;
		body = line;
		seperator = body.indexOf(';');
		
		if (seperator >= 0)
			body = body.substring(seperator + 1);
		
		return body;
	}
	
	/**
	 * Any line containing LAST-MODIFIED: is stored as the modify time and every other line as the
	 * create time; a later line of the same kind replaces an earlier one. Always returns null, so
	 * checkPrefix drops the line itself.
	 */
	public String vNoteTimeParsing(String line) {
		if (line.contains(LAST_MODIFIED)) {
			mModifyTime = line;
		}
		else {
			mCreateTime = line;
		}
		return null;
	}
	
	/**
	 * Prefers the modify time, then the create time, then the current local time, and strips a
	 * held line through its first colon. For example a held LAST-MODIFIED:X gives DCREATED:X, so
	 * the output carries the DCREATED prefix whichever source was used.
	 */
	public String vNoteTime() {
		String dateString = null;
		
		if (mModifyTime == null) {
			if (mCreateTime == null) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat(TIME_FORMAT_STRING);
				dateString = dateFormatter.format(System.currentTimeMillis());
			}
			else {
				dateString = mCreateTime;
				int seperator = dateString.indexOf(':');
				if (seperator >= 0)
					dateString = dateString.substring(seperator + 1);
			}
		}
		else {
			dateString = mModifyTime;
			int seperator = dateString.indexOf(':');
			if (seperator >= 0)
				dateString = dateString.substring(seperator + 1);
		}
		return DCREATED + dateString;
	}
}
