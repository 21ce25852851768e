/*
 * Prints every file in a folder as one photo page of a PDF through the Android print framework.
 * printBitmap lists the folder, fills the shared fields pagesCount, mFileList, mFile and mJobName,
 * and hands an anonymous adapter to PrintManager. onLayout reports one page per file, or fails
 * when there are none. onWrite decodes the requested files, fits and centers each on a page, and
 * streams the PDF to the framework's descriptor. onFinish deletes the listed files and the folder.
 */
package com.samsung.android.app.memo.control.core.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePrintPdf {
    private static final String TAG = "GooglePrintPdf";

    private int pagesCount = 0;
    private List<File> mFileList = null;
    private File mFile = null;
    private String mJobName;

    public PrintJob printBitmap(final Context context, final String jobName, final String imagePath) {
        PrintJob printJob = null;
        // With no imagePath nothing is printed and the method returns null.
        if (imagePath != null) {
            if (jobName == null) {
                mJobName = "MobilePrint";
            } else {
                mJobName = jobName;
            }
            mFile = new File(imagePath);
            // Page i of the document is file i of this list, in the order listFiles returns them.
            mFileList = Arrays.asList(mFile.listFiles());

            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

            PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {

                private PrintAttributes mAttributes;
                private PrintedPdfDocument pdfDocument;

                @Override
                public void onLayout(PrintAttributes oldPrintAttributes, PrintAttributes newPrintAttributes,
                        CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
                    mAttributes = newPrintAttributes;
                    // Recounted on each layout; an empty folder reports a failed layout instead of
                    // a zero-page document.
                    pagesCount = mFileList.size();
                    if (pagesCount > 0) {
                        PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder(mJobName).setContentType(
                                PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(pagesCount).build();

                        // true tells the framework the layout changed, so it requests the pages
                        // again.
                        layoutResultCallback.onLayoutFinished(printDocumentInfo, true);

                    } else {
                        layoutResultCallback.onLayoutFailed("failed");
                    }
                }

                @Override
                public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor fileDescriptor, CancellationSignal cancellationSignal,
                        WriteResultCallback writeResultCallback) {
                    ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();
                    if (!cancellationSignal.isCanceled()) {
                        try {
                            // Built from the attributes kept by the last onLayout, which fix the
                            // page size and margins behind the content rectangle used below.
                            pdfDocument = new PrintedPdfDocument(context, mAttributes);

                            int start = 0;
                            int end = pagesCount - 1;
                            int writePageNumber = 0;
                            // Every file gets an empty slot up front and is decoded only when its
                            // page is drawn, so bitmapArray index i stays matched to file i and
                            // to page index i.
                            for (int count = start; count <= end; count++) {
                                if (mFileList != null && mFileList.get(count) != null) {
                                    bitmapArray.add(null);
                                }
                            }

                            // With null or empty ranges no page is drawn.
                            if (pageRanges != null && pageRanges.length > 0) {

                                for (int k = 0; k <= pageRanges.length - 1; k++) {
                                    PageRange pageRange = pageRanges[k];

                                    // Only the first range is compared with ALL_PAGES. When it
                                    // matches, files 0 to pagesCount - 1 are all drawn; otherwise
                                    // each range sets its own bounds. For ranges [0-1] and [3-3]
                                    // over five files, files 0, 1 and 3 become PDF pages 0, 1 and
                                    // 2.
                                    if (!pageRanges[0].equals(PageRange.ALL_PAGES)) {
                                        start = pageRange.getStart();
                                        end = pageRange.getEnd();
                                    }

                                    for (int i = start; i <= end; i++) {
                                        // decodeFile returns null for a file it cannot decode,
                                        // which sends that page to the blank-page branch.
                                        Bitmap bitmap = BitmapFactory.decodeFile((mFileList.get(i)).getPath());
                                        bitmapArray.set(i, bitmap);
                                        if (bitmapArray != null && bitmap != null) {
                                            int width = bitmap.getWidth();
                                            int height = bitmap.getHeight();
                                            // writePageNumber counts every requested page. An
                                            // undecodable image gets a blank page, so later pages
                                            // keep their place.
                                            PdfDocument.Page page = pdfDocument.startPage(writePageNumber);

                                            RectF content = new RectF(page.getInfo().getContentRect());

                                            Matrix matrix = new Matrix();

                                            // fit the image into the page and center it
                                            float scale = Math.min(content.width() / width, content.height() / height);
                                            // Example: a 500 by 700 content area and a 1000 by
                                            // 1000 bitmap give scale min(0.5, 0.7) = 0.5, a 500 by
                                            // 500 image, translateX 0 and translateY (700 - 500) /
                                            // 2 = 100. The scale is applied before the
                                            // translation, so the offsets are in page units.
                                            matrix.postScale(scale, scale);
                                            float translateX = (content.width() - width * scale) / 2;
                                            float translateY = (content.height() - height * scale) / 2;
                                            matrix.postTranslate(translateX, translateY);

                                            page.getCanvas().drawBitmap(bitmap, matrix, null);

                                            pdfDocument.finishPage(page);
                                            // Recycled right after drawing; the entry left in
                                            // bitmapArray is skipped by the cleanup loop below
                                            // because it is already recycled.
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }

                                            writePageNumber++;
                                        } else {
                                            Logger.e(TAG, "onWrite Invalid image received");
                                            pdfDocument.finishPage(pdfDocument.startPage(writePageNumber));
                                            writePageNumber++;
                                        }
                                    }
                                }
                            }

                            // Frees any decoded bitmap that is not yet recycled.
                            for (int i = 0; i <= pagesCount - 1; i++) {
                                if (bitmapArray != null && bitmapArray.get(i) != null && !bitmapArray.get(i).isRecycled()) {
                                    bitmapArray.get(i).recycle();
                                }
                            }

                            try {
                                // Writes the finished PDF to the framework's descriptor. On
                                // IOException the document is closed and the failure reported, and
                                // the finally block still closes the descriptor.
                                FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                                pdfDocument.writeTo(fileOutputStream);
                            } catch (IOException ioe) {
                                Logger.e(TAG, "onWrite", ioe);
                                pdfDocument.close();
                                writeResultCallback.onWriteFailed(ioe.getMessage());
                                return;
                            }
                            pdfDocument.close();
                            // Reports the requested ranges as written, since only those files were
                            // drawn.
                            writeResultCallback.onWriteFinished(pageRanges);

                        } finally {
                            if (fileDescriptor != null) {
                                try {
                                    fileDescriptor.close();
                                } catch (IOException ioe) {
                                    Logger.e(TAG, "onWrite", ioe);
                                }
                            }
                        }

                    } else {
                        // The cancelled path tells the framework at once, then closes and drops
                        // any document still held in the pdfDocument field.
                        writeResultCallback.onWriteCancelled();
                        if (bitmapArray != null && !bitmapArray.isEmpty()) {
                            for (int i = 0; i < bitmapArray.size(); i++) {
                                Bitmap bitmap = bitmapArray.get(i);
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                            for (int count = 0; count < pagesCount; count++) {
                                (mFileList.get(count)).delete();
                            }
                            mFile.delete();
                        }
                        if (pdfDocument != null) {
                            pdfDocument.close();
                        }
                        pdfDocument = null;
                    }
                }

                @Override
                public void onFinish() {
                    // Deletes each file counted at the last layout, then the folder, which
                    // File.delete removes only when it is empty.
                    for (int count = 0; count < pagesCount; count++) {
                        (mFileList.get(count)).delete();
                    }
                    mFile.delete();
                    super.onFinish();
                }
            };
            // Null attributes let the framework choose its defaults; the returned job lets the
            // caller follow its state.
            printJob = printManager.print(mJobName, printAdapter, null);

        }
        return printJob;
    }
}
