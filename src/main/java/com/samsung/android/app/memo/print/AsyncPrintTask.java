/*
 * Turns a list of memo ids into a print job on a background thread. onPreExecute chooses the path
 * from isGooglePrint, which is true when Utils.HAVE_MOBILE_PRINT_APP is false. On that path it
 * empties or creates a fixed scratch folder, and doInBackground builds one HTML string in which
 * images point to scaled copies in that folder. On the other path it creates a fresh numbered
 * folder and hands each id to a Memo2ImageWritter. onPostExecute then passes the HTML to
 * GooglePrintHtml, or starts an activity with the folder's files. isCreateFolderSuccess, set in
 * onPreExecute, gates every later step.
 */
package com.samsung.android.app.memo.print;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.Session;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AsyncPrintTask extends AsyncTask<Integer, Integer, Integer> {

    private static final String TAG = Memo2ImageWritter.class.getSimpleName();
    /**
     * Public because GooglePrintHtml rebuilds this path after the print job finishes to delete the
     * folder and its images.
     */
    public static final String GOOGLE_PRINT_FOLDER_NAME = "/.tempMemoPrint";
    private final String PACKAGE_NAME_PRINT = "com.sec.android.app.mobileprint.PRINT";
    private Memo2ImageWritter imageWriter = null;
    private File mDirFile = null;
    private String mTitle = null;
    private int mMemoSize = 0;
    private ProgressDialog mProgressDialog;
    private final Context mPrintContext;
    /**
     * Stays false when no folder could be made, so doInBackground processes nothing and returns 0,
     * and onPostExecute only shows an error.
     */
    boolean isCreateFolderSuccess = false;
    private boolean isFromSConnectPrint = false;
    private final String PACKAGE_NAME_SCONNECT_PRINT = "com.sec.android.app.mobileprint.SCONNECT_PRINT";
    private Bundle printerInfo;
    private boolean isGooglePrint = true;
    private final String PRINT_FOLDER_NAME = "/temp";
    private Session mSession = null;
    /**
     * Integer division gives a JPEG quality of 100 / 3 = 33 for bitmaps over BITMAP_SIZE_LIMIT.
     */
    private final static int BITMAP_QUALITY_REDUCTION_FACTOR = 3;
    private final static int BITMAP_SIZE_LIMIT = 2000000;//Around 2Mb
    /**
     * Starts empty so that the first memo gets no leading "<br><br>" separator.
     */
    private String mHtmlContent = ""; 
    /**
     * isGooglePrint is fixed here for the task's lifetime. When ss is null, each id gets its own
     * Session from getHtmlContent and getMemoTitle.
     */
    public AsyncPrintTask(Context ctx, boolean showProgressBar, int memoSize, Session ss) {

        mPrintContext = ctx;
        mMemoSize = memoSize;
        mSession = ss;
        isGooglePrint = !Utils.HAVE_MOBILE_PRINT_APP ? true : false;
    }

    /**
     * Read only on the SConnect branch of onPostExecute, where it is sent under the "PRINTER"
     * extra.
     */
    public void setPrinterInfo(Bundle mPrinterInfo) {
        printerInfo = mPrinterInfo;
    }

    public boolean isFromSConnectPrint() {
        return isFromSConnectPrint;
    }

    /**
     * Must be set before execute(), because onPreExecute reads it to skip the progress dialog and
     * onPostExecute reads it to choose the SConnect intent.
     */
    public void setFromSConnectPrint(boolean isSconnectPrint) {
        isFromSConnectPrint = isSconnectPrint;
    }

    @Override
    protected void onPreExecute() {
        if (mPrintContext != null) {
            mTitle = mPrintContext.getResources().getString(R.string.app_name);
        }

        if (!isGooglePrint) {
            String mPath = Environment.getExternalStorageDirectory().getPath() + PRINT_FOLDER_NAME
                    + "/";
            // Probes numbered names until one is missing: if "<title>_0" and "<title>_1" exist,
            // "<title>_2" is created. The loop has no upper bound. A failed mkdirs shows a toast
            // and leaves isCreateFolderSuccess false.
            for (int i = 0;; i++) {
                mDirFile = new File(mPath + mTitle + '_' + i);
                if (mDirFile.exists() == false) {
                    isCreateFolderSuccess = mDirFile.mkdirs();
                    if (!isCreateFolderSuccess) {
                        Utils.showToast(mPrintContext, R.string.general_error);
                        return;
                    }
                    imageWriter = new Memo2ImageWritter(mPrintContext, mDirFile, true);
                    break;
                }
            }
        } else {
            // One fixed folder is reused, so files left by an earlier job are deleted first and do
            // not mix into this job's images.
            mDirFile = new File(Environment.getExternalStorageDirectory().getPath()
                    + GOOGLE_PRINT_FOLDER_NAME);
            if (mDirFile != null && mDirFile.exists() && mDirFile.isDirectory()) {
                isCreateFolderSuccess = true;
                String[] mfileList = mDirFile.list();
                for (int i = 0; i < mfileList.length; i++) {
                    File mFile = new File(mDirFile, mfileList[i]);
                    mFile.delete();
                }
            } else {
                isCreateFolderSuccess = mDirFile.mkdirs();
            }
            if (isCreateFolderSuccess) {
                try {
                    // A ".nomedia" file tells the Android media scanner not to index the temporary
                    // images in this folder.
                    File mFile = new File(mDirFile, ".nomedia");
                    mFile.createNewFile();
                } catch (IOException e) {
                    Logger.e(TAG, "onPreExecute", e);
                }
            }
        }
        // The max is mMemoSize, so each publishProgress(index) moves the bar by one memo. The
        // dialog is not cancelable while working; onPostExecute re-enables cancel before
        // dismissing it.
        if (!isFromSConnectPrint() && mPrintContext != null) {
            mProgressDialog = new ProgressDialog(mPrintContext);
            if (!isGooglePrint) {
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            mProgressDialog.setMessage(mPrintContext.getResources().getString(
                    R.string.processing));
            mProgressDialog.setMax(mMemoSize);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    @Override
    protected Integer doInBackground(Integer... migrateList) {
        int index = 0;
        if (isCreateFolderSuccess) {
            // An id whose Session fails is logged and skipped but still counted, so progress
            // reaches the full length of migrateList.
            for (int id : migrateList) {
                try {
                    // Each memo's HTML is appended to mHtmlContent. The session used is the one
                    // passed to the constructor, or else one opened for each id.
                    if (isGooglePrint) {
                        // With no supplied session, this id opens a Session here, another in the
                        // next line and a third in getMemoTitle. A null content skips the memo.
                        // For a title "A", the memo becomes "<b>A</b><br><br>" followed by its
                        // body.
                        if (getHtmlContent(id) != null) {
                            String memoHtml = customHtmlParser(getHtmlContent(id));
                            String memoTitle = getMemoTitle(id);
                            if (!TextUtils.isEmpty(memoTitle)) {
                                memoHtml = "<b>" + memoTitle + "</b><br><br>"
                                        + memoHtml;
                            }
                            if (!mHtmlContent.isEmpty()) {
                                mHtmlContent += "<br><br>";
                            }
                            mHtmlContent += memoHtml;

                        }
                    } else {
                        // The folder given to this writer's constructor is listed in
                        // onPostExecute, and its files are what get sent to print.
                        imageWriter.convert2image(id, null, mSession);
                    }
                } catch (Session.SessionException e) {
                    Logger.e(TAG, " printing error for " + id, e);
                }
                publishProgress(++index);
            }
        }
        return index;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The error toast is shown only when a dialog was created, so the SConnect path gets no
        // toast here.
        if (!isCreateFolderSuccess) {
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.setCancelable(true);
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    // IllegalArgumentException from dismiss is logged rather than thrown, so a
                    // dialog whose window is already gone does not stop this callback.
                    Logger.e(TAG, "onPostExecute", e);
                }
                Utils.showToast(mPrintContext, R.string.general_error);
            }
        } else {
            if (isGooglePrint) {
                // GooglePrintHtml loads the collected HTML in a WebView and submits the job once
                // the page has loaded.
                startGooglePrint();
            } else {

                // releaseAll runs before the folder is listed or sent.
                imageWriter.releaseAll();
                if (isFromSConnectPrint()) {

                    // The flag is cleared here, so the dialog check at the end of this method sees
                    // false.
                    setFromSConnectPrint(false);
                    // Each file in the folder is sent as a file Uri in the stream list, together
                    // with the printer Bundle.
                    File[] fileList = mDirFile.listFiles();
                    ArrayList<Uri> fileListUri = new ArrayList<Uri>();
                    for (File file : fileList) {

                        fileListUri.add(Uri.fromFile(file));
                    }
                    Intent intent = new Intent(PACKAGE_NAME_SCONNECT_PRINT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("PRINTER", printerInfo);
                    intent.putExtra("android.intent.extra.TITLE", mTitle);
                    intent.putExtra("android.intent.extra.SUBJECT", mTitle);
                    intent.putExtra("android.intent.extra.DATA_REMOVED", true);
                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", fileListUri);
                    mPrintContext.startActivity(intent);
                } else if (Utils.isMobilePrintAppAvailable(mPrintContext)) {
                    Intent printEvent = new Intent(PACKAGE_NAME_PRINT);
                    printEvent.putExtra("android.intent.extra.SUBJECT", mTitle);
                    // Unlike the SConnect branch, this intent carries the folder's Uri instead of
                    // a list of files.
                    printEvent.putExtra("android.intent.extra.STREAM", Uri.fromFile(mDirFile));
                    printEvent.putExtra("android.intent.extra.DATA_REMOVED", true);
                    mPrintContext.startActivity(printEvent);
                }

            }
            if (!isFromSConnectPrint() && mProgressDialog != null) {
                try {
                    mProgressDialog.setCancelable(true);
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "onPostExecute", e);
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Progress is applied only when a dialog exists, which it does not on the SConnect path.
        if (isCreateFolderSuccess && !isFromSConnectPrint()) {
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(values[0]);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    private void startGooglePrint() {
        GooglePrintHtml googlePrintHtml = new GooglePrintHtml();
        googlePrintHtml.print(mPrintContext, mHtmlContent);
    }

    /**
     * Measures the image width with its orientation, decodes a bitmap scaled against the absolute
     * screen width, and saves it as a JPEG named decodeFileName in mDirFile. Quality example: a
     * 1000x1000 bitmap at 4 bytes per pixel allocates 4,000,000 bytes, which is over the limit, so
     * it is saved at 33 instead of 100. An IOException is logged and no exception leaves this
     * method.
     */
    private void createScaledImages(Uri currentUri, String decodeFileName , int orientation ) {
        Logger.d(TAG, "getDrawableFromLocalUri() uri: " + currentUri);
        try {
            int imageWidth = ImageUtil.getActualImageWidth(mPrintContext, currentUri, orientation);
            Bitmap bm = ImageUtil.decodeImageScaledIf(mPrintContext, currentUri, imageWidth, orientation, Utils.getScreenWidthAbs());
            FileOutputStream fosImage = new FileOutputStream( new File(mDirFile + "/" + decodeFileName));
            try {
                int mFactor = 100;
                if (bm.getAllocationByteCount() > BITMAP_SIZE_LIMIT) {
                    mFactor = 100 / BITMAP_QUALITY_REDUCTION_FACTOR;
                }
                bm.compress(Bitmap.CompressFormat.JPEG, mFactor, fosImage);
                // The bitmap is recycled right after compressing, because it is not used again.
                bm.recycle();
            } finally {
                fosImage.close();
            }
        } catch (IOException ioe) {
            Logger.e(TAG, "Failed to load image " + currentUri, ioe);
        }
    }
    private String customHtmlParser(String content) {
        String returnString = content;
        int index = 0;
        String imgTag = "<img src=";
        String altTextTag = " altText=";
        String orientationTag = " orientation=";
        int orientation = 0 ;
        // Searches run on the unmodified content while replacements go to returnString, so the
        // indexes found stay valid across replacements.
        index = content.indexOf(imgTag, index);
        while (index > 0) {
            int indexOrientation = content.indexOf(orientationTag, index + 1);
            int indexAlt = content.indexOf(altTextTag, indexOrientation + 1);
            try {
                // A parse failure leaves orientation at the previous image's value, or 0 for the
                // first image.
                orientation = Integer.parseInt(content.subSequence(indexOrientation + orientationTag.length() + 1, indexAlt - 1).toString());   
            }catch(NumberFormatException e) {
                Logger.d(TAG,"customHtmlParser ",e);
            }
            Uri mUri = Uri.parse(android.net.Uri.decode(content
                    .subSequence(index + imgTag.length() + 1, indexOrientation - 1).toString()));
            if (mUri.getPathSegments().size() > 1) {
                String decodeFileName = mUri.getPathSegments().get(1);
                createScaledImages(mUri, decodeFileName, orientation);
                returnString = returnString.replace(
                        content.subSequence(index + imgTag.length() + 1,
                                indexOrientation - 1).toString(), "file://" + mDirFile
                                + "/" + decodeFileName);
            }
            // The next search starts at this tag's orientation attribute. A result of -1 ends the
            // loop.
            index = content.indexOf("<img src", indexOrientation);
        }
        return returnString;
    }
    /**
     * A session is opened for the id when none was supplied; a supplied session serves every id.
     */
    private String getHtmlContent(int id) {
        // A failed open is logged and leaves session null, so null is returned and doInBackground
        // skips the memo.
        Session session = mSession;
        if (session == null) {
            try {
                session = new Session(id);
            } catch (Session.SessionException e) {
                Logger.d(TAG, "getHtmlContent",e);
            }
        }
        return session != null ? session.getContent() : null;
    }
    /**
     * Opens a session the same way as getHtmlContent. A null or empty title means no bold heading
     * is added.
     */
    private String getMemoTitle(int id) {
        Session session = mSession;
        if (session == null) {
            try {
                session = new Session(id);
            } catch (Session.SessionException e) {
                Logger.d(TAG, "getHtmlContent",e);
            }
        }
        return session != null ? session.getTitle() : null;
    }
}
