/*
 * Declares the callbacks that fragments use to drive their host: drawer open, close and lock
 * state, action bar title and style, showing or hiding the category list, opening a memo or
 * category, reporting category changes, sending messages, closing the action mode, and reaching
 * the shared Session.
 */
package com.samsung.android.app.memo.uifragment;

import com.samsung.android.app.memo.Session;

public interface FragmentActionInterface {

    public enum ActionBarStyle {
        LIST_VIEW, CATEGORY_VIEW;

        /**
         * Only LIST_VIEW asks for the action bar's home-as-up arrow; CATEGORY_VIEW does not.
         */
        public boolean isAbHomeAsUpRequired() {
            return this.equals(LIST_VIEW);
        }
    };

    public void onFragmentSuicide(final String fragmentTag);

    public boolean isNeedDrawerOpen();

    public void setNeedDrawerOpen(boolean needOpen);

    public void closeDrawer();

    public void setDrawerLock(boolean isLock);

    public void sendMessage(int message, Object object);

    public void openContent(long noteId, String selectedUUID, boolean isNote);

    public void onCategroyChanged(String newCategoryUUID, String newCategoryName, boolean isSaveDialog);

    public void setActionBarTitle(CharSequence title);

    public void setActionBarTitle(int resId);

    public void setActionBarStyle(ActionBarStyle titleName);

    public void showCategoryList();

    public void hideCategoryList();

    public void showGeneralErrorMessage();

    public void openDrawer();

    public void initDrawerClosing();

    public void startDrawerClosing();

    public boolean isDrawerClosing();

    /**
     * Finishes the current action mode.
     */
    public void finishActionMode();
    
    public Session getSession();

}
