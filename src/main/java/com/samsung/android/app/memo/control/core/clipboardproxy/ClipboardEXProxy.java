/*
 * Bridges the memo editor to a vendor clipboard service and falls back to the standard Android
 * clipboard for reads when that service is absent or empty. A lazily created shared instance looks
 * the service up once. Registering installs an inner paste listener that turns each pasted item
 * into a ClipProxyData and forwards it to one caller-supplied listener. Reads and writes reach the
 * service's data classes by reflection, cache those classes in static fields, and tag content with
 * format codes: 2 text, 3 bitmap path, 4 HTML, 5 URI. Unregistering drops the shared instance, so
 * the next newInstance builds a fresh proxy.
 */
package com.samsung.android.app.memo.control.core.clipboardproxy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.ClipboardData;

import com.samsung.android.app.memo.control.core.sync.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClipboardEXProxy {
	/**
	 * Created by newInstance on first use and set to null by unregisterClipboardPasteService.
	 */
	private static ClipboardEXProxy instance;
	private String TAG = "ClipboardEXProxy";
	/**
	 * True only when the service lookup returned an object that reports itself enabled.
	 * Registration is ignored while this is false.
	 */
	private boolean isClipBoardExServiceEnabled = false;
	/**
	 * Set by the inner listener on each paste event and cleared only by
	 * resetIsPastedFromTheClipboard.
	 */
	private boolean isPastedFromTheClipboard = false;
	private boolean isEnabledClipboardEx = false;
	public static final String CLIPBOARDEX_SERVICE = "clipboardEx";
	/**
	 * Reflection handles shared by all instances. They are loaded by the first write and reused,
	 * while the setter methods are looked up again on every write.
	 */
	private static Class<? extends Object> clipBoardClass = null;
	private static Class<?> ClipboardData = null;

	private static Class<?> ClipboardDataHTMLFragment = null;
	private static Method SetHTMLFragment = null;
	private static Method setData = null;
	private static Class<?> ClipboardDataText = null;
	private static String GETHTML = "getHtml";
	private static String GETPLAINTEXT = "getPlainText";
	private static String SETHTML = "setHtml";
	private static String GETBITMAPPATH = "getBitmapPath";
	private static String GETURI = "getUri";
	private static String GETTEXT = "getText";
	private static String SETTEXT = "setText";

	private static final String ClipboardDataHTML_CLASS = "android.sec.clipboard.data.list.ClipboardDataHtml";
	private static final String ClipboardDataBItmap_CLASS = "android.sec.clipboard.data.list.ClipboardDataBitmap";
	private static final String ClipboardDataBItmapURI_CLASS = "android.sec.clipboard.data.list.ClipboardDataUri";
	private static final String ClipboardDataText_CLASS = "android.sec.clipboard.data.list.ClipboardDataText";
	private static final String ClipboardData_CLASS = "android.sec.clipboard.data.ClipboardData";

	/**
	 * The object returned for the clipboardEx service name, cast straight to ClipboardExManager
	 * wherever it is used.
	 */
	private Object clipEx = null;
	private Object clipboardData = null;
	private IClipboardEXProxyPateListener pasteListener;

	protected TextViewClipboardEventListener mPasteEventListener = null;

	/**
	 * If the lookup or the enabled check throws a link, security or argument error, the error is
	 * logged and the flag stays false. In that case the inner listener is never created, because
	 * the exception skips its construction.
	 */
	private ClipboardEXProxy(Context mContext) {
		try {

			clipEx = mContext.getSystemService(CLIPBOARDEX_SERVICE);
			if (clipEx != null) {
				if (EnabledClipboardEx())
					isClipBoardExServiceEnabled = true;
			}
			mPasteEventListener = new TextViewClipboardEventListener();
		} catch (SecurityException e) {
			isClipBoardExServiceEnabled = false;
			Logger.e(TAG, "ClipboardEXProxy", e);
		} catch (IllegalArgumentException e) {
			isClipBoardExServiceEnabled = false;
			Logger.e(TAG, "ClipboardEXProxy", e);
		} catch (NoSuchMethodError e) {
			isClipBoardExServiceEnabled = false;
			Logger.e(TAG, "ClipboardEXProxy", e);
		} catch (NoClassDefFoundError e) {
			isClipBoardExServiceEnabled = false;
			Logger.e(TAG, "ClipboardEXProxy", e);
		}

		if (clipEx == null)
			isClipBoardExServiceEnabled = false;

	}

	/**
	 * Assigns the field only when isEnabled() returns true, so a disabled service leaves it at
	 * false. A service class without isEnabled is treated as enabled.
	 */
	private boolean EnabledClipboardEx() {
		try {
			if (((ClipboardExManager) clipEx).isEnabled())
				isEnabledClipboardEx = ((ClipboardExManager) clipEx)
						.isEnabled();
		} catch (NoSuchMethodError e) {
			isEnabledClipboardEx = true;
			Logger.e(TAG, "ClipboardEXProxy", e);
		}

		return isEnabledClipboardEx;

	}

	/**
	 * Later calls ignore their context and return the existing proxy until unregistering resets
	 * it.
	 */
	public static ClipboardEXProxy newInstance(Context mContext) {
		if (instance == null) {
			instance = new ClipboardEXProxy(mContext);
		}

		return instance;
	}

	public boolean isClipBoardExServiceEnabled() {
		return isClipBoardExServiceEnabled;
	}

	/**
	 * Stores the listener and installs the inner paste listener with filter value 1 only when the
	 * service exists and is enabled. With no service it unregisters instead. With a disabled
	 * service it does nothing and does not store the listener.
	 */
	public void registerClipboardPasteService(
			IClipboardEXProxyPateListener listener) {

		if (clipEx == null) {
			unregisterClipboardPasteService();
		} else {
			if (isClipBoardExServiceEnabled) {

				pasteListener = listener;
				((ClipboardExManager) clipEx).setFilter(1, mPasteEventListener);

			}
		}

	}

	/**
	 * After this the proxy stays disabled, so registering on it again does nothing. Callers must
	 * fetch a new proxy through newInstance.
	 */
	public void unregisterClipboardPasteService() {
		isClipBoardExServiceEnabled = false;
		instance = null;
		pasteListener = null;
		if (clipEx != null)
			((ClipboardExManager) clipEx).clearFilter();
	}

	/**
	 * Format 4 writes the content as HTML, and every other value, including the default -1, writes
	 * it as text. Only the main content is written, and the plain-text field is not used.
	 */
	public void setData(Context context, ClipProxyData data) {
		switch (data.getFormat()) {
		case 4:
			setHtmlFragmentData(context, data.getData());
			break;

		default:
			setTextData(context, data.getData());
			break;
		}

	}

	/**
	 * Loads the HTML data class by name, creates an instance, fills it through setHtml and hands
	 * it to the service's setData(Context, ClipboardData). Without the service it returns at once,
	 * and any reflection failure is logged and the write dropped.
	 */
	public void setHtmlFragmentData(Context context, CharSequence htmlStr) {
		if (clipEx == null)
			return;
		try {
			// Each writer checks the class it needs, so the text path filling the cache first
			// still leaves the HTML class to be loaded here.
			if (clipBoardClass == null || ClipboardData == null
					|| ClipboardDataHTMLFragment == null) {
				clipBoardClass = clipEx.getClass();
				ClipboardData = Class.forName(ClipboardData_CLASS);
				ClipboardDataHTMLFragment = Class
						.forName(ClipboardDataHTML_CLASS);
			}

			clipboardData = ClipboardDataHTMLFragment.newInstance();

			SetHTMLFragment = ClipboardDataHTMLFragment.getMethod(SETHTML,
					CharSequence.class);
			SetHTMLFragment.invoke(clipboardData, htmlStr);

			setData = clipBoardClass.getMethod("setData", Context.class,
					ClipboardData);
			setData.invoke(clipEx, context, clipboardData);

		} catch (NoSuchMethodException e) {

			Logger.e(TAG, "setHtmlFragmentData", e);
		} catch (IllegalArgumentException e) {

			Logger.e(TAG, "setHtmlFragmentData", e);
		} catch (IllegalAccessException e) {

			Logger.e(TAG, "setHtmlFragmentData", e);
		} catch (InvocationTargetException e) {

			Logger.e(TAG, "setHtmlFragmentData", e);
		} catch (ClassNotFoundException e) {

			Logger.e(TAG, "setHtmlFragmentData", e);
		} catch (InstantiationException e) {

			Logger.e(TAG, "setHtmlFragmentData", e);
		}

	}

	/**
	 * Follows the same reflection sequence as the HTML write, using the text data class and
	 * setText.
	 */
	public void setTextData(Context context, CharSequence plainText) {
		if (clipEx == null)
			return;
		try {
			if (clipBoardClass == null || ClipboardData == null
					|| ClipboardDataText == null) {
				clipBoardClass = clipEx.getClass();
				ClipboardData = Class.forName(ClipboardData_CLASS);
				ClipboardDataText = Class.forName(ClipboardDataText_CLASS);
			}

			clipboardData = ClipboardDataText.newInstance();

			// Reuses the shared method fields the HTML writer also assigns. Each call looks its
			// method up again just before invoking it, so the value left by the other writer is
			// never used.
			SetHTMLFragment = ClipboardDataText.getMethod(SETTEXT,
					CharSequence.class);
			SetHTMLFragment.invoke(clipboardData, plainText);

			setData = clipBoardClass.getMethod("setData", Context.class,
					ClipboardData);
			setData.invoke(clipEx, context, clipboardData);

		} catch (NoSuchMethodException e) {

			Logger.e(TAG, "setTextData", e);
		} catch (IllegalArgumentException e) {

			Logger.e(TAG, "setTextData", e);
		} catch (IllegalAccessException e) {

			Logger.e(TAG, "setTextData", e);
		} catch (InvocationTargetException e) {

			Logger.e(TAG, "setTextData", e);
		} catch (ClassNotFoundException e) {

			Logger.e(TAG, "setTextData", e);
		} catch (InstantiationException e) {

			Logger.e(TAG, "setTextData", e);
		}

	}

	/**
	 * With the service present and reporting data for type 1, calls the service's getData(Context,
	 * int) with formatid and tags the result by its runtime class name. Otherwise reads the
	 * standard primary clip. Returns null only when the service hands back no item. A reflection
	 * failure returns the object with format -1 and null data, because the tag and content are set
	 * after every call has succeeded.
	 */
	public ClipProxyData getData(Context context, int formatid) {
		CharSequence seqText = null;
		ClipProxyData proxyData = new ClipProxyData();

		if (clipEx != null && ((ClipboardExManager) clipEx).hasData(1)) {
			try {
				if (clipBoardClass == null)
					clipBoardClass = clipEx.getClass();
				Method getData = clipBoardClass.getMethod("getData",
						Context.class, int.class);
				Object clipdata = getData.invoke(clipEx, context, formatid);

				if (clipdata == null)
					proxyData = null;
				else {
					// Names are compared ignoring case, and any class not named as HTML, bitmap or
					// URI is read through getText as plain text.
					if (clipdata
							.getClass()
							.getName()
							.equalsIgnoreCase(
									"android.sec.clipboard.data.list.ClipboardDataHtml")) {
						Class<? extends Object> ClipboardDataHTMLFragment = clipdata
								.getClass();

						Method GetHTMLFragment = ClipboardDataHTMLFragment
								.getMethod(GETHTML, (Class[]) null);
						seqText = (CharSequence) GetHTMLFragment.invoke(
								clipdata, (Object[]) null);
						proxyData.setFormat(4);
					}

					else if (clipdata
							.getClass()
							.getName()
							.equalsIgnoreCase(
									"android.sec.clipboard.data.list.ClipboardDataBitmap")) {

						Class<? extends Object> ClipboardDataBitmap = clipdata
								.getClass();
						Method GetBitmapPath = ClipboardDataBitmap.getMethod(
								GETBITMAPPATH, (Class[]) null);
						seqText = (CharSequence) GetBitmapPath.invoke(clipdata,
								(Object[]) null);
						proxyData.setFormat(3);
					}

					else if (clipdata
							.getClass()
							.getName()
							.equalsIgnoreCase(
									"android.sec.clipboard.data.list.ClipboardDataUri")) {

						Class<? extends Object> ClipboardDataBitmap = clipdata
								.getClass();
						Method GetClipdataUri = ClipboardDataBitmap.getMethod(
								GETURI, (Class[]) null);
						Uri mUri = (Uri) GetClipdataUri.invoke(clipdata,
								(Object[]) null);
						// Stores the URI as its string form under format 5.
						seqText = mUri.toString();
						proxyData.setFormat(5);
					}

					else {
						Class<? extends Object> ClipboardDataText = clipdata
								.getClass();

						Method GetText = ClipboardDataText.getMethod(GETTEXT,
								(Class[]) null);
						seqText = (CharSequence) GetText.invoke(clipdata,
								(Object[]) null);
						proxyData.setFormat(2);
					}

					proxyData.setData(seqText);

				}
			} catch (NoSuchMethodException e) {
				Logger.e(TAG, "getData", e);
			} catch (IllegalArgumentException e) {
				Logger.e(TAG, "getData", e);
			} catch (IllegalAccessException e) {
				Logger.e(TAG, "getData", e);
			} catch (InvocationTargetException e) {
				Logger.e(TAG, "getData", e);
			}

		} else {
			// If the framework clipboard is empty, the result keeps format -1 and null data rather
			// than being null.
			ClipboardManager clipboardManager = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager != null) {
				ClipData clipdata = clipboardManager.getPrimaryClip();

				ClipData.Item item = null;
				if (clipdata != null) {
					// Only the first item is read, and any further items in the clip are ignored.
					item = clipdata.getItemAt(0);
				}
				if (item != null) {
					// items holding only a URI or intent have no text
					CharSequence itemText = item.getText();
					seqText = itemText != null ? itemText.toString() : null;
					// Uses code 4, the same code as the HTML branch, even though the content comes
					// from getText.
					proxyData.setFormat(4);
				}
			}

			proxyData.setData(seqText);
		}

		return proxyData;
	}

	/**
	 * True once any paste event has arrived since the last reset.
	 */
	public boolean isCalledPasteFromClipboard() {
		return isPastedFromTheClipboard;
	}

	public void resetIsPastedFromTheClipboard() {
		isPastedFromTheClipboard = false;
	}

	/**
	 * Receives each converted paste. The proxy holds only one listener, and each registration
	 * replaces the last.
	 */
	public interface IClipboardEXProxyPateListener {
		public void onClipboardPaste(ClipProxyData proxyData);

	}

	/**
	 * Installed as the service filter during registration. As an inner class it sets the outer
	 * proxy's paste flag and forwards to that proxy's current listener.
	 */
	protected class TextViewClipboardEventListener implements
			ClipboardExManager.ClipboardEventListener {

		public TextViewClipboardEventListener() {

		}

		@Override
		public void onPaste(ClipboardData data) {
			onClipboardDataPaste(data);
		}

		/**
		 * Sets the paste flag even for a null item, but only non-null items reach the listener.
		 * The HTML branch also fills the plain-text field from getPlainText. If reflection fails,
		 * the object is still forwarded with format -1 and null data.
		 */
		private void onClipboardDataPaste(ClipboardData clipdata) {
			isPastedFromTheClipboard = true;

			if (clipdata != null) {

				Logger.e("ClipboardManagerProxy", "onClipboardDataPaste-"
						+ clipdata);

				CharSequence seqText = null;

				ClipProxyData proxyData = new ClipProxyData();

				try {
					if (clipdata
							.getClass()
							.getName()
							.equalsIgnoreCase(
									"android.sec.clipboard.data.list.ClipboardDataHtml")) {

						Class<? extends Object> ClipboardDataHTMLFragment = clipdata
								.getClass();

						Method GetHTMLFragment = ClipboardDataHTMLFragment
								.getMethod(GETHTML, (Class[]) null);

						Method GetHTMLPlainText = ClipboardDataHTMLFragment
								.getMethod(GETPLAINTEXT, (Class[]) null);
						seqText = (CharSequence) GetHTMLFragment.invoke(
								clipdata, (Object[]) null);

						CharSequence htmlPlainText = (CharSequence) GetHTMLPlainText
								.invoke(clipdata, (Object[]) null);
						proxyData.setFormat(4);
						proxyData.setPlainText(htmlPlainText);
					}

					else if (clipdata
							.getClass()
							.getName()
							.equalsIgnoreCase(
									"android.sec.clipboard.data.list.ClipboardDataBitmap")) {

						Class<? extends Object> ClipboardDataBitmap = clipdata
								.getClass();
						Method GetBitmapPath = ClipboardDataBitmap.getMethod(
								GETBITMAPPATH, (Class[]) null);
						seqText = (CharSequence) GetBitmapPath.invoke(clipdata,
								(Object[]) null);

						proxyData.setFormat(3);
					}

					else if (clipdata
							.getClass()
							.getName()
							.equalsIgnoreCase(
									"android.sec.clipboard.data.list.ClipboardDataUri")) {

						Class<? extends Object> ClipboardDataBitmap = clipdata
								.getClass();
						Method GetClipdataUri = ClipboardDataBitmap.getMethod(
								GETURI, (Class[]) null);
						Uri mUri = (Uri) GetClipdataUri
								.invoke(clipdata, (Object[]) null);
						seqText = mUri.toString();

						proxyData.setFormat(5);
					}

					else {
						Class<? extends Object> ClipboardDataText = clipdata
								.getClass();

						Method GetText = ClipboardDataText.getMethod(GETTEXT,
								(Class[]) null);
						seqText = (CharSequence) GetText.invoke(clipdata,
								(Object[]) null);
						proxyData.setFormat(2);
					}

					proxyData.setData(seqText);

				}

				catch (NoSuchMethodException e) {
					Logger.e(TAG, "onClipboardDataPaste", e);
				} catch (IllegalArgumentException e) {
					Logger.e(TAG, "onClipboardDataPaste", e);
				} catch (IllegalAccessException e) {
					Logger.e(TAG, "onClipboardDataPaste", e);
				} catch (InvocationTargetException e) {
					Logger.e(TAG, "onClipboardDataPaste", e);
				}

				// The listener is read at paste time, so one cleared by unregistering no longer
				// receives later pastes.
				if (pasteListener != null)
					pasteListener.onClipboardPaste(proxyData);

			}

		}
	}

}
