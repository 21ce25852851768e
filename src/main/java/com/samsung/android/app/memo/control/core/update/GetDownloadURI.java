/*
 * Requests the download location and signature of a package's APK from the update stub server.
 * getInstance binds the shared instance to a context and package id. getDownloadURI then builds a
 * query from the device model, SIM MCC and MNC, a hash of model plus serial number, CSC, SDK level
 * and pd flag. getResult makes the blocking request, streams the XML reply through a pull parser
 * and writes downloadURI and signature into fields. getDownloadURI wraps those fields in an
 * APKInfo only when resultCode is 1.
 */
package com.samsung.android.app.memo.control.core.update;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetDownloadURI {
    private static final String TAG = "GetDownloadURITask";
    /**
     * Only resultCode text "1" maps to success; every other value, and any error, is
     * RESULT_CODE_FAILED.
     */
    private static final int RESULT_CODE_FAILED = 0;
    private static final int RESULT_CODE_DOWNLOAD_URL_GENERATED = 1;
    /**
     * Replaces the MCC whenever TargetInfo.isPDEnabled() is true.
     */
    private static final String DEFAULT_MCC_PD = "000";
    private static final String STUB_DOWNLOAD_URL = "https://vas.samsungapps.com/stub/stubDownload.as";
    private static final String XML_TAG_RESULT_CODE = "resultCode";
    private static final String XML_TAG_RESULT_MSG = "resultMsg";
    private static final String XML_TAG_APP_ID = "appId";
    private static final String XML_TAG_VERSION_CODE = "versionCode";
    private static final String XML_TAG_VERSION_NAME = "versionName";
    private static final String XML_TAG_CONTENT_SIZE = "contentSize";
    private static final String XML_TAG_DOWNLOAD_URI = "downloadURI";
    private static final String XML_TAG_PRODUCT_ID = "productID";
    private static final String XML_TAG_PRODUCT_NAME = "productName";
    private static final String XML_TAG_SIGNATURE = "signature";
    /**
     * One lazily created instance shared across the process; its fields carry state from
     * getInstance and getResult into getDownloadURI.
     */
    private static class InstanceHolder{ private static final GetDownloadURI mInstance = new GetDownloadURI();}
    private Context mContext = null;
    /**
     * Filled by getResult from the reply and read back by getDownloadURI after a successful
     * result.
     */
    private String mDownloadURI = null;
    private String mPackageName = null;
    private String mSignature = null;

    private GetDownloadURI() {
    }

    /**
     * Overwrites the context and package id on the shared instance, so the next getDownloadURI
     * uses the most recent caller's values.
     */
    public static GetDownloadURI getInstance(Context context, String packageId) {
        GetDownloadURI obj = InstanceHolder.mInstance;
        obj.mContext = context;
        obj.mPackageName = packageId;
        return obj;
    }

    /**
     * Requests the download information for the package.
     *
     * @return APKInfo with download URI and signature, or null on failure
     */
    public APKInfo getDownloadURI() {
        APKInfo apk = null;
        String model = android.os.Build.MODEL;
        int result = RESULT_CODE_FAILED;
        // The prefix is removed without a contains test; replaceFirst leaves the model unchanged
        // when the prefix is absent.
        model = model.replaceFirst("SAMSUNG-", "");
        // 1. Get the MCC and MNC.
        String MCC = "505";
        // The defaults are kept unless the SIM operator string has more than three characters. For
        // example, "12345" gives MCC "123" and MNC "45", while a three-character operator keeps
        // both defaults.
        String MNC = "00";
        TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telManager.getSimOperator();
        if (null != networkOperator && networkOperator.length() > 3) {
            MCC = networkOperator.substring(0, 3);
            MNC = networkOperator.substring(3);
        }
        if (TargetInfo.isPDEnabled() == true) {
            MCC = DEFAULT_MCC_PD;
        }
        // 2. Generate the MD5 Hash for the full model name plus serial number.
        String deviceMdlnWthSrlNum = Build.MODEL + Build.SERIAL;
        String encodedIMEI = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 yields a 16-byte digest. Base64 flag 0 is Base64.DEFAULT, and URL encoding keeps
            // characters such as '+', '/' and '=' intact in the query string.
            md.update(deviceMdlnWthSrlNum.getBytes(), 0, deviceMdlnWthSrlNum.length());
            byte[] digest = md.digest();
            String hashIMEI = Base64.encodeToString(digest, 0);
            encodedIMEI = URLEncoder.encode(hashIMEI, "UTF-8");

        } catch (Exception e) {
            // On failure encImei is sent empty and the request still goes out.
            Logger.e(TAG, "Encoding IMEI failed. ", e);
        }
        // 3. Generate the check URL.
        String urlStr;
        try {
            urlStr = String.format("%s?appId=%s&encImei=%s&deviceId=%s&mcc=%s&mnc=%s&csc=%s&sdkVer=%s&pd=%s",
                    STUB_DOWNLOAD_URL, mPackageName, encodedIMEI, model, MCC, MNC, TargetInfo.getCSC(),
                    String.valueOf(Build.VERSION.SDK_INT), TargetInfo.getPD());

            Logger.i(TAG, "url=" + urlStr);

            // Blocks until the reply has been read; the parsed fields are wrapped only when the
            // result is RESULT_CODE_DOWNLOAD_URL_GENERATED.
            result = getResult(new URL(urlStr));
            if (result == RESULT_CODE_DOWNLOAD_URL_GENERATED) {
                apk = new APKInfo(mDownloadURI, mSignature);
            }

        } catch (Throwable e) {
            // Everything thrown inside the try, including a malformed URL, is logged here and apk
            // stays null.
            Logger.e(TAG, "Exception occurred in check(): ", e);
        }
        return apk;
    }

    /**
     * Gets the result for download.
     *
     * @param url URL
     * @return distribution result code
     */
    private int getResult(final URL url) {
        // Returned unchanged on network or parse failure and for any resultCode other than 1.
        int result = RESULT_CODE_FAILED;
        InputStream in = null;

        try {
            String code = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            in = url.openStream();
            parser.setInput(in, null);
            int eventType = parser.getEventType();
            // Same stepping as in CheckForUpdates: each known start tag advances once to its
            // content and uses it only if that is TEXT, and the loop's next() then moves past it.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String data;
                        String name = parser.getName();
                        // Application Id
                        if (XML_TAG_APP_ID.equals(name)) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                data = parser.getText();
                                Logger.i(TAG, "appid: " + data);
                            }
                        }
                        // Result Code
                        else if (XML_TAG_RESULT_CODE.equals(name)) {
                            eventType = parser.next();

                            if (eventType == XmlPullParser.TEXT) {
                                data = parser.getText();
                                code = data;
                                Logger.i(TAG, "resultCode: " + code);
                            }
                        }
                        // Result Message
                        else if (XML_TAG_RESULT_MSG.equals(name)) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                data = parser.getText();
                                Logger.i(TAG, "resultMsg: " + data);
                            }
                        }
                        // Version Code
                        else if (XML_TAG_VERSION_CODE.equals(name)) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                data = parser.getText();
                                Logger.i(TAG, "versionCode: " + data);
                            }
                        }
                        // Version Name
                        else if (XML_TAG_VERSION_NAME.equals(name)) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                data = parser.getText();
                                Logger.i(TAG, "versionName: " + data);
                            }
                        }
                        // Content Size
                        else if (XML_TAG_CONTENT_SIZE.equals(name)) {
                            eventType = parser.next();
                            String contentSize;
                            if (eventType == XmlPullParser.TEXT) {
                                contentSize = parser.getText();
                                Logger.i(TAG, "contentSize: " + contentSize);
                            }
                        }
                        // Download URI
                        else if (XML_TAG_DOWNLOAD_URI.equals(name)) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // Written straight to the field, so it is set even if the reply's
                                // resultCode turns out not to be 1.
                                mDownloadURI = parser.getText();
                                Logger.i(TAG, "downloadURI: " + mDownloadURI);
                            }
                        }
                        // Product Id
                        else if (XML_TAG_PRODUCT_ID.equals(name)) {
                            eventType = parser.next();
                            String productID;
                            if (eventType == XmlPullParser.TEXT) {
                                productID = parser.getText();
                                Logger.i(TAG, "productID: " + productID);
                            }
                        }
                        // Product Name
                        else if (XML_TAG_PRODUCT_NAME.equals(name)) {
                            eventType = parser.next();
                            String productName;
                            if (eventType == XmlPullParser.TEXT) {
                                productName = parser.getText();
                                Logger.i(TAG, "productName: " + productName);
                            }
                        }
                        // Signature
                        else if (XML_TAG_SIGNATURE.equals(name)) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                mSignature = parser.getText();
                                Logger.i(TAG, "signature: " + mSignature);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            // A missing resultCode leaves code null; parseInt then throws and the catch returns
            // RESULT_CODE_FAILED.
            int resultCode = Integer.parseInt(code);
            if (RESULT_CODE_DOWNLOAD_URL_GENERATED == resultCode) {
                result = RESULT_CODE_DOWNLOAD_URL_GENERATED;
            }
        } catch (Throwable e) {
            Logger.e(TAG, "Exception occurred in getResultForDownload(): ", e);
        } finally {
            // Closed in finally so the stream is released whether parsing succeeded or threw.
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
}
