/*
 * Base activity that keeps the memo Session across recreation and gives hosted fragments default
 * FragmentActionInterface behaviour. The session is written into the saved state in
 * onSaveInstanceState and rebuilt from it in onCreate. Subclasses such as MemoContentActivity
 * therefore create a fresh session only when there is no saved state. The action-bar helpers do
 * nothing when there is no action bar, and several callbacks are empty for subclasses to override.
 */
package com.samsung.android.app.memo.control.ui.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.app.memo.ContentFragmentData;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.Serializable;

public class MemoBaseActivity extends Activity implements FragmentActionInterface {

    protected Session mSession = null;
    private static final String TAG = MemoBaseActivity.class.getSimpleName();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an existing session is written into the saved state.
        if (mSession != null) {
            mSession.onSaveInstanceState(outState);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate()" + savedInstanceState);
        if (savedInstanceState != null) {
            // MemoContentActivity calls super.onCreate first, so the restored session is in place
            // before its own setup runs.
            mSession = Session.createInstanceFrom(savedInstanceState);
        }

    }

    @Override
    public Session getSession() {
        return mSession;
    }

    @Override
    public void setActionBarStyle(FragmentActionInterface.ActionBarStyle STYLE) {
        // As in Main: the category style shows the back arrow, the list style none.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(STYLE == FragmentActionInterface.ActionBarStyle.CATEGORY_VIEW);
        }
    }

    @Override
    public void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setActionBarTitle(int resID) {
        // Resolves the resource to text and reuses the CharSequence overload, which also turns the
        // title display on.
        setActionBarTitle(getText(resID));
    }

    @Override
    public void setActionBarCustomView(View customView, ActionBar.LayoutParams layoutParams) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView, layoutParams);
        }
    }

    @Override
    public void openContent(long contentId, ContentFragmentData fragData) {

    }

    @Override
    public void startCategoryManagementFragment() {

    }

    @Override
    public void updateSearchString(String data) {

    }

    /**
     * These activities hold no memo list, so there is no list touch to disable.
     */
    @Override
    public void disableListItemTouch() {

    }

    @Override
    public void onFragmentSuicide(String tag) {

        // A fragment that removes itself pops the back stack when there is an entry; otherwise it
        // is treated as a back press, which can close the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            onBackPressed();
        }

    }

    @Override
    public void onCategroyChanged(String categoryNewUUID, String categorytype,
            boolean concealed) {

    }

    @Override
    public void showGeneralErrorMessage() {
        Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void sendMessage(int msgId, Object param) {
        // The message id and parameter go back to the caller as the activity result. param must be
        // Serializable or null, because the cast fails otherwise. The result is only set here; the
        // activity is not finished.
        Intent i = new Intent();
        i.putExtra("MESSAGE_ID", msgId);
        i.putExtra("OBJECT", (Serializable) param);
        setResult(Activity.RESULT_OK, i);
    }

    @Override
    public void finishActionMode() {

    }

}
