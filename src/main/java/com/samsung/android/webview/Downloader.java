/*
 * Hands a WebView download to the system DownloadManager, saving it in the public Downloads
 * directory. startDownload builds the request, asks getDownloadFileName for a destination name,
 * adds WebView cookies and the user agent, and enqueues it. Naming prefers a filename parsed from
 * the Content-Disposition header, decodes a UTF-8 Base64 encoded word, strips any path, and adds a
 * "-N" suffix until the name is unused. When the request or its destination cannot be created, the
 * download is logged and dropped.
 */
package com.samsung.android.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Downloader {
	
	private static final String TAG = "Downloader";
	private Context mContext;
	private String mUrl;
	private String mUserAgent;
	private String mMimetype;
	private String mContentDisposition;
	
	public Downloader(Context context, String url, String uAgent, String contentDisposition, String mimetype) {
		mContext = context;
		mUrl = url;
		mUserAgent = uAgent;
		mContentDisposition = contentDisposition;
		mMimetype = mimetype;
	}
	
	public void startDownload() {
		Uri surl = Uri.parse(mUrl);
		DownloadManager.Request request;
		try {
			// The Request constructor throws IllegalArgumentException for URIs that are not HTTP
			// or HTTPS; nothing is enqueued in that case.
			request = new DownloadManager.Request(surl);
		} 
		catch(IllegalArgumentException e) {
			Log.e(TAG, "Exception trying to create DownloadManager request :", e);
			return;
		}
		request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        
        try {
        	// setDestinationInExternalPublicDir throws IllegalStateException when the Downloads
        	// directory cannot be used.
        	request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getDownloadFileName());
        }
        catch (IllegalStateException ex) {
        	Log.e(TAG, "Exception trying to create Download dir :", ex);
        	return;
        }
        
        request.setMimeType(mMimetype);
        request.setDescription(surl.getHost());
        // Cookies come from the WebView cookie store for this URL so the server sees the page's
        // session.
        String cookies = CookieManager.getInstance().getCookie(mUrl);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", mUserAgent);
        DownloadManager dManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        dManager.enqueue(request);
	}
	
	public String getDownloadFileName() {
		String fileName = getFileNameFromContentDisposition(mContentDisposition);
		if(fileName != null) {
			fileName = checkIsInEncodedWordFormat(fileName);
			// The leading "/" makes guessFileName treat the name as the last URL path segment; it
			// may add an extension taken from the MIME type.
			fileName = URLUtil.guessFileName("/" + fileName, null, mMimetype);
		}
		else {
			fileName = URLUtil.guessFileName(mUrl, mContentDisposition, mMimetype);
		}
		
		// Runs whenever a header exists, even when no filename was parsed from it and the name was
		// guessed from the URL.
		if(mContentDisposition != null) {
			fileName = stripPath(checkIsInEncodedWordFormat(fileName));
		}
		
		File dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(dirPath, fileName);
		if (file.exists()) {
		    // A position below 1 means no dot or only a leading dot, so ".bashrc" becomes
		    // ".bashrc-1" while "a.pdf" becomes "a-1.pdf".
		    int extensionPosition = fileName.lastIndexOf(".");

		    String baseName = extensionPosition < 1 ? fileName
		            : fileName.substring(0, extensionPosition);
		    String fileExtension = extensionPosition < 1 ? ""
		            : fileName.substring(extensionPosition);
		    int index = 1;
		    fileName = baseName + '-' + index + fileExtension;
		    File renamedFile = new File(dirPath, fileName);
		    // Counts upward until a free name is found, giving "a-2.pdf" when "a-1.pdf" also
		    // exists.
		    while (renamedFile.exists()) {
		        fileName = baseName + '-' + ++index + fileExtension;
		        renamedFile = new File(dirPath, fileName);
		    }
		}
		return fileName;
	}
	
	private String stripPath(String fileName) {
		// Keeps the text after the last '/'; an empty name, "." or ".." falls back to a name
		// guessed from the URL alone.
		String name = fileName.substring(fileName.lastIndexOf('/') + 1);
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			name = URLUtil.guessFileName(mUrl, null, mMimetype);
		}
		return name;
	}
	
	
	/** Regex used to parse content-disposition headers. */
    private static final Pattern CONTENT_DISPOSITION_PATTERN_ATTACHMENT = Pattern
            .compile("attachment;\\s*filename\\s*=\\s*\"?([^\"]*)\"?",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Tried only when the attachment pattern finds nothing.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN_INLINE = Pattern
            .compile("inline;\\s*filename\\s*=\\s*\"?([^\"]*)\"?",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Captures charset, encoding and encoded text from a "=?charset?encoding?text?=" word.
     */
    private static final Pattern CONTENT_DISPOSITION_ENCODED_WORD_PATTERN = Pattern
            .compile("=\\?([^\\?]*)\\?([^\\?]*)\\?([^\\?]*)\\?=");

    /**
     * Parse the Content-Disposition HTTP Header for a filename.
     * The attachment and inline types are supported, and the filename
     * value may be quoted or unquoted.
     */
    private static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher mAttachmentMatcher = CONTENT_DISPOSITION_PATTERN_ATTACHMENT
                    .matcher(contentDisposition);
            Matcher mInlineMatcher = CONTENT_DISPOSITION_PATTERN_INLINE
                    .matcher(contentDisposition);
            String filename = null;
            // An attachment filename takes precedence over an inline one.
            if (mAttachmentMatcher.find()) {
                filename = mAttachmentMatcher.group(1);
            } else {
                if (mInlineMatcher.find()) {
                    filename = mInlineMatcher.group(1);
                }
            }
            if (filename != null) {
                // Drops trailing parameters that an unquoted value captures, so "report.pdf;
                // size=10" yields "report.pdf".
                String[] splitFilename = filename.split(";");
                if (splitFilename.length > 0) {
                	filename = splitFilename[0];
                }
                return filename;
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse
            // the header
        }
        return null;
    }

    /**
     * Returns the file name from a Content-Disposition header without any
     * leading path, or null if none is found.
     */
    public static String getFileNameFromContentDisposition(String contentDisposition) {
        String filename = null;
        if (contentDisposition != null) {
            filename = parseContentDisposition(contentDisposition);
            if (filename != null) {
                // With no '/', lastIndexOf gives -1, so the index is 0 and the name is kept;
                // "dir/a.txt" gives index 4 and "a.txt".
                int mIndex = filename.lastIndexOf('/') + 1;
                if (mIndex > 0) {
                    filename = filename.substring(mIndex);
                }
            }
        }
        return filename;
    }


    /**
     *  Decodes a file name in UTF-8 Base64 encoded word format; other
     *  names are returned unchanged.
     */
    public static String checkIsInEncodedWordFormat(String fileName) {
        try {
            Matcher mMatcher = CONTENT_DISPOSITION_ENCODED_WORD_PATTERN
                    .matcher(fileName);
            // Only the UTF-8 charset with B (Base64) encoding is decoded; other charsets or
            // encodings return the name unchanged.
            if (mMatcher.find()) {
                if (mMatcher.group(1).equalsIgnoreCase("UTF-8")) {
                    if (mMatcher.group(2).equalsIgnoreCase("B")) {
                        String fileNameFromEncodedWordFormat = mMatcher
                                .group(3);
                        byte[] encodedValueByte = fileNameFromEncodedWordFormat
                                .getBytes();
                         // The decoded text replaces the whole name, so any characters around the
                         // encoded word are lost. Malformed Base64 raises
                         // IllegalArgumentException, which is caught, and the input is returned; a
                         // null input returns null.
                         fileName = new String(Base64.decode(encodedValueByte,
                                0));                       
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return fileName;
    }	
	
}
