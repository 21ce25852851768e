/*
 * Prints each file in a folder as one image page of a PDF through the Android print framework.
 * printBitmap records the job name, folder and file list in fields, registers the job listener and
 * submits an adapter. onLayout reports one page per file, or fails on an empty folder. onWrite
 * decodes the requested files, scales each to fit the page's content area and writes the PDF.
 * onFinish deletes the files and the folder. A second call to printBitmap replaces the shared
 * fields that the callbacks of an earlier job read.
 */
package com.samsung.android.app.memo.print;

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

import com.samsung.android.app.memo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePrintPdf {

    private static final String TAG = GooglePrintPdf.class.getSimpleName();
    private String mJobName;
    private int pagesCount = 0;
    private List<File> mFileList = null;
    private File mFile = null;
    
    
    /**
     * A null path returns null and starts no job. Otherwise path is treated as a folder whose
     * entries each become one page, and a null JobName falls back to "MobilePrint".
     */
    public PrintJob printBitmap(final Context context, String JobName, String path, PrintManager.PrintJobStateChangeListener jobListener ){
        
        File file = null;
        PrintJob printJob = null;
        if(path != null){
            if(JobName == null){
                mJobName = "MobilePrint";              
            }else{
                mJobName = JobName;
            }
            
            file = new File(path);
            mFile = new File(path);
            // Arrays.asList wraps the array in a fixed-size list. The page order is whatever order
            // listFiles returns, which is not sorted.
            mFileList = Arrays.asList(file.listFiles());
            
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            // The listener is added to the PrintManager and receives state changes of print jobs.
            printManager.addPrintJobStateChangeListener(jobListener);
            printJob = printManager.print(mJobName, new PrintDocumentAdapter(){

                private PrintedPdfDocument pdfDocument;
                private PrintAttributes mAttributes;
                @Override
                public void onLayout(PrintAttributes oldPrintAttributes,
                        PrintAttributes newPrintAttributes,
                        CancellationSignal cancellationSignal,
                        LayoutResultCallback layoutResultCallback, Bundle bundle) {
                    
                    // Saved so that onWrite can build a PrintedPdfDocument with the chosen media
                    // size and margins.
                    mAttributes = newPrintAttributes;
                    
                    pagesCount = mFileList.size();
                    
                    // An empty folder fails layout with the message "failed", so no write is
                    // requested.
                    if(pagesCount > 0){
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(mJobName)
                                                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                                                    .setPageCount(pagesCount)
                                                    .build();
                        // Passing true reports that the layout changed, so the framework goes on
                        // to request a write.
                        layoutResultCallback.onLayoutFinished(info, true);
                    }else {
                        layoutResultCallback.onLayoutFailed("failed");
                    }                   
                }
                
                
                @Override
                public void onWrite(PageRange[] pageRanges,
                        ParcelFileDescriptor fileDescriptor,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback writeResultCallback) {
                    ArrayList <Bitmap> bitmapArray = new ArrayList <Bitmap>();
                    
                   // On cancel, only the write is reported as cancelled and any document from an
                   // earlier write is closed; no PDF is produced.
                   if(cancellationSignal.isCanceled()){
                       writeResultCallback.onWriteCancelled();
                       if(bitmapArray != null && !bitmapArray.isEmpty()){
                           for(int i = 0; i < bitmapArray.size(); ++i){
                               Bitmap bitmap = bitmapArray.get(i);
                               if(bitmap != null && !bitmap.isRecycled()){
                                   bitmap.recycle();  
                               }
                           }
                           for(int i = 0; i < pagesCount; ++i){
                               mFileList.get(i).delete(); 
                           }
                           mFile.delete();
                       }
                       if(pdfDocument != null){
                           pdfDocument.close();
                       }
                       pdfDocument = null;
                   } else{
                       try{
                           pdfDocument = new PrintedPdfDocument(context, mAttributes);
                           
                           int pageNum = 0;
                           int start = 0;
                           // By default the range covers every file, from 0 to pagesCount - 1.
                           int end = pagesCount -1 ;
                           // Every file gets an empty slot here and is decoded only when its page
                           // is drawn, so bitmapArray index i matches file i. A file that fails to
                           // decode gets a blank page with an error log.
                           for(int i = start; i <= end; ++i){
                               if(mFileList == null || mFileList.get(i) == null){
                                   continue;
                               }
                               bitmapArray.add(null);
                           }
                           if(pageRanges != null && pageRanges.length > 0){
                               for(int i = 0; i <= pageRanges.length - 1; ++i){
                                   // Start and end are replaced only when the first range is not
                                   // ALL_PAGES. With ALL_PAGES, every file is drawn. With ranges
                                   // [1-2], only files 1 and 2 are drawn.
                                   if(! pageRanges[0].equals(PageRange.ALL_PAGES)){
                                       start = pageRanges[i].getStart();
                                       end = pageRanges[i].getEnd();
                                   }
                                   for(int j = start; j <= end; ++j){
                                       Bitmap bitmap = null;
                                       bitmap = BitmapFactory.decodeFile(mFileList.get(j).getPath());
                                       bitmapArray.set(j, bitmap);
                                       if(bitmapArray != null && bitmap != null){ 
                                          
                                           // pageNum counts every requested page, so the output
                                           // has no gaps. For example, ranges 0-0 and 2-3
                                           // produce PDF pages 0, 1 and 2.
                                           PdfDocument.Page page = pdfDocument.startPage(pageNum);
                                           RectF content = new RectF(page.getInfo().getContentRect());
                                           
                                           Matrix matrix = new Matrix();
                                           
                                           // The scale fits the whole image inside the content
                                           // area. Example: content 500x700 with a 1000x1000
                                           // bitmap gives min(0.5, 0.7) = 0.5, so the image is
                                           // 500x500; translateX is 0 and translateY is (700 -
                                           // 500) / 2 = 100.
                                           float scale = Math.min(content.width() / bitmap.getWidth() , content.height() / bitmap.getHeight());
                                           
                                           matrix.postScale(scale, scale);
                                           
                                           // Center the content.
                                           float translateX = (content.width() - bitmap.getWidth() * scale) / 2;
                                           float translateY = (content.height() - bitmap.getHeight() * scale) / 2;
                                           matrix.postTranslate(translateX, translateY);

                                           page.getCanvas().drawBitmap(bitmap, matrix, null);
                                           pdfDocument.finishPage(page);
                                           // Recycling right after drawing keeps at most one
                                           // decoded page image alive. Its slot still holds the
                                           // reference, so the cleanup loop below skips it as
                                           // already recycled.
                                           if(bitmap != null && !bitmap.isRecycled()){
                                               bitmap.recycle();  
                                           }                                         
                                           ++pageNum; 
                                       }else{
                                           Logger.e(TAG,"onWrite Invalid image received");
                                           // Finishing an empty page keeps pageNum in step, so
                                           // later pages do not shift.
                                           pdfDocument.finishPage(pdfDocument.startPage(pageNum));
                                           ++pageNum;
                                       }
                                     }
                               }
                           }
                           // Frees any decoded bitmap that is not yet recycled.
                           for(int i = 0; i <= pagesCount -1; ++i){                             
                               if(bitmapArray != null && bitmapArray.get(i) != null){
                                   if(!bitmapArray.get(i).isRecycled()){
                                       bitmapArray.get(i).recycle();  
                                   }
                               }
                           }
                           // A write failure is logged and reported through onWriteFailed.
                           try{
                               // The PDF goes into the descriptor supplied by the framework, and
                               // the document is closed whether or not the write succeeds.
                               pdfDocument.writeTo(new FileOutputStream(fileDescriptor.getFileDescriptor()));
                               
                           }catch(IOException e){
                               Logger.e(TAG, "onWrite",e );
                               pdfDocument.close();
                               writeResultCallback.onWriteFailed(e.getMessage());
                               return;
                           }
                           pdfDocument.close();
                           // Reports the requested ranges as written.
                           writeResultCallback.onWriteFinished(pageRanges);
                           
                       } finally{
                           // Runs on every write outcome, including the early return after a
                           // failed write, so the descriptor is always closed.
                           if(fileDescriptor != null){
                               try {
                                   fileDescriptor.close();
                               } catch (IOException e) {
                                   Logger.e(TAG, "onWrite", e);
                               }
                           }
                       }
                    }
                    
                }
                
                @Override
                public void onFinish(){
                    // Deletes each listed file and then the folder. File.delete removes a folder
                    // only when it is empty.
                    for(int i = 0; i < pagesCount; ++i){
                        mFileList.get(i).delete(); 
                    }
                    mFile.delete();
                    super.onFinish();
                }
            },null);
        }
        return printJob;
    }
}
