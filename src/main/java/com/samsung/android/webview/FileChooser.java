package com.samsung.android.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

/**
 * Lets the user pick the files for a page's file input in another app, and hands the result to
 * the page. The page's callback is answered exactly once: with the picked files, or with null
 * when the pick is cancelled or nothing can pick.
 */
public class FileChooser {
    private static final String TAG = "FileChooser";
    private static final int REQUEST_CODE = 1;  // The request code WebFragment.onActivityResult hands on

    private final WebFragment mWebFragment;
    private final WebChromeClient.FileChooserParams mParams;
    private ValueCallback<Uri[]> mFilePathCallback;

    public FileChooser(WebFragment webFragment, ValueCallback<Uri[]> filePathCallback,
                       WebChromeClient.FileChooserParams params) {
        mWebFragment = webFragment;
        mFilePathCallback = filePathCallback;
        mParams = params;
    }

    public void show() {
        Context context = mWebFragment.getActivity();
        Intent intent = mParams.createIntent();
        if (mParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            Toast.makeText(context, R.string.webviewlibrary_no_application_available, Toast.LENGTH_SHORT).show();
            cancel();
            return;
        }
        CharSequence title = mParams.getTitle();
        if (title == null) {
            title = context.getString(R.string.webviewlibrary_chooser_title);
        }
        try {
            mWebFragment.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "show(), e : " + e);
            Toast.makeText(context, R.string.webviewlibrary_no_application_available, Toast.LENGTH_SHORT).show();
            cancel();
        }
    }

    /**
     * Returns true when the result was this chooser's and has been handed to the page.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE || mFilePathCallback == null) {
            return false;
        }
        Uri[] uris = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            ClipData clipData = intent.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                uris = new Uri[]{intent.getData()};
            }
        }
        mFilePathCallback.onReceiveValue(uris);
        mFilePathCallback = null;
        return true;
    }

    public void cancel() {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
    }
}
