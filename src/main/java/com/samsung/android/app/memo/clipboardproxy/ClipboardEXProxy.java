package com.samsung.android.app.memo.clipboardproxy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.ClipboardData;

import com.samsung.android.app.memo.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is responsible for interaction between the Memo and ClipboardEx Framework.
 */
public class ClipboardEXProxy {

	/**Interface Class which holds information of onclipboardpaste event.
	 */
	public interface IClipboardEXProxyPateListener {
		
		/**Called when a clipboard paste event occurs.
		 * 
		 * @param data Clipboard data.
		 */
		public void onClipboardPaste(ClipProxyData data);
	}

	private String TAG = "ClipboardEXProxy";
	/**Whether the ClipboardEx service is available and enabled.
	 */
	private boolean isClipBoardExServiceEnabled = false;

	/**Boolean value to indicate if the Clipboardex Paste is called or not	
	 */
	private boolean isPastedFromTheClipboard = false;

	/**The Const String value of the Clipboard Service name declaration
	 * 
	 */
	public static final String CLIPBOARDEX_SERVICE = "clipboardEx";

	/**The Reference of the Clipboard Service Object
	 * 
	 */
	private Object clipEx = null;

	/**The Reference of the Clipboard Data Object that is set on the ClipboardEx
	 * 
	 */
	private Object clipboardData = null;

	/**The Reference of the Class for Clipboardex common functionality
	 * 
	 */
	private static Class<? extends Object> clipBoardClass = null;
	
	/**Cached reflection classes and methods.
	 */
	private static Class<?> ClipboardData=null;
	private static Class<?> ClipboardDataHTMLFragment =null;
	private static Method SetHTMLFragment=null;
	private static Method setData=null;
	private static Class<?> ClipboardDataText = null;
	
	
	private static String SETHTML="setHtml";
	private static final String ClipboardDataHTML_CLASS="android.sec.clipboard.data.list.ClipboardDataHtml";
	private static final String ClipboardDataText_CLASS="android.sec.clipboard.data.list.ClipboardDataText";
	private static final String ClipboardDataBItmap_CLASS="android.sec.clipboard.data.list.ClipboardDataBitmap";
	
	private static final String ClipboardDataBItmapURI_CLASS="android.sec.clipboard.data.list.ClipboardDataUri";
	
	private static final String ClipboardData_CLASS="android.sec.clipboard.data.ClipboardData";

	private static Method isShowing = null;
	private static Method isEnabled = null;
	private static Method dismissUIDataDialog = null;
	private static Method showUIDataDialog = null;
	private static String GETHTML="getHtml";
	
	/**Singleton reference instance to acquire the instance of the class
	 */
	private static ClipboardEXProxy instance = null;

	/**Reference of TextViewClipboardEventListener class
	 */
	protected TextViewClipboardEventListener mPasteEventListener = null;
	
	/**Listener notified on clipboard paste events
	 */
	private IClipboardEXProxyPateListener pasteListener;
	
	/**
	 * clipEx must be assigned before isEnabled() runs, because isEnabled reflects on
	 * clipEx.getClass(). The linkage errors are caught so that a device without the ClipboardEx
	 * classes gets a disabled proxy instead of a crash.
	 */
	private ClipboardEXProxy(Context mContext)
	{
		try
		{
			clipEx = mContext.getSystemService(CLIPBOARDEX_SERVICE);

			if (clipEx != null && isEnabled()) {
				isClipBoardExServiceEnabled = true;
			}

			mPasteEventListener = new TextViewClipboardEventListener();
		}
		catch(SecurityException se)
		{
			isClipBoardExServiceEnabled = false;
			Logger.e(TAG, "ClipboardEXProxy", se);
		}
		catch(IllegalArgumentException ie)
		{
			isClipBoardExServiceEnabled = false;
			Logger.e(TAG, "ClipboardEXProxy", ie);
		}
		catch(NoSuchMethodError me)
		{
			isClipBoardExServiceEnabled = false;
			Logger.e(TAG, "ClipboardEXProxy", me);
		}
		catch(NoClassDefFoundError me)
		{
			isClipBoardExServiceEnabled = false;
			Logger.e(TAG, "ClipboardEXProxy", me);
		}
		
		
		// Whichever branch ran above, a missing service always leaves the proxy disabled.
		if(clipEx == null)
			isClipBoardExServiceEnabled = false;
	}

	/**API to get the instance of the Class
	 * @param mContext
	 * @return
	 */
	public static ClipboardEXProxy newInstance(Context mContext) {

		// Only the first caller's context is used. Later calls return the same object, even with
		// another context, until unregisterClipboardPasteService clears instance.
		if (instance == null)
			instance = new ClipboardEXProxy(mContext);
		return instance;
	}

	/**API to check the status of the Clipboard EX
	 * @return
	 */
	public boolean isClipBoardExServiceEnabled() {
		return isClipBoardExServiceEnabled;
	}

	/**API to register the memo on the clipboardex
	 * @param listener
	 */
	public void registerClipboardPasteService(IClipboardEXProxyPateListener listener)
	{
		// Without a service, unregistering clears the singleton so the next newInstance queries
		// the service again. The listener is stored only while the service is enabled; otherwise
		// it is dropped and no paste events arrive.
		if(clipEx==null)
			unregisterClipboardPasteService();
		else if(isClipBoardExServiceEnabled)
		{
			this.pasteListener=listener;
			((ClipboardExManager)clipEx).setFilter(1, mPasteEventListener);
		}
	}

	/**API to unregister the memo on the clipboardex
	 */
	public void unregisterClipboardPasteService()
	{
		// This object stays disabled for good. Clearing instance makes the next newInstance build
		// a fresh proxy. isPastedFromTheClipboard is not reset here.
		isClipBoardExServiceEnabled=false;
		instance=null;
		if (clipEx != null)
			((ClipboardExManager)clipEx).clearFilter();
	}

	/**API to set the data on the ClipboardEx according to its format
	 * @param context
	 * @param data
	 */
	public void setData(Context context, ClipProxyData data) {
		// 4 is sent as HTML. Any other value, including the unset -1, is sent as plain text.
		switch (data.getFormat()) {
		case 4:
			setHtmlFragmentData(context, data.getData());
			break;

		default:
			setTextData(context, data.getData());
			break;
		}
	}

	/**API to set html data on the ClipboardEx
	 * @param context
	 * @param htmlStr
	 */
	public void setHtmlFragmentData(Context context, CharSequence htmlStr) {
		if(clipEx == null)
			return;

		try {
			// The class lookups are static and shared by every instance. clipBoardClass is taken
			// from the first clipEx that reaches here. The method lookups below are repeated on
			// every call.
			if(clipBoardClass==null || ClipboardData==null || ClipboardDataHTMLFragment==null)
			{
				clipBoardClass = clipEx.getClass();
				
				ClipboardData=Class.forName(ClipboardData_CLASS);
				ClipboardDataHTMLFragment =Class.forName(ClipboardDataHTML_CLASS);
			}
			
			
			// A new data object is built per call, and clipboardData keeps the last one set.
			clipboardData = ClipboardDataHTMLFragment.newInstance();
			SetHTMLFragment = ClipboardDataHTMLFragment.getMethod(SETHTML, CharSequence.class);
			SetHTMLFragment.invoke(clipboardData, htmlStr);

			setData = clipBoardClass.getMethod("setData", Context.class, ClipboardData);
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

	/**API to set plain text data on the ClipboardEx
	 * @param context
	 * @param plainText
	 */
	public void setTextData(Context context, CharSequence plainText) {
		if(clipEx == null)
			return;

		try {
			if(clipBoardClass==null || ClipboardData==null || ClipboardDataText==null)
			{
				clipBoardClass = clipEx.getClass();
				
				ClipboardData=Class.forName(ClipboardData_CLASS);
				ClipboardDataText = Class.forName(ClipboardDataText_CLASS);
			}
			
			clipboardData = ClipboardDataText.newInstance();
			// This reuses the SetHTMLFragment field for setText, so the field holds whichever
			// setter ran last.
			SetHTMLFragment = ClipboardDataText.getMethod("setText", CharSequence.class);
			SetHTMLFragment.invoke(clipboardData, plainText);

			setData = clipBoardClass.getMethod("setData", Context.class, ClipboardData);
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

	/**API to get the data from the ClipboardEx, or from the system clipboard as a fallback
	 * @param context
	 * @param formatid
	 * @return
	 */
	public ClipProxyData getData(Context context, int formatid)
	{
		
		CharSequence seqText=null;
		ClipProxyData proxyData = new ClipProxyData();
		// Reading depends only on the service existing and reporting data, not on
		// isClipBoardExServiceEnabled. If either check fails, the system clipboard is read
		// instead.
		if (clipEx != null && ((ClipboardExManager)clipEx).hasDataOf(1))
		{
			try {

				if(clipBoardClass==null)
					clipBoardClass = clipEx.getClass();
				
				Method getData = clipBoardClass.getMethod("getData", Context.class, int.class);
				Object clipdata = getData.invoke(clipEx, context, formatid);

				// If clipdata is null or a caught exception occurs, the result keeps format -1 and
				// null data.
				if (clipdata != null)
				{
					// The full class name is matched ignoring case. HTML maps to 4, bitmap path to
					// 3, URI to 5, and any other type is read through getText as 2.
					if(clipdata.getClass().getName().equalsIgnoreCase(ClipboardDataHTML_CLASS))
					{
						Class<? extends Object> ClipboardDataHTMLFragment =  clipdata.getClass();
						Method GetHTMLMethod = ClipboardDataHTMLFragment.getMethod(GETHTML, null);
						seqText = (CharSequence) GetHTMLMethod.invoke(clipdata, null);
						proxyData.setFormat(4);
					}
					else if(clipdata.getClass().getName().equalsIgnoreCase(ClipboardDataBItmap_CLASS))
					{
						Class<? extends Object> ClipboardDataBitmap = clipdata
								.getClass();
						Method GetBitmapPath = ClipboardDataBitmap.getMethod("getBitmapPath", null);

						seqText = (CharSequence) GetBitmapPath.invoke(clipdata,null);
						proxyData.setFormat(3);
					}
					else if(clipdata.getClass().getName().equalsIgnoreCase(ClipboardDataBItmapURI_CLASS))
					{
						Class<? extends Object> ClipboardDataBitmap = clipdata
								.getClass();
						Method GetClipdataUri = ClipboardDataBitmap.getMethod("getUri", null);

						Uri mUri = (Uri) GetClipdataUri.invoke(clipdata,null);
						
						// A URI is returned as its string form, not as a Uri object.
						seqText = mUri.toString();
						proxyData.setFormat(5);
						
					}
					else
					{
						Class<? extends Object> ClipboardDataText = clipdata
								.getClass();
						Method GetText = ClipboardDataText.getMethod("getText", null);
						seqText = (CharSequence) GetText.invoke(clipdata,null);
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
		}
		else // Fall back on the system clipboard
		{
			// Fallback. Only the first item of the primary clip is read, and it is labelled 4, so
			// passing it back to setData routes it as HTML. With no clip, the result keeps format
			// -1 and null data.
			ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if(clipboardManager!=null)
			{
				ClipData clipdata = clipboardManager.getPrimaryClip();
				ClipData.Item item=null;
				if(clipdata!=null)
					item = clipdata.getItemAt(0); 

				if (item != null)
				{
					// getText can return null for an item without text, leaving format 4 with null
					// data.
					seqText = item.getText();
					proxyData.setFormat(4);
				}
			}
			proxyData.setData(seqText);
		}
		return proxyData;
	}

	/**API to call isShowing to check whether the ClipboardEx UI is showing
	 * @return
	 */
	public boolean isShowing() {

		// Every caught failure leads to a return of false.
		Boolean bool=false;
		try {
			// Expects clipEx to be non-null. The method is looked up once and cached in a static
			// shared by all instances.
			if(clipBoardClass==null || isShowing==null)
			{
				clipBoardClass = clipEx.getClass();
				isShowing = clipBoardClass.getMethod("isShowing", null);
			}
			
			bool = (Boolean) isShowing.invoke(clipEx, null);
		
		} catch (NoSuchMethodException e) {
			Logger.e(TAG, "isShowing", e);
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "isShowing", e);
		} catch (IllegalAccessException e) {
			Logger.e(TAG, "isShowing", e);
		} catch (InvocationTargetException e) {
			Logger.e(TAG, "isShowing", e);
		}
		return bool.booleanValue();
	}

	/**API to call isEnabled to check whether the ClipboardEx Service is Enabled or not
	 * @return
	 */
	public boolean isEnabled() {

		// If the service class has no isEnabled method, it counts as enabled (true). Other caught
		// failures give false.
		Boolean bool=false;
		try {
			if(clipBoardClass==null || isEnabled==null)
			{
				clipBoardClass = clipEx.getClass();
				isEnabled = clipBoardClass.getMethod("isEnabled", null);
			}
			bool = (Boolean) isEnabled.invoke(clipEx, null);
			
		} catch (NoSuchMethodException e) {
			Logger.e(TAG, "isEnabled", e);
			bool=true;
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "isEnabled", e);
		} catch (IllegalAccessException e) {
			Logger.e(TAG, "isEnabled", e);
		} catch (InvocationTargetException e) {
			Logger.e(TAG, "isEnabled", e);
		}
		return bool.booleanValue();
	}

	/**API to call dismissDialog to dismiss the ClipboardEx UI
	 */
	public void dismissUIDataDialog() {

		try 
		{
			// The dismissDialog method is resolved once and cached statically. Later calls go
			// straight to invoke.
			if(clipBoardClass==null || dismissUIDataDialog==null)
			{
				clipBoardClass = clipEx.getClass();
				dismissUIDataDialog = clipBoardClass.getMethod("dismissDialog", null);
			}
			dismissUIDataDialog.invoke(clipEx, null);
		
		} catch (NoSuchMethodException e) {
			Logger.e(TAG, "dismissUIDataDialog", e);
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "dismissUIDataDialog", e);
		} catch (IllegalAccessException e) {
			Logger.e(TAG, "dismissUIDataDialog", e);
		} catch (InvocationTargetException e) {
			Logger.e(TAG, "dismissUIDataDialog", e);
		}
	}

	/**API to show UI of the ClipboardEx
	 */
	public void showUIDataDialog() {

		try {
			
			if(clipBoardClass==null || showUIDataDialog==null)
			{
				clipBoardClass = clipEx.getClass();
				showUIDataDialog = clipBoardClass.getMethod("showDialog", null);
			}
			
			showUIDataDialog.invoke(clipEx, null);
		
		} catch (NoSuchMethodException e) {
			Logger.e(TAG, "showUIDataDialog", e);
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "showUIDataDialog", e);
		} catch (IllegalAccessException e) {
			Logger.e(TAG, "showUIDataDialog", e);
		} catch (InvocationTargetException e) {
			Logger.e(TAG, "showUIDataDialog", e);
		}
	}
	
	/**API to check if the clipboardex paste is called or not
	 * @return
	 */
	public boolean isCalledPasteFromClipboard()
	{
		// Set to true by the paste callback and stays true until resetIsPastedFromTheClipboard is
		// called.
		return isPastedFromTheClipboard;
	}
	
	
	/**API to reset the paste flag to false.
	 */
	public void resetIsPastedFromTheClipboard()
	{
		isPastedFromTheClipboard=false;
	}

	/**Class which holds the callback implementation of the calls.
	 * Only @onPaste is handled, for the paste action.
	 */
	protected class TextViewClipboardEventListener implements
			ClipboardExManager.ClipboardEventListener {

		@Override
		public void onPaste(ClipboardData data) {

			Object clipdata = data;
			onClipboardDataPaste(clipdata);
		}

		/**API to process the paste clipboard event with Clipboarddata and change it to the ClipProxyData.
		 * Notify back to the calling class.
		 * @param clipdata
		 */
		private void onClipboardDataPaste(Object clipdata) {

			// Set before the null check, so a null or unconvertible paste still counts as a paste.
			isPastedFromTheClipboard=true;
			if (clipdata != null)
			{
				Logger.e("ClipboardManagerProxy", "onClipboardDataPaste-"+clipdata);
				CharSequence seqText;
				ClipProxyData proxyData = new ClipProxyData();

				try {
					
					// Same type-to-format mapping as getData: 4 HTML, 3 bitmap path, 5 URI string,
					// 2 text.
					if (clipdata.getClass().getName().equalsIgnoreCase(ClipboardDataHTML_CLASS))
					{
						Class<? extends Object> ClipboardDataHTMLFragment =  clipdata.getClass();
						Method GetHTMLMethod = ClipboardDataHTMLFragment.getMethod(GETHTML, null);
						seqText = (CharSequence) GetHTMLMethod.invoke(clipdata, null);
						proxyData.setFormat(4);
					}
					else if (clipdata.getClass().getName().equalsIgnoreCase(ClipboardDataBItmap_CLASS))
					{
						Method GetBitmapPath = clipdata.getClass().getMethod("getBitmapPath", null);

						seqText = (CharSequence) GetBitmapPath.invoke(clipdata,null);
						proxyData.setFormat(3);
					}
					else if (clipdata.getClass().getName().equalsIgnoreCase(ClipboardDataBItmapURI_CLASS))
					{
						Method GetClipdataUri = clipdata.getClass().getMethod("getUri", null);

						Uri mUri = (Uri) GetClipdataUri.invoke(clipdata,null);
						
						seqText = mUri.toString();
						proxyData.setFormat(5);
						
					}
					else
					{
						Method GetText = clipdata.getClass().getMethod("getText", null);
						seqText = (CharSequence) GetText.invoke(clipdata,null);
						proxyData.setFormat(2);
					}
					
					
					proxyData.setData(seqText);


				
				} catch (NoSuchMethodException e) {
					Logger.e(TAG, "onClipboardDataPaste", e);
				} catch (IllegalArgumentException e) {
					Logger.e(TAG, "onClipboardDataPaste", e);
				} catch (IllegalAccessException e) {
					Logger.e(TAG, "onClipboardDataPaste", e);
				} catch (InvocationTargetException e) {
					Logger.e(TAG, "onClipboardDataPaste", e);
				}
			
				// Called even when conversion failed. The listener then receives format -1 with
				// null data. A null clipdata never reaches the listener.
				if (pasteListener != null)
					pasteListener.onClipboardPaste(proxyData);
			}
		}
	}
}
