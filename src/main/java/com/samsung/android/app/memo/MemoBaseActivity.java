package com.samsung.android.app.memo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.samsung.android.app.memo.uifragment.FragmentActionInterface;
import com.samsung.android.app.memo.util.Logger;

import java.io.Serializable;

public class MemoBaseActivity extends Activity implements FragmentActionInterface {

    protected Session mSession = null;
    private static final String TAG = MemoBaseActivity.class.getSimpleName();
    protected Boolean mIsDrawerOpen = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSession != null) {
            mSession.onSaveInstanceState(outState);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate()" + savedInstanceState);
        if (savedInstanceState != null) {
            mSession = Session.createInstanceFrom(savedInstanceState);
        }

    }

    @Override
    public Session getSession() {
        return mSession;
    }

    @Override
    public void setActionBarStyle(FragmentActionInterface.ActionBarStyle STYLE) {

    }

    @Override
    public void setActionBarTitle(CharSequence title) {

    }

    @Override
    public void setActionBarTitle(int resID) {

    }

    @Override
    public void closeDrawer() {

    }

    @Override
    public void openDrawer() {

    }

    @Override
    public void setNeedDrawerOpen(boolean openDrawer) {

    }

    @Override
    public boolean isNeedDrawerOpen() {
        return mIsDrawerOpen;
    }

    @Override
    public void openContent(long openMemo, String categoryUUI, boolean isNewMemo) {

    }

    @Override
    public void onFragmentSuicide(String tag) {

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
    public void setDrawerLock(boolean enable) {

    }

    @Override
    public void sendMessage(int msgId, Object param) {
        Intent i = new Intent();
        i.putExtra("MESSAGE_ID", msgId);
        i.putExtra("OBJECT", (Serializable) param);
        setResult(Activity.RESULT_OK, i);
    }

    @Override
    public void hideCategoryList() {

    }

    @Override
    public void showCategoryList() {

    }

    @Override
    public void finishActionMode() {

    }

    @Override
    public boolean isDrawerClosing() {
        return false;
    }

    @Override
    public void startDrawerClosing() {

    }

    @Override
    public void initDrawerClosing() {

    }

}
