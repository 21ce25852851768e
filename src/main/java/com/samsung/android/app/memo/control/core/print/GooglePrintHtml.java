/*
 * Prints memo HTML through the Android print framework using an offscreen WebView. print stores
 * the context and app-name title, and doWebViewPrint rewrites the markup and loads it. Only when
 * the WebView reports the page finished does createWebPrintJob start the job. Its adapter passes
 * each callback to the WebView's own print adapter, and on finish it destroys the WebView and
 * deletes a temporary folder. mPrintContext, mTitle and mWebView are shared by these steps, so
 * print must run first.
 */
package com.samsung.android.app.memo.control.core.print;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.File;

public class GooglePrintHtml {

    private static final String TAG = "GooglePrintHtml";
    private Context mPrintContext = null;
    private String mTitle = null;
    private WebView mWebView = null;

    public void print(Context context, String source) {
        mPrintContext = context;
        mTitle = mPrintContext.getResources().getString(R.string.app_name);
        doWebViewPrint(source);
    }

    private void doWebViewPrint(String source) {
        mWebView = new WebView(mPrintContext);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any URL itself instead of handing it
                // elsewhere.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.i(TAG, "page finished loading " + url);
                // Starting the job here, rather than in print, means the wrapped adapter lays out
                // fully loaded content.
                createWebPrintJob();
            }
        });

        String checkBoxOff = "<input type= \"checkbox\" >";
        String checkBoxOn = "<input type=\"checkbox\" checked>";

        source = source.replace("/></p><p><img", "/><br><br><img").replace("</p><p>", "<br>").replace("<p>", "")
                .replace("</p>", "").replace("\n", "<br>").replace("\u2b1c", checkBoxOff).replace("\u2b1b", checkBoxOn);

        String head;
        // Images are capped at 90% of the page on tablets and 65% on phones, with their aspect
        // ratio kept by the auto sizes.
        if (Features.isTablet() == true) {
            head = "<head><style>img {max-width: 90%  ;max-height: 90%;;height: auto;width: auto;}</style></head>";
        } else {
            head = "<head><style>img {max-width: 65%  ;max-height: 65%;;height: auto;width: auto;}</style></head>";
        }
        // Loading is asynchronous; the print job begins from onPageFinished above.
        mWebView.loadDataWithBaseURL(null, head + source, "text/HTML", "UTF-8", null);

    }

    private void createWebPrintJob() {
        PrintManager printManager = (PrintManager) mPrintContext.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            // Created when the adapter is built, so mWebView must still be non-null at that
            // moment.
            private final PrintDocumentAdapter mWrappedInstance = mWebView.createPrintDocumentAdapter(mTitle);
            private PrintDocumentInfo mPrintDocumentInfo = new PrintDocumentInfo.Builder(mTitle).build();

            @Override
            public void onStart() {
                mWrappedInstance.onStart();
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                    LayoutResultCallback callback, Bundle metadata) {
                mWrappedInstance.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                    WriteResultCallback callback) {
                mWrappedInstance.onWrite(pages, destination, cancellationSignal, callback);
            }

            @Override
            public void onFinish() {
                mWrappedInstance.onFinish();
                // Clearing mWebView lets a later print call build a fresh WebView.
                mWebView.destroy();
                mWebView = null;
                mPrintDocumentInfo = null;
                // Deletes the files directly inside .tempMemoPrint, then the folder itself, which
                // File.delete removes only once it is empty.
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/.tempMemoPrint");
                if (file.exists() && file.isDirectory()) {
                    String[] children = file.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(file, children[i]).delete();
                    }
                    file.delete();
                }
            }
        };

        String jobName = mTitle;
        printManager.print(jobName, adapter, new PrintAttributes.Builder().build());

    }

}
