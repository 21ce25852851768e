/*
 * Holds one memo being viewed or edited, loading its row from the memo content provider into
 * fields and writing those fields back through an insert for a new memo or an update for an
 * existing one. Setters compare the new value with the stored one and set a dirty flag and the
 * last-modified time only on a real change, so an untouched memo is not rewritten. Attachments are
 * inserted into the file table as soon as they are added, but their UUIDs are kept in lists. Files
 * dropped from the memo are deleted only by saveMemo, and files added since the last save are
 * deleted by cancelEditing. The whole editing state can be written into a Bundle and rebuilt from
 * it.
 */
package com.samsung.android.app.memo.control.core.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.sync.UUIDHelper;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.model.provider.memo.MemoExtraProvider;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>Session</code> not only loads memo into object but also saves object
 * back into content provider. It controls the content and life cycle of
 * creation, modification and deletion of a memo.<br>
 * 
 * Removal of files due to content editing requests is delayed
 * until user explicitly saves the changes or cancels the changes.<br>
 */
public final class Session {

    /**
     * <code>SessionException</code> is the exception thrown by Session related
     * operations.
     */
    public static class SessionException extends Exception {
        
        private static final long serialVersionUID = 4517569494322661259L;

        public SessionException() {
            super();
        }

        public SessionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public SessionException(String detailMessage) {
            super(detailMessage);
        }

        public SessionException(Throwable throwable) {
            super(throwable);
        }

    }

    /**
     * Default for the string fields of a new or restored memo, so setters can call equals on them
     * without a null check.
     */
    public static final String EMPTY_CONTENT = "";

    private static final String TAG = "Session";
    
    /** Favourite category value. */ 
    private static final String CATEGORY_FAVOURITE = "Favourite";

    /**
     * Marker that onSaveInstanceState always writes; createInstanceFrom builds a session only when
     * it finds it.
     */
    private static final String KEY_HAS_INSTANCE = "Session_instance";

    private static final String KEY_FILESNEWLYADDED = "Session_fileUUIDsNewlyAdded";

    private static final String KEY_FILESTOBEDELETED = "Session_fileUUIDsToBeRemoved";

    private static final String KEY_INITIALFILES = "Session_InitialFileUUIDsList";

    private static final String KEY_ID = "Session_Id";

    private static final String KEY_UUID = "Session_UUID";

    private static final String KEY_ISDIRTY = "Session_isDirty";

    private static final String KEY_CREATEDAT = "Session_createdAt";
    
    private static final String KEY_LASTMODAT = "Session_lastModifiedAt";
    
    private static final String KEY_CTGR_UUID = "Session_categoryUUID";
    
    private static final String KEY_TITLE = "Session_title";
    
    private static final String KEY_CONTENT = "Session_content";
    
    private static final String KEY_XML_CONTENT = "Session_xmlContent";
    
    private static final String KEY_DISPLAY_CONTENT = "Session_listDisplayContent";
    
    private static final String KEY_VRFILE_UUID = "Session_vrFileUUID";
    
    private static final String KEY_DATA = "Session_data";
    
    private static final String KEY_PHONENUM = "Session_phoneNum";
    
    private static final String KEY_ISFAVORITE = "Session_iFavorite";
    
    /**
     * Column order here must match the CID_ indexes below, because fromCursor reads each column by
     * position rather than by name.
     */
    private static final String[] PROJECTION = {
        "_id", "UUID", "isDeleted", "createdAt", "lastModifiedAt",
        "categoryUUID", "title", "content", "xmlContent", "display_Content",
        "vrfileUUID", "_data", "isFavorite"
    };
    
    /**
     * Positions of the columns in PROJECTION; reordering PROJECTION without renumbering these
     * makes fromCursor read the wrong fields.
     */
    private static final int CID_ID = 0;
    
    private static final int CID_UUID = 1;

    private static final int CID_IS_DELETED = 2;

    private static final int CID_CREATED_AT = 3;
    
    private static final int CID_LAST_MODIFIED_AT = 4;
    
    private static final int CID_CATEGORY_UUID = 5;
    
    private static final int CID_TITLE = 6;
    
    private static final int CID_CONTENT = 7;
    
    private static final int CID_XML_CONTENT = 8;
    
    private static final int CID_DISPLAY_CONTENT = 9;
    
    private static final int CID_VR_FILE_UUID = 10;
    
    private static final int CID_DATA = 11;
    
    private static final int CID_IS_FAVORITE = 12;
    
    /**
     * Image file UUIDs the memo owned when loaded, taken from the content by fromCursor; after a
     * draft is first saved it becomes the list of files added during that session.
     */
    private ArrayList<String> mInitialFileUUIDsList;
    
    /**
     * UUIDs of file rows inserted by addFile since the last save. cancelEditing deletes them, and
     * so does saveOrCancelEditing when nothing is dirty; saveMemo hands them over to the memo and
     * starts a new list.
     */
    private ArrayList<String> mFileUUIDsNewlyAdded;

    /**
     * File UUIDs scheduled for deletion by removeFile, removeVoiceFile, setVoiceRecordedFile and
     * setFileUUIDsToBeRemoved; saveMemo deletes them and cancelEditing clears the list.
     */
    private ArrayList<String> mFileUUIDsToBeRemoved;

    /**
     * Image UUIDs referenced by the content at save time, recomputed by toContentValues; any
     * initial UUID missing here is scheduled for deletion.
     */
    private ArrayList<String> mFinalFileUUIDsList;

    private String mUUID;

    /**
     * Provider row id, or -1 while the memo has never been inserted (see isDraft).
     */
    private long mId;

    private boolean mIsDirty;

    private long mCreatedAt;
    
    private long mLastModifiedAt;
    
    private String mCategoryUUID;
    
    private String mTitle;
    
    private String mContent;
    
    private String mXmlContent;

    private String mDisplayContent;
    
    private String mVrFileUUID;
    
    private String mData;
    
    private String mPhoneNum;
    
    /**
     * Favourite flag held as the string "1" or "0"; it may be null after a restore, which
     * isFavorite reads as not favourite.
     */
    private String mIsFavorite; 

    private final String FAVORITE_MEMO = "1";

    /**
     * When true, setContentForImport skips its normalized comparison and toContentValues marks a
     * new row with is_draft.
     */
    private boolean isFromSaveMemo = false;

    /**
     * Selects MemoExtraProvider instead of MemoContract for memo rows; file rows always use
     * MemoContract. The constructors load before this can be set, so they always load through
     * MemoContract.
     */
    private boolean isFromExraService = false;
    
    /**
     * Return session instance from savedInstanceState. Return null if given
     * bundle has no such data fields.
     */
    public static Session createInstanceFrom(Bundle savedInstanceState) {
        // The bundle must be non-null; without the marker the result is null and the caller has no
        // session.
        Session session = null;
        if (savedInstanceState.getBoolean(KEY_HAS_INSTANCE, false)) {
            session = new Session();
            // Starts from the private constructor so the lists exist, then overwrites every saved
            // field from the bundle.
            session.restoreInstanceFrom(savedInstanceState);
        }
        return session;
    }

    /**
     * Restore memo contents from savedInstanceState.
     */
    public void restoreInstanceFrom(Bundle savedInstanceState) {
        // mFinalFileUUIDsList is not in the bundle, so it stays the empty list from the private
        // constructor until the next save recomputes it.
        mFileUUIDsNewlyAdded = savedInstanceState.getStringArrayList(KEY_FILESNEWLYADDED);
        mFileUUIDsToBeRemoved = savedInstanceState.getStringArrayList(KEY_FILESTOBEDELETED);
        mInitialFileUUIDsList = savedInstanceState.getStringArrayList(KEY_INITIALFILES);
        mId = savedInstanceState.getLong(KEY_ID);
        mUUID = savedInstanceState.getString(KEY_UUID);
        mIsDirty = savedInstanceState.getBoolean(KEY_ISDIRTY);
        mCreatedAt = savedInstanceState.getLong(KEY_CREATEDAT);
        mLastModifiedAt = savedInstanceState.getLong(KEY_LASTMODAT);
        mCategoryUUID = savedInstanceState.getString(KEY_CTGR_UUID, EMPTY_CONTENT);
        mTitle = savedInstanceState.getString(KEY_TITLE, EMPTY_CONTENT);
        mContent = savedInstanceState.getString(KEY_CONTENT, EMPTY_CONTENT);
        mXmlContent = savedInstanceState.getString(KEY_XML_CONTENT, EMPTY_CONTENT);
        mDisplayContent = savedInstanceState.getString(KEY_DISPLAY_CONTENT, EMPTY_CONTENT);
        mVrFileUUID = savedInstanceState.getString(KEY_VRFILE_UUID, EMPTY_CONTENT);
        mData = savedInstanceState.getString(KEY_DATA, EMPTY_CONTENT);
        // Phone number and favourite flag have no default and come back null if absent.
        mPhoneNum = savedInstanceState.getString(KEY_PHONENUM);
        mIsFavorite = savedInstanceState.getString(KEY_ISFAVORITE);
        // Checked after all fields are assigned; a bundle without a UUID cannot describe a memo,
        // so restoring fails loudly instead of yielding a session with no identity.
        if (mUUID == null) {
            throw new IllegalStateException("can't restored from savedInstacneState");
        }
    }

    /**
     * Save memo content into bundle.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Must be written so createInstanceFrom later recognises this bundle.
        savedInstanceState.putBoolean(KEY_HAS_INSTANCE, true);
        savedInstanceState.putStringArrayList(KEY_FILESNEWLYADDED, mFileUUIDsNewlyAdded);
        savedInstanceState.putStringArrayList(KEY_FILESTOBEDELETED, mFileUUIDsToBeRemoved);
        savedInstanceState.putStringArrayList(KEY_INITIALFILES, mInitialFileUUIDsList);
        savedInstanceState.putLong(KEY_ID, mId);
        savedInstanceState.putString(KEY_UUID, mUUID);
        savedInstanceState.putBoolean(KEY_ISDIRTY, mIsDirty);
        savedInstanceState.putLong(KEY_CREATEDAT, mCreatedAt);
        savedInstanceState.putLong(KEY_LASTMODAT, mLastModifiedAt);
        savedInstanceState.putString(KEY_CTGR_UUID, mCategoryUUID);
        savedInstanceState.putString(KEY_TITLE, mTitle);
        savedInstanceState.putString(KEY_CONTENT, mContent);
        savedInstanceState.putString(KEY_XML_CONTENT, mXmlContent);
        savedInstanceState.putString(KEY_DISPLAY_CONTENT, mDisplayContent);
        savedInstanceState.putString(KEY_VRFILE_UUID, mVrFileUUID);
        savedInstanceState.putString(KEY_DATA, mData);
        savedInstanceState.putString(KEY_PHONENUM, mPhoneNum);
        savedInstanceState.putString(KEY_ISFAVORITE, mIsFavorite);
    }

    /**
     * Only allocates the empty file lists; every public path then calls startNew, loadMemo or
     * restoreInstanceFrom to fill in the memo fields.
     */
    private Session() {
        Logger.d(TAG, "Session");
        mFileUUIDsNewlyAdded = new ArrayList<String>();
        mFileUUIDsToBeRemoved = new ArrayList<String>();
        mInitialFileUUIDsList = new ArrayList<String>();
        mFinalFileUUIDsList = new ArrayList<String>();
    }

    /**
     * Create a session with an UUID.
     */
    public Session(String uuid) throws SessionException {
        this();
        Logger.d(TAG, "Session() uuid: " + uuid);
        // Loads by UUID; the id argument is ignored because a non-null UUID selects the UUID path.
        loadMemo(uuid, -1);
    }

    /**
     * Create a session with id.
     */
    public Session(long id) throws SessionException {
        this();
        Logger.d(TAG, "Session() id: " + id);
        // An id of -1 is the sentinel for a memo that does not exist yet.
        if (id == -1) {
            startNew();
        } else {
            loadMemo(null, id);
        }
    }

    /**
     * Create session from the given uri.
     */
    public Session(Uri uri) throws SessionException {
        this();
        Logger.d(TAG, "Session() uri: " + uri);
        if (uri == null) {
            startNew();
        } else {
            // Only content URIs with this authority are accepted. A numeric last segment is an id,
            // for example "42" loads row 42 and "-1" starts a new memo; otherwise the segment must
            // pass UUIDHelper.verify to be loaded as a UUID.
            if ("content".equals(uri.getScheme()) && "com.samsung.android.memo".equals(uri.getAuthority())) {
                String lastPathSeg = uri.getLastPathSegment();
                try {
                    long id = Long.parseLong(lastPathSeg);
                    if (id == -1) {
                        startNew();
                    } else {
                        loadMemo(null, id);
                    }
                } catch (NumberFormatException e) {
                    try {
                        UUIDHelper.verify(lastPathSeg);
                        loadMemo(lastPathSeg, -1L);
                    } catch (IllegalArgumentException e1) {
                        // A segment that is neither a number nor a valid UUID becomes a
                        // SessionException carrying the verification error.
                        throw new SessionException("unknown uri: " + uri, e1);
                    }
                }
            } else {
                throw new SessionException("unknown uri: " + uri);
            }
        }
    }


    /**
     * Uses the application context, so the session does not depend on the lifetime of any one
     * screen.
     */
    public Context getContext() {
        return Utils.getAppContext();
    }
    
    public ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    /**
     * <p>
     * Start a new memo.
     * </p>
     */
    public void startNew() {
        // Resets only the memo fields; the pending file lists are left as they are.
        mId = -1;
        // A new UUID is made here, so each restart of a draft gets its own identity.
        mUUID = UUIDHelper.newUUID();
        // A fresh memo starts clean, so it is not saved unless something marks it dirty.
        mIsDirty = false;
        mCreatedAt = mLastModifiedAt = Utils.getCurrentUTCTimeMillis();
        mCategoryUUID = EMPTY_CONTENT;
        mTitle = EMPTY_CONTENT;
        mContent = EMPTY_CONTENT;
        mXmlContent = EMPTY_CONTENT;
        mDisplayContent = EMPTY_CONTENT;
        mVrFileUUID = EMPTY_CONTENT;
        mData = EMPTY_CONTENT;
        mIsFavorite = "0";
    }

    /**
     * <p>
     * Check if the memo is just started i.e. instance just created.
     * </p>
     */
    public boolean isDraft() {
        // True only for the -1 sentinel set by startNew.
        return mId == -1;
    }

    public long getId() {
        return mId;
    }

    public String getUUID() {
        return mUUID;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getLastModifiedAt() {
        return mLastModifiedAt;
    }

    /**
     * A zero argument keeps the current value, so overrideDT(0, t) changes only the modified time.
     * The dirty flag is not touched.
     */
    public void overrideDT(long createdAt, long modifiedAt) {
        if (createdAt != 0) {
            mCreatedAt = createdAt;
        }
        if (modifiedAt != 0) {
            mLastModifiedAt = modifiedAt;
        }
    }

    public String getCategoryUUID() {
        return mCategoryUUID;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public String getContent() {
        return mContent;
    }
    
    public String getXmlContent() {
        return mXmlContent;
    }

    public String getCheckedContent() {
        return mDisplayContent;
    }
    
    public String getVrFileUUID() {
        return mVrFileUUID;
    }

    /**
     * method will return the stored data path of the memo
     */
    public String getData() {
        return mData;
    }

    /**
     * @param delete : if true, the data path is cleared, otherwise it is set to
     *            the memo's private file path
     */
    public String setData(boolean delete) {
        // Does not mark the memo dirty; the path is stored relative to what Utils.getRelativePath
        // strips.
        if (delete) {
            mData = EMPTY_CONTENT;
        } else {
            mData = Utils.getRelativePath(FileHelper.getPrivateFilePath(mUUID));
        }
        return mData;
    }
    
    /**
     * Returns the live list rather than a copy, so changes made by a caller also change which
     * files saveMemo deletes.
     */
    public ArrayList<String> getInitialFileUUIDsList() {
        return mInitialFileUUIDsList;
    }

    /**
     * return the favorite status of memo,true if memo is in favorite.
     */
    public boolean isFavorite() {
        // Comparing from the constant side keeps this false for null as well as for "0".
        return FAVORITE_MEMO.equals(mIsFavorite);
    }

    /**
     * Indicate if content of the memo is dirty due to title, content change.
     *
     * @return true if content of memo is changed, false otherwise.
     */
    public boolean isDirty() {
        return mIsDirty;
    }

    public void setCategoryUUID(String categoryUUID) {
        // Marks only a saved memo dirty, and sets the flag directly, so the last-modified time
        // does not move; a draft takes the new category silently.
        if (!mCategoryUUID.equals(categoryUUID)) {
            mCategoryUUID = categoryUUID;
            if (!isDraft()) {
                mIsDirty = true;
            }
        }
    }

    public void setTitle(String title) {
        // Null-safe comparison; setDirty also stamps the modified time, for drafts too.
        if (mTitle == null || !mTitle.equals(title)) {
            mTitle = title;
            setDirty();
        }
    }

    public void setIsFromSave(boolean isFromSaveMemo) {
        this.isFromSaveMemo = isFromSaveMemo;
    }

    /**
     * function is used to make memo as favorite.
     */

    public void setIsFavourite(boolean isFavorite) {
        // Can only turn the flag on; passing false leaves the current value.
        if (isFavorite) {
            mIsFavorite = "1";
        } 
    }

    public void favStateChanged() {
        // Toggles; a null flag becomes "1".
        if ("1".equals(mIsFavorite)) {
            mIsFavorite = "0";
        } else {
            mIsFavorite = "1";
        }
    }

    /**
     * Normalizes text for comparison only. Double-escaped entities are collapsed before "&amp;" is
     * decoded, so "a&amp;amp;nbsp;b" becomes "a&amp;nbsp;b", then "a&nbsp;b", then "a b". Newlines
     * are dropped.
     */
    private String fromHtmlToText(String content) {
        // Null or empty input is returned as it is; the replacement order is what lets a
        // double-escaped entity collapse one step at a time.
        if (!TextUtils.isEmpty(content)) {
            // replace nbsp
            content = content.replace("\u00A0", " ").replace("\n", "")
                    .replace("&amp;nbsp;", "&nbsp;").replace("&amp;amp;", "&amp;")
                    .replace("&amp;quot;", "&quot;").replace("&amp;apos;", "&apos;")
                    .replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&nbsp;", " ");
        }
        return content;
    }

    public void setContent(String content) {
        // A new memo (mId below zero) with no voice file, an empty, non-null title and empty
        // content is left clean, and the content is not stored, so a blank draft is never saved.
        if (TextUtils.isEmpty(content) && mId < 0 && TextUtils.isEmpty(mVrFileUUID)
                && mTitle != null && TextUtils.isEmpty(mTitle)) {
            // Discard the memo with default content and empty image files
            clearDirty();
        } else {
            // replace nbsp
            if (!TextUtils.isEmpty(content)) {
                // The incoming text gets non-breaking spaces turned into spaces, paragraphs split
                // by a newline joined, and the &amp;, &apos; and &quot; entities decoded.
                content = content.replace("\u00A0", " ")
                        .replace("</p>\n<p>", "</p><p>")
                        .replace("&amp;", "&").replace("&apos;", "'").replace("&quot;", "\"");
            }
            // Both sides drop the memo2 paragraph attribute and pass through fromHtmlToText, so
            // for a saved memo a difference only in markup or escaping counts as no change.
            String tempContent1 = mContent.replace("<p value=\"memo2\" >", "<p>").trim();
            tempContent1 = fromHtmlToText(tempContent1);
            String tempContent2 = content.replace("<p value=\"memo2\" >", "<p>").trim();
            tempContent2 = fromHtmlToText(tempContent2);
            if (mId > 0 && (tempContent1.equals(tempContent2))) {
                // no change in content
                if (Utils.isDrawingAfterEdit) {
                    setDirty();
                    Utils.isDrawingAfterEdit = false;
                }

            } else if (mId > 0 && (mContent.equals(content))) {
                if (Utils.isDrawingAfterEdit) {
                    setDirty();
                    Utils.isDrawingAfterEdit = false;
                }

            } else {
                // Reached for every draft (mId of zero or less) that is not discarded, and for a
                // saved memo whose text really changed.
                mContent = content;
                setDirty();
            }
        }
    }

    /**
     * @param content
     */
    public void setContentForImport(String content) {
        // Same blank-draft rule as setContent: an empty new memo is kept clean and its content is
        // not stored.
        if (TextUtils.isEmpty(content) && mId < 0 && TextUtils.isEmpty(mVrFileUUID)
                && mTitle != null && TextUtils.isEmpty(mTitle)) {
            // Discard the memo with default content and empty image files
            clearDirty();
        } else {
            // replace nbsp
            if (!TextUtils.isEmpty(content)) {
                content = content.replace("\u00A0", " ").replace("</p>\n<p>", "</p><p>")
                        .replace("&amp;", "&").replace("&apos;", "'").replace("&quot;", "\"")
                        .replace("&amp;nbsp;", "&nbsp;");
            }
            // checking the content is same or not
            if (!isFromSaveMemo) {
                String tempContent1 = mContent.replace("<p value=\"memo2\" >", "<p>").trim();
                tempContent1 = fromHtmlToText(tempContent1);
                String tempContent2 = content.replace("<p value=\"memo2\" >", "<p>").trim();
                tempContent2 = fromHtmlToText(tempContent2);
                if (mId > 0 && tempContent1.equals(tempContent2)) {
                    // Returns without touching content or the dirty flag.
                    return;
                }
            }
            if (mId > 0 && mContent.equals(content)) {
                // no change in content
            } else {
                mContent = content;
                setDirty();
            }
        }
    }

    /**
     * create thumbnail of memo
     */
    public void createThumbnail() {
        // On success mData becomes the thumbnail path from ImageUtil; on failure it keeps its old
        // value. The memo is not marked dirty either way.
        try {
            mData = ImageUtil.createThumbnail(getContext(), mUUID, mContent);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.e(TAG, "createThumbnail", e);
        }
    }

    public void setXmlContent(String xmlContent) {
        // Escaped entities lose one level, for example "&amp;amp;" becomes "&amp;", and
        // non-breaking spaces become spaces.
        if (!TextUtils.isEmpty(xmlContent)) {
            // replace nbsp
            xmlContent = xmlContent.replace("\u00A0", " ").replace("</p>\n<p>", "</p><p>")
                    .replace("&amp;amp;", "&amp;").replace("&amp;apos;", "&apos;")
                    .replace("&amp;quot;", "&quot;");
        }
        // Check whether the content should be set or not
        if (mXmlContent != null && xmlContent != null) {
            String tempXmlContent1 = mXmlContent.replace(" value=&quot;memo2&quot; ", "").trim();
            String tempXmlContent2 = xmlContent.replace(" value=&quot;memo2&quot; ", "").trim();
            tempXmlContent1 = tempXmlContent1.replace("<todolist/>", "");
            tempXmlContent2 = tempXmlContent2.replace("<todolist/>", "");
            if (mId > 0 && tempXmlContent1.equals(tempXmlContent2)) {
                // no change in content
                return;
            }
        }

        // Otherwise the XML is stored when there was none, when its text form differs, or always
        // for a draft. A draft is dirtied only by non-empty XML, so a draft set to "" stays clean.
        if (mXmlContent == null || !fromHtmlToText(mXmlContent).equals(fromHtmlToText(xmlContent))
                || isDraft()) {
            if (!isDraft() || !TextUtils.isEmpty(xmlContent)) {
                setDirty();
            }
            mXmlContent = xmlContent;
        }
    }

    /**
     * @param xmlContent
     */
    public void setXmlContentForImport(String xmlContent) {
        // Same entity collapsing as setXmlContent, plus &amp;nbsp; reduced to &nbsp;.
        if (!TextUtils.isEmpty(xmlContent)) {
            // replace nbsp
            xmlContent = xmlContent.replace("\u00A0", " ").replace("</p>\n<p>", "</p><p>")
                    .replace("&amp;amp;", "&amp;").replace("&amp;apos;", "&apos;")
                    .replace("&amp;quot;", "&quot;").replace("&amp;nbsp;", "&nbsp;");
        }
        // Check whether the content should be set or not
        if (mXmlContent != null && xmlContent != null) {
            String tempXmlContent1 = mXmlContent.replace(" value=&quot;memo2&quot; ", "").trim();
            String tempXmlContent2 = xmlContent.replace(" value=&quot;memo2&quot; ", "").trim();
            if (mId > 0 && tempXmlContent1.equals(tempXmlContent2)) {
                // no change in content
                return;
            }
        }

        // Exact comparison; new XML is stored even when empty but only non-empty XML marks the
        // memo dirty, so clearing the XML of memo "<a/>" to "" stores it silently.
        if (mXmlContent == null || !mXmlContent.equals(xmlContent)) {
            mXmlContent = xmlContent;
            if (!TextUtils.isEmpty(mXmlContent)) {
                setDirty();
            }
        }
    }
    
    /**
     * Display content never affects the dirty flag or the modified time.
     */
    public void setDisplayContent(String displayContent) {
        if (mDisplayContent == null || !mDisplayContent.equals(displayContent)) {
            mDisplayContent = displayContent;
        }
    }

    public void setCategory(String category) {
        // Null or blank names are ignored and the current category is kept.
        if(category == null || category.trim().isEmpty()) return;
        Cursor c = null;
        try {
            // Looks the category up by display name; when several rows match, the first one's UUID
            // is used.
            c = getContentResolver().query(
                    MemoContract.BASE_URI_CATEGORY,
                    null, "_display_name=?",
                    new String[] { category }, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                mCategoryUUID = c.getString(c.getColumnIndex("UUID"));
            } else {
                // create a new one
                mCategoryUUID = UUIDHelper.newUUID();
                ContentValues cv = new ContentValues();
                cv.put("UUID", mCategoryUUID);
                cv.put("_display_name", category);
                if (SharedPref.isSignInCompleted(getContext())) {
                    cv.put("accountType", "com.osp.app.signin");
                    cv.put("accountName",
                            SharedPref.getSAName(getContext()));
                } else {
                    cv.put("accountType", "local");
                    cv.put("accountName", "");
                }
                getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, cv);
            }
        } catch (SQLException sqle) {
            // Provider errors are logged, not thrown. The memo is not marked dirty here in any
            // case.
            Logger.e(TAG, "setCategory()", sqle);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stores the number without marking the memo dirty; toContentValues writes it only when
     * non-empty.
     */
    public void setPhoneNumer(String number) {
            mPhoneNum = number;
    }

    /**
     * Every real edit goes through here, so the last-modified time reflects the latest change.
     */
    private void setDirty() {
        mIsDirty = true;
        mLastModifiedAt = Utils.getCurrentUTCTimeMillis();
    }

    /**
     * Leaves the last-modified time alone.
     */
    private void clearDirty() {
        mIsDirty = false;
    }
    
    /**
     * Builds the full row for insert or update. As a side effect it recomputes mFinalFileUUIDsList
     * from the content, which saveMemo relies on when it computes which files to delete.
     */
    private ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("UUID", mUUID);
        cv.put("createdAt", mCreatedAt);
        cv.put("lastModifiedAt", mLastModifiedAt);
        // The "Favourite" pseudo-category is stored as an empty category UUID.
        if (CATEGORY_FAVOURITE.equals(mCategoryUUID)) {
            cv.put("categoryUUID", "");
        } else {
            cv.put("categoryUUID", mCategoryUUID);
        }
        cv.put("title", mTitle);
        cv.put("content", mContent);
        cv.put("xmlContent", mXmlContent);
        cv.put("display_Content", mDisplayContent);
        cv.put("vrfileUUID", mVrFileUUID);
        cv.put("_data", mData);
        // Favourite is written only on the first insert. When Utils.isFavoriteChanged is set the
        // stored value is inverted, for example a flag of "1" is written as 0.
        if(isDraft()) {
            if(Utils.isFavoriteChanged) {
                cv.put("isFavorite", isFavorite() ? 0 : 1);
            } else {
                cv.put("isFavorite", isFavorite() ? 1 : 0);
            }
        }
        if(!TextUtils.isEmpty(mPhoneNum)) {
            cv.put("_phoneNum", mPhoneNum);
        }
        if(isFromSaveMemo && isDraft()) {
            cv.put("is_draft", 1);
        }
        mFinalFileUUIDsList = ImageUtil.getImageUUIDList(mContent);
        return cv;
    }

    private long insertNew() throws SessionException {
        try {
            // The provider returns the new row URI; its last segment is parsed as the id. A null
            // URI becomes a SessionException.
            Uri uri = getContentResolver().insert(isFromExraService ? MemoExtraProvider.BASE_URI_MEMO : MemoContract.BASE_URI_MEMO, toContentValues());
            if (uri == null) {
                throw new SQLException("fail to insert");
            }
            return Long.parseLong(uri.getLastPathSegment());
        } catch (SQLException sqle) {
            Logger.e(TAG, "insertNew()", sqle);
            throw new SessionException("fail to insert", sqle);
        }
    }

    private long updateCurrent() throws SessionException {
        try {
            Uri uri = ContentUris.withAppendedId(isFromExraService ? MemoExtraProvider.BASE_URI_MEMO : MemoContract.BASE_URI_MEMO, mId);
            // The update must touch exactly one row; zero or several rows count as a failure.
            if (getContentResolver().update(uri, toContentValues(), null, null) != 1) {
                throw new SQLException("fail to update id: " + mId);
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "insertNew()", sqle);
            throw new SessionException("fail to update", sqle);
        }
        return mId;
    }
    
    /**
     * A null UUID means load by id appended to the base URI, otherwise by the UUID as a path
     * segment. Only the first row is read, and an empty or null cursor becomes a SessionException.
     */
    private void loadMemo(String uuid, long id) throws SessionException {
        Uri uri;
        if (uuid == null) {
            uri = ContentUris.withAppendedId(isFromExraService ? MemoExtraProvider.BASE_URI_MEMO : MemoContract.BASE_URI_MEMO, id);
        } else {
            uri = Uri.withAppendedPath(isFromExraService ? MemoExtraProvider.BASE_URI_MEMO : MemoContract.BASE_URI_MEMO, uuid);
        }
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, PROJECTION, null, null, null);
            if (c != null && c.moveToNext()) {
                    fromCursor(c);
            } else {
                throw new SQLException("empty");
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "insertNew()", sqle);
            throw new SessionException("fail to load", sqle);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Clears the dirty flag and rebuilds the initial image list from the content; the newly-added
     * and to-be-removed lists are left untouched. The voice file is not part of the initial list.
     */
    private void fromCursor(Cursor c) {
        mId = c.getLong(CID_ID);
        mUUID = c.getString(CID_UUID);
        mIsDirty = false;
        mCreatedAt = c.getLong(CID_CREATED_AT);
        mLastModifiedAt = c.getLong(CID_LAST_MODIFIED_AT);
        mCategoryUUID = c.getString(CID_CATEGORY_UUID);
        mTitle = c.getString(CID_TITLE);
        mContent = c.getString(CID_CONTENT);
        mXmlContent = c.getString(CID_XML_CONTENT);
        mDisplayContent = c.getString(CID_DISPLAY_CONTENT);
        mVrFileUUID = c.getString(CID_VR_FILE_UUID);
        mData = c.getString(CID_DATA);
        mIsFavorite = c.getString(CID_IS_FAVORITE);
        mInitialFileUUIDsList = ImageUtil.getImageUUIDList(mContent);
    }
    
    /**
     * Save memo to database or update it if existed
     * @return the database generated id of this memo
     * @throws SessionException
     */
    public synchronized long saveMemo() throws SessionException {
        // For a draft, the initial list becomes the files added in this session, and the voice
        // file joins the final list unless it was scheduled for removal. Example: added A, B and
        // voice V while the content references only A, so B is deleted and A and V remain.
        if (isDraft()) {
            mId = insertNew();
            mInitialFileUUIDsList = mFileUUIDsNewlyAdded;
            if (!TextUtils.isEmpty(mVrFileUUID) && !mFileUUIDsToBeRemoved.contains(mVrFileUUID)) {
                mFinalFileUUIDsList.add(mVrFileUUID);
            }
        } else {
            // For a saved memo, initial holds the images in the content at load and final holds
            // those in the content now, so an image dropped from the text is deleted.
            mId = updateCurrent();
        }
        // The files added so far now belong to the saved memo.
        mFileUUIDsNewlyAdded = new ArrayList<String>();
        // Must run after insertNew or updateCurrent, because they refresh mFinalFileUUIDsList
        // through toContentValues.
        setFileUUIDsToBeRemoved();
        deleteFiles(mFileUUIDsToBeRemoved);
        // Cleared last: if deleting files throws, the row is already written but the memo stays
        // dirty and the exception reaches the caller.
        clearDirty();
        return mId;
    }

    /**
     * Cancel editing on current content and delete all the newly attached files.
     * A draft is started anew, an existing memo is loaded again.
     * isDirty returns false.
     */
    public synchronized void cancelEditing() {
        try {
            // Pending removals are forgotten first, so files the user removed while editing
            // survive the cancel.
            mFileUUIDsToBeRemoved.clear();
            deleteFiles(mFileUUIDsNewlyAdded);
            // A draft restarts with a new UUID; a saved memo is reloaded from the provider, which
            // also clears the dirty flag. Failures are logged, not thrown.
            if (isDraft()) {
                startNew();
            } else {
                loadMemo(null, mId);
            }
        } catch (SessionException se) {
            Logger.e(TAG, "cancelEditing", se);
        }
    }

    public synchronized void saveOrCancelEditing() {
        try {
            // A dirty memo is saved; otherwise only the files added since the last save are
            // deleted, and pending removals stay queued.
            if (isDirty()) {
                saveMemo();
            } else {
                deleteFiles(mFileUUIDsNewlyAdded);
            }
        } catch (SessionException se) {
            Logger.e(TAG, "cancelEditing", se);
        }
    }

    /**
     * Set recorded file as voice recording
     * corresponding file for current memo
     */
    public Uri setVoiceRecordedFile(Uri src) throws SessionException {
        // The ".m4a" display name selects the voice path in addFile, which skips image decoding
        // and so returns the file URI.
        Uri ret = addFile(src, ".m4a", "audio/mp4", 0, false);
        // Any previous recording is scheduled for removal, not deleted now, so cancelling keeps
        // it.
        if (!"".equals(mVrFileUUID)) {
            mFileUUIDsToBeRemoved.add(mVrFileUUID);
        }
        if (ret != null)
            mVrFileUUID = ret.getLastPathSegment();
        // Marks the memo dirty even when no URI came back.
        setDirty();
        return ret;
    }
    
    /**
     * Add file from uri with display name, mime type and orientation. Scale a
     * bitmap down to at most maxWidth at decode time if the file is image.
     */
    public Uri addFile(Uri src, String displayName, String mimeType, int orientation, boolean isDrawingImage)
            throws SessionException {
        // Each attachment gets a new UUID and a file row flagged dirty, not deleted and linked to
        // this memo's UUID.
        String uuid = UUIDHelper.newUUID();
        ContentValues cv = new ContentValues();
        cv.put("UUID", uuid);
        cv.put("isDirty", 1);
        cv.put("isDeleted", 0);
        cv.put("memoUUID", mUUID);
        if (!TextUtils.isEmpty(displayName)) {
            String re = ".*\\.(wbmp|WBMP)";
            // A .wbmp name overrides the given MIME type.
            if (displayName.matches(re)) {
                mimeType = "image/vnd.wap.wbmp";
            }
        }
        cv.put("mime_type", mimeType);
        cv.put("orientation", orientation);
        if (src != null) {
            cv.put("_srcUri", src.toString());
        }
        if (displayName != null && displayName.equals(".m4a")) {
            // Voice files are named from the last two characters of the UUID, for example
            // "memo_voice_3f.m4a".
            cv.put("_display_name", "memo_voice_" + uuid.substring(uuid.length() - 2) + ".m4a");
        } else {
            if (src != null) {
                String re;
                // A missing name, or the literal "null", falls back to the source URI's last
                // segment with the MIME subtype appended when it has no image extension: segment
                // "1234" with "image/png" gives "1234.png".
                if (TextUtils.isEmpty(displayName) || displayName.equalsIgnoreCase("null")) {
                    displayName = src.getLastPathSegment();
                    re = ".*\\.(png|jpg|bmp|gif|jpeg|wbmp|PNG|JPG|GIF|BMP|JPEG|WBMP)";
                    if (!TextUtils.isEmpty(displayName)) {

                        if (!displayName.matches(re)) {
                            displayName = src.getLastPathSegment() + "."
                                    + mimeType.substring(mimeType.indexOf("/") + 1);
                        }

                    } else {
                        displayName = "memo_" + src.toString() + "."
                                + mimeType.substring(mimeType.indexOf("/") + 1);
                    }
                }
            }
            // Names not starting with MemoDraw_ have image extensions stripped and ".jpg"
            // appended, so "1234.png" becomes "1234.jpg".
            if (!TextUtils.isEmpty(displayName) && !displayName.startsWith("MemoDraw_")) {
                displayName = displayName.replaceAll("\\.(png|jpg|bmp|gif|jpeg|PNG|JPG|GIF|BMP|JPEG)", "");
                displayName = displayName + ".jpg";
            }
            cv.put("_display_name", displayName);
        }
        try {
            // The row is inserted before any decoding; if the insert fails nothing is tracked and
            // a SessionException is thrown.
            Uri ret = getContentResolver().insert(MemoContract.BASE_URI_FILE, cv);
            if (ret == null) {
                throw new SQLException("fail to add file");
            } else {
                Logger.d(TAG, "add file id: " + ret.getLastPathSegment() + ", uuid: " + uuid);
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "newAttachment-insert", sqle);
            throw new SessionException("fail to addImageFile", sqle);
        }
        // Tracked as newly added so a cancel or an unsaved exit deletes the row again.
        mFileUUIDsNewlyAdded.add(uuid);
        Uri dst = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, uuid);
        // Voice files, and calls with no name at all, skip the bitmap step and return the file URI
        // directly.
        if (displayName != null && !displayName.equals(".m4a")) {
            Bitmap bitmap = null;
            InputStream is = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                int sourcewidth = ImageUtil.getActualImageWidth(getContext(), dst, orientation);
                int sourceheight = ImageUtil.getActualImageHeight(getContext(), dst, orientation);
                int maxWidth = 0;
                // Wider-than-tall or square images use MAX_WIDTH, taller ones
                // MAX_WIDTH_WITH_BIGGER_HEIGHT; drawings use the drawing dimension instead.
                if (sourcewidth >= sourceheight) {
                    maxWidth = HtmlImageSpan.MAX_WIDTH;
                } else {
                    maxWidth = HtmlImageSpan.MAX_WIDTH_WITH_BIGGER_HEIGHT;
                }
                if (displayName.startsWith("MemoDraw_") || isDrawingImage) {
                    maxWidth = (int) Utils.getDimension(R.dimen.editor_max_image_width_drawing_image);
                }
                options.inSampleSize = ImageUtil.calculateInSampleSize(sourcewidth, maxWidth);
                is = getContext().getContentResolver().openInputStream(dst);
                
                bitmap = ImageUtil.decodeImageScaledIf(getContext(),dst,sourcewidth,
                        orientation,maxWidth);
				if (bitmap != null) {
                    // The decoded bitmap is cached under the file URI.
                    HtmlImageSpan.addBitMapToCache(dst, bitmap);
                }
            } catch (FileNotFoundException fnfe) {
                Logger.e(TAG, "add file ", fnfe);
            } catch (IOException ioe) {
                Logger.e(TAG, "add file ", ioe);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // When decoding fails the caller gets null; the row stays in the newly-added list, so
            // cancel or cleanup removes it.
            if (bitmap == null) {
                return null;
            } else {
                // The file URI string goes to removeFile, which queues it for removal and marks
                // the memo dirty only if UUIDHelper.verify accepts it.
                ImageUtil.updateExifInterface(uuid, orientation, isDrawingImage);
                removeFile(dst.toString());
            }
        }
        return dst;
    }

    /**
     * mark a file attached to the current memo for removal
     */
    public boolean removeFile(String uuid) {
        // An invalid UUID returns false and changes nothing; a valid one is queued and the memo
        // marked dirty. The same UUID may be queued more than once.
        try {
            UUIDHelper.verify(uuid);
        } catch (IllegalArgumentException e) {
            return false;

        }
        mFileUUIDsToBeRemoved.add(uuid);
        setDirty();
        return true;

    }

    /**
     * 
     * @param uuid : voice file uuid which is going to remove
     * @return false if the uuid is not valid, true otherwise
     */
    public boolean removeVoiceFile(String uuid) {
        try {
            UUIDHelper.verify(uuid);
        } catch (IllegalArgumentException e) {
            return false;
        }
        mFileUUIDsToBeRemoved.add(uuid);
        setDirty();
        // Also detaches the voice file from the memo, so the next save stores an empty voice UUID.
        mVrFileUUID = EMPTY_CONTENT;
        return true;
    }

    /**
     * remove the files in the list
     * 
     * @param uuids: list of file uuids which are going to remove
     */
    private void deleteFiles(List<String> uuids) throws SessionException {
        // An empty list makes no provider call; otherwise a single delete uses "UUID IN (?,...)"
        // with one placeholder bound to each UUID.
        if (uuids.size() != 0) {
            StringBuffer sb = new StringBuffer("UUID");
            toSQLInState(sb, uuids);
            int ret;
            try {
                ret = getContentResolver().delete(
                        MemoContract.BASE_URI_FILE, sb.toString(),
                        uuids.toArray(new String[uuids.size()]));
            } catch (SQLException sqle) {
                Logger.e(TAG, "removeFiles", sqle);
                throw new SessionException("fail to removeFiles", sqle);
            }
            Logger.d(TAG, "removeFiles() " + ret);
        }
    }

    /**
     * remove the voice file associated with this memo
     * @param uuids : uuid of the voice file which is going to remove
     */
    public void deletevoiceFile(String uuids) throws SessionException {
        // Deletes the row at once instead of deferring it like removeVoiceFile.
        StringBuffer sb = new StringBuffer("UUID"); // File table
        ArrayList<String> vUUID = new ArrayList<String>();
        vUUID.add(uuids);
        toSQLInState(sb, vUUID);
        int ret;
        try {
            ret = getContentResolver().delete(MemoContract.BASE_URI_FILE, sb.toString(),
                    vUUID.toArray(new String[vUUID.size()]));
        } catch (SQLException sqle) {
            Logger.e(TAG, "removeVoiceFiles", sqle);
            throw new SessionException("fail to removeVoiceFiles", sqle);
        }
        mVrFileUUID = EMPTY_CONTENT;
        // A saved memo becomes dirty so the cleared voice UUID gets written; a draft is cleaned so
        // it is not saved only for this.
        if (mId > 0) {
            setDirty();
        } else {
            clearDirty();
        }
        Logger.d(TAG, "removeVoiceFiles() " + ret);
    }


    /**
     * Appends one "?," per UUID and turns the last comma into ")", so three UUIDs give " IN
     * (?,?,?)". The list must be non-empty, or the "(" itself would be replaced.
     */
    private void toSQLInState(StringBuffer sb, List<String> uuids) {
        sb.append(" IN (");
        for (int i = 0; i < uuids.size(); i++) {
            sb.append('?').append(',');
        }
        sb.setCharAt(sb.length() - 1, ')');
    }
    
    private void setFileUUIDsToBeRemoved() {
        // Every initial UUID not in the final list is queued for deletion; nothing is deduplicated
        // against earlier entries.
        for (String ImageUUID : mInitialFileUUIDsList) {
            if (mFinalFileUUIDsList.isEmpty() || !mFinalFileUUIDsList.contains(ImageUUID)) {
                mFileUUIDsToBeRemoved.add(ImageUUID);
            }
        }
    }

    public void setDrawingEdited(boolean isDrawingEdited) {
        // Only true has an effect; false never clears the dirty flag.
        if (isDrawingEdited) {
            setDirty();
        }
    }

    public boolean isFromExraService() {
        return isFromExraService;
    }

    /**
     * Must be set before saveMemo or cancelEditing for inserts, updates and reloads to use
     * MemoExtraProvider.
     */
    public void setFromExraService(boolean isFromExraService) {
        this.isFromExraService = isFromExraService;
    }
}
