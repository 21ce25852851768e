/*
 * A process-wide singleton that holds the password handoff for migration, sends backup and restore
 * response broadcasts, and starts memo-data maintenance threads. setPassword stores a password and
 * then notifies passwordLock, waking a thread blocked in wait on the same lock; that thread reads
 * getPassword and calls resetPassword. The three response senders fill the same extras: result,
 * error code, a zero REQ_SIZE and source. The backup and restore responses also carry the session
 * time and require WSS_PERMISSION of receivers. The account and update methods each start a new
 * thread and return at once, with no completion signal.
 */
package com.samsung.android.app.memo.control.core.migration.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

public class MigrationHelper {

    private static final String TAG = "MigrationHelper";
    public static final String KIES_INTENT_RESTORE_REQUEST = "com.sec.android.intent.action.REQUEST_RESTORE_MEMO";
    public static final String KIES_INTENT_RESTORE_RESPONSE = "com.sec.android.intent.action.RESPONSE_RESTORE_MEMO";
    public static final String KIES_INTENT_IS_RESTORE_AVAILABLE = "com.sec.android.intent.action.IS_RESTORE_MEMO_AVAILABLE";
    public static final String KIES_INTENT_BACKUP_REQUEST = "com.sec.android.intent.action.REQUEST_BACKUP_MEMO";
    public static final String KIES_INTENT_BACKUP_RESPONSE = "com.sec.android.intent.action.RESPONSE_BACKUP_MEMO";
    public static final String KIES_INTENT_TMEMO1_REQUEST = "com.sec.android.memo.KIES_RESTORES_AMEMO";
    public static final String KIES_INTENT_TMEMO1_RESPONSE = "com.sec.android.memo.KIES_RESPONSE_AMEMO";
    private static String WSS_PERMISSION = "com.wssnps.permission.COM_WSSNPS";
    /**
     * Computed once, at class initialization, from the external storage directory plus
     * "/Download/".
     */
    public static final String SNB_CLICK_DEFAULT_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";

    public static final String ACCOUNT_TYPE_LOCAL = "local";
    public static final String ACCOUNT_TYPE_CLOUD = "com.osp.app.signin";

    /**
     * ERR_CODE_* values go into the ERR_CODE extra and RESULT_CODE_* values into RESULT; success
     * is 0 in both sets.
     */
    public static final int ERR_CODE_UNKNOWN_ERROR = 1;
    public static final int ERR_CODE_STORAGE_FULL = 2;
    public static final int ERR_CODE_INVALID_DATA = 3;
    public static final int ERR_CODE_PERMISSION_FAIL = 4;
    public static final int ERR_CODE_SUCCESS = 0;

    public static final int RESULT_CODE_FAIL = 1;
    public static final int RESULT_CODE_SUCCESS = 0;

    // protocol keys
    private static final String ERR_CODE = "ERR_CODE";
    /**
     * These are the extra names written by all three response senders.
     */
    private static final String RESULT = "RESULT";
    private static final String REQ_SIZE = "REQ_SIZE";
    private static final String EXPORT_SESSION_TIME = "EXPORT_SESSION_TIME";
    private static final String SOURCE = "SOURCE";

    /**
     * One slot for all callers; null means no password has been supplied since the last reset.
     */
    private String password;
    private Object passwordLock;

    /**
     * The JVM initializes InstanceHolder on the first getInstance call, so creation is lazy and
     * happens once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final MigrationHelper mInstance = new MigrationHelper();
    }

    public static MigrationHelper getInstance() {
        return InstanceHolder.mInstance;
    }

    private MigrationHelper() {
        resetPassword();
        // The lock is created in the constructor and never replaced, so waiters and notifiers
        // always synchronize on the same object.
        passwordLock = new Object();
    }

    public Object getPasswordLock() {
        return passwordLock;
    }

    public void resetPassword() {
        this.password = null;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is assigned before notify, so a woken waiter finds it already set; notify wakes
     * a single waiting thread.
     */
    public void setPassword(String pwd) {
        this.password = pwd;
        synchronized (passwordLock) {
            passwordLock.notify();
        }
    }

    /**
     * res is expected from RESULT_CODE_* and code from ERR_CODE_*; REQ_SIZE is always sent as 0.
     */
    public void sendBackupResponse(Context context, String source, String sessionTime, int res, int code) {
        Logger.i(TAG, "com.sec.android.intent.action.RESPONSE_BACKUP_MEMO: res = " + res
                + " code = " + code + " source = " + source);
        Intent i = new Intent(KIES_INTENT_BACKUP_RESPONSE);
        i.putExtra(RESULT, res);
        i.putExtra(ERR_CODE, code);
        i.putExtra(REQ_SIZE, 0);
        i.putExtra(SOURCE, source);
        i.putExtra(EXPORT_SESSION_TIME, sessionTime);
        // Passing a permission limits delivery to receivers that hold WSS_PERMISSION.
        context.sendBroadcast(i, WSS_PERMISSION);
    }

    public void sendRestoreResponse(Context context, String source, String sessionTime, int res, int code) {
        Logger.i(TAG, "com.sec.android.intent.action.RESPONSE_RESTORE_MEMO: res = " + res
                + " code = " + code + " source = " + source);
        Intent i = new Intent(KIES_INTENT_RESTORE_RESPONSE);
        i.putExtra(RESULT, res);
        i.putExtra(ERR_CODE, code);
        i.putExtra(REQ_SIZE, 0);
        i.putExtra(SOURCE, source);
        i.putExtra(EXPORT_SESSION_TIME, sessionTime);
        context.sendBroadcast(i, WSS_PERMISSION);
    }

    public void sendTMemo1RestoreResponse(Context context, String source, int res, int code) {
        Logger.i(TAG, "com.sec.android.memo.KIES_RESPONSE_AMEMO: res = " + res
                + " code = " + code + " source = " + source);
        Intent i = new Intent(KIES_INTENT_TMEMO1_RESPONSE);
        i.putExtra(RESULT, res);
        i.putExtra(ERR_CODE, code);
        i.putExtra(REQ_SIZE, 0);
        i.putExtra(SOURCE, source);
        // No permission argument and no session time, so any registered receiver gets this
        // response.
        context.sendBroadcast(i);
    }

    public void updateLocalEntries(final Context context) {
        // Runs off the caller's thread, so the caller cannot tell when the update has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MemoDataHandler.updateExistingEntries(context);
            }
        }).start();
    }

    public void accountSignedIn(final Context context) {
        Logger.i(TAG, "accountSignedIn");
        new Thread(new Runnable() {
            @Override
            public void run() {
                MemoDataHandler.removeDeletedEntries(context);
            }
        }).start();
    }

    public void accountSignedOut(final Context context) {
        Logger.i(TAG, "accountSignedOut");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Categories, files and memos are removed, unsynced entries are reset and the
                // account name is cleared before the widget broadcast, so widgets refresh only
                // after the data has changed.
                MemoDataHandler.removeCategories(context, MemoContract.BASE_URI_CATEGORY, true);
                MemoDataHandler.removeEntries(context, MemoContract.BASE_URI_FILE, true);
                MemoDataHandler.removeEntries(context, MemoContract.BASE_URI_MEMO, true);
                MemoDataHandler.resetUnsyncedEntries(context);
                SharedPref.setSAName(context, null);

                // Update all widgets
                Intent intent = new Intent("com.samsung.android.widget.memo.UPDATE_ALL_WIDGET");
                context.sendBroadcast(intent);
            }
        }).start();
    }
}
