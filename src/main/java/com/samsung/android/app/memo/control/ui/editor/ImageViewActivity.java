/*
 * Shows a single image full screen by hosting ImageViewFragment. It hands the fragment any intent
 * extras together with the intent's data URI under the "ImageViewFragment_uri" argument. A static
 * flag, raised in onStart and lowered only in onDestroy, lets other code ask through isRunning()
 * whether the screen is alive.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.common.MemoBaseActivity;

public class ImageViewActivity extends MemoBaseActivity {
    static boolean isActive = false;
    private static final String TAG = "ImageViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()" + savedInstanceState);
        // Window features must be requested before content is set up, so this runs ahead of
        // super.onCreate.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        Window wiw = getWindow();
        if(wiw != null) {
            WindowManager.LayoutParams attrs = wiw.getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            wiw.setAttributes(attrs);
        }
        
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment itself, so the fragment is
        // added only on a first launch.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            args.putParcelable("ImageViewFragment_uri", getIntent().getData());

            ImageViewFragment content = new ImageViewFragment();
            content.setArguments(args);

            getFragmentManager().beginTransaction()
                    .add(android.R.id.content,content).commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    /**
     * isActive stays true while stopped; only onDestroy clears it.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    public static boolean isRunning() {
        return isActive;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }
}
