/*
 * Prepares memo files for sharing over NFC Beam. The constructor reads an SBeam support flag from
 * the settings package's preferences. On an Activity context, it registers SbeamUrisCallback with
 * the NFC adapter and clears the NDEF push callbacks. On a Beam touch, createBeamUris calls
 * createMemoFile, which has the host activity refresh its content, writes an XML file and stores
 * that file's URI through setBeamUris; the stored URIs are then handed to the NFC stack.
 * mNdefStatus is shared state: getFiles sets error statuses, the callbacks turn them into popups
 * and reset them to STATUS_NONE, and STATUS_PUSH links createNdefMessage to onNdefPushComplete.
 */
package com.samsung.android.app.memo.share.beam;

import android.Manifest;
import android.app.Activity;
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

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.utils.SharedPref;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeamHelper {


    /**
     * Implemented by the host activity; createMemoFile casts the context to this type and calls it
     * before the XML file is written.
     */
    public interface MemoContentInterfaceForBeam {
		void UpdateContentToCreateMemo();
	  
	}

	private static final String TAG = "BeamHelper";
    private static final String TAGClass = "BeamHelper.";

    private static final String KEY_SBEAM_SUPPORT = "SBeam_support";
    private static final String KEY_SBEAM_ONOFF = "SBeam_on_off";
    private static final String PREP_NAME_SBEAM = "pref_sbeam";
    private static final String PACKAGE_NAME_SETTINGS = "com.android.settings";

    private static final String PACKAGE_NAME_SBEAM = "com.sec.android.directshare";
    private static final String ACTION_ABEAM_POPUP = "com.android.nfc.AndroidBeamPopUp";
    private static final String EXTRA_KEY_POPUP_MODE = "POPUP_MODE";
    private static final String EXTRA_VAL_NO_FILE = "no_file_selected";
    private static final String EXTRA_VAL_CLOUD_FILE = "from_cloud_file";
    private static final String EXTRA_VAL_DRM_FILE = "from_drm_file";
    private static final String EXTRA_VAL_NOT_SAVED = "does_not_saved";

    private static final String ACTION_POPUP = "com.sec.android.directshare.DirectSharePopUp";
    private static final String ACTION_START = "com.sec.android.directshare.DIRECT_SHARE_START_ACTION";

    private static final String SCHEME_FILE = "file";

    /**
     * Used both as the NDEF record type bytes and as the "mimeType" field of the JSON payload.
     */
    private String mMimeType = null;

    private Context mContext = null;
    private SbeamPushCallback mSbeamPushCallbck = null;
    private SbeamPushCompleteCallback mSbeamCompleteCallbck = null;
    private SbeamUrisCallback mSbeamUrisCallbck = null;
    /**
     * URIs offered to Beam; replaced by setBeamUris and by createMemoFile.
     */
    private Uri[] mUris = null;
    /**
     * True only when the settings package's preference says SBeam is supported; it stays false if
     * reading that preference throws.
     */
    private boolean mbSupportedSbeam = false;

    /**
     * Holds one of the STATUS_* values below; each callback resets it to STATUS_NONE once it has
     * acted on it.
     */
    private int mNdefStatus = STATUS_NONE;

    private static final int STATUS_NONE = 0;
    private static final int STATUS_PUSH = 1;
    private static final int STATUS_NO_FILE_SELECTED = 2;
    private static final int STATUS_IS_CLOUD_FILE = 3;
    private static final int STATUS_IS_DRM = 4;

    private final int STATUS_NEED_SAVED = 5;
    
    
	private NfcAdapter nfcAdapter;
	
	/**
	 * Created only when an NFC adapter exists, so createMemoFile depends on that.
	 */
	private XMLUtills xmlUtils;

    public BeamHelper(Context context, String mime) {
        mContext = context;
        mMimeType = mime;
        try {
            // All of the NFC setup below sits in the same try, so a NameNotFoundException or
            // SecurityException here also skips callback registration.
            mbSupportedSbeam = mContext
                    .createPackageContext(PACKAGE_NAME_SETTINGS, 0)
                    .getSharedPreferences(PREP_NAME_SBEAM,
                            Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS)
                    .getBoolean(KEY_SBEAM_SUPPORT, false);
            Logger.d(TAG, TAGClass + "SBeam is "
                    + (mbSupportedSbeam ? "supported" : "not supported"));
            
            mSbeamUrisCallbck = new SbeamUrisCallback();
			nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
			
	        if (nfcAdapter == null) {
	            Logger.e(TAG, TAGClass + "setBeamUris > can't load nfcadpater");
	        } else {
	            // The context must be an Activity, or this cast throws ClassCastException. Passing
	            // null for the push message and completion callbacks clears them for this
	            // activity, so only the URI callback serves Beam.
	            nfcAdapter.setBeamPushUrisCallback(mSbeamUrisCallbck, (Activity) context);
	            nfcAdapter.setNdefPushMessageCallback(null, (Activity) context);
	            nfcAdapter.setOnNdefPushCompleteCallback(null, (Activity) context);
	            xmlUtils = new XMLUtills(mContext);
	        }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, TAGClass + "NameNotFoundException > " + e);
        } catch (SecurityException e) {
            Logger.e(TAG, TAGClass + "SecurityException > " + e);
        }
    }

    public void setBeamUris(Uri[] inputUris) {
        // A new URI set clears any error status left from an earlier attempt.
        mNdefStatus = STATUS_NONE;
        mUris = inputUris;
    }

    /**
     * Reads the on/off preference again on every call, so a changed setting is seen. It returns
     * false when SBeam is unsupported or the settings package context cannot be created.
     */
    boolean isSbeamOn(Context context) {
        boolean bSbeamOn = false;
        if (mbSupportedSbeam) {
            Context ctx = null;
            try {
                ctx = mContext.createPackageContext(PACKAGE_NAME_SETTINGS, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, TAGClass + "SbeamHelper:NameNotFoundException > " + e);
            } catch (SecurityException e) {
                Logger.e(TAG, TAGClass + "SbeamHelper:SecurityException > " + e);
            }

            if (ctx != null) {
                bSbeamOn = ctx
                        .getSharedPreferences(PREP_NAME_SBEAM,
                                Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS)
                        .getBoolean(KEY_SBEAM_ONOFF, false);
            }
        }
        return bSbeamOn;
    }

    private File[] getFiles() {
        File[] files = null;

        if (mUris != null) {
            files = new File[mUris.length];
            int idx = 0;
            for (Uri uri : mUris) {
                // Any scheme other than "file" is classed as a cloud file.
                if (!uri.getScheme().equals(SCHEME_FILE)) {
                    mNdefStatus = STATUS_IS_CLOUD_FILE;
                    return null;
                }
                if (isDrmFile(uri)) {
                    mNdefStatus = STATUS_IS_DRM;
                    return null;
                }
                if (needSaved(uri)) {
                    mNdefStatus = STATUS_NEED_SAVED;
                    return null;
                }
                files[idx++] = new File(uri.getPath());
            }

        } else {
            mNdefStatus = STATUS_NO_FILE_SELECTED;
        }
        return files;
    }

    private boolean isDrmFile(Uri inputUri) {
        boolean result = false;
        return result;
    }

    private boolean needSaved(Uri inputUri) {
        boolean result = false;
        return result;
    }
    
    
    /**
     * Requires mContext to be an Activity that implements MemoContentInterfaceForBeam. If storage
     * write permission is denied, it only requests it with request code 7 and leaves mUris and
     * mNdefStatus unchanged.
     */
    public void createMemoFile(){
        
        if(mContext != null){
        	
        	boolean mStoragePermissionDenied = false;
    		int permissionCheckStorage = ((Activity)mContext).checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    		if (permissionCheckStorage == PackageManager.PERMISSION_DENIED) {
    			mStoragePermissionDenied = true;
    		}
        	
        	if(mStoragePermissionDenied){
        		
        		((Activity)mContext).requestPermissions(  
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 7);
        		
				
        	}else{

	            ((MemoContentInterfaceForBeam)mContext).UpdateContentToCreateMemo();
	            
	            // The returned name is used directly as a file path.
	            String xmlFileName = xmlUtils.createXMLFile(-1L);
	            
	            File xmlFile = new File(xmlFileName);
	            
	            mUris = new Uri[1];
	            mUris[0] = Uri.fromFile(xmlFile);

	            // Storing through setBeamUris also resets mNdefStatus to STATUS_NONE, so the URI
	            // callback takes its success branch after a file is created.
	            setBeamUris(mUris);
	            
        	}
    }
    }

    /**
     * Builds an NDEF message made of a MIME record that describes the files and an application
     * record for the SBeam package.
     */
    class SbeamPushCallback implements NfcAdapter.CreateNdefMessageCallback {

        @Override
        public NdefMessage createNdefMessage(NfcEvent event) {

            Logger.d(TAG, "SbeamPushCallback.createNdefMessage");
            
            // Blocks this callback thread for one second after creating the file, before getFiles
            // reads mUris. An interrupt is only logged.
            createMemoFile();
            
	            try {  
	                Thread.sleep(1000);          
	            } catch (InterruptedException e) {  
	            	Logger.e(TAG, "InterruptedException :" + e);
	            }
            
          	
            File[] files = getFiles();
            NdefRecord ndefRec = createRecord(files);
            if (ndefRec == null) {
                Logger.d(TAG, "SbeamPushCallback.createNdefMessage : fail to crate["
                        + mNdefStatus + "]");
                return null;
            } else {
                // Marks a successful build so that onNdefPushComplete starts the transfer service.
                mNdefStatus = STATUS_PUSH;
                return new NdefMessage((new NdefRecord[] {
                        ndefRec, NdefRecord.createApplicationRecord(PACKAGE_NAME_SBEAM)
                }));
            }

        }

        /**
         * For each error status, it starts the SBeam popup with the matching mode, resets the
         * status and returns null. Any other status, STATUS_NONE or STATUS_PUSH, yields a MIME
         * record with an empty id and the JSON payload.
         */
        NdefRecord createRecord(File[] files) {
            NdefRecord rec = null;
            Intent i = null;
            switch (mNdefStatus) {
                case STATUS_NO_FILE_SELECTED:
                    i = new Intent(ACTION_POPUP);
                    i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_NO_FILE);
                    mContext.startActivity(i);
                    mNdefStatus = STATUS_NONE;
                    break;
                case STATUS_IS_CLOUD_FILE:
                    i = new Intent(ACTION_POPUP);
                    i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_CLOUD_FILE);
                    mContext.startActivity(i);
                    mNdefStatus = STATUS_NONE;
                    break;
                case STATUS_IS_DRM:
                    i = new Intent(ACTION_POPUP);
                    i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_DRM_FILE);
                    mContext.startActivity(i);
                    mNdefStatus = STATUS_NONE;
                    break;
                case STATUS_NEED_SAVED:
                	i = new Intent(ACTION_POPUP);
                    i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_NOT_SAVED);
                    mContext.startActivity(i);
                    mNdefStatus = STATUS_NONE;
                    break;
                default:
                    byte[] payload = getJSONObject(files);
                    String jsonStr = mMimeType;
                    rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, jsonStr.getBytes(),
                            new byte[0],
                            payload);
                    break;
            }
            return rec;
        }

        /**
         * On a JSONException, the fields already added are still serialized and returned.
         */
        private byte[] getJSONObject(File[] files) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("mac", getMacAddress());
                jsonObj.put("mimeType", mMimeType);
                jsonObj.put("list", getFileList(files));
            } catch (JSONException e) {
                Logger.e(TAG,
                        TAGClass + "SbeamPushCallback.getJSONObject : " + mMimeType
                                + "/" + e);
            }
            return jsonObj.toString().getBytes();
        }

        /**
         * subPath removes the external storage root from the absolute path. For example,
         * /storage/emulated/0/Memo/a.xml with that root gives /Memo/a.xml. String.replace removes
         * every occurrence, not only a leading one. fileLen is 0 for a file that does not exist.
         */
        private JSONArray getFileList(File[] files) throws JSONException {
            String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            JSONArray retList = new JSONArray();
            for (File file : files) {
                final String filepath = file.getAbsolutePath();
                JSONObject jObj = new JSONObject();
                jObj.put("fileName", file.getName());
                jObj.put("fileLen", file.length());
                jObj.put("filepath", filepath);
                jObj.put("subPath", filepath.replace(externalRoot, ""));
                retList.put(jObj);
            }
            return retList;
        }

        /**
         * Keeps the address's separators and tail as they are and changes only the first two hex
         * digits.
         */
        private String getMacAddress() {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();

            String maxAddrHead = wi.getMacAddress().substring(0, 2);
            String maxAddrTail = wi.getMacAddress().substring(2, wi.getMacAddress().length());
            String newAddrHead = "";
            String newAddrTail = "";
            String newMacAddress = "";

            // set the locally administered bit of the first octet
            int pp = Integer.parseInt(maxAddrHead, 16);
            // Example: head "3c" is 0x3c = 60, and 60 | 2 = 62, which gives "3e". Head "0a" gives
            // 10 | 2 = 10, which gives "a".
            int newPP = pp | 2;
            newAddrHead = Integer.toHexString(newPP);

            String headStr = maxAddrHead.substring(0, 1);
            // Integer.toHexString drops a leading zero, so a head that began with "0" gets it back
            // here; "0a" stays "0a" rather than becoming "a".
            if (headStr.equals("0")) {
                newAddrTail = maxAddrTail;
                newMacAddress = "0" + newAddrHead + newAddrTail;
                newMacAddress = newMacAddress.toLowerCase();
            } else {
                newAddrTail = maxAddrTail;
                newMacAddress = newAddrHead + newAddrTail;
                newMacAddress = newMacAddress.toLowerCase();
            }
            return newMacAddress;
        }
    }

    /**
     * Starts the SBeam service only after a push built by createNdefMessage, which is marked by
     * STATUS_PUSH. Every other status is simply reset.
     */
    class SbeamPushCompleteCallback implements NfcAdapter.OnNdefPushCompleteCallback {
        @Override
        public void onNdefPushComplete(NfcEvent arg0) {
            Logger.d(TAG, "SbeamPushCompleteCallback [" + mNdefStatus + "]");
            if (STATUS_PUSH != mNdefStatus) {
                mNdefStatus = STATUS_NONE;
            } else {
                Intent i = new Intent(ACTION_START);
                i.setPackage(PACKAGE_NAME_SBEAM);
                mContext.startService(i);
                mNdefStatus = STATUS_NONE;
            }
        }
    };
    
    /**
     * Returns the URIs for Android Beam, or null when nothing should be sent.
     */
    class SbeamUrisCallback implements NfcAdapter.CreateBeamUrisCallback {
		
		@Override
		public Uri[] createBeamUris(NfcEvent event) {
			Uri[] uris = null;
			
			// In AFW mode, nothing is created or sent. A toast is posted to the UI thread because
			// NFC callbacks are not made on it, and null is returned.
			if(SharedPref.isAFWMode(mContext)){
				((Activity)mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showToast(mContext, R.string.unable_to_transfer_content);
					}
				});
				
			}else{
			
			// If the storage permission had to be requested, mUris and mNdefStatus keep their
			// earlier values, so the branches below act on those.
			createMemoFile();
			
			
			Logger.d(TAG, "SbeamUrisCallback [" + mNdefStatus + "]");
			
			Intent i = null;
			if (STATUS_NO_FILE_SELECTED == mNdefStatus) {
				// Uses the Android Beam popup action, not the SBeam one that createRecord uses.
				i = new Intent(ACTION_ABEAM_POPUP);
				i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_NO_FILE);
				mContext.startActivity(i);
				mNdefStatus = STATUS_NONE;
			}else if(STATUS_IS_CLOUD_FILE == mNdefStatus){
				i = new Intent(ACTION_ABEAM_POPUP);
				i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_CLOUD_FILE);
				mContext.startActivity(i);
				mNdefStatus = STATUS_NONE;
			}else if(STATUS_IS_DRM == mNdefStatus){
				i = new Intent(ACTION_ABEAM_POPUP);
				i.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_DRM_FILE);
				mContext.startActivity(i);
				mNdefStatus = STATUS_NONE;
			}else if(STATUS_NEED_SAVED == mNdefStatus){
				Intent intent = new Intent(ACTION_ABEAM_POPUP);
				intent.putExtra(EXTRA_KEY_POPUP_MODE, EXTRA_VAL_NOT_SAVED);
	            mContext.startActivity(intent);
	            mNdefStatus = STATUS_NONE;
			}else {
				mNdefStatus = STATUS_NONE;
				// Returns the shared array itself, which can be null if no URIs were ever stored.
				uris = mUris;
			}	
			}
			return uris;
		}

	};
}
