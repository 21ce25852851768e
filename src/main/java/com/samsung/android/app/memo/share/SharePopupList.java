/*
 * Shows a custom share picker as a popup list anchored to a share menu item. The constructor reads
 * the wrapped target intent and any extra initial intents from the intent it receives. It collects
 * the activities that can handle them (the target's through filterResolveList), sorts them by
 * label and opens the popup. The adapter renders that same list, so a clicked position indexes
 * rList directly, and the click points the matching intent at the chosen activity and starts it.
 */
package com.samsung.android.app.memo.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class SharePopupList{

    ListPopupWindow mSharePopupMenu;

    private PackageManager mPm = null;

    Activity mActivity;

    Context mcontext;

    Intent target;

    private static final String CLOUD189_PKG_NAME = "com.cn21.ecloud";

    private static final String MAIL139_PKG_NAME = "cn.cj.pe";

    public String mimeType = null;

    private static final String WECHAT_PKG_NAME = "com.tencent.mm";

    private static final String QQ_PKG_NAME = "com.tencent.mtt";

    private static final String MEMO_PKG_NAME_IN_KNOX = "sec_container_1.com.samsung.android.app.memo";

    private static final String MEMO_PKG_NAME = "com.samsung.android.app.memo";

    private static final String WEIBO_PKG_NAME = "com.sina.weibo";

    private static final String MOMENTS_PKG_NAME = "im.yixin";

    private static final String DOCS_APP_NAME = "com.google.android.apps.docs.app.SendTextToClipboardActivity";

    private static final String FLIPBRD_CHN_PKG_NAME = "flipboard.cn";

    private static final String BAIDUCLOUD_PKG_NAME = "com.baidu.netdisk_ss";

    private List<ResolveInfo> rList = null;

    Intent[] initialIntents;

    /**
     * Remembers which initial intent each extra ResolveInfo came from, keyed by object identity.
     * Entries from the target query are never added, so they fall back to target on click.
     */
    private Map<ResolveInfo, Intent> mInitialIntentSources = new IdentityHashMap<ResolveInfo, Intent>();

    SelectShareMenuAdapter mSelectShareMenuAdapter;

    /**
     * The context must be an Activity, and the intent must carry EXTRA_INTENT, whose type is kept
     * in mimeType. Every element of EXTRA_INITIAL_INTENTS is cast to Intent.
     */
    public SharePopupList(final Context context, Intent intent) {
        mActivity = (Activity)context;
        mcontext = context;

        mPm = context.getPackageManager();

        target = intent.getParcelableExtra(
                Intent.EXTRA_INTENT);

        mimeType = target.getType();

        initialIntents = null;

        Parcelable[] pa = intent.getParcelableArrayExtra(
                Intent.EXTRA_INITIAL_INTENTS);

        // Without initial intents the array stays null and only the target's handlers are listed.
        if (pa != null) {
            initialIntents = new Intent[pa.length];

            for (int i = 0; i < pa.length; i++) {
                initialIntents[i] = (Intent)pa[i];
            }
        }

        rList = new ArrayList<ResolveInfo>();

        // The target's handlers go in first with the custom exclusions on. Activities for the
        // initial intents are appended afterwards without any filtering.
        filterResolveList(target, rList, true);

        if (initialIntents != null) {
            for (int i = 0; i < initialIntents.length; i++) {
                for (ResolveInfo ri : mPm.queryIntentActivities(
                        initialIntents[i], 0)) {
                    mInitialIntentSources.put(ri, initialIntents[i]);
                    rList.add(ri);
                }
            }
        }

        // Sorting is case-insensitive on the label loaded from the package manager, so "alpha"
        // sorts before "Beta".
        Collections.sort(rList, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo emp1, ResolveInfo emp2) {
                return emp1.loadLabel(mPm).toString().compareToIgnoreCase(
                        emp2.loadLabel(mPm).toString());
            }
        });

        openPopupList();
    }

    /**
     * The popup has a fixed 400 by 1000 size. Its anchor is the action-mode share item when the
     * activity is Main and the share-via item otherwise. If that view is absent, nothing is shown
     * and no adapter or listener is set.
     */
    public void openPopupList() {
        mSharePopupMenu = new ListPopupWindow(mActivity);
        mSharePopupMenu.setWidth(400);
        mSharePopupMenu.setHeight(1000);

        View shareMenuView;
        if (mActivity instanceof com.samsung.android.app.memo.Main) {
            shareMenuView = mActivity.findViewById(R.id.mitem_share_action_mode);
        } else {
            shareMenuView = mActivity.findViewById(R.id.mitem_share_via);
        }

        if (shareMenuView != null) {
            mSharePopupMenu.setAnchorView(shareMenuView);
            mSharePopupMenu.setModal(true);

            mSelectShareMenuAdapter = new SelectShareMenuAdapter(mActivity, R.layout.share_via_layout);
            // The adapter holds the same list instance, so its positions match rList in sorted
            // order.
            mSelectShareMenuAdapter.setAppList(rList);

            mSharePopupMenu.setAdapter(mSelectShareMenuAdapter);

            mSharePopupMenu.setVerticalOffset(0);

            mSharePopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {

                    // The same intent is reused, so each pick overwrites the component set
                    // by the previous one.
                    Intent launch = mInitialIntentSources.containsKey(rList.get(position))
                            ? mInitialIntentSources.get(rList.get(position)) : target;
                    // Initial-intent entries launch their own source intent, and all others launch
                    // target with the chosen package and activity name.
                    launch.setComponent(new ComponentName(
                            rList.get(position).activityInfo.packageName,
                            rList.get(position).activityInfo.name));

                    // The popup closes, the action mode ends for Main, and the activity starts
                    // only when a row view is delivered.
                    if (view != null) {
                        view.performClick();

                        mSharePopupMenu.dismiss();
                        if (mcontext instanceof com.samsung.android.app.memo.Main) {
                            ((com.samsung.android.app.memo.Main)mActivity).finishActionMode();
                        }
                        mcontext.startActivity(launch);

                    }

                }
            });

            mSharePopupMenu.show();
        }

    }

    /**
     * View holder cached in each row's tag so that recycled rows skip findViewById.
     */
    static class Holder {
        public ImageView appIcon;

        public TextView appName;
    }

    /**
     * The ArrayAdapter's own string list stays empty, and the row count and content come from the
     * ResolveInfo list. setAppList must therefore be called before the adapter is shown, or
     * getCount fails on null.
     */
    private class SelectShareMenuAdapter extends ArrayAdapter<String> {

        private List<ResolveInfo> mAppList;

        public SelectShareMenuAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public void setAppList(List<ResolveInfo> mitems) {
            mAppList = mitems;
        }

        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder = null;

            LayoutInflater mLayoutInflater

            = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated only when none is recycled, and a recycled row already carries
            // its Holder tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.share_via_layout, parent, false);
                holder = new Holder();
                holder.appIcon = (ImageView)convertView.findViewById(R.id.shareAppIcon);
                holder.appName = (TextView)convertView.findViewById(R.id.shareAppName);
                convertView.setTag(holder);
            }

            holder = (Holder)convertView.getTag();

            // The label and icon are loaded from the package manager on every bind.
            if (mPm != null) {
                holder.appName.setText(mAppList.get(position).loadLabel(mPm).toString());
                holder.appIcon.setBackground(mAppList.get(position).loadIcon(mPm));
            }
            return convertView;

        }

    }

    /**
     * Resolves activities for the target field and appends the survivors to the given list. This
     * app's own package, in plain or container-prefixed form, is always dropped. With
     * filterCustomPackage, a fixed set of packages and activity names is dropped too. target must
     * carry an action, since getAction() is compared directly.
     */
    public void filterResolveList(Intent intent,
            List<ResolveInfo> rList, boolean filterCustomPackage) {
        List<ResolveInfo> list = mPm.queryIntentActivities(target, 0);
        for (ResolveInfo ri : list) {
            if (MEMO_PKG_NAME.equals(ri.activityInfo.packageName)
                    || MEMO_PKG_NAME_IN_KNOX.equals(ri.activityInfo.packageName)) {
                continue;
            }

            if (filterCustomPackage) {
                if (DOCS_APP_NAME.equals(ri.activityInfo.name)) {
                    continue;
                }

                if ("com.android.bluetooth".equals(ri.activityInfo.packageName)) {
                    continue;
                }

                if ("com.android.bluetooth.opp.BluetoothOppLauncherActivity".equals(ri.activityInfo.name)) {
                    continue;
                }

                if ("com.samsung.android.app.FileShareClient".equals(ri.activityInfo.packageName)) {
                    continue;
                }

                if ("com.google.android.youtube".equals(ri.activityInfo.packageName)) {
                    continue;
                }
            }

            // For multiple items, a further set of packages is dropped, checked after the custom
            // filter and regardless of its flag.
            if (target.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                if (WECHAT_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    continue;
                }

                if (MOMENTS_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    continue;
                }
                if (MAIL139_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    continue;
                }

                if (CLOUD189_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    continue;
                }
                if (FLIPBRD_CHN_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    continue;
                }
                if (BAIDUCLOUD_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    continue;
                }

                if (QQ_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    continue;
                }

                if (WEIBO_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    continue;
                }

                if ("com.facebook.katana".equals(ri.activityInfo.packageName)) {
                    continue;
                }

                if ("com.samsung.android.sconnect".equals(ri.activityInfo.packageName)) {
                    continue;
                }
            }

            // For a single item, only one additional package is dropped.
            if (target.getAction().equals(Intent.ACTION_SEND)) {
                if ("com.google.android.apps.docs".equals(ri.activityInfo.packageName)) {
                    continue;
                }
            }

            rList.add(ri);
        }

    }

}
