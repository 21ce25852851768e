/*
 * Imports notes stored on a server into this app as new memos, using a singleton that holds the
 * calling Activity only through a weak reference. checkSNBOnServer authenticates, and its reply
 * arrives through onResponse, which starts downsync. downsync pages through the server's keys,
 * keeps those ending in "_TMEMO2" in mServerChangedRecords and offers them in an ImportDialog.
 * downloadTMemo then works on a worker thread: it shows a notification, fetches the records for
 * the given keys in batches, turns each into an SNBContract in mFileDownloadMap, downloads each
 * note's two XML files and converts qualifying notes, then reports the outcome on the main thread.
 * Progress of the import is recorded as a dialog state through SharedPref.
 */
package com.samsung.android.app.migration.snbdownload;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;
import android.widget.Toast;

import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.MemoConverter;
import com.samsung.android.app.migration.dialog.ImportDialog;
import com.samsung.android.app.migration.snbdownload.network.NetworkServiceApi;
import com.samsung.android.app.migration.snbdownload.network.downsync.auth.AuthManager;
import com.samsung.android.app.migration.snbdownload.network.downsync.records.KVSItem;
import com.samsung.android.app.migration.snbdownload.network.downsync.records.KVSResponse;
import com.samsung.android.app.migration.snbdownload.network.downsync.records.RecordItem;
import com.samsung.android.app.migration.snbdownload.network.downsync.records.RecordKey;
import com.samsung.android.app.migration.snbdownload.network.downsync.util.JSONParser;
import com.samsung.android.app.migration.snbdownload.network.downsync.util.SharedInfo;
import com.samsung.android.app.migration.snbdownload.network.downsync.util.SyncException;
import com.samsung.android.app.migration.snbdownload.network.util.RelayUtil;
import com.samsung.android.app.migration.snbdownload.servicemanager.KVSServiceManager;
import com.samsung.android.app.migration.snbdownload.servicemanager.ORSServiceManager;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.app.migration.utils.Utils;
import com.samsung.android.app.migration.xml.XMLParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SNBDownloader implements DownloadResponseListener{

    /**
     * FILE_COLUMNS and FILEDETAIL_COLUMNS below are handed to JSONParser before it reads the FILES
     * object and the FILEDETAIL array of a record's JSON value.
     */
    private static final String TAG = "SNBDownloader";
    private static final String FILES = "FILES";
    private static final String FILEDETAIL = "FILEDETAIL";
    private static final String[] FILE_COLUMNS = new String[] { "name", "syncname" };
    private static final String[] FILEDETAIL_COLUMNS = new String[] { "path" };

    /**
     * This and mNotificationManager are set on the UI thread by showNotification, read by
     * downloadSNoteFile for progress and cleared by hideNotification; both being non-null means a
     * notification is showing.
     */
    private NotificationCompat.Builder mNotifBuilder;
    private AuthManager mAuthManager;
    private KVSServiceManager mKVSServiceManager;
    private ORSServiceManager mORSServiceManager;
    private NotificationManager mNotificationManager;
    /**
     * Set by downsync only when at least one key was found; handleResult shows the completion
     * toast only when it is true.
     */
    private boolean mIsTMemo2DataExists = false;
    
    private static SNBDownloader mInstance;
    /**
     * Weak so the singleton does not keep a finished Activity alive; getContext then returns null,
     * which downloadTMemo and handleResult check before using it.
     */
    private static WeakReference<Activity> mContext;
    /**
     * Keys kept by getAllkeys, mapped to their items; getItemsFromKeys uses it to skip records
     * whose key was not in the listing.
     */
    protected Map<String, KVSItem> mServerChangedRecords;
    /**
     * Key to SNBContract, filled by parseJSON, cleared at the start of each getItemsFromKeys and
     * walked by downloadSNoteFile.
     */
    private final ConcurrentHashMap<String, SNBContract> mFileDownloadMap = new ConcurrentHashMap<String, SNBContract>();

    public static Activity getContext() {
        return mContext.get();
    }

    public static SNBDownloader getInstance(){
        if (mInstance == null) {
            mInstance = new SNBDownloader();
        }
        return mInstance;
    }

    /**
     * Sets dialog state 1, stores the Activity and builds the auth and service managers that every
     * later step uses. With a stored access token it asks for user info, whose answer comes back
     * through onResponse; without one it asks AuthManager for a token.
     */
    public void checkSNBOnServer(Activity ctx) {
        SharedPref.setTMemoImportDialogState(ctx, 1);
        mContext = new WeakReference<Activity>(ctx);
        SharedInfo authinfo = new SharedInfo();
        authinfo.getPushInfo(ctx);
        String accessToken = authinfo.accessToken;
        Logger.d(TAG, "accessToken exists = " + (accessToken != null));
        mAuthManager = AuthManager.create();
        mORSServiceManager = new ORSServiceManager(mAuthManager, "YOUR_APP_ID");
        mKVSServiceManager = new KVSServiceManager(mAuthManager, "YOUR_APP_ID");
        if (accessToken != null) {
            // Registered before the request is sent so the reply reaches onResponse.
            RelayUtil.setListener(this);
            RelayUtil.setNetworkServiceInstance(NetworkServiceApi.getNetworkServiceApi(ctx));
            RelayUtil.getNetworkServiceInstance().getUserInfo(accessToken);
        } else {
            // Get access token from server
            mAuthManager.getAccessToken(getContext(), null);
        }
    }

    /**
     * Handles only request type 0, the user info reply; other types are ignored. On success the
     * freshly stored account data goes to the AuthManager in the order token, registration id,
     * user id, and the key listing runs on a new thread because it does network work. On failure
     * the do-not-show flag is cleared and the dialog state goes back to 0.
     */
    @Override
    public void onResponse(int request_type, boolean is_failed) {
        switch (request_type) {
        case 0:
            if (!is_failed) {
                SharedInfo authinfo = new SharedInfo();
                authinfo.getPushInfo(getContext());
                String userId = authinfo.userId;
                Logger.d(TAG, "userId = " + userId);
                ArrayList<String> data = new ArrayList<String>();
                data.add(authinfo.accessToken);
                data.add(authinfo.regId);
                data.add(authinfo.userId);
                mAuthManager.updateAuthInformation(getContext(), data);
                new Thread() {
                    @Override
                    public void run() {
                        downsync();
                    }
                }.start();
            } else {
                SharedPref.setImportDoNotShowFlag(getContext(), false);
                SharedPref.setTMemoImportDialogState(getContext(), 0);
            }
        break;
        }
    }

    /**
     * A SyncException resets the dialog state to 0; code 6, logged as an invalid token, requests a
     * new token and passes the stored one in.
     */
    private void downsync() {
        try {
            Map<String, KVSItem> serverChanges = new HashMap<String, KVSItem>();
            List<String> keys = new ArrayList<String>();
            mServerChangedRecords = getAllkeys(serverChanges);
            if (mServerChangedRecords != null) {
                Iterator<Map.Entry<String, KVSItem>> iter = mServerChangedRecords.entrySet().iterator();
                while (iter.hasNext()) {
                    keys.add(iter.next().getKey());
                }
                // A listing that found nothing shows no dialog and leaves mIsTMemo2DataExists
                // unchanged.
                if (mServerChangedRecords.size() > 0) {
                    ImportDialog.newInstance(keys).show(getContext());
                    mIsTMemo2DataExists = true;
                }
            }
        } catch (SyncException ex) {
            SharedPref.setTMemoImportDialogState(getContext(), 0);
            if (ex.getmExceptionCode() == 6) {
                SharedInfo authinfo = new SharedInfo();
                authinfo.getPushInfo(getContext());
                Logger.e(TAG, "Error occurred when syncing memos, access token is not valid.");
                // Get access token from server
                mAuthManager.getAccessToken(getContext(), authinfo.accessToken);
            } else {
                Logger.e(TAG, "Error occurred when syncing memos.");
            }
        }
    }

    /**
     * Without a live Activity, a reachable network or a registered account, failure is reported at
     * once on the caller's thread. Otherwise the worker blocks in showNotification for about two
     * seconds, then fetches items and downloads files; any SyncException leaves isOk false, and
     * the notification is finished before the result is posted.
     */
    public void downloadTMemo(final List<String> keys) {
        if (getContext() == null || !Utils.isNetworkReachable(getContext())
                || AccountHelper.getRegisteredSamsungAccount(getContext()) == null) {
            handleResult(false);
        } else {
            Thread dt = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isOk = false;
                    try {
                        showNotification();
                        getItemsFromKeys(keys);
                        downloadSNoteFile();
                        isOk = true;
                    } catch (SyncException ex) {
                        Logger.e(TAG, "Error occurred when downloading TMemos.");
                    }
                    hideNotification(isOk);
                    // Toast needs a Looper, so the result is handled on the main thread and this
                    // thread can end.
                    final boolean result = isOk;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleResult(result);
                        }
                    });
                }
            });
            dt.start();
        }
    }

    /**
     * Runs on the main thread because it shows toasts. Success stores the registered account's
     * name, falling back to the name kept in SharedPref when none is registered; failure toasts
     * and clears the do-not-show flag. Either way the dialog state ends at 3.
     */
    private void handleResult(boolean isOk) {
        if (mContext.get() == null) {
            return;
        }
        if (isOk) {
            Account account = AccountHelper.getRegisteredSamsungAccount(mContext.get());
            AccountHelper.saveAccount(mContext.get(), account != null ? account.name : SharedPref.getSAName(mContext.get()));
            if (mIsTMemo2DataExists) {
                Toast.makeText(mContext.get(), mContext.get().getText(R.string.completed), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext.get(), mContext.get().getText(R.string.failed), Toast.LENGTH_SHORT).show();
            SharedPref.setImportDoNotShowFlag(mContext.get(), false);
        }
        SharedPref.setTMemoImportDialogState(mContext.get(), 3);
    }

    /**
     * Pages through server keys 250 at a time, starting from an empty nextKey and going on while
     * the response carries a non-empty next key. Kept keys build up in serverChanges, which is
     * returned. Null is returned when the service manager is missing or a successful page has no
     * key details. Pages with a non-zero response code add nothing.
     */
    private Map<String, KVSItem> getAllkeys(Map<String, KVSItem> serverChanges)
            throws SyncException {
        int ret_code = -1;
        KVSResponse response = null;
        String nextKey = "";
        Map<String, KVSItem> result = serverChanges;
        try {
            do {
                if (mKVSServiceManager != null) {
                    response = mKVSServiceManager.getKeys(nextKey, 250);
                } else {
                    result = null;
                    break;
                }
                ret_code = response.getResponseCode();
                if (ret_code == 0) {
                    if (addToDownloadKeyList(response, serverChanges)) {
                        nextKey = response.getNextKey();
                    } else {
                        result = null;
                        break;
                    }
                }
            } while ((response.getNextKey() != null && response.getNextKey().length() != 0));
        } catch (SyncException ex) {
            Logger.e(TAG, "SyncException :" + ex);
            throw ex;
        }
        return result;
    }
    
    /**
     * Number of keys sent in each getItems request.
     */
    private static final int KEY_GETITEM_OFFSET = 25;

    /**
     * Fetches records in batches: with 60 keys the sublists are [0,25), [25,50) and [50,60).
     * Reachability is checked before and after each request, and a lost network throws
     * SyncException(0). Each matching record goes through parseJSON, which fills mFileDownloadMap;
     * a batch with no records ends the loop early. Being synchronized, calls on this instance run
     * one at a time.
     */
    private synchronized void getItemsFromKeys(List<String> keys) throws SyncException {
        int index = 0;
        int size = keys.size();
        int offset;
        KVSResponse itemResponse = null;
        mFileDownloadMap.clear();
        while (size > index) {
            // offset is the exclusive end of the batch, capped at size.
            offset = index + KEY_GETITEM_OFFSET < size ? index
                    + KEY_GETITEM_OFFSET : size;
            try {
                if (mKVSServiceManager != null) {
                    if (Utils.isNetworkReachable(getContext())) {
                        itemResponse = mKVSServiceManager.getItems(keys.subList(
                                index, offset));
                        if (!Utils.isNetworkReachable(getContext())) {
                            throw new SyncException(0);
                        }
                    } else {
                        throw new SyncException(0);
                    }

                } else {
                    break;
                }

            } catch (SyncException ex) {
                Logger.e(TAG, "getItemsFromKeys: Sync exception recieved." + ex);
                throw ex;
            }
            index = offset;
            int ret_code = itemResponse.getResponseCode();
            if (ret_code == 0) {
                List<RecordItem> dataRecords = itemResponse.getItemDetailsList();
                if (dataRecords != null && !dataRecords.isEmpty()) {
                    if ( mServerChangedRecords != null ) {
                        for ( RecordItem record : dataRecords ) {
                            KVSItem item = mServerChangedRecords.get(record.getKEY());
                            if ( item == null ) {
                                Logger.e(TAG, "GetItems retured a key which is not found in list of serverkeys. Key = " + record.getKEY());
                                continue;
                            }
                            // For deleted records the || short-circuits, so parseJSON runs only
                            // for live ones; the network check follows deleted records and
                            // successfully parsed ones.
                            if ( record.isDeleted() || parseJSON(item, record)) {
                                if ( !Utils.isNetworkReachable(getContext())) {
                                    throw new SyncException(0);
                                }
                            }
                        }
                    }
                    // The records were already copied into mFileDownloadMap, so the batch list is
                    // emptied.
                    dataRecords.clear();
                } else {
                    Logger.e(TAG, "getItemsFromKeys: No records for KEY List");
                    break;
                }
            }
        }
    }
    
    /**
     * Posts notification 0 on the UI thread, clears FLAG_FULLSCREEN on the window and sets it
     * again 2000 ms later. The calling thread waits on lock until that delayed task notifies, so
     * this must not run on the UI thread, whose looper has to run the delayed task.
     */
    private void showNotification() {
        final Object lock = new Object();
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                String TMemo = "T " + getContext().getString(R.string.app_name);
                mNotifBuilder = new NotificationCompat.Builder(getContext())
                        .setSmallIcon(R.drawable.stat_notify_memo_sync)
                        .setContentTitle(String.format(getContext().getString(R.string.import_from_tmemo),TMemo))
                        .setTicker(String.format(getContext().getString(R.string.import_from_tmemo),TMemo));
                Intent resultIntent = new Intent(getContext(), Main.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
                stackBuilder.addParentStack(Main.class);
                stackBuilder.addNextIntent(resultIntent);
                // Tapping the notification opens Main on top of its parent stack.
                final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotifBuilder.setContentIntent(resultPendingIntent);
                mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(0, mNotifBuilder.build());
                WindowManager.LayoutParams attrs = getContext().getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getContext().getWindow().setAttributes(attrs);
                // Created inside the UI-thread runnable, so this Handler posts to the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager.LayoutParams attrs = getContext().getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        getContext().getWindow().setAttributes(attrs);
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                }, 2000);
            }
        });
        try {
            synchronized (lock) {
                lock.wait();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Does nothing when no notification is showing. Posts the final message with the progress bar
     * removed, then cancels notification 0 at once; nulling the fields makes any later progress
     * update skip. The window gets the same 2000 ms fullscreen toggle as in showNotification,
     * without blocking the caller.
     */
    private void hideNotification(boolean isOk) {
        if (mNotifBuilder != null && mNotificationManager != null) {
            String msg;
            if (isOk) {
                msg = getContext().getString(R.string.completed);
            } else {
                msg = getContext().getString(R.string.failed);
            }
            mNotifBuilder.setContentText(msg).setTicker(msg).setProgress(0, 0, false);
            mNotificationManager.notify(0, mNotifBuilder.build());

            mNotificationManager.cancel(0);
            mNotifBuilder = null;
            mNotificationManager = null;
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams attrs = getContext().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getContext().getWindow().setAttributes(attrs);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WindowManager.LayoutParams attrs = getContext().getWindow().getAttributes();
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            getContext().getWindow().setAttributes(attrs);
                        }
                    }, 2000);
                }
            });
        }
    }
    
    /**
     * A null or empty value returns false without parsing.
     */
    private boolean parseJSON(KVSItem item, RecordItem record) throws SyncException {
       String data = record.getValue();
        return (data != null && !data.equals("")) && parseJSON(data, record.getKEY(),
                record.getTimeStamp());
    }

    /**
     * Returns false when the string is not a JSON object or either section fails. FILES gives the
     * title, syncname or else name, cut at its last ".snb", so "Trip.snb" becomes "Trip", and
     * creates the map entry. FILEDETAIL then sets the note and settings paths from entries ending
     * in "snote.xml" and "settings.xml"; its loop runs only while the key is in the map, so it
     * does nothing when FILES failed.
     */
    private boolean parseJSON(String jsonString, String Key, long modifiedTime) {
        boolean res = true;
        JSONObject sNoteJson = null;

        try {
            // A top-level value that is not an object throws ClassCastException, caught below.
            sNoteJson = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e) {
            Logger.e(TAG, "Exception occurred when creating JSONTokener in parseJSON().", e);
        } catch (ClassCastException e) {
            Logger.e(TAG, "Exception occurred when creating JSONTokener in parseJSON().", e);
        }

        if (sNoteJson == null) {
            Logger.e(TAG, "parseJSON(): sNoteJson is null");
            res = false;
        } else {
            JSONParser mJsonParser = new JSONParser();
            mJsonParser.setColumnsList(FILE_COLUMNS);
            try {
                JSONObject sNoteJsonObject = sNoteJson.getJSONObject(FILES);
                ContentValues sNoteValues = mJsonParser.fromJSON(sNoteJsonObject);
                if (!sNoteValues.containsKey("syncname")) {
                    sNoteValues.put("syncname", sNoteValues.getAsString("name"));
                }
                String title = sNoteValues.getAsString("syncname");
                
                int index = title.lastIndexOf(".snb");
                if (index != -1) {
                    title = title.substring(0, index);
                }
                
                SNBContract snbData = new SNBContract(title);
                mFileDownloadMap.put(Key, snbData);
            } catch (JSONException e) {
                Logger.e(TAG, "Unable to parse FILES JSONObject in parseJSON().", e);
                res = false;
            } finally {
                // Columns are reset so the FILEDETAIL pass starts from its own list.
                mJsonParser.setColumnsList(null);
            }

            mJsonParser.setColumnsList(FILEDETAIL_COLUMNS);
            try {
                JSONArray penJsonArray = sNoteJson.getJSONArray(FILEDETAIL);
                for (int i = 0; i < penJsonArray.length() && mFileDownloadMap.containsKey(Key); i++) {
                    String filePath = penJsonArray.getJSONObject(i).getString("path");
                    if (filePath.endsWith("snote.xml")) {
                        SNBContract snbData = mFileDownloadMap.get(Key);
                        snbData.noteFilePath = filePath;
                        mFileDownloadMap.put(Key, snbData);
                    } else if (filePath.endsWith("settings.xml")){
                        SNBContract snbData = mFileDownloadMap.get(Key);
                        snbData.settingsFilePath = filePath;
                        mFileDownloadMap.put(Key, snbData);
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Unable to parse FILEDETAIL JSONObject in parseJSON().", e);
                res = false;
            } finally {
                mJsonParser.setColumnsList(null);
            }
        }

        return res;
    }

    /**
     * Reachability is checked before each key; losing it throws SyncException(0), which ends the
     * import as failed. Progress is count*100/size: with 3 entries it reads 33%, 66% and 100%. The
     * loop body runs only when size is above zero, so the division is safe.
     */
    private void downloadSNoteFile() throws SyncException {
       int count = 1;
       int size = mFileDownloadMap.size();
       
       Set<String> keySet = mFileDownloadMap.keySet();
       for (String key : keySet) {
           if (!Utils.isNetworkReachable(getContext())) {
               throw new SyncException(0);
           }
           
           SNBContract snbData = mFileDownloadMap.get(key);
           if (mORSServiceManager != null && snbData != null) {
               downloadFile(snbData, key);
           }
           
           if (mNotifBuilder != null && mNotificationManager != null) {
               mNotifBuilder.setProgress(100, count * 100 / size, false);
               mNotifBuilder.setContentText(getContext().getString(R.string.converting_dot_dot_dot)+ " ("+count * 100 / size+"%)");
               mNotificationManager.notify(0, mNotifBuilder.build());
               count++;
           }
       }
    }

    /**
     * Downloads the note XML and, only when it landed, the settings XML into the temporary
     * "snote/" folder, each named after the last segment of its server path. Any exception is
     * logged and swallowed, so one bad note does not stop the others.
     */
    private void downloadFile(SNBContract snbData, String key) {
        try {
            String serverPath;
            // Starts empty so a skipped download fails the exists check below.
            String localPath = "";
            String localPathFolder = Utils.TMP_FOLDER_PATH + "snote/";
            serverPath = getServerPath(snbData.noteFilePath, key);
            if (serverPath != null) {
                localPath = localPathFolder + getFileName(serverPath);
                mORSServiceManager.downloadFile(serverPath, localPath);
            }

            if (!new File(localPath).exists()) {
                Logger.e(TAG, "downloadFile(), file does not exist: " + localPath);
            } else {
                serverPath = getServerPath(snbData.settingsFilePath, key);
                if (serverPath != null) {
                    localPath = localPathFolder + getFileName(serverPath);
                    mORSServiceManager.downloadFile(serverPath, localPath);
                }
                
                if (!new File(localPath).exists()) {
                    Logger.e(TAG, "downloadFile(), file does not exist: " + localPath);
                } else {
                    // Cutting off "/snote/settings.xml" leaves the folder that holds "snote/",
                    // which is the path both parse calls take.
                    int startIndex = localPath.lastIndexOf("/snote/settings.xml");
                    String folderPath = localPath.substring(0, startIndex);
                    XMLParser.getInstance().parseXMLContent(folderPath);
                    XMLParser.getInstance().parseXMLSettings(folderPath);
                    String content = XMLParser.getInstance().getContent();
                    String templateType = XMLParser.getInstance().getTemplateType();
                    long createdTime = XMLParser.getInstance().getCreatedTime();
                    long modifiedTime = XMLParser.getInstance().getModifiedTime();
                                        
                    Logger.d(TAG, "title = " + snbData.snbName 
                            + ", templateType = " + templateType 
                            + ", content = " + content 
                            + ", createdTime = " + createdTime 
                            + ", modifiedTime = " + modifiedTime);
                    
                    // The parsed values are already held in memory, so the temporary folder is
                    // removed and the next note starts from an empty one.
                    FileHelper.deleteFileItem(new File(localPathFolder));
                    // Only text memos are converted
                    if (templateType.equals("14")) {
                        // Ampersands are escaped before formatting.
                        String formattedContent = Utils.formatContent(content.replace("&", "&amp;"));
                        formattedContent = Utils.handleNewLines(formattedContent).toString();
                        MemoConverter.getInstance().convertToNewMemo(getContext(), snbData.snbName, formattedContent, null, createdTime, modifiedTime);
                    }
                }

            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred in downloadFile().", e);
        }
    }

    /**
     * Builds the path from the fixed root, the record key and the last segment: "a/b/snote.xml"
     * with key "K_TMEMO2" gives "/storage/sdcard0/SNote/K_TMEMO2/snote.xml". Returns null when the
     * path has no "/".
     */
    private String getServerPath(String path, String key) {
        String serverPath = null;
        int i = path.lastIndexOf("/");

        if (i != -1) {
            serverPath = "/storage/sdcard0/SNote/" + key + "/" + path.substring(i + 1);
        }

        return serverPath;
    }

    /**
     * Returns the text after the last "/", or null when there is none; downloadFile passes only
     * paths from getServerPath, which always contain one.
     */
    private String getFileName(String path) {
        String fileName = null;
        int i = path.lastIndexOf("/");
        if (i != -1) {
            fileName = path.substring(i + 1);
        }

        return fileName;
    }

    /**
     * Returns false when the page has no key details, which makes getAllkeys return null. Only
     * keys ending in "_TMEMO2" that are not deleted are added, and a repeated key replaces the
     * earlier item.
     */
    private boolean addToDownloadKeyList(KVSResponse response, Map<String, KVSItem> serverChanges) {
        List<RecordKey> updates = response.getKeyDetailList();
        if (updates != null && !updates.isEmpty()) {
            for (RecordKey record : updates) {
                KVSItem item = new KVSItem(-1, record.isDeleted(), record.getTimeStamp(),
                        null, record.getSize());
                if (record.getKEY().endsWith("_TMEMO2") && !record.isDeleted()) {
                    serverChanges.put(record.getKEY(), item);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Title and the two XML paths of one note; the paths stay null until FILEDETAIL supplies them.
     */
    private static class SNBContract {
        String snbName;
        String noteFilePath;
        String settingsFilePath;

        public SNBContract(String name) {
            snbName = name;
        }
    }
}
