/*
 * Turns .snb note archives and plain strings into saved memos. convertSNB unzips an archive into a
 * temp folder, has the shared XMLParser read its content and settings, deletes the folder, and
 * converts only when the template type matches. parseSNB does the unzip and parse without creating
 * anything, so convertParsedSNB can later build the memo from what the parser still holds; those
 * two must run in that order with no other parse in between. Both converters end in
 * convertToNewMemo, which drives one editing Session through createNew, the setters and
 * saveCurrent.
 */
package com.samsung.android.app.migration;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.Session;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.task.TMemo1Data;
import com.samsung.android.app.migration.utils.Utils;
import com.samsung.android.app.migration.xml.XMLParser;
import com.samsung.android.provider.memo.MemoContract;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MemoConverter {
    private static final String TAG = "MemoConverter";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MemoConverter mInstance;

    private Object mLock = new Object();
    /**
     * Queue of TMemo1Data items; addToTMemo1Queue adds under mLock, and getLock hands out the same
     * object so consumers can synchronize on it.
     */
    private BlockingQueue<TMemo1Data> mTMemo1Data = new LinkedBlockingQueue<TMemo1Data>();

    /**
     * Session of the memo being built; createNew replaces it for each new memo.
     */
    private Session mSession = null;

    /**
     * Body collected by appendText; it reaches the session only when saveCurrent runs.
     */
    private StringBuffer mContent;
    /**
     * Timestamps given to Session.overrideDT on save; createNew resets both to 0 until setDate
     * sets them.
     */
    private long mCreatedAt;
    private long mLastModifiedAt;

    private MemoConverter() {

    }

    public static MemoConverter getInstance() {
        if (mInstance == null) {
            mInstance = new MemoConverter();
        }

        return mInstance;
    }

    /**
     * Starts a new session with id -1 after dropping unsaved edits of the previous one, and clears
     * the body and dates. Returns the session UUID, or null when the session cannot be created,
     * which convertToNewMemo treats as failure.
     */
    private String createNew() {
        if (mSession != null && mSession.isDirty()) {
            mSession.cancelEditing();
        }
        try {
            mSession = new Session(-1);
        } catch (Session.SessionException se) {
            Logger.e(TAG, "createMemo()");
            return null;
        }

        if (mContent == null) {
            mContent = new StringBuffer();
        } else {
            // Setting the length to 0 reuses the buffer and keeps the previous memo's text out of
            // the next one.
            mContent.setLength(0);
        }

        mLastModifiedAt = 0;
        mCreatedAt = 0;

        return mSession.getUUID();
    }

    /**
     * Copies the buffered body and dates into the session, then saves. Returns the saved memo id,
     * or -1 if saving throws. Needs a successful createNew first, because it uses mSession and
     * mContent as they were set there.
     */
    private long saveCurrent() {
        mSession.setContent(mContent.toString());
        mSession.overrideDT(mCreatedAt, mLastModifiedAt);
        try {
            mSession.saveMemo();
        } catch (Session.SessionException se) {
            Logger.e(TAG, "saveCurrent()", se);
            return -1;
        }

        return mSession.getId();
    }

    private void setTitle(String title) {
        mSession.setTitle(title);
    }

    private void setCategory(String category) {
        mSession.setCategory(category);
    }

    private void appendText(String text) {
        // Each call adds one paragraph element; convertToNewMemo appends once, so a converted
        // memo's body is a single paragraph.
        mContent.append("<p>").append(text).append("</p>");
    }

    private void setDate(long createdAt, long lastModifiedAt) {
        mCreatedAt = createdAt;
        mLastModifiedAt = lastModifiedAt;
    }

    /**
     * Converts snb file to new memo
     *
     * @param context: activity context
     * @param snbPath: path to snb file
     * @param password: password to unzip snb file
     * @return the long result, with following defined values:
     *         memo id (>0) - Conversion is Success
     *         -1 - Conversion is Failure
     *         -2 - Conversion is ignored
     *         otherwise - error code returned by unzip
     */
    public long convertSNB(Context context, String snbPath, String password) {
        long result = -1;
        String memoName = Utils.getTitle(snbPath);
        int unzipResult;
        long createdTime;
        long modifiedTime;
        String content = null;
        String templateType = null;
        File unzipFolderName;
        String unzippedFolder;

        // put all snb files into the snb temp folder
        if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)) {
            unzippedFolder = Utils.getFolderPath(snbPath) + memoName;
        } else
            unzippedFolder = Utils.SNB_TMP_FOLDER_PATH + memoName;

        unzipFolderName = new File(unzippedFolder);
        // A non-zero unzip code is returned unchanged, so callers can tell unzip errors apart from
        // -1 and -2.
        unzipResult = FileHelper.unzip(snbPath, unzippedFolder, password);
        if (unzipResult == 0) {
            // Both parses write into the shared XMLParser singleton, and the values are then read
            // back through its getters.
            XMLParser.getInstance().parseXMLContent(unzipFolderName.getAbsolutePath());
            XMLParser.getInstance().parseXMLSettings(unzipFolderName.getAbsolutePath());
            content = XMLParser.getInstance().getContent();
            templateType = XMLParser.getInstance().getTemplateType();
            createdTime = XMLParser.getInstance().getCreatedTime();
            modifiedTime = XMLParser.getInstance().getModifiedTime();
            Logger.d(TAG, "title = " + memoName + ", templateType = " + templateType + ", content="
                    + content + ", createdTime = " + createdTime + ", modifiedTime = " + modifiedTime);
            // The unpacked folder is removed once its values are read, before any memo is made.
            FileHelper.deleteFileItem(unzipFolderName);
            // Only template type "14" is converted; any other type, or a file that failed to parse,
            // gives -2.
            if ("14".equals(templateType) && content != null) {
                content = Utils.handleNewLines(content).toString();
                // Spaces become &nbsp; after newline handling so that runs of spaces are not
                // collapsed when the content is shown as HTML.
                content = content.replace(" ", "&nbsp;");
                // Category is null; if a memo with the same title and content already exists,
                // convertToNewMemo saves nothing and returns -1.
                result = convertToNewMemo(context, memoName, content, null, createdTime, modifiedTime);
            } else {
                result = -2;
            }
        } else {
            result = unzipResult;
        }
        return result;
    }

    /**
     * Unzips with the password held by Migration and parses into XMLParser without creating a
     * memo. Returns 0 for template type "14", -2 for other types, or the unzip code. The folder is
     * deleted in every case, while the parser keeps its values for convertParsedSNB.
     */
    public long parseSNB(String snbPath) {
        long result = -1;
        String memoName = Utils.getTitle(snbPath);
        int unzipResult;
        File unzipFolderName;
        String password;
        String unzippedFolder;

        // put all snb files into snbTmpFolder
        if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)) {
            unzippedFolder = Utils.getFolderPath(snbPath) + memoName;
        } else
            unzippedFolder = Utils.SNB_TMP_FOLDER_PATH + memoName;

        unzipFolderName = new File(unzippedFolder);
        password = Migration.getInstance().getPassword();
        unzipResult = FileHelper.unzip(snbPath, unzippedFolder, password);
        if (unzipResult == 0) {
            XMLParser.getInstance().parseXMLContent(unzipFolderName.getAbsolutePath());
            XMLParser.getInstance().parseXMLSettings(unzipFolderName.getAbsolutePath());
            if ("14".equals(XMLParser.getInstance().getTemplateType())) {
                result = 0;
            } else {
                result = -2;
            }
        } else {
            result = unzipResult;
        }
        FileHelper.deleteFileItem(unzipFolderName);
        return result;
    }

    /**
     * Converts snb file to new memo
     *
     * @param context: activity context
     * @param snbPath: path to snb file
     * @return the long result, with following defined values:
     *         memo id (>0) - Conversion is Success
     *         -1 - Conversion is Failure
     */
    public long convertParsedSNB(Context context, String snbPath) {
        // Uses whatever XMLParser holds from the last parse, so parseSNB on the same file must
        // come first. The template type is only logged here, not checked. Newlines and spaces are
        // handled the same way as in convertSNB.
        long result = -1;
        String memoName = Utils.getTitle(snbPath);
        long createdTime;
        long modifiedTime;
        String content = null;
        String templateType = null;

        content = XMLParser.getInstance().getContent();
        templateType = XMLParser.getInstance().getTemplateType();
        createdTime = XMLParser.getInstance().getCreatedTime();
        modifiedTime = XMLParser.getInstance().getModifiedTime();
        Logger.d(TAG, "title = " + memoName + ", templateType = " + templateType + ", content="
                + content + ", createdTime = " + createdTime + ", modifiedTime = " + modifiedTime);

        if (content != null) {
            content = Utils.handleNewLines(content).toString();
            content = content.replace(" ", "&nbsp;");
            result = convertToNewMemo(context, memoName, content, null, createdTime, modifiedTime);
        }
        return result;
    }

    /**
     * Titles longer than 30 characters are cut, so a 45-character title keeps its first 30. If
     * MemoDataHandler reports a memo with this title and content, nothing is saved and -1 is
     * returned. Otherwise the steps run in a fixed order: create, title, body, dates, category,
     * save. The result is the new id, or -1 on failure.
     */
    public long convertToNewMemo(Context context, String title, String content, String category,
            long createdAt, long modifiedAt) {
        long result = -1;

        if (title.length() > 30) {
            title = (String) title.subSequence(0, 30);
        }
        if (!MemoDataHandler.isMemoExists(context, title, content)) {
            if (createNew() == null) {
                return result;
            }
            setTitle(title);
            appendText(content);
            setDate(createdAt, modifiedAt);
            setCategory(category);
            result = saveCurrent();
        }
        return result;
    }

    public void openMemo(Context context, long id) {
        // Builds the memo's URI by appending the id to the provider authority and asks the system
        // to view it.
        Uri memoUri = ContentUris.withAppendedId(MemoContract.AUTHORITY_URI, id);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(memoUri);
        context.startActivity(intent);
    }

    public BlockingQueue<TMemo1Data> getTMemo1DataQueue() {
        return mTMemo1Data;
    }

    public void addToTMemo1Queue(TMemo1Data data) {
        synchronized (mLock) {
            mTMemo1Data.add(data);
        }
    }

    public Object getLock() {
        return mLock;
    }
}
