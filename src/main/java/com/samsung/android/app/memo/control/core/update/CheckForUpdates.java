/*
 * Decides whether the update stub server offers a newer build of the running package and, if so,
 * asks the user whether to download it. getInstance hands out one process-wide instance and
 * rebinds it to the calling activity. check() then makes a blocking HTTP request, parses the XML
 * reply and stores the server's version code in a field. showUpdateConfirmDialogAfterLaunching
 * reads that field, so it is meaningful only after check() has run on the same instance. A
 * negative check result and each dialog button end in destroy(), which records the check time and
 * drops the activity only when the user skipped.
 */
package com.samsung.android.app.memo.control.core.update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.update.DownloadTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CheckForUpdates {
    /**
     * Values 0 and 2 mirror the resultCode text in the server's reply. Value 1 is the fallback for
     * any other reply or failure, and 3 is produced locally, before any request, when no
     * connection is up.
     */
    public static final int RESULT_CODE_NOT_AVAILABLE = 0;
    public static final int RESULT_CODE_NOT_NECESSARY_TO_UPDATE = 1;
    public static final int RESULT_CODE_UPDATE_AVAILABLE = 2;
    public static final int RESULT_CODE_NO_NETWORK = 3;
    private static final String TAG = "CheckForUpdates";
    /**
     * These are sent as mcc and mnc unless a mobile connection is the active one, in which case
     * the SIM supplies its own values.
     */
    private static final String DEFAULT_MCC = "505";
    private static final String DEFAULT_MNC = "00";
    /**
     * Replaces the MCC, whatever its source, whenever TargetInfo.isPDEnabled() is true.
     */
    private static final String DEFAULT_MCC_PD = "000";
    private static final String STUB_UPDATE_CHECK_URL = "https://vas.samsungapps.com/stub/stubUpdateCheck.as";
    private static final String XML_TAG_RESULT_CODE = "resultCode";
    private static final String XML_TAG_RESULT_MSG = "resultMsg";
    private static final String XML_TAG_APP_ID = "appId";
    private static final String XML_TAG_VERSION_CODE = "versionCode";
    private static final String XML_TAG_VERSION_NAME = "versionName";
    /**
     * Holder-class idiom: the JVM creates the single instance on first access to InstanceHolder,
     * once and lazily, without explicit locking.
     */
    private static class InstanceHolder{ private static final CheckForUpdates mInstance = new CheckForUpdates();}
    /**
     * Activity bound by the last getInstance call. It stays on the shared instance until destroy()
     * clears it after a skip or another getInstance call replaces it.
     */
    private Activity mContext = null;
    /**
     * Server-reported version code as raw text, written by getResult and compared in
     * compareVersionCode. It is null until a reply carries a versionCode tag and is not cleared
     * between checks.
     */
    private String versionCode = null;
    /**
     * Dialog cached for the bound activity; setContext drops the reference so the next dialog is
     * built on the newly bound activity.
     */
    private AlertDialog mConfirmUpdateDialogAfterLaunching;
    /**
     * Set by cancel or the negative button; destroy() reads it to decide whether to release
     * mContext and then resets it.
     */
    private boolean mIsUpdateSkipped = false;

    private CheckForUpdates() {
    }

    /**
     * Each call rebinds the shared instance to the given activity, so activities calling in turn
     * share the same state and the latest one wins.
     */
    public static CheckForUpdates getInstance(Activity context) {
        CheckForUpdates obj = InstanceHolder.mInstance;
        obj.setContext(context);
        return obj;
    }

    /**
     * Setter of Context
     *
     * @param context Context
     */
    private void setContext(final Activity context) {
        mContext = context;
        // Dropping the cached dialog forces showUpdateConfirmDialogAfterLaunching to build a fresh
        // one on the new activity.
        if (mConfirmUpdateDialogAfterLaunching != null) {
            mConfirmUpdateDialogAfterLaunching = null;
        }
    }

    /**
     * Start check.
     *
     * @return true Update available, false Update not available.
     */
    public boolean check() {
        // Blocks the calling thread for the network round trip. Only RESULT_CODE_UPDATE_AVAILABLE
        // gives true; no network, not available and not necessary all give false.
        boolean result = checkHigherVersion(mContext.getPackageName()) == RESULT_CODE_UPDATE_AVAILABLE;
        if (result == false) {
            // On false no dialog follows, so the check time is recorded now; on true, destroy() is
            // left to the dialog buttons.
            destroy();
        }
        return result;
    }

    /**
     * Asks the update server whether a newer version of the package exists.
     *
     * @param packageId Package ID
     * @return int result type
     */
    private int checkHigherVersion(final String packageId) {
        int result = RESULT_CODE_NOT_NECESSARY_TO_UPDATE;
        // 1. Obtain the device model and strip the manufacturer name if it is
        // included.
        String model = android.os.Build.MODEL;
        // replaceFirst removes the first occurrence of the prefix wherever it appears in the model
        // string, not only at the start.
        if (model.contains("SAMSUNG-")) {
            model = model.replaceFirst("SAMSUNG-", "");
        }
        // 2. Check the Network & Obtain the MCC and MNC.
        String MCC = DEFAULT_MCC;
        String MNC = DEFAULT_MNC;
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo BTwifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        // Wi-Fi is checked first, then Bluetooth, then mobile. Only a mobile connection replaces
        // the defaults with the SIM operator's MCC and MNC, and TargetInfo.getMCC can then return
        // an empty string for a short or missing operator.
        if (wifi != null && wifi.isConnected()) {
            Logger.i(TAG, "Wifi connected MCC " + MCC + " MNC " + MNC);
        } else if (BTwifi != null && BTwifi.isConnected()) {
            Logger.i(TAG, "BT connected MCC " + MCC + " MNC " + MNC);
        } else if (mobileWifi != null && mobileWifi.isConnected()) {
            MCC = TargetInfo.getMCC(mContext);
            MNC = TargetInfo.getMNC(mContext);
            Logger.i(TAG, "Mobile network connected MCC " + MCC + " MNC " + MNC);

        } else {
            Logger.e(TAG, "Connection failed");
            // Returns before the URL is built, so neither getVersionCode nor the server is reached
            // when offline.
            return RESULT_CODE_NO_NETWORK;
        }
        // Applied after network selection, so the pd MCC also overrides SIM-derived values.
        if (TargetInfo.isPDEnabled() == true) {
            MCC = DEFAULT_MCC_PD;
        }

        try {
            // versionCode is 0 under pd (see getVersionCode), and csc is the first three
            // characters of the CSC file, or empty when it cannot be read.
            String url = String.format("%s?appId=%s&versionCode=%s&deviceId=%s&mcc=%s&mnc=%s&csc=%s&sdkVer=%s&pd=%s",
                    STUB_UPDATE_CHECK_URL, packageId, String.valueOf(getVersionCode()), model, MCC, MNC,
                    TargetInfo.getCSC(), String.valueOf(Build.VERSION.SDK_INT), TargetInfo.getPD());

            Logger.i(TAG, "url=" + url);

            // Any throwable, including NameNotFoundException from getVersionCode or a malformed
            // URL, is logged below and leaves result at RESULT_CODE_NOT_NECESSARY_TO_UPDATE.
            result = getResult(new URL(url));

        } catch (Throwable e) {
            Logger.e(TAG, "Exception occurred in checkHigherVersion(): ", e);
        }
        return result;
    }

    /**
     * Gets the result.
     *
     * @param url String URL
     * @return int result code
     */
    private int getResult(final URL url) {
        // This default is returned on network or parse failure and for any resultCode other than 0
        // or 2.
        int result = RESULT_CODE_NOT_NECESSARY_TO_UPDATE;

        InputStream in = null;
        try {
            String code = null;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            in = url.openStream();
            // A null encoding lets the pull parser detect the encoding from the stream.
            parser.setInput(in, null);
            int eventType = parser.getEventType();
            // For each recognised start tag the parser steps once into its content and keeps it
            // only if that event is TEXT. The next() at the loop end then moves past it, so an
            // empty element yields END_TAG and records nothing.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // appId, resultMsg and versionName are only logged; resultCode and
                        // versionCode are the only values kept.
                        if (XML_TAG_APP_ID.equals(name)) {
                            eventType = parser.next();
                            String data;
                            if (eventType == XmlPullParser.TEXT) {
                                data = parser.getText();
                                Logger.i(TAG, "appid: " + data);
                            }
                        } else if (XML_TAG_RESULT_CODE.equals(name)) {
                            eventType = parser.next();
                            String data;
                            if (eventType == XmlPullParser.TEXT) {
                                data = parser.getText();
                                code = data;
                                Logger.i(TAG, "resultCode: " + code);
                            }
                        } else if (XML_TAG_RESULT_MSG.equals(name)) {
                            eventType = parser.next();
                            String data;
                            if (eventType == XmlPullParser.TEXT) {
                                data = parser.getText();
                                Logger.i(TAG, "resultMsg: " + data);
                            }
                        } else if (XML_TAG_VERSION_CODE.equals(name)) {
                            eventType = parser.next();
                            String vc;
                            if (eventType == XmlPullParser.TEXT) {
                                vc = parser.getText();
                                // Stored on the instance for the later compareVersionCode call.
                                versionCode = vc;
                                Logger.i(TAG, "versionCode: " + parser.getText());
                            }
                        } else if (XML_TAG_VERSION_NAME.equals(name)) {
                            eventType = parser.next();
                            String vn;
                            if (eventType == XmlPullParser.TEXT) {
                                vn = parser.getText();
                                Logger.i(TAG, "versionName: " + vn);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            // If no resultCode text arrived, code is null and parseInt throws
            // NumberFormatException, which the catch turns into the default. Example: "2" gives
            // UPDATE_AVAILABLE, "0" gives NOT_AVAILABLE and "1" keeps NOT_NECESSARY_TO_UPDATE.
            int resultCode = Integer.parseInt(code);
            if (RESULT_CODE_UPDATE_AVAILABLE == resultCode) {
                result = RESULT_CODE_UPDATE_AVAILABLE;
            } else if (resultCode == RESULT_CODE_NOT_AVAILABLE) {
                result = RESULT_CODE_NOT_AVAILABLE;
            }
        } catch (Throwable e) {
            Logger.e(TAG, "Exception occurred in getResultForCheck(): ", e);
        } finally {
            // Closed in finally so the connection stream is released on both success and failure.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.e(TAG, "Failed in closing: ", e);
                }
            }
        }
        return result;
    }

    /**
     * Gets the Version Code.
     *
     * @return int Version Code
     * @throws PackageManager.NameNotFoundException PackageManager object exception handler
     */
    private int getVersionCode() throws PackageManager.NameNotFoundException {
        // Under pd the installed version is not queried, so the request carries versionCode=0.
        int versionCode = 0;
        if (TargetInfo.isPDEnabled() == false) {
            PackageManager packageManager = mContext.getPackageManager();
            // NameNotFoundException propagates to checkHigherVersion, whose catch keeps the
            // not-necessary result.
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    /**
     * Gets the version code reported by the update server.
     *
     * @return String version code in string format
     */
    private String getServerVersionCode() {
        // Null until a reply has carried versionCode text.
        return versionCode;
    }


    /**
     * Displays dialog to confirm with user regarding the update
     */
    public void showUpdateConfirmDialogAfterLaunching() {
        // The dialog is built and shown only for an activity that is alive and resumed. Otherwise
        // the call does nothing and destroy() is not reached.
        if (isContextAlive(mContext) == true) {
            // Short-circuit: once a dialog is cached, compareVersionCode is not rerun and the same
            // dialog is shown again. compareVersionCode is false both when the codes differ and
            // when no server code was parsed.
            if (mConfirmUpdateDialogAfterLaunching == null && compareVersionCode() == false) {
                mConfirmUpdateDialogAfterLaunching = (new AlertDialog.Builder(mContext)).setTitle(R.string.app_name)
                        .setMessage(mContext.getString(R.string.new_version_is_available))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // Marking the skip makes destroy() release the activity as well as
                                // record the time.
                                mIsUpdateSkipped = true;
                                destroy();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                mIsUpdateSkipped = true;
                                destroy();
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // With read access granted, the download runs on the thread-pool
                                // executor, off the UI thread. Otherwise a permission request goes
                                // out with code REQUEST_STORAGE_CHECK_UPDATE and its result is
                                // delivered to the activity's permission callback.
                                if (mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    DownloadTask downloadTask = new DownloadTask(mContext);
                                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    mContext.requestPermissions(Utils.mREAD_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE_CHECK_UPDATE);
                                }
                                // Runs after the download or permission request has started. No
                                // skip flag is set on this path, so mContext stays bound.
                                destroy();
                            }
                        }).create();
            }

            if (mConfirmUpdateDialogAfterLaunching != null) {
                mConfirmUpdateDialogAfterLaunching.show();
            }
        }
    }

    /**
     * Checks the context Activity running status
     *
     * @param ctxt Context as Activity
     * @return true valid context
     */
    private boolean isContextAlive(final Activity ctxt) {
        // isDestroyed and isFinishing exclude an activity that is going away, and isResumed
        // requires it to be in the foreground. A null activity gives false.
        return ctxt != null && !ctxt.isDestroyed() && !ctxt.isFinishing() && ctxt.isResumed();
    }

    /**
     * Checks the current app version code and server app version code, If both are same, then download not requires
     * else download apk
     *
     * @return true if the installed version code equals the server version code
     */
    private boolean compareVersionCode() {
        int versionCode = 0;
        int versionBaseCode = 0;
        String versionName = null;
        try {
            // Package info is fetched three times; only versionCode takes part in the comparison,
            // and the base revision and name are just logged. If the package is not found, "0" is
            // compared.
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            versionBaseCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).baseRevisionCode;
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // if not found version
        }
        Logger.i(TAG, "appVer=" + versionCode + " " + versionBaseCode + " " + versionName);
        String serverVersionCode = getServerVersionCode();
        // Exact text match. With installed 12, a server code of "12" gives true (no dialog), "13"
        // gives false (dialog), and a null server code always gives false.
        return new String(versionCode + "").equals(serverVersionCode);
    }

    /**
     * Records the update check timestamp and drops the context if the update was skipped
     */
    private void destroy() {
        Logger.i(TAG, "destroy");
        if (mContext != null) {
            // The timestamp is written on every call that has a bound activity; the activity
            // itself is released only after a skip.
            Features.updateTimestampForCheckForUpdate(mContext);
            if (mIsUpdateSkipped) {
                mContext = null;
                mIsUpdateSkipped = false;
            }
        }
    }

}
