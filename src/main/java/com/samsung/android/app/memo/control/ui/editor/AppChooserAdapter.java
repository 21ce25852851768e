/*
 * Builds each grid cell in code rather than from a layout: a vertical LinearLayout holding the
 * icon and a title of up to two lines, ellipsized at the end. getView then binds the AppInfo at
 * each position into that cell, reusing recycled cells through their tag.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.memo.model.editor.AppInfo;

import java.util.ArrayList;

/**
 * Grid of the apps that can hand back an image: each cell shows the app's icon above its name.
 * A cell carries its AttachItemViewHolder as tag, whose info is the AppInfo shown in it.
 */
public class AppChooserAdapter extends ArrayAdapter<AppInfo> {

    private static final int ICON_SIZE_DP = 48;
    private static final int PADDING_DP = 8;

    private Activity mActivity;

    public AppChooserAdapter(Activity activity, ArrayList<AppInfo> apps) {
        // Resource id 0 is passed because getView is overridden and never inflates a layout
        // resource.
        super(activity, 0, apps);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttachItemViewHolder holder;
        // A new cell builds its holder and keeps it as tag; recycled cells reuse it.
        if (convertView == null) {
            convertView = createItemView();
            holder = new AttachItemViewHolder();
            // Children are read by index, since createItemView adds the icon first and the title
            // second; reordering those addView calls breaks these casts.
            holder.icon = (ImageView) ((ViewGroup) convertView).getChildAt(0);
            holder.title = (TextView) ((ViewGroup) convertView).getChildAt(1);
            convertView.setTag(holder);
        } else {
            holder = (AttachItemViewHolder) convertView.getTag();
        }
        // info is set again on every bind, so a recycled cell's tag points at the AppInfo it now
        // shows and not at the one from its earlier position.
        holder.info = getItem(position);
        holder.icon.setImageDrawable(holder.info.getIconDrawable());
        holder.title.setText(holder.info.getTitleString());
        return convertView;
    }

    private View createItemView() {
        // Sizes scale with display density; at density 2.0, for example, the 8dp padding becomes
        // 16px and the 48dp icon 96px.
        int padding = dpToPx(PADDING_DP);
        int iconSize = dpToPx(ICON_SIZE_DP);
        LinearLayout item = new LinearLayout(mActivity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(padding, padding, padding, padding);
        // AbsListView's own layout params are used, which adapter-backed list and grid views
        // expect of their children.
        item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(mActivity);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView title = new TextView(mActivity);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Half the padding separates the title from the icon, e.g. 16 / 2 = 8px at density 2.0.
        title.setPadding(0, padding / 2, 0, 0);
        item.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return item;
    }

    private int dpToPx(int dp) {
        // The cast truncates, so fractional pixels are dropped; for example 48dp at density 1.33
        // gives 63.84 and becomes 63.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mActivity.getResources().getDisplayMetrics());
    }

    public static class AttachItemViewHolder {
        /**
         * info is public so code outside this package can read the app behind a cell from its tag;
         * icon and title stay package-private.
         */
        public AppInfo info;
        ImageView icon;
        TextView title;
    }
}
