/*
 * Renders category rows (name, reorder handle, delete button) and runs the confirmation flow that
 * deletes a category. getView reuses rows through a ViewHolder kept in the view tag and writes the
 * row position into each child's tag so the listeners read it back at event time. Touching the
 * handle starts dragging in the attached DndListView unless a delete dialog is open. delete()
 * refuses to open a dialog while dragging or while another dialog is showing. Confirming updates
 * the provider, the memo list's saved category preferences and the in-memory list, in that order.
 */
package com.samsung.android.app.memo.uifragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.uiwidget.DndListView;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;

import java.util.ArrayList;
import java.util.List;

class CategoryManagementArrayAdapter extends ArrayAdapter<CategoryListItem> {

    private static final String TAG = CategoryManagementArrayAdapter.class.getSimpleName();

    /**
     * Shared field reassigned on every getView call, so it only holds the holder of the most
     * recently bound row.
     */
    private ViewHolder viewHolder = null;

    private LayoutInflater inflater = null;
    CategoryManagementFragment mCategoryManagementFragment;

    Context mContext = null;
    AlertDialog delCategoryDialog = null;
    /**
     * True while the confirmation dialog is open; it blocks a second dialog and stops the reorder
     * handle from starting a drag.
     */
    private boolean isdelDialogshow = false;
    private DndListView mListView;

    /**
     * Read by delete(); while true, delete requests are ignored.
     */
    public boolean isDraggingEnabled = false;
    /**
     * Set once by initVars in the constructor and only applied to rows on fonblet devices.
     */
    private int reorder_btn_padding_verticle;
    private int category_management_list_text_size;

    public CategoryManagementArrayAdapter(Context context, int resource, List<CategoryListItem> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        mCategoryManagementFragment = new CategoryManagementFragment();
        mContext = context;
        initVars(mContext);
    }

    @Override
    public CategoryListItem getItem(int position) {
        // Out-of-range positions return null instead of reaching the superclass; with a count of
        // 3, position 3 gives null.
        if (position < 0 || getCount() <= position) {
            return null;
        }

        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Inflation and the device-specific padding and text size happen only for new views;
        // recycled views reuse the holder stored in their tag.
        if (v == null) {
            viewHolder = new ViewHolder();

            v = inflater.inflate(R.layout.category_management_list_item, null);
            viewHolder.categoryManagementItem = (TextView) v.findViewById(R.id.category_management_item);
            viewHolder.imageViewChangeOrder = (ImageView) v.findViewById(R.id.category_management_reorder_button);
            viewHolder.deleteIcon = (ImageView) v.findViewById(R.id.category_management_delete_button);

            if (Utils.isFonbletHD() || Utils.isTBasedFonblet()) {
              RelativeLayout categoryManagementLayout = (RelativeLayout) (viewHolder.deleteIcon).getParent();
              if (categoryManagementLayout != null) {
                  categoryManagementLayout.setPadding(0, reorder_btn_padding_verticle, 0, reorder_btn_padding_verticle);
              }
              // T-based fonblets read an integer resource and treat it as SP; HD fonblets use
              // getDimension, which already returns pixels, so PX is used.
              viewHolder.categoryManagementItem.setTextSize(Utils.isTBasedFonblet() ? TypedValue.COMPLEX_UNIT_SP
                      : TypedValue.COMPLEX_UNIT_PX, category_management_list_text_size);
            }

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        if (viewHolder.categoryManagementItem != null) {
            viewHolder.categoryManagementItem.setText(getItem(position).getCategoryName());
            // Position tags are rewritten on every bind because a recycled view may now show a
            // different row.
            viewHolder.categoryManagementItem.setTag(position);
        }

        viewHolder.imageViewChangeOrder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View view, MotionEvent motionEvent) {
                if (mListView != null ) {
                    if ( !isdelDialogshow ) {
                        mListView.setDragging(true);
                    }
                }
                // Returning false lets the touch event continue to other handlers; this listener
                // only flags the drag start.
                return false;
            }
        });
        viewHolder.imageViewChangeOrder.setTag(position);

        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The position is read from the tag at click time rather than captured, so it reflects
            // the latest bind of this view.
            final int pos = (Integer) v.getTag();
            delete(pos);
          }
        });
        viewHolder.deleteIcon.setHoverPopupType(1);
        viewHolder.deleteIcon.setTag(position);

        return v;
    }

    static class ViewHolder {
        public TextView categoryManagementItem = null;
        public ImageView imageViewChangeOrder = null;
        public ImageView deleteIcon = null;
    }

    /**
     * Closes the most recently created delete dialog; does nothing if none has been created yet.
     */
    public void dismissDeleteDialog() {
        if (delCategoryDialog != null) {
            delCategoryDialog.dismiss();
        }
    }

    public void delete(final int pos) {
       Logger.d(TAG, "position" + pos);
       // Only one confirmation at a time, and none while a drag is in progress.
       if (!isdelDialogshow && !isDraggingEnabled) {
            isdelDialogshow = true;

            AlertDialog.Builder delCategory = new AlertDialog.Builder(mContext);
            delCategory.setTitle(R.string.delete)
                    .setMessage(R.string.delete_categories)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                  final ArrayList<CategoryListItem> listViewItems =
                          mCategoryManagementFragment.getCategoryManagementListViewItems();

                  // An out-of-range position clears the flag and leaves the list and provider
                  // untouched.
                  if ((pos < 0) || (pos >= listViewItems.size())) {
                      isdelDialogshow = false;
                      return;
                  }

                  // Calls doReorderItems over the range from the deleted row to the last index
                  // before the row is removed.
                  mCategoryManagementFragment.doReorderItems(pos, listViewItems.size() -1,
                    0, mContext.getContentResolver());

                  // Memos in this category are moved to none before the category row is deleted
                  // from the provider, using the item at pos before it is removed from the list.
                  MemoDataHandler.updateCategoryUUIDToNone(mContext,
                            listViewItems.get(pos).getCategoryUUID());
                  mContext.getContentResolver().delete(MemoContract.BASE_URI_CATEGORY,
                            mCategoryManagementFragment.getSelectionByUUID(pos), null);

                    // reset the memo list's selected category if it was the deleted one or no category is left
                    SharedPreferences pref = mContext.getSharedPreferences("MemoListFragment_category_pref",
                            Context.MODE_PRIVATE);
                    String selecteUUID = pref.getString("MemoListFragment_category_uuid", "");
                    // The size is read before removal, so 1 means the last category is being
                    // deleted; the preference is also reset when the selected category is the one
                    // being deleted.
                    if (selecteUUID.equals(listViewItems.get(pos).getCategoryUUID()) || listViewItems.size() == 1) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("MemoListFragment_category_uuid", "");
                        // For example, deleting the selected one of three categories saves title
                        // category_all with type 1; deleting the only category saves title none
                        // with type 0. The UUID is cleared in both cases.
                        if (listViewItems.size() > 1) {
                            editor.putString("MemoListFragment_category_title",
                                    mContext.getString(R.string.category_all));
                            editor.putInt("MemoListFragment_category_type",
                            1);
                        } else {
                            editor.putString("MemoListFragment_category_title",
                                    mContext.getString(R.string.none));
                            editor.putInt("MemoListFragment_category_type",
                            0);
                        }
                        editor.commit();
                    }

                  // Removal comes after the preference step because that step reads the item at
                  // pos and the size from before removal.
                  listViewItems.remove(pos);
                  notifyDataSetChanged();
                  isdelDialogshow = false;

                  // Once the count is back at 100 or less, the add action in the fragment's static
                  // menu is shown again.
                  if (getCount() <= 100) {
                      MenuItem menuItem = CategoryManagementFragment.mMenuActionBar
                              .findItem(R.id.menu_category_add);
                      if (menuItem != null) {
                          menuItem.setVisible(true);
                      }
                  }

                  if (Utils.isTablet()) {
                      // On tablets, the empty state is shown when no category remains.
                      mCategoryManagementFragment.showNoCategory(listViewItems.size() == 0);
                  }
                }
            })
            .setNegativeButton(R.string.cancel_full, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    isdelDialogshow = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isdelDialogshow = false;
                }
            });
            // Kept in a field so dismissDeleteDialog can close it later.
            delCategoryDialog = delCategory.create();
            delCategoryDialog.show();
            // The message view is looked up after show(), once the dialog's views exist.
            TextView messageView = (TextView)delCategoryDialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

    }
    /**
     * The touch handler skips drag start until a list view is set here.
     */
    public void setListView(DndListView listView) {
        mListView = listView;
    }

    /**
     * Loads the padding and text size for the two fonblet variants; non-T-based devices get the HD
     * values even though getView only applies them on fonblets.
     */
    private void initVars (Context context) {
        if (Utils.isTBasedFonblet()) {
            reorder_btn_padding_verticle = (int)context.getResources()
                    .getDimension(R.dimen.category_management_list_padding_vertical_fonblet_tbased);
            category_management_list_text_size = context.getResources()
                    .getInteger(R.integer.category_management_list_text_size_fonblet_tbased);
        } else {
            reorder_btn_padding_verticle = (int)context.getResources()
                    .getDimension(R.dimen.category_management_list_padding_vertical_fonblet_hd);
            category_management_list_text_size = (int)context.getResources()
                    .getDimension(R.dimen.category_list_text_size_fonblet_hd);
        }
    }
}
