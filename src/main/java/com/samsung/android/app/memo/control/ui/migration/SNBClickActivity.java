/*
 * Opens a memo file handed to the app through the intent's data URI and routes it by kind. For a
 * content URI, onCreate checks for the storage read permission first. If it is missing,
 * onRequestPermissionsResult repeats the same name-based routing once the user answers. Names
 * ending in .snb are copied to a temporary folder and given to ConvertSNBClickTask, while .vnt
 * names are read by VNTReader and opened in MemoContentActivity. A URI with any other scheme goes
 * straight to the converter by its path, and the activity stays invisible until the converter
 * calls makeActivityVisible.
 */
package com.samsung.android.app.memo.control.ui.migration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.migration.task.ConvertSNBClickTask;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;
import com.samsung.android.app.memo.view.common.VNTReader;

import java.io.File;

public class SNBClickActivity extends Activity {

    private static final String TAG = "SNBClickActivity";

    /**
     * Holds the last file path given to the converter. It is static, so a later launch overwrites
     * it.
     */
    private static String path;
    /**
     * Holds the most recently created activity, which getInstance returns. onDestroy sets it back
     * to null only while it still points at the activity being destroyed.
     */
    private static SNBClickActivity instance = null;

    public static SNBClickActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // If a newer launch has already replaced instance, the older activity's destruction must
        // not clear the newer reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");
        // This is set before any conversion starts, so getInstance returns this activity while the
        // task runs.
        instance = this;
        // Hidden until ConvertSNBClickTask has a dialog or a memo to show.
        setVisible(false);

        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.memo_ic_ab_drawer));
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                // Only content URIs need the permission check and the display-name lookup. Other
                // schemes, such as a file path, skip both and go to openSNBFile.
                if ("content".equals(scheme)) {
                    boolean mStoragePermissionDenied = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED;

                    if (mStoragePermissionDenied) {
                        // Request code 8 must match the case in onRequestPermissionsResult, which
                        // does the routing below once the user answers.
                        requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                8);
                    } else {
                        String contentName = Utils.getContentName(getContentResolver(), data);
                        // Routing uses the suffix of the content's display name and is
                        // case-sensitive. For example, "notes.snb" goes to the converter, but
                        // "notes.SNB" falls through to the unsupported toast.
                        if (contentName != null && contentName.endsWith(".snb")) {
                            openSNBContent(contentName, data);
                        } else if (contentName != null && contentName.endsWith(".vnt")) {
                            openVNTContent(intent, data);
                        } else {
                            // A name with neither suffix, or no name at all, shows the unsupported
                            // message and closes the activity.
                            Toast.makeText(this,
                                    getResources().getString(R.string.drop_not_supported),
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                } else {
                    openSNBFile(data);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        // This runs after the prompt from onCreate. The data URI is read again from the launching
        // intent because onCreate kept no copy of it.
        case 8: {
                Intent intent = getIntent();
                Uri data = intent.getData();
                // An empty result array counts as a denial and closes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String contentName = Utils.getContentName(getContentResolver(), data);
                    if (contentName != null && contentName.endsWith(".snb")) {
                        openSNBContent(contentName, data);
                    } else if (contentName != null && contentName.endsWith(".vnt")) {
                        openVNTContent(intent, data);
                    } else {
                        Toast.makeText(this,
                                getResources().getString(R.string.drop_not_supported),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Reads the .vnt file through VNTReader using the whole intent. A corrupt file, or one
     * VNTReader marks as multiple, only closes the activity. A single note opens
     * MemoContentActivity in edit mode with the original URI and, when there is any, its text.
     */
    private void openVNTContent(Intent intent, Uri data) {
        VNTReader vntReader = new VNTReader(SNBClickActivity.this, intent);
        if (vntReader.mIsVntCorrupt) {
            finish();
        } else if (!vntReader.mIsMultiVnt) {
            String vntText = vntReader.getVntText();
            Bundle args = new Bundle();
            args.putBoolean(MemoContentFragment.KEY_EDITMODE, true);
            Intent memoDetailIntent = new Intent()
                    .setClass(this, MemoContentActivity.class);
            memoDetailIntent.putExtra(MemoContentActivity.KEY_BUNDLE, args);
            memoDetailIntent.putExtra(MemoContentActivity.KEY_URI, data);
            memoDetailIntent.putExtra(MemoContentFragment.IS_FROM_DRAG_LISTENER, false);
            // NEW_TASK together with CLEAR_TASK starts the editor in a fresh task, replacing
            // whatever that task held, and this activity then finishes.
            memoDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            memoDetailIntent.putExtra(MemoContentFragment.KEY_VNTFILE, true);
            if (vntText != null) {
                memoDetailIntent.putExtra(MemoContentFragment.KEY_VNTTEXT, vntText);
            }
            startActivity(memoDetailIntent);
            finish();
        } else {
            finish();
        }
    }

    private void openSNBContent(String contentName, Uri data) {
        // The content is copied under Utils.SNB_TMP_FOLDER_PATH so the converter gets a real file
        // path. File.getName drops any directory part of the display name, so "a/b/notes.snb"
        // becomes "notes.snb".
        path = Utils.SNB_TMP_FOLDER_PATH + new File(contentName).getName();
        FileHelper.writeFileFromURI(SNBClickActivity.this, data, path);
        String decodedPath = path;
        String decodedPathTitle = Utils.getTitle(decodedPath);
        ConvertSNBClickTask convertSNBClickTask =
                new ConvertSNBClickTask(this, decodedPathTitle, decodedPath);
        convertSNBClickTask.start();
    }

    private void openSNBFile(Uri data) {
        // The static path keeps the encoded form, while the converter gets the decoded one. For
        // example, "/sdcard/my%20note.snb" is passed on as "/sdcard/my note.snb".
        path = data.getEncodedPath();
        String decodedPath = Uri.decode(path);
        String decodedPathTitle = Utils.getTitle(decodedPath);
        ConvertSNBClickTask convertSNBClickTask =
                new ConvertSNBClickTask(this, decodedPathTitle, decodedPath);
        convertSNBClickTask.start();
    }

    /**
     * Called by ConvertSNBClickTask from its own thread before it shows a dialog or opens the memo.
     */
    public void makeActivityVisible() {
        // setVisible is posted to the UI thread instead of being called from the task's thread.
        runOnUiThread(new Runnable() {
            public void run() {
                setVisible(true);
            }
        });
    }
}
