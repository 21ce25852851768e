/*
 * Runs a bound service through which other components build and save memos. A start request stays
 * sticky only when it carries ACTION; any other start stops the service. A bind gets a binder when
 * the intent carries ACTION or names this class. Each binder holds one Session and an HTML buffer.
 * createNew must come first, because every other binder method dereferences mSession or mContent,
 * and both stay null until then. Text, images, a voice recording, a title, a category and dates
 * are added next, and saveCurrent then writes the buffer into the session and saves it.
 */
package com.samsung.android.app.memo;

import android.app.Service;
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
import com.samsung.android.provider.memo.MemoContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bound service that lets other components create and save memos.
 */
@SuppressWarnings("deprecation")
public class MemoService extends Service {
    private static final String TAG = MemoService.class.getSimpleName();

    public static final String ACTION = "com.samsung.android.intent.action.MEMO_SERVICE";
    public static final String CATEGORY = "com.samsung.android.intent.category.APP_MEMO";

    /**
     * Holds the id of the latest start request and is read only to stop that request.
     */
    private int mStartId;

    public final void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;

        if (intent == null || !ACTION.equals(intent.getAction())) {
            // stopSelfResult stops the service only if no later start request has arrived since
            // this id was issued.
            stopSelfResult(mStartId);
            return START_NOT_STICKY;
        }

        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // An explicit intent without the action still gets a binder, because the class name is
        // matched as a substring of the component's class name.
        if (ACTION.equals(intent.getAction())
                || intent.getComponent().getClassName().contains("MemoService")) {
            Logger.d(TAG, "onBind()");
            return new MemoServiceIFImpl(this);
        }
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Binder methods are all synchronized on this instance, so calls arriving on different binder
     * threads change the draft state one at a time.
     */
    private static class MemoServiceIFImpl extends MemoServiceIF.Stub {
        private Context mContext;
        private Session mSession;
        private StringBuffer mContent;
        /**
         * Both dates are zero from createNew until setDate is called, and saveCurrent passes them
         * to overrideDT as they are.
         */
        private long mCreatedAt;
        private long mLastModifiedAt;

        public MemoServiceIFImpl(Context context) {
            mSession = null;
            mContent = null;
            mContext = context;
        }

        public synchronized String createNew() throws RemoteException {
            // Unsaved edits of the previous session are cancelled before the session is replaced,
            // so they are not left half-applied.
            if (null != mSession && mSession.isDirty()) {
                mSession.cancelEditing();
            }
            try {
                // The new session starts with id -1, which getUriWithId treats as not yet saved.
                mSession = new Session(-1L);
            } catch (Session.SessionException se) {
                Logger.e(TAG, "createNew()");
                throw new RemoteException(se.toString());
            }
            // The buffer is reused across sessions and emptied, so content from an earlier memo
            // does not leak into the new one.
            if (null == mContent) {
                mContent = new StringBuffer();
            } else {
                mContent.setLength(0);
            }
            mLastModifiedAt = mCreatedAt = 0;
            return mSession.getUUID();
        }

        public synchronized void setTitle(String title) throws RemoteException {
            mSession.setTitle(title);
        }

        public synchronized void setCategory(String category) throws RemoteException {
            mSession.setCategory(category);
        }

        public synchronized void appendText(String content) throws RemoteException {
            // The input is parsed into spans and serialised again, so the buffer always holds
            // HtmlUtil's markup rather than the caller's raw HTML.
            Spanned s = Html.fromHtml(content);
            content = HtmlUtil.toHtml(s);
            mContent.append(content);
        }

        @Override
        public synchronized void appendImageByUri(Uri uri) throws RemoteException {
            Uri imgSrc;
            try {
                // The file's path doubles as its name, and the type is always image/jpeg whatever
                // the source holds.
                imgSrc = mSession.addFile(uri, uri.getPath(), "image/jpeg", 0);
                HtmlImageSpan span = new HtmlImageSpan(mContext, imgSrc, 0, uri.getPath());
                // Each image goes into its own paragraph after any text already in the buffer.
                mContent.append("<p>").append(span.toHtml()).append("</p>");
            } catch (Session.SessionException e) {
                Logger.e(TAG, "appendImageByUri() uri: " + uri, e);
                throw new RemoteException(e.toString());
            }
        }

        @Override
        public synchronized void appendImageByBitmap(Bitmap bitmap) throws RemoteException {
            File cacheDir = mContext.getCacheDir();
            File file = null;
            FileOutputStream fos = null;
            try {
                file = File.createTempFile("img", "", cacheDir);
                file.deleteOnExit();
                fos = new FileOutputStream(file);
                // A null bitmap leaves the temp file empty, but it is still appended as an image.
                if (null != bitmap) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                }
                // Re-enters a synchronized method on the same binder, which the lock already held
                // allows.
                appendImageByUri(Uri.fromFile(file));
            } catch (Exception e) {
                Logger.e(TAG, "appendImageByBitmap", e);
                throw new RemoteException(e.toString());
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                if (file != null) {
                    file.delete();
                }
            }
        }

        @Override
        public synchronized void setVRByUri(Uri uri) throws RemoteException {
            try {
                mSession.setVoiceRecordedFile(uri);
            } catch (Session.SessionException e) {
                Logger.e(TAG, "setVRByUri()", e);
                throw new RemoteException(e.toString());
            }
        }

        public synchronized long saveCurrent() throws RemoteException {
            // The buffer is not cleared after a save, so a later saveCurrent writes the earlier
            // content plus anything appended since.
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

        public synchronized Uri getUriWithId() throws RemoteException {
            long id = mSession.getId();
            Uri uri;
            // For example, after a save that assigns id 12 this returns the authority URI with /12
            // appended, and before any save it throws.
            if (-1 != id) {
                uri = ContentUris.withAppendedId(MemoContract.AUTHORITY_URI, id);
            } else {
                throw new RemoteException("current session wasn't saved");
            }
            return uri;
        }

        public synchronized Uri getUriWidthUUID() throws RemoteException {
            // The UUID exists from createNew onward, so this URI is available even before the memo
            // is saved.
            return Uri.withAppendedPath(MemoContract.AUTHORITY_URI, mSession.getUUID());
        }

        public synchronized void setDate(long time, long lastModified) throws RemoteException {
            // The values are only stored here and take effect at the next saveCurrent; createNew
            // resets both to zero.
            mCreatedAt = time;
            mLastModifiedAt = lastModified;
        }
    }
}
