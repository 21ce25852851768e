/*
 * Keeps one memo open for editing and moves it between the memo content provider, a saved-state
 * Bundle and the UI. A constructor either loads a row by id or UUID or starts a blank draft whose
 * id is -1. Setters change the fields and mark the session dirty. saveMemo inserts or updates the
 * row and then deletes the attached file rows the content no longer references. Four UUID lists
 * carry the file bookkeeping between addFile, removeFile, saveMemo and cancelEditing, so a file
 * added during an edit is deleted if the edit is abandoned and kept once the memo is saved.
 */
package com.samsung.android.app.memo;

import android.accounts.Account;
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

import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.UUIDHelper;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;
import com.samsung.android.provider.memo.MemoExtraProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Session
implements Cloneable
{

    /**
     * Column positions in PROJECTION; fromCursor reads the same positions as literals, so the
     * order of PROJECTION and these values must change together.
     */
    private static final int CID_CATEGORY_UUID = 5;
    private static final int CID_CONTENT = 7;
    private static final int CID_CREATED_AT = 3;
    private static final int CID_DATA = 9;
    private static final int CID_ID = 0;
    private static final int CID_IS_DELETED = 2;
    private static final int CID_LAST_MODIFIED_AT = 4;
    private static final int CID_TITLE = 6;
    private static final int CID_UUID = 1;
    private static final int CID_VR_FILE_UUID = 8;
    public static final String EMPTY_CONTENT = "";
    /**
     * Bundle keys, each built in the static block as the simple class name plus a suffix, e.g.
     * KEY_ID is "Session_Id".
     */
    private static final String KEY_CONTENT;
    private static final String KEY_CREATEDAT;
    private static final String KEY_CTGR_UUID;
    private static final String KEY_DATA;
    private static final String KEY_FILESNEWLYADDED;
    private static final String KEY_FILESTOBEDELETED;
    private static final String KEY_HAS_INSTANCE;
    private static final String KEY_ID;
    private static final String KEY_INITIALFILES;
    private static final String KEY_ISDIRTY;
    private static final String KEY_LASTMODAT;
    private static final String KEY_PHONENUM;
    private static final String KEY_TITLE;
    private static final String KEY_UUID;
    private static final String KEY_VRFILE_UUID;
    private static final String PROJECTION[];
    private static final String TAG = Session.class.getSimpleName();
    /**
     * Category UUID; startNew sets it to "", and setCategoryUUID calls equals on it, so it is
     * expected to be non-null.
     */
    private String mCategoryUUID;
    private String mContent;
    private long mCreatedAt;
    private String mData;
    /**
     * UUIDs of file rows inserted by addFile during this edit; cancelEditing deletes them, and
     * saveMemo replaces the list with an empty one once they belong to a saved memo.
     */
    private ArrayList<String> mFileUUIDsNewlyAdded;
    /**
     * UUIDs queued for deletion; rows are deleted only inside saveMemo, after the memo row has
     * been written.
     */
    private ArrayList<String> mFileUUIDsToBeRemoved;
    /**
     * Image UUIDs referenced by the content as it was loaded; for a new memo, saveMemo sets this
     * to the files added during the first edit.
     */
    private ArrayList<String> mInitialFileUUIDsList;
    /**
     * Row id of the memo; -1 marks a draft that has never been inserted (see isDraft).
     */
    private long mId;
    private boolean mIsDirty;
    private long mLastModifiedAt;
    private String mPhoneNum;
    private String mTitle;
    private String mUUID;
    private String mVrFileUUID;
	
	/**
	 * When set, memo rows go through MemoExtraProvider instead of MemoContract. File and category
	 * rows always use MemoContract. The constructors load before this can be set, so it only
	 * affects later loads and saves.
	 */
	private boolean isFromExraService = false;
	/**
	 * Image UUIDs referenced by the content at save time, recomputed by toContentValues and
	 * compared with mInitialFileUUIDsList.
	 */
	private ArrayList<String> mFinalFileUUIDsList;

    static 
    {
        KEY_HAS_INSTANCE = (new StringBuilder(String.valueOf(Session.TAG))).append("_instance").toString();
        KEY_FILESNEWLYADDED = (new StringBuilder(String.valueOf(TAG))).append("_fileUUIDsNewlyAdded").toString();
        KEY_INITIALFILES = (new StringBuilder(String.valueOf(TAG))).append("_InitialFileUUIDsList").toString();
        KEY_FILESTOBEDELETED = (new StringBuilder(String.valueOf(TAG))).append("_fileUUIDsToBeRemoved").toString();
        KEY_ID = (new StringBuilder(String.valueOf(TAG))).append("_Id").toString();
        KEY_UUID = (new StringBuilder(String.valueOf(TAG))).append("_UUID").toString();
        KEY_ISDIRTY = (new StringBuilder(String.valueOf(TAG))).append("_isDirty").toString();
        KEY_CREATEDAT = (new StringBuilder(String.valueOf(TAG))).append("_createdAt").toString();
        KEY_LASTMODAT = (new StringBuilder(String.valueOf(TAG))).append("_lastModifiedAt").toString();
        KEY_CTGR_UUID = (new StringBuilder(String.valueOf(TAG))).append("_categoryUUID").toString();
        KEY_TITLE = (new StringBuilder(String.valueOf(TAG))).append("_title").toString();
        KEY_CONTENT = (new StringBuilder(String.valueOf(TAG))).append("_content").toString();
        KEY_VRFILE_UUID = (new StringBuilder(String.valueOf(TAG))).append("_vrFileUUID").toString();
        KEY_DATA = (new StringBuilder(String.valueOf(TAG))).append("_data").toString();
        KEY_PHONENUM = (new StringBuilder(String.valueOf(TAG))).append("_phoneNum").toString();
        // Column order here must match the CID_ constants and the literal indices in fromCursor.
        PROJECTION = (new String[] {
            "_id", "UUID", "isDeleted", "createdAt", "lastModifiedAt", "categoryUUID", "title", "content", "vrfileUUID", "_data"
        });
    }

    /**
     * Only gives the session empty file lists; every public path then loads, starts new or
     * restores state.
     */
    private Session()
    {
        Logger.d(TAG, TAG);
        mFileUUIDsNewlyAdded = new ArrayList();
        mFileUUIDsToBeRemoved = new ArrayList();
        mInitialFileUUIDsList = new ArrayList();
        mFinalFileUUIDsList =  new ArrayList();;
    }

    /**
     * Returns null when the bundle has no marker written by onSaveInstanceState, so callers can
     * fall back to creating a fresh session.
     */
    public static Session createInstanceFrom(Bundle bundle)
    {
        Session session;
        if(!bundle.getBoolean(KEY_HAS_INSTANCE, false))
        {
            session = null;
        } else
        {
            session = new Session();
            session.restoreInstanceFrom(bundle);
        }
        return session;
    }

    /**
     * The bundle is expected to come from onSaveInstanceState. String fields fall back to "", but
     * the file lists and phone number are taken as stored. A bundle without a UUID is rejected
     * with IllegalStateException after all the fields have been assigned.
     */
    public void restoreInstanceFrom(Bundle bundle)
    {
        mFileUUIDsNewlyAdded = bundle.getStringArrayList(KEY_FILESNEWLYADDED);
        mFileUUIDsToBeRemoved = bundle.getStringArrayList(KEY_FILESTOBEDELETED);
        mInitialFileUUIDsList = bundle.getStringArrayList(KEY_INITIALFILES);
        mId = bundle.getLong(KEY_ID);
        mUUID = bundle.getString(KEY_UUID);
        mIsDirty = bundle.getBoolean(KEY_ISDIRTY);
        mCreatedAt = bundle.getLong(KEY_CREATEDAT);
        mLastModifiedAt = bundle.getLong(KEY_LASTMODAT);
        mCategoryUUID = bundle.getString(KEY_CTGR_UUID, "");
        mTitle = bundle.getString(KEY_TITLE, "");
        mContent = bundle.getString(KEY_CONTENT, "");
        mVrFileUUID = bundle.getString(KEY_VRFILE_UUID, "");
        mData = bundle.getString(KEY_DATA, "");
        mPhoneNum = bundle.getString(KEY_PHONENUM);
        if(mUUID == null)
            throw new IllegalStateException("can't restored from savedInstacneState");
        else
            return;
    }

    /**
     * mFinalFileUUIDsList is not saved, because toContentValues rebuilds it on every save.
     */
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putBoolean(KEY_HAS_INSTANCE, true);
        bundle.putStringArrayList(KEY_FILESNEWLYADDED, mFileUUIDsNewlyAdded);
        bundle.putStringArrayList(KEY_FILESTOBEDELETED, mFileUUIDsToBeRemoved);
        bundle.putStringArrayList(KEY_INITIALFILES, mInitialFileUUIDsList);
        bundle.putLong(KEY_ID, mId);
        bundle.putString(KEY_UUID, mUUID);
        bundle.putBoolean(KEY_ISDIRTY, mIsDirty);
        bundle.putLong(KEY_CREATEDAT, mCreatedAt);
        bundle.putLong(KEY_LASTMODAT, mLastModifiedAt);
        bundle.putString(KEY_CTGR_UUID, mCategoryUUID);
        bundle.putString(KEY_TITLE, mTitle);
        bundle.putString(KEY_CONTENT, mContent);
        bundle.putString(KEY_VRFILE_UUID, mVrFileUUID);
        bundle.putString(KEY_DATA, mData);
        bundle.putString(KEY_PHONENUM, mPhoneNum);
    }

    /**
     * Loads by UUID; the id argument of loadMemo is ignored when a UUID is given.
     */
    public Session(String s)
        throws SessionException
    {
        this();
        Logger.d(TAG, (new StringBuilder("Session() uuid: ")).append(s).toString());
        loadMemo(s, -1L);
    }

    /**
     * An id of -1 starts a new draft instead of querying the provider.
     */
    public Session(long l)
        throws SessionException
    {
        this();
        Logger.d(TAG, (new StringBuilder("Session() id: ")).append(l).toString());
        if(l == -1L)
            startNew();
        else
            loadMemo(null, l);
    }

    /**
     * Accepts only content URIs of the memo authority. The last segment is tried first as a
     * numeric id and then as a UUID. For example, a segment of "42" loads id 42, "-1" starts a
     * draft, a valid UUID loads by UUID, and anything else raises SessionException. A null uri
     * also starts a draft.
     */
    public Session(Uri uri)
        throws SessionException
    {
        this();
        Logger.d(TAG, (new StringBuilder("Session() uri: ")).append(uri).toString());
        if(uri == null)
        {
            startNew();
        } else
        {
            if(!"content".equals(uri.getScheme()) || !"com.samsung.android.memo".equals(uri.getAuthority()))
                throw new SessionException((new StringBuilder("unknown uri: ")).append(uri).toString());
            String s = uri.getLastPathSegment();
            try
            {
                long l = Long.parseLong(s);
                if(l == -1L)
                    startNew();
                else
                    loadMemo(null, l);
            }
            catch(NumberFormatException _ex)
            {
                try
                {
                    UUIDHelper.verify(s);
                    loadMemo(s, -1L);
                }
                catch(IllegalArgumentException illegalargumentexception) { 
                	throw new SessionException((new StringBuilder("unknown uri: ")).append(uri).toString(), illegalargumentexception);
                }
            }
        }
    }

    private void clearDirty()
    {
        mIsDirty = false;
    }

    /**
     * Deletes file rows with one statement of the form "UUID IN (?,?,...)", binding the list as
     * arguments. The early return matters because toSQLInState on an empty list would produce the
     * invalid "UUID IN )".
     */
    private void deleteFiles(List list)
        throws SessionException
    {
        if(list.size() == 0)
            return;
        StringBuffer stringbuffer = new StringBuffer("UUID");
        toSQLInState(stringbuffer, list);
        try
        {
            int i = getContentResolver().delete(MemoContract.BASE_URI_FILE, stringbuffer.toString(), (String[])list.toArray(new String[list.size()]));
            Logger.d(TAG, (new StringBuilder("removeFiles() ")).append(i).toString());
            return;
        }
        catch(SQLException sqlexception)
        {
            Logger.e(TAG, "removeFiles", sqlexception);
            throw new SessionException("fail to removeFiles", sqlexception);
        }
    }

    /**
     * Loading always leaves the session clean. The initial image list is derived from the loaded
     * content, not from the file table, so a voice file is never part of it.
     */
    private void fromCursor(Cursor cursor)
    {
        mId = cursor.getLong(0);
        mUUID = cursor.getString(1);
        mIsDirty = false;
        mCreatedAt = cursor.getLong(3);
        mLastModifiedAt = cursor.getLong(4);
        mCategoryUUID = cursor.getString(5);
        mTitle = cursor.getString(6);
        mContent = cursor.getString(7);
        mVrFileUUID = cursor.getString(8);
        mData = cursor.getString(9);
        mInitialFileUUIDsList = ImageUtil.getImageUUIDList(mContent);
    }

    /**
     * The new row id is parsed from the last segment of the Uri returned by the insert. A null Uri
     * is turned into SQLException so that both failures reach the same catch and surface as
     * SessionException.
     */
    private long insertNew()
        throws SessionException
    {
        long l;
        try
        {
        	Uri uri = getContentResolver().insert((isFromExraService ? MemoExtraProvider.BASE_URI_MEMO : MemoContract.BASE_URI_MEMO), toContentValues());
            if(uri == null)
                throw new SQLException("fail to insert");
            l = Long.parseLong(uri.getLastPathSegment());
        }
        catch(SQLException sqlexception)
        {
            Logger.e(TAG, "insertNew()", sqlexception);
            throw new SessionException("fail to insert", sqlexception);
        }
        return l;
    }

    /**
     * When s is null the row is addressed by id, otherwise by appending the UUID to the memo base
     * Uri. A missing cursor or a result with no rows counts as a load failure.
     */
    private void loadMemo(String s, long l)
        throws SessionException
    {
        Uri uri;
        Cursor cursor;
        uri = s == null ? ContentUris.withAppendedId((isFromExraService ? MemoExtraProvider.BASE_URI_MEMO : MemoContract.BASE_URI_MEMO), l) : 
	        	Uri.withAppendedPath((isFromExraService ? MemoExtraProvider.BASE_URI_MEMO : MemoContract.BASE_URI_MEMO), s);
        cursor = null;

        try{
        	cursor = getContentResolver().query(uri, PROJECTION, null, null, null);
	        if(cursor == null || !cursor.moveToNext())
	            throw new SQLException("empty");
	        fromCursor(cursor);
        }
        catch (SQLException sqlexception)
        {
            Logger.e(TAG, "insertNew()", sqlexception);
            throw new SessionException("fail to load", sqlexception);
        }
        finally
        {
        	if(cursor != null)
                cursor.close();
        }

        
    }

    /**
     * Every edit through setDirty also stamps lastModifiedAt with the current UTC time; clearDirty
     * leaves the timestamp alone.
     */
    private void setDirty()
    {
        mIsDirty = true;
        mLastModifiedAt = Utils.getCurrentUTCTimeMillis();
    }

    /**
     * Queues each initially referenced UUID that the final content no longer contains. For
     * example, initial [a, b] and final [b] add a. An empty final list queues every initial UUID.
     * This must run after toContentValues has refreshed mFinalFileUUIDsList.
     */
    private void setFileUUIDsToBeRemoved()
    {
        for(Iterator iterator = mInitialFileUUIDsList.iterator(); iterator.hasNext();)
        {
            String s = (String)iterator.next();
            if(mFinalFileUUIDsList.isEmpty() || !mFinalFileUUIDsList.contains(s))
                mFileUUIDsToBeRemoved.add(s);
        }

    }

    /**
     * Appends one placeholder per element and then overwrites the trailing comma. For two
     * elements, "UUID" becomes "UUID IN (?,?," and then "UUID IN (?,?)". The list must not be
     * empty.
     */
    private void toSQLInState(StringBuffer stringbuffer, List list)
    {
        stringbuffer.append(" IN (");
        for(Iterator iterator = list.iterator(); iterator.hasNext(); stringbuffer.append('?').append(','))
            iterator.next();

        stringbuffer.setCharAt(-1 + stringbuffer.length(), ')');
    }

    /**
     * Exactly one row must change; zero rows, for example when the memo was removed elsewhere, is
     * reported as a failure. The id itself stays the same.
     */
    private long updateCurrent()
        throws SessionException
    {
        try
        {
        	Uri uri  = ContentUris.withAppendedId((isFromExraService ? MemoExtraProvider.BASE_URI_MEMO : MemoContract.BASE_URI_MEMO), mId);
            int i = getContentResolver().update(uri, toContentValues(), null, null);
            if(i != 1)
                throw new SQLException((new StringBuilder("fail to update id: ")).append(mId).toString());
        }
        catch(SQLException sqlexception)
        {
            Logger.e(TAG, "insertNew()", sqlexception);
            throw new SessionException("fail to update", sqlexception);
        }
        return mId;
    }

    /**
     * Unlike removeVoiceFile, this deletes the file row at once instead of queuing it. A stored
     * memo (id above 0) becomes dirty so its cleared vrfileUUID gets saved; a draft is left clean.
     */
    public void deletevoiceFile(String s)
        throws SessionException
    {
        StringBuffer stringbuffer;
        ArrayList arraylist;
        stringbuffer = new StringBuffer("UUID");
        arraylist = new ArrayList();
        arraylist.add(s);
        toSQLInState(stringbuffer, arraylist);
        
        try
        {
            int i = getContentResolver().delete(MemoContract.BASE_URI_FILE, stringbuffer.toString(), new String[] { s });
            mVrFileUUID = "";
            if(mId > 0L)
            	setDirty();
            else
            	clearDirty();
            Logger.d(TAG, (new StringBuilder("removeVoiceFiles() ")).append(i).toString());
        }
        catch(SQLException sqlexception)
        {
            Logger.e(TAG, "removeVoiceFiles", sqlexception);
            throw new SessionException("fail to removeVoiceFiles", sqlexception);
        }
    }

    /**
     * Discards pending removals, deletes the rows added during this edit, then resets a draft or
     * reloads the stored row. Failures are only logged, so callers see no exception.
     */
    public synchronized void cancelEditing()
    {
        try
        {
            mFileUUIDsToBeRemoved.clear();
            deleteFiles(mFileUUIDsNewlyAdded);
            if(isDraft())
            	startNew();
            else
                loadMemo(null, mId);
        }
        catch(SessionException sessionexception)
        {
            Logger.e(TAG, "cancelEditing", sessionexception);
        }
    }

    /**
     * The ".m4a" display name makes addFile take its voice branch, which skips bitmap decoding, so
     * the returned Uri is never null here. A previous voice file is queued for removal, and the
     * new UUID is the last segment of the returned Uri.
     */
    public Uri setVoiceRecordedFile(Uri uri) throws SessionException
    {
        Uri updateUri = addFile(uri, ".m4a", "audio/mp4", 0);

        String s = mVrFileUUID;
        if(!"".equals(s))
            mFileUUIDsToBeRemoved.add(s);
        mVrFileUUID = updateUri.getLastPathSegment();
        setDirty();
        return updateUri;
    }

    /**
     * Inserts a file row with a fresh UUID linked to this memo. For images it then test-decodes
     * the stored file and returns null if that fails. The returned Uri addresses the row by UUID,
     * not by the row id the insert returned.
     */
    public Uri addFile(Uri sourceUri, String displayName, String mimeType, int orientation) throws SessionException
    {
        String uuid;
        ContentValues cv;
        Uri inserted;
        uuid = UUIDHelper.newUUID();
        cv = new ContentValues();
        cv.put("UUID", uuid);
        cv.put("isDirty", Integer.valueOf(1));
        cv.put("isDeleted", Integer.valueOf(0));
        cv.put("memoUUID",mUUID);
        cv.put("mime_type", mimeType);
        cv.put("orientation", Integer.valueOf(orientation));
        if(sourceUri != null)
            cv.put("_srcUri", sourceUri.toString());
        // Voice files are named from the last two UUID characters, e.g. a UUID ending in "3f"
        // gives "memo_voice3f.m4a".
        if(displayName != null && displayName.equals(".m4a")){
            String tempStr = uuid.substring(uuid.length()-2, uuid.length());
            cv.put("_display_name", (new StringBuilder("memo_voice")).append(tempStr).append(".m4a").toString());
        } else
        {
            // A missing name, or the literal "null", is replaced by the source Uri's last segment.
            // The MIME subtype is added when that segment lacks a known image extension: with
            // mimeType "image/png", segment "1234" becomes "1234.png". When the segment is empty,
            // the whole source Uri is used behind "memo_".
            if(sourceUri != null && (TextUtils.isEmpty(displayName) || displayName.equalsIgnoreCase("null")))
            {
                displayName  = sourceUri.getLastPathSegment();
                String s = ".*\\.(png|jpg|bmp|gif|jpeg|wbmp|PNG|JPG|GIF|BMP|JPEG|WBMP)";
                if(!TextUtils.isEmpty(displayName)){
                    if(!displayName.matches(s))
                        displayName = (new StringBuilder(String.valueOf(sourceUri.getLastPathSegment()))).append(".").append(mimeType.substring(1 + mimeType.indexOf("/"))).toString();
                }else{
                    displayName = (new StringBuilder("memo_")).append(sourceUri.toString()).append(".").append(mimeType.substring(1 + mimeType.indexOf("/"))).toString();
                }
            }

            cv.put("_display_name", displayName);
        }
        
        try {
	        inserted = getContentResolver().insert(MemoContract.BASE_URI_FILE, cv);
	        if(inserted == null)
	            throw new SQLException("fail to add file");
	        Logger.d(TAG, (new StringBuilder("add file id: ")).append(inserted.getLastPathSegment()).append(", uuid: ").append(uuid).toString());
        }catch (SQLException _ex)
        {
        	Logger.e(TAG, "newAttachment-insert", _ex);
        	throw new SessionException("fail to addImageFile", _ex);
        }
        
        // Tracked here so that cancelEditing or saveOrCancelEditing can delete the row if the edit
        // is abandoned.
        mFileUUIDsNewlyAdded.add(uuid);
        inserted = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, uuid);
        if(displayName!=null && !displayName.equals(".m4a"))
        {
            InputStream inputStream=null;
            Bitmap bitmap=null;
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
	            // RGB_565 and a sample size aimed at a width of 200 keep this check decode small;
	            // the bitmap is only tested for null and then recycled.
	            options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
	            options.inSampleSize = ImageUtil.calculateInSampleSize(ImageUtil.getActualImageWidth(getContext(), inserted, 0), 200);
	            inputStream = getContext().getContentResolver().openInputStream(inserted);
	            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                Logger.e(TAG, "add file ", filenotfoundexception);
            }
            catch(IOException ioexception)
            {
                Logger.e(TAG, "add file ", ioexception);
            } finally
            {
	            if(inputStream != null)
	                try
	                {
	                    inputStream.close();
	                }
	                catch(IOException ioexception1) { }
            }

            // A file that cannot be decoded yields null, but its row stays inserted and listed in
            // mFileUUIDsNewlyAdded.
            if(bitmap == null)
            {
                inserted = null;
            } else
            {
	            ImageUtil.updateExifInterface(uuid, orientation);
	            removeFile(inserted.toString());
	            bitmap.recycle();
            }
        }
        return inserted;
    }

    /**
     * All provider access goes through the application-wide context from Utils, so a session is
     * not tied to any Activity.
     */
    public Context getContext()
    {
        return Utils.getAppContext();
    }

    public ContentResolver getContentResolver()
    {
        return getContext().getContentResolver();
    }

    public String getCategoryUUID()
    {
        return mCategoryUUID;
    }

    public String getContent()
    {
        return mContent;
    }

    public long getCreatedAt()
    {
        return mCreatedAt;
    }

    public String getData()
    {
        return mData;
    }

    public long getId()
    {
        return mId;
    }

    public long getLastModifiedAt()
    {
        return mLastModifiedAt;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getUUID()
    {
        return mUUID;
    }

    public String getVrFileUUID()
    {
        return mVrFileUUID;
    }

    public boolean isDirty()
    {
        return mIsDirty;
    }

    /**
     * A draft is any session whose id is still -1, as set by startNew.
     */
    public boolean isDraft()
    {
        boolean flag;
        if(mId == -1L)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * A value of 0 keeps the current timestamp, so either value can be overridden alone.
     */
    public void overrideDT(long l, long l1)
    {
        if(l != 0L)
            mCreatedAt = l;
        if(l1 != 0L)
            mLastModifiedAt = l1;
    }

    /**
     * Only a string that passes UUIDHelper.verify is queued, and the row is deleted only when
     * saveMemo runs; an invalid string returns false and leaves the session unchanged.
     */
    public boolean removeFile(String s)
    {
        boolean flag;
        try
        {
            UUIDHelper.verify(s);
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
        	return false;
        }
        mFileUUIDsToBeRemoved.add(s);
        setDirty();
        flag = true;
    
        return flag;
    }

    /**
     * Same as removeFile, but also clears the memo's voice file reference.
     */
    public boolean removeVoiceFile(String s)
    {
        boolean flag;
        try
        {
            UUIDHelper.verify(s);
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
        	return false;
        }
        mFileUUIDsToBeRemoved.add(s);
        setDirty();
        flag = true;
        mVrFileUUID = "";
        return flag;
    }

    /**
     * A dirty session is saved. A clean one only deletes the files added during this edit, because
     * nothing refers to them. Errors are logged, not thrown.
     */
    public synchronized void saveOrCancelEditing()
    {
        try
        {
            if(isDirty())
                saveMemo();
            else
                deleteFiles(mFileUUIDsNewlyAdded);
        }
        catch(SessionException sessionexception)
        {
            Logger.e(TAG, "cancelEditing", sessionexception);
        }
    }

    /**
     * The memo row is written first, and toContentValues refreshes the final image list along the
     * way; only then are unreferenced files computed and deleted. For a new memo with added files
     * [a, b, v], where v is the voice file and the content references only a, the final list is
     * [a, v], so b is deleted. Resetting the newly-added list at the end keeps a later cancel from
     * deleting files that now belong to the saved memo.
     */
    public synchronized long saveMemo()
        throws SessionException
    {
        if(!isDraft()) {
	        mId = updateCurrent();
        } else {
        	mId = insertNew();
	        mInitialFileUUIDsList = mFileUUIDsNewlyAdded;
	        // keep the new voice file from being treated as removed
	        if(!TextUtils.isEmpty(mVrFileUUID) && !mFileUUIDsToBeRemoved.contains(mVrFileUUID))
	            mFinalFileUUIDsList.add(mVrFileUUID);
        }

        setFileUUIDsToBeRemoved();
        deleteFiles(mFileUUIDsToBeRemoved);
        mFileUUIDsNewlyAdded = new ArrayList();
        clearDirty();
        return mId;
    }

    /**
     * Finds a category by display name and reuses its UUID, or inserts a new category row with a
     * fresh UUID. When no registered account is returned, the new category gets account type
     * "local" and an empty account name. Blank names are ignored. It does not mark the session
     * dirty.
     */
    public void setCategory(String s)
    {
        if(s != null && !s.trim().equals("")) {
	        Cursor cursor = null;
	        
	        try
	        {
	            cursor = getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null, "_display_name=?", new String[] { s }, null);
	            
	            if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst())
	            {
	                mCategoryUUID = cursor.getString(cursor.getColumnIndex("UUID"));
	            } else
	            {
	            	mCategoryUUID = UUIDHelper.newUUID();
	                ContentValues contentvalues = new ContentValues();
	                contentvalues.put("UUID", mCategoryUUID);
	                contentvalues.put("_display_name", s);
	
	                Account account = AccountHelper.getRegisteredSamsungAccount(getContext());
	                if(account == null)
	                {
	                    contentvalues.put("accountType", "local");
	                    contentvalues.put("accountName", "");
	                } else
	                {
	                    contentvalues.put("accountType", "com.osp.app.signin");
	                    contentvalues.put("accountName", account.name);
	                }
	                getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, contentvalues);
	            }
	        }
	        catch(SQLException sqlexception)
	        {
	            Logger.e(TAG, "setCategory()", sqlexception);
	        }
	        finally
	        {
	            if(cursor != null)
	            	cursor.close();
	        }
    	}
    }

    /**
     * Only a stored memo becomes dirty here, and lastModifiedAt is not updated because setDirty is
     * not called.
     */
    public void setCategoryUUID(String s)
    {
        if(!mCategoryUUID.equals(s))
        {
            mCategoryUUID = s;
            if(!isDraft())
                mIsDirty = true;
        }
    }

    public void setContent(String s)
    {
        // Input is skipped, and the session left clean, only when the text is empty, the memo is a
        // draft, there is no voice file and the title is an empty string. Any other case goes on
        // to compare and store the text.
        if(!TextUtils.isEmpty(s) || mId >= 0L || !TextUtils.isEmpty(mVrFileUUID) || mTitle == null||!TextUtils.isEmpty(mTitle))
        {
            if(!TextUtils.isEmpty(s))
            {
                // Non-breaking spaces are stored as "&nbsp;", and a newline between paragraphs is
                // dropped.
                s = s.replace("\u00A0", "&nbsp;");
	            s = s.replace("</p>\n<p>", "</p><p>");
            }
	        // The marked paragraph tag in stored content is rewritten to "<p>" before the
	        // comparison, so stored content and normalised input are compared in the same form.
	        if(mContent.contains("<p value=\"memo2\" >"))
	            mContent = mContent.replace("<p value=\"memo2\" >", "<p>");
	        // A draft, or an id of 0, always takes the new text and becomes dirty; a stored memo
	        // changes only when the text differs.
	        if(mId <= 0L || !mContent.equals(s))
	        {
	            mContent = s;
	            setDirty();
	        }
        }
        else
        {
        	clearDirty();
            return;
        }
    }

    /**
     * True clears the data path; false stores the relative form of this memo's private file path,
     * which depends on mUUID.
     */
    public String setData(boolean flag)
    {
        if(flag)
            mData = "";
        else
            mData = Utils.getRelativePath(FileHelper.getPrivateFilePath(mUUID));
        
        return mData;
    }

    /**
     * A null title always counts as a change, so the first title set becomes dirty even when it is
     * empty.
     */
    public void setTitle(String s)
    {
        if(mTitle==null || !mTitle.equals(s))
        {
            mTitle = s;
            setDirty();
        }
    }

    /**
     * Also refreshes mFinalFileUUIDsList from the current content, which saveMemo relies on when
     * it computes removals. The phone number is written only when it is non-empty.
     */
    private ContentValues toContentValues()
    {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("UUID", mUUID);
        contentvalues.put("createdAt", Long.valueOf(mCreatedAt));
        contentvalues.put("lastModifiedAt", Long.valueOf(mLastModifiedAt));
        contentvalues.put("categoryUUID", mCategoryUUID);
        contentvalues.put("title", mTitle);
        contentvalues.put("content", mContent);
        contentvalues.put("vrfileUUID", mVrFileUUID);
        contentvalues.put("_data", mData);
        if(!TextUtils.isEmpty(mPhoneNum))
            contentvalues.put("_phoneNum", mPhoneNum);
        mFinalFileUUIDsList  = ImageUtil.getImageUUIDList(mContent);
        return contentvalues;
    }

    public void setPhoneNumer(String s)
    {
        mPhoneNum = s;
    }

    /**
     * Creation and modification times start equal, and the fresh UUID is what addFile links new
     * files to. The file lists are left as they are.
     */
    public void startNew()
    {
        mId = -1L;
        mUUID = UUIDHelper.newUUID();
        mIsDirty = false;
        mLastModifiedAt = Utils.getCurrentUTCTimeMillis();
        mCreatedAt = mLastModifiedAt;
        mCategoryUUID = "";
        mTitle = "";
        mContent = "";
        mVrFileUUID = "";
        mData = "";
    }

    /**
     * Wraps the SQLException of a failed provider call, or describes a URI that was rejected.
     */
    public static class SessionException extends Exception
    {

        private static final long serialVersionUID = 4517569494322661259L;

        public SessionException()
        {
        }

        public SessionException(String s, Throwable throwable)
        {
            super(s, throwable);
        }

        public SessionException(String s)
        {
            super(s);
        }

        public SessionException(Throwable throwable)
        {
            super(throwable);
        }
    }


	public boolean isFromExraService() {
		return isFromExraService;
	}

	public void setFromExraService(boolean isFromExraService) {
		this.isFromExraService = isFromExraService;
	}

}
