/*
 * Backs up the memo database and attachments on a background thread in answer to a Kies backup
 * request. run first checks that no restore is running, then sets the backing-up flag, shows a
 * progress dialog and, unless the database is empty, calls backupMemoDB. That method copies
 * memo.db and the attachment folder into tmp/ in the app data directory, zips tmp/ to memo.zip and
 * encrypts that to memo.bk with the session key. It then copies memo.bk to the target directory
 * and deletes the local copy. stopTask sets a volatile flag that is checked between these stages;
 * a stopped task sends no response, and any other outcome is reported through KiesReceiver.
 */
package com.samsung.android.app.migration.task;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.dialog.ProgressBarDialog;
import com.samsung.android.app.migration.receiver.KiesReceiver;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.app.migration.utils.Utils;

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

/**
 * Runs as a Thread, so each backup needs a new instance started once; stopTask and isTaskAlive are
 * meant to be called from other threads.
 */
public class BackupMemoTask extends Thread {
    private final static String TAG = "BackupMemoTask";

    /**
     * Activity that hosts the progress dialog; showDialog and hideDialog replace it with the
     * activity passed to them.
     */
    private Activity context;
    /**
     * Context used for preferences, strings, the empty-database check and the broadcasts, and for
     * finding the app data directory.
     */
    private Context ctx;
    /**
     * source and sessionTime are passed back unchanged in every KiesReceiver backup response this
     * task sends.
     */
    private String source;
    private String targetDir;
    /**
     * Password from which encryptStream derives the AES key for memo.bk.
     */
    private String sessionKey;
    private String sessionTime;
    private ProgressBarDialog progressDialog;
    /**
     * A value of 1 selects the salted PBKDF2 key in encryptStream; any other value selects the
     * unsalted SHA-256 key.
     */
    private int securityLevel;

    public BackupMemoTask(Activity context, Context ctx, String targetDir, String source, String sessionKey, String sessionTime, int securityLevel) {
        this.context = context;
        this.ctx = ctx;
        this.targetDir = targetDir;
        this.source = source;
        this.sessionKey = sessionKey;
        this.sessionTime = sessionTime;
        this.securityLevel = securityLevel;
    }

    /**
     * Volatile so that a stop request made on another thread is seen here. It is only checked
     * between the stages of backupMemoDB, so a stage that has already started runs to its end.
     */
    private volatile boolean needToStop = false;
    /**
     * True only while run is executing, so that isTaskAlive callers on other threads see the
     * current state.
     */
    private volatile boolean isAlive = false;

    public boolean isTaskAlive() {
        return isAlive;
    }

    public void stopTask() {
        needToStop = true;
    }

    private boolean isContextAlive(Activity context) {
        return !(context == null || context.isDestroyed() || context.isFinishing());
    }

    /**
     * Maps backupMemoDB results to KiesReceiver codes: 0 becomes (0,0), -1 becomes (1,1) and -4
     * becomes (1,2). Any other value, such as -5, sends nothing.
     */
    private void sendBackupResponse(Context context, int res) {
        if (res == 0) {
            KiesReceiver.sendBackupResponse(context, source, sessionTime, 0, 0);
        } else if (res == -1) {
            KiesReceiver.sendBackupResponse(context, source, sessionTime, 1, 1);
        } else if (res == -4) {
            KiesReceiver.sendBackupResponse(context, source, sessionTime, 1, 2);
        }
    }

    /**
     * Expects appDir to end with a separator, because every path here is built by plain
     * concatenation. memo.db is copied to tmp/memo.db and the attachment folder to
     * tmp/app_attach/, so the archive is made from these copies. tmp/ is deleted after the zip is
     * written.
     */
    private void zipFiles(String appDir) throws IOException {
        String src_dir = appDir + "databases/" + "memo.db";
        File tmpdir = new File(appDir + "tmp/app_attach/");
        // mkdirs also creates tmp/ itself, which the database copy below needs.
        tmpdir.mkdirs();
        FileHelper.copyFileItem(FileHelper.getAttachFolder(), tmpdir);
        File tmp_db = new File(appDir + "tmp/" + "memo.db");
        FileHelper.copyFileItem(new File(src_dir), tmp_db);

        //zip files
        File zipFile = new File(appDir + "memo.zip");
        // Passing tmp/ as both the folder and the base makes entry names relative to tmp/, for
        // example memo.db and app_attach/ followed by the file name.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        File folder = new File(appDir + "tmp/");
        zipFolder(folder, folder, zos);
        // Closing writes the zip's central directory. If zipFolder throws, the exception reaches
        // backupMemoDB before this close and before tmp/ is deleted.
        zos.close();
        FileHelper.deleteFileItem(new File(appDir + "tmp/"));
    }

    /**
     * Recurses through srcFolder and adds each file it finds. Each entry is named by its path with
     * base's path and one separator removed: with base /d/tmp, the file /d/tmp/app_attach/a.jpg
     * becomes app_attach/a.jpg. Directories get no entries of their own, so an empty folder does
     * not appear in the archive.
     */
    private void zipFolder(File srcFolder, File base, ZipOutputStream zos) throws IOException {
        File[] files = srcFolder.listFiles();
        byte[] buffer = new byte[8192];
        int read = 0;
        for (int i = 0, length = files.length; i < length; i++) {
            if (files[i].isDirectory()) {
                zipFolder(files[i], base, zos);
            } else {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(files[i]);
                    ZipEntry entry = new ZipEntry(files[i].getPath().substring(base.getPath().length() + 1));
                    zos.putNextEntry(entry);
                    while (-1 != (read = in.read(buffer))) {
                        zos.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception occurred in zipFolder.", e);
                    throw new IOException(e);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }
    }

    /**
     * Streams memo.zip through the cipher stream into memo.bk in 1 KB reads, then deletes
     * memo.zip. The password here is the session key.
     */
    private void encryptZip(String appDir, String password) throws Exception {
        final int FILE_READ_BUFF_SIZE = 1024;
        byte[] buffer = new byte[FILE_READ_BUFF_SIZE];
        InputStream in = null;
        OutputStream out = null;
        OutputStream cout = null;
        try {
            in = new FileInputStream(appDir + "memo.zip");
            out = new FileOutputStream(appDir + "memo.bk");
            // Before returning, encryptStream has already written the IV, and at level 1 the salt,
            // to out unencrypted.
            cout = encryptStream(out, password);
            int readcount = 0;
            while(true) {
                readcount = in.read(buffer, 0, FILE_READ_BUFF_SIZE);
                if(-1 == readcount) {
                    break;
                }
                cout.write(buffer, 0, readcount);
            }
            File zipFile = new File(appDir + "memo.zip");
            zipFile.delete();
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred in encryptZip.", e);
            throw e;
        } finally {
            // cout is closed first because closing the CipherOutputStream writes the final padded
            // block and closes out. Closing out again afterwards has no further effect.
            if(cout != null) {
                cout.close();
            }
            if(in != null) {
                in.close();
            }
            if(out != null) {
                out.close();
            }
        }
    }

    /**
     * Hashes the UTF-8 password with SHA-256 and keeps the first 16 of its 32 bytes as an AES-128
     * key. There is no salt, so the same password always gives the same key.
     */
    private SecretKeySpec generateSHA256SecretKey(String password) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(password.getBytes("UTF-8"));
        byte key[] = new byte[16];
        System.arraycopy(sha.digest(), 0, key, 0, key.length);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        return secretKey;
    }

    /**
     * Gives 16 random bytes that are stored in memo.bk right after the IV, since the PBKDF2 key
     * cannot be rebuilt without them.
     */
    public byte[] generateEncryptSalt() throws NoSuchAlgorithmException {
        SecureRandom sr = new SecureRandom();
        byte[] salt_bytes = new byte[16];
        sr.nextBytes(salt_bytes);
        return salt_bytes;
    }

    /**
     * Derives a 256-bit AES key from the password and salt using PBKDF2 with HMAC-SHA1 and 1000
     * iterations.
     */
    public SecretKeySpec generatePBKDF2SecretKey(String password, byte[] salt_bytes) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        int iterationCount = 1000;
        int keyLength = 256;

        char[] chars = password.toCharArray();

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec spec = new PBEKeySpec(chars, salt_bytes, iterationCount, keyLength);
        SecretKey secretKey = factory.generateSecret(spec);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
        return secretKeySpec;
    }

    /**
     * memo.bk holds the IV first, one cipher block long (16 bytes for AES). At level 1 the 16-byte
     * salt follows, and then the AES/CBC/PKCS5 ciphertext. A fresh random IV is drawn for every
     * backup, so the same input gives different output.
     */
    private OutputStream encryptStream(OutputStream out, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[cipher.getBlockSize()];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        out.write(iv);
        SecretKeySpec secretKey = null;

        // Level 1 writes a random salt after the IV and derives the key with PBKDF2
        if(securityLevel == 1) {
            byte[] encrypt_salt_bytes = generateEncryptSalt();
            out.write(encrypt_salt_bytes);
            secretKey = generatePBKDF2SecretKey(password, encrypt_salt_bytes);
        } else {
            secretKey = generateSHA256SecretKey(password);
        }
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        return new CipherOutputStream(out, cipher);
    }

    /**
     * Returns 0 on success and -5 when stopTask was called before a stage. Any exception gives -1,
     * or -4 when the exception message contains ENOSPC (no space left on device).
     */
    private int backupMemoDB(Context ctx, String targetDir, String sessionKey) {
        int res = 0;
        Logger.d(TAG, "backupMemoDB: targetDir = " + targetDir);
        // dataDir has no trailing separator, so one is added here for the concatenated paths in
        // zipFiles and encryptZip.
        String appDir = ctx.getApplicationInfo().dataDir + File.separator;
        // targetDir gets a trailing separator as well, so /sdcard/backup becomes /sdcard/backup/.
        if (!targetDir.endsWith("/")) {
            targetDir = targetDir + File.separator;
        }
        try {
            if(needToStop) {
                return -5;
            }
            zipFiles(appDir);

            if(needToStop) {
                return -5;
            }
            encryptZip(appDir, sessionKey);
            new File(targetDir).mkdirs();

            if(needToStop) {
                return -5;
            }
            // The local memo.bk is removed after the copy, so only the target directory keeps the
            // backup.
            FileHelper.copyFileItem(new File(Utils.concat(appDir, "memo.bk")), new File(Utils.concat(targetDir, "memo.bk")));
            File file = new File(Utils.concat(appDir, "memo.bk"));
            if (file != null && file.exists()) {
                file.delete();
            }
            // A stop requested after the copy still returns -5, so no response is sent even though
            // memo.bk is already in the target directory.
            if(needToStop) {
                return -5;
            }
        } catch (Exception e) {
            Logger.d(TAG, "Exception occurred when backing up memo.db.", e);
            res = -1;
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                res = -4;
            }
        }
        return res;
    }

    /**
     * The dialog is shown on the UI thread only if the activity is alive and resumed. The isAdded
     * check keeps it from being shown twice, and nothing happens while progressDialog is still
     * null.
     */
    public void showDialog(final Activity context) {
        this.context = context;
        if (isContextAlive(context)) {
            if (context.isResumed()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && !progressDialog.isAdded()) {
                            progressDialog.show(context);
                        }
                    }
                });
            }
        }
    }

    /**
     * Dismisses the dialog on the UI thread whether or not the activity is resumed. If the
     * activity is destroyed or finishing, nothing is dismissed.
     */
    public void hideDialog(final Activity context) {
        this.context = context;
        if (isContextAlive(context)) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isAdded()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void run() {
        isAlive = true;
        // A restore in progress blocks the backup. It is reported as failure code (1,1) without
        // setting the flag or showing the dialog.
        boolean isMemoRestoringInProcess = SharedPref.isMemoRestoringInProcess(ctx);

        if (isMemoRestoringInProcess) {
            sendBackupResponse(ctx, -1);
        } else {
            // The flag is set before any work and cleared at the end, so other readers of
            // SharedPref can see that a backup is running.
            SharedPref.setMemoBackingUpInProcessFlag(ctx, true);
            progressDialog = ProgressBarDialog.newInstance(null, ctx.getString(R.string.backing_up_memos_for_kies), true);
            showDialog(context);
            // An empty database sends code (1,3) directly and skips backupMemoDB.
            if (MemoDataHandler.isDBEmpty(ctx)) {
                KiesReceiver.sendBackupResponse(ctx, source, sessionTime, 1, 3);
            } else {
                int res = backupMemoDB(ctx, targetDir, sessionKey);
                // -5 means the task was stopped, and no response is sent for it.
                if(res != -5) {
                    sendBackupResponse(ctx, res);
                }
            }
            hideDialog(context);
            SharedPref.setMemoBackingUpInProcessFlag(ctx, false);
        }
        isAlive = false;
    }
}
