/*
 * Opens the memo editor in response to a voice-command broadcast. It acts only when the intent's
 * action equals the voice package name, the intent has extras, and the memo main screen is
 * available. It scans every extra value, and each value whose text is "new" starts the Main
 * activity with ACTION_EDIT in a fresh task. A missing activity is logged instead of being thrown.
 */
package com.samsung.android.app.memo.control.core.common;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.sync.Logger;

import java.util.Set;

public class FromSVoiceReceiver extends BroadcastReceiver {

    public static final String PACKAGE_NAME_VOICE_COMMAND = "com.sec.voice";
    private String TAG = "FromVoiceReceiver";
    public static final String ACTION_VOICE_CREATE = "new";

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d(TAG, "in onReceive");

        if (intent != null) {
            // The action string is compared with a package name, so the sender puts its package
            // name in the action.
            String packageName = intent.getAction();
            if (PACKAGE_NAME_VOICE_COMMAND.equals(packageName)) {
                Bundle mBundle = intent.getExtras();
                if (mBundle != null) {
                    // No extra is scanned unless Utils.isMemoMainAvailable reports that the main
                    // screen can be opened.
                    if (Utils.isMemoMainAvailable(context)) {
                        Set<String> keySet = mBundle.keySet();
                        for (String keys : keySet) {
                            // Every extra is turned into text and checked, whatever its key. Two
                            // extras set to "new" would start the editor twice.
                            String action = mBundle.get(keys).toString();
                            if (ACTION_VOICE_CREATE.equals(action)) {
                                Intent memoIntent = new Intent(Intent.ACTION_EDIT);
                                memoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                memoIntent.setClassName(context, "com.samsung.android.app.memo.Main");
                                try {
                                    Utils.startActivity(context, memoIntent, TAG);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    Log.v(TAG, "Activity not found");
                                }
                            }
                        }
                    }
                }

            }
        }

    }

}
