package com.samsung.android.app.migration.snbdownload.network;

import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.snbdownload.network.downsync.util.SharedInfo;
import com.samsung.android.app.migration.snbdownload.network.util.RelayUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Processes the response received for the server requests.
 */

public class JsonFactory {
    private static final String TAG = "JsonFactory";

    // Keyvalues are based on the authentication response object from GLDServer
    private static HashMap<String, String> urlMap = new HashMap<String, String>();

    /**
     * Method to process the response received for authentication request.
     *
     * @param response, response string for which json object to be retrieved .
     * @param req_type, request type
     */
    public void fromJSONString(final String response, final int req_type, final SharedInfo authinfo) {

        ArrayList<String> base_url = new ArrayList<>();
        try {
            JSONObject myJSON = new JSONObject(response);
            switch (req_type) {
                case 0:
                    // A missing "uid" throws here, before any base URL parsing, so authinfo's base
                    // URLs stay as they were.
                    authinfo.userId = myJSON.getString("uid");
                    getBaseURLfromResp(response);
                    base_url = smartServerFilter();
                    if (!base_url.isEmpty()) {
                        if (base_url.size() < 2) {
                            authinfo.baseUrl = "https://" + base_url.get(0);
                            authinfo.baseUrl2 = "https://" + base_url.get(0);
                        } else {
                            authinfo.baseUrl = "https://" + base_url.get(0);
                            authinfo.baseUrl2 = "https://" + base_url.get(1);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Exception in fromJSONString. ", e);
        }
    }

    /**
     * Parses the GLDServer rules response  and updates all primary and secondary URLSs from different modules to corresponding keyvalues field.
     *
     * @param response, response string from which URLs to be updated for corresponding modules.
     */
    public static void getBaseURLfromResp(final String response) {
        // Cleared first, so a parse failure never mixes old and new entries. A missing
        // "gld_mcc_region" throws after the user-region entries are stored, leaving only those.
        urlMap.clear();
        JSONTokener tokener = new JSONTokener(response);
        JSONObject jobject;
        JSONArray primaryRegion;
        JSONArray secondaryRegion;
        try {
            jobject = new JSONObject(tokener);
            JSONObject defaultRegion = jobject.getJSONObject("gld_user_region");
            if (defaultRegion != null) {
                primaryRegion = defaultRegion.getJSONArray("primary");
                secondaryRegion = defaultRegion.getJSONArray("secondary");
                if (primaryRegion.length() > 0) {
                    // Only the first address of each array is kept.
                    urlMap.put("gld_user_region_1", primaryRegion.getJSONObject(0).getString("address"));
                }
                if (secondaryRegion.length() > 0) {
                    urlMap.put("gld_user_region_2", secondaryRegion.getJSONObject(0).getString("address"));
                }
            }
            defaultRegion = jobject.getJSONObject("gld_mcc_region");
            if (defaultRegion != null) {
                primaryRegion = defaultRegion.getJSONArray("primary");
                secondaryRegion = defaultRegion.getJSONArray("secondary");
                if (primaryRegion.length() > 0) {
                    urlMap.put("gld_mcc_region_1", primaryRegion.getJSONObject(0).getString("address"));
                }
                if (secondaryRegion.length() > 0) {
                    urlMap.put("gld_mcc_region_2", secondaryRegion.getJSONObject(0).getString("address"));
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Exception in getBaseURLfromResp. ", e);
        }
    }

    /**
     * Filters the SSP server url for all modules after comparing the available IMSI/IP/user region.
     *
     * @return list of the selected URLs
     */
    public static ArrayList<String> smartServerFilter() {
        ArrayList<String> resultList = new ArrayList<String>();
        // An empty map gives the fixed fallback pair. This happens when no response was parsed or
        // parsing failed before any entry was stored.
        if (urlMap.size() > 0) {
            final String imsiMap_p = urlMap.get("gld_mcc_region_1");
            final String imsiMap_s = urlMap.get("gld_mcc_region_2");
            final String defaultMap_p = urlMap.get("gld_user_region_1");
            final String defaultMap_s = urlMap.get("gld_user_region_2");
            final String ipMap_p = urlMap.get("gld_ip_region_1");
            final String ipMap_s = urlMap.get("gld_ip_region_2");

            // Only a non-null, empty registered network reaches the type check. A null or
            // non-empty one selects the MCC-region pair, or the user-region pair when it is absent.
            if (RelayUtil.getNetworkServiceInstance().mRegisteredNetwork != null &&
                    RelayUtil.getNetworkServiceInstance().mRegisteredNetwork.length() < 1) {

                // On type 1, a SIM operator picks the MCC region. Otherwise the IP region is used
                // if it differs from the user region, else the user region. Every branch adds two
                // entries, which are null where the key is absent.
                if (RelayUtil.getNetworkServiceInstance().mNetworktype == 1) {
                    if (RelayUtil.getNetworkServiceInstance().mDeviceIMSI != null && !RelayUtil.getNetworkServiceInstance().mDeviceIMSI.isEmpty()) {
                        resultList.add(imsiMap_p);
                        resultList.add(imsiMap_s);
                    } else if (ipMap_p != null && !ipMap_p.equals(defaultMap_p)) {
                        resultList.add(ipMap_p);
                        resultList.add(ipMap_s);
                    } else {
                        resultList.add(defaultMap_p);
                        resultList.add(defaultMap_s);
                    }
                } else {
                    resultList.add(defaultMap_p);
                    resultList.add(defaultMap_s);
                }
            } else if (imsiMap_p != null) {
                resultList.add(imsiMap_p);
                resultList.add(imsiMap_s);
            } else {
                resultList.add(defaultMap_p);
                resultList.add(defaultMap_s);
            }
        } else {
            resultList.add("eu.proxy.example");
            resultList.add("eu1.proxy.example");
        }
        return resultList;
    }
}
