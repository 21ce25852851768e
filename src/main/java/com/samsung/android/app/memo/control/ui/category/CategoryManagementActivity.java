/*
 * Hosts a CategoryManagementFragment in the content area of a fullscreen activity that is shown as
 * a popup window on tablets and closes when touched outside. On first creation it adds a new
 * fragment; after recreation it looks up the fragment the manager restored and commits a replace
 * with it. The forward-delete key is offered to the fragment before default handling, and the
 * fragment reference is dropped in onDestroy.
 */
package com.samsung.android.app.memo.control.ui.category;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.common.MemoBaseActivity;

public class CategoryManagementActivity extends MemoBaseActivity implements KeyEvent.Callback {
    private static final String TAG = "CategoryManagementActivity";
    
    CategoryManagementFragment mCategoryManagementFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The fullscreen flag is added to the existing window attributes, keeping any other flags.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lp);
        
        /*
         * Applying popup dialog theme for tablet 8 inch delta tablet
         */
        if(Features.isTablet8InchDelta()){
            setTheme(R.style.theme_default_tablet_8delta_edit);
        }
        
        
        if(savedInstanceState == null){
            mCategoryManagementFragment = new CategoryManagementFragment();
            
            // No transaction is committed while the activity is already finishing.
            if(!isFinishing() ) {
                getFragmentManager().beginTransaction().add(android.R.id.content,mCategoryManagementFragment).commit();
            }
            
        } else {
            // After recreation the fragment manager has restored the fragment, so the existing one
            // is fetched instead of adding a second one.
            mCategoryManagementFragment = (CategoryManagementFragment) getFragmentManager().findFragmentById(android.R.id.content);
            if(mCategoryManagementFragment != null){
                getFragmentManager().beginTransaction().replace(android.R.id.content,mCategoryManagementFragment).commit();
            }
        }
        if(Features.isTablet()) {
            Utils.makePopUpWindow(this, false);
        }
        this.setFinishOnTouchOutside(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
      super.onConfigurationChanged(newConfig);
      // Popup sizing is applied again on tablets after a configuration change.
      if(Features.isTablet()) {
          Utils.makePopUpWindow(this,false);
      }
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only forward-delete goes to the fragment; if it returns true the key is consumed,
        // otherwise the default handling runs.
        if(KeyEvent.KEYCODE_FORWARD_DEL == event.getKeyCode()) {
            if(mCategoryManagementFragment != null && mCategoryManagementFragment.onKeyDown(keyCode, event)){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    

    @Override
    protected void onDestroy() {
        clearObjects();
        super.onDestroy();
    }
    
   
    private void clearObjects(){
        Logger.d(TAG," clearObjects()");
        if(mCategoryManagementFragment != null){
            mCategoryManagementFragment= null;
        }
    }
}
