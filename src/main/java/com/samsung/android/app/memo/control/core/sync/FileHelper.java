/*
 * Stores and moves the attachment files that sync works with. Blobs live under the app-private
 * "attach" directory in a two-level folder tree keyed by the last two characters of their id, and
 * are filled from content or file URIs, base64 data URIs, HTTP downloads or other files. Directory
 * trees are copied and deleted recursively, and zip archives are unpacked only after every entry
 * is shown to resolve inside the destination. Int-returning methods report 0 for success or one of
 * the negative error codes. The two stream helpers at the end share the class lock, and
 * writeToFile keeps one lazily made buffer across calls.
 */
package com.samsung.android.app.memo.control.core.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.samsung.android.app.common.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/*
 * this class provide for handling sync OBJECT file operation
 * 
 */
public final class FileHelper {
    private static final String TAG = "FileHelper";

    public static final String DEFAULT_BLOB_EXTENSSION = ".blob";

    /**
     * 1 MiB read buffer used by copy and by the shared writeToFile buffer.
     */
    private static final int COPY_BUF_SIZE = 1048576;

    /**
     * Negative results of writeFileFromURI, copyFileItem and unzip; 0 means success. -3 comes only
     * from unzip when zip4j reports a wrong password, and -4 when an exception message contains
     * ENOSPC.
     */
    public static final int ERROR_CODE_EXCEPTION = -1;
    public static final int ERROR_CODE_NOT_SUPPORTED = -2;
    public static final int ERROR_CODE_WRONG_PWD = -3;
    public static final int ERROR_CODE_NO_FREE_SPACE = -4;
    public static final int ERROR_CODE_PROCESS_STOPPED = -5;

    /**
     * Static-only helper; the private constructor keeps it from being instantiated outside the
     * class.
     */
    private FileHelper() {
        Logger.d(TAG, "FileHelper");
    }

    /**
     * Context.getDir creates the directory when absent, so callers can build paths under it
     * without checking.
     */
    public static File getAttachFolder() {
        Context context = Utils.getAppContext();
        return context.getDir("attach", Context.MODE_PRIVATE);
    }

    /**
     * Maps an id to attach/<second-to-last char>/<last char>/<id>.blob; for example "abc123" gives
     * attach/2/3/abc123.blob. The id needs at least two characters or charAt throws. Nothing is
     * created on disk here.
     */
    public static File getPrivateFile(String id) {
        int idLen = id.length();
        String firstDire = String.valueOf(id.charAt(idLen - 2));
        String secondDire = String.valueOf(id.charAt(idLen - 1));
        String fileName = id + DEFAULT_BLOB_EXTENSSION;
        File rootDir = getAttachFolder();
        File firstLevelDir = new File(rootDir, firstDire);
        File secondLevelDir = new File(firstLevelDir, secondDire);
        File blobFile = new File(secondLevelDir, fileName);
        return blobFile;
    }

    public static String getPrivateFilePath(String id) {
        return getPrivateFile(id).getAbsolutePath();
    }

    /**
     * Returns true only when createNewFile made a new empty file at the blob path; any existing
     * file there is deleted first, so the result starts empty. An IOException is logged and yields
     * false.
     */
    public static boolean createPrivateFile(String id) {
        boolean ret = false;
        try {
            File f = getPrivateFile(id);
            f.mkdirs();
            if (f.exists()) {
                f.delete();
            }

            // createNewFile throws when the parent folders are missing, so they are made first.
            f.getParentFile().mkdirs();
            ret = f.createNewFile();
        } catch (IOException ioe) {
            Logger.e(TAG, "createPrivateFile() uuid: " + id, ioe);
        }
        return ret;
    }

    /**
     * Returns how many blob files were actually deleted; missing ids are not counted. After each,
     * it tries to remove the two id-derived folders, which File.delete only does when they are
     * empty, so folders still holding other blobs stay.
     */
    public static long deletePrivateFiles(List<String> idlist) {
        long ret = 0;
        for (String id : idlist) {
            File f = getPrivateFile(id);
            if (f.delete()) {
                ret++;
            }
            // and the parent directories if they are empty
            f = f.getParentFile();
            if (f != null) {
                f.delete();

                f = f.getParentFile();
                if (f != null) {
                    f.delete();
                }
            }
        }
        return ret;
    }

    /**
     * Copies the source named by sourceSrc into destSrc and returns the bytes written, or 0 after
     * any IOException, in which case the partial destination is deleted. Sources are content or
     * file URIs, base64 JPEG or PNG data URIs, or anything else opened as a URL over HTTP.
     */
    public static long copy(String sourceSrc, String destSrc) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        File destFile = new File(destSrc);
        long copied = 0;
        Uri srcURI = Uri.parse(sourceSrc);
        try {
            if (destFile.getParentFile() != null) {
                destFile.getParentFile().mkdirs();
            }
            // The destination is created and truncated before the source is opened, so a failing
            // source leaves an empty file that the catch block deletes.
            destFile.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(destFile));

            // Non-images are streamed byte for byte; images take the branch below, which may
            // re-encode local ones.
            if (!ImageUtil.isImageFile(srcURI)) {
                if (sourceSrc.startsWith("content://") || sourceSrc.startsWith("file://")
                        || sourceSrc.startsWith("file:/")) {
                    bis = new BufferedInputStream(Utils.getAppContext().getContentResolver().openInputStream(srcURI));
                } else if (sourceSrc.startsWith("data:image/jpeg;base64,")) {
                    // 23 is the length of the "data:image/jpeg;base64," prefix, so only the
                    // payload is decoded; the early return still runs the finally block that
                    // flushes and closes bos.
                    byte[] decodedString = Base64.decode(sourceSrc.substring(23), Base64.DEFAULT);
                    bos.write(decodedString);
                    copied = decodedString.length;
                    return copied;
                } else if (sourceSrc.startsWith("data:image/png;base64,")) {
                    // Same as the JPEG case with the 22-character PNG prefix.
                    byte[] decodedString = Base64.decode(sourceSrc.substring(22), Base64.DEFAULT);
                    bos.write(decodedString);
                    copied = decodedString.length;
                    return copied;
                } else {
                    HttpURLConnection conn = (HttpURLConnection) new URL(sourceSrc).openConnection();
                    // Three seconds allowed between reads and thirty to connect; a timeout
                    // surfaces as IOException and the method returns 0.
                    conn.setReadTimeout(3000);
                    conn.setConnectTimeout(30000);
                    bis = new BufferedInputStream(conn.getInputStream());
                }

                byte[] buf = new byte[COPY_BUF_SIZE];
                int numRead = 0;
                while ((numRead = bis.read(buf)) != -1) {
                    bos.write(buf, 0, numRead);
                    copied += numRead;
                }
            } else {
                /**
                 * Check if gif or image
                 **/
                if (sourceSrc.startsWith("content://") || sourceSrc.startsWith("file://")
                        || sourceSrc.startsWith("file:/")) {
                    bis = new BufferedInputStream(Utils.getAppContext().getContentResolver()
                            .openInputStream(srcURI));

                    // The metadata orientation, default 0, is passed on so the width is measured
                    // as the image will be displayed.
                    Bundle dateInfo = ImageUtil.lookupImageInfo(srcURI);
                    int orientation = dateInfo.getInt("ImageUtil_orientation", 0);
                    int width = ImageUtil.getActualImageWidth(Utils.getAppContext(), srcURI, orientation);
                    // images wider than 4096 px are stored downscaled as JPEG
                    if (width <= 4096) {
                        byte[] buf = new byte[COPY_BUF_SIZE];
                        int numRead = 0;
                        while ((numRead = bis.read(buf)) != -1) {
                            bos.write(buf, 0, numRead);
                            copied += numRead;
                        }
                    } else {
                        // The image is decoded scaled to a 4096 limit and written through its own
                        // stream as JPEG at quality 100, so a 6000 px wide PNG ends up as a JPEG;
                        // the count then comes from the resulting file length.
                        Bitmap bmp = ImageUtil.decodeImageScaledForDB(Utils.getAppContext(), srcURI, -1, orientation,
                                4096);

                        FileOutputStream bbos = new FileOutputStream(destFile);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bbos);
                        bbos.flush();
                        bbos.close();
                        bmp.recycle();
                        copied = destFile.length();
                    }
                } else {
                    // remote images are stored as downloaded
                    HttpURLConnection conn = (HttpURLConnection) new URL(sourceSrc).openConnection();
                    conn.setReadTimeout(3000);
                    conn.setConnectTimeout(30000);
                    bis = new BufferedInputStream(conn.getInputStream());

                    byte[] buf = new byte[COPY_BUF_SIZE];
                    int numRead = 0;
                    while ((numRead = bis.read(buf)) != -1) {
                        bos.write(buf, 0, numRead);
                        copied += numRead;
                    }
                }
            }
        } catch (IOException ioe) {
            Logger.e(TAG, "copy() from " + sourceSrc + " to " + destFile.getAbsolutePath(), ioe);
            // Callers see 0 both for an empty source and for a failed copy.
            copied = 0;
            destFile.delete();
        } finally {
            // The nested try lets close run even if flush throws; close failures are only logged
            // and do not change the returned count.
            if (bos != null) {
                try {
                    try {
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                } catch (IOException ioe) {
                    Logger.e(TAG, "copy()", ioe);
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ioe) {
                    Logger.e(TAG, "copy()", ioe);
                }
            }
        }
        return copied;
    }

    /**
     * Writes data read from the given uri to _destFilePath_ file
     * 
     * @param context
     * @param data
     * @param destFilePath
     * @return 0 on success, otherwise an error code
     */
    public static int writeFileFromURI(Context context, Uri data, String destFilePath) {
        // A URI that cannot be opened gives ERROR_CODE_EXCEPTION; otherwise writeFile takes over
        // the stream and closes it.
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(data);
            return writeFile(inputStream, destFilePath);
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "Error occurred during reading data from uri.", e);
            return ERROR_CODE_EXCEPTION;
        }
    }

    /**
     * Writes data stored in InputStream to _destFilePath_ file
     * 
     * @param inputStream
     * @param destFilePath
     * @return 0 on success, otherwise an error code
     */
    private static int writeFile(InputStream inputStream, String destFilePath) {
        int errorCode = 0;

        OutputStream out = null;
        try {
            // Parent folders are made first; if that fails only a log is written, and the
            // FileOutputStream then throws, which is reported as ERROR_CODE_EXCEPTION.
            createSnbDir(destFilePath);
            out = new FileOutputStream(destFilePath);
            // Copies in 1 KB chunks, overwriting any existing file at the path.
            byte buf[] = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            Logger.e(TAG, "An error occurred during writing to a file.", e);
            errorCode = ERROR_CODE_EXCEPTION;
            // check if no space left
            String errorString = e.getMessage();
            // The errno name in the message separates a full disk (-4) from other failures (-1).
            if (errorString.contains("ENOSPC")) {
                errorCode = ERROR_CODE_NO_FREE_SPACE;
            }
        } finally {
            // Both streams are closed here, including the caller's input, and a failure while
            // closing turns a success into -1.
            try {
                if (out != null) {
                    out.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                errorCode = ERROR_CODE_EXCEPTION;
                Logger.e(TAG, "An error occurred during closing a stream.", e);
            }
        }
        return errorCode;
    }

    /**
     * A path ending in "/" is treated as a directory and created in full; otherwise only its
     * parent is created. Existing paths are left alone, and failures are only logged.
     */
    private static void createSnbDir(String uri) {
        File file = new File(uri);
        if (!file.exists()) {
            if (uri.substring(uri.length() - 1, uri.length()).equals("/")) {
                file.mkdirs();
            } else {
                File dir = file.getParentFile();
                if (dir == null || !dir.exists() && !dir.mkdirs()) {
                    Logger.e(TAG, "Couldn't create dir: " + dir);
                }
            }
        }

    }

    /**
     * Depth-first: children are removed before their directory because File.delete fails on a
     * non-empty directory. Failures are silent, null is ignored, and a null listFiles result skips
     * the recursion.
     */
    public static void deleteFileItem(File fileItem) {
        if (fileItem == null)
            return;

        if (fileItem.isDirectory()) {
            File[] fileSubs = fileItem.listFiles();
            if (fileSubs != null) {
                for (File fileSub : fileSubs) {
                    deleteFileItem(fileSub);
                }
            }
        }

        fileItem.delete();
    }

    /**
     * Copy source file/folder to destination paths.
     * 
     * @param sourceLocation
     * @param targetLocation
     * @param isOverwriteDestFile
     * @return 0 on success, otherwise an error code
     */
    public static int copyFileItem(File sourceLocation, File targetLocation, boolean isOverwriteDestFile) {
        int errorCode = 0;

        // A missing source is not treated as an error and returns 0.
        if (!sourceLocation.exists()) {
            return errorCode;
        }

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                Logger.e(TAG, "Error occurred during creating folders in " + targetLocation.getAbsolutePath());
                errorCode = ERROR_CODE_EXCEPTION;
            } else {
                String[] children = sourceLocation.list();
                if (children != null) {
                    // Every child is attempted even after a failure; the returned code is that of
                    // the last failing child.
                    for (int i = 0; i < children.length; i++) {
                        int childError = copyFileItem(new File(sourceLocation, children[i]),
                                new File(targetLocation, children[i]), isOverwriteDestFile);
                        if (childError != 0) {
                            errorCode = childError;
                        }
                    }
                }
            }
        } else {
            // With overwrite off, an existing target file is kept and the call still counts as
            // success.
            if (!isOverwriteDestFile && targetLocation.exists()) {
                Logger.i(TAG, "File " + targetLocation + " already exists, skip replacing it.");
            } else {
                File directory = targetLocation.getParentFile();
                if (directory != null && !directory.exists() && !directory.mkdirs()) {
                    Logger.e(TAG, "Error occurred during creating folders in " + directory.getAbsolutePath());
                    errorCode = ERROR_CODE_EXCEPTION;
                } else {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(sourceLocation);
                        out = new FileOutputStream(targetLocation);

                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        // Streams are closed and nulled on the success path so the finally block
                        // does not close them twice; a close failure there is only logged.
                        in.close();
                        in = null;
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        Logger.e(TAG, "Error occurred during copying the file.", e);
                        errorCode = ERROR_CODE_EXCEPTION;
                        // check if no space left
                        String errorString = e.getMessage();
                        if (errorString.contains("ENOSPC")) {
                            errorCode = ERROR_CODE_NO_FREE_SPACE;
                        }
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            Logger.e(TAG, "Error occurred during closing the streams.", e);
                        }
                    }
                }
            }
        }

        return errorCode;
    }

    /**
     * Any ZipException, such as from an unreadable or non-zip file, is logged and reported as not
     * encrypted.
     */
    public static boolean isEncrypted(String filePath) {
        boolean result = false;
        try {
            ZipFile zipFile = new ZipFile(new File(filePath));
            result = zipFile.isEncrypted();
        } catch (ZipException e) {
            Logger.e(TAG, "Exception occurred during ZipFile access.", e);
        }

        return result;
    }

    /**
     * Unzips files from {@code filePath} to {@code destDirPath}
     *
     * @param filePath
     * @param destDirPath
     * @param password
     * @return 0 on success, otherwise an error code
     */
    public static int unzip(String filePath, String destDirPath, String password) {
        int errorCode = 0;
        try {
            ZipFile zipFile = new ZipFile(filePath);
            // An encrypted archive with no password fails with -1 before extraction. In both
            // branches every entry path is checked first, so nothing is written if any entry would
            // land outside destDirPath.
            if (zipFile.isEncrypted()) {
                if (password == null || password.isEmpty()) {
                    errorCode = ERROR_CODE_EXCEPTION;
                } else if (!entriesStayInside(zipFile, destDirPath)) {
                    errorCode = ERROR_CODE_EXCEPTION;
                } else {
                    zipFile.setPassword(password);
                    zipFile.extractAll(destDirPath);
                }
            } else if (!entriesStayInside(zipFile, destDirPath)) {
                errorCode = ERROR_CODE_EXCEPTION;
            } else {
                zipFile.extractAll(destDirPath);
            }
        } catch (ZipException e) {
            Logger.e(TAG, "Exception during unzip: file is locked, corrupted or there is not enough space to extract.",
                    e);
            errorCode = ERROR_CODE_EXCEPTION;
            String errorString = e.getMessage();
            // zip4j's message text picks the code: "Wrong Password" gives -3, ENOSPC gives -4,
            // anything else stays -1.
            if (errorString.contains("Wrong Password")) {
                errorCode = ERROR_CODE_WRONG_PWD;
            } else if (errorString.contains("ENOSPC")) {
                errorCode = ERROR_CODE_NO_FREE_SPACE;
            }
        }

        return errorCode;
    }

    /**
     * Resolves each entry name against the destination with getCanonicalPath, which folds ".." and
     * symlinks, and requires the result to equal the destination or lie below it. For example,
     * destination /data/x with entry ../y resolves to /data/y and fails. Appending the separator
     * keeps /data/xy from passing as inside /data/x. An archive with no headers counts as inside;
     * a resolution error counts as outside.
     */
    private static boolean entriesStayInside(ZipFile zipFile, String destDirPath) throws ZipException {
        try {
            String base = new File(destDirPath).getCanonicalPath();
            List<?> headers = zipFile.getFileHeaders();
            if (headers == null) {
                return true;
            }
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String path = new File(destDirPath, name).getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    Logger.e(TAG, "Zip entry outside of destination: " + name);
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "Exception occurred during resolving zip entries.", e);
            return false;
        }
    }

    /**
     * Allocated on first use and kept for the life of the class; only touched under the class lock
     * that writeToFile holds.
     */
    private static byte[] mFileBuffer = null;

    /**
     * The folder part is everything before the last "/"-separated segment, so "a/b/c.blob" gives
     * "a/b/"; it is created if missing, and an IOException is thrown if that fails. The target is
     * overwritten, and the input stream stays open for the caller to close.
     */
    public static synchronized void writeToFile(InputStream stream, String path) throws IOException {
        if (null == mFileBuffer)
            mFileBuffer = new byte[COPY_BUF_SIZE];

        int len = 0;
        try {
            String[] temp = (path.split("/"));
            String targetName = temp[temp.length - 1];
            String folderPath = path.substring(0, path.length() - targetName.length());

            File f = new File(folderPath);
            if (!f.exists()) {
                boolean r = f.mkdirs();
                if (!r) {
                    throw new IOException();
                }
            }

            FileOutputStream os = new FileOutputStream(path);

            try {
                while ((len = stream.read(mFileBuffer)) > 0) {
                    os.write(mFileBuffer, 0, len);
                }
            } finally {
                // The output is closed even when reading fails, and the exception still
                // propagates.
                os.close();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Reads the stream to its end into memory in 1 KB steps; an empty stream gives an empty array,
     * and the stream is left open. As a static synchronized method it holds the same class lock as
     * writeToFile, so the two never run at the same time.
     */
    public static synchronized byte[] getByteArr(InputStream stream) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int len = 0;

        byte[] buff = new byte[1024];

        while ((len = stream.read(buff, 0, 1024)) != -1) {
            os.write(buff, 0, len);
        }

        byte[] bytes = os.toByteArray();
        return bytes;
    }
}
