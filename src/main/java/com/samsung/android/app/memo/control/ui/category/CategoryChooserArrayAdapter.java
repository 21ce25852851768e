/*
 * Turns a list of CategoryListItem into rows that show each category's name, and marks the row
 * whose UUID equals the stored selected UUID. That row gets the selected state, the highlight text
 * color and an accessibility description with a dimmed suffix. The selection is kept as a UUID
 * plus a type number, which updateSelectedUUID keeps in step and the getters expose.
 */
package com.samsung.android.app.memo.control.ui.category;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.model.category.CategoryListItem;

import java.util.List;

class CategoryChooserArrayAdapter extends ArrayAdapter<CategoryListItem>
{

    /**
     * Reassigned on each getView call, so it only refers to the row being bound in that call.
     */
    private ViewHolder viewHolder = null;
    private LayoutInflater inflater = null;
    String mCategoryUUID = null;
    int mCategoryType;
    /**
     * Both colors are resolved once, when the adapter is constructed.
     */
    int textColorNormal = Utils.getColor(R.color.category_chooser_item_text_normal_color);
    int textColorSelected = Utils.getColor(R.color.search_highlight_color);

    public CategoryChooserArrayAdapter(Context context, int resource,
                                       List<CategoryListItem> categories,
                                       String categoryUUID, int categoryType)
    {
        super(context, resource, categories);
        inflater = LayoutInflater.from(context);
        mCategoryUUID = categoryUUID;
        mCategoryType = categoryType;
    }

    @Override
    public CategoryListItem getItem(int position)
    {
        // Positions outside the list give null instead of an exception, and getView checks for
        // that before binding.
        if (0 <= position && position < getCount())
        {
            return super.getItem(position);
        }

        return null;
    }

    public String getSelectedUUID()
    {
        return mCategoryUUID;
    }

    public int getSelectedType()
    {
        return mCategoryType;
    }

    /**
     * A null UUID falls into the else branch and also gives type 3, and then no row matches in
     * getView.
     */
    public void updateSelectedUUID(String categoryUUID)
    {
        mCategoryUUID = categoryUUID;
        // empty UUID means no category (type 2), otherwise a selected category (type 3)
        if ("".equals(categoryUUID))
        {
            mCategoryType = 2;
        }
        else
        {
            mCategoryType = 3;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View itemLayout = view;

        // Rows are recycled: a new layout and holder are made only when no view is passed in,
        // otherwise the holder comes back from the tag.
        if (null == itemLayout)
        {
            viewHolder = new ViewHolder();
            itemLayout = inflater.inflate(R.layout.category_chooser_item, null);
            viewHolder.categoryChooserList = (LinearLayout)itemLayout.findViewById(R.id.category_chooser_item_list);
            viewHolder.categoryChooserItem = (TextView)itemLayout.findViewById(R.id.category_chooser_item_name);
            itemLayout.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder)itemLayout.getTag();
        }

        if (viewHolder.categoryChooserItem != null)
        {
            CategoryListItem item = getItem(position);

            if (item != null)
            {
                viewHolder.categoryChooserItem.setText(getItem(position).getCategoryName());
                // The row position is stored as the text view's tag.
                viewHolder.categoryChooserItem.setTag(position);
                // For the selected row, the accessibility text is the name, then ", ", then the
                // dimmed string; other rows read only the name.
                viewHolder.categoryChooserItem.setContentDescription(mCategoryUUID !=null && mCategoryUUID.equals(getItem(position).getCategoryUUID())
                                            ? getItem(position).getCategoryName()
                                              + ", "+  Utils.getString(R.string.dimmed)
                                            : getItem(position).getCategoryName());
                // A null stored UUID selects no row. Both color branches are needed because a
                // recycled view keeps the color of the row it last showed.
                boolean selected = (mCategoryUUID != null && mCategoryUUID.equals(getItem(position).getCategoryUUID()));
                viewHolder.categoryChooserItem.setSelected(selected);

                if(selected){
                    viewHolder.categoryChooserItem.setTextColor(textColorSelected);
                } else {
                    viewHolder.categoryChooserItem.setTextColor(textColorNormal);
                }

                // On 8-inch devices the row height and the text size are overridden with pixel
                // dimensions; elsewhere the layout's own values stay.
                if (Features.isTablet8InchDelta())
                {
                    viewHolder.categoryChooserList.setMinimumHeight((int) Utils.getDimension(
                            R.dimen.category_chooser_item_height_8delta));
                    viewHolder.categoryChooserItem.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            Utils.getDimension(
                            R.dimen.category_chooser_item_text_size_8delta));
                }
            }
        }
        return itemLayout;
    }

    static class ViewHolder
    {
        public LinearLayout categoryChooserList = null;
        public TextView categoryChooserItem = null;
    }
}
