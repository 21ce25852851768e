/*
 * Shows the category manager as a full-screen activity that hosts a CategoryManagementFragment in
 * the content container. On tablets it is shown as a popup window, and that layout is rebuilt
 * whenever the configuration changes. A touch outside the window finishes the activity. A
 * forward-delete key press goes to the fragment before the default key handling.
 */
package com.samsung.android.app.memo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.memo.uifragment.CategoryManagementFragment;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

public class CategoryManagementActivity extends MemoBaseActivity implements KeyEvent.Callback {

    CategoryManagementFragment mContentFragment;
    private static final String TAG = CategoryManagementActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The full-screen flag and the two platform-specific bits are merged into the window's
        // current attributes, then written back with setAttributes so that the window actually
        // applies them.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        lp.samsungFlags |= 1;
        lp.samsungFlags |= 2;
        window.setAttributes(lp);
        mContentFragment = new CategoryManagementFragment();
        // The fragment is replaced on every creation, including after recreation, and the
        // transaction is skipped once the activity is finishing.
        if (!isFinishing()) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, mContentFragment)
                    .commit();
        }
        if (Utils.isTablet()) {
            Utils.makePopUpWindow(this, false);
        }
        setFinishOnTouchOutside(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Utils.isTablet()) {
            Utils.makePopUpWindow(this, false);
            // On tablets the popup layout is rebuilt after a configuration change, and the title
            // is set again to the manage-categories string.
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setTitle(R.string.manage_categories);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only forward-delete is offered to the fragment; any other key, or a forward-delete the
        // fragment returns false for, goes to the default handling.
        return (KeyEvent.KEYCODE_FORWARD_DEL == event.getKeyCode() && mContentFragment != null && mContentFragment
                .onKeyDown(keyCode, event)) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearObjects();
    }

    private void clearObjects() {
        Logger.d(TAG, " clearObjects()");
        if (mContentFragment != null) {
            mContentFragment = null;
        }
    }

}
