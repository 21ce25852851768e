/*
 * Backs up the memo data for a migration session and reports the outcome through MigrationHelper.
 * run() marks a backup as in progress in SharedPref and shows a progress dialog, then backupMemoDB
 * stages the attachments folder, memo.db and widgetPref.xml under the app data directory. It zips
 * them into memo.zip and encrypts that into memo.bk with encryptStream. It then copies memo.bk to
 * the target directory and deletes the intermediate files. Another thread can call stopTask at any
 * point; the volatile needToStop flag is checked between steps, and a stopped run ends with code
 * -5 and sends no response.
 */
package com.samsung.android.app.memo.control.core.migration.task;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.view.migration.dialog.ProgressBarDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupMemoTask extends Thread {
    private static final String TAG = "BackupMemoTask";

    private ProgressBarDialog progressDialog;

    /**
     * Set by stopTask, usually from another thread; volatile so the worker sees the change at the
     * next check in backupMemoDB.
     */
    private volatile boolean needToStop = false;
    /**
     * True only while run() is executing, so isTaskAlive reports whether a backup is still in
     * progress.
     */
    private volatile boolean isAlive = false;

    private Activity context;
    private Context ctx;
    private String targetDir;
    private String source;
    private String sessionKey;
    private String sessionTime;
    /**
     * A value of 1 selects a salted PBKDF2 key and writes the salt into the file header; any other
     * value uses the unsalted SHA-256 key.
     */
    private int securityLevel;

    public BackupMemoTask(Activity context,
                          Context ctx,
                          String path,
                          String sourceApp,
                          String sessionKey,
                          String sessionTime,
                          int securityLevel) {
        this.context = context;
        this.ctx = ctx;
        this.targetDir = path;
        this.source = sourceApp;
        this.sessionKey = sessionKey;
        this.sessionTime = sessionTime;
        this.securityLevel = securityLevel;
    }

    public boolean isTaskAlive() {
        return isAlive;
    }

    public void stopTask() {
        needToStop = true;
    }

    /**
     * A dialog can only be shown or dismissed through an activity that exists and is not being
     * torn down.
     */
    private boolean isContextAlive(Activity context) {
        return context != null && !context.isDestroyed() && !context.isFinishing();
    }

    /**
     * Maps the internal result to the status pair sent back: 0 becomes (0,0), -1 becomes (1,1) and
     * -4 becomes (1,2). Any other code, such as -5, sends nothing.
     */
    private void sendBackupResponse(Context context, int res) {
        if (res == 0) {
            MigrationHelper.getInstance().sendBackupResponse(context, source, sessionTime, 0, 0);
        } else if (res == -1) {
            MigrationHelper.getInstance().sendBackupResponse(context, source, sessionTime, 1, 1);
        } else if (res == -4) {
            MigrationHelper.getInstance()
                    .sendBackupResponse(context, source, sessionTime, 1, 2);
        }
    }

    /**
     * Copies the three items into appDir/tmp/ so the zip holds a snapshot rather than live files.
     * It zips that folder into appDir/memo.zip and then deletes the staging folder; any copy or
     * zip failure propagates to backupMemoDB.
     */
    private void zipFiles(String appDir) throws IOException {
        String dbPath = appDir + "databases/memo.db";
        String widgetPrefPath = appDir + "shared_prefs/widgetPref.xml";

        // Creates the staging folder before anything is copied into it.
        File tmp = new File(appDir + "tmp/app_attach/");
        tmp.mkdirs();
        FileHelper.copyFileItem(FileHelper.getAttachFolder(),
                tmp, true);

        File tmp1 = new File(appDir + "tmp/memo.db");
        FileHelper.copyFileItem(new File(dbPath), tmp1, true);

        File tmp2 = new File(appDir + "tmp/widgetPref.xml");
        FileHelper.copyFileItem(new File(widgetPrefPath), tmp2, true);

        // Passing the tmp folder as both directory and base makes the entry names relative to tmp,
        // for example "memo.db" or "app_attach/...".
        File zip = new File(appDir + "memo.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        File tmp3 = new File(appDir + "tmp/");
        zipFolder(tmp3, tmp3, zos);
        zos.close();

        FileHelper.deleteFileItem(new File(appDir + "tmp/"));
    }

    /**
     * Recursively writes each regular file under directory as one entry whose name is its path
     * relative to base. Subfolders only add the entries of their files, so an empty folder adds
     * nothing.
     */
    private void zipFolder(File directory, File base, ZipOutputStream zos)
            throws IOException {
        byte[] buffer = new byte[8192];
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so the backup
        // fails instead of producing an incomplete zip.
        if (files == null) {
            throw new IOException("'directory' param is not a real folder in " +
                    "BackupMemoTask.zipFolder().");
        } else {
            for (int i = 0, n = files.length; i < n; i++) {
                if (files[i].isDirectory()) {
                    zipFolder(files[i], base, zos);
                } else {
                    FileInputStream fileIn = null;
                    try {
                        fileIn = new FileInputStream(files[i]);
                        // File drops the trailing slash of "…/tmp/", so the separator after base
                        // is skipped with +1: "…/tmp/app_attach/a.jpg" becomes "app_attach/a.jpg".
                        ZipEntry entry = new ZipEntry(files[i].getPath()
                                .substring(base.getPath().length() + 1));
                        zos.putNextEntry(entry);
                        int read;
                        while (-1 != (read = fileIn.read(buffer))) {
                            zos.write(buffer, 0, read);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Exception occurred in zipFolder.", e);
                        // Logs and rethrows so backupMemoDB maps the failure to a result code; the
                        // finally block still closes the input file.
                        throw e;
                    } finally {
                        if (fileIn != null) {
                            fileIn.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes memo.bk as the header from encryptStream followed by the AES-CBC ciphertext of
     * memo.zip, read in 1 KB chunks.
     */
    private void encryptZip(String appDir, String sessionKey) throws Exception {
        InputStream zipIn = null;
        OutputStream bkOut = null;
        OutputStream cipherOut = null;

        try {
            zipIn = new FileInputStream(appDir + "memo.zip");
            bkOut = new FileOutputStream(appDir + "memo.bk");
            cipherOut = encryptStream(bkOut, sessionKey);

            int readcount;
            byte[] data = new byte[1024];
            while ((readcount = zipIn.read(data, 0, data.length)) != -1) {
                cipherOut.write(data, 0, readcount);
            }

            // Deletes the plain zip only after all of its bytes have been passed to the cipher
            // stream.
            new File(appDir + "memo.zip").delete();
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred in encryptZip.", e);
            throw e;
        } finally {
            // The cipher stream is closed first because closing it writes the final padded block
            // into bkOut. bkOut is closed again afterwards.
            if (cipherOut != null) {
                cipherOut.close();
            }
            if (zipIn != null) {
                zipIn.close();
            }
            if (bkOut != null) {
                bkOut.close();
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of the key with SHA-256 and keeps only the first 16 of the 32 digest
     * bytes, giving an AES-128 key. The same session key always gives the same AES key.
     */
    private SecretKeySpec generateSHA256SecretKey(String sessionKey)
            throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(sessionKey.getBytes("UTF-8"));
        byte[] keyBytes = new byte[16];
        byte[] digest = md.digest();
        System.arraycopy(digest, 0, keyBytes, 0, keyBytes.length);
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        return secretKey;
    }

    /**
     * Returns 16 fresh random bytes; encryptStream writes them to the file, where they are needed
     * to rebuild the key.
     */
    public byte[] generateEncryptSalt() throws NoSuchAlgorithmException {
        SecureRandom sr = new SecureRandom();
        byte[] newsalt = new byte[16];
        sr.nextBytes(newsalt);
        return newsalt;
    }

    /**
     * Derives a 256-bit (32-byte) AES key with PBKDF2-HMAC-SHA1 using 1000 iterations over the
     * session key and the given salt.
     */
    public SecretKeySpec generatePBKDF2SecretKey(String sessionKey, byte[] newsalt)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        int iterationCount = 1000;
        int keyLength = 256;
        char[] chars = sessionKey.toCharArray();
        SecretKeyFactory keyFactory = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec keySpec = new PBEKeySpec(chars, newsalt, iterationCount, keyLength);
        SecretKey key = keyFactory.generateSecret(keySpec);
        SecretKeySpec secretKey = new SecretKeySpec(key.getEncoded(),
                "AES");

        return secretKey;
    }

    /**
     * Writes the plaintext header, then returns a stream that encrypts what follows. The header is
     * the IV, plus a 16-byte salt when securityLevel is 1. For AES the file starts with 16 IV
     * bytes and then has either 16 salt bytes or none.
     */
    private OutputStream encryptStream(OutputStream out, String sessionKey) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        /* Generate a random iv */
        byte[] iv = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(iv);
        AlgorithmParameterSpec ivParams = new IvParameterSpec(iv);
        /* Write the IV to the output stream */
        out.write(iv);

        SecretKeySpec secretKey;
        if (securityLevel == 1) {
            // The salt follows the IV in the output stream
            byte[] newsalt = generateEncryptSalt();
            out.write(newsalt);
            secretKey = generatePBKDF2SecretKey(sessionKey, newsalt);
        } else {
            secretKey = generateSHA256SecretKey(sessionKey);
        }
        // The cipher is initialised only after the header bytes are written, so only data written
        // to the returned stream is encrypted.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);

        return new CipherOutputStream(out, cipher);
    }

    /**
     * Runs zip, encrypt, copy to targetDir and cleanup in that order. It returns 0 on success, -5
     * if stopped, -4 when the exception message mentions ENOSPC, and -1 for any other exception.
     */
    private int backupMemoDB(Context context, String targetDir, String sessionKey) {
        Logger.d(TAG, "backupMemoDB: targetDir = " + targetDir);
        String appDir = context.getApplicationInfo().dataDir + "/";
        // Normalises the folder so file names can be appended, for example "/sdcard/bk" becomes
        // "/sdcard/bk/".
        if (!targetDir.endsWith("/")) {
            targetDir += "/";
        }

        try {
            // Stop requests are checked between the long steps; a step already under way is not
            // interrupted.
            if (needToStop) {
                return -5;
            }

            zipFiles(appDir);

            if (needToStop) {
                return -5;
            }

            encryptZip(appDir, sessionKey);

            // Creates the destination folder chain before memo.bk is copied into it.
            new File(targetDir).mkdirs();

            if (needToStop) {
                return -5;
            }

            FileHelper.copyFileItem(new File(Utils.concat(appDir, "memo.bk")),
                    new File(Utils.concat(targetDir, "memo.bk")), true);

            // Removes the local memo.bk after the copy, so only the copy in targetDir remains.
            File bk = new File(Utils.concat(appDir, "memo.bk"));
            if (bk != null && bk.exists()) {
                bk.delete();
            }

            // A stop requested during the final copy still turns the result into -5, which
            // suppresses the response.
            return needToStop ? -5 : 0;

        } catch (Exception e) {
            Logger.d(TAG, "Exception occurred when backing up memo.db.", e);
            int resCode = -1;
            // ENOSPC appears in the exception message when the disk is full, so that case is
            // reported as -4 rather than -1.
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                resCode = -4;
            }
            return resCode;
        }
    }

    /**
     * Records the current activity and shows the dialog on the UI thread, but only while that
     * activity is resumed. The isAdded check stops a second show of the same dialog.
     */
    public void showDialog(Activity context) {
        this.context = context;
        if (isContextAlive(context) && context.isResumed()) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null && !progressDialog.isAdded()) {
                        progressDialog.show(context);
                    }
                }
            });
        }
    }

    /**
     * Unlike showDialog this does not require the activity to be resumed, so the dialog can still
     * be dismissed after the activity is paused.
     */
    public void hideDialog(Activity context) {
        this.context = context;
        if (isContextAlive(context)) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null && progressDialog.isAdded()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Flow of one backup run; isAlive brackets the whole method.
     */
    public void run() {
        int res;
        isAlive = true;
        // While a restore is running, a backup is refused immediately with the -1 response. No
        // flag is set and no dialog is shown.
        if (SharedPref.isMemoRestoringInProcess(ctx)) {
            sendBackupResponse(ctx, -1);
        } else {
            // The backing-up flag is set before any work starts and is cleared only after the
            // dialog is hidden.
            SharedPref.setMemoBackingUpInProcessFlag(ctx, true);
            progressDialog = ProgressBarDialog.newInstance(null,
                    ctx.getString(R.string.backing_up_memos_for_kies), true);
            showDialog(context);
            // An empty database is answered with status (1,3) and no backup files are written.
            if (MemoDataHandler.isDBEmpty(ctx)) {
                MigrationHelper.getInstance().sendBackupResponse(ctx, source, sessionTime, 1, 3);
            } else {
                res = backupMemoDB(ctx, targetDir, sessionKey);

                // -5 means the task was stopped
                if (res != -5) {
                    sendBackupResponse(ctx, res);
                }
            }
            hideDialog(context);
            SharedPref.setMemoBackingUpInProcessFlag(ctx, false);
        }
        isAlive = false;
    }
}
