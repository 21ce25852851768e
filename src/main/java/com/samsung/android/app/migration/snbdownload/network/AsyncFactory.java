package com.samsung.android.app.migration.snbdownload.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.samsung.android.app.migration.snbdownload.network.downsync.util.SharedInfo;
import com.samsung.android.app.migration.snbdownload.network.util.NetworkUtil;
import com.samsung.android.app.migration.snbdownload.network.util.RelayUtil;

import java.io.IOException;

/**
 * Handles the AsyncTask for request processing.
 */
public class AsyncFactory {

    /**
     * One shared instance; the context passed by the first caller is kept and used by every later
     * request.
     */
    private static AsyncFactory mAsyncFactory = null;
    private final Context mContext;
    private final NetworkUtil mNetworkUtil;
    private AsyncTask<Request, Integer, Response> mtask;

    /**
     * Constructor.
     *
     * @param context context
     */
    private AsyncFactory(final Context context) {
        mContext = context;
        mNetworkUtil = new NetworkUtil();
    }

    /**
     * Method to get the instance of the asynchfactory.
     *
     * @param context context
     * @return returns instance of AsyncFactory.
     */
    public static AsyncFactory getAsyncFactory(final Context context) {

        if (mAsyncFactory == null) {
            mAsyncFactory = new AsyncFactory(context);
        }
        return mAsyncFactory;
    }

    /**
     * Method to execute a request to the server when a network connection is available.
     *
     * @param mURL        URL to which request to be sent.
     * @param mReqtype    request type
     * @param jsonstring: Jsondata string stored with the request
     */
    public void executeURLs(final String mURL, final int mReqtype, final String jsonstring) {
        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no connected active network the request is dropped: no task starts and the listener
        // is never called.
        if (networkInfo != null && networkInfo.isConnected()) {
            // Recorded before the request so that smartServerFilter sees it when the response is
            // parsed. ConnectivityManager.TYPE_WIFI is 1, the value that filter tests.
            RelayUtil.getNetworkServiceInstance().mNetworktype = networkInfo.getType();
            Request request = new Request(mURL, jsonstring,
                    "application/json;Charset=utf-8", mReqtype);
            // Only the latest task is kept, so endtask can cancel only that one.
            mtask = new NetworkRequests().execute(request);
        }
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no listener callback
     * follows.
     */
    public void endtask() {
        if (mtask != null) {
            mtask.cancel(true);
        }
    }

    /**
     * Holds the request type, the received data and the failure state of a request.
     */
    public static class Response {
        private SharedInfo authinfo = null;
        boolean isfailed = false;
        private int req_type;

        Response(final SharedInfo authinfo, final int req_type) {
            setAuthinfo(authinfo);
            setReq_type(req_type);
        }

        public int getReq_type() {
            return req_type;
        }

        public final void setReq_type(final int req_type) {
            this.req_type = req_type;
        }

        public SharedInfo getAuthinfo() {
            return authinfo;
        }

        public final void setAuthinfo(final SharedInfo responsequeue) {
            authinfo = responsequeue;
        }

    }

    /* Helper class to store the type and parameter types */
    private static class Request {
        String mUrl = null;
        String mJson = null;
        String mConetnttype = null;
        int req_type;

        Request(final String mURL, final String mJson, final String mContenttype, final int mReqtype) {
            mUrl = mURL;
            mConetnttype = mContenttype;
            this.mJson = mJson;
            req_type = mReqtype;
        }

    }

    /* Asynctask method which implement the actual http request, post execution to send the result back to service /caller */
    private class NetworkRequests extends AsyncTask<Request, Integer, Response> {

        @Override
        protected Response doInBackground(final Request... mRequest) {
            // executeURLs always passes exactly one request.
            Request req = mRequest[0];
            SharedInfo result = new SharedInfo();
            Response resp = new Response(result, req.req_type);
            try {
                mNetworkUtil.get(req.mUrl, resp);
            } catch (IOException e) {
                // The failure is recorded instead of thrown, so onPostExecute still runs with the
                // empty SharedInfo.
                resp.isfailed = true;
            }
            return resp;
        }

        @Override
        protected void onPostExecute(final Response resp) {
            switch (resp.getReq_type()) {
                // Type 0 is the user info request from NetworkServiceApi.getUserInfo. The info is
                // saved even on failure, then the listener gets the failure flag. Other types get
                // no callback.
                case 0:
                    resp.getAuthinfo().savePushInfo(mContext);
                    RelayUtil.getListener().onResponse(0, resp.isfailed);
                    break;
                default:
                    break;
            }
        }

    }
}
