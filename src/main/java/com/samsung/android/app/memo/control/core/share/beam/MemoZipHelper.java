/*
 * Packs the files and folders directly under a root directory into a zip archive with zip4j, and
 * extracts an archive into that directory; MemoZipItem carries both paths. The public zip reports
 * to an optional Handler with RESULT_SUCCESS or RESULT_FAIL and deletes the source directory on
 * success.
 */
package com.samsung.android.app.memo.control.core.share.beam;

import android.os.Handler;
import android.os.Message;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class MemoZipHelper {

    public static final int RESULT_SUCCESS    =  0;
    public static final int RESULT_FAIL       = -1;
    
    public MemoZipHelper() {
    }

    /**
     * Returns false for a null item or when zip4j throws ZipException while extracting.
     */
    public static boolean unZip(MemoZipItem a_oMemoZipItem) {
        if (a_oMemoZipItem == null) {
            return false;
        }
        return unZipTask(a_oMemoZipItem);
    }
    
    private static boolean unZipTask(MemoZipItem a_oItem){
        boolean bResult = true;
        
        try  {
            ZipFile zipFile = new ZipFile(a_oItem.mstrZipFilename);
            zipFile.extractAll(a_oItem.m_strZipRootpath);
        }
        catch (ZipException e) {
             bResult = false;
        }
        
        return bResult;
    }
    
    /**
     * A null item counts as failure. With a null handler no message is sent and the source
     * directory is kept even on success.
     */
    public static void zip(MemoZipItem a_oMemoZipItem, final Handler a_oHandler){
        boolean bResult = false;
        
        if (a_oMemoZipItem != null) {
            if(zip(a_oMemoZipItem)){
                bResult = true;
            }
        }
        
        if(a_oHandler != null) {
            Message oMessage = Message.obtain();
            if(bResult){
                oMessage.what = MemoZipHelper.RESULT_SUCCESS;
                // The source tree is removed only after the archive was written without error.
                XMLUtills.deleteDir(a_oMemoZipItem.m_strZipRootpath);
            }
            else{
                oMessage.what = MemoZipHelper.RESULT_FAIL;
            }
            a_oHandler.sendMessage(oMessage);
        }
    }

    private static Boolean zip(MemoZipItem a_oItem){
        boolean bResult = true;
        
        try  {
            File oZipFile = new File(a_oItem.mstrZipFilename);
            // Any existing archive is deleted first so the new one holds only the current files.
            if(oZipFile.exists()){
                oZipFile.delete();
            }
        	
            ZipFile zipFile = new ZipFile(a_oItem.mstrZipFilename);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); 
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            File oSource = new File(a_oItem.m_strZipRootpath);

            // Only top-level children are added: files directly and folders recursively through
            // addFolder. A missing or empty root adds nothing and still returns true.
            if(oSource.exists() == true && oSource.listFiles() != null && oSource.listFiles().length > 0) {
                for (File child : oSource.listFiles())  {
                    if(child.exists()){
                        if (child.isDirectory()) {
                            if (child.listFiles() != null){
                                zipFile.addFolder(child.getAbsoluteFile(), parameters);                             
                            }
                        }
                        else{
                            zipFile.addFile(child, parameters);
                        }
                    }
                }
            }

        }
        catch (ZipException e){
             bResult = false;
        }
        
        return bResult; 
    }
}
