/*
 * Zips and unzips memo archives with zip4j, described by a MemoZipItem that gives an archive path
 * and a root directory. zip runs on the caller's thread and, on success, deletes the root
 * directory. unZip runs in an AsyncTask and reports on the main thread with the item in
 * Message.obj. Both report RESULT_SUCCESS or RESULT_FAIL in Message.what to an optional Handler.
 */
package com.samsung.android.app.memo.share.beam;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class MemoZipHelper {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAIL = -1;

	public static void unZip(MemoZipItem a_oMemoZipItem, Handler a_oHandler) {

		unZipTask oUnZipThread = new unZipTask(a_oHandler);
		oUnZipThread.execute(a_oMemoZipItem);

	}

	/**
	 * A null item or a ZipException gives RESULT_FAIL. The source directory is deleted only after
	 * a successful zip and only when a handler is given.
	 */
	public static void zip(MemoZipItem a_oMemoZipItem, Handler a_oHandler) {

		boolean result = false;
		
		if(a_oMemoZipItem != null){
			if(zip(a_oMemoZipItem)){
				result = true;
			}
		}
		
		if (a_oHandler != null) {

			Message oMessage = Message.obtain();

			if (result) {
				oMessage.what = RESULT_SUCCESS;
				XMLUtills.deleteDir(a_oMemoZipItem.m_strZipRootpath);
			} else {
				oMessage.what = RESULT_FAIL;
			}
			a_oHandler.sendMessage(oMessage);
		}

	}

	/**
	 * Any old archive is deleted first so entries are not added to stale content. Only direct
	 * children of the root are added, each folder as a whole. A missing or empty root still
	 * returns true. Only ZipException is caught.
	 */
	private static Boolean zip(MemoZipItem a_oItem) {
		boolean bResult = true;

		try {
			
			File file = new File(a_oItem.mstrZipFilename);
				
			if(file.exists()){
				file.delete();
			}
			
			ZipFile zipFile = new ZipFile(a_oItem.mstrZipFilename);
			ZipParameters param = new ZipParameters();
			param.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			param.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

			File oSource = new File(a_oItem.m_strZipRootpath);

			if (oSource.exists()) {
				if (oSource.listFiles() != null && oSource.listFiles().length > 0) {
					for (File oFile : oSource.listFiles()) {
						if (oFile.exists()) {
							if (oFile.isDirectory()) {
								if(oFile.listFiles() != null)
									zipFile.addFolder(oFile.getAbsoluteFile(), param);
							} else
								zipFile.addFile(oFile, param);
						}
					}
				}
			}

		

		} catch (ZipException e) {
			bResult = false;
		}

		return bResult;
	}

	private static class unZipTask extends
			AsyncTask<MemoZipItem, Integer, Boolean> {

		private Handler mHandler = null;
		private MemoZipItem m_oMemoZipItem = null;

		public unZipTask(Handler a_oHandler) {
			mHandler = a_oHandler;
		}

		@Override
		protected Boolean doInBackground(MemoZipItem... a_oItems) {
			// Only the first item is processed. If it is null, the task fails and m_oMemoZipItem
			// stays null, so Message.obj is null.
			MemoZipItem oItem = a_oItems[0];
			Boolean bResult = false;
			
			if(oItem == null)
				return bResult;

			m_oMemoZipItem = oItem;

			if (unZip(oItem))
				bResult = true;
			else
				bResult = false;

			return bResult;
		}

		@Override
		protected void onPostExecute(Boolean a_result) {
			super.onPostExecute(a_result);
			if (mHandler != null) {

				Message oMessage = Message.obtain();
				oMessage.obj = m_oMemoZipItem;
				if (a_result)
					oMessage.what = RESULT_SUCCESS;
				else
					oMessage.what = RESULT_FAIL;
				mHandler.sendMessage(oMessage);
			}
		}

		/**
		 * Checks every entry name before extracting anything, so a single entry that resolves
		 * outside the root rejects the whole archive and no file is written.
		 */
		private Boolean unZip(MemoZipItem a_oItem) {
			boolean bResult = true;

			try {
				ZipFile zipFile = new ZipFile(a_oItem.mstrZipFilename);
				List<?> headers = zipFile.getFileHeaders();
				if (headers != null) {
					for (Object header : headers) {
						if (!isInsideRoot(a_oItem.m_strZipRootpath,
								((FileHeader) header).getFileName())) {
							return false;
						}
					}
				}
				zipFile.extractAll(a_oItem.m_strZipRootpath);

			} catch (ZipException e) {
				bResult = false;
			}

			return bResult;
		}

		/**
		 * Compares canonical paths. For root /data/m, entry "../x" resolves to /data/x and fails.
		 * The trailing separator on the prefix makes /data/m2/x fail against /data/m, while
		 * /data/m/a/b passes.
		 */
		private static boolean isInsideRoot(String rootPath, String entryName) {
			if (entryName == null) {
				return false;
			}
			try {
				String root = new File(rootPath).getCanonicalPath();
				String target = new File(root, entryName).getCanonicalPath();
				String prefix = root.endsWith(File.separator) ? root : root + File.separator;
				return target.equals(root) || target.startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}
	}
}
