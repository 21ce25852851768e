/*
 * Restores memos from an encrypted backup on a background thread, writing them into the memo
 * content provider. run() sets a restoring flag and shows a progress dialog. It then decrypts
 * memo.bk from the backup directory into a temporary zip and extracts it into
 * Utils.TMP_FOLDER_PATH. restore() copies the extracted attachment folder and imports either a
 * backup SQLite database or a JSON export, depending on which file the archive held. Existing rows
 * whose UUIDs clash are kept, and the incoming rows get fresh UUIDs. A result code of 0, -1 or -4
 * is reported to the receiver before the dialog is hidden and the flag cleared.
 */
package com.samsung.android.app.migration.task;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.ExifInterface;
import android.webkit.MimeTypeMap;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.uiwidget.RichEditor;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.UUIDHelper;
import com.samsung.android.app.migration.dialog.ProgressBarDialog;
import com.samsung.android.app.migration.receiver.KiesReceiver;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.app.migration.utils.Utils;
import com.samsung.android.provider.memo.MemoContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance performs one restore. The constructor sets every field except progressDialog,
 * which run() creates. showDialog and hideDialog overwrite context, and updateDB sets
 * isDBRestoreFailed.
 */
public class RestoreMemoTask extends Thread {
    private static final String TAG = "RestoreMemoTask";

    /**
     * Returned by getRestoreType when the extracted folder holds neither memo.db nor memo.json;
     * restore() turns it into -1.
     */
    private static final int RESTORE_TYPE_ERROR = 0;
    private static final int RESTORE_TYPE_DB = 1;
    private static final int RESTORE_TYPE_JSON = 2;

    private String filePath = null;
    private String source = null;
    /**
     * Passphrase handed to decryptAndUnzip and from there into the key derivation.
     */
    private String sessionKey = null;
    /**
     * Echoed back unchanged in every response sent by sendRestoreResponse.
     */
    private String sessionTime = null;
    private Context ctx = null;
    private Activity context = null;
    /**
     * A value of 1 means the encrypted stream carries a 16-byte salt and the key is derived with
     * PBKDF2. Any other value derives the key from a SHA-256 hash of the passphrase, with no salt
     * in the stream.
     */
    private int securityLevel = 0;
    /**
     * When true, cleanFiles also deletes the backup input at filePath after the import.
     */
    private boolean isFromSmartSwitch = false;
    /**
     * Set only when updateDB cannot open the backup database. SQLiteExceptions raised later inside
     * updateDB are logged but leave this false, so restore() still returns 0 in that case.
     */
    private boolean isDBRestoreFailed = false;

    /**
     * Created in run() before showDialog is first called. Both dialog methods check it for null,
     * because they may run before run() has created it.
     */
    private ProgressBarDialog progressDialog;

    /**
     * source must be non-null, because startsWith is called on it here.
     */
    public RestoreMemoTask(Activity context, Context ctx, String filePath,
                           String source, String sessionKey, String sessionTime, int securityLevel) {
        this.context = context;
        this.ctx = ctx;
        this.filePath = filePath;
        this.source = source;
        this.sessionKey = sessionKey;
        this.sessionTime = sessionTime;
        this.securityLevel = securityLevel;
        this.isFromSmartSwitch = source.startsWith("SmartSwitch");
    }

    /**
     * Dialog work is skipped for a null activity and for one that is finishing or already
     * destroyed.
     */
    private boolean isContextAlive(Activity context) {
        return !(context == null || context.isDestroyed() || context.isFinishing());
    }

    /**
     * Maps internal codes to the two values sent out: 0 sends (0, 0), -1 sends (1, 1) and -4 sends
     * (1, 2). Any other code, such as a non-zero copy result passed up by restore(), sends no
     * response.
     */
    private void sendRestoreResponse(Context context, int res) {
        if(res == 0) {
            KiesReceiver.sendRestoreResponse(context, source, sessionTime,
                    0, 0);
        } else if(res == -1) {
            KiesReceiver.sendRestoreResponse(context, source, sessionTime,
                    1, 1);
        } else if(res == -4) {
            KiesReceiver.sendRestoreResponse(context, source, sessionTime,
                    1, 2);
        }
    }

    /**
     * SHA-256 yields 32 bytes, and only the first 16 are kept, giving a 128-bit AES key. The same
     * passphrase therefore always gives the same key.
     */
    private SecretKeySpec generateSHA256SecretKey(String SK) throws Exception {
        MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
        msgDigest.update(SK.getBytes("UTF-8"));
        byte[] key = new byte[16];
        System.arraycopy(msgDigest.digest(), 0, key, 0, key.length);
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 for 1000 iterations and asks for 256 bits, producing a 32-byte
     * AES key. The salt comes from the encrypted stream header, so the key depends on both the
     * passphrase and that header.
     */
    public SecretKeySpec generatePBKDF2SecretKey(String passPhrase, byte[] salt) throws
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        int iterationCount = 1000;
        int keyLength = 256;

        char[] keyStrArr = passPhrase.toCharArray();
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec keySpec = new PBEKeySpec(keyStrArr, salt, iterationCount, keyLength);
        SecretKey secretKey = keyFactory.generateSecret(keySpec);

        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }

    /**
     * Consumes the header before decryption begins. The layout is an IV as long as one cipher
     * block (16 bytes for AES), then a 16-byte salt when securityLevel is 1, then the ciphertext.
     * The returned CipherInputStream reads from the current position of in, so these reads must
     * happen first and in this order.
     */
    private InputStream decryptStream(InputStream in, String SK) throws Exception{
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[cipher.getBlockSize()];
        in.read(iv);
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec key = null;
        if(securityLevel == 1) { // PBKDF2
            byte[] salt = new byte[16];
            in.read(salt);
            key = generatePBKDF2SecretKey(SK, salt);
        } else {
            key = generateSHA256SecretKey(SK);
        }

        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        return new CipherInputStream(in, cipher);
    }

    /**
     * Returns 0 when memo.bk was decrypted and extracted, -1 for any exception, and -4 when the
     * exception message contains ENOSPC (no space left on the device). On success the archive's
     * entries sit in Utils.TMP_FOLDER_PATH, where restore() expects them.
     */
    private int decryptAndUnzip(String targetDir, String SK) {
        int res = 0;
        Logger.d(TAG, "restoreMemoDB: targetDir = " + targetDir);
        InputStream fis = null;
        InputStream is = null;
        OutputStream newfos = null;

        try {
            fis = new FileInputStream(Utils.concat(targetDir, "memo.bk"));
            is = decryptStream(fis, SK);
            // Creates the temporary folder so the FileOutputStream below can create memo.zip
            // inside it.
            new File(Utils.TMP_FOLDER_PATH).mkdirs();
            newfos = new FileOutputStream(Utils.concat(Utils.TMP_FOLDER_PATH, "memo.zip"));
            int readcount = 0;
            byte[] buffer = new byte[16384];
            // Copies the decrypted bytes in 16 KB chunks until the cipher stream reports end of
            // input. A wrong key typically surfaces here as a padding or decryption exception,
            // which ends up as -1.
            while ((readcount = is.read(buffer, 0, buffer.length)) != -1) {
                newfos.write(buffer, 0, readcount);
            }

            // memo.zip is extracted in place and then deleted, so only the archive's own entries
            // remain for getRestoreType to inspect.
            ZipFile zipFile = new ZipFile(Utils.concat(Utils.TMP_FOLDER_PATH, "memo.zip"));
            zipFile.extractAll(Utils.TMP_FOLDER_PATH);
            File zipFileDest = new File(Utils.concat(Utils.TMP_FOLDER_PATH, "memo.zip"));
            zipFileDest.delete(); // Do some cleanup
        } catch (Exception e) {
            Logger.d(TAG, "Exception occurred when restoring memo.db.", e);
            res = -1;
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                res = -4;
            }
        } finally {
            // Closes the output file first, then the cipher stream, then the raw file stream. An
            // IOException while closing is only logged and does not change the returned code.
            try {
                if (newfos != null)
                    newfos.close();
                if (is != null)
                    is.close();
                if (fis !=null)
                    fis.close();
            } catch (IOException e) {
                Logger.e(TAG, "IOException occurred when closing streams in restoreMemoDB.", e);
            }
        }
        return res;
    }

    /**
     * The extracted app_attach folder is copied into the app's data directory before anything
     * else. A non-zero copy result is returned as is and no import is attempted. Otherwise the
     * import depends on which file the archive contained.
     */
    private int restore() {
        int res = 0;
        res = FileHelper.copyFileItem(new File(Utils.concat(Utils.TMP_FOLDER_PATH, "app_attach")),
                                      new File(ctx.getApplicationInfo().dataDir + "/" + "app_attach"));
        if(res == 0) {
            int restoreType = getRestoreType();
            switch(restoreType) {
                case RESTORE_TYPE_DB:
                    String dbPath = Utils.concat(Utils.TMP_FOLDER_PATH, "memo.db");
                    // updateDB reads from the temporary copy of the database, and cleanFiles
                    // deletes it afterwards whatever the outcome. The failure flag reflects only
                    // whether the database could be opened.
                    updateDB(ctx, dbPath);
                    cleanFiles(dbPath, "app_attach");
                    if (isDBRestoreFailed) {
                        res = -1;
                    }
                    break;
                case RESTORE_TYPE_JSON:
                    String jsonPath = Utils.concat(Utils.TMP_FOLDER_PATH, "memo.json");
                    List<MemoJSON> memoJSONList = parseJSON(jsonPath);
                    // A null list means the JSON could not be read or parsed. The method returns
                    // -1 at once, and cleanFiles is not called on this path.
                    if (memoJSONList == null) {
                        res = -1;
                        break;
                    }
                    for(MemoJSON memo: memoJSONList) {
                        // A memo part is skipped when a memo with the same title and content
                        // already exists. Each split part is checked on its own.
                        if(MemoDataHandler.isMemoExists(ctx, memo.title, memo.content) == false) {
                            String memoUUID = UUIDHelper.newUUID();
                            // Order matters here. The category UUID comes first and is null for a
                            // blank name. The attachment files are then copied and registered
                            // under the new memo UUID, and the memo row that refers to them is
                            // inserted last.
                            String categoryUUID = updateCategoryTable(memo.category);
                            updateFileTable(memoUUID, memo.imageMap, memo.voiceMap);
                            updateMemoTable(memoUUID, memo, categoryUUID, memo.voiceMap);
                        }
                    }
                    // The JSON import uses the extracted resource folder instead of app_attach, so
                    // that folder is the one removed.
                    cleanFiles(jsonPath, "resource");
                    break;
                case RESTORE_TYPE_ERROR:
                default:
                    res = -1;
            }
        }
        return res;
    }

    /**
     * Deletes the given extracted file and the named folder under the temporary directory. When
     * the source-prefix flag is set, it also deletes filePath, which is the directory
     * decryptAndUnzip read memo.bk from.
     */
    private void cleanFiles(String path, String folderName) {
        File file = new File(path);
        FileHelper.deleteFileItem(file);
        File file2 = new File(Utils.concat(Utils.TMP_FOLDER_PATH, folderName));
        FileHelper.deleteFileItem(file2);
        if(isFromSmartSwitch) {
            FileHelper.deleteFileItem(new File(filePath));
        }
    }
    
    // a backup holds either a memo database or a JSON export
    private int getRestoreType() {
        // memo.db is checked first, so it wins when an archive contains both files.
        int ret = RESTORE_TYPE_ERROR;
        String path = Utils.concat(Utils.TMP_FOLDER_PATH, "memo.db");

        File file = new File(path);
        if (file.exists() == true) {
            ret = RESTORE_TYPE_DB;
        } else {
            path = Utils.concat(Utils.TMP_FOLDER_PATH, "memo.json");
            file = new File(path);
            if (file.exists() == true) {
                ret = RESTORE_TYPE_JSON;
            }
        }
        return ret;
    }

    /**
     * Merges the backup database into the provider one memo at a time. For each non-deleted backup
     * memo, its attachments and category are inserted first and the memo row last. Categories not
     * reached through any memo are then handled by updateCategories. The backup is opened
     * read-only and closed in the finally block.
     */
    private void updateDB(Context context, String dbPath) {
        SQLiteDatabase checkDB = null;
        Cursor memoCursor = null;
        Cursor c = null;
        Cursor fileCursor = null;
        Cursor categoryCursor = null;

        try {
            // openDatabase throws when the file is missing or unreadable. The exception is caught
            // so that checkDB stays null and the check below marks the restore as failed.
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Logger.e(TAG, "DB doesn't exist.", e);
        }

        // if migration DB doesn't exist
        if (checkDB == null) {
            Logger.e(TAG, "DB can't be opened.");
            isDBRestoreFailed = true;

            return; // nothing to do
        }

        try {
            // memo table update
            memoCursor = checkDB.query("memo", null, "isDeleted = 0", null, null, null, null);

            // When the backup has no non-deleted memos, moveToFirst returns false and the method
            // goes straight to updateCategories.
            if (memoCursor != null && memoCursor.moveToFirst()) {
                do {
                    String newMemoUUID = memoCursor.getString(memoCursor.getColumnIndex("UUID"));
                    String oldDataUri = memoCursor.getString(memoCursor.getColumnIndex("_data"));
                    String oldDataPath = com.samsung.android.app.memo.util.Utils.getAbsolutePath(context, oldDataUri);

                    String content = memoCursor.getString(memoCursor.getColumnIndex("content"));

                    ContentValues cv = new ContentValues();

                    /*
                     * 1. check if memo exists in current DB
                     * 2. check if it conflicts or not
                     * 3. if it doesn't exist, insert to DB
                     * 4. if it exists and it conflicts, insert it as other UUID
                     * 5. if exists and doesn't conflict, pass
                     */
                    long lastModifiedAt = memoCursor.getLong(memoCursor.getColumnIndex("lastModifiedAt"));

                    // Each iteration replaces the cursor, so the previous one is closed first. The
                    // last one is closed in the finally block.
                    if(fileCursor != null)
                        fileCursor.close();
                    // Queried with the memo's original backup UUID, before newMemoUUID may be
                    // replaced further down, because backup file rows refer to that original UUID.
                    fileCursor = checkDB.query("file", null, "memoUUID = ?" + " AND " + "isDeleted = 0", new String[]{String.valueOf(newMemoUUID)}, null, null, null);

                    if(c != null)
                        c.close();
                    // Looks up the same UUID in the current data. The row's isDeleted column is
                    // read below, so rows marked deleted are expected in this result.
                    c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO.buildUpon().fragment("force").build(), null, "UUID = ?", new String[]{String.valueOf(newMemoUUID)}, null);

                    // If the memo already exists, is not deleted and has the same lastModifiedAt,
                    // it is skipped. The continue in this do-while jumps to moveToNext, so the
                    // loop goes on with the next memo. Otherwise the memo is a deleted or diverged
                    // copy and is imported under a new UUID.
                    if(c != null && c.getCount() > 0 && c.moveToFirst()) { // when exist in DB
                        boolean isDeleted = (c.getInt(c.getColumnIndex("isDeleted")) == 1);
                        long oldLastModifiedAt = c.getLong(c.getColumnIndex("lastModifiedAt"));
                        if (isDeleted == false && lastModifiedAt == oldLastModifiedAt) {
                            continue; // do nothing
                        }
                        // The copy gets a fresh UUID and carries none of the backup's sync1 or
                        // sync2 values, unlike the branch for memos that do not exist yet.
                        newMemoUUID = UUIDHelper.newUUID();
                        // copy the memo data to a path named after the new UUID
                        FileHelper.copyFileItem(new File(oldDataPath),
                                                new File(Utils.getFolderPath(oldDataPath) + newMemoUUID + ".blob"));

                        // The path is rewritten only when it has a folder part. With an empty
                        // folder the old path is kept, so the row still points at the original
                        // file.
                        if (!Utils.getFolderPath(oldDataPath).isEmpty()) {
                            oldDataPath = Utils.getFolderPath(oldDataPath) + newMemoUUID + ".blob";
                        }
                    } else {
                        // A memo that does not exist yet keeps its backup sync1 and sync2 values,
                        // together with v_skipSync1Set set to 1.
                        cv.put("v_skipSync1Set", 1);
                        cv.put("sync1", memoCursor.getLong(memoCursor.getColumnIndex("sync1")));
                        cv.put("sync2", memoCursor.getString(memoCursor.getColumnIndex("sync2")));
                    }

                    String catUUID = memoCursor.getString(memoCursor.getColumnIndex("categoryUUID"));

                    cv.put("UUID", newMemoUUID);
                    cv.put("isDirty", memoCursor.getInt(memoCursor.getColumnIndex("isDirty")));
                    cv.put("isDeleted", memoCursor.getInt(memoCursor.getColumnIndex("isDeleted")));
                    cv.put("createdAt", memoCursor.getLong(memoCursor.getColumnIndex("createdAt")));
                    cv.put("lastModifiedAt", memoCursor.getLong(memoCursor.getColumnIndex("lastModifiedAt")));
                    cv.put("title", memoCursor.getString(memoCursor.getColumnIndex("title")));
                    cv.put("content", content);
                    cv.put("strippedContent", memoCursor.getString(memoCursor.getColumnIndex("strippedContent")));

                    // The stored path is relative. It is built from the absolute path, which has
                    // already been rewritten when the memo got a new UUID.
                    cv.put("_data", com.samsung.android.app.memo.util.Utils.getRelativePath(oldDataPath));

                    String vrUUID = null;

                    // file table update
                    if(fileCursor != null &&fileCursor.getCount() > 0 && fileCursor.moveToFirst()) {
                        do {
                            String fileUUID = fileCursor.getString(fileCursor.getColumnIndex("UUID"));

                            String oldFileUUID = fileUUID;
                            // when UUID conflicted in current DB
                            if (c != null) {
                                c.close();
                            }
                            c = context.getContentResolver().query(MemoContract.BASE_URI_FILE.buildUpon().fragment("force").build(), null, "UUID = ?", new String[]{String.valueOf(fileUUID)}, null);
                            // The file UUID exists in the current data. If that row is deleted,
                            // the attachment is copied and inserted under a new UUID. If it is
                            // live, nothing is inserted and the memo keeps referring to the
                            // existing row.
                            if(c != null && c.getCount() > 0 && c.moveToFirst()) {
                                boolean isDeleted = (c.getInt(c.getColumnIndex("isDeleted")) == 1);

                                if (isDeleted == true) {
                                    fileUUID = UUIDHelper.newUUID();

                                    String oldFileDataUri = fileCursor.getString(fileCursor.getColumnIndex("_data"));
                                    String oldFileDataPath = com.samsung.android.app.memo.util.Utils.getAbsolutePath(context, oldFileDataUri);
                                    // The new data file goes to the private file location for the
                                    // new UUID, so it does not overwrite the file of the deleted
                                    // row.
                                    String newFileDataPath = FileHelper.getPrivateFilePath(fileUUID);

                                    FileHelper.copyFileItem(new File(oldFileDataPath), new File(newFileDataPath));

                                    if (Utils.getFolderPath(newFileDataPath).isEmpty()) {
                                        newFileDataPath = newFileDataPath;
                                    }
                                    insertFileEntry(context, fileUUID, newMemoUUID, newFileDataPath, fileCursor, true);

                                    // update content to link correctly with new file UUID
                                    content = cv.getAsString("content");
                                    // Every occurrence of the old file UUID in the memo content is
                                    // replaced, so embedded links point at the newly inserted file
                                    // row.
                                    content = content.replaceAll(oldFileUUID, fileUUID);
                                    cv.put("content", content);
                                }
                            } else { // when UUID doesn't conflict in current DB
                                String oldFileDataUri = fileCursor.getString(fileCursor.getColumnIndex("_data"));
                                String oldFileDataPath = com.samsung.android.app.memo.util.Utils.getAbsolutePath(context, oldFileDataUri);
                                String newFileDataPath = oldFileDataPath;
                                if (Utils.getFolderPath(newFileDataPath).isEmpty()) {
                                    newFileDataPath = newFileDataPath;
                                } else {
                                    newFileDataPath = Utils.getFolderPath(newFileDataPath) + fileUUID + ".blob";
                                }
                                insertFileEntry(context, fileUUID, newMemoUUID, newFileDataPath, fileCursor, false);
                            }

                            // an audio attachment is the memo's voice recording
                            if(fileCursor.getString(fileCursor.getColumnIndex("mime_type")).contains("audio")) {
                                vrUUID = fileUUID;
                            }

                        } while (fileCursor.moveToNext());
                    }

                    // vrfileUUID is written only when an audio attachment was found. Otherwise the
                    // column is left out of the insert.
                    if(vrUUID != null)
                        cv.put("vrfileUUID", vrUUID);

                    if(categoryCursor != null) {
                        categoryCursor.close();
                    }

                    // Looks for the memo's category among the backup's non-deleted categories.
                    // When none is found, the backup's categoryUUID is stored on the memo
                    // unchanged.
                    categoryCursor = checkDB.query("category",
                            null,
                            "UUID = ?" + " AND " + "isDeleted = 0",
                            new String[]{String.valueOf(catUUID)},
                            null,
                            null,
                            null);

                    // category table update
                    if(categoryCursor != null && categoryCursor.moveToFirst()) {
                        // Returns the UUID under which this category now exists in the current
                        // data, which may be an existing row's UUID or a fresh one.
                        catUUID = updateCategoryEntry(context, categoryCursor, newMemoUUID);
                    }

                    cv.put("categoryUUID", catUUID);

                    // The memo row is inserted last, after its files and category, so its
                    // vrfileUUID and categoryUUID refer to rows already written.
                    context.getContentResolver().insert(MemoContract.BASE_URI_MEMO, cv);
                } while (memoCursor.moveToNext());
            }

            // if there's category entry which doesn't belong to any memo
            updateCategories(context, checkDB);

        } catch(SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updateDB.", e);
        } finally {
            if(c != null) {
                c.close();
            }
            if(memoCursor != null) {
                memoCursor.close();
            }
            if(fileCursor != null) {
                fileCursor.close();
            }
            if(categoryCursor != null) {
                categoryCursor.close();
            }
            if(checkDB != null) {
                checkDB.close();
            }
        }
    }

    /**
     * Resolves a backup category by display name. With no match, the backup row is inserted,
     * keeping its UUID unless that UUID is taken. If the first match is deleted, a copy is
     * inserted under a new UUID. If it is live, that row's UUID is reused. The uuid argument is
     * returned unchanged when the query yields no cursor or throws.
     */
    private String updateCategoryEntry(Context context, Cursor categoryCursor, String uuid) {
        Cursor c = null;
        Cursor checkCategory = null;

        try {
            String catDisplayName = categoryCursor.getString(categoryCursor.getColumnIndex("_display_name"));

            c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY,
                    null,
                    "_display_name" + " = '" + Utils.forSQL(catDisplayName) + "'",
                    null,
                    null);
            if(c != null) {
                // No category with this name exists, so the backup category is inserted.
                if (c.getCount() == 0) { // check category duplication
                    ContentValues cv = new ContentValues();
                    uuid = categoryCursor.getString(categoryCursor.getColumnIndex("UUID"));

                    // check if there's same category uuid in category table
                    checkCategory = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build(), null, "UUID = ?", new String[]{String.valueOf(uuid)}, null);

                    // The UUID is already used by another row, so a fresh UUID is taken and the
                    // backup's sync values are dropped. Otherwise the sync values are kept with
                    // v_skipSync1Set set to 1.
                    if (checkCategory != null && checkCategory.getCount() != 0) {
                        // generate new UUID
                        uuid = UUIDHelper.newUUID();
                    } else {
                        cv.put("v_skipSync1Set", 1);
                        cv.put("sync1", categoryCursor.getLong(categoryCursor.getColumnIndex("sync1")));
                        cv.put("sync2", categoryCursor.getString(categoryCursor.getColumnIndex("sync2")));
                    }

                    cv.put("UUID", uuid);
                    cv.put("isDirty", categoryCursor.getInt(categoryCursor.getColumnIndex("isDirty")));
                    cv.put("isDeleted", categoryCursor.getInt(categoryCursor.getColumnIndex("isDeleted")));
                    cv.put("orderBy", categoryCursor.getInt(categoryCursor.getColumnIndex("orderBy")));
                    cv.put("_display_name", catDisplayName);

                    context.getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, cv);
                } else if(c != null && c.moveToFirst()) {
                    boolean isDeleted = (c.getInt(c.getColumnIndex("isDeleted")) == 1);

                    // The name matches only a deleted row, so a live copy is inserted under a new
                    // UUID without sync values.
                    if (isDeleted == true) {
                        uuid = UUIDHelper.newUUID();
                        ContentValues cv = new ContentValues();

                        cv.put("UUID", uuid);
                        cv.put("isDirty", categoryCursor.getInt(categoryCursor.getColumnIndex("isDirty")));
                        cv.put("isDeleted", categoryCursor.getInt(categoryCursor.getColumnIndex("isDeleted")));
                        cv.put("orderBy", categoryCursor.getInt(categoryCursor.getColumnIndex("orderBy")));
                        cv.put("_display_name", catDisplayName);

                        context.getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, cv);
                    } else {
                        uuid = c.getString(c.getColumnIndex("UUID"));
                    }
                } // ends else if
            } // ends 'if(c != null)'
        } catch(SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updateCategoryEntry.", e);
        } finally {
            if(c != null) {
                c.close();
            }
            if(checkCategory != null) {
                checkCategory.close();
            }
        }

        return uuid;
    }

    /**
     * Brings in backup categories that no memo pulled in. Each non-deleted backup category is
     * matched by display name against the current data, and the number of matches decides whether
     * a row is inserted. Cursors are replaced per iteration and closed in the finally block.
     */
    private void updateCategories(Context context, SQLiteDatabase checkDB) {
        Cursor categoryCursor = null;
        Cursor c = null;
        Cursor checkCategory = null;

        try {
            categoryCursor = checkDB.query("category", null,
                    "isDeleted = 0", null, null, null, null);

            if(categoryCursor != null && categoryCursor.moveToFirst()) {
                do {
                    String catDisplayName = categoryCursor.getString(categoryCursor.getColumnIndex("_display_name"));
                    String newCatUUID = categoryCursor.getString(categoryCursor.getColumnIndex("UUID"));

                    // check if there's same categoryname in category table
                    if(c != null)
                        c.close();
                    c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build(),
                            null,
                            "_display_name" + " = '" + Utils.forSQL(catDisplayName) + "'",
                            null,
                            null);

                    if(c != null) {
                        // The name is unused. The backup UUID is kept unless another row already
                        // has it, and in that case isSkipped makes insertCategoryEntry omit the
                        // sync values.
                        if (c.getCount() == 0) { // check category duplication
                            // Go ahead and insert and continue
                            if(checkCategory != null)
                                checkCategory.close();
                            checkCategory = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null,
                                    "UUID = ?", new String[]{String.valueOf(newCatUUID)}, null);
                            boolean isSkipped = false;
                            if (checkCategory != null && checkCategory.getCount() > 0) { // if category UUID is already in the DB
                                // Generate new UUID
                                newCatUUID = UUIDHelper.newUUID();
                                isSkipped = true;
                            }
                            insertCategoryEntry(context, newCatUUID, categoryCursor, isSkipped);
                        } else if(c.getCount() == 1) {// when category name is already in the DB
                            if(c.moveToFirst()) {
                                boolean isDeleted = (c.getInt(c.getColumnIndex("isDeleted")) == 1);

                                if (isDeleted == true) {
                                    newCatUUID = UUIDHelper.newUUID();
                                    insertCategoryEntry(context, newCatUUID, categoryCursor, true);
                                }
                            }
                        } else if(c.getCount() > 1) { // something goes wrong
                            if(checkCategory != null)
                                checkCategory.close();
                            checkCategory = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build(), null,
                                    "_display_name" + " = '" + Utils.forSQL(catDisplayName) + "' AND " + "isDeleted = 0",
                                    null,
                                    null);
                            if(checkCategory != null && checkCategory.getCount() == 0) {
                                insertCategoryEntry(context, newCatUUID, categoryCursor, true);
                            }
                        }
                    }
                } while(categoryCursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updateCategories.", e);
        } finally {
            if(categoryCursor != null) {
                categoryCursor.close();
            }
            if(c != null) {
                c.close();
            }
            if(checkCategory != null) {
                checkCategory.close();
            }
        }
    }

    /**
     * Copies an attachment's metadata from the backup cursor's current row. Both _data and _srcUri
     * are set to the given path. Sync values are kept only when the UUID is the original one, that
     * is when newUUID is false.
     */
    private void insertFileEntry(Context context,
                                 String fileUUID,
                                 String memoUUID,
                                 String fileDataPath,
                                 Cursor fileCursor,
                                 boolean newUUID) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UUID", fileUUID);
            cv.put("memoUUID", memoUUID);
            cv.put("mime_type", fileCursor.getString(fileCursor.getColumnIndex("mime_type")));
            cv.put("_display_name", fileCursor.getString(fileCursor.getColumnIndex("_display_name")));
            cv.put("_size", fileCursor.getLong(fileCursor.getColumnIndex("_size")));
            cv.put("orientation", fileCursor.getInt(fileCursor.getColumnIndex("orientation")));

            cv.put("_data", fileDataPath);
            cv.put("_srcUri", fileDataPath);

            if(newUUID == false) {
                cv.put("v_skipSync1Set", 1);
                cv.put("sync1", fileCursor.getLong(fileCursor.getColumnIndex("sync1")));
                cv.put("sync2", fileCursor.getString(fileCursor.getColumnIndex("sync2")));
            }
            context.getContentResolver().insert(MemoContract.BASE_URI_FILE, cv);
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in insertFileEntry.", e);
        }

    }

    /**
     * Unlike the other insert helpers, this one has no try/catch, so an SQLiteException reaches
     * the caller's handler and ends that caller's loop.
     */
    private void insertCategoryEntry(Context context, String newCatUUID, Cursor categoryCursor, boolean newUUID) {
        ContentValues cv = new ContentValues();
        cv.put("UUID", newCatUUID);
        cv.put("isDirty", categoryCursor.getInt(categoryCursor.getColumnIndex("isDirty")));
        cv.put("isDeleted", categoryCursor.getInt(categoryCursor.getColumnIndex("isDeleted")));
        cv.put("orderBy", categoryCursor.getInt(categoryCursor.getColumnIndex("orderBy")));
        cv.put("_display_name", categoryCursor.getString(categoryCursor.getColumnIndex("_display_name")));

        if(newUUID == false) {
            cv.put("v_skipSync1Set", 1);
            cv.put("sync1", categoryCursor.getLong(categoryCursor.getColumnIndex("sync1")));
            cv.put("sync2", categoryCursor.getString(categoryCursor.getColumnIndex("sync2")));
        }
        context.getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, cv);
    }

    /**
     * Reads the memos of a JSON backup, splitting overlong contents into several memos
     * and collecting their image and voice attachments.
     *
     * @param jsonPath The path of the Json file.
     */
    private List<MemoJSON> parseJSON(String jsonPath)
    {
        List<MemoJSON> list = new ArrayList<>();
        try
        {
            File jsonFile = new File(jsonPath);

            // The whole file is memory-mapped and decoded with the platform default charset. The
            // stream is closed even when decoding fails.
            FileInputStream stream = new FileInputStream(jsonFile);
            String jsonStr = null;
            try
            {
                FileChannel fc = stream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jsonStr = Charset.defaultCharset().decode(bb).toString();
            }
            finally
            {
                stream.close();
            }

            JSONObject jsonObj = new JSONObject(jsonStr);

            // Getting data JSON Array nodes
            JSONArray data = jsonObj.getJSONArray("MemoList");

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);

                String title = c.getString("title");
                long createdAt = c.getLong("createdAt");
                long lastModifiedAt = c.getLong("lastModifiedAt");
                String content = c.getString("content");
                // category and voice are optional. When either is absent it stays as an empty
                // string, which later means no category or no voice file.
                String categoryName = "";
                try {
                    categoryName = c.getString("category");
                } catch(JSONException e){
                    Logger.i(TAG, "Category doesn't exist in JSON.");
                }

                String voiceName = "";
                try {
                    voiceName = c.getString("voice");
                } catch(JSONException e){
                    Logger.i(TAG, "Voice doesn't exist in JSON.");
                }

                Logger.i(TAG, "title="+title);
                Logger.i(TAG, "content("+content.length()+"="+content);

                List<String> contentList = new ArrayList<>();

                if(content != null) {
                    int textLength = content.length();
                    if(textLength > RichEditor.mMaxCharSize){
                        // The number of parts is the ceiling of length divided by
                        // RichEditor.mMaxCharSize. For example, if that limit were 1000 and the
                        // content 2500 characters long, this gives 2 + 1 = 3 parts: [0,1000),
                        // [1000,2000) and [2000,2500).
                        int memoNumber = (textLength/RichEditor.mMaxCharSize) + ((textLength%RichEditor.mMaxCharSize>0) ? 1 : 0);
                        int j=0;
                        for(j=0; j<memoNumber; j++) {
                            String subContent = content.substring(j*RichEditor.mMaxCharSize, Math.min((j+1)*RichEditor.mMaxCharSize, textLength));
                            contentList.add(updateContent(subContent));
                        }
                    } else {
                        contentList.add(updateContent(content));
                    }
                } else {
                    contentList.add("");
                }
                Logger.i(TAG, "split into " + contentList.size());

                // Each part becomes its own memo with the same title, timestamps and category.
                // Fresh maps per part mean every part gets its own file UUIDs, including its own
                // voice entry when a voice name is present.
                for(String subContent: contentList) {
                    Map<String, String> imageMap = new HashMap<String, String>();
                    Map<String, String> voiceMap = new HashMap<String, String>();
                    subContent = updateContentAndAttList(subContent, imageMap, voiceName, voiceMap);
                    MemoJSON memoJSON = new MemoJSON(title, createdAt, lastModifiedAt, subContent, categoryName, imageMap, voiceMap);

                    list.add(memoJSON);
                }
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception in parseJSON(). ", e);
            // Any failure, whether I/O, JSON or runtime, discards the partly built list. restore()
            // then reports -1.
            list = null;
        }
        return list;
    }

    /**
     * Turns a plain export fragment into editor markup. Each <img src="name"/> becomes a tag with
     * the file URI, the image's EXIF rotation and altText="null". The text is then wrapped in <p>,
     * and each newline becomes a paragraph break. For example, a newline b becomes
     * <p>a</p><p>b</p>.
     */
    private String updateContent(String content) {
        Pattern p = Pattern.compile("<img src=\"(\\S+)\"/>");
        Matcher m = p.matcher(content);

        // The matcher scans the original text while replacements go into content. Each
        // replaceFirst therefore hits the first tag not yet rewritten, which is the one just
        // found, even when the same name appears twice.
        while (m.find()) {
            String attName = m.group(1);

            //Image path in the extracted resource folder, used for getting orientation
            String imagePath = Utils.concat(Utils.TMP_FOLDER_PATH, "resource/") + attName;
            //Replace tag <img src="name"/> to <img src="uri" orientation="o" altText="null"/>
            int orientation = getOrientation(imagePath);
            String imageTag = ("<img src=\"" + MemoContract.BASE_URI_FILE + "/" + attName + "\" orientation=\"" + orientation + "\" altText=\"" + "null" + "\"/>");
            content = content.replaceFirst(Pattern.quote("<img src=\"" + attName + "\"/>"), Matcher.quoteReplacement(imageTag));
        }

        String ret = "<p>" + content + "</p>";
        ret = ret.replace("\n", "</p><p>");

        return ret;
    }

    // For use with JSON parsed contents
    private String updateContentAndAttList(String content, Map<String, String> imageMap, String voiceName, Map<String, String> voiceMap) {
        // Matches the tags that updateContent produced. Each image gets a UUID that is unique
        // within this map, mapped to the extracted file under resource/. The src in content is
        // replaced with its prefix up to the last slash plus that UUID. For example, BASE/a.jpg
        // becomes BASE/U, where U is the new UUID.
        Pattern p = Pattern.compile("<img src=\"(\\S+)\" orientation");
        Matcher m = p.matcher(content);

        while (m.find()) {
            String attName = m.group(1);
            String fileUUID = UUIDHelper.newUUID();
            // Uniqueness is checked only against this part's own map.
            while(imageMap.containsKey(fileUUID)) {
                fileUUID = UUIDHelper.newUUID();
            }

            String imagePath = Utils.concat(Utils.TMP_FOLDER_PATH, "resource/") + Utils.getTitleWithExt(attName);
            imageMap.put(fileUUID, imagePath);

            int prefixIndex = attName.lastIndexOf("/");

            String prefix = "";
            // Without a slash in the src, the file provider URI followed by a slash is used as the
            // prefix.
            if(prefixIndex != -1) {
                prefix = attName.substring(0, prefixIndex+1);
            } else {
                prefix = MemoContract.BASE_URI_FILE + "/";
            }

            content = content.replaceFirst(Pattern.quote(attName), Matcher.quoteReplacement(prefix + fileUUID));
        }

        // A voice name adds exactly one entry, so voiceMap never holds more than one entry.
        if(voiceName.isEmpty() == false) {
            String voiceUUID = UUIDHelper.newUUID();
            String voicePath = Utils.concat(Utils.TMP_FOLDER_PATH, "resource/") + Utils.getTitleWithExt(voiceName);
            voiceMap.put(voiceUUID, voicePath);
        }

        return content;
    }

    /**
     * Maps the EXIF orientation tag to degrees: 90, 180 or 270. Any other tag value, including
     * undefined and the mirrored variants, gives 0. A file that cannot be read (IOException) also
     * gives 0.
     */
    private int getOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int degrees = 0;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
            return degrees;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Holds one memo part from the JSON export. imageMap and voiceMap map a new file UUID to the
     * extracted source path, and voiceMap has at most one entry.
     */
    private class MemoJSON {
        private String title;
        private long createdAt;
        private long lastModifiedAt;
        private String content;
        private String category;
        private Map<String, String> imageMap;
        private Map<String, String> voiceMap;

        public MemoJSON(String title, long createdAt, long lastModifiedAt,
                        String content, String category,
                        Map<String, String> imageMap, Map<String, String> voiceMap) {
            this.title = title;
            this.createdAt = createdAt;
            this.lastModifiedAt = lastModifiedAt;
            this.content = content;
            this.category = category;
            this.imageMap = imageMap;
            this.voiceMap = voiceMap;
        }
    }

    /**
     * Returns null for a blank name, and the memo is then stored without a category. Otherwise the
     * UUID of the first row with that display name is reused without looking at its isDeleted
     * value. Only when there is no such row is a new category inserted under a fresh UUID.
     */
    private String updateCategoryTable(String categoryName) {
        String categoryUUID = null;

        if (categoryName.trim().isEmpty() == false) {
            Cursor c = ctx.getContentResolver().query(MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build(), null, "_display_name" + " = " + "'" + Utils.forSQL(categoryName) + "'", null, null);
            if(c != null) {

                if (c.getCount() > 0 && c.moveToFirst()) {
                    categoryUUID = c.getString(c.getColumnIndex("UUID"));
                }
                c.close();
            }

            if(null == categoryUUID) {
                categoryUUID = UUIDHelper.newUUID();
                insertCategoryEntry(categoryUUID, categoryName);
            }
        }

        return categoryUUID;
    }

    /**
     * Places the new category after the existing ones. The non-deleted orderBy values are sorted
     * ascending, so the last row holds the maximum; for example, 0, 1 and 4 give 5. With no rows,
     * orderBy is 0.
     */
    private void insertCategoryEntry(String categoryUUID, String categoryName) {
        try {
            Cursor c = ctx.getContentResolver().query( MemoContract.BASE_URI_CATEGORY,
                    new String[]{"orderBy"},
                    "isDeleted IS 0",
                    null,
                    "orderBy" + " ASC");
            int orderBy = 0;
            if(c != null) {
                if(c.getCount() != 0) {
                    c.moveToLast();
                    orderBy = c.getInt(c.getColumnIndex("orderBy")) + 1;
                }
                c.close();
            }
            ContentValues cv = new ContentValues();
            cv.put("UUID", categoryUUID);
            cv.put("orderBy", orderBy);
            cv.put("_display_name", categoryName);

            ctx.getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, cv);
        } catch(SQLiteException e) {
            Logger.e(TAG, "SQLiteException occurred in insertCategoryEntry. ", e);
        }
    }

    /**
     * Each attachment is copied to the private file named by its UUID, and its row is inserted
     * only when the copy returns 0. Only the single voice entry is used. Map iteration order does
     * not matter because each row carries its own UUID.
     */
    private void updateFileTable(String memoUUID, Map<String, String> imageMap, Map<String, String> voiceMap) {
        if(imageMap.size() > 0) {
            for (Map.Entry<String, String> entry : imageMap.entrySet()) {
                String fileUUID = entry.getKey();
                String path = entry.getValue();

                int res = FileHelper.copyFileItem(new File(path), FileHelper.getPrivateFile(fileUUID));
                if (res == 0) {
                    insertFileEntry(memoUUID, fileUUID, path);
                }
            }
        }

        if(voiceMap.size() > 0) {
            Map.Entry<String, String> entry = voiceMap.entrySet().iterator().next();
            String fileUUID = entry.getKey();
            String path = entry.getValue();
            int res = FileHelper.copyFileItem(new File(path), FileHelper.getPrivateFile(fileUUID));
            if (res == 0) {
                insertFileEntry(memoUUID, fileUUID, path);
            }
        }
    }

    /**
     * Same copy-then-insert rule as above, applied to every entry of one map with no special
     * handling for voice.
     */
    private void updateFileTable(String memoUUID, Map<String, String> attMap) {
        for (Map.Entry<String, String> entry : attMap.entrySet()) {
            String fileUUID = entry.getKey();
            String path = entry.getValue();

            int res = FileHelper.copyFileItem(new File(path), FileHelper.getPrivateFile(fileUUID));
            if (res == 0) {
                insertFileEntry(memoUUID, fileUUID, path);
            }
        }
    }

    /**
     * The metadata comes from the extracted source file: mime type, file name, size and EXIF
     * orientation. _data and _srcUri point at the private copy made by updateFileTable.
     */
    private void insertFileEntry(String memoUUID, String fileUUID, String path) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UUID", fileUUID);
            cv.put("memoUUID", memoUUID);
            cv.put("mime_type", getMimeType(path));
            cv.put("_display_name", Utils.getTitleWithExt(path));
            cv.put("_size", new File(path).length());
            cv.put("orientation", getOrientation(path));

            String data = FileHelper.getPrivateFilePath(fileUUID);
            cv.put("_data", data);
            cv.put("_srcUri", data);

            ctx.getContentResolver().insert(MemoContract.BASE_URI_FILE, cv);
        } catch (SQLiteException e) {
            Logger.e(TAG, "SQLiteException occurred in insertFileEntry. ", e);
        }
    }

    /**
     * The extension including its dot, for example .jpg from /x/a.jpg, is reduced to jpg and
     * looked up in the platform's MIME table. The lookup returns null for unknown extensions.
     */
    private String getMimeType(String filePath) {
        String extension = filePath.substring(filePath.lastIndexOf("."));
        String type = MimeTypeMap.getFileExtensionFromUrl(extension);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
    }

    /**
     * categoryUUID is omitted when null. vrfileUUID is the voice map's only key, the same UUID
     * that updateFileTable used for the voice file row.
     */
    private void updateMemoTable(String memoUUID, MemoJSON memo, String categoryUUID, Map<String, String> voiceMap) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UUID", memoUUID);
            cv.put("createdAt", memo.createdAt);
            cv.put("lastModifiedAt", memo.lastModifiedAt);
            cv.put("title", memo.title);

            cv.put("content", memo.content);

            if(categoryUUID != null)
                cv.put("categoryUUID", categoryUUID);
            if(voiceMap.isEmpty() == false) {
                cv.put("vrfileUUID", voiceMap.entrySet().iterator().next().getKey());
            }

            ctx.getContentResolver().insert(MemoContract.BASE_URI_MEMO, cv);
        } catch (SQLiteException e) {
            Logger.e(TAG, "SQLiteException occurred in updateMemoTable. ", e);
        }
    }

    /**
     * Shows the dialog only for a live, resumed activity. The worker thread blocks on a semaphore
     * that starts with zero permits, until the UI thread has run the show step. An interrupt is
     * logged, and the restore goes on without waiting.
     */
    public void showDialog(final Activity context) {
        this.context = context;
        if(isContextAlive(context) && context.isResumed()) {
            final Semaphore mutex = new Semaphore(0);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && !progressDialog.isAdded()) {
                        progressDialog.show(context);
                    }
                    mutex.release();
                }
            });
            try {
                mutex.acquire();
            } catch (InterruptedException e) {
                Logger.e(TAG, "Error in acquiring mutex in showDialog.");
            }
        }
    }

    /**
     * Unlike showDialog, this does not wait for the UI thread, so run() can finish before the
     * dialog is dismissed.
     */
    public void hideDialog(final Activity context) {
        this.context = context;
        if(isContextAlive(context)) {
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

    /**
     * The in-progress flag is set first and cleared last. The dialog is created before showDialog
     * so that the UI runnable finds it non-null. restore() runs only after a successful decrypt
     * and extract. The response is sent whatever the outcome, as long as the code is one that
     * sendRestoreResponse maps.
     */
    @Override
    public void run() {
        SharedPref.setMemoRestoringInProcessFlag(ctx, true);
        progressDialog = ProgressBarDialog.newInstance(null, ctx.getString(R.string.migrating_memos_from_kies), true);

        showDialog(context);

        int res = decryptAndUnzip(this.filePath, this.sessionKey);

        if(res == 0) {
            res = restore();
        }
        sendRestoreResponse(ctx, res);

        hideDialog(context);
        SharedPref.setMemoRestoringInProcessFlag(ctx, false);
    }

}
