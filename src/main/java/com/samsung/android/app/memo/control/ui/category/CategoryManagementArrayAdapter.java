/*
 * Binds category rows for a category management list and tracks which categories are checked,
 * keyed by category UUID. getView draws each row from the adapter's own item list, while the
 * selection, rename and delete helpers walk listViewItems, which comes from a
 * CategoryManagementFragment instance the constructor creates. Deleting a category moves its memos
 * to no category, deletes the category row through the content resolver, and may reset the
 * category filter saved in preferences. Selection entries are added by toggleSelection or
 * selectAll and removed when their category is deleted.
 */
package com.samsung.android.app.memo.control.ui.category;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;
import com.samsung.android.app.memo.model.category.CategoryListItem;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.category.DndListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CategoryManagementArrayAdapter extends ArrayAdapter<CategoryListItem> {

	private static final String TAG = "CategoryManagementArrayAdapter";
	private DndListView mListView;

	/**
	 * Holds the holder of the row bound most recently, since getView reassigns it on every call.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;

	Context mContext = null;
	/**
	 * When true, touching the reorder handle does not switch the list into dragging.
	 */
	private boolean isdelDialogshow = false;

	/**
	 * Whether drag drop is enabled.
	 */
	private boolean isDraggingEnabled = false;

	private int[] posArr = null;

	/**
	 * The list that the selection, rename and delete helpers iterate; it comes from the fragment
	 * getter, not from the list passed to the superclass.
	 */
	ArrayList<CategoryListItem> listViewItems = null;
	/** selection state per category UUID */
	Map<String, Boolean> selectedCategoryMap = new HashMap<String, Boolean>();
	CategoryManagementFragment mCategoryManagementFragment;

	public CategoryManagementArrayAdapter(Context context, int textviewResourceID, List<CategoryListItem> objects) {
		super(context, textviewResourceID, objects);
		this.inflater = LayoutInflater.from(context);

		// This fragment instance supplies both listViewItems and the selection strings used by the
		// delete methods.
		mCategoryManagementFragment = new CategoryManagementFragment();
		listViewItems = mCategoryManagementFragment.getCategoryManagementListViewItems();

		this.mContext = context;
	}

	@Override
	public CategoryListItem getItem(int position) {
		CategoryListItem item = null;
		// Out-of-range positions return null instead of reaching the superclass lookup;
		// toggleSelection relies on this null.
		if (position >= 0 && this.getCount() > position) {
			item = super.getItem(position);
		}
		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		// A new row is inflated only when no recycled view is given; otherwise the holder cached
		// in the view's tag is reused.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.category_management_list_item, null);
			viewHolder.categoryManagementList = (LinearLayout) view
					.findViewById(R.id.category_management_list);
			viewHolder.categoryManagementItem = (TextView) view
					.findViewById(R.id.category_management_item);
			viewHolder.imageViewChangeOrder = (ImageView) view
					.findViewById(R.id.category_management_reorder_button);
			viewHolder.categoryManagemenCheckBox = (CheckBox) view.findViewById(R.id.list_item_cb);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		if (viewHolder.categoryManagementItem != null) {
			viewHolder.categoryManagementItem.setText(getItem(position).getCategoryName());
			viewHolder.categoryManagementItem.setTag(position);
			viewHolder.categoryManagementItem.setContentDescription(getItem(position).getCategoryName());

			// On 8-inch delta tablets the row height and text size come from dedicated dimensions,
			// with the size applied in pixels.
			if (Features.isTablet8InchDelta()) {
				viewHolder.categoryManagementList.setMinimumHeight((int) Utils
						.getDimension(R.dimen.category_chooser_item_height_8delta));
				viewHolder.categoryManagementItem.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						Utils.getDimension(R.dimen.category_chooser_item_text_size_8delta));
			}
		}

		// The listener is set again on every bind; it returns false so the touch event still
		// reaches other handlers after dragging is switched on.
		viewHolder.imageViewChangeOrder.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				// Touching the reorder handle starts dragging in the list view
				if (mListView != null && !isdelDialogshow) {
					mListView.setDragging(true);
				}
				return false;

			}
		});

		viewHolder.imageViewChangeOrder.setTag(position);
		viewHolder.imageViewChangeOrder.setContentDescription(Utils.getString(R.string.reorder) + ", "
				+ Utils.getString(R.string.button_tts) + ", "
				+ Utils.getString(R.string.tb_drag_reorder));

		if (viewHolder.categoryManagemenCheckBox != null) {
			// In checkbox mode both the checkbox and the reorder handle are shown; a UUID with no
			// map entry is shown unchecked, which clears any state left on a recycled row.
			if (CategoryManagementFragment.mIsCheckboxShowing) {
				viewHolder.imageViewChangeOrder.setVisibility(View.VISIBLE);
				viewHolder.categoryManagemenCheckBox.setVisibility(View.VISIBLE);

				if (selectedCategoryMap.containsKey(getItem(position).getCategoryUUID())) {

					viewHolder.categoryManagemenCheckBox
							.setChecked(selectedCategoryMap.get(getItem(position).getCategoryUUID()));
				} else {
					viewHolder.categoryManagemenCheckBox.setChecked(false);
				}
			} else {
				viewHolder.categoryManagemenCheckBox.setVisibility(View.GONE);
				viewHolder.categoryManagemenCheckBox.setChecked(false);
				viewHolder.imageViewChangeOrder.setVisibility(View.GONE);
			}
			if (viewHolder.categoryManagementList != null) {
				// In action mode the row description adds the selected or not-selected text, based
				// on the checkbox state set just above.
				if (mCategoryManagementFragment.getIsActionMode()) {
					viewHolder.categoryManagementList.setContentDescription(getItem(position)
							.getCategoryName()
							+ " "
							+ (viewHolder.categoryManagemenCheckBox.isChecked() ? Utils
									.getString(R.string.task_selected) : Utils
									.getString(R.string.task_not_selected)));
				} else {
					viewHolder.categoryManagementList
							.setContentDescription(getItem(position).getCategoryName());
				}
			}
		}

		return view;
	}

	/**
	 * A UUID with no entry becomes true, and an existing entry is flipped; for example, toggling
	 * twice leaves the entry at false rather than removing it.
	 */
	public void toggleSelection(int position) {
		if (getItem(position) != null) {
			if (selectedCategoryMap.containsKey(getItem(position).getCategoryUUID())) {
				selectedCategoryMap.put(getItem(position).getCategoryUUID(),
						!selectedCategoryMap.get(getItem(position).getCategoryUUID()));
			} else {
				selectedCategoryMap.put(getItem(position).getCategoryUUID(), true);
			}
		}
	}

	/**
	 * Entries are set to false rather than removed, so the keys stay in the map while
	 * getSelectedCount drops to zero.
	 */
	public void removeSelection() {

		for (CategoryListItem item : listViewItems) {
			selectedCategoryMap.put(item.getCategoryUUID(), false);
		}

	}

	public void selectAll() {
		for (CategoryListItem item : listViewItems) {
			selectedCategoryMap.put(item.getCategoryUUID(), true);
		}
	}

	/**
	 * Counts only entries whose value is true; entries set to false still sit in the map but are
	 * not counted.
	 */
	public int getSelectedCount() {
		int count = 0;
		if (null != selectedCategoryMap) {
			for (Map.Entry<String, Boolean> entry : selectedCategoryMap.entrySet()) {
				if (entry.getValue()) {
					++count;
				}
			}
		}
		return count;
	}

	/**
	 * For each listed category with a map entry: if the entry is true, its memos are moved to no
	 * category before the category row is deleted. The saved filter check and the removal of the
	 * entry happen whether the entry was true or false.
	 */
	public void delete() {
		for (CategoryListItem item : listViewItems) {
			if (selectedCategoryMap.containsKey(item.getCategoryUUID())) {
				if (selectedCategoryMap.get(item.getCategoryUUID())) {
					MemoDataHandler.updateCategoryUUIDToNone(mContext,
							item.getCategoryUUID());

					mContext.getContentResolver().delete(
							MemoContract.BASE_URI_CATEGORY,
							mCategoryManagementFragment.getSelectionByUUID(item.getCategoryUUID()),
							null);
				}
				updateSelectedCategory(item.getCategoryUUID());
				selectedCategoryMap.remove(item
						.getCategoryUUID());
			}
		}
	}

	/**
	 * Deletes the category at a list position; the selection string here comes from the fragment's
	 * int overload of getSelectionByUUID.
	 */
	public void delete(int pos) {
		Logger.d(TAG, "position" + pos);
		// Positions outside listViewItems are ignored, with nothing deleted.
		if (pos >= 0 && pos < listViewItems.size()) {

			MemoDataHandler.updateCategoryUUIDToNone(mContext,
					listViewItems.get(pos).getCategoryUUID());

			mContext.getContentResolver().delete(MemoContract.BASE_URI_CATEGORY,
					mCategoryManagementFragment.getSelectionByUUID(pos), null);

			updateSelectedCategory(listViewItems.get(pos).getCategoryUUID());
			if (selectedCategoryMap.containsKey(listViewItems.get(pos).getCategoryUUID())) {
				selectedCategoryMap.remove(listViewItems.get(pos).getCategoryUUID());
			}
		}
	}

	// update category when the selected category is deleted.
	private void updateSelectedCategory(String uuid) {
		SharedPreferences pref = mContext.getSharedPreferences(
				"MemoListFragment_category_pref",
				Context.MODE_PRIVATE);
		String selecteUUID = pref.getString(
				"MemoListFragment_category_uuid", "");
		int selectedCategoryType = pref.getInt(
				"MemoListFragment_category_type",
				MemoListFragment.CATEGORY_ALL);

		if (selectedCategoryType != MemoListFragment.CATEGORY_FAVORITE
				&& (selecteUUID.equals(uuid) || listViewItems.size() == 1)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("MemoListFragment_category_uuid", "");
			editor.putString("MemoListFragment_category_title",
					mContext.getString(R.string.category_memos));
			editor.putInt("MemoListFragment_category_type",
					MemoListFragment.CATEGORY_ALL);
			editor.putBoolean("MemoListFragment_is_category_change", false);
			// apply writes the preference changes in the background without blocking the caller.
			editor.apply();
		}
	}

	/** return selected item for rename */
	public CategoryListItem getSelectedItemForRename() {
		// Returns the first checked item in listViewItems order, or null if nothing is checked.
		for (CategoryListItem item : listViewItems) {
			if (selectedCategoryMap.containsKey(item.getCategoryUUID())) {
				if (selectedCategoryMap.get(item.getCategoryUUID())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Without a list view set, touching the reorder handle does not start dragging.
	 */
	public void setListView(DndListView mListView) {
		this.mListView = mListView;
	}

	/** getter setter */
	public boolean isDraggingEnabled() {
		return isDraggingEnabled;
	}

	/**
	 * Only stores the flag; in the code shown, nothing reads it except its getter.
	 */
	public void setIsDraggingEnabled(boolean isDraggingEnabled) {
		this.isDraggingEnabled = isDraggingEnabled;
	}

	/**
	 * inner class. to reduce calling of findViewById.
	 */
	static class ViewHolder {
		/**
		 * Any of these fields can be null if the layout lacks the id. getView checks the text
		 * view, checkbox and list container before using them, but not the reorder image.
		 */
		public LinearLayout categoryManagementList = null;
		public TextView categoryManagementItem = null;
		public ImageView imageViewChangeOrder = null;
		public CheckBox categoryManagemenCheckBox = null;
	}
}
