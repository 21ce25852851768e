/*
 * Singleton that imports SNB archive files as new memos: it unzips each archive into a temporary
 * folder, parses it with the XMLParser singleton, deletes the folder, and builds the memo through
 * a Session. convertSNB does all of this in one call, while parseSNB followed by convertParsedSNB
 * splits it and relies on XMLParser still holding the last parsed values. convertToNewMemo drives
 * the private builder steps, createNew, then the setters, then saveCurrent, which share mSession,
 * mContent and the two timestamps. A blocking queue of TMemo1Data and its lock are also held here
 * for other migration code.
 */
package com.samsung.android.app.memo.control.core.migration;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.migration.xml.XMLParser;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.TMemo1Data;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MemoConverter {

    private static final String TAG = "MemoConverter";

    private Session mSession;
    /**
     * HTML body of the memo being built; createNew reuses it by clearing it.
     */
    private StringBuffer mContent;
    private long mCreatedAt;
    private long mLastModifiedAt;
    private Object mLock = new Object();
    private BlockingQueue<TMemo1Data> mTMemo1Data = new LinkedBlockingQueue<>();

    /**
     * The instance is created once, on the first getInstance call, when the JVM initialises this
     * holder class.
     */
    private static class Holder{
        static final MemoConverter INSTANCE = new MemoConverter();
    }

    private MemoConverter() {
        mSession = null;
    }

    public static MemoConverter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * To Create New data
     * 
     * @return UUID of the new session, or null if it could not be created
     */
    private String createNew() {
        // An unsaved previous session is cancelled before being replaced.
        if (mSession != null && mSession.isDirty()) {
            mSession.cancelEditing();
        }
        try {
            // An id of -1 asks Session for a new memo; on failure null is returned and callers
            // must stop.
            mSession = new Session(-1L);
        } catch (Session.SessionException e) {
            Logger.e(TAG, "createMemo()");
            return null;
        }
        if (mContent == null) {
            mContent = new StringBuffer();
        } else {
            mContent.setLength(0);
        }
        // Zero timestamps stay in place unless setDate supplies values before saveCurrent.
        mLastModifiedAt = 0;
        mCreatedAt = 0;
        return mSession.getUUID();
    }

    private long saveCurrent() {
        // Content and dates must reach the session before saveMemo; returns the saved id, or -1
        // when saving fails.
        mSession.setContentForImport(mContent.toString());
        mSession.overrideDT(mCreatedAt, mLastModifiedAt);
        try {
            mSession.saveMemo();
        } catch (Session.SessionException se) {
            Logger.e(TAG, "saveCurrent()", se);
            return -1;
        }
        return mSession.getId();
    }

    private void setTitle(final String title) {
        mSession.setTitle(title);
    }

    private void setCategory(final String category) {
        mSession.setCategory(category);
    }

    /**
     * To set Content
     */
    private void appendText(final String text) {
        // Each call adds the whole text as one paragraph.
        mContent.append("<p>").append(text).append("</p>");
    }

    private void setDate(final long createdAt, final long lastModifiedAt) {
        this.mCreatedAt = createdAt;
        this.mLastModifiedAt = lastModifiedAt;
    }

    private void setXmlContent() {
        String xContent = Utils.getXmlContent(mContent.toString());
        // Apostrophes are escaped after the XML conversion, so they reach the session as &apos;.
        String replaceString = xContent.replace("'", "&apos;");
        mSession.setXmlContentForImport(replaceString);
    }

    private void setDisplayContent() {
        // A trimmed, single-line plain-text form of the body, used as the display content.
        mSession.setDisplayContent(HtmlUtil.stripHtmlToSingleLine(mContent).toString().trim());
    }

    /**
     * To Convert SNB File to Memo
     * 
     * @param context
     * @param snbPath path of the SNB file
     * @param password password used to unzip the SNB file
     * @return id of the new memo, or an error code
     */
    public long convertSNB(Context context, String snbPath, String password) {
        // extract SNB file.
        StringBuilder folderPath = new StringBuilder();
        File SNoteUnzipFolder = null;
        String title = Utils.getTitle(snbPath);

        // An archive already inside the temp folder is unzipped next to itself; any other archive
        // goes under the temp folder, in a subfolder named after its title.
        if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)) {
            folderPath.append(Utils.getFolderPath(snbPath)).append(title);
        } else {
            folderPath.append(Utils.SNB_TMP_FOLDER_PATH).append(title);
        }

        SNoteUnzipFolder = new File(folderPath.toString());
        int resultCode = FileHelper.unzip(snbPath, folderPath.toString(), password);
        if (resultCode != 0) {
            // Nonzero unzip codes are returned unchanged, while a parse failure returns -2.
            return resultCode; // error
        }

        // Parse XML file
        if (XMLParser.getInstance().parseXMLContent(SNoteUnzipFolder.getAbsolutePath()) != 0
                || XMLParser.getInstance().parseXMLSettings(SNoteUnzipFolder.getAbsolutePath()) != 0) {
            FileHelper.deleteFileItem(SNoteUnzipFolder);
            return -2;
        }

        String content = XMLParser.getInstance().getContent();
        String templateType = XMLParser.getInstance().getTemplateType();
        long createdTime = XMLParser.getInstance().getCreatedTime();
        long modifiedTime = XMLParser.getInstance().getModifiedTime();

        Logger.d(TAG, "title = " + title + ", templateType = " + templateType + ", content=" + content + ", createdTime = " + createdTime
                + ", modifiedTime = " + modifiedTime);

        // delete SNB tmp folder
        FileHelper.deleteFileItem(SNoteUnzipFolder);

        long memoId = -2;

        // Only template type 14 is converted; any other type returns -2.
        if (templateType.equals("14")) { // check for template type
            content = Utils.handleNewLines(content).toString();
            // Spaces become &nbsp; so runs of spaces are not collapsed when rendered as HTML.
            content = content.replace(" ", "&nbsp;");
            memoId = convertToNewMemo(context, title, content, null, createdTime, modifiedTime);
        }

        return memoId;
    }

    public long parseSNB(String snbPath) {
        StringBuilder folderPath = new StringBuilder();
        File SNoteUnzipFolder = null;
        String passwd;
        String title = Utils.getTitle(snbPath);
        if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)) {
            folderPath.append(Utils.getFolderPath(snbPath)).append(title);
        } else {
            folderPath.append(Utils.SNB_TMP_FOLDER_PATH).append(title);
        }
        SNoteUnzipFolder = new File(folderPath.toString());
        passwd = MigrationHelper.getInstance().getPassword();
        // memoId is a status here: 0 on success, the unzip error code, or -2 on a parse failure or
        // a template other than 14.
        long memoId = FileHelper.unzip(snbPath, folderPath.toString(), passwd);
        if (memoId == 0) {
            // Parse XML file
            if (XMLParser.getInstance().parseXMLContent(SNoteUnzipFolder.getAbsolutePath()) == 0
                    && XMLParser.getInstance().parseXMLSettings(SNoteUnzipFolder.getAbsolutePath()) == 0) {
                if (!XMLParser.getInstance().getTemplateType().equals("14")) {
                    memoId = -2;
                }
            } else {
                memoId = -2;
            }
        }
        // delete SNB tmp folder
        FileHelper.deleteFileItem(SNoteUnzipFolder);
        return memoId;
    }

    public long convertParsedSNB(Context context, String snbPath) {
        long memoId = -1;
        String title = Utils.getTitle(snbPath);
        // Reads whatever XMLParser parsed last and does not recheck the template type, so a zero
        // from parseSNB should come first; with null content it returns -1.
        String content = XMLParser.getInstance().getContent();
        String templateType = XMLParser.getInstance().getTemplateType();
        long createdTime = XMLParser.getInstance().getCreatedTime();
        long modifiedTime = XMLParser.getInstance().getModifiedTime();
        Logger.d(TAG, "title = " + title + ", templateType = " + templateType + ", content=" + content + ", createdTime = " + createdTime
                + ", modifiedTime = " + modifiedTime);
        if (content != null) {
            content = Utils.handleNewLines(content).toString();
            content = content.replace(" ", "&nbsp;");
            memoId = convertToNewMemo(context, title, content, null, createdTime, modifiedTime);
        }
        return memoId;
    }

    /**
     * To Convert SNB Data to Memo
     */
    public long convertToNewMemo(Context context, String title, String content, String category, long createdTime, long modifiedTime) {
        long memoId = -1;
        // Titles are cut to 30 characters before the duplicate check, so a 45-character title is
        // checked and stored as its first 30.
        if (title.length() > 30) {
            title = (String) title.subSequence(0, 30);
        }
        // An existing memo with the same title and content is not imported again, and -1 is
        // returned.
        if (!MemoDataHandler.isMemoExist(context, title, content)) {
            if (createNew() == null) {
                return memoId;
            }
            setTitle(title);
            appendText(content);
            setDate(createdTime, modifiedTime); // back up time for ->
                                                // LastModifiedAt and CreatedAt
            setCategory(category);
            // The XML and display forms both read mContent, so they must follow appendText.
            setXmlContent();
            setDisplayContent();
            memoId = saveCurrent();
        }
        return memoId;
    }

    /**
     * Method to open a Memo
     * 
     * @param context : context of the application
     * @param targetId : ID of the Memo to open
     * @param editMode : true to open a memo in editor, false to open in viewer
     */
    public void openMemo(Context context, long targetId, boolean editMode) {
        // The memo URI is AUTHORITY_URI plus the id, opened with ACTION_EDIT or ACTION_VIEW; a
        // missing handler is only logged.
        Uri uri = ContentUris.withAppendedId(MemoContract.AUTHORITY_URI, targetId); // open
                                                                                    // converted
                                                                                    // memo

        String action = (editMode) ? Intent.ACTION_EDIT : Intent.ACTION_VIEW;
        Intent intentMain = new Intent(action);
        intentMain.setData(uri);
        try {
            context.startActivity(intentMain);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "Activity not found!");
            e.printStackTrace();
        }
    }

    /**
     * Returns the live queue, not a copy.
     */
    public BlockingQueue<TMemo1Data> getTMemo1DataQueue() {
        return mTMemo1Data;
    }

    public void addToTMemo1Queue(TMemo1Data data) {
        // Additions hold mLock, which getLock exposes so callers can synchronize on the same
        // object.
        synchronized (mLock) {
            mTMemo1Data.add(data);
        }
    }

    public Object getLock() {
        return mLock;
    }
}
