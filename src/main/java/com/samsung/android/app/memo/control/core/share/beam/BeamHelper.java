/*
 * Prepares memo content for NFC beaming and registers the matching NfcAdapter callbacks on the
 * host activity. The constructor reads flags from the settings package's preferences. When the
 * Sbeam switch is on, it registers SbeamPushCallback, which writes the memo file and wraps a JSON
 * file list in an NDEF message, together with SbeamPushCompleteCallback. Otherwise it registers
 * SbeamUrisCallback, which writes the memo file and hands its uri to the platform beam. Both paths
 * call createMemoFile, which asks the activity to update its content, writes an XML file and
 * stores its uri through setBeamUris. mNdefStatus is the state the callbacks share: getFiles and
 * createNdefMessage set it, and the popup branches and the completion callback reset it to
 * STATUS_NONE.
 */
package com.samsung.android.app.memo.control.core.share.beam;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Environment;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.SharedPref;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeamHelper {
	private static final String TAG = "BeamHelper";
	private static final String TAGClass = "BeamHelper.";
	private String mMimeType = null;
	/**
	 * Must be an Activity that implements MemoContentInterfaceForBeam, because the callbacks and
	 * createMemoFile cast it to both.
	 */
	private Context mContext = null;
	private SbeamPushCallback mSbeamPushCallbck = null;
	private SbeamPushCompleteCallback mSbeamCompleteCallbck = null;
	private SbeamUrisCallback mSbeamUrisCallbck = null;
	private NfcAdapter nfcAdapter;
	private XMLUtills xmlUtils;
	/**
	 * Uris to beam; createMemoFile replaces them with a single uri for the freshly written XML
	 * file.
	 */
	private Uri[] mUris = null;
	/**
	 * True only when the settings preferences report support; it gates creating the push callbacks
	 * and makes isSbeamOn return false when unset.
	 */
	private boolean mbSupportedSbeam = false;
	/**
	 * Holds one of the STATUS_ values below; it is set by getFiles or createNdefMessage and put
	 * back to STATUS_NONE once a callback has acted on it.
	 */
	private int mNdefStatus = 0;
	private final static int STATUS_NONE = 0;
	private final static int STATUS_PUSH = 1;
	private final static int STATUS_NO_FILE_SELECTED = 2;
	private final static int STATUS_IS_CLOUD_FILE = 3;
	private final static int STATUS_IS_DRM = 4;
	private final int STATUS_NEED_SAVED = 5;
	private final static String PACKAGE_NAME_SBEAM = "com.sec.android.directshare";
	private final static String SCHEME_FILE = "file";
	private final static String PACKAGE_NAME_SETTINGS = "com.android.settings";
	private final static String PREP_NAME_SBEAM = "pref_sbeam";
	private final static String KEY_SBEAM_SUPPORT = "SBeam_support";
	private final static String KEY_SBEAM_ONOFF = "SBeam_on_off";
	//this below is a sbeam popup
	private final static String ACTION_POPUP = "com.sec.android.directshare.DirectSharePopUp";
	private final static String EXTRA_KEY_POPUP_MODE = "POPUP_MODE";

	// started on Sbeam after a completed ndef push
	private final static String ACTION_START = "com.sec.android.directshare.DIRECT_SHARE_START_ACTION";

	//this below is android beam popup
	private final static String ACTION_ABEAM_POPUP = "com.android.nfc.AndroidBeamPopUp";
    
	/**
	 * Values for EXTRA_KEY_POPUP_MODE that tell the popup which case to report; each one matches
	 * one error status.
	 */
	private final static String EXTRA_VAL_NO_FILE = "no_file_selected";
	private final static String EXTRA_VAL_CLOUD_FILE = "from_cloud_file";
	private final static String EXTRA_VAL_DRM_FILE = "from_drm_file";
	private final static String EXTRA_VAL_NOT_SAVED = "does_not_saved";	
    /**
     * The host activity implements this; createMemoFile calls it before writing the XML file so
     * the file reflects the current content.
     */
    public interface MemoContentInterfaceForBeam{
        void UpdateContentToCreateMemo();
    }
    
    /**
     * Active only when the Sbeam switch is off; it returns the uris to beam, or null to send
     * nothing on this tap.
     */
    class SbeamUrisCallback implements NfcAdapter.CreateBeamUrisCallback {
		@Override
		public Uri[] createBeamUris(NfcEvent ne) {
			//If it's AFW mode, do not start Beam.
			if(SharedPref.isAFWMode(mContext)){
	                ((Activity) mContext).runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        Utils.showToast(mContext, R.string.unable_to_transfer_content);
	                    }
	                });
	                return null;
	    		}
			
   		    // Without read permission it requests it and returns null, so this tap beams nothing;
   		    // the answer reaches the activity under REQUEST_STORAGE_BEAM.
   		    if (mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
   		        ((Activity) mContext).requestPermissions(Utils.mREAD_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE_BEAM);
   		        return null;
   		    }
   		    
			// Rewrites the memo file, which also resets mUris and mNdefStatus through setBeamUris.
			createMemoFile();
			Logger.d(TAG, "SbeamUrisCallback [" + mNdefStatus + "]");
			// Error statuses are reported only when the beam popup is available: each opens the
			// popup in its matching mode, clears the status and returns null.
			if (Utils.isAndroidBeamPopUpAvailable(mContext)) {
				if (STATUS_NO_FILE_SELECTED == mNdefStatus) {
					Intent i = new Intent(ACTION_ABEAM_POPUP);
					i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_NO_FILE);
                    try {
                        Utils.startActivity(mContext, i, TAG);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Logger.d("beamhelper","activity not found");
                    }
					mNdefStatus = STATUS_NONE;
					return null;
				} else if (STATUS_IS_CLOUD_FILE == mNdefStatus){
					Intent i = new Intent(ACTION_ABEAM_POPUP);
					i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_CLOUD_FILE);
                    try {
                        Utils.startActivity(mContext, i, TAG);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Logger.d("beamhelper","activity not found");
                    }
					mNdefStatus = STATUS_NONE;
					return null;
				} else if (STATUS_IS_DRM == mNdefStatus) {
					Intent i = new Intent(ACTION_ABEAM_POPUP);
					i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_DRM_FILE);
                    try {
                        Utils.startActivity(mContext, i, TAG);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Logger.d("beamhelper","activity not found");
                    }
					mNdefStatus = STATUS_NONE;
					return null;
				} else if (STATUS_NEED_SAVED == mNdefStatus) {  
                    final Intent intent = new Intent(ACTION_ABEAM_POPUP);
                    intent.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_NOT_SAVED);
                    try {
                        Utils.startActivity(mContext, intent, TAG);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Logger.d("beamhelper","activity not found");
                    }
                    mNdefStatus = STATUS_NONE;
                    return null;
                }
			}

			// The status is cleared before returning so the next callback starts from STATUS_NONE.
			mNdefStatus = STATUS_NONE;
			return mUris;
		}
	};

	/**
	 * Runs after a successful push and starts the Sbeam service only when createNdefMessage built
	 * a message (STATUS_PUSH); any other status is just cleared.
	 */
	class SbeamPushCompleteCallback implements
			NfcAdapter.OnNdefPushCompleteCallback {
		@Override
		public void onNdefPushComplete(NfcEvent event) {
			Logger.d(TAG, "SbeamPushCompleteCallback [" + mNdefStatus + "]");
			if (STATUS_PUSH != mNdefStatus) {
				mNdefStatus = STATUS_NONE;
				return;
			}
			Intent i = new Intent(ACTION_START);
			i.setPackage(PACKAGE_NAME_SBEAM);
			mContext.startService(i);
			mNdefStatus = STATUS_NONE;
		}
	};

	/**
	 * Active only when the Sbeam switch is on; it builds a two-record message from a MIME record
	 * with a JSON file list and an application record naming the Sbeam package.
	 */
	class SbeamPushCallback implements NfcAdapter.CreateNdefMessageCallback {

		@Override
		public NdefMessage createNdefMessage(NfcEvent event) {
			Logger.d(TAG, "SbeamPushCallback.createNdefMessage");
			NdefMessage createMessage = null;
			createMemoFile();
			try{
				// Blocks the callback for one second before the file list is read; an interrupt is
				// only logged and the build continues.
				Thread.sleep(1000);
			}catch(InterruptedException e){
				Logger.e(TAG, "InterruptedException :" + e);
			}
			File[] files = getFiles();
			NdefRecord oMyRecord = createRecord(files);
			// A null record means an error popup was shown or the direct-share app is missing;
			// returning null sends no message and leaves the status short of STATUS_PUSH.
			if (oMyRecord == null) {
				Logger.d(
						TAG,
						"SbeamPushCallback.createNdefMessage : fail to crate["
								+ mNdefStatus + "]");
				return null;
			}
			// Marks the push so onNdefPushComplete knows to start the Sbeam service.
			mNdefStatus = STATUS_PUSH;
			createMessage = new NdefMessage(new NdefRecord[] { oMyRecord,
					NdefRecord.createApplicationRecord(PACKAGE_NAME_SBEAM) });
			
			return createMessage;
		}

		/**
		 * The payload is a JSON object with keys mac, mimeType and list, turned into bytes in the
		 * default charset; on JSONException the fields put so far are still sent.
		 */
		private byte[] getJSONObject(File[] files) {
			JSONObject oMimeSet = new JSONObject();
			try {
				oMimeSet.put("mac", getMacAddress());
				oMimeSet.put("mimeType", mMimeType);
				oMimeSet.put("list", getFileList(files));
			} catch (org.json.JSONException e) {
				Logger.e(TAG, TAGClass + "SbeamPushCallback.getJSONObject : "
						+ mMimeType + "/" + e);
			}
			return oMimeSet.toString().getBytes();
		}

		/**
		 * Adds one entry per file with name, length, absolute path and subPath. For example,
		 * /ext/Memo/a.xml with storage root /ext gives subPath /Memo/a.xml.
		 */
		private JSONArray getFileList(File[] files) throws JSONException {
			String extPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			JSONArray oFileArray = new JSONArray();
			for (File f : files) {
				String mFilepath = f.getAbsolutePath();
				JSONObject oFileInfo = new JSONObject();
				oFileInfo.put("fileName", f.getName());
				oFileInfo.put("fileLen", f.length());
				oFileInfo.put("filepath", mFilepath);
				oFileInfo.put("subPath", mFilepath.replace(extPath, ""));
				oFileArray.put(oFileInfo);
			}
			return oFileArray;
		}

		/**
		 * Returns null unless the direct-share app is available, since mimetype is only set inside
		 * that branch.
		 */
		NdefRecord createRecord(File[] files) {
			NdefRecord oRecord = null;
			String mimetype = null;
			byte[] p_oPayload = null;
			if (Utils.isDirectShareAppAvailable(mContext)) {
				// Every null return from getFiles sets one of the four statuses checked here, so
				// files is non-null once these branches are passed.
				if (STATUS_NO_FILE_SELECTED == mNdefStatus) {
					Intent i = new Intent(ACTION_POPUP);
					i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_NO_FILE);
					i.setPackage(PACKAGE_NAME_SBEAM);
					try {
                        Utils.startActivity(mContext, i, TAG);
                    } catch (ActivityNotFoundException e) {
                        Logger.d(TAG,"Activity not found");
                    }
					mNdefStatus = STATUS_NONE;
					return null;
				} else if (STATUS_IS_CLOUD_FILE == mNdefStatus){
					Intent i = new Intent(ACTION_POPUP);
					i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_CLOUD_FILE);
					i.setPackage(PACKAGE_NAME_SBEAM);
					try {
                        Utils.startActivity(mContext, i, TAG);
                    } catch (ActivityNotFoundException e) {
                        Logger.d(TAG,"Activity not found");
                    }
					mNdefStatus = STATUS_NONE;
					return null;
				} else if (STATUS_IS_DRM == mNdefStatus) {
					Intent i = new Intent(ACTION_POPUP);
					i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_DRM_FILE);
					i.setPackage(PACKAGE_NAME_SBEAM);
					try {
                        Utils.startActivity(mContext, i, TAG);
                    } catch (ActivityNotFoundException e) {
                        Logger.d(TAG,"Activity not found");
                    }
					mNdefStatus = STATUS_NONE;
					return null;
				} else if (STATUS_NEED_SAVED == mNdefStatus) {  
                    final Intent intent = new Intent(ACTION_POPUP);
                    intent.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_NOT_SAVED);
                    intent.setPackage(PACKAGE_NAME_SBEAM);
                    try {
                        Utils.startActivity(mContext, intent, TAG);
                    } catch (ActivityNotFoundException e) {
                        Logger.d(TAG,"Activity not found");
                    }
                    mNdefStatus = STATUS_NONE;
                    return null;
                }

				mimetype = mMimeType;
				p_oPayload = getJSONObject(files);
			}

			if (mimetype != null) {
				// The record type is the app MIME type given to the constructor, with an empty id.
				oRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
						mimetype.getBytes(), new byte[0], p_oPayload);
			}
			return oRecord;
		}

		// get Mac Address
		private String getMacAddress() {
			// Reports the Wi-Fi MAC with bit 0x2 set in its first octet, in lower case, or null
			// when there is no connection info.
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String macAddress = null;
			if (wifiInfo != null) {
				String strFront = wifiInfo.getMacAddress().substring(0, 2);
				String strBack = wifiInfo.getMacAddress().substring(2,
						wifiInfo.getMacAddress().length());
				// check mac address start by 0.  eg, 0001 1144 1156
				if(strFront.substring(0, 1).equals("0")){
					// Parses the first two hex digits and ORs in 0x2; for example, "ac" becomes
					// 0xae.
					int mac = 0x2 | Integer.parseInt(strFront, 16);
					// toHexString drops a leading zero, so it is added back. For example, "00"
					// becomes 0x02, printed "2", then restored to "02", while "0a" stays "0a".
					String strMac =  "0" + Integer.toHexString(mac) + strBack;
					macAddress = strMac.toLowerCase();
				} else {
					int mac = 0x2 | Integer.parseInt(strFront, 16);
					String strMac = Integer.toHexString(mac) + strBack;
					macAddress = strMac.toLowerCase();
				}
			}
			return macAddress;
		}
	};

    /**
     * If the settings package can't be opened, the exception is logged and nothing is registered,
     * leaving nfcAdapter and xmlUtils null.
     */
    public BeamHelper(Context context, String appMime) {
        mContext = context;
        mMimeType = appMime;
        try {
            Context packageContext = mContext.createPackageContext(
                    PACKAGE_NAME_SETTINGS, 0);
            mbSupportedSbeam = packageContext.getSharedPreferences(
                    PREP_NAME_SBEAM, Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS).getBoolean(KEY_SBEAM_SUPPORT,
                    false);
            Logger.d(TAG, TAGClass + "SBeam is "
                    + (mbSupportedSbeam ? "supported" : "not supported"));
            if (mbSupportedSbeam) {
                mSbeamPushCallbck = new SbeamPushCallback();
                mSbeamCompleteCallbck = new SbeamPushCompleteCallback();
            }
            // The uris callback is always created, but the push callbacks exist only when support
            // is reported; isSbeamOn is false without support, so null push callbacks are never
            // registered.
            mSbeamUrisCallbck = new SbeamUrisCallback();
            nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            if (nfcAdapter == null) {
                Logger.e(TAG, TAGClass + "setBeamUris > can't load nfcadpater");
            } else {
                if (isSbeamOn(context.getApplicationContext())) {
                    Logger.d(TAG, "setSbeam");
                    // Only one beam path stays active, because the other side's callbacks are set
                    // to null on this activity.
                    nfcAdapter.setNdefPushMessageCallback(mSbeamPushCallbck,
                            (Activity) context);
                    nfcAdapter.setOnNdefPushCompleteCallback(mSbeamCompleteCallbck,
                            (Activity) context);
                    nfcAdapter.setBeamPushUrisCallback(null, (Activity) context);
                } else {
                    Logger.d(TAG, "setAbeam");
                    nfcAdapter.setBeamPushUrisCallback(mSbeamUrisCallbck,
                            (Activity) context);
                    nfcAdapter.setNdefPushMessageCallback(null, (Activity) context);
                    nfcAdapter.setOnNdefPushCompleteCallback(null, (Activity) context);
                }
                // xmlUtils is created only when an adapter exists, which is also the only case
                // where the callbacks that call createMemoFile get registered.
                xmlUtils = new XMLUtills(mContext);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, TAGClass + "NameNotFoundException > " + e);
        } catch (SecurityException e) {
            Logger.e(TAG, TAGClass + "SecurityException > " + e);
        }
    }

	/**
	 * Also resets the status to STATUS_NONE (0), so any pending error is dropped.
	 */
	public void setBeamUris(Uri[] uris) {
		mNdefStatus = 0;
		mUris = uris;
	}

	/**
	 * True only when support is reported and the KEY_SBEAM_ONOFF preference is true; a failure to
	 * open the settings package gives false.
	 */
	boolean isSbeamOn(Context context) {
		boolean isSbeamOn = false;
		if (mbSupportedSbeam) {
			Context packageContext = null;
			try {
				packageContext = mContext.createPackageContext(
						PACKAGE_NAME_SETTINGS, 0);
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				Logger.e(TAG, TAGClass + "SbeamHelper:" + "NameNotFoundException > "
						+ e);
			} catch (SecurityException e) {
				Logger.e(TAG, TAGClass + "SbeamHelper:" + "SecurityException > "
						+ e);
			}
			if (packageContext != null) {
				isSbeamOn = packageContext.getSharedPreferences(PREP_NAME_SBEAM,
						Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS).getBoolean(KEY_SBEAM_ONOFF, false);
			}
		}
		return isSbeamOn;
	}

	/**
	 * Maps each file: uri to a File. At the first problem it returns null and sets the status: no
	 * uris, a DRM or unsaved file, or a non-file scheme treated as cloud.
	 */
	private File[] getFiles() {
		if (mUris == null) {
			// no uris were set by setBeamUris()
			mNdefStatus = STATUS_NO_FILE_SELECTED;
			return null;
		}
		File[] files = new File[mUris.length];
		int i = 0;
		for (Uri uri : mUris) {
			String scheme = uri.getScheme();
			if (SCHEME_FILE.equals(scheme)) {
				if (isDrmFile(uri)) {
					mNdefStatus = STATUS_IS_DRM;
					return null;
				}
                if (needSaved(uri)) {
                    mNdefStatus = STATUS_NEED_SAVED;
                    return null;
                }
				// The array keeps the order and length of mUris.
				files[i] = new File(uri.getPath());
			} else {
				mNdefStatus = STATUS_IS_CLOUD_FILE;  
				return null;
			}
			i++;
		}
		return files;
	}

	 /**
	  * Asks the activity to refresh its content, writes the XML file through xmlUtils and makes
	  * that file the only uri to beam.
	  */
	 public void createMemoFile() {
		 
		 ((MemoContentInterfaceForBeam) mContext).UpdateContentToCreateMemo();
		    
	        String path = xmlUtils.createXMLFile(-1L);
	        mUris = new Uri[1];
	        mUris[0] = Uri.fromFile(new File(path));
	        setBeamUris(mUris);
	    }

    private boolean needSaved(Uri uri) {
        return false;
    }

    private boolean isDrmFile(Uri uri) {
        return false;
    }
}
