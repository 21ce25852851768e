/*
 * Prints a set of memos, given as ids, in the background. onPreExecute prepares an output folder
 * on external storage and, unless isFromSConnectPrint is set, a progress dialog. doInBackground
 * either joins every memo into one HTML string when isGooglePrint is set, or writes images through
 * Memo2ImageWritter. onPostExecute hands the result to GooglePrintHtml, or to a print activity
 * through an Intent. isCreateFolderSuccess, set in onPreExecute, gates every later step;
 * setPrinterInfo and setFromSConnectPrint must be called before execute to have an effect.
 */
package com.samsung.android.app.memo.control.core.print;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AsyncPrintTask extends AsyncTask<Integer, Integer, Integer> {

	private static final String TAG = "Memo2ImageWritter";

	/**
	 * Both values are used as Intent actions through new Intent(String), not as package names.
	 */
	private final String PACKAGE_NAME_PRINT = "com.sec.android.app.mobileprint.PRINT";

	private final String PACKAGE_NAME_SCONNECT_PRINT = "com.sec.android.app.mobileprint.SCONNECT_PRINT";

	/**
	 * Image-path output goes into a new numbered subfolder of this folder; the HTML path always
	 * reuses GOOGLE_PRINT_FOLDER_NAME.
	 */
	private final String PRINT_FOLDER_NAME = "/temp";

	public static final String GOOGLE_PRINT_FOLDER_NAME = "/.tempMemoPrint";

	private final Context mPrintContext;

	private ProgressDialog mProgressDialog;

	private Memo2ImageWritter imageWriter = null;

	private File mDirFile = null;

	private String mTitle = null;
	private int mMemoSize = 0;

	private Bundle printerInfo;

	/**
	 * Written in onPreExecute on the UI thread and read by doInBackground, onProgressUpdate and
	 * onPostExecute.
	 */
	boolean isCreateFolderSuccess = false;

	private boolean isFromSConnectPrint = false;

	private boolean isGooglePrint = true;


	/**
	 * When non-null, this one Session supplies content and title for every id.
	 */
	private Session mSession = null;

	/**
	 * Grows across all ids in doInBackground and is read once by startGooglePrint.
	 */
	private String mHtmlContent = "";

	public AsyncPrintTask(Context con, int memoSize, Session session) {
		mPrintContext = con;
		mMemoSize = memoSize;
		mSession = session;

		// The HTML path is used only when Utils.HAVE_MOBILE_PRINT_APP is false.
		isGooglePrint = (Utils.HAVE_MOBILE_PRINT_APP) ? false : true;

	}

	public void setPrinterInfo(Bundle info) {
		printerInfo = info;
	}

	public boolean isFromSConnectPrint() {
		return isFromSConnectPrint;
	}

	public void setFromSConnectPrint(boolean isFromSConnectPrint) {
		this.isFromSConnectPrint = isFromSConnectPrint;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		// With a null context mTitle stays null, and the folder name becomes "null_0".
		if (mPrintContext != null) {
			mTitle = mPrintContext.getResources().getString(
					R.string.app_name);
		}

		int index = 0;

		if (!isGooglePrint) {
			String tempPath = Environment.getExternalStorageDirectory()
					.getPath() + PRINT_FOLDER_NAME + "/";
			// Tries suffixes from 0 upward and creates the first free one: if "<title>_0" and
			// "<title>_1" exist, "<title>_2" is made. The loop ends only on a path that does not
			// exist.
			while (true) {
				mDirFile = new File(tempPath + mTitle + "_" + index);
				if (!mDirFile.exists()) {
					isCreateFolderSuccess = mDirFile.mkdirs();

					// On failure no dialog is shown and doInBackground returns 0 at once.
					if (!isCreateFolderSuccess) {
						Utils.showToast(mPrintContext,
								R.string.general_error);
						return;
					}

					imageWriter = new Memo2ImageWritter(mPrintContext,
							mDirFile, true);

					break;
				}

				index++;
			}
		} else {

			mDirFile = new File(Environment.getExternalStorageDirectory()
					.getPath() + GOOGLE_PRINT_FOLDER_NAME);

			// An existing folder is reused, but its files are deleted first so images from an
			// earlier run are not printed again.
			if (mDirFile.exists() && mDirFile.isDirectory()) {

				isCreateFolderSuccess = true;

				String[] children = mDirFile.list();
				for (int i = 0; i < children.length; i++) {
					new File(mDirFile, children[i]).delete();
				}
			} else {
				isCreateFolderSuccess = mDirFile.mkdirs();
			}

			if (!isCreateFolderSuccess) {
				Utils.showToast(mPrintContext, R.string.general_error);
				return;
			}

			// A failure to create the .nomedia marker is only logged; printing continues.
			try {
				// Avoid to show this Folder in Gallery.
				File nomedia = new File(mDirFile, ".nomedia");
				nomedia.createNewFile();
			} catch (IOException e) {
				Logger.e(TAG, "onPreExecute", e);
			}
		}

		// The bar's maximum is mMemoSize, matching the count that doInBackground publishes for
		// each id.
		if (!isFromSConnectPrint()) {
			// progress dialog setting start
			if (mPrintContext != null) {
				mProgressDialog = new ProgressDialog(mPrintContext);
				if (!isGooglePrint) {
					mProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				}
				mProgressDialog.setMessage(mPrintContext.getResources()
						.getString(R.string.processing));
				mProgressDialog.setMax(mMemoSize);

				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
			// progress dialog setting end
		}
	}

	@Override
	protected Integer doInBackground(Integer... ids) {

		int printCount = 0;
		if (!isCreateFolderSuccess) {
			return printCount;
		}

		for (int id : ids) {
			try {

				if (isGooglePrint) {
					// getHtmlContent returns "" rather than null when no Session opens, so such a
					// memo still passes through customHtmlParser.
					if (getHtmlContent(id) != null) {

						String memoHtml = customHtmlParser(getHtmlContent(id));

						// Set Memo Title
						String memoTitle = getMemoTitle(id);
						// For memos A and B the result is
						// "<b>A</b><br><br>bodyA<br><br><b>B</b><br><br>bodyB".
						if (!TextUtils.isEmpty(memoTitle)) {
							memoHtml = "<b>" + memoTitle + "</b>"
									+ "<br><br>" + memoHtml;
						}

						if (!mHtmlContent.isEmpty()) {
							mHtmlContent += "<br><br>";
						}
						mHtmlContent += memoHtml;

					}
				} else {
					imageWriter.convert2image(id, null, mSession);

				}

			} catch (Session.SessionException e) {
				Logger.e(TAG, " printing error for " + id, e);
			}

			// Runs after a SessionException too, so progress reaches ids.length even when some
			// memos fail.
			publishProgress(++printCount);
		}
		return printCount;
	}

	@Override
	protected void onPostExecute(Integer result) {

		super.onPostExecute(result);

		if (!isCreateFolderSuccess) {
			return;
		}

		if (isGooglePrint) {
			startGooglePrint();
		} else {
			// Writer resources are released before the folder's files are handed on.
			imageWriter.releaseAll();
			// Sends every file of the folder as a stream list along with printerInfo; the flag is
			// then cleared, so the dismissal step below also runs.
			if (isFromSConnectPrint() && Utils.isSConnectPrintAppAvailable(mPrintContext)) {

				// try SConnect Print first
				setFromSConnectPrint(false);

				File[] fileList = mDirFile.listFiles();
				ArrayList<Uri> fileListUri = new ArrayList<Uri>();
				for (File file : fileList) {
					fileListUri.add(Uri.fromFile(file));
				}
				Intent intent = new Intent(PACKAGE_NAME_SCONNECT_PRINT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("PRINTER", printerInfo);
				intent.putExtra(Intent.EXTRA_TITLE, mTitle);
				intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
				intent.putExtra(Intent.EXTRA_DATA_REMOVED, true);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						fileListUri);
				try {
					Utils.startActivity(mPrintContext, intent, TAG);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Logger.d(TAG, "activity not found");
				}
			} else if (Utils.isMobilePrintAppAvailable(mPrintContext)) {

				Intent intentPrintEvent = new Intent(PACKAGE_NAME_PRINT);
				intentPrintEvent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
				intentPrintEvent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(mDirFile));
				intentPrintEvent.putExtra(Intent.EXTRA_DATA_REMOVED, true);
				try {
					Utils.startActivity(mPrintContext, intentPrintEvent, TAG);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Logger.d(TAG, "activity not found");
				}
			}

		}

		// dismiss can throw IllegalArgumentException when the dialog's window is already gone; it
		// is logged.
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
		
		// Reached after every run in which the folder was prepared.
		Utils.insertLog("M002", "", 0L);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		super.onProgressUpdate(values);
		// Progress is ignored when no dialog was built: folder failure or isFromSConnectPrint.
		if (!isCreateFolderSuccess || isFromSConnectPrint()) {
			return;
		}

		if (mProgressDialog != null) {
			mProgressDialog.setProgress(values[0]);
		}

	}

	@Override
	protected void onCancelled() {

		super.onCancelled();

	}

	private void startGooglePrint() {

		// Start GooglePrint

		GooglePrintHtml gPrint = new GooglePrintHtml();
		gPrint.print(mPrintContext, mHtmlContent);
	}

	/**
	 * Decodes the image at localuri, scaled against the screen width, and writes it as a
	 * quality-100 JPEG to mDirFile/fileName; an IOException is logged so a single image failure
	 * does not stop printing.
	 */
	private void createScaledImages(Uri localuri, String fileName,
			int orientation) {
		Bitmap bm = null;

		Logger.d(TAG, "getDrawableFromLocalUri() uri: " + localuri);
		try {
			int imgWidth = ImageUtil.getActualImageWidth(mPrintContext,
					localuri, orientation);
			bm = ImageUtil
					.decodeImageScaledIf(mPrintContext, localuri, imgWidth,
							orientation, Utils.getScreenWidthAbs());
			FileOutputStream fosImage = new FileOutputStream(new File(mDirFile
					+ "/" + fileName));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fosImage);
			bm.recycle();
			fosImage.close();
		} catch (IOException ioe) {
			Logger.e(TAG, "Failed to load image " + localuri, ioe);
		}
	}

	private String customHtmlParser(String orgHtml) {

		String returnHtml = orgHtml;

		String compImgTag = "<img src=";
		String compOrientationTag = " orientation=";
		String compAltTextTag = " altText=";

		int imgStart = 0;
		int imgEnd = 0;
		int imgAltTagStart = 0;
		int orientationTagStart = 0;
		int orientation = 0;
		Uri mUri = null;
		String findPart = null;

		if (orgHtml != null) {
			imgStart = orgHtml.indexOf(compImgTag, imgStart);
		}

		while (imgStart > 0) {
			orientationTagStart = orgHtml.indexOf(compOrientationTag,
					imgStart + 1);
			imgAltTagStart = orgHtml
					.indexOf(compAltTextTag, orientationTagStart + 1);

			findPart = (String) orgHtml.subSequence(compOrientationTag.length()
					+ orientationTagStart + 1, imgAltTagStart - 1);

			// extract orientation value
			try {
				// A value that does not parse leaves orientation as it was for the previous tag,
				// or 0 for the first tag.
				orientation = Integer.parseInt(findPart);
			} catch (NumberFormatException e) {
				Logger.d(TAG, "customHtmlParser ", e);
			}

			String decodeUriString = Uri.decode((String) orgHtml.subSequence(Integer.valueOf(imgStart) + compImgTag.length()
					+ 1, Integer.valueOf(orientationTagStart) - 1));

			mUri = Uri.parse(decodeUriString);
			// A URI with fewer than two path segments ends the scan, returning the HTML as
			// rewritten so far with later tags untouched.
			if (mUri != null && mUri.getPathSegments().size() < 2) {
				return returnHtml;
			} else if (mUri != null) {
				String fileName = mUri.getPathSegments().get(1);

				// Create Scaled Images
				createScaledImages(mUri, fileName, orientation);
				// Change HtmlTag to Image data.
				returnHtml = returnHtml.replace(
						orgHtml.subSequence(imgStart + compImgTag.length() + 1,
								orientationTagStart - 1), "file://" + mDirFile
								+ "/" + fileName);
				// Searching again from the orientation tag keeps the same <img> from being matched
				// twice.
				imgStart = orientationTagStart;
				imgStart = orgHtml.indexOf("<img src", imgStart);
			}
		}

		return returnHtml;
	}

	// ### Create Export Content
	private String getHtmlContent(int id) {
		// A Session is opened from id when none was given to the task; a given Session is used
		// whatever id is passed. The result has tabs removed, and it is "" if the Session cannot be opened.
		String exportContent = "";
		if (mSession == null) {
			try {
				Session session = new Session(id);

				// Remove Tab for saving Google Print Data.
				exportContent = (session.getContent().replace("\t", ""));
			} catch (Session.SessionException e) {
				Logger.d(TAG, "getHtmlContent", e);
			}

		} else {
			exportContent = (mSession.getContent().replace("\t", ""));
		}
		return exportContent;
	}

	/**
	 * Returns "" when no Session opens, so the bold title is left out for that memo.
	 */
	private String getMemoTitle(int id) {
		String exportTitle = "";
		if (mSession == null) {
			try {
				Session session = new Session(id);

				exportTitle = session.getTitle();
			} catch (Session.SessionException e) {
				Logger.d(TAG, "getHtmlContent", e);
			}

		} else {
			exportTitle = mSession.getTitle();
		}

		return exportTitle;
	}
}
