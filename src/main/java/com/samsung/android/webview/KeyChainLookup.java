package com.samsung.android.webview;

import android.content.Context;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;
import android.webkit.ClientCertRequest;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Reads the private key and certificate chain of the alias the user picked from the key chain,
 * off the main thread, and answers the page's client certificate request with them.
 */
class KeyChainLookup extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "KeyChainLookup";

    private final Context mContext;
    private final ClientCertRequest mRequest;
    private final String mAlias;
    private PrivateKey mPrivateKey;
    private X509Certificate[] mCertificateChain;

    KeyChainLookup(Context context, ClientCertRequest request, String alias) {
        mContext = context.getApplicationContext();
        mRequest = request;
        mAlias = alias;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mPrivateKey = KeyChain.getPrivateKey(mContext, mAlias);
            mCertificateChain = KeyChain.getCertificateChain(mContext, mAlias);
        } catch (KeyChainException e) {
            Log.e(TAG, "doInBackground(), KeyChainException : " + e.getMessage());
        } catch (InterruptedException e) {
            Log.e(TAG, "doInBackground(), InterruptedException : " + e.getMessage());
        }
        return null;
    }

    /**
     * A key that cannot be read is not remembered as a refusal, so the page can ask again.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (mPrivateKey != null && mCertificateChain != null) {
            mRequest.proceed(mPrivateKey, mCertificateChain);
        } else {
            mRequest.ignore();
        }
    }
}
