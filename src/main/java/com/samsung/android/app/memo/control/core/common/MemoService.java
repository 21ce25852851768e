/*
 * Runs an Android service that is both started and bound, letting callers create or update memos
 * through the MemoServiceIF binder interface. onCreate registers a receiver for
 * NOTIFICATION_ACTION, which is the broadcast fired from the permission notification that
 * setVRByUri posts, and onDestroy unregisters it. onBind gives each matching intent a new stub
 * that holds one Session plus an HTML buffer. Clients open a memo with createNew or updateMemo,
 * add a title, category, text, images, dates and a voice file, and then call saveCurrent. URIs for
 * memos are built on MemoContract.AUTHORITY_URI.
 */
package com.samsung.android.app.memo.control.core.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.MemoServiceIF;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.Session.SessionException;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base class of MemoExtraService, which inherits onCreate unchanged because it is final here,
 * along with onStartCommand and onDestroy.
 */
public class MemoService extends Service {
	private static final String TAG = "MemoService";

	public static final String ACTION = "com.samsung.android.intent.action.MEMO_SERVICE";
	public static final String CATEGORY = "com.samsung.android.intent.category.APP_MEMO";
	public static final String NOTIFICATION_ACTION = "com.samsung.android.intent.action.MEMO_SERVICE_NOTIFICATION";

	/**
	 * A fixed id, so a repeated permission notification replaces the earlier one instead of
	 * stacking beside it.
	 */
	public static final int MEMO_VOICE_MEMO_SERVICE_NOTIFICATION_ID = 88150290;
	/**
	 * Static and filled lazily by setVRByUri on first use, so every stub in the process shares one
	 * manager.
	 */
	public static NotificationManager mNotificationManager = null;

	/**
	 * Created in onCreate; onDestroy unregisters this same instance, so it has to stay set for the
	 * service's lifetime.
	 */
	private BroadcastReceiver mMemoServiceBroadcastReceiver = null;

	/**
	 * Per-bind state of one memo. Every method except createNew, updateMemo and setDate uses
	 * mSession directly, so a client must open a memo first.
	 */
	private static class MemoServiceIFImpl extends MemoServiceIF.Stub
	{
		private Context mContext;
		private Session mSession = null;
		private StringBuffer mContent = null;
		private long mCreatedAt;
		private long mLastModifiedAt;

		public MemoServiceIFImpl(Context context)
		{
			mContext = context;
		}

		@Override
		public synchronized String createNew() throws RemoteException
		{
			if (mSession != null && mSession.isDirty()) {
				mSession.cancelEditing();
			}

			try {
				mSession = new Session(-1);
			} catch (SessionException se) {
				Logger.e(TAG, "createNew()");
				throw new RemoteException(se.toString());
			}

			// Reuses the buffer across memos, emptying it rather than allocating a new one.
			if (mContent == null) {
				mContent = new StringBuffer();
			} else {
				mContent.setLength(0);
			}

			mLastModifiedAt = 0;
			mCreatedAt = 0;

			// This UUID exists before any save, so getUriWidthUUID can build a URI from it
			// straight away.
			return mSession.getUUID();
		}

		@Override
		public synchronized void setTitle(String title) throws RemoteException
		{
			mSession.setTitle(title);
		}

		@Override
		public synchronized void setCategory(String category) throws RemoteException
		{
			mSession.setCategory(category);
		}

		@Override
		public synchronized void appendText(String text) throws RemoteException
		{
			// Filtering comes first, then a round trip through spans, so the stored body uses
			// HtmlUtil.toHtml's markup and not the caller's raw string.
			Spanned s = Html.fromHtml(HtmlUtil.filterHtml(text));
			String formattedContent = HtmlUtil.toHtml(s);
			mContent.append(formattedContent);
		}

		@Override
		public synchronized void updateMemo(long id, String newText) throws RemoteException {
			// Cancels an edited but unsaved previous session before it is replaced.
			if (mSession != null && mSession.isDirty()) {
				mSession.cancelEditing();
			}

			try {
				mSession = new Session(id);
			} catch (SessionException se) {
				Logger.e(TAG, "updateMemo()");
				throw new RemoteException(se.toString());
			}

			if (mContent == null) {
				mContent = new StringBuffer();
			} else {
				mContent.setLength(0);
			}

			Spanned s = Html.fromHtml(newText);
			String formattedContent = HtmlUtil.toHtml(s);
			mContent.append(formattedContent);

			// The replacement body is saved immediately, with whatever dates are still held from
			// an earlier setDate.
			saveCurrent();
		}

		@Override
		public synchronized void appendImageByUri(Uri uri) throws RemoteException
		{
			if (uri != null) {
				try {
					// Registers the picture with the session as image/jpeg; the span is built on
					// the returned URI, not on the caller's uri.
					Uri up = mSession.addFile(uri, uri.getPath(), "image/jpeg", 0, false);
					HtmlImageSpan is = new HtmlImageSpan(mContext, up, 0, uri.getPath());
					mContent.append("<p>").append(is.toHtml()).append("</p>");
				} catch (SessionException se) {
					Logger.e(TAG, "appendImageByUri() uri: " + uri, se);
					throw new RemoteException(se.toString());
				}
			}
		}

		@Override
		public synchronized void appendImageByBitmap(Bitmap bitmap) throws RemoteException
		{
			File file = null;
			FileOutputStream os = null;
			File cacheDir = mContext.getCacheDir();
			try {
				// An empty suffix gives a name of "img" plus generated characters, with no
				// extension.
				file = File.createTempFile("img", "", cacheDir);
				// Also marks the file for deletion at VM exit, in addition to the explicit delete
				// in finally.
				file.deleteOnExit();
				os = new FileOutputStream(file);
				// With a null bitmap nothing is written, and the empty file is still handed to
				// appendImageByUri.
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
				}
				appendImageByUri(Uri.fromFile(file));
			} catch (Exception e) {
				// Any failure, including a RemoteException from appendImageByUri, is logged and
				// rethrown as a new RemoteException carrying the original's text.
				Logger.e(TAG, "appendImageByBitmap", e);
				throw new RemoteException(e.toString());
			} finally {
				try {
					if (os != null) os.close();
				} catch (IOException e) {}

				if (file != null) {
					file.delete();
				}
			}
		}

		@Override
		public synchronized void setVRByUri(Uri uri) throws RemoteException
		{
			try {
				if (mContext.checkSelfPermission(Utils.mREAD_EXTERNAL_STORAGE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED) {
					mSession.setVoiceRecordedFile(uri);
				} else {
					Intent gotoPermission = new Intent(NOTIFICATION_ACTION);
					// Broadcast for NOTIFICATION_ACTION, which the receiver registered in onCreate
					// listens for; request code and flags are both 0.
					PendingIntent permission = PendingIntent.getBroadcast(mContext, 0, gotoPermission, 0);

					// Looks up the permission's group so its localized label can be shown under
					// the body text. If either lookup throws NameNotFoundException, the stack
					// trace is printed and no notification is posted.
					PermissionInfo permissionInfo = mContext.getPackageManager().getPermissionInfo(Utils.mREAD_EXTERNAL_STORAGE_PERMISSION[0], PackageManager.GET_PERMISSIONS);
					PermissionGroupInfo groupInfo = mContext.getPackageManager().getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_PERMISSIONS);
					CharSequence pLabel = mContext.getResources().getString(groupInfo.labelRes);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
					Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.memo_homescreen_ic_memo);
					builder.setLargeIcon(largeIcon);
					builder.setSmallIcon(R.drawable.memo_service_notify_error);
					// One PendingIntent serves as the tap target, the Settings action button and
					// the full-screen intent; auto-cancel removes the notification once it is
					// tapped.
					builder.setContentIntent(permission);
					builder.setAutoCancel(true);
					builder.setPriority(Notification.PRIORITY_MIN);
					builder.setContentTitle(String.format(mContext.getString(R.string.service_permission_noti_title),
							mContext.getString(R.string.app_name)));
					CharSequence body = String.format(mContext.getString(R.string.service_permission_noti_body),
							mContext.getString(R.string.app_name));
					builder.setContentText(body + "\n" + pLabel);
					builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body + "\n" + pLabel));

					NotificationCompat.Action action = new NotificationCompat.Action.Builder(0,
							mContext.getString(R.string.settings), permission).build();
					builder.addAction(action);
					builder.setDefaults(Notification.DEFAULT_ALL);
					builder.setFullScreenIntent(permission, false);
					// The manager is fetched on first use and kept in the static field for later
					// calls.
					if (mNotificationManager == null) {
						mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					}
					mNotificationManager.notify(MEMO_VOICE_MEMO_SERVICE_NOTIFICATION_ID, builder.build());
				}
			} catch (SessionException se) {
				Logger.e(TAG, "setVRByUri()", se);
				throw new RemoteException(se.toString());
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public synchronized long saveCurrent() throws RemoteException
		{
			// Stores three forms of the body: the HTML itself, a trimmed single-line preview
			// ending in one newline, and an XML form from Utils.getXmlContent.
			mSession.setContent(mContent.toString());
			mSession.setDisplayContent(HtmlUtil.stripHtmlToSingleLine(mContent).toString().trim()  + "\n");
			mSession.setXmlContent(Utils.getXmlContent(mContent.toString()));
			try {
				// The dates are applied before saveMemo so the save uses them; they stay 0 unless
				// setDate is called after createNew.
				mSession.overrideDT(mCreatedAt, mLastModifiedAt);
				mSession.saveMemo();
			} catch (SessionException se) {
				Logger.e(TAG, "saveCurrent()", se);
				throw new RemoteException(se.toString());
			}

			return mSession.getId();
		}

		@Override
		public synchronized Uri getUriWithId() throws RemoteException
		{
			long id = mSession.getId();
			// Id -1 is the unsaved marker that createNew's Session(-1) starts from.
			if (id != -1) {
				return ContentUris.withAppendedId(MemoContract.AUTHORITY_URI, id);
			} else {
				throw new RemoteException("current session wasn't saved");
			}
		}

		@Override
		public synchronized Uri getUriWidthUUID() throws RemoteException
		{
			// The UUID is appended as one path segment under the provider authority.
			return Uri.withAppendedPath(MemoContract.AUTHORITY_URI, mSession.getUUID());
		}

		@Override
		public synchronized void setDate(long createdAt, long lastModifiedAt) throws RemoteException
		{
			// Only stores the values; they take effect at the next save, including the one inside
			// updateMemo.
			mCreatedAt = createdAt;
			mLastModifiedAt = lastModifiedAt;
		}
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// Registers for the broadcast that the permission notification's PendingIntent sends;
		// since onCreate is final, MemoExtraService performs this same registration.
		IntentFilter mIntentFilter = new IntentFilter(NOTIFICATION_ACTION);
		if (mMemoServiceBroadcastReceiver == null) {
			mMemoServiceBroadcastReceiver = new FromMemoServiceNotificationReceiver();
		}
		registerReceiver(mMemoServiceBroadcastReceiver, mIntentFilter);
	}

	private int mStartId;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int retValue;
		mStartId = startId;
		// Only an ACTION intent keeps the service started and sticky. Any other intent, or the
		// null intent a sticky restart delivers, stops the service for this start id and is not
		// redelivered.
		if (intent != null && ACTION.equals(intent.getAction())) {
			super.onStartCommand(intent, flags, startId);
			retValue = START_STICKY;
		} else {
			stopSelfResult(mStartId);
			retValue = START_NOT_STICKY;
		}
		return retValue;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mMemoServiceBroadcastReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder returnBinder = null;
		String action = intent.getAction();

		// Binds for this class's ACTION, or for a component class name containing MemoService; in
		// every other case it returns null, and the client gets no interface.
		if (ACTION.equals(action) || (intent.getComponent().getClassName().contains("MemoService"))) {
			Logger.d(TAG, "onBind()");
			returnBinder = new MemoServiceIFImpl(this);
		}

		return returnBinder;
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

}
