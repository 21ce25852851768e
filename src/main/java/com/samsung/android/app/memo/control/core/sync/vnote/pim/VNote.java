/*
 * Reads a vNote file line by line from a URI and keeps only the lines memo import needs.
 * checkPrefix decides per line: header and metadata lines are dropped, BODY lines lose their
 * leading property name, DCREATED and LAST-MODIFIED lines are stored in instance fields, and each
 * END:VNOTE line is replaced by a DCREATED line built from the stored time by vNoteTime. The
 * stored times are cleared at each END, so lines must be fed in file order, one note at a time.
 * getFileLineCount counts notes on its own by matching BEGIN and END lines.
 */
package com.samsung.android.app.memo.control.core.sync.vnote.pim;

import android.net.Uri;

import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VNote {

	public static final String TAG = "VNote";

	/**
	 * Line prefixes matched with startsWith in checkPrefix and getFileLineCount; BODY is a
	 * complete header with UTF-8 quoted-printable parameters.
	 */
	public static final String BEGIN = "BEGIN:VNOTE";
	public static final String END = "END:VNOTE";
	public static final String VERSION = "VERSION:1.1";
	public static final String BODY = "BODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";	
	public static final String LAST_MODIFIED = "LAST-MODIFIED:";
	public static final String DCREATED = "DCREATED:";
	
	public String KEY_TITLE = "title";
	public String KEY_CONTENT = "content";
	public String KEY_MODIFY = "modify_t";
	public String KEY_CREATE = "create_t";
	// The past modify/create date in vnote format
	private String mModifyTime;
	/**
	 * Together with mModifyTime, holds the whole line, prefix included, until vNoteTime uses and
	 * clears it.
	 */
	private String mCreateTime;
	
	public static String mNewLine = "\r\n";
	/**
	 * Static, so every VNote shares this count and it only grows: BEGIN, VERSION, DCREATED and END
	 * lines each add one.
	 */
	public static int vntTag = 0;
	public static final int vntTagRequired = 5;
	/**
	 * No zone suffix; SimpleDateFormat formats in the default time zone.
	 */
	private static final String TIME_FORMAT_STRING = "yyyyMMdd'T'HHmmss";

	

	StringBuilder mStrBuilder = new StringBuilder();
	public static final int PARSE_ERROR = -1;

	/**
	 * Decodes with the platform default charset and keeps each non-null result of checkPrefix. A
	 * URI that java.net.URL cannot parse fails as MalformedURLException, which is an IOException.
	 */
	public ArrayList<String> readFile(Uri uri) throws IOException {
		URL aURL = new URL(uri.toString());
		// Open the stream from the URL
		InputStream uin = aURL.openStream();
		InputStreamReader ir = new InputStreamReader(uin);
		BufferedReader br = new BufferedReader(ir);

		String tmp = null;
		ArrayList<String> arrString = new ArrayList<String>();
		try {
			while ((tmp = br.readLine()) != null) {
				// checking each line from vnt
				if(checkPrefix(tmp) != null){
					arrString.add(checkPrefix(tmp));
				}
			}
		} catch (IOException e) {
			Logger.e(TAG, "readFile()", e);
			throw e;
		} finally {
			// Don't forget to close both of the streams
			ir.close();
			uin.close();
			br.close();				
		}
		return arrString;
	}
	 
	/**
	 * Counts notes as lines starting with BEGIN:VNOTE and END:VNOTE and returns the count only
	 * when both match; e.g. 3 BEGIN lines and 2 END lines give 0.
	 */
	public int getFileLineCount(Uri uri) throws IOException {
		int vntItemCount =0;
		int beginCount = 0 , endCount = 0;
		URL aURL = new URL(uri.toString());
		// Open the stream from the URL
		InputStream uin = aURL.openStream();
		InputStreamReader ir = new InputStreamReader(uin);
		BufferedReader br = new BufferedReader(ir);
		// get the data from URI
		String tmp = null;
		try {
			while ((tmp = br.readLine()) != null) {
				if (tmp.startsWith(BEGIN)) {
					beginCount++;
					continue;
				} else if (tmp.startsWith(END)) {
					endCount++;
				}
			}
		} catch (IOException e) {
			Logger.e(TAG, "readFile()", e);
			throw e;
		} finally {
			// Don't forget to close both of the streams
			ir.close();
			uin.close();
			br.close();
		}
		
		vntItemCount = ( beginCount == endCount ? beginCount : 0); 
			  
			  
			return vntItemCount;
	}
	
   /**
    * Filters lines exactly as readFile(Uri) does.
    */
   public ArrayList<String> readFile(Uri uri, int itemCount) throws IOException {
		URL aURL = new URL(uri.toString());
		// Open the stream from the URL
		InputStream uin = aURL.openStream();
		InputStreamReader ir = new InputStreamReader(uin);
		BufferedReader br = new BufferedReader(ir);

		String tmp = null;
		// get the data from URI
		ArrayList<String> arrString = new ArrayList<String>();
		
		try {
			while ((tmp = br.readLine()) != null) {
				if(checkPrefix(tmp) != null){
					arrString.add(checkPrefix(tmp));
				}
			}

		} catch (IOException e) {
			Logger.e(TAG, "readFile()", e);
			throw e;
		} finally {
			// Don't forget to close both of the streams
			ir.close();
			uin.close();
			br.close();
		}
		return arrString;
		
   }   
	
	/**
	 * Returns null to drop a line; lines matching no prefix, such as quoted-printable continuation
	 * lines of a body, pass through unchanged. END lines become "DCREATED:<time>" via vNoteTime,
	 * so a timestamp line follows each note's body.
	 */
	public String checkPrefix(String tmp) {
		// counting vntTag for each txt data
		if (tmp.startsWith(VNote.BEGIN)) {
			vntTag++;
			tmp = null;
		} else if (tmp.startsWith(VERSION)) {
			vntTag++;
			tmp = null;
		} else if (tmp.startsWith("BODY")) {
			String body = tmp;
			body = vNoteBodyParsing(body);
			tmp = body;
		} else if (tmp.startsWith(DCREATED)) {
			vntTag++;
			tmp = vNoteTimeParsing(tmp);
		} else if (tmp.startsWith("X-IRMC-LUID")) {
			tmp = null;
		} else if (tmp.startsWith("SUMMARY")) {
			tmp = null;
		} else if (tmp.startsWith("CATEGORIES")) {
			tmp = null;
		} else if (tmp.startsWith("CLASS")) {
			tmp = null;
		} else if (tmp.startsWith(LAST_MODIFIED)) {
			tmp = vNoteTimeParsing(tmp);
		} else if (tmp.startsWith(END)) {			
			vntTag++;
			tmp = vNoteTime();
		} else if (tmp.startsWith("X-SH-CATEGORIES:")) {
			tmp = null;
		} else if (tmp.startsWith("X-DCM-DATALINKID")) {
			tmp = null;
		}
		
		return tmp;
	}

	/**
	 * Example: "BODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Hi" becomes
	 * "CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Hi"; a line without ';' comes back unchanged.
	 */
	public static String vNoteBodyParsing(String body) {
		
		// strips everything up to the first semicolon(;)
		// BODY;CHARSET=XXX-XXX-XXX:blabla.....
		int sep = body.indexOf(';');
		String tmpBody = body;
		if (sep >= 0) {
			tmpBody = body.substring(sep +1);
		}
		return tmpBody;
	}

	//LAST-MODIFIED:20120221T045209Z
	//LAST-MODIFIED:20120408T182538
	//DCREATED:20120219T005530Z
	//DCREATED;VALUE=DATE-TIME:[DATE]T[TIME]
	public String vNoteTimeParsing(String time) {
		// Any line without LAST-MODIFIED is stored as the creation time; returning null drops the
		// line from the output.
		if (time.contains(LAST_MODIFIED)) {
			mModifyTime = time;
		} else {
			mCreateTime = time;
		}
		
		return null;
	}


	/**
	 * Prefers the stored modify time, then the create time, then the current time; text up to the
	 * first ':' is removed, e.g. "LAST-MODIFIED:20120221T045209Z" gives
	 * "DCREATED:20120221T045209Z".
	 */
	public String vNoteTime() {
		// result should be like  DCREATED:20120307T074904Z
		String time = null;// modify_t, create_t
		if(mModifyTime == null) {
		  time = mCreateTime;
  			if (time == null){
  				SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_STRING);
					long locTime = System.currentTimeMillis();
					time = sdf.format(locTime);
  			} else {
  			  int sep = time.indexOf(':');
    			if (sep >= 0) {
    				time = time.substring(sep +1);
    			}
  			}
		} else {
			time = mModifyTime;
			int sep = time.indexOf(':');
			if (sep >= 0) {
				time = time.substring(sep +1);
			}
		}
		
		// Clearing both keeps the next note from inheriting this note's times.
		mModifyTime = null;
		mCreateTime = null;
		return DCREATED + time;
	}
}
