/*
 * Bound service that lets another process create and save one memo at a time through the
 * MemoServiceIF binder. Each successful bind gets its own MemoServiceIFImpl, which keeps a
 * Session, an HTML content buffer and optional dates. A client must call createNew first, since
 * every other call uses the session it makes; setTitle, setCategory, the append calls, setVRByUri
 * and setDate then fill it in, and saveCurrent writes the buffered HTML into the session and saves
 * it. Every binder method is synchronized on its instance, so calls from one client are applied
 * one at a time.
 */
package com.samsung.android.app.memo;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;

import com.samsung.android.app.memo.uiwidget.HtmlImageSpan;
import com.samsung.android.app.memo.util.HtmlUtil;
import com.samsung.android.app.memo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MemoExtraService extends MemoService {
    public final static String ACTION = "com.samsung.android.intent.action.MEMO_EXTRA_SERVICE";

    public final static Uri AUTHORITY_URI = Uri.parse("content://com.samsung.android.memo.extra");

    private final static String TAG = MemoExtraService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Binds when the action matches or when the explicit component's class name contains
        // "MemoExtraService"; any other intent gets null, which refuses the bind.
        if (ACTION.equals(intent.getAction())
                || intent.getComponent().getClassName().contains("MemoExtraService")) {
            Logger.d(TAG, "onBind()");
            return new MemoServiceIFImpl(this);
        } else {
            return null;
        }
    }

    private static class MemoServiceIFImpl extends MemoServiceIF.Stub {
        private Session mSession = null;

        /**
         * Collects the HTML pieces added by the append calls; it reaches the session only in
         * saveCurrent.
         */
        private StringBuffer mContent = null;

        private Context mContext;

        /**
         * Creation and modification times passed to overrideDT when saving; createNew resets both
         * to 0 and only setDate changes them.
         */
        private long mCreatedAt;

        private long mLastModifiedAt;

        public MemoServiceIFImpl(Context context) {
            super();
            mContext = context;
        }

        @Override
        public synchronized String createNew() throws RemoteException {

            // A dirty session left from an earlier createNew is cancelled, so its unsaved edits
            // are dropped rather than saved.
            if (mSession != null && mSession.isDirty()) {
                // discard current session
                mSession.cancelEditing();
            }

            try {
                // The -1 id marks a memo that has no row yet; getUriWithId relies on the id still
                // being -1 until saveCurrent.
                mSession = new Session(-1L);
                mSession.setFromExraService(true);
            } catch (Session.SessionException se) {
                Logger.e(TAG, "createNew()");
                throw new RemoteException(se.toString());
            }

            // The buffer is reused between memos and only emptied, so text from the previous memo
            // never carries over.
            if (mContent == null) {
                mContent = new StringBuffer();
            } else {
                mContent.setLength(0);
            }

            mLastModifiedAt = mCreatedAt = 0;

            return mSession.getUUID();
        }

        @Override
        public synchronized void setTitle(String title) throws RemoteException {
            mSession.setTitle(title);
        }

        @Override
        public synchronized void setCategory(String categoryName) throws RemoteException {
            mSession.setCategory(categoryName);

        }

        @Override
        public synchronized void appendText(String text) throws RemoteException {
            // The input is parsed as HTML and written back through HtmlUtil, so what is stored is
            // HtmlUtil's markup rather than the caller's original tags.
            Spanned s = Html.fromHtml(text);
            String formattedContent = HtmlUtil.toHtml(s);
            mContent.append(formattedContent);
        }

        @Override
        public synchronized void appendImageByUri(Uri uri) throws RemoteException {

            Uri imgSrc;
            try {
                // The image is registered with the session as "image/jpeg" and its path, and the
                // returned source Uri is what the span's HTML points to, wrapped in its own
                // paragraph.
                imgSrc = mSession.addFile(uri, uri.getPath(), "image/jpeg", 0);
                HtmlImageSpan imageSpan = new HtmlImageSpan(
                        mContext, imgSrc, 0, uri.getPath());
                mContent.append("<p>").append(imageSpan.toHtml()).append("</p>");
            } catch (Session.SessionException e) {
                Logger.e(TAG, "appendImageByUri() uri: " + uri, e);
                throw new RemoteException(e.toString());
            }
        }

        @Override
        public synchronized void appendImageByBitmap(Bitmap bitmap) throws RemoteException {

            File outputFile = null;

            File cacheDir = mContext.getCacheDir();
            FileOutputStream fos = null;
            try {
                // The bitmap is written as JPEG at quality 80 into a temp file in the cache
                // directory and then added like any Uri; a null bitmap leaves the file empty but
                // it is still appended.
                outputFile = File.createTempFile("img", "", cacheDir);
                outputFile.deleteOnExit();
                fos = new FileOutputStream(outputFile);
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                }
                appendImageByUri(Uri.fromFile(outputFile));
            } catch (Exception e) {
                Logger.e(TAG, "appendImageByBitmap", e);
                throw new RemoteException(e.toString());

            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                // The temp file is deleted as soon as appendImageByUri returns or throws.
                if (outputFile != null) {
                    outputFile.delete();
                }
            }
        }

        @Override
        public synchronized void setVRByUri(Uri uri) throws RemoteException {
            try {
                mSession.setVoiceRecordedFile(uri);
            } catch (Session.SessionException se) {
                Logger.e(TAG, "setVRByUri()", se);
                throw new RemoteException(se.toString());
            }
        }

        @Override
        public synchronized long saveCurrent() throws RemoteException {
            // The whole buffer replaces the session content, and the stored dates are applied
            // before saving; the returned id is the one the session holds after saveMemo.
            mSession.setContent(mContent.toString());
            try {
                mSession.overrideDT(mCreatedAt, mLastModifiedAt);
                mSession.saveMemo();
            } catch (Session.SessionException se) {
                Logger.e(TAG, "saveCurrent()", se);
                throw new RemoteException(se.toString());
            }
            return mSession.getId();
        }

        @Override
        public synchronized Uri getUriWithId() throws RemoteException {
            long id = mSession.getId();
            // An id of -1 means saveCurrent has not yet completed for this session.
            if (id == -1) {
                throw new RemoteException("current session wasn't saved");
            }
            return ContentUris.withAppendedId(AUTHORITY_URI, id);
        }

        @Override
        public synchronized Uri getUriWidthUUID() throws RemoteException {
            // The UUID is appended as a path segment, so this works before the memo is saved.
            return Uri.withAppendedPath(AUTHORITY_URI, mSession.getUUID());
        }

        @Override
        public synchronized void setDate(long createdAt, long lastModifiedAt) throws RemoteException {
            // Only stored here; the dates take effect at the next saveCurrent and are reset by
            // createNew.
            mCreatedAt = createdAt;
            mLastModifiedAt = lastModifiedAt;
        }

    }

}
