/*
 * Restores memos from an encrypted backup on a background thread and reports the outcome. run()
 * sets a restoring flag and shows a progress dialog, then decryptAndUnzip turns memo.bk into a
 * temporary zip and extracts it. If that succeeds, restore() copies attachments and imports either
 * a SQLite database or a JSON export into the memo content provider. The DB path merges memo, file
 * and category rows, giving new UUIDs where a local row conflicts; the JSON path converts text to
 * HTML, splits long content and builds category, file and memo rows. The fields are set once in
 * the constructor, except isDBRestoreFailed (written by updateDB, read by restore) and
 * progressDialog (created in run before showDialog needs it).
 */
package com.samsung.android.app.memo.control.core.migration.task;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.webkit.MimeTypeMap;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.sync.UUIDHelper;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.migration.dialog.ProgressBarDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * Runs the whole restore in run() off the UI thread; the dialog helpers post their work to the
 * activity's UI thread.
 */
public class RestoreMemoTask extends Thread {
    private static final String TAG = "RestoreMemoTask";
    /**
     * Values returned by getRestoreType; restore() treats RESTORE_TYPE_ERROR as a failed restore
     * with result -1.
     */
    private static final int RESTORE_TYPE_ERROR = 0;
    private static final int RESTORE_TYPE_DB = 1;
    private static final int RESTORE_TYPE_JSON = 2;

    /**
     * Activity that hosts the progress dialog; showDialog and hideDialog overwrite it with the
     * activity they are given.
     */
    private Activity context;
    /**
     * Context used for the content resolver, shared preferences, string resources and the app data
     * directory.
     */
    private Context ctx;
    private ProgressBarDialog progressDialog;
    private String filePath;
    private String source;
    /**
     * Password handed to decryptStream to derive the AES key.
     */
    private String sessionKey;
    /**
     * Passed unchanged into every restore response.
     */
    private String sessionTime;
    /**
     * Chooses the key derivation in decryptStream: 1 uses PBKDF2 with a stored salt, any other
     * value uses a plain SHA-256 hash.
     */
    private int securityLevel;
    /**
     * When true, cleanFiles also deletes the backup at filePath after import.
     */
    private boolean isFromSmartSwitch;
    /**
     * Set only when updateDB cannot open the extracted database; restore() then returns -1.
     */
    private boolean isDBRestoreFailed = false;

    public RestoreMemoTask(Activity activity, Context context, String filePath, String source, String sessionKey, String sessionTime, int securityLevel) {
        this.context = activity;
        this.ctx = context;
        this.filePath = filePath;
        this.source = source;
        this.sessionKey = sessionKey;
        this.sessionTime = sessionTime;
        this.securityLevel = securityLevel;
        // source must be non-null, since startsWith is called on it here.
        isFromSmartSwitch = source.startsWith("SmartSwitch");
    }

    /**
     * False for a null activity and for one that is finishing or already destroyed, so no UI work
     * is posted to a dead screen.
     */
    private boolean isContextAlive(Activity ctx) {
        return (ctx != null && !(ctx.isDestroyed() || ctx.isFinishing()));
    }

    /**
     * Maps the internal result code to the two status numbers of the response; a code other than
     * 0, -1 or -4 sends no response at all.
     */
    private void sendRestoreResponse(Context context, int result) {
        if (result == 0) {
            // success
            MigrationHelper.getInstance().sendRestoreResponse(context, source, sessionTime, 0, 0);
        } else if (result == -1) {
            // fail
            MigrationHelper.getInstance().sendRestoreResponse(context, source, sessionTime, 1, 1);
        } else if (result == -4) {
            // insufficient storage
            MigrationHelper.getInstance().sendRestoreResponse(context, source, sessionTime, 1, 2);
        }
    }

    /**
     * Hashes the UTF-8 password with SHA-256 and keeps only the first 16 of the 32 digest bytes,
     * giving a 128-bit AES key; there is no salt, so the same password always yields the same key.
     */
    private SecretKeySpec generateSHA256SecretKey(String password) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password.getBytes("UTF-8"));
        byte[] keys = new byte[16];
        System.arraycopy(digest.digest(), 0, keys, 0, keys.length);
        SecretKeySpec result = new SecretKeySpec(keys, "AES");
        return result;
    }

    /**
     * Derives a 256-bit key (32 bytes) with PBKDF2-HMAC-SHA1 over 1000 iterations and the given
     * salt, and wraps it as an AES key.
     */
    public SecretKeySpec generatePBKDF2SecretKey(String password, byte[] salt)
            throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        int iterations = 1000;
        int outputKeyLength = 256;
        char[] passwordChars = password.toCharArray();

        SecretKeyFactory secretKeyFactory = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec keySpec = new PBEKeySpec(passwordChars, salt, iterations,
                outputKeyLength);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);

        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }

    /**
     * Expects the stream to start with an IV one cipher block long, then for security level 1 a
     * 16-byte salt, then the ciphertext; the header reads must happen in this order so the
     * returned stream begins exactly at the ciphertext.
     */
    private InputStream decryptStream(InputStream inputStream, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // AES has a 16-byte block, so the IV is 16 bytes.
        byte[] iv = new byte[cipher.getBlockSize()];
        inputStream.read(iv);
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

        SecretKeySpec secretKeySpec;
        // level 1: key derived with PBKDF2 from a salt stored after the IV
        if (securityLevel == 1) {
            byte[] salt = new byte[16];
            inputStream.read(salt);
            secretKeySpec = generatePBKDF2SecretKey(password, salt);
        } else {
            secretKeySpec = generateSHA256SecretKey(password);
        }
        // Init does not check the password; a wrong key only shows up when the returned stream is
        // read, which then surfaces inside decryptAndUnzip.
        cipher.init(Cipher.DECRYPT_MODE,  secretKeySpec, ivSpec);

        return new CipherInputStream(inputStream, cipher);
    }

    /**
     * Returns 0 on success, -1 on any failure, and -4 when the failure message reports ENOSPC (no
     * space left). Decrypted bytes are streamed into memo.zip in the temporary folder, which is
     * then extracted there with zip4j and deleted.
     */
    private int decryptAndUnzip(String directory, String password) {
        InputStream inputStream = null;
        InputStream inputStreamData = null;
        OutputStream outputStream = null;
        int result = 0;
        try {
            Logger.d(TAG, "restoreMemoDB: targetDir = " + directory);
            // directory is the backup location from filePath; the encrypted archive inside it is
            // always named memo.bk.
            inputStream = new FileInputStream(Utils.concat(directory, "memo.bk"));
            inputStreamData = decryptStream(inputStream,  password);

            // Creates the temporary folder if needed; the result of mkdirs is ignored because the
            // folder may already exist.
            new File(Utils.TMP_FOLDER_PATH).mkdirs();
            outputStream = new FileOutputStream(Utils.concat(Utils.TMP_FOLDER_PATH, "memo.zip"));

            int readcount = 0;
            byte[] buffer = new byte[16 * 1024];
            // Copies in 16 KiB chunks until read returns -1, the end of the decrypted data.
            while ((readcount = inputStreamData.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, readcount);
            }

            ZipFile zipFile = new ZipFile(Utils.concat(Utils.TMP_FOLDER_PATH, "memo.zip"));
            zipFile.extractAll(Utils.TMP_FOLDER_PATH);
            new File(Utils.concat(Utils.TMP_FOLDER_PATH, "memo.zip")).delete();
        } catch (Exception e) {
            Logger.d(TAG, "Exception occurred when restoring memo.db.", e);
            result = -1;
            // Distinguishes a full disk from other errors so the response can report insufficient
            // storage instead of a generic failure.
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                result = -4;
            }
        } finally {
            // Errors while closing are only logged and do not change the returned result.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStreamData != null) {
                    inputStreamData.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, "IOException occurred when closing streams in restoreMemoDB.", e);
            }
        }
        return result;
    }

    /**
     * Copies the extracted app_attach folder into the app's data directory and, only if that copy
     * returns 0, imports the data. The result is the copy's code when it fails, -1 when the
     * database cannot be opened, the JSON cannot be parsed or neither data file exists, and 0
     * otherwise; errors inside individual DB rows are logged and do not change it.
     */
    private int restore() {
        int result = FileHelper.copyFileItem(new File(Utils.concat(Utils.TMP_FOLDER_PATH, "app_attach")),
                new File(ctx.getApplicationInfo().dataDir + "/app_attach"),
                false);
        if (result == 0) {
            int restoreType = getRestoreType();
            switch (restoreType) {
                case RESTORE_TYPE_DB:
                    String memoDBPath = Utils.concat(Utils.TMP_FOLDER_PATH, "memo.db");
                    String widgetPrefPath = Utils.concat(Utils.TMP_FOLDER_PATH, "widgetPref.xml");
                    // Widget preferences come from widgetPref.xml, extracted next to memo.db, and
                    // are applied after the memo rows.
                    updateDB(ctx, memoDBPath);
                    updateWidgetData(ctx, widgetPrefPath);
                    // Runs after both updates so the database and temporary attachment copies are
                    // removed only once they have been read.
                    cleanFiles(memoDBPath, "app_attach");
                    if (isDBRestoreFailed) {
                        result = -1;
                    }
                    break;
                case RESTORE_TYPE_JSON:
                    String memoJSONPath = Utils.concat(Utils.TMP_FOLDER_PATH, "memo.json");
                    List<MemoJSON> memosInJSON = parseJSON(memoJSONPath);
                    // parseJSON returns null for any parse error, which fails the whole restore;
                    // an empty MemoList instead yields an empty list and a result of 0.
                    if (memosInJSON == null) {
                        result = -1;
                        break;
                    }
                    for (MemoJSON memo : memosInJSON) {
                        // A memo whose title and content already exist locally is skipped, so
                        // running the restore twice does not duplicate JSON memos.
                        if (!MemoDataHandler.isMemoExist(ctx, memo.title, memo.content)) {
                            String memoUUID = UUIDHelper.newUUID();
                            // Resolves the category and stores the files before inserting the
                            // memo, because the memo row refers to both the category UUID and the
                            // first voice file UUID.
                            String categoryUUID = updateCategoryTable(memo.category);
                            updateFileTable(memoUUID, memo.imageMap, memo.voiceMap);
                            updateMemoTable(memoUUID, memo, categoryUUID, memo.voiceMap);
                        }
                    }
                    // Removes memo.json and the extracted resource folder that updateFileTable
                    // copied from.
                    cleanFiles(memoJSONPath, "resource");
                    break;
                case RESTORE_TYPE_ERROR:
                    result = -1;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Deletes the given data file and the named folder under the temporary path; for the source
     * flagged in the constructor it also deletes the backup at filePath.
     */
    private void cleanFiles(String path, String folderName) {
        File file = new File(path);
        FileHelper.deleteFileItem(file);
        File file1 = new File(Utils.concat(Utils.TMP_FOLDER_PATH, folderName));
        FileHelper.deleteFileItem(file1);
        if (isFromSmartSwitch) {
            FileHelper.deleteFileItem(new File(filePath));
        }
    }

    /**
     * memo.db takes precedence: when both memo.db and memo.json were extracted, the database path
     * is used.
     */
    private int getRestoreType() {
        String memoDBPath = Utils.concat(Utils.TMP_FOLDER_PATH, "memo.db");
        File memoDBFile = new File(memoDBPath);

        if (memoDBFile.exists()) {
            return RESTORE_TYPE_DB;
        } else {
            String memoJSONPath = Utils.concat(Utils.TMP_FOLDER_PATH, "memo.json");
            File memoJSONFile = new File(memoJSONPath);
            if (memoJSONFile.exists()) {
                return RESTORE_TYPE_JSON;
            }
        }
        return RESTORE_TYPE_ERROR;
    }

    /**
     * Reads the extracted widget preferences as plain text, not as XML. Each line holding a whole
     * element such as <string name="widgetID12">abc</string> becomes putString("widgetID12",
     * "abc"), added to the existing widgetPref preferences. A missing file is only printed, and
     * the commit and refresh broadcast still happen.
     */
    private void updateWidgetData(Context context, String path) {
        SharedPreferences widgetpref = context.getSharedPreferences("widgetPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor widgetDataEditor = widgetpref.edit();

        FileInputStream fis = null;
        BufferedReader bufferReader = null;

        try {
            fis = new FileInputStream(path);

            bufferReader = new BufferedReader(new InputStreamReader(fis));
            String widgetIdTag = "<string name=\"widgetID";
            String idEndTag = "\">";
            String stringEndTag = "</string>";
            String readline = "";
            while ((readline = bufferReader.readLine()) != null) {
                int startIDindex = 0;
                int endIDindex = 0;
                int endStringindex = 0;
                String widgetID = "";
                String mUUID = "";
                if (readline.contains(widgetIdTag)) {
                    startIDindex = readline.indexOf(widgetIdTag);
                    // The first "\"> " on the line ends the id and the first closing tag ends the
                    // value, so each matching element must sit on one line.
                    endIDindex = readline.indexOf(idEndTag);
                    endStringindex = readline.indexOf(stringEndTag);
                    widgetID = readline.substring(startIDindex + widgetIdTag.length(), endIDindex);
                    mUUID = readline.substring(endIDindex + idEndTag.length(), endStringindex);
                    widgetDataEditor.putString("widgetID" + widgetID, mUUID);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the reader and file stream beneath it, so
                // fis is closed directly only when the reader was never built.
                if (bufferReader != null) {
                    bufferReader.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so the preferences are stored before widgets are asked to
        // refresh.
        widgetDataEditor.commit();
        Intent intent = new Intent("com.samsung.android.widget.memo.UPDATE_ALL_WIDGET");
        Logger.d("memo restore", "widget update send");
        context.sendBroadcast(intent);
    }

    /**
     * Opens the extracted database read-only and merges each live memo into the provider. A memo
     * whose UUID is missing locally keeps its UUID and sync values; one that exists live with the
     * same lastModifiedAt is skipped; any other match is inserted as a copy under a new UUID. Each
     * memo's file rows and category are resolved before the memo row is inserted, and
     * updateCategories then adds the remaining categories. An SQLiteException stops the remaining
     * memos but the finally block still closes every cursor and the database.
     */
    private void updateDB(Context context, String path) {
        SQLiteDatabase checkDB = null;
        Cursor memoCursor = null;
        Cursor fileCursor = null;
        Cursor categoryCursor = null;
        Cursor cursor = null;

        try {
            // An open failure is only logged here; the null check below turns it into
            // isDBRestoreFailed so restore() reports -1.
            checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Logger.e(TAG, "DB doesn't exist.", e);
        }
        if (checkDB == null) {
            Logger.e(TAG, "DB can't be opened.");
            isDBRestoreFailed = true;
            return;
        }
        try {
            String memoSelection = "isDeleted = 0";
            memoCursor = checkDB.query("memo", null, memoSelection, null, null, null, null);
            if (memoCursor != null && memoCursor.moveToFirst()) {
                do {
                    String uuid = memoCursor.getString(memoCursor.getColumnIndex("UUID"));
                    // _data is stored as a relative path; it is made absolute here for copying and
                    // turned back with getRelativePath when the row is inserted.
                    String data = Utils.getAbsolutePath(context, memoCursor.getString(memoCursor.getColumnIndex("_data")));
                    String content = memoCursor.getString(memoCursor.getColumnIndex("content"));
                    ContentValues cv = new ContentValues();
                    long lastModifiedAt = memoCursor.getLong(memoCursor.getColumnIndex("lastModifiedAt"));
                    // Each cursor variable is reused across iterations and closed before it is
                    // reassigned, so at most one cursor per variable is open; the finally block
                    // closes the last ones.
                    if (fileCursor != null) {
                        fileCursor.close();
                    }
                    String fileSelection = "memoUUID = '" + Utils.forSQL(uuid) + "'" + " AND " + "isDeleted = 0";
                    fileCursor = checkDB.query("file", null, fileSelection, null, null, null, null);
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The local lookup uses the "force" fragment URI, and the row's isDeleted
                    // value is checked below to tell deleted local memos from live ones.
                    Uri memoUri = MemoContract.BASE_URI_MEMO.buildUpon().fragment("force").build();
                    String selection = "UUID = '" + Utils.forSQL(uuid) + "'";
                    cursor = context.getContentResolver().query(memoUri,
                            null, selection, null, null);
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        // same memo already present and unchanged: skip it
                        if (cursor.getInt(cursor.getColumnIndex("isDeleted")) != 1
                                && cursor.getLong(cursor.getColumnIndex("lastModifiedAt")) == lastModifiedAt) {
                            // In a do-while, continue jumps to the moveToNext condition, so the
                            // loop still advances to the next memo.
                            continue;
                        }

                        // The conflicting memo is imported under a fresh UUID; its blob is copied
                        // to <folder><newUUID>.blob only when it lies inside the app_attach
                        // folder, and _data is renamed whenever a folder part exists.
                        uuid = UUIDHelper.newUUID();
                        if (isInAttachFolder(data)) {
                            FileHelper.copyFileItem(new File(data), new File(Utils.getFolderPath(data) + uuid + ".blob"), true);
                        }

                        if (!Utils.getFolderPath(data).isEmpty()) {
                            data = Utils.getFolderPath(data) + uuid + ".blob";
                        }
                    } else {
                        // Only for memos new to this device: the backup's sync1 and sync2 values
                        // are kept and v_skipSync1Set is set alongside them.
                        cv.put("v_skipSync1Set", 1);
                        cv.put("sync1", memoCursor.getLong(memoCursor.getColumnIndex("sync1")));
                        cv.put("sync2", memoCursor.getString(memoCursor.getColumnIndex("sync2")));
                    }
                    String categoryUUID = memoCursor.getString(memoCursor.getColumnIndex("categoryUUID"));

                    cv.put("UUID", uuid);
                    cv.put("isDirty", memoCursor.getInt(memoCursor.getColumnIndex("isDirty")));
                    cv.put("isDeleted", memoCursor.getInt(memoCursor.getColumnIndex("isDeleted")));
                    cv.put("createdAt", memoCursor.getLong(memoCursor.getColumnIndex("createdAt")));
                    cv.put("lastModifiedAt", memoCursor.getLong(memoCursor.getColumnIndex("lastModifiedAt")));
                    cv.put("title", memoCursor.getString(memoCursor.getColumnIndex("title")));
                    cv.put("content", content);
                    cv.put("strippedContent", memoCursor.getString(memoCursor.getColumnIndex("strippedContent")));
                    cv.put("_data", Utils.getRelativePath(data));

                    // getColumnIndex returns -1 when the backup's memo table lacks a column;
                    // xmlContent is then rebuilt from the HTML content, display_Content falls back
                    // to strippedContent, and isFavorite is left unset.
                    if (memoCursor.getColumnIndex("xmlContent") != -1) {
                        cv.put("xmlContent", memoCursor.getString(memoCursor.getColumnIndex("xmlContent")));
                    } else {
                        cv.put("xmlContent", getXmlContent(content));
                    }

                    if (memoCursor.getColumnIndex("display_Content") != -1) {
                        cv.put("display_Content", memoCursor.getString(memoCursor.getColumnIndex("display_Content")));
                    } else {
                        cv.put("display_Content", memoCursor.getString(memoCursor.getColumnIndex("strippedContent")));
                    }

                    if (memoCursor.getColumnIndex("isFavorite") != -1) {
                        cv.put("isFavorite", memoCursor.getString(memoCursor.getColumnIndex("isFavorite")));
                    }

                    // update vrfileUUID
                    String vrfileUUID = null;

                    // update fileUUID;
                    if (fileCursor != null && fileCursor.getCount() > 0 && fileCursor.moveToFirst()) {
                        do {
                            String fileUUID = fileCursor.getString(fileCursor.getColumnIndex("UUID"));
                            String originalUUID = fileUUID;

                            if (cursor != null) {
                                cursor.close();
                            }
                            Uri fileUri = MemoContract.BASE_URI_FILE.buildUpon().fragment("force").build();
                            String selectionUUID = "UUID = '" + Utils.forSQL(fileUUID) + "'";
                            cursor = context.getContentResolver().query(fileUri, null, selectionUUID, null, null);

                            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                if (cursor.getInt(cursor.getColumnIndex("isDeleted")) == 1) {
                                    fileUUID = UUIDHelper.newUUID();
                                    String fileData = Utils.getAbsolutePath(context, fileCursor.getString(fileCursor.getColumnIndex("_data")));
                                    String newFileData = FileHelper.getPrivateFilePath(fileUUID);
                                    if (isInAttachFolder(fileData)) {
                                        FileHelper.copyFileItem(new File(fileData), new File(newFileData), true);
                                    }
                                    if (!Utils.getFolderPath(newFileData).isEmpty()) {
                                    }
                                    insertFileEntry(context, fileUUID, uuid, newFileData, fileCursor, true);
                                    // Reads the content back from cv rather than the cursor so
                                    // replacements for several files accumulate; a null content
                                    // becomes an empty string.
                                    content = cv.getAsString("content");
                                    cv.put("content", (content != null) ? content.replaceAll(originalUUID, fileUUID) : "");
                                }
                            } else {
                                String fileData = Utils.getAbsolutePath(context, fileCursor.getString(fileCursor.getColumnIndex("_data")));
                                if (!Utils.getFolderPath(fileData).isEmpty()) {
                                    fileData = Utils.getFolderPath(fileData) + fileUUID + ".blob";
                                }
                                insertFileEntry(context, fileUUID, uuid, fileData, fileCursor, false);
                            }

                            // Every audio file overwrites vrfileUUID, so with two audio
                            // attachments the memo points to the last one.
                            if (fileCursor.getString(fileCursor.getColumnIndex("mime_type")).contains("audio")) {
                                vrfileUUID = fileUUID;
                            }

                        } while (fileCursor.moveToNext());
                    }
                    if (vrfileUUID != null) {
                        cv.put("vrfileUUID", vrfileUUID);
                    }

                    // update category
                    if (categoryCursor != null) {
                        categoryCursor.close();
                    }
                    // Looks up the memo's category in the backup, ignoring deleted categories.
                    String categorySelection = "UUID = '" + Utils.forSQL(categoryUUID) + "'" + " AND " + "isDeleted = 0";
                    categoryCursor = checkDB.query("category", null, categorySelection, null, null, null, null);

                    // updateCategoryEntry returns the local UUID to store; if the backup has no
                    // live category with this UUID, the backup's categoryUUID is stored unchanged.
                    if (categoryCursor != null && categoryCursor.moveToFirst()) {
                        categoryUUID = updateCategoryEntry(context, categoryCursor, uuid);
                    }
                    cv.put("categoryUUID", categoryUUID);
                    // insert all data into database
                    context.getContentResolver().insert(MemoContract.BASE_URI_MEMO, cv);

                } while (memoCursor.moveToNext());
            }
            // Runs after all memos so categories created for memos are found by name and not
            // inserted again; it adds backup categories no memo referred to.
            updateCategories(context, checkDB);
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updateDB.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (memoCursor != null) {
                memoCursor.close();
            }
            if (fileCursor != null) {
                fileCursor.close();
            }
            if (categoryCursor != null) {
                categoryCursor.close();
            }
            if (checkDB != null) {
                checkDB.close();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing, and the appended separator makes
     * only real descendants match, so a sibling such as app_attach2 returns false; a null path or
     * an I/O error also returns false.
     */
    private boolean isInAttachFolder(String path) {
        if (path == null) {
            return false;
        }
        try {
            String base = new File(ctx.getApplicationInfo().dataDir + "/app_attach").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Finds or creates the local category for a backup category row by display name and returns
     * its UUID. With no live name match it inserts the backup category, keeping its UUID and sync
     * values unless that UUID is already taken (then a new UUID and no sync values). When the
     * first name match is deleted, it inserts a new copy under a new UUID; otherwise it returns
     * the match's UUID. The uuid argument is returned when no branch assigns it.
     */
    private String updateCategoryEntry(Context context, Cursor categoryCursor, String uuid) {
        Cursor cursor = null;
        Cursor usedCursor = null;
        try {
            String category = categoryCursor.getString(categoryCursor.getColumnIndex("_display_name"));
            String categorySelection = "_display_name = '" + Utils.forSQL(category) + "'";
            // This name lookup uses the plain category URI, while the UUID check below uses the
            // "force" URI.
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null, categorySelection, null, null);

            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    ContentValues cv = new ContentValues();
                    uuid = categoryCursor.getString(categoryCursor.getColumnIndex("UUID"));

                    String usedSelection = "UUID = '" +
                            Utils.forSQL(uuid) + "'";
                    usedCursor = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build(), null, usedSelection, null, null);

                    if (usedCursor != null && usedCursor.getCount() != 0) {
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
                    cv.put("_display_name", category);
                    context.getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, cv);
                } else if (cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex("isDeleted")) == 1) {
                        uuid = UUIDHelper.newUUID();
                        ContentValues cv = new ContentValues();
                        cv.put("UUID", uuid);
                        cv.put("isDirty", categoryCursor.getInt(categoryCursor.getColumnIndex("isDirty")));
                        cv.put("isDeleted", categoryCursor.getInt(categoryCursor.getColumnIndex("isDeleted")));
                        cv.put("orderBy", categoryCursor.getInt(categoryCursor.getColumnIndex("orderBy")));
                        cv.put("_display_name", category);
                        context.getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, cv);
                    } else {
                        uuid = cursor.getString(cursor.getColumnIndex("UUID"));
                    }
                }
            }

        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updateCategoryEntry.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (usedCursor != null) {
                usedCursor.close();
            }
        }
        return uuid;
    }

    /**
     * Adds live backup categories by display name, checked against the "force" category URI. No
     * name match: insert, keeping the backup UUID and sync values unless that UUID is already used
     * (then a new UUID, no sync values). Exactly one match: insert a copy under a new UUID only if
     * that match is deleted. Several matches: insert with the backup UUID only when none of them
     * is live.
     */
    private void updateCategories(Context context, SQLiteDatabase checkDB) {
        Cursor categoryCursor = null;
        Cursor cursor = null;
        Cursor usedCursor = null;
        try {
            String categorySelection = "isDeleted = 0";
            categoryCursor = checkDB.query("category", null, categorySelection, null, null, null, null);
            if (categoryCursor != null && categoryCursor.moveToFirst()) {
                do {
                    String category = categoryCursor.getString(categoryCursor.getColumnIndex("_display_name"));
                    String categoryUUID = categoryCursor.getString(categoryCursor.getColumnIndex("UUID"));
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (usedCursor != null) {
                        // usedCursor is nulled because an iteration may not reassign it, and the
                        // finally block would otherwise close it a second time; cursor needs no
                        // reset because it is reassigned right away.
                        usedCursor.close();
                        usedCursor = null;
                    }

                    Uri categoryUri = MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build();
                    String selection = "_display_name = '" + Utils.forSQL(category) + "'";
                    cursor = context.getContentResolver().query(categoryUri, null, selection, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            String usedSelection = "UUID = '" + Utils.forSQL(categoryUUID) + "'";
                            usedCursor = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null, usedSelection, null, null);
                            boolean skipSync = false;
                            if (usedCursor != null && usedCursor.getCount() > 0) {
                                categoryUUID = UUIDHelper.newUUID();
                                skipSync = true;
                            }
                            insertCategoryEntry(context, categoryUUID, categoryCursor, skipSync);
                        } else if (cursor.getCount() == 1) {
                            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("isDeleted")) == 1) {
                                String newUUID = UUIDHelper.newUUID();
                                insertCategoryEntry(context, newUUID, categoryCursor, true);
                            }
                        } else if (cursor.getCount() > 1) {
                            String categoryUniqueSelection = "_display_name = '" + Utils.forSQL(category) + "'" + " AND " + "isDeleted = 0";
                            usedCursor = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build(), null, categoryUniqueSelection, null, null);
                            if (usedCursor != null && usedCursor.getCount() == 0) {
                                insertCategoryEntry(context, categoryUUID, categoryCursor, true);
                            }
                        }
                    }
                } while (categoryCursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updateCategories.", e);
        } finally {
            if (categoryCursor != null) {
                categoryCursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            if (usedCursor != null) {
                usedCursor.close();
            }
        }
    }

    /**
     * Inserts a file row whose metadata comes from the backup's file row, with both _data and
     * _srcUri set to path; sync1, sync2 and v_skipSync1Set are copied only when skipSync is false.
     */
    private void insertFileEntry(Context context, String fileUUID, String memoUUID, String path, Cursor fileCursor, boolean skipSync) {
        try {
            ContentValues fileCV = new ContentValues();
            fileCV.put("UUID", fileUUID);
            fileCV.put("memoUUID", memoUUID);
            fileCV.put("mime_type", fileCursor.getString(fileCursor.getColumnIndex("mime_type")));
            fileCV.put("_display_name", fileCursor.getString(fileCursor.getColumnIndex("_display_name")));
            fileCV.put("_size", fileCursor.getLong(fileCursor.getColumnIndex("_size")));
            fileCV.put("orientation", fileCursor.getInt(fileCursor.getColumnIndex("orientation")));
            fileCV.put("_data", path);
            fileCV.put("_srcUri", path);

            if (!skipSync) {
                fileCV.put("v_skipSync1Set", 1);
                fileCV.put("sync1", fileCursor.getLong(fileCursor.getColumnIndex("sync1")));
                fileCV.put("sync2", fileCursor.getString(fileCursor.getColumnIndex("sync2")));
            }

            context.getContentResolver().insert(MemoContract.BASE_URI_FILE, fileCV);

        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in insertFileEntry.", e);
        }
    }

    /**
     * Copies a backup category row under the given UUID; as with files, skipSync true leaves out
     * the sync values and v_skipSync1Set.
     */
    private void insertCategoryEntry(Context context, String categoryUUID, Cursor categoryCursor, boolean skipSync) {
        ContentValues categoryCV = new ContentValues();
        categoryCV.put("UUID", categoryUUID);
        categoryCV.put("isDirty", categoryCursor.getInt(categoryCursor.getColumnIndex("isDirty")));
        categoryCV.put("isDeleted", categoryCursor.getInt(categoryCursor.getColumnIndex("isDeleted")));
        categoryCV.put("orderBy", categoryCursor.getInt(categoryCursor.getColumnIndex("orderBy")));
        categoryCV.put("_display_name", categoryCursor.getString(categoryCursor.getColumnIndex("_display_name")));

        if (!skipSync) {
            categoryCV.put("v_skipSync1Set", 1);
            categoryCV.put("sync1", categoryCursor.getLong(categoryCursor.getColumnIndex("sync1")));
            categoryCV.put("sync2", categoryCursor.getString(categoryCursor.getColumnIndex("sync2")));
        }

        context.getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, categoryCV);
    }

    /**
     * Memory-maps the whole file and decodes it with the platform default charset, then expects an
     * object with a "MemoList" array. Each entry needs title, createdAt, lastModifiedAt and
     * content; category and voice default to "". Any other error, such as a missing required key,
     * discards the whole list and returns null.
     */
    private List<MemoJSON> parseJSON(String path) {
        List<MemoJSON> memosInJSON = new ArrayList<MemoJSON>();
        try {
            File JSONFile = new File(path);
            FileInputStream stream = new FileInputStream(JSONFile);
            String jString = null;
            try {
                FileChannel fc = stream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jString = Charset.defaultCharset().decode(bb).toString();
            } finally {
                stream.close();
            }

            JSONObject jsonObj = new JSONObject(jString);
            JSONArray memoJSONArray = jsonObj.getJSONArray("MemoList");

            for (int i = 0; i < memoJSONArray.length(); i++) {
                JSONObject jsonMemo = memoJSONArray.getJSONObject(i);
                String title = jsonMemo.getString("title");
                long createdAt = jsonMemo.getLong("createdAt");
                long lastModifiedAt = jsonMemo.getLong("lastModifiedAt");
                String content = jsonMemo.getString("content");
                String category = "";
                try {
                    category = jsonMemo.getString("category");
                } catch (JSONException e) {
                    Logger.i(TAG, "Category doesn't exist in JSON.");
                }

                String voice = "";
                try {
                    voice = jsonMemo.getString("voice");
                } catch (JSONException e) {
                    Logger.i(TAG, "Voice doesn't exist in JSON.");
                }

                List<String> memoList = new ArrayList<String>();

                if (content != null) {
                    int textLength = content.length();
                    if (textLength > RichEditor.mMaxCharSize) {
                        // Ceiling division: if the limit were 1000, a 2500-character text would
                        // give 2 + 1 = 3 memos covering [0,1000), [1000,2000) and [2000,2500),
                        // each converted to HTML separately.
                        int memoNumber = (textLength / RichEditor.mMaxCharSize) + (textLength % RichEditor.mMaxCharSize > 0 ? 1 : 0);
                        String subStr = "";
                        for (int j = 0; j < memoNumber; j++) {
                            subStr = content.substring(j * RichEditor.mMaxCharSize, Math.min(((j + 1) * RichEditor.mMaxCharSize), textLength));
                            subStr = updateContent(subStr);
                            memoList.add(subStr);
                        }
                    } else {
                        content = updateContent(content);
                        memoList.add(content);
                    }

                } else {
                    memoList.add("");
                }
                String subStr = "";
                // Each chunk becomes its own MemoJSON with the same title, timestamps and category
                // and its own image map; the voice file is added to every chunk under a fresh
                // UUID.
                for (String s : memoList) {
                    subStr = s;
                    Map<String, String> imageMap = new HashMap<String, String>();
                    Map<String, String> voiceMap = new HashMap<String, String>();
                    subStr = updateContentAndAttList(subStr, imageMap, voice, voiceMap);

                    MemoJSON memo = new MemoJSON(title, createdAt, lastModifiedAt, subStr, category, imageMap, voiceMap);
                    memosInJSON.add(memo);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in parseJSON(). ", e);
            memosInJSON = null;
        }
        return memosInJSON;

    }

    /**
     * Builds the XML form with Utils.getXmlContent, turns the marked first paragraph opener back
     * into a plain <p> and trims the result.
     */
    private String getXmlContent(String content) {
        return Utils.getXmlContent(content)
                .replace("<p value=\"memo2\" >", "<p>")
                .trim();
    }

    /**
     * Turns plain text into the editor's HTML. Runs of two or more spaces become &nbsp; ("a  b"
     * becomes "a&nbsp;&nbsp;b", while "a b" stays as it is), line breaks become paragraph breaks,
     * and the text is filtered and round-tripped through Html. Escaped image references are then
     * turned into real img tags, and the result is wrapped in the marked paragraph.
     */
    private String updateContent(String content) {
        content = content.replaceAll("((?<= ) | (?= ))", "&nbsp;");
        Spanned s = Html.fromHtml(HtmlUtil.filterHtml(content.replace("\n", "</p>" + "<p>")));
        // Turns paragraph tags that the round trip left escaped back into real tags.
        String html = HtmlUtil.toHtml(s).replace("&lt;p&gt;", "<p>").replace("&lt;/p&gt;", "</p>");
        Pattern p = Pattern.compile("&lt;img src=&quot;(\\S+)&quot;/&gt;");
        Matcher m = p.matcher(html);

        while (m.find()) {
            String attName = m.group(1);
            String imagePath = Utils.concat(Utils.TMP_FOLDER_PATH, "resource/") + Utils.getTitleWithExt(attName);
            int orientation = getOrientation(imagePath);
            // Quoting makes the image name literal in both pattern and replacement; each match
            // replaces the next escaped occurrence with an img tag that points under the file URI
            // and carries the EXIF orientation read from the extracted resource.
            html = html.replaceFirst(Pattern.quote("&lt;img src=&quot;" + attName + "&quot;/&gt;"), Matcher.quoteReplacement("<img src=\"" + MemoContract.BASE_URI_FILE + "/" + attName + "\" orientation=\"" + orientation + "\" altText=\"null\"/>"));

        }
        // Drops the first <p> and the last </p>, then re-wraps: "<p>a</p><p>b</p>" becomes "<p
        // value=\"memo2\" >a</p><p>b</p>"; "<p> " becomes "<p>&nbsp;" so a leading space survives.
        return "<p value=\"memo2\" >" + replaceLast(html.replaceFirst("<p>", ""), "</p>", "").replace("<p> ", "<p>&nbsp;") + "</p>";
    }

    /**
     * Replaces only the last occurrence of from; the tail goes through replaceFirst, so from is
     * read as a regex, which is literal for the "</p>" passed here. No match returns the string
     * unchanged.
     */
    private String replaceLast(String string, String from, String to) {
        int lastIndex = string.lastIndexOf(from);
        String tail = null;
        if (lastIndex >= 0) {
            tail = string.substring(lastIndex).replaceFirst(from, to);
            string = string.substring(0, lastIndex) + tail;
        }
        return string;
    }

    /**
     * For each img tag written by updateContent, picks a UUID not yet in imageMap, maps it to the
     * extracted resource file and replaces the image name in content with its directory prefix
     * plus the UUID ("dir/pic.jpg" becomes "dir/<UUID>", and a bare name gets the file URI
     * prefix). The matcher scans the original text, so rewriting content does not disturb it. A
     * non-empty voiceName adds one voice entry and leaves content unchanged.
     */
    private String updateContentAndAttList(String content, Map<String, String> imageMap, String voiceName, Map<String, String> voiceMap) {
        String fileUUID;
        Pattern p = Pattern.compile("<img src=\"(\\S+)\" orientation");
        Matcher m = p.matcher(content);

        while (m.find()) {
            String attName = m.group(1);
            fileUUID = UUIDHelper.newUUID();
            while (imageMap.containsKey(fileUUID)) {
                fileUUID = UUIDHelper.newUUID();
            }
            String imagePath = Utils.concat(Utils.TMP_FOLDER_PATH, "resource/") + Utils.getTitleWithExt(attName);
            imageMap.put(fileUUID, imagePath);
            int index = attName.lastIndexOf("/");
            String prefix;
            if (index != -1) {
                prefix = attName.substring(0, index + 1);
            } else {
                prefix = MemoContract.BASE_URI_FILE + "/";
            }
            content = content.replaceFirst(Pattern.quote(attName), Matcher.quoteReplacement(prefix + fileUUID));
        }
        // voice
        if (!voiceName.isEmpty()) {
            String voiceUUID = UUIDHelper.newUUID();
            String voicePath = Utils.concat(Utils.TMP_FOLDER_PATH, "resource/") + Utils.getTitleWithExt(voiceName);
            voiceMap.put(voiceUUID, voicePath);

        }

        return content;
    }

    /**
     * Maps the EXIF orientation tag to degrees: 90, 180 or 270; undefined, any other tag value or
     * an unreadable file gives 0.
     */
    private int getOrientation(String path) {
        try {

            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    return 0;
            }
        } catch (IOException e) {

        }
        return 0;
    }

    /**
     * Returns null for a blank category, so the memo gets no categoryUUID. Otherwise it reuses the
     * UUID of the first row with this display name from the "force" URI, or creates the category
     * under a new UUID.
     */
    private String updateCategoryTable(String category) {
        String uuid = null;
        if (!category.trim().isEmpty()) {
            Cursor cursor = ctx.getContentResolver().query(MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build(), null, "_display_name = '" + Utils.forSQL(category) + "'", null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    uuid = cursor.getString(cursor.getColumnIndex("UUID"));
                }
                cursor.close();
            }
            if (uuid == null) {
                uuid = UUIDHelper.newUUID();
                insertCategoryEntry(uuid, category);
            }
        }
        return uuid;
    }

    /**
     * Appends the category after the live ones: if their orderBy values are 0, 1 and 4, the
     * ascending query's last row gives 4, so the new order is 5; with no live categories it is 0.
     */
    private void insertCategoryEntry(String uuid, String category) {
        try {
            Cursor cursor = ctx.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, new String[]{
                    "orderBy"
            }, "isDeleted IS 0", null, "orderBy ASC");
            int order = 0;
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToLast();
                    order = cursor.getInt(cursor.getColumnIndex("orderBy")) + 1;
                }
                cursor.close();
            }
            ContentValues categoryCV = new ContentValues();
            categoryCV.put("UUID", uuid);
            categoryCV.put("orderBy", order);
            categoryCV.put("_display_name", category);
            ctx.getContentResolver().insert(MemoContract.BASE_URI_CATEGORY, categoryCV);
        } catch (SQLiteException e) {
            Logger.e(TAG, "SQLiteException occurred in insertCategoryEntry. ", e);
        }
    }

    /**
     * Copies each image from the extracted resource folder to the private file named by its UUID
     * and records a file row only when the copy returns 0. Only the first voice entry is used;
     * updateContentAndAttList adds at most one per memo.
     */
    private void updateFileTable(String memoUUID, Map<String, String> imageMap, Map<String, String> voiceMap) {

        if (imageMap.size() > 0) {
            for (Map.Entry<String, String> entry : imageMap.entrySet()) {
                String fileUUID = entry.getKey();
                String path = entry.getValue();
                int result = FileHelper.copyFileItem(new File(path), FileHelper.getPrivateFile(fileUUID), true);
                if (result == 0) {
                    insertFileEntry(memoUUID, fileUUID, path);
                }
            }
        }

        if (voiceMap.size() > 0) {
            Map.Entry<String, String> entry = voiceMap.entrySet().iterator().next();
            String fileUUID = entry.getKey();
            String path = entry.getValue();
            int result = FileHelper.copyFileItem(new File(path), FileHelper.getPrivateFile(fileUUID), true);
            if (result == 0) {
                insertFileEntry(memoUUID, fileUUID, path);
            }
        }

    }

    /**
     * Size, orientation, name and MIME type are read from the extracted source file, so this must
     * run before cleanFiles removes the resource folder; _data and _srcUri point to the private
     * copy instead.
     */
    private void insertFileEntry(String memoUUID, String fileUUID, String path) {
        try {
            ContentValues fileCV = new ContentValues();

            fileCV.put("UUID", fileUUID);
            fileCV.put("memoUUID", memoUUID);
            fileCV.put("mime_type", getMimeType(path));
            fileCV.put("_display_name", Utils.getTitleWithExt(path));
            fileCV.put("_size", new File(path).length());
            fileCV.put("orientation", getOrientation(path));
            String data = FileHelper.getPrivateFilePath(fileUUID);
            fileCV.put("_data", data);
            fileCV.put("_srcUri", data);
            ctx.getContentResolver().insert(MemoContract.BASE_URI_FILE, fileCV);

        } catch (SQLiteException e) {
            Logger.e(TAG, "SQLiteException occurred in insertFileEntry. ", e);
        }
    }

    /**
     * Takes the text from the last dot, lower-cases it and strips it to the bare extension, so
     * ".JPG" gives "jpg" and then "image/jpeg"; an unknown extension gives null.
     */
    private String getMimeType(String path) {
        String extension = path.substring(path.lastIndexOf("."));
        extension = extension.toLowerCase();
        String mimeTypeMap = MimeTypeMap.getFileExtensionFromUrl(extension);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeMap);
        return mimeType;
    }

    /**
     * Builds a memo row from a parsed JSON memo: stripped, XML and single-line display forms are
     * derived from the HTML content, and display_Content ends with a newline. categoryUUID is set
     * only when one was resolved, and vrfileUUID is the single voice key when present.
     */
    private void updateMemoTable(String memoUUID, MemoJSON memo, String categoryUUID, Map<String, String> voiceMap) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UUID", memoUUID);
            cv.put("createdAt", memo.createdAt);
            cv.put("lastModifiedAt", memo.lastModifiedAt);
            cv.put("title", memo.title);
            cv.put("content", memo.content);
            cv.put("strippedContent", HtmlUtil.stripHtmlToSingleLineForStripContent(memo.content).toString().trim());
            String xmlContent = getXmlContent(memo.content);
            cv.put("xmlContent", xmlContent);
            cv.put("display_Content", HtmlUtil.stripHtmlToSingleLine(memo.content).toString().trim() + "\n");
            if (categoryUUID != null) {
                cv.put("categoryUUID", categoryUUID);
            }
            if (!voiceMap.isEmpty()) {
                cv.put("vrfileUUID", voiceMap.entrySet().iterator().next().getKey());
            }
            ctx.getContentResolver().insert(MemoContract.BASE_URI_MEMO, cv);
        } catch (SQLiteException e) {
            Logger.e(TAG, "SQLiteException occurred in updateMemoTable. ", e);
        }
    }

    /**
     * Holds one memo, or one chunk of a split memo, from the JSON export, together with its image
     * and voice maps of UUID to extracted file path.
     */
    private static class MemoJSON {
        private String title;
        private long createdAt;
        private long lastModifiedAt;
        private String content;
        private String category;
        private Map<String, String> imageMap;
        private Map<String, String> voiceMap;

        public MemoJSON(String title, long createdAt, long lastModifiedAt, String content, String category, Map<String, String> imageMap, Map<String, String> voiceMap) {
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
     * Only for an alive, resumed activity: posts the show to the UI thread and blocks the calling
     * thread on a zero-permit semaphore until the runnable releases it, so the dialog is up before
     * decryption begins. The isAdded check keeps the dialog from being shown twice. An interrupt
     * is logged and the restore continues.
     */
    public void showDialog(final Activity ctx) {
        this.context = ctx;
        if (isContextAlive(ctx) && ctx.isResumed()) {
            final Semaphore mutex = new Semaphore(0);
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && !progressDialog.isAdded()) {
                        progressDialog.show(ctx);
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
     * Posts the dismissal without waiting, so run() may finish before the dialog is gone; nothing
     * is posted if the activity is finishing or destroyed.
     */
    public void hideDialog(final Activity ctx) {
        this.context = ctx;
        if (isContextAlive(ctx)) {
            ctx.runOnUiThread(new Runnable() {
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
     * Sets the restoring flag, shows progress, decrypts and extracts, restores only if extraction
     * returned 0, sends the response for the final code, hides the dialog and clears the flag.
     */
    @Override
    public void run() {
        SharedPref.setMemoRestoringInProcessFlag(ctx, true);
        // Created before showDialog, whose UI runnable shows nothing while progressDialog is null.
        progressDialog = ProgressBarDialog.newInstance(null, ctx.getString(R.string.migrating_memos_from_kies), true);
        showDialog(context);
        // Start decryption and unzipping in the thread
        int result = decryptAndUnzip(filePath, sessionKey);
        if (result == 0) {
            // Start restoration.
            result = restore();
        }

        sendRestoreResponse(ctx, result);
        hideDialog(context);
        SharedPref.setMemoRestoringInProcessFlag(ctx, false);
    }
}
