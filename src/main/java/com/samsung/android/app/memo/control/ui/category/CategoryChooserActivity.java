/*
 * Shows a CategoryChooserFragment as the whole content of a full-screen activity, themed by the
 * chooser type read from the launching intent, and turned into a pop-up window on tablets. A
 * static flag set in onStart and cleared in onDestroy lets other code ask through isRunning
 * whether the chooser is alive. Back presses go to the fragment first, and on rotation the
 * select-type chooser swaps its action bar background for the new orientation.
 */
package com.samsung.android.app.memo.control.ui.category;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.common.MemoBaseActivity;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;

public class CategoryChooserActivity extends MemoBaseActivity implements KeyEvent.Callback
{
    private final static String TAG = "CategoryChooserActivity";

    CategoryChooserFragment mCategoryChooserFragment;
    /**
     * Stays 0 unless the intent carries the chooser-type extra; the select type changes both the
     * theme and the rotation handling.
     */
    private int mCategoryChooserType;

    /**
     * Static, so shared by all instances; onStop leaves it set, so it stays true from onStart
     * until onDestroy.
     */
    static boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(params);

        Intent intent = getIntent();
        if (intent != null)
        {
            if (intent.hasExtra("MemoListFragment_category_chooser_type"))
            {
                mCategoryChooserType = intent.getIntExtra("MemoListFragment_category_chooser_type", MemoListFragment.CATEGORY_CHOOSER_MOVE);
            }
        }

        // type 5: chooser opened from the editor
        if (mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_SELECT)
        {
            setTheme(R.style.theme_default_chooser_411dp);
        }
        else
        {
            if(Features.isTablet())
            {
                setTheme(R.style.theme_default_tablet_8delta_edit);
            }
        }

        mCategoryChooserFragment = new CategoryChooserFragment();

        // The fragment is added only while the activity is not finishing, and replace keeps a
        // single fragment in the content area.
        if (!isFinishing())
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, mCategoryChooserFragment)
                    .commit();
        }

        // Repeated in onConfigurationChanged so the pop-up window is reapplied after each
        // configuration change.
        if(Features.isTablet())
        {
            Utils.makePopUpWindow(this, false);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    public static boolean isRunning()
    {
        return isActive;
    }

    @Override
    protected void onDestroy()
    {
        clearObjects();
        super.onDestroy();
        // Cleared only after super.onDestroy returns, so isRunning still reports true during
        // teardown.
        isActive = false;
    }

    @Override
    public void onBackPressed()
    {
        CategoryChooserFragment fragment = (CategoryChooserFragment) getFragmentManager()
        			.findFragmentById(android.R.id.content);
    	// A false result means the fragment consumed the press and the activity stays open; true
    	// lets the default handling finish it.
    	if(fragment.onBackPressed() == false)
    		return;

        super.onBackPressed();
    }

    private void clearObjects()
    {
        Logger.d(TAG, " clearObjects()");
        if (mCategoryChooserFragment != null)
        {
            mCategoryChooserFragment = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_SELECT)
        {
            changeDrawablesForScreenRotation(newConfig.orientation);
        }
        if(Features.isTablet())
        {
            Utils.makePopUpWindow(this, false);
        }
    }

    private void changeDrawablesForScreenRotation(int orientation)
    {
        ActionBar mActionBar = getActionBar();

        // Orientations other than portrait and landscape leave the current background unchanged.
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            final Drawable background_port = this.getResources().getDrawable(
                    R.drawable.action_bg_editor_category);
            mActionBar.setBackgroundDrawable(background_port);
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            final Drawable background_land = this.getResources().getDrawable(
                    R.drawable.action_bg_land_editor_category);
            mActionBar.setBackgroundDrawable(background_land);
        }
    }
}
