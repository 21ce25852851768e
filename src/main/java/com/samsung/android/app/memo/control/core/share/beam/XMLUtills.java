/*
 * Packs one memo into a zipped ".memo" file for sharing, and unpacks such a file back into a memo
 * Session. On export, createXMLFile loads a Session and creates a per-UUID staging folder in the
 * app cache with a "media" subfolder. It copies each inline image and any voice recording into
 * that subfolder, rewrites their URIs to "/media/<name>", writes memo_content.xml beside them, and
 * passes the folder to MemoZipHelper to zip into the external ShareMemo folder. On import,
 * readXMLFile unzips into a fresh cache folder, parses the header and contents, re-adds the images
 * and voice file to the Session, then sets its content, title, favourite flag and XML content.
 * Instance fields carry paths and strings from one step to the next, so each export or import must
 * run its own steps in order.
 */
package com.samsung.android.app.memo.control.core.share.beam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.model.sync.SyncParseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the per-share state as instance fields, so one instance should run one export or import at
 * a time.
 */
public class XMLUtills {
    private static String TAG = "XMLUtills";
    private Context mContext;
    private static final String PACKAGE_NAME_ABEAM = "com.android.nfc"; 
    private static final String PACKAGE_NAME_SBEAM = "com.sec.android.directshare"; 
    /**
     * Evaluated once at class load; appending "" turns the File into its path string.
     */
    public static String ROOTFOLDER = Environment.getExternalStorageDirectory() + ""; 
    public static String APP_FOLDER = "ShareMemo"; 
    /**
     * Built from ROOTFOLDER and APP_FOLDER at class initialisation, so changing those public
     * fields later does not change it.
     */
    public static String NFC_DIR = ROOTFOLDER + File.separator + APP_FOLDER; 
    public static String TEMP_DIR = ".temp"; 
    private String mDestFile; 
    /**
     * Staging folder for an export, set by createMemoFile and always ending in "/" so that memoZip
     * gets a folder path.
     */
    private String mTempZipPath; 
    /**
     * Import folder "unzip_<millis>"; parseXML, translateHtmlContent, insertVoiceAttachment and
     * isInsideUnzipDir resolve paths against it, and mHandler deletes it.
     */
    private String mTempUnZipPath; 
    private File mRootDir;
    private File mRootTempDir;
    private String mContent;
    private String mTitle;
    /**
     * HTML content with image URIs replaced by "/media/<name>"; customHtmlParser sets it and
     * createXMLFile writes it into the content element.
     */
    private String convertedContent;
    private String mXmlContent;
    private String mUUID;
    private boolean mFavourite;
    private File memofile;
    private FragmentActionInterface mFragmentAction;

    /**
     * The "media" folder inside the staging folder; it must be set before copyFileFromInputStream
     * runs.
     */
    private String mMediaTempath; 
    private String mExternalMediaTempath; 
    /**
     * When true, images are also copied into ShareMemo/.temp with ".jpg" appended, and their file
     * URIs are collected for getUriList.
     */
    private boolean needExternalFileCreation = false;

    /**
     * The only message codes sent to mHandler and mZipHandler.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAIL = -1;

    /**
     * Tag and attribute names shared by the writer and the parser, so changing one changes the
     * file format both sides expect.
     */
    private static String XML_TAG_MEMO = "memo"; 
    private static String XML_TAG_MEMO_VERSION = "Version"; 
    private static String XML_TAG_HEADER = "header"; 
    private static String XML_TAG_MEMO_META = "meta"; 
    private static String XML_TAG_MEMO_META_TITLE = "title"; 
    private static String XML_TAG_MEMO_META_UUID = "uuid"; 
    private static String XML_TAG_MEMO_META_CREATEDTIME = "createdTime"; 
    private static String XML_TAG_CONTENTS = "contents"; 
    private static String XML_TAG_CONTENTS_CONTENT = "content"; 
    private static String XML_TAG_MEMO_META_FAVOURITE = "favourite"; 
    private static String XML_TAG_XML_CONTENTS_CONTENT = "xml_content"; 
    private static String XML_TAG_CONTENTS_VOICE_CONTENT = "voice_content";

    private static String EXT = ".memo"; 
    
    /**
     * Entries build up over the life of the instance; getUriList returns this same list object.
     */
    private ArrayList<Uri> fileUriList;
    
    /**
     * The context must implement FragmentActionInterface, or the cast throws ClassCastException.
     * mkdir creates only one level, so each folder's parent must already exist.
     */
    public XMLUtills(Context context) {
        mContext = context;
        mFragmentAction = (FragmentActionInterface) context;
        if (mRootDir == null) {
        	mRootDir = new File(NFC_DIR);
        	if (!mRootDir.exists()) {
        		mRootDir.mkdir();
        	}
        }
        if (mRootTempDir == null) {
        	mRootTempDir = new File(context.getCacheDir().getAbsolutePath() +File.separator + APP_FOLDER);
        	if (!mRootTempDir.exists()) {
        		mRootTempDir.mkdir();
        	}
        }
        
        fileUriList = new ArrayList<Uri>();
    }
    
    public void setNeedExternalFileCreation(boolean isReq){
        needExternalFileCreation = isReq;
    }

    /**
     * Returns null for a null name. The result of mkdirs is ignored, so an existing folder is
     * reused. Callers call getAbsolutePath on the result directly, so they must pass a non-null
     * name.
     */
    private File createTempPath(File mFile, String nFilename) {
    	if (nFilename == null) {
    		return null;
    	}
		File tempDIR = new File(mFile, nFilename);
		tempDIR.mkdirs();
		return tempDIR;
	}

	/**
	 * Depth-first delete. listFiles returns null for a missing path or a plain file, and then
	 * nothing is deleted, not even the path itself.
	 */
	public static void deleteDir(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File _file : files) {
				if (_file.isDirectory()) {
					deleteDir(_file.getAbsolutePath());
				} else {
					_file.delete();
				}
			}
			dir.delete();
		}
	}

	/**
	 * Writes the stream to mMediaTempath/filename. When shouldOverwrite and
	 * needExternalFileCreation are both true, it also copies the bytes into the external temp
	 * folder as filename + ".jpg". Returns null on an IOException. The input stream is closed in
	 * every case.
	 */
	private File copyFileFromInputStream(InputStream mInputstream, String filename, boolean shouldOverwrite) {
        OutputStream mOutputstream = null;
        OutputStream mOutputstreamExt = null;
        File mExFile = null;
        File mFile = null;
        try {
            File mDir = new File(mMediaTempath);
            mFile = new File(mDir, filename);
            mFile.setWritable(true, true);
            mOutputstream = new FileOutputStream(mFile);
            if (shouldOverwrite && needExternalFileCreation){
                File mExtDir = new File(mExternalMediaTempath);
                mExFile = new File(mExtDir, filename+".jpg");
                mExFile.setWritable(true, true);
                mOutputstreamExt = new FileOutputStream(mExFile);
            }
            
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] resBuf = new byte[1024];
            int resLen = 0;
            while ((resLen = mInputstream.read(resBuf)) > 0) {
                mOutputstream.write(resBuf, 0, resLen);
                if (shouldOverwrite && needExternalFileCreation)
                    mOutputstreamExt.write(resBuf, 0, resLen);
            }
            // The external URI is recorded only after the whole copy has succeeded.
            if (shouldOverwrite && needExternalFileCreation)
                fileUriList.add(Uri.fromFile(mExFile));

        } catch (IOException e) {
            Logger.d(TAG, "copyFileFromInputStream from " + filename, e);
            return null;
        } finally {
            try {
                if (mOutputstream != null) {
                    mOutputstream.close();
                }
                if (mOutputstreamExt != null) {
                    mOutputstreamExt.close();
                }
                mInputstream.close();
            } catch (IOException e) {
                Logger.d(TAG, "copyFileFromInputStream from " + filename, e);
            }
        }
        return mFile;
    }

    /**
     * For memoID "abc", this creates ".../cache/ShareMemo/abc/" and
     * ".../cache/ShareMemo/abc/media". It must run before any media copy, because
     * copyFileFromInputStream reads mMediaTempath.
     */
    private void createMemoFile(String memoID) {
    	mTempZipPath = createTempPath(mRootTempDir, memoID).getAbsolutePath();
    	if (mTempZipPath != null && !mTempZipPath.endsWith("/")) {
    		mTempZipPath += "/";
    	}
    	File mTempZipPathFile = new File(mTempZipPath);
    	File tempDir = new File(mRootDir, TEMP_DIR);
    	// Removes files left in ShareMemo/.temp by an earlier share. File.delete has no effect on
    	// a non-empty subfolder, so only plain files go.
    	if (tempDir != null && tempDir.isDirectory()) {
    		String[] children = tempDir.list();
    		if (children != null) {
    			for (int i = 0; i < children.length; i++) {
    				new File(tempDir, children[i]).delete();
    			}
    		}
    	}
    	
    	mMediaTempath = createTempPath(mTempZipPathFile, "media").getAbsolutePath();
    	
    	if (needExternalFileCreation){
            mExternalMediaTempath = createTempPath(mRootDir, TEMP_DIR).getAbsolutePath();

            // The ".nomedia" marker is the Android convention that keeps the media scanner from
            // indexing the copied images.
            File noMedia = new File(mExternalMediaTempath + "/.nomedia");
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                Logger.e(TAG,"createNewFile"+e);
            }
        }
    	
    }

    /**
     * Runs on the main looper and deletes the unzip folder for any message code, so cleanup
     * happens after parseXML reports either success or failure.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			default:
				deleteDir(mTempUnZipPath);
        		break;
        	}
        };
	};

    /**
     * Receives the zip result; only a failure is logged.
     */
    private Handler mZipHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case RESULT_SUCCESS:
				break;
			case RESULT_FAIL:
				Logger.d(TAG, "mZipHandler fail ");
				break;
			default:
				break;
			}
		};
	};

    /**
     * Names the output ShareMemo/Memo_<timestamp>.memo and zips mTempZipPath into it. Returns that
     * path after calling MemoZipHelper.zip, or null when memoID is null.
     */
    private String memoZip(String memoID) {
        String nZipFileName = null;
        if (memoID != null) {
        	mDestFile = mRootDir.getAbsolutePath() + File.separator + getMemoFileName() + EXT;
            MemoZipItem oItem = new MemoZipItem();
            oItem.mstrZipFilename = mDestFile;
            oItem.m_strZipRootpath = mTempZipPath;
            MemoZipHelper.zip(oItem, mZipHandler); 
            nZipFileName = mDestFile;
        }
        return nZipFileName;
    }
    
    public ArrayList<Uri> getUriList() {
        return fileUriList;
    }

	/**
	 * Timestamp to the millisecond; two calls within the same millisecond produce the same name.
	 */
	String getMemoFileName() {
		return "Memo_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
	}
	
	/**
	 * Scans the HTML for `<img src="URI" orientation=`. The URI starts at startPsn + 9 + 1,
	 * skipping the tag and its opening quote, and ends at endPsn - 1, which drops the closing
	 * quote. Each image gets read permission granted to two sharing packages, is copied into
	 * media, and has every occurrence of its URI replaced in both strings. Returns the rewritten
	 * XML content; convertedContent receives the rewritten HTML.
	 */
	private String customHtmlParser(String str, String content) {

		int startPsn = 0, endPsn = 0;
		String startTag = "<img src=", endTag = " orientation=";
		String convertedString = content;
		convertedContent = str;
		
		int tagLength = startTag.length();
		
            startPsn = str.indexOf(startTag, startPsn);

            // The loop ends when indexOf returns -1.
            while (startPsn > 0) {

                endPsn = str.indexOf(endTag, startPsn + 1); 
                try {

                Uri mUri = Uri.parse(Uri.decode((String) str.subSequence(tagLength + startPsn + 1,
                        endPsn - 1)));

                mContext.grantUriPermission(PACKAGE_NAME_SBEAM, mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.grantUriPermission(PACKAGE_NAME_ABEAM, mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                InputStream mIn = mContext.getContentResolver().openInputStream(mUri);

                String imageName = mUri.getPathSegments().get(1);
                
                copyFileFromInputStream(mIn, imageName, true);
                
                // String.replace changes every occurrence, so an image that appears twice is
                // rewritten once for both.
                convertedString = convertedString.replace(mUri.toString(),
                        File.separator + "media" + File.separator + imageName);
                convertedContent = convertedContent.replace(mUri.toString(),
                        File.separator + "media" + File.separator + imageName);

                startPsn = endPsn;

                // Searching again from endPsn means the same tag is never matched twice.
                startPsn = str.indexOf("<img src", startPsn);
                } catch(FileNotFoundException ex){
                   Logger.e(TAG, "FileNotFoundException :" + ex);
                   startPsn = str.indexOf("<img src", endPsn);
                }
            }
		return convertedString;
	}
    
    /**
     * For each `<img src=` in the received HTML, this reads the relative path, orientation and alt
     * text, adds the matching unzipped file to the Session as image/jpeg, and replaces the path in
     * xmlContent with the URI the Session returns. Images that are not found are left as they are.
     */
    private String translateHtmlContent(Session ss, String xmlContent, String htmlContent) {
		String basefilepath = mTempUnZipPath + File.separator ;
		int startPsn = 0, endPsn = 0;
		String startTag = "<img src=", endTag = " orientation=";
		String altTag = " altText=";
		String removedContent = xmlContent;
		int tagLength = startTag.length();
		int orientation = 0;		
		try {
			String altText = "";  
			startPsn = htmlContent.indexOf(startTag, startPsn);

			while (startPsn > 0) {
				altText = "";
				orientation = 0;
				endPsn = htmlContent.indexOf(endTag, startPsn + 1); 
				// For `<img src="/media/a" orientation="90" altText="pic" />`, alt_end is the
				// space before altText and sub_index is the "/" of "/>".
				int alt_end = htmlContent.indexOf(altTag, endPsn + 1); 
				int sub_index = htmlContent.indexOf("/", alt_end); 
				try{ 
					// The text starts after `altText="` (alt_end + 10) and ends before sub_index -
					// 1. In the example this gives `pic"`, and the trailing quote is stripped
					// below. With no "/" after it, sub_index is -1 and the alt text stays empty.
					if(alt_end >= 0 && ( sub_index - 1 ) >  alt_end + altTag.length() + 1 ){
						altText = htmlContent.substring(alt_end + altTag.length() + 1, sub_index - 1); 
					}
					
					if (altText != null && altText.endsWith("\"")) {
						altText = altText.substring(0, altText.length() -1);
					} 
				} catch (StringIndexOutOfBoundsException e){ 
					Logger.d(TAG, "translateHtmlcontent ", e);
				}
				String mtempFilePath = (String) htmlContent.subSequence(tagLength + startPsn + 1, endPsn - 1);
				try {
					// Reads between the quotes after " orientation=" (13 characters + 1), giving
					// 90 in the example. If parsing fails, the orientation stays 0.
					orientation = Integer.parseInt((String) htmlContent.subSequence(endPsn + endTag.length() + 1, alt_end - 1));
				} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
					Logger.d(TAG, "translateHtmlContent ", e);
				}
				File mfile = new File(basefilepath + mtempFilePath);
				// Only files whose canonical path lies under the unzip folder are added, so a path
				// such as "/../../x" is skipped.
				if (mfile != null && isInsideUnzipDir(mfile) && mfile.exists()) {
					Uri mUri = ss.addFile(Uri.fromFile(mfile), altText, "image/jpeg", orientation, false);
					if (mUri != null) {
						removedContent = removedContent.replace(mtempFilePath, mUri.toString());
					}
				}
				startPsn = endPsn;
				startPsn = htmlContent.indexOf("<img src", startPsn);
			}

		} catch (Session.SessionException e) {
			Logger.d(TAG, "translateHtmlContent from " + htmlContent, e);
		}
		return removedContent;

	}

    /**
     * A memoId of -1 exports the session the hosting fragment currently holds; any other id loads
     * that memo. Returns the .memo path, or null if the session cannot be loaded or the XML cannot
     * be written.
     */
    public String createXMLFile(long memoId) {

        // Memo Handling
        Session ss = null;

        if (memoId == -1) {
            ss = mFragmentAction.getSession();
        } else {
            try {
                ss = new Session(memoId);
            } catch (Session.SessionException e) {
                Logger.d(TAG, "createXMLFile memoId:" + memoId , e);
            }
        }

        if (ss == null) {
            return null;
        }

        // Must run before customHtmlParser, which copies images into the media folder created
        // here.
        createMemoFile(ss.getUUID());

        mContent = ss.getContent();
        mTitle = ss.getTitle();
        mXmlContent = ss.getXmlContent();
        mUUID = ss.getUUID();
        mFavourite = ss.isFavorite();
        
        // After this line, mXmlContent and convertedContent both point at "/media/..." paths.
        mXmlContent = customHtmlParser(mContent, mXmlContent);
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        Document doc;

        FileOutputStream mOutputStream = null;
        
        try {
            docBuilder = docFactory.newDocumentBuilder();

            doc = docBuilder.newDocument();
            Element rootElement = doc.createElement(XML_TAG_MEMO);
            doc.appendChild(rootElement);

            Attr rootAttr = doc.createAttribute(XML_TAG_MEMO_VERSION);
            rootAttr.setValue("1.0");
            rootElement.setAttributeNode(rootAttr);

            // header
            Element header = doc.createElement(XML_TAG_HEADER);
            rootElement.appendChild(header);
            
            // title
            Element metaTitle = doc.createElement(XML_TAG_MEMO_META);
            Attr metaTitleAttr = doc.createAttribute(XML_TAG_MEMO_META_TITLE);
            metaTitleAttr.setValue(mTitle);
            metaTitle.setAttributeNode(metaTitleAttr);
            header.appendChild(metaTitle);
            

            // isFavourite
            Element metaFavourite = doc.createElement(XML_TAG_MEMO_META);
            Attr metaFavouriteAttr = doc.createAttribute(XML_TAG_MEMO_META_FAVOURITE);
            metaFavouriteAttr.setValue("" + mFavourite);

            metaFavourite.setAttributeNode(metaFavouriteAttr);
            header.appendChild(metaFavourite);

            // uuid
            Element meta_uuid = doc.createElement(XML_TAG_MEMO_META);
            Attr metaUUID = doc.createAttribute(XML_TAG_MEMO_META_UUID);
            metaUUID.setValue(mUUID);
            meta_uuid.setAttributeNode(metaUUID);
            header.appendChild(meta_uuid);
            
            // createdTime
            Element createdTime = doc.createElement(XML_TAG_MEMO_META);
            Attr createdTimeAttr = doc.createAttribute(XML_TAG_MEMO_META_CREATEDTIME);
            createdTimeAttr.setValue(ss.getCreatedAt() + "");
            createdTime.setAttributeNode(createdTimeAttr);
            header.appendChild(createdTime);
            
            // Contents
            Element root_content = doc.createElement(XML_TAG_CONTENTS);
            rootElement.appendChild(root_content);
            // html content 
            Element content = doc.createElement(XML_TAG_CONTENTS_CONTENT);
            // Stored as a text node, so the transformer escapes the markup and the parser's
            // getTextContent restores it.
            content.appendChild(doc.createTextNode(convertedContent));
            root_content.appendChild(content);
            // xml content 
            Element xml_content = doc.createElement(XML_TAG_XML_CONTENTS_CONTENT);
            xml_content.appendChild(doc.createTextNode(mXmlContent));
            root_content.appendChild(xml_content);
            // Voice File
            String mVoiceId = ss.getVrFileUUID();
            if (mVoiceId != null && !"".equals(mVoiceId)) {

                Element voice_content = doc.createElement(XML_TAG_CONTENTS_VOICE_CONTENT);
                // The voice file is copied with shouldOverwrite false, so it never goes to the
                // external folder or into fileUriList.
                Uri uri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, mVoiceId);

                mContext.grantUriPermission(PACKAGE_NAME_SBEAM, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.grantUriPermission(PACKAGE_NAME_ABEAM, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                InputStream istream = mContext.getContentResolver().openInputStream(uri);

                copyFileFromInputStream(istream, mVoiceId, false);
                
                // insertVoiceAttachment later joins this relative path to the unzip folder.
                voice_content.appendChild(doc.createTextNode(("/media/" + mVoiceId)));
                root_content.appendChild(voice_content);
                } catch (FileNotFoundException e) {
                    // A voice file that cannot be opened is left out, and the memo is still written.
                    Logger.d(TAG, "createXMLFile ", e);
                }
            }

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            // Produces indented UTF-8 XML with a version 1.0 declaration.
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "yes");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperties(outFormat);

            DOMSource domSource = new DOMSource(doc);
            // This file name must match the one parseXML opens after unzipping.
            memofile = new File(new File(mTempZipPath), "memo_content.xml");
            mOutputStream = new FileOutputStream(memofile);
            StreamResult result = new StreamResult(mOutputStream);
            transformer.transform(domSource, result);

        } catch (ParserConfigurationException pce) {
            Logger.d(TAG, "createXMLFile ", pce);
            return null;
        } catch (TransformerException tfe) {
            Logger.d(TAG, "createXMLFile ", tfe);
            return null;
        } catch (FileNotFoundException e) {
            Logger.d(TAG, "createXMLFile ", e);
            return null;
        } finally {
        	// The stream is closed before memoZip runs, so the XML file is complete when it is
        	// zipped.
        	closeOutPutStream(mOutputStream);
        	closeInputStream(null);
        }
        // The UUID only has to be non-null here; the archive name comes from getMemoFileName.
        return memoZip(ss.getUUID());
    }

    /**
     * Closes the stream if present and logs an IOException instead of throwing it.
     */
    private void closeOutPutStream(OutputStream mOutputStream) {
        if(mOutputStream != null) {
        	try {
        		mOutputStream.close();
			} catch (IOException ex) {
				Logger.d(TAG, "createXMLFile ", ex);
			}
        }
	}
    
    private void closeInputStream(InputStream mInputStream) {
        if(mInputStream != null) {
        	try {
        		mInputStream.close();
			} catch (IOException ex) {
				Logger.d(TAG, "readXMLFile ", ex);
			}
        }
	}

    
    /**
     * Applies the received memo to memoSession and returns nothing. If unzipping fails, the
     * session is untouched and no handler message is sent.
     */
    public void readXMLFile(Session memoSession, String objectPath) {
    	memoUnzip(memoSession, objectPath);
    }

    private void memoUnzip(Session memoSession, String objectPath) {
		// The millisecond suffix gives each import its own folder.
		mTempUnZipPath = createTempPath(mRootTempDir, "unzip_" + System.currentTimeMillis()).getAbsolutePath();
		MemoZipItem oItem = new MemoZipItem();
		oItem.mstrZipFilename = objectPath;
		oItem.m_strZipRootpath = mTempUnZipPath;
		boolean bZipRet = MemoZipHelper.unZip(oItem);
		if (bZipRet) {
			parseXML(memoSession);	
		}
    }

	/**
	 * Reads the header metadata and contents into the instance fields, then re-adds the
	 * attachments and writes everything to memoSession. Any parse exception sends RESULT_FAIL and
	 * returns before the session is changed.
	 */
	private void parseXML(Session memoSession) {
		InputStream mFIS = null;
		String mVoiceFilePath = null;
		try {
			File xmlFile = new File(mTempUnZipPath + File.separator + "memo_content.xml");
			mFIS = new FileInputStream(xmlFile.getAbsolutePath());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// received file: refuse DOCTYPE declarations where the parser supports it
			try {
				// Some parsers do not support this feature; in that case the error is logged and
				// parsing goes on.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				Logger.d(TAG, "parseXML : " + e);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(mFIS));
			// normalize merges adjacent text nodes, so getTextContent returns each value in one
			// piece.
			doc.getDocumentElement().normalize();
			
			NodeList nodeList_header = doc.getElementsByTagName(XML_TAG_HEADER); // header
			int temp_header_length = nodeList_header.getLength();
			for (int temp_header = 0; temp_header < temp_header_length; temp_header++) { // header
				Node node_header = nodeList_header.item(temp_header);
				if (node_header.getNodeType() == Node.ELEMENT_NODE) {
					Element header_Parent = (Element) node_header;
					NodeList nodeListmeta = header_Parent.getElementsByTagName(XML_TAG_MEMO_META); // meta
					int nodeListmetaLength = nodeListmeta.getLength();
					for (int temp_l = 0; temp_l < nodeListmetaLength; temp_l++) { // meta
						Node node_meta = nodeListmeta.item(temp_l);
						if (node_meta.getNodeType() == Node.ELEMENT_NODE) {
							Element meta_Parent = (Element) node_meta;
							// Checks run in this order, so a meta element with several attributes
							// sets only the first match. A header with no title leaves mTitle at
							// this instance's earlier value.
							if (meta_Parent.hasAttribute(XML_TAG_MEMO_META_TITLE)) { // Title 
								mTitle = meta_Parent.getAttribute(XML_TAG_MEMO_META_TITLE);
							} else if (meta_Parent.hasAttribute(XML_TAG_MEMO_META_UUID)) { // UUID
								mUUID = meta_Parent.getAttribute(XML_TAG_MEMO_META_UUID);
							} else if (meta_Parent.hasAttribute(XML_TAG_MEMO_META_CREATEDTIME)) { // createdTime
								meta_Parent.getAttribute(XML_TAG_MEMO_META_CREATEDTIME);
							} else if (meta_Parent.hasAttribute(XML_TAG_MEMO_META_FAVOURITE)) { // favourite
								// parseBoolean returns true only for "true" in any case; any other
								// value gives false.
								mFavourite = Boolean.parseBoolean(meta_Parent.getAttribute(XML_TAG_MEMO_META_FAVOURITE)); 
							}
						}
					}
				}
			}
			
			NodeList nodeList = doc.getElementsByTagName(XML_TAG_CONTENTS);
			int temp_length = nodeList.getLength();
			for (int temp = 0; temp < temp_length; temp++) {
				Node node = nodeList.item(temp);
				if (node != null) {
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element Item_Parent = (Element) node;
						// A contents element without a content child throws here; the outer catch
						// then reports failure.
						mContent = Item_Parent.getElementsByTagName(XML_TAG_CONTENTS_CONTENT)
								.item(0)
								.getTextContent();
						
						boolean forceParse = false;
						Node n = null;
						
						try{
							// A missing xml_content element sets forceParse, which is passed to
							// isFromKMemo.
							n = Item_Parent.getElementsByTagName(XML_TAG_XML_CONTENTS_CONTENT).item(0);  
							if(n==null){
								forceParse = true;
								// XML tag missing, parse the content forcefully
							}
						}catch (Exception e) {
							Logger.d(TAG, "parseXML : " + e );
						}

						// When isFromKMemo accepts the content, the XML content is rebuilt from
						// the HTML. Otherwise the stored xml_content text is read, which throws
						// into the outer catch if that element is missing.
						if(SyncParseUtils.isFromKMemo(mContent, forceParse)){
							mXmlContent =  Utils.getXmlContent(mContent);
						} else {
							mXmlContent = Item_Parent.getElementsByTagName(XML_TAG_XML_CONTENTS_CONTENT).item(0).getTextContent();
						}

						// The voice element is optional; without it, no voice attachment is added.
						if (Item_Parent.getElementsByTagName(XML_TAG_CONTENTS_VOICE_CONTENT).item(0) != null)
							mVoiceFilePath = Item_Parent.getElementsByTagName(XML_TAG_CONTENTS_VOICE_CONTENT)
									.item(0).getTextContent();
					}
				}
			}
		} catch (Exception ex) {
			Logger.d(TAG, "parseXML " + mContent, ex);
			// The failure message still triggers deletion of the unzip folder through mHandler.
			mHandler.sendEmptyMessage(RESULT_FAIL);
			return;
		} finally {
			closeInputStream(mFIS);
		}
		
		// Images are re-added only when there is XML content to rewrite.
		if (mXmlContent != null && !mXmlContent.isEmpty()) {
			mXmlContent = translateHtmlContent(memoSession, mXmlContent, mContent);
		}

		if (mVoiceFilePath != null && !mVoiceFilePath.isEmpty()) {
			insertVoiceAttachment(memoSession, mVoiceFilePath);
		}

		// Set only after the attachments have been added, so the XML content holds the Session
		// URIs.
		memoSession.setContent(mContent);
		memoSession.setTitle(mTitle);
		memoSession.setIsFavourite(mFavourite);
		memoSession.setXmlContent(mXmlContent);

		// The success message deletes the unzip folder on the main looper.
		mHandler.sendEmptyMessage(RESULT_SUCCESS);
	}
	
    /**
     * Returns the UUID from the most recent export or import on this instance.
     */
    public String getmUUID() {
        return mUUID;
    }

    /**
     * The canonical path resolves ".." and symbolic links. The trailing separator on the base
     * stops ".../unzip_12" from matching ".../unzip_123/x". An IOException counts as outside.
     */
    private boolean isInsideUnzipDir(File file) {
        try {
            String base = new File(mTempUnZipPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Logger.d(TAG, "isInsideUnzipDir " + file, e);
            return false;
        }
    }
    
    /**
     * The path is joined to the unzip folder and checked the same way as image paths. A missing
     * file is skipped, and a Session error is logged.
     */
    private void insertVoiceAttachment(Session memoSession, String path) {
    	String basefilepath = mTempUnZipPath + File.separator ;
    	File mFile = new File(basefilepath + path);
        if (mFile != null && isInsideUnzipDir(mFile) && mFile.exists()) {
        	try {
				memoSession.setVoiceRecordedFile(Uri.fromFile(mFile));
			} catch (Session.SessionException e) {
				Logger.d(TAG, "insertVoiceAttachment " + path, e);
			}
        }
    }
    
}
