/*
 * Lists the installed activities that can pick an openable image and shows them as a grid of app
 * icons inside an expandable sheet fragment. onCreateView2 inflates the custom root view and calls
 * init. init queries the package manager, builds one explicit intent per matching activity, sorts
 * the entries by title and binds them to the grid through AppChooserAdapter. Taps and long presses
 * are forwarded to the static listener held by AttachSheetFragment, and nothing is sent while that
 * listener is null. The column count and side padding are set in init and set again on each
 * configuration change.
 */
package com.samsung.android.app.memo.view.editor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.AppChooserAdapter;
import com.samsung.android.app.memo.model.editor.AppInfo;
import com.samsung.android.sdk.rcl.RclExpansionFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OthersFragment extends RclExpansionFragment implements AbsListView.OnScrollListener {

    private static final String KEY_CONTAINER_ID = "key_container_id";
    private static final String TAG = "OthersFragment";

    /**
     * Minimum gap in milliseconds between two accepted item taps; the click listener below
     * enforces it.
     */
    private static final long MIN_CLICK_TIME_DIFF = 2000;

    /**
     * setNumColumns picks 7 columns in landscape outside multi-window and 4 in every other case.
     */
    private static final int NUM_COLUMNS_PORTRAIT = 4;
    private static final int NUM_COLUMNS_LANDSCAPE = 7;

    private AppChooserAdapter mChooserAdapter;
    /**
     * Holds one AppInfo per selectable activity, in the same order the adapter shows them, so a
     * grid position indexes straight into it.
     */
    public ArrayList<AppInfo> mOthersApps;

    private GridView mOthersGridView;
    private TextView mNoItem;
    private OthersFragmentCustomView mCustomView;
    /**
     * Time of the last tap, whether it was accepted or not. It starts at 0, so the first tap
     * passes the gap check.
     */
    private long mLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "OthersFragment onCreate()");
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "OthersFragment onCreateView()");
        // The layout root must be an OthersFragmentCustomView or this cast fails; init then finds
        // the grid and the empty-state text inside it.
        mCustomView = (OthersFragmentCustomView) inflater.inflate(R.layout.others_layout, container, false);
        init(mCustomView);
        return mCustomView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setNumColumns();
        mOthersGridView.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.attach_view_other_padding_left_right),
                mOthersGridView.getPaddingTop(),
                getActivity().getResources().getDimensionPixelSize(R.dimen.attach_view_other_padding_left_right),
                mOthersGridView.getPaddingBottom()
        );
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Logger.d(TAG, "onScrollStateChanged, scrollState : " + scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Logger.d(TAG, "onScroll, firstVisibleItem : " + firstVisibleItem + " visibleItemCount : " + visibleItemCount + " totalItemCount : " + totalItemCount);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            long mCurClickTime;
            if (AttachSheetFragment.sOnAttachInterfaceListener != null) {
                mCurClickTime = System.currentTimeMillis();
                // Example: after a tap accepted at 0 ms, a tap at 1500 is dropped and moves the
                // timer to 1500. A tap at 3000 is then dropped too, because it is only 1500 ms
                // after the last tap even though it is 3000 ms after the accepted one.
                if ((mCurClickTime - mLastClickTime) > MIN_CLICK_TIME_DIFF) {
                    // The position indexes mOthersApps directly because the adapter was built from
                    // the same list.
                    AttachSheetFragment.sOnAttachInterfaceListener.onOtherAppSelected(
                            mOthersApps.get(position).getmIntent());
                }
                // The timer is updated on every tap, so a run of taps each less than 2000 ms apart
                // keeps being dropped.
                mLastClickTime = mCurClickTime;
            }
        }
    };

    private void init(final View parent) {

        Logger.d(TAG, "init(), parent : " + parent);

        final PackageManager pm = getActivity().getPackageManager();
        // The query asks for activities that answer GET_CONTENT with the OPENABLE category and an
        // image MIME type. MATCH_DEFAULT_ONLY keeps only those that accept the default category.
        final Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        String mimeType = "image/*";
        intent.setType(mimeType);

        mOthersApps = new ArrayList<AppInfo>();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfo) {
            String appName = String.valueOf(resolveInfo.loadLabel(pm));
            // Each entry gets its own copy of the query intent, made explicit with that activity's
            // component, so launching it opens that activity directly without a chooser.
            Intent targetedShareIntent = (Intent) intent.clone();
            // Four hard-coded package names are left out of the list.
            if (targetedShareIntent != null && !resolveInfo.activityInfo.packageName.equals("com.sec.android.gallery3d")
                    && !resolveInfo.activityInfo.packageName.equals("android")
                    && !resolveInfo.activityInfo.packageName.equals("com.android.documentsui")
                    && !resolveInfo.activityInfo.packageName.equals("com.samsung.android.sm")) {
                targetedShareIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                Drawable dr = null;
                // The application icon is preferred. If the package lookup fails, the activity's
                // own icon is loaded instead.
                try {
                    dr = pm.getApplicationIcon(resolveInfo.activityInfo.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (dr == null)
                    dr = resolveInfo.loadIcon(pm);
                AppInfo in = new AppInfo(appName, dr, targetedShareIntent, resolveInfo.activityInfo.packageName);
                // Duplicates are dropped according to AppInfo's equals.
                if (!mOthersApps.contains(in))
                    mOthersApps.add(in);
            }
        }

        if (mOthersApps != null && !mOthersApps.isEmpty()) {
            // Titles are compared without regard to case, so "alpha" sorts before "Beta", which a
            // plain compareTo would reverse because uppercase letters sort first.
            Collections.sort(mOthersApps, new Comparator<AppInfo>() {
                @Override
                public int compare(final AppInfo object1, final AppInfo object2) {
                    return object1.getTitleString().compareToIgnoreCase(object2.getTitleString());
                }
            });
        }
        mChooserAdapter = new AppChooserAdapter(getActivity(), mOthersApps);
        mOthersGridView = (GridView) parent.findViewById(R.id.app_chooser);
        mNoItem = (TextView) parent.findViewById(R.id.txt_noitem);
        mOthersGridView.setAdapter(mChooserAdapter);
        mOthersGridView.setOnItemClickListener(onItemClickListener);
        mOthersGridView.setOnScrollListener(this);

        // Reads the AttachItemViewHolder from the row view's tag. It returns false, leaving the
        // press unconsumed, when the tag is another type or the package name is null. It returns
        // true in all other cases, even when the name is empty or no listener is set and nothing
        // is forwarded.
        mOthersGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Object temp = view.getTag();
                if (temp instanceof AppChooserAdapter.AttachItemViewHolder) {
                    final AppChooserAdapter.AttachItemViewHolder holder = (AppChooserAdapter.AttachItemViewHolder) temp;
                    if (holder != null) {
                        String packageName = holder.info.getPkgName();
                        if (packageName != null) {
                            if (!TextUtils.isEmpty(packageName) && AttachSheetFragment.sOnAttachInterfaceListener != null) {
                                AttachSheetFragment.sOnAttachInterfaceListener.onOthersItemLongClicked(packageName);
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        });

        setNumColumns();
        // With no matching apps, the grid is hidden and the empty-state text is shown instead.
        if(mOthersApps.isEmpty()) {
            mOthersGridView.setVisibility(View.GONE);
            mNoItem.setVisibility(View.VISIBLE);
        }
    }

    private void setNumColumns() {
        if (mOthersGridView != null) {
            // A landscape window in multi-window state still gets the 4 portrait columns.
            mOthersGridView.setNumColumns((Utils.isLandscapeMode(getActivity()) && !Utils.isMultiWindowState(getActivity()))? NUM_COLUMNS_LANDSCAPE : NUM_COLUMNS_PORTRAIT);
        }
    }
}
