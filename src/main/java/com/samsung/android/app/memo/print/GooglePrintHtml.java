/*
 * Prints an HTML string through the Android print framework. print sets the context and job title,
 * and doWebViewPrint rewrites paragraph markup and loads it into a WebView. The WebView's
 * onPageFinished then calls createWebPrintJob, so the job starts only after the content is fully
 * loaded. The job's adapter forwards every call to the WebView's own adapter and, on finish,
 * destroys the WebView and deletes the folder AsyncPrintTask filled. mWebView is shared by both
 * steps and must stay alive until onFinish.
 */
package com.samsung.android.app.memo.print;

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

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.io.File;

public class GooglePrintHtml {
    private static final String TAG = GooglePrintHtml.class.getSimpleName();
    private Context mPrintContext = null;
    private String mTitle = null;
    private WebView mWebView = null;

    /**
     * Creates a WebView, so it has to run on the UI thread; AsyncPrintTask calls it from
     * onPostExecute.
     */
    public void print(Context ctx, String htmlContent) {   
        mPrintContext = ctx;
        mTitle = mPrintContext.getResources().getString(R.string.app_name);
        doWebViewPrint(htmlContent);
    }

    private void doWebViewPrint(String htmlContent) {
        mWebView = new WebView(mPrintContext);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any URL itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.i(TAG, "page finished loading " + url);
                createWebPrintJob();
            }
        });

        // Order matters: a break between images in adjacent paragraphs is doubled before the
        // general rule runs. For example, "<p>a</p><p>b</p>" becomes "a<br>b", and each newline
        // then becomes "<br>".
        String htmlDocument = htmlContent.replace("/></p><p><img", "/><br><br><img");
        htmlDocument = htmlDocument.replace("</p><p>", "<br>");
        htmlDocument = htmlDocument.replace("<p>", "");
        htmlDocument = htmlDocument.replace("</p>", "");
        htmlDocument = htmlDocument.replace("\n", "<br>");
        // The style caps image width and height at 90% on tablets and 80% elsewhere, so scaled
        // images stay within the page.
        String tagDatBitmapHtml = "";
        if (Utils.isTablet()) {
            tagDatBitmapHtml = "<head><style>img {max-width: 90%  ;max-height: 90%;;height: auto;width: auto;}</style></head>";
        } else {
            tagDatBitmapHtml = "<head><style>img {max-width: 80%  ;max-height: 80%;;height: auto;width: auto;}</style></head>";
        }
        mWebView.loadDataWithBaseURL(null, tagDatBitmapHtml + htmlDocument, "text/HTML", "UTF-8",
                null);
    }

    private void createWebPrintJob() {
        PrintManager printManager = (PrintManager) mPrintContext
                .getSystemService(Context.PRINT_SERVICE);

        // Layout and write go straight to the WebView's adapter; only onFinish adds cleanup of its
        // own.
        PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
            private final PrintDocumentAdapter mWrappedInstance = mWebView
                    .createPrintDocumentAdapter(mTitle);

            private PrintDocumentInfo mPrintDocumentInfo = new PrintDocumentInfo.Builder(mTitle)
                    .build();

            @Override
            public void onStart() {
                mWrappedInstance.onStart();
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback,
                    Bundle metadata) {
                mWrappedInstance.onLayout(oldAttributes, newAttributes, cancellationSignal,
                        callback, metadata);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                mWrappedInstance.onWrite(pages, destination, cancellationSignal, callback);
            }

            @Override
            public void onFinish() {
                mWrappedInstance.onFinish();
                // The WebView is destroyed only here, after the framework has finished with the
                // adapter that depends on it.
                mWebView.destroy();
                mWebView = null;
                mPrintDocumentInfo = null;
                // Removes the scaled images and ".nomedia" from AsyncPrintTask's scratch folder,
                // then the folder itself.
                File mDirFile = new File(Environment.getExternalStorageDirectory().getPath()
                        + AsyncPrintTask.GOOGLE_PRINT_FOLDER_NAME);
                if (mDirFile != null && mDirFile.exists() && mDirFile.isDirectory()) {
                    String[] mfileList = mDirFile.list();
                    for (int i = 0; i < mfileList.length; i++) {
                        File mFile = new File(mDirFile, mfileList[i]);
                        mFile.delete();
                    }
                    mDirFile.delete();
                }
            }
        };
        String jobName = mTitle;

        // Default attributes are passed, so paper and printer choices come from the system print
        // dialog.
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }
}
