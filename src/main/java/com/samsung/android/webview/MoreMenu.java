/*
 * update computes the three support flags, from the constructor and whenever the caller calls it
 * again. shouldBeShown reads the flags to tell whether any entry is available, and updateItems
 * reads them to set the entries' visibility. show builds a new PopupMenu on each call, dismissing
 * the previous one, and forwards a tapped entry to the matching WebFragment method. mPopupMenu is
 * non-null only while a menu is open, which lets update refresh an open menu in place.
 */
package com.samsung.android.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The popup menu of the title bar's more button: add to bookmarks, add a shortcut to the home
 * screen, open in the browser. Each entry is shown only while the device can do it.
 */
public class MoreMenu {
    private final WebFragment mWebFragment;
    private final View mAnchor;
    private PopupMenu mPopupMenu;
    private boolean mAddToBookmarkSupported;
    private boolean mAddShortcutSupported;
    private boolean mOpenInBrowserSupported;

    public MoreMenu(WebFragment webFragment, View anchor) {
        mWebFragment = webFragment;
        mAnchor = anchor;
        update();
    }

    /**
     * Checks again which entries the device supports, since apps may have come or gone.
     */
    public void update() {
        Context context = mAnchor.getContext();
        mAddToBookmarkSupported = SwimBookmarkUtils.isAddToBookmarkIntentSupported(context);
        // Shortcuts from a Knox container or a work profile do not reach the owner's home screen.
        mAddShortcutSupported = SwimBookmarkUtils.isAddToHomeIntentSupported(context)
                && !Utils.isKnoxMode() && !Utils.isAndroidForWorkMode(context);
        // A bare "http:" VIEW intent matches the apps that open web links. MATCH_DEFAULT_ONLY
        // counts only the activities that declare CATEGORY_DEFAULT, which is what startActivity
        // would need.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http:"));
        mOpenInBrowserSupported = context.getPackageManager().resolveActivity(browserIntent,
                PackageManager.MATCH_DEFAULT_ONLY) != null;
        // Without this, an open menu would keep the visibility it was built with.
        if (mPopupMenu != null) {
            updateItems(mPopupMenu.getMenu());
        }
    }

    public boolean shouldBeShown() {
        return mAddToBookmarkSupported || mAddShortcutSupported || mOpenInBrowserSupported;
    }

    public void show() {
        // Only one popup exists at a time, so a second show replaces the first.
        dismiss();
        mPopupMenu = new PopupMenu(mAnchor.getContext(), mAnchor);
        mPopupMenu.inflate(R.menu.popup);
        updateItems(mPopupMenu.getMenu());
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_add_to_bookmark:
                        mWebFragment.addToBookmark();
                        return true;
                    case R.id.popup_add_shortcut_on_home_screen:
                        mWebFragment.addShortcutOnHomeScreen();
                        return true;
                    case R.id.popup_open_in_browser:
                        mWebFragment.openInBrowser();
                        return true;
                    default:
                        // Unknown ids return false, so the click is not consumed.
                        return false;
                }
            }
        });
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // The identity check is needed because dismiss clears the field and show may
                // already have created a new menu. A late callback from the old menu must not
                // clear the new one.
                if (mPopupMenu == menu) {
                    mPopupMenu = null;
                }
            }
        });
        mPopupMenu.show();
    }

    public void dismiss() {
        if (mPopupMenu != null) {
            PopupMenu popupMenu = mPopupMenu;
            // Cleared before dismissing, so the field ends up null whatever the dismiss listener
            // does.
            mPopupMenu = null;
            popupMenu.dismiss();
        }
    }

    private void updateItems(Menu menu) {
        setItemVisible(menu, R.id.popup_add_to_bookmark, mAddToBookmarkSupported);
        setItemVisible(menu, R.id.popup_add_shortcut_on_home_screen, mAddShortcutSupported);
        setItemVisible(menu, R.id.popup_open_in_browser, mOpenInBrowserSupported);
    }

    private static void setItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        // findItem gives null when the inflated menu has no item with this id, and such ids are
        // skipped.
        if (item != null) {
            item.setVisible(visible);
        }
    }
}
