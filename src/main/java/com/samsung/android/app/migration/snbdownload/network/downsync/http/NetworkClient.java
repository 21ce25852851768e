/*
 * Performs blocking HTTP GET requests and packs the result into a NetworkResponse. Both get and
 * getFile open a connection with 30-second timeouts and an app-id header, read the status and
 * Content-Type, and pass them to handleResponse. handleResponse either keeps the raw stream for a
 * binary body or reads a JSON body into a string through readStream. Only getFile percent-encodes
 * the URL first, via encodeURL, isUnsafe and toHex.
 */
package com.samsung.android.app.migration.snbdownload.network.downsync.http;

import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.snbdownload.network.downsync.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Synchronous Network client. get methods of this class will wait until network performs the
 * configured action.
 */
public final class NetworkClient {

    private static final String TAG = "NetworkClient";

    /**
     * One response object is reused by every call: handleResponse clears and refills it, so a
     * caller holding an earlier result sees it overwritten by the next get or getFile.
     */
    private final NetworkResponse mNetworkResponse = new NetworkResponse();

    /**
     * Uses Url exactly as given, unlike getFile, which percent-encodes it first; blocks until the
     * body is handled or an exception propagates.
     */
    public NetworkResponse get(String Url) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(Url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(30000 /* milliseconds */);

            //Application Identifier
            conn.setRequestProperty("x-sc-appid", "YOUR_APP_ID");

            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            // getInputStream is called before the status is read, and HttpURLConnection throws
            // from it for error statuses such as 404, so only responses whose body could be opened
            // reach handleResponse.
            int status = conn.getResponseCode();
            String header = conn.getHeaderField("Content-Type");
            handleResponse(status, header, is, mNetworkResponse);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return mNetworkResponse;
    }

    // Reads an InputStream and converts it to a String.
    private String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // Lines are appended without their terminators, so a body "{\n}" comes back as "{}".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            // On a read error, null is returned instead of the partial text.
            Logger.e(TAG, "IOException occurred in readStream(): ", e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.e(TAG, "IOException occurred in readStream() when closing BufferedReader: ",
                            e);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Resets the shared response and records the status, then picks the body handling from the
     * Content-Type: a binary type keeps the live stream for the caller, a JSON type is read fully
     * into a string, and a missing or other header throws IOException after the status is already
     * set.
     */
    private void handleResponse(int status, String header, InputStream is,
                                NetworkResponse networkResponse)
            throws IOException {
        networkResponse.clear();
        networkResponse.setStatus(status);

        if (header == null) {
            throw new IOException("Header is Empty");
        }

        // Lower-casing makes the match case-insensitive, and contains() still matches when
        // parameters such as a charset follow the type; the binary check runs first.
        if (header.toLowerCase(Locale.getDefault()).contains(Constants.OCTET_STREAM)) {
            networkResponse.setFileInStream(is);

        } else if (header.toLowerCase(Locale.getDefault()).contains(Constants.JSON_CONTENT)) {

            try {
                String content = readStream(is);
                if (content == null) {
                    throw new IOException("Reading the response body failed");
                }
                networkResponse.setBody(content);
            } catch (OutOfMemoryError oom) {
                // Running out of memory on a very large body is turned into an IOException, so
                // callers handle it like any other network failure.
                throw new IOException("Converting HTTPEntity to String returns out of Memory");
            }

        } else {
            throw new IOException("Incorrect Header");

        }

    }

    /**
     * Getting the file from the server.
     */
    public NetworkResponse getFile(String Url) throws IOException {

        URL url = new URL(encodeURL(Url));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(30000 /* milliseconds */);
        conn.setConnectTimeout(30000 /* milliseconds */);

        //Application Identifier
        conn.setRequestProperty("x-sc-appid", "YOUR_APP_ID");

        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        InputStream is = conn.getInputStream();
        int status = conn.getResponseCode();
        String header = conn.getHeaderField("Content-Type");
        // On success the stream stays open because the response may hold it for reading; if
        // handling fails, the stream is closed and the connection dropped before the exception is
        // rethrown.
        try {
            handleResponse(status, header, is, mNetworkResponse);
        } catch (IOException e) {
            try {
                is.close();
            } catch (IOException closeError) {
                Logger.e(TAG, "IOException occurred in getFile() when closing stream: ", closeError);
            }
            conn.disconnect();
            throw e;
        }
        return mNetworkResponse;

    }

    /**
     * Encode the FileLocation:
     */
    public String encodeURL(String url) {
        // Each unsafe char becomes % plus two upper-case hex digits of its code: ' ' (32) gives 2
        // and 0, so %20; '[' (91) gives 5 and 11, so %5B. Characters such as '/', ':' and '%' pass
        // unchanged.
        StringBuilder encodedUrl = new StringBuilder();
        for (char ch : url.toCharArray()) {
            if (isUnsafe(ch)) {
                encodedUrl.append('%');
                encodedUrl.append(toHex(ch / 16));
                encodedUrl.append(toHex(ch % 16));
            } else {
                encodedUrl.append(ch);
            }
        }
        return encodedUrl.toString();
    }

    private boolean isUnsafe(char ch) {
        if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {

            return false;
        }
        if (" $+,;@[]".indexOf(ch) >= 0) {
            return true;
        }
        return false;
    }

    private char toHex(int ch) {
        // Maps 0–9 to '0'–'9' and 10–15 to 'A'–'F'; for example 11 gives 'A'+1 = 'B'. Callers pass
        // values under 16.
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }
}
