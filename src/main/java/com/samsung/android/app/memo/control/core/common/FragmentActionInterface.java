/*
 * Declares the callbacks that a host screen gives to memo fragments, so a fragment can change the
 * action bar, open content, report category changes, pass messages and reach the shared Session
 * without knowing the host's type. ActionBarStyle ties each style to whether the action bar shows
 * an up arrow.
 */
package com.samsung.android.app.memo.control.core.common;

import android.app.ActionBar;
import android.view.View;

import com.samsung.android.app.memo.ContentFragmentData;

public interface FragmentActionInterface {
    public enum ActionBarStyle {
        LIST_VIEW, CATEGORY_VIEW;

        /**
         * Only LIST_VIEW returns true. CATEGORY_VIEW gets no home-as-up arrow.
         */
        public boolean isAbHomeAsUpRequired() {
            return equals(LIST_VIEW);
        }
    }

    void setActionBarStyle(ActionBarStyle abStyle);

    void setActionBarTitle(CharSequence title);

    void setActionBarTitle(int resId);

    void setActionBarCustomView(View customView, ActionBar.LayoutParams layoutParametrs);

    void openContent(long contentId, ContentFragmentData fragData);

    void onCategroyChanged(String categoryUUID, String categoryName, boolean isCustomImage);

    void startCategoryManagementFragment();

    void onFragmentSuicide(String fragmentTaple);

    void updateSearchString(String data);

    void sendMessage(int what, Object msg);

    Session getSession();

    void showGeneralErrorMessage();

    void finishActionMode();

    void disableListItemTouch();
}
