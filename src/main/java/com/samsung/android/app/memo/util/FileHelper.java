/*
 * Static helpers that store and move the app's files: note attachments as ".blob" files in a
 * private "attach" folder, copies from content, file, HTTP or base64 data URIs, recursive copy and
 * delete, and zip extraction. Attachments are found by uuid through getPrivateFile, which the
 * create, path and delete helpers all build on. copy, copyFileItem and unzip report failure
 * through a return value (a byte count of 0 or one of the negative error codes) rather than by
 * throwing. writeToFile and getByteArr are synchronized on the class, and writeToFile reuses one
 * shared static buffer.
 */
package com.samsung.android.app.memo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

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

/**
 * Cannot be instantiated; every member is static.
 */
public final class FileHelper {

    /**
     * Error codes
     */
    public static final int ERROR_CODE_EXCEPTION = -1;
    public static final int ERROR_CODE_NOT_SUPPORTED = -2;
    public static final int ERROR_CODE_WRONG_PWD = -3;
    /**
     * Chosen by copyFileItem and unzip when the exception message contains "ENOSPC", the errno
     * text for a full device.
     */
    public static final int ERROR_CODE_NO_FREE_SPACE = -4;
    public static final int ERROR_CODE_PROCESS_STOPPED = -5;

    private static final String TAG = FileHelper.class.getSimpleName();
    /**
     * 1024*1024 = 1,048,576 bytes, used for the copy buffers in copy and for mFileBuffer.
     */
    private static final int COPY_BUF_SIZE = 1024*1024;

    public static final String DEFAULT_BLOB_EXTENSSION = ".blob";

    /**
     * One shared 1 MB buffer, used only by writeToFile; it relies on that method being
     * synchronized so two writers never interleave in it.
     */
    private static byte[] mFileBuffer = new byte[COPY_BUF_SIZE];

    private FileHelper() {
        Logger.d(TAG, TAG);
    }

    public static File getAttachFolder() {
        // Mode 0 is Context.MODE_PRIVATE; getDir creates the folder if it does not exist yet.
        return Utils.getAppContext().getDir("attach", 0);
    }

    /**
     * Spreads blobs over two directory levels named after the uuid's last two characters, e.g.
     * "abc123" gives attach/2/3/abc123.blob. The uuid needs at least two characters, otherwise
     * charAt throws.
     */
    public static File getPrivateFile(String uuid) {
        int len = uuid.length();
        String dir1 = String.valueOf(uuid.charAt(len - 2));
        String dir2 = String.valueOf(uuid.charAt(len - 1));
        String filename = uuid + DEFAULT_BLOB_EXTENSSION;

        File f = getAttachFolder();
        File f1 = new File(f, dir1);
        File f2 = new File(f1, dir2);
        File f3 = new File(f2, filename);

        return f3;
    }

    public static String getPrivateFilePath(String uuid) {
        return getPrivateFile(uuid).getAbsolutePath();
    }

    public static boolean createPrivateFile(String uuid) {
        boolean ret = false;
        try {
            File f = getPrivateFile(uuid);
            // mkdirs creates the whole path, including a directory named like the file itself when
            // nothing was there; the exists/delete step then removes that empty directory or an
            // older blob, so createNewFile can make a fresh empty file and return true.
            f.mkdirs();
            if (f.exists()) {
                f.delete();
            }

            f.getParentFile().mkdirs();
            ret = f.createNewFile();
        } catch (IOException ioe) {
            Logger.e(TAG, "createPrivateFile() uuid: " + uuid, ioe);
        }
        return ret;
    }

    /**
     * Returns how many blob files were deleted; parent directories are not counted.
     */
    public static long deletePrivateFiles(List<String> uuids) {
        long ret = 0;
        for (String uuid : uuids) {
            File f = getPrivateFile(uuid);
            if (f.delete())
                ret += 1;

            f = f.getParentFile();
            // The two directory deletes only succeed when the directory is already empty, so
            // shared bucket folders holding other blobs survive.
            f.delete();

            f.getParentFile().delete();
        }
        return ret;
    }

    /**
     * Returns the number of bytes written, or 0 when an IOException is logged; the destination file
     * is then deleted. For base64 data URIs it is the decoded length.
     */
    public static long copy(String sourceUri, String destPath) {
        long copied = 0;
        File destFile = new File(destPath);
        InputStream inStream = null;
        OutputStream outStream = null;
        byte[] buf = null;
        Uri srcURI = Uri.parse(sourceUri);

        try {

            // The parent folders must exist before FileOutputStream can open the destination.
            destFile.getParentFile().mkdirs();
            destFile.createNewFile();

            outStream = new BufferedOutputStream(new FileOutputStream(destFile));

            if (ImageUtil.isImageFile(srcURI)) {
                if (sourceUri.startsWith("content://") || sourceUri.startsWith("file://")
                        || sourceUri.startsWith("file:/")) {
                    inStream = new BufferedInputStream(Utils.getAppContext()
                            .getContentResolver().openInputStream(srcURI));
                    Bundle bundle = ImageUtil.lookupImageInfo(srcURI);

                    int orientation = bundle.getInt(ImageUtil.KEY_ORIENTATION, 0);
                    int srcWidth = ImageUtil.getActualImageWidth(Utils.getAppContext()
                            , srcURI, orientation);
                    // Width is measured with the EXIF orientation applied, so a rotated portrait
                    // image is judged by its displayed width.
                    if (srcWidth > 4096) {
                        // Too wide images are stored scaled down as JPEG
                        Bitmap bmp = ImageUtil.decodeImageScaledForDB(Utils.getAppContext(),
                                srcURI, -1, orientation, 4096);
                        // Writes through a second stream on the same file, so copied comes from
                        // the file length afterwards rather than from a read count.
                        FileOutputStream bbos = new FileOutputStream(destFile);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bbos);
                        bbos.flush();
                        bbos.close();
                        copied = destFile.length();
                        bmp.recycle();
                    } else {
                        buf = new byte[COPY_BUF_SIZE];
                        while (true) {
                            int read = inStream.read(buf);
                            if (read ==-1)
                                break;
                            outStream.write(buf, 0, read);
                            copied += read;
                        }
                    }
                } else {
                    // An image URI that is neither content nor file is fetched over HTTP, with a 3
                    // s read timeout and a 30 s connect timeout.
                    HttpURLConnection connection = (HttpURLConnection) (new URL(sourceUri)).openConnection();
                    connection.setReadTimeout(3000);
                    connection.setConnectTimeout(30000);
                    inStream = new BufferedInputStream(connection.getInputStream());
                    buf = new byte[COPY_BUF_SIZE];
                    while (true) {
                        int read = inStream.read(buf);
                        if (read ==-1)
                            break;
                        outStream.write(buf, 0, read);
                        copied += read;
                    }
                }

            } else if (sourceUri.startsWith("content://") || sourceUri.startsWith("file://")
                    || sourceUri.startsWith("file:/")) {
                inStream = new BufferedInputStream(Utils.getAppContext()
                        .getContentResolver().openInputStream(srcURI));
                buf = new byte[COPY_BUF_SIZE];
                while (true) {
                    int read = inStream.read(buf);
                    if (read ==-1)
                        break;
                    outStream.write(buf, 0, read);
                    copied += read;
                }
            } else if (sourceUri.startsWith("data:image/jpeg;base64,")) {
                // The payload after the prefix is decoded whole in memory and written in one call.
                buf = Base64.decode(sourceUri.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
                outStream.write(buf);
                copied = buf.length;
            } else if (sourceUri.startsWith("data:image/png;base64,")) {
                buf = Base64.decode(sourceUri.substring("data:image/png;base64,".length()), Base64.DEFAULT);
                outStream.write(buf);
                copied = buf.length;
            } else {
                // Any other scheme falls through to a URL fetch; a malformed URL throws
                // MalformedURLException, an IOException, so the method returns 0 and deletes the
                // destination.
                HttpURLConnection connection = (HttpURLConnection) (new URL(sourceUri)).openConnection();
                connection.setReadTimeout(3000);
                connection.setConnectTimeout(30000);
                inStream = new BufferedInputStream(connection.getInputStream());
                buf = new byte[COPY_BUF_SIZE];
                while (true) {
                    int read = inStream.read(buf);
                    if (read ==-1)
                        break;
                    outStream.write(buf, 0, read);
                    copied += read;
                }
            }
        } catch (IOException ioe) {
            Logger.e(TAG, new StringBuilder("copy() from ").append(sourceUri)
                    .append(" to ").append(destFile.getAbsolutePath()).toString(), ioe);
            copied = 0;
            destFile.delete();
        } finally {
            if (outStream != null) {
                try {
                    // The nested try lets close run even when flush throws, and the outer catch
                    // only logs, so the byte count already computed is still returned.
                    try {
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                } catch (IOException ioe2) {
                    Logger.e(TAG, "copy()", ioe2);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioe2) {
                    Logger.e(TAG, "copy()", ioe2);
                }
            }
        }

        return copied;
    }

    /**
     * Writes the content of the given Uri to the specified file path.
     */
    public static void writeFileFromURI(Context context, Uri data, String path) {
        InputStream inputStream = null;
        try {
            // A missing or unreadable URI is only logged; nothing is written and the caller gets
            // no signal.
            inputStream = context.getContentResolver().openInputStream(data);
            writeFile(inputStream, path);
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "Error occurred during reading data from uri.", e);
        }
    }

    /**
     * Copies in 1 KB chunks and closes both streams, including the caller's input stream, on every
     * path. A folder that can't be created arrives as IllegalStateException from createSnbDir and
     * is logged like I/O errors.
     */
    private static void writeFile(InputStream inputStream, String path) {
        OutputStream out = null;
        try {
            createSnbDir(path);
            out = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Logger.e(TAG, "An error occurred during writing to a file.", e);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "An error occurred during creating the folder.", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, "An error occurred during closing a stream.", e);
            }
        }
    }

    /**
     * A path ending in "/" is treated as a directory and created itself; any other path only gets
     * its parent created. Nothing happens if the path already exists.
     */
    private static void createSnbDir(String path) {
        File savePath = new File(path);
        if (!savePath.exists()) {
            String lastChar = path.substring((path.length() - 1), path.length());
            if (lastChar.equals("/")) {
                savePath.mkdirs();
            } else {
                File parent = savePath.getParentFile();
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        throw new IllegalStateException("Couldn't create dir: " + parent);
                    }
                }
            }
        }
    }

    public static void deleteFileItem(File fileItem) {
        if (fileItem != null) {
            if (fileItem.isDirectory()) { // a directory's children are deleted first
                // listFiles returns null on an I/O error, in which case the children are skipped
                // and the final delete of the non-empty directory fails silently.
                File fileChildrens[] = fileItem.listFiles();
                if (fileChildrens != null) {
                    for (File child : fileChildrens) {
                        deleteFileItem(child);
                    }
                }
            }
            fileItem.delete();
        }
    }

    /**
     * Returns 0 on success and also when the source does not exist. For a directory, a failing
     * child does not stop the loop and the last nonzero child code wins: results 0, -4, -1 give
     * -1.
     */
    public static int copyFileItem(File sourceLocation, File targetLocation) {
        int res = 0;
        if (!sourceLocation.exists()) {
            return 0;
        }

        if (sourceLocation.isDirectory()) { // if source is folder

            if (targetLocation.exists() || targetLocation.mkdirs()) { // copy the folder's contents recursively
                String[] children = sourceLocation.list();
                for (int i = 0; i < children.length; i++) {
                    int childRes = copyFileItem(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                    if (childRes != 0) {
                        res = childRes;
                    }
                }
            } else {
                Logger.e(TAG, "Error occurred during creating folders in "
                        + targetLocation.getAbsolutePath());
                res =  ERROR_CODE_EXCEPTION; // couldn't create folder
            }
        } else { // if source is a file
            File directory = targetLocation.getParentFile();
            // A null parent (a bare relative name) needs no folder, and an existing one is reused;
            // only a failed mkdirs aborts this file.
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                Logger.e(TAG, "Error occurred during creating folders in "
                        + directory.getAbsolutePath());
                res = ERROR_CODE_EXCEPTION;
            } else {
                InputStream in = null;
                OutputStream out = null;
                // Start copying
                try {
                    in = new FileInputStream(sourceLocation);
                    out = new FileOutputStream(targetLocation);
                    byte[] buf = new byte[1024];
                    int len;
                    // Read returning 0 or -1 ends the loop.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    // Closing here as well as in finally is harmless; close on an already closed
                    // file stream does nothing.
                    in.close();
                    out.close();

                } catch (IOException ioe) {
                    Logger.e(TAG, "Error occurred during copying the file.", ioe);
                    res = ERROR_CODE_EXCEPTION;
                    // Maps a full disk to ERROR_CODE_NO_FREE_SPACE by matching the message text;
                    // any other I/O error stays ERROR_CODE_EXCEPTION.
                    if (ioe.getMessage().contains("ENOSPC"))
                        res = ERROR_CODE_NO_FREE_SPACE;

                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    }catch (IOException ioe) {
                        Logger.e(TAG, "Error occurred during closing the streams.", ioe);
                    }
                }
            }
        }
        return res;
    }

    /**
     * This method is used to check whether zip archive is encrypted or not
     */
    public static boolean isEncrypted(String  path) {
        // Returns false both for an unencrypted archive and when the archive can't be read, since
        // a ZipException is only logged.
        ZipFile zipFile;
        boolean result = false;
        try {
            zipFile = new ZipFile(new File(path));
            result = zipFile.isEncrypted();
        } catch (ZipException e) {
            Logger.e(TAG, "Exception occurred during ZipFile access.", e);
        }
        return result;
    }

    /**
     * Extracts the archive into targetDir, using the password if the archive is encrypted.
     */
    public static int unzip(String src, String targetDir, String password) {
        // Returns 0 on success, ERROR_CODE_EXCEPTION when an entry would land outside targetDir,
        // when an encrypted archive comes with no password, or on other zip errors, and
        // ERROR_CODE_WRONG_PWD or ERROR_CODE_NO_FREE_SPACE when the zip4j message names those
        // causes.
        ZipFile zipFile;
        int res = 0;
        try {
            zipFile = new ZipFile(src);
            // The entry check runs before anything is extracted, so a rejected archive writes no
            // files.
            if (hasEntriesOutside(zipFile, targetDir)) {
                Logger.e(TAG, "Archive contains entries outside of the target folder.");
                res = ERROR_CODE_EXCEPTION;
            } else if (zipFile.isEncrypted()) {
                // Without a password nothing is extracted, and the generic error code is returned
                // rather than ERROR_CODE_WRONG_PWD.
                if (password == null || password.isEmpty()) {
                    res = ERROR_CODE_EXCEPTION;
                } else {
                    zipFile.setPassword(password);
                    zipFile.extractAll(targetDir);
                }
            } else {
                zipFile.extractAll(targetDir);
            }
        } catch (ZipException e) {
            Logger.e(TAG, "Exception during unzip: file is locked, "
                    + "corrupted or there is not enough space to extract.", e);
            res = ERROR_CODE_EXCEPTION;
            // The cause is read from the zip4j message text; "Wrong Password" is checked before
            // "ENOSPC".
            if (e.getMessage().contains("Wrong Password"))
                res = ERROR_CODE_WRONG_PWD;
            else if (e.getMessage().contains("ENOSPC"))
                res = ERROR_CODE_NO_FREE_SPACE;
        }
        return res;
    }

    /**
     * Resolves every entry name against the canonical target folder and reports true if any
     * resolves elsewhere. With base /data/x, the entry "../y" resolves to /data/y, which lacks the
     * prefix "/data/x/" and is rejected. The added separator keeps a sibling such as /data/xy from
     * passing as inside. A null header list counts as no entries.
     */
    private static boolean hasEntriesOutside(ZipFile zipFile, String targetDir) throws ZipException {
        List<?> headers = zipFile.getFileHeaders();
        if (headers == null) {
            return false;
        }
        try {
            String base = new File(targetDir).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            for (Object header : headers) {
                String path = new File(base, ((FileHeader) header).getFileName()).getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(prefix)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "Error occurred during resolving archive entries.", e);
            // When a path can't be resolved, the archive is treated as having entries outside, so
            // unzip refuses it.
            return true;
        }
        return false;
    }

    public static synchronized void writeToFile(InputStream ips, String filepath) throws IOException {

        try {
            // The folder is everything before the last "/" segment, e.g. "a/b/c.txt" gives
            // fileName "c.txt" and folderPath "a/b/".
            String[] split  = filepath.split("/");
            String fileName = split[split.length - 1];

            String folderPath = filepath.substring(0, filepath.length() - fileName.length());
            File file = new File(folderPath);
            if (!file.exists()) {
                boolean result = file.mkdirs();
                if (!result) {
                    // A folder that is missing and can't be created is reported to the caller as
                    // an IOException with no message.
                    throw new IOException();
                }
            }

            // The caller keeps ownership of ips; only the output stream is closed here.
            FileOutputStream ops = new FileOutputStream(filepath);
            try {
                int len = 0;
                while ((len = ips.read(mFileBuffer)) > 0) {
                    ops.write(mFileBuffer, 0, len);
                }

            } finally {
                ops.close();
            }
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Reads the stream to its end into memory and returns all the bytes; the stream is not closed.
     * Being static synchronized, it shares the FileHelper.class lock with writeToFile, so the two
     * never run at the same time.
     */
    public static synchronized byte[] getByteArr(InputStream imageStream) throws IOException {
        ByteArrayOutputStream byteOpStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len = 0;
        while ((len = imageStream.read(buff, 0, 1024)) != -1) {
            byteOpStream.write(buff, 0, len);
        }

        buff = byteOpStream.toByteArray();

        return buff;
    }

}
