/*
 * Turns vNote (.vnt) data received through an Intent into memo text. getUri resolves the Intent to
 * a file or stream URI, copying Google Docs attachments to a local temp .vnt file first.
 * getItemCount and readFile then pass that URI to one VNote instance, which counts the notes or
 * filters the file's lines. pasreVNT works instead on vNote text already in memory, cutting out
 * each body value and decoding it through decodeText, which cleans quoted-printable escapes and
 * soft breaks before Commons Codec decodes the bytes. The VNote instance keeps the pending note
 * times between lines, so all reads through this manager share that state.
 */
package com.samsung.android.app.memo.control.core.sync.vnote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.sync.vnote.pim.VNote;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class VNoteManager{
	private static final String TAG = "VNoteManager";
	/**
	 * Shared parser; its stored modify and create times, and the static tag counter in VNote,
	 * carry across every call made through this manager.
	 */
	private VNote mVn = new VNote();

	public ArrayList<String> decodeVNote(Uri uri) throws IOException {

		return mVn.readFile(uri);

	}

	/**
	 * Resolution order: Intent data first; for Google Docs data the content is copied to
	 * SNB_TMP_FOLDER_PATH/<name>.vnt and that file URI is returned; for other data, or no data,
	 * EXTRA_STREAM wins when present. Returns null for a null Intent or when neither source is
	 * set.
	 */
	private Uri getUri(Context ctx, Intent i) {
		Uri uri = null;
		if (i != null) {
			uri = i.getData();

			if (uri != null) {
				if(uri.toString().contains("com.google.android.apps.docs")){// google docs vnt sent from gmail
						String fileName = Utils.getTitle(uri.toString());
						// Keeps only the last path segment so the temp copy lands directly in the
						// temp folder.
						fileName = new File(String.valueOf(fileName)).getName();
						fileName = Utils.SNB_TMP_FOLDER_PATH + fileName +".vnt";
						FileHelper.writeFileFromURI(ctx, uri, fileName);
						File fa = new File(fileName);//absolutePath
						// VNote opens URIs through java.net.URL, so the local file URI is handed
						// on instead of the original one.
						uri =Uri.fromFile(fa);
				} else {
					if (i.hasExtra(Intent.EXTRA_STREAM)) {// get uri including file name
						uri = (Uri) i.getExtras().get(Intent.EXTRA_STREAM);
					}
				}
			} else {
				if (i.hasExtra(Intent.EXTRA_STREAM)) {// get uri including file name
						uri = (Uri) i.getExtras().get(Intent.EXTRA_STREAM);
				}
			}
		}
		return uri;
	}

	/**
	 * Returns 0 for a null Intent, an unresolved URI, a read error, or a file whose BEGIN and END
	 * counts differ.
	 */
	public int getItemCount(Context ctx, Intent i) {
		if (i != null) {
			Uri uri = getUri(ctx, i);

			if (uri != null) {
				try {
					return mVn.getFileLineCount(uri);
				} catch (IOException e) {
					Logger.e(TAG, "getItemCount() ", e);
				}
			}
		}
		return 0;
	}

	/**
	 * Joins the lines VNote kept (body lines plus one synthesized DCREATED line per note) with
	 * '\n' between them and no trailing newline. Returns null when no URI resolves or when nothing
	 * was appended, including a read error before the first line.
	 */
	public StringBuilder readFile(Context ctx, Intent i) {
		StringBuilder strBulider = null;
		Uri uri = getUri(ctx, i);
		if (uri == null) {
			return null;
		}

		strBulider = new StringBuilder();

		try {
			

			ArrayList<String> vNoteArray = decodeVNote(uri);
			int vNoteArraySize = vNoteArray.size();

			for (int j = 0; j < vNoteArraySize; j++) {
				strBulider.append(vNoteArray.get(j));
				if (j < vNoteArray.size() - 1) {
					// to differentiate multiple vnt files
					strBulider.append('\n');
				}
			}

		} catch (IOException e) {
			Logger.e(TAG, " readFile() ", e);
		}
		if (strBulider.toString().length() == 0) {
			strBulider = null;
		}
		return strBulider;
	}
	
	/**
	 * Expects data to hold BEGIN:VNOTE ... END:VNOTE blocks, each with a "BODY;CHARSET" property,
	 * with BEGIN before END; returns one decoded body per block, in order.
	 */
	public ArrayList<String> pasreVNT(String data){
		ArrayList<String> vntList = new ArrayList<String>();
		int startIndex = 0;
		int endIndex = 0;
		int headerIndex = 0;
		String vntData = "";
		
		while(data.length() > 0){
			startIndex = data.indexOf(VNote.BEGIN);
			endIndex = data.indexOf(VNote.END);
			vntData = data.substring(startIndex, endIndex + VNote.END.length());
			headerIndex = vntData.indexOf("BODY;CHARSET");
			// Everything before the body header is dropped; the LAST-MODIFIED and DCREATED cuts
			// below then trim the trailing properties so only the body header, value and line
			// breaks remain.
			vntData = vntData.substring(headerIndex);
			
			int creatorIdx = vntData.indexOf(VNote.LAST_MODIFIED);
			if(creatorIdx > 0){
				vntData = vntData.substring(0, creatorIdx);
			}
			
			creatorIdx = vntData.indexOf(VNote.DCREATED);
			if(creatorIdx > 0){
				vntData = vntData.substring(0, creatorIdx);
			}
			
			int bodyIndex = vntData.indexOf(':');
			if (bodyIndex < 0) {
				bodyIndex = vntData.length();
			}
			// Header parameters come before the first ':'; e.g.
			// "BODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Hi=0D=0A" gives tokens BODY,
			// CHARSET=UTF-8 and ENCODING=QUOTED-PRINTABLE, with value "Hi=0D=0A".
			String[] arrStr = vntData.substring(0, bodyIndex).split(";");
			int arrStrLength = 0;
			String codeType = "UTF-8";
			String vntCont = "";
			
			for(arrStrLength = 0; arrStrLength < arrStr.length; arrStrLength++){
				if(arrStr[arrStrLength].startsWith("CHARSET")){
					codeType = arrStr[arrStrLength].split("=")[1];
				} else if(arrStr[arrStrLength].startsWith("ENCODING=QUOTED-PRINTABLE")){
					// Without an ENCODING=QUOTED-PRINTABLE token vntCont stays empty, so that
					// block yields an empty string.
					vntCont = vntData.substring(bodyIndex + 1);
				}
			}
			
			// Always decoded as quoted-printable; codeType stays UTF-8 when no CHARSET token
			// appears.
			vntCont = decodeText(vntCont, codeType, "QUOTED-PRINTABLE");
			vntList.add(vntCont);
			
			// Stops when END:VNOTE is the last thing in data; otherwise the loop continues on the
			// remainder after it.
			if(endIndex + VNote.END.length() >=  data.length()){
				break;
			}
			data = data.substring(endIndex + VNote.END.length());
		}
		return vntList;
	}
	
	/**
	 * Types other than quoted-printable are only round-tripped through charSet. For
	 * quoted-printable: clean escapes, join soft-wrapped lines, decode the bytes with Commons
	 * Codec, then build the string in charSet, or in the default charset if charSet is
	 * unsupported.
	 */
	private String decodeText(String encodedText, String charSet, String decodeType) {
		String decodedText = null;

		if (decodeType == null || !"QUOTED-PRINTABLE".equals(decodeType)) {
			return encodeString(encodedText, charSet);
		}

		StringBuilder tmpSb = new StringBuilder();
		int len = encodedText.length();
		// character following the last '=' seen
		char c0 = '\0';
		// Worked: "a= b" becomes "a b" (the escaped space is kept, the '=' dropped); "a==b"
		// becomes "a=b", because c0 stays '=' only until the next '=' resets it.
		for (int index = 0; index < len; index++) {
			char c = encodedText.charAt(index);
			// Fix the encoding problem
			if ('=' == c && index < len -1) {
				c0 = encodedText.charAt(index + 1);
				if (c0 == ' ' || c0 == '\t') {
					tmpSb.append(c0);
					// when encountering safe space, skip it and continue
					index++;
					continue;
				} 
			}
			if(c0 != '='){
				tmpSb.append(c);
			}
		}
		
		encodedText = tmpSb.toString();
		tmpSb.setLength(0);
		// Reuses tmpSb as the scratch buffer for getLines, which is why it is cleared before and
		// after.
		String[] lines = getLines(encodedText, tmpSb);
		
		tmpSb.setLength(0);
		// A trailing '=' is a quoted-printable soft break, so it is removed and lines are joined
		// with no separator; real line breaks must arrive encoded as =0D=0A.
		for (String line : lines) {  
			if (line.endsWith("=")) {
				line = line.substring(0, line.length() -1);
			}
			tmpSb.append(line);
		}
		
		byte[] tmpArr = null;
		try {
			tmpArr = tmpSb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			tmpArr = tmpSb.toString().getBytes();
		} finally {
			try {
				// Runs after either getBytes branch; an invalid escape, such as '=' followed by
				// non-hex characters, makes the whole block decode to "".
				tmpArr = QuotedPrintableCodec.decodeQuotedPrintable(tmpArr);
			} catch (DecoderException e) {
				Logger.e(TAG, " decodeText ", e);
				return "";
			}
		}
		
		
		try {
			// Uses the block's own CHARSET parameter; unknown names fall back to the platform
			// default.
			decodedText = new String (tmpArr, charSet);
		} catch (UnsupportedEncodingException e) {
			decodedText = new String(tmpArr);
		}
 
		return decodedText;
	}
	
	/**
	 * Splits on "\n", "\r" or "\r\n" (one break), keeping empty lines between breaks but dropping
	 * an empty final segment; e.g. "ab=\r\ncd" gives ["ab=", "cd"]. Writes into the caller's
	 * builder and leaves the last segment in it.
	 */
	private String [] getLines(String input, StringBuilder tmpNameSb) {
		int len = input.length();
		StringBuilder tmpNameSbInstance = tmpNameSb;
		ArrayList<String> tmpList = new ArrayList<String>();
		for (int index = 0; index < len; index ++) {
			char c = input.charAt(index);
			if(c == '\n') {
				tmpList.add(tmpNameSbInstance.toString());
				tmpNameSbInstance.setLength(0);
			} else if (c == '\r') {
				tmpList.add(tmpNameSbInstance.toString());
				tmpNameSbInstance.setLength(0);
				if (index < len -1) {
					char c0  = input.charAt(index + 1);
					if (c0 == '\n') {
						index ++;
					}
				}
			} else {
				tmpNameSbInstance.append(c);
			}
		}
		
		String end = tmpNameSbInstance.toString();
		if(end.length() > 0) {
			tmpList.add(end);
		}
		
		return tmpList.toArray(new String[0]);
	}
	
	/**
	 * Encodes with charsetName and decodes back with it, so characters that charset cannot map
	 * come back as its replacement character.
	 */
	private String encodeString(String originalText, String charsetName) {
		 
		 Charset origCharset = Charset.forName(charsetName);
		 ByteBuffer bb = origCharset.encode(originalText);
		 byte[] bytesArray = new byte[bb.remaining()];
		 bb.get(bytesArray);

		 String encGSM = null;
		 try {
			 encGSM = new String(bytesArray, charsetName);
		 } catch (UnsupportedEncodingException e) {
		 }

		 return encGSM;
	}
}
