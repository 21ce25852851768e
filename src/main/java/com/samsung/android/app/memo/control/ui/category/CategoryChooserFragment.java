/*
 * Shows the non-deleted categories from the memo provider as a list, adds a "none" row and an "add
 * category" row below them as footer views, and returns the chosen category UUID to the host
 * activity as its result. The starting intent supplies the current UUID, the chooser mode and the
 * category type. onCreate starts the cursor loader, and onLoadFinished rebuilds the item list, the
 * adapter and the footers and works out which row to scroll to. A row click, the up button or back
 * calls setCategoryResult and then finishes the activity. The host must implement
 * FragmentActionInterface, whose session is reset to no category when the current UUID matches no
 * loaded row.
 */
package com.samsung.android.app.memo.control.ui.category;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;
import com.samsung.android.app.memo.model.category.CategoryListItem;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

import java.util.ArrayList;

public class CategoryChooserFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "CategoryChooserFragment";

	private static final String ADD_CATEGORY_TAG = "ADD_CATEGORY";

	/**
	 * Column order here must match the CID_ index constants below, which onLoadFinished uses to
	 * read each cursor row.
	 */
	private static final String[] PROJECTION = { "_id", "UUID",
			"_display_name" };
	private static final String SELECTION = "isDeleted IS 0";
	private static final String ORDERBY = "orderBy ASC";

	/**
	 * Upper bound on categories: at or above it the add row is removed from the list and adding
	 * shows a toast instead of the naming dialog.
	 */
	private static final int MAXIMUM_CATEGORIES = 100;

	private static final int CID_ID = 0;
	private static final int CID_UUID = 1;
	private static final int CID_DISPLAY_NAME = 2;

	private View mContainerView;
	private View headerNone;
	private View footerAdd;
	private CursorLoader mCursorLoader;
	private CategoryChooserArrayAdapter mCategoryChooserArrayAdapter;
	private ArrayList<CategoryListItem> mListViewItems;
	private ArrayList<CategoryListItem> mTempListViewItems;
	
	/**
	 * UUID of the memo's current category, taken from the intent; the empty string is treated as
	 * the "none" category throughout, for example as the tag of the none row.
	 */
	private String mCategoryUUID;
	private boolean mIsFirstCategory;
	private TextView headerTextView;

	// Delay before finishing after the home key is selected
	private final int DELAY_TIME_SELECT_BACK_KEY = 100;
	// Delay before restoring the list selection after a configuration change
	private final int DELAY_TIME_CONFIGURATION_CHANGED = 50;

	private FragmentActionInterface mFragmentAction;
	private TextView mHeaderNoneCategoryName;
	private TextView mFooterAddCategoryName;

	private int mCategoryType;

	private CategoryNamingDialog mCategoryNamingDialog;
	ListView mListView;

	/**
	 * Row to scroll the list to; -1 means not yet computed, and onLoadFinished recomputes it
	 * whenever the loaded row count changes.
	 */
	private int mSelectedPosition = -1;

	private static final int DELAY_FOR_FINISH = 300;
	
	private int mCategoryChooserType;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Logger.d(TAG, "onAttach()");

		// The host activity is used later for its session, so a host that does not implement
		// FragmentActionInterface fails here with an IllegalArgumentException wrapping the cast
		// error.
		try {
			mFragmentAction = (FragmentActionInterface) activity;
		} catch (ClassCastException e) {
			Logger.e(TAG, "onAttach", e);
			throw new IllegalArgumentException(activity.toString()
					+ " must implement MemoListActionListener", e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The scroll position is reapplied after a 50 ms delay, once the list has been laid out
		// again for the new configuration.
		if (mListView != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(mSelectedPosition);
				}
			}, DELAY_TIME_CONFIGURATION_CHANGED);
		}

		// On tablets outside split mode the side margin panels follow orientation: shown in
		// landscape, hidden in portrait.
		if (Features.isTablet() && !Utils.getEnableSplitMode()) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				showSideMargin(false);
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				showSideMargin(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d(TAG, "onCreate()");

		// Retaining the instance keeps the adapter, the lists and the list view reference across
		// configuration changes, which is why InitView creates each of them only once.
		setRetainInstance(true);

		mListViewItems = new ArrayList<CategoryListItem>();
		mTempListViewItems = new ArrayList<CategoryListItem>();

		Intent intent = getActivity().getIntent();
		if (intent != null && intent.hasExtra("MemoContentFragment_categoryUUID")) {
			mCategoryUUID = intent.getStringExtra("MemoContentFragment_categoryUUID");
		}
		if (intent != null && intent.hasExtra("MemoContentFragmentisFirstCategory")) {
			mIsFirstCategory = intent.getBooleanExtra("MemoContentFragmentisFirstCategory",
					false);
		}
		if (intent != null && intent.hasExtra("MemoListFragment_category_chooser_type")) {
			mCategoryChooserType = intent.getIntExtra("MemoListFragment_category_chooser_type", MemoListFragment.CATEGORY_CHOOSER_MOVE);
		}
		
		if (intent != null && intent.hasExtra("MemoListFragment_category_type")) {

			mCategoryType = intent.getIntExtra("MemoListFragment_category_type",
					MemoListFragment.CATEGORY_NONE);
		} else {
			// Without an explicit type extra, the type comes from the UUID: an empty UUID gives
			// CATEGORY_NONE, and any other value, including an absent (null) UUID, gives
			// CATEGORY_OTHER.
			mCategoryType = ("".equals(mCategoryUUID)) ? MemoListFragment.CATEGORY_NONE
					: MemoListFragment.CATEGORY_OTHER;
		}
		
		// The loader id reuses CID_ID (0); restartLoader discards any earlier query so the list
		// reflects the current chooser type and UUID.
		getLoaderManager().restartLoader(CID_ID, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.d(TAG, "onCreateView()");

		mContainerView = inflater.inflate(R.layout.category_chooser_list,
				container, false);
		InitView();

		return mContainerView;
	}

	private void InitView() {

		// The adapter is created once and shares mListViewItems, which onLoadFinished later fills
		// from the cursor.
		if (mCategoryChooserArrayAdapter == null) {
			mCategoryChooserArrayAdapter = new CategoryChooserArrayAdapter(
					getActivity(), R.layout.category_chooser_item,
					mListViewItems, mCategoryUUID, mCategoryType);
		}

		headerNone = getActivity().getLayoutInflater().inflate(
				R.layout.category_chooser_none, null, false);
		footerAdd = getActivity().getLayoutInflater().inflate(
				R.layout.category_chooser_addchoosercategory, null, false);
		mHeaderNoneCategoryName = (TextView) headerNone
				.findViewById(R.id.category_chooser_item_name);
		mFooterAddCategoryName = (TextView) footerAdd
				.findViewById(R.id.category_chooser_add_category_name);

		footerAdd
				.findViewById(R.id.category_chooser_add_category_name)
				.setContentDescription(getString(R.string.add_category)
						+ ", "
						+ getString(R.string.button_tts));

		headerNone
				.setContentDescription((mCategoryUUID != null && mCategoryUUID
						.equals("")) ? getString(R.string.none) + ", "
						+ getString(R.string.dimmed) : getString(R.string.none));

		// Footers are added only when the list view is first wired and before setAdapter, since
		// older platform versions reject addFooterView after an adapter is set. The "none" row is
		// also added as a footer, so it appears below the categories, and it is left out for a
		// move from the none category.
		if (mListView == null) {
			mListView = (ListView) mContainerView.findViewById(android.R.id.list);
			if (!isNoneCategoryInMove()) {
				mListView.addFooterView(headerNone);
			}
			if(mCategoryChooserArrayAdapter.getCount() < MAXIMUM_CATEGORIES){
				mListView.addFooterView(footerAdd);
			} else{
				mListView.removeFooterView(footerAdd);
			}
			mListView.setAdapter(this.mCategoryChooserArrayAdapter);
		}
		
		// These tags are how onListItemClick tells the add row apart from the none row and from
		// category rows.
		headerNone.setTag("");
		footerAdd.setTag(ADD_CATEGORY_TAG);

		if (Features.isTablet8InchDelta()) {
			mHeaderNoneCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					Utils.getDimension(R.dimen.category_chooser_item_text_size_8delta));
			mFooterAddCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					Utils.getDimension(R.dimen.category_chooser_item_text_size_8delta));
		}

		// When the memo currently has no category and its type is 2 or 3, the none row starts
		// highlighted as the current choice.
		if ((mCategoryUUID != null && mCategoryUUID.equals("")
				&& (2 == mCategoryType || 3 == mCategoryType))) {
			headerTextView = (TextView) headerNone
					.findViewById(R.id.category_chooser_item_name);
			headerTextView.setSelected(true);
			headerTextView.setTextColor(Utils
					.getColor(R.color.search_highlight_color));
		}
	}

	/**
	 * Returns the none row to the normal text colour and unselected state when another category
	 * becomes the choice.
	 */
	private void clearNoneCheck() {
		if (headerNone != null) {
			headerTextView = (TextView) headerNone
					.findViewById(R.id.category_chooser_item_name);
			if (headerTextView != null) {
				headerTextView.setSelected(false);
				headerTextView.setTextColor(Utils
						.getColor(R.color.category_chooser_item_text_normal_color));
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes any items the host or earlier fragments put in the menu, so only
		// the action bar title and the up arrow remain.
		menu.clear();
		
		ActionBar actionBar = getActivity().getActionBar();
		if (mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_MOVE) {
			actionBar.setTitle(R.string.select_category);
		} else if (mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_SELECT) {
			actionBar.setTitle(R.string.change_category);
		}
		actionBar.setHomeActionContentDescription(R.string.tb_navigate_up);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up behaves like a selection: the adapter's current choice becomes the result, and
			// the activity finishes 100 ms later, skipped if the fragment has been detached by
			// then.
			if (mCategoryChooserArrayAdapter != null) {

				String categoryUUID = mCategoryChooserArrayAdapter
						.getSelectedUUID();
				setCategoryResult(categoryUUID);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
				}, DELAY_TIME_SELECT_BACK_KEY);
				
			}
			break;
		default:
			break;
		}
		// Returning false leaves the event unconsumed, so normal menu handling continues after
		// this.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.mListViewItems != null) {
			// If the item count changed while the fragment was paused, a new adapter is built so
			// the list matches the loaded items.
			if(mCategoryChooserArrayAdapter.getCount() != mListViewItems.size()){
				mCategoryChooserArrayAdapter = new CategoryChooserArrayAdapter(getActivity(), R.layout.category_chooser_item, 
						mListViewItems, mCategoryUUID, mCategoryType);
				mListView.setAdapter(this.mCategoryChooserArrayAdapter);
			}
			mListView
					.setDividerHeight((int) getActivity()
							.getResources()
							.getDimension(R.dimen.category_list_divider_height));
		}
		
		mCategoryChooserArrayAdapter.notifyDataSetChanged();
		// The keyboard is kept from resizing the window while the chooser is visible; onPause
		// restores resize mode for the rest of the activity.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}

	@Override
	public void onPause() {
		
		if(getActivity() != null){
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.d(TAG, "onActivityCreated()");

		// Covers the initial orientation; later rotations are handled in onConfigurationChanged.
		if (Features.isTablet()
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showSideMargin(true);
		}

		setHasOptionsMenu(true);// Action Bar를 보여준다는 의미

	}

	/**
	 * Unlike up and row clicks, back finishes at once and reports the event as handled.
	 */
	public boolean onBackPressed() {
		String categoryUUID = mCategoryChooserArrayAdapter.getSelectedUUID();
		setCategoryResult(categoryUUID);
		getActivity().finish();
		return true;
	}

	private void setCategoryResult(String categoryUUID) {
		if (mCategoryChooserArrayAdapter != null) {
			Intent intent = new Intent();
			// The result is cancelled for selected types 0 and 1, and for type 3 when the chosen
			// UUID equals the starting one and the memo is not flagged as first category. For
			// example, type 3 with the same UUID and mIsFirstCategory false gives RESULT_CANCELED.
			// Otherwise RESULT_OK carries the UUID under the same key that onCreate reads.
			int type = mCategoryChooserArrayAdapter.getSelectedType();
			if (type == 0
					|| 1 == type
					|| (3 == type && categoryUUID
							.equals(mCategoryUUID) && !mIsFirstCategory)) {
				getActivity().setResult(Activity.RESULT_CANCELED,
						intent);
			} else {
				intent.putExtra("MemoContentFragment_categoryUUID", categoryUUID);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
		}
	}

	@Override
	public void onDestroy() {
		clearObjects();
		super.onDestroy();
	}

	/**
	 * After this the lists are null, so late loader callbacks and the dialog listener return early
	 * instead of touching released views.
	 */
	private void clearObjects() {
		Logger.d(TAG, " clearObjects()");

		mCursorLoader = null;
		mCategoryChooserArrayAdapter = null;
		mCategoryNamingDialog = null;

		mContainerView = null;
		mListView = null;

		headerNone = null;
		footerAdd = null;

		if (mTempListViewItems != null) {
			mTempListViewItems.clear();
			mTempListViewItems = null;
		}
		if (mListViewItems != null) {
			mListViewItems.clear();
			mListViewItems = null;
		}
	}

	@Override
	public void onDestroyView() {
		// Turns the up arrow off again so the host action bar does not keep it after this
		// fragment's view is gone.
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		getActivity().getActionBar().setHomeButtonEnabled(false);
		super.onDestroyView();
	}


	/**
	 * Builds a SQL condition for the category at list position pos, quoted with sqlEscapeString; a
	 * null UUID becomes the text "null", and an out-of-range pos throws.
	 */
	public String getSelectionByUUID(int pos) {
		return "UUID IS "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(mListViewItems
						.get(pos).getCategoryUUID()));
	}

	public ArrayList<CategoryListItem> getCategoryManagementListViewItems() {
		return mListViewItems;
	}

	public void showNoCategory(boolean show) {
	}

	private void showSideMargin(boolean isLandscape) {
		Activity activity = getActivity();
		if (activity != null) {
			// Each ViewStub can inflate only once; after that it is gone from the hierarchy and
			// findViewById returns null, so later calls skip straight to showing the inflated
			// panels.
			if (isLandscape) {
				ViewStub rightMarginStub = (ViewStub) activity
						.findViewById(R.id.category_chooser_right_bg_stub);
				if (rightMarginStub != null) {
					rightMarginStub.inflate();
				}

				ViewStub leftMarginStub = (ViewStub) activity
						.findViewById(R.id.category_chooser_left_bg_stub);
				if (leftMarginStub != null) {
					leftMarginStub.inflate();
				}

				RelativeLayout listRightMargin = (RelativeLayout) activity
						.findViewById(R.id.category_chooser_right_bg);
				listRightMargin.setVisibility(View.VISIBLE);

				RelativeLayout listLeftMargin = (RelativeLayout) activity
						.findViewById(R.id.category_chooser_left_bg);
				listLeftMargin.setVisibility(View.VISIBLE);
			} else {
				RelativeLayout listRightMargin = (RelativeLayout) activity
						.findViewById(R.id.category_chooser_right_bg);
				if (listRightMargin != null) {
					listRightMargin.setVisibility(View.GONE);
				}

				RelativeLayout listLeftMargin = (RelativeLayout) activity
						.findViewById(R.id.category_chooser_left_bg);
				if (listLeftMargin != null) {
					listLeftMargin.setVisibility(View.GONE);
				}
			}
		}
	}

	private void showAddCategoryDialog() {
		// The limit is checked against stored data rather than the list shown, so a full store
		// shows a toast instead of opening the dialog.
		if (MemoDataHandler.checkMaxCategoryCount(getActivity())) {
			Toast.makeText(
					getActivity(),
					getString(R.string.SS_MAXIMUM_NUMBER_OF_CATEGORIES_REACHED,
							MAXIMUM_CATEGORIES), Toast.LENGTH_SHORT).show();
		} else if (mCategoryNamingDialog == null
				|| !mCategoryNamingDialog.isShowing()) {
			mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog
					.newInstance(null, null);
					
			mCategoryNamingDialog
					.setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {

						@Override
						public void onPositiveBtnClick(String categoryUUID,
								String categoryName) {
							if( mListViewItems == null || categoryUUID == null )
								return;
							// The new category is added to the local list with id 0 at once, so it
							// appears before the loader delivers the stored row.
							mListViewItems.add(new CategoryListItem(0,
									categoryUUID, categoryName));
							
							clearNoneCheck();
							mCategoryChooserArrayAdapter.updateSelectedUUID(categoryUUID);
							mCategoryChooserArrayAdapter.notifyDataSetChanged();
							
							// Return the newly added category as the result right away
							if(mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_MOVE || mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_SELECT){
								finishAddCategory(categoryUUID);
							}
							
							// Reaching the limit through this add removes the add row at once,
							// matching what onLoadFinished does for a full cursor.
							if(mCategoryChooserArrayAdapter.getCount() >= MAXIMUM_CATEGORIES){
								Toast.makeText(
										getActivity(),
										getString(R.string.SS_MAXIMUM_NUMBER_OF_CATEGORIES_REACHED,
												MAXIMUM_CATEGORIES), Toast.LENGTH_SHORT).show();
								mListView.removeFooterView(footerAdd);
							}
						}

					});

			mCategoryNamingDialog.show(getFragmentManager(), "dialog");
			if (mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_MOVE) {
				Utils.insertLog("M005", "In Move Category", 0);
			} else if (mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_SELECT) {
				Utils.insertLog("M005", "In Create Memo", 0);
			}
			Utils.insertLog("M009", "", 0);
		}
	}

	/*
	 * Loader
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = SELECTION;
		String[] selectionArgs = null;
		
		// In 'Move' flow the currently selected category is hidden
		String selectionArgument = " AND UUID IS NOT ?";

		// In move flow the current category is excluded with UUID IS NOT ?, so a memo cannot be
		// moved to the category it is already in; a null current UUID is bound as the text "null".
		if (mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_MOVE) {
			selection += selectionArgument;
			selectionArgs = new String[] { String.valueOf(mCategoryUUID) };
		}

		mCursorLoader = new CursorLoader(getActivity(),
				MemoContract.BASE_URI_CATEGORY, PROJECTION, selection, selectionArgs,
				ORDERBY);

		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if( mListViewItems == null || c == null )
			return;
		
		// A change in row count means the earlier scroll target may point at the wrong row, so it
		// is recomputed below.
		if(c.getCount() != mCategoryChooserArrayAdapter.getCount()){
			mSelectedPosition = -1;
		}
		
		mListViewItems.clear();
		int selectedPosition = -1;
		if (c.getCount() > 0) {
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				mListViewItems.add(new CategoryListItem(c.getInt(CID_ID), c
						.getString(CID_UUID), c.getString(CID_DISPLAY_NAME)));
			}
		}

		// The adapter is replaced only when its count no longer matches the rebuilt list.
		if(mCategoryChooserArrayAdapter.getCount() != mListViewItems.size()){
			mCategoryChooserArrayAdapter = new CategoryChooserArrayAdapter(getActivity(), R.layout.category_chooser_item, 
					mListViewItems, mCategoryUUID, mCategoryType);
			mListView.setAdapter(this.mCategoryChooserArrayAdapter);
		}
		
		// The expected footer count is 2 (none row and add row), or 1 when the none row is omitted
		// for a move from the none category. Below the limit, the add row is added if the list has
		// fewer footers than that; at or above the limit it is removed if present. For example, 99
		// rows with only the none footer adds it, and 100 rows with two footers removes it.
		if (c.getCount() < MAXIMUM_CATEGORIES
				&& mListView.getFooterViewsCount() < (isNoneCategoryInMove() ? 1 : 2)) {
			mListView.addFooterView(footerAdd);
		} else if (c.getCount() >= MAXIMUM_CATEGORIES
				&& mListView.getFooterViewsCount() > (isNoneCategoryInMove() ? 0 : 1)) {
			mListView.removeFooterView(footerAdd);
		}
	
		// From here selectedPosition starts as the row count and becomes the index of the matching
		// row if one is found.
		selectedPosition = c.getCount();
		showNoCategory(selectedPosition == 0);

		if (mSelectedPosition == -1) {

			if ("".equals(mCategoryUUID) && 
					(2 == mCategoryType || 3 == mCategoryType)) {
				// With 5 category rows this gives position 6, past the adapter rows and into the
				// footer area.
				mSelectedPosition = selectedPosition + 1;
			} else {
				if (selectedPosition > 0) {
					c.moveToFirst();
					if (mCategoryUUID != null) {
						do {
							// Walks the cursor from the first row for the memo's current UUID; for
							// example, a match on the third row gives mSelectedPosition 2.
							if (mCategoryUUID.equals(c.getString(CID_UUID))) {
								selectedPosition = c.getPosition();
								mSelectedPosition = selectedPosition;
								break;
							}
						} while (c.moveToNext());
					}
				}
				// No matching category: fall back to "none"
				if (mSelectedPosition == -1 && mFragmentAction.getSession() != null) {
					mFragmentAction.getSession().setCategoryUUID("");
					if (headerTextView == null && headerNone != null) {
						headerTextView = (TextView) headerNone
								.findViewById(R.id.category_chooser_item_name);
					}
					if (headerTextView != null) {
						headerTextView.setSelected(true);
					}
					mSelectedPosition = selectedPosition + 1;
				}
			}
			if (mListView != null) {
				mListView.setSelection(mSelectedPosition);

				// The selection is set again after the list's pending layout, because a
				// setSelection made before the new adapter has laid out its rows may not hold.
				mListView.post(new Runnable() {
					@Override
					public void run() {
						if(mListView != null){
							mListView.setSelection(mSelectedPosition);
						}
					}
				});
			}
		}
		mCategoryChooserArrayAdapter.notifyDataSetChanged();
	}

	private boolean isNoneCategoryInMove() {
		return (mCategoryType == MemoListFragment.CATEGORY_NONE && mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_MOVE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the item list is cleared here; the adapter is updated the next time data is loaded.
		if( mListViewItems != null )
			mListViewItems.clear();
	}

	/**
	 * Public entry that makes categoryUUID the final choice: it updates the adapter's selection,
	 * sets the result and finishes the activity after 300 ms.
	 */
	public void finishAddCategory(String categoryUUID) {
		
		mCategoryChooserArrayAdapter.updateSelectedUUID(categoryUUID);
		mCategoryChooserArrayAdapter.notifyDataSetChanged();
		setCategoryResult(categoryUUID);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}, DELAY_FOR_FINISH);
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		LinearLayout item_view = (LinearLayout) v;

		// The add row opens the naming dialog and leaves the activity open; any other row ends the
		// chooser.
		if (ADD_CATEGORY_TAG.equals(item_view.getTag())) {

			showAddCategoryDialog();

		} else {
			TextView itemcheck = (TextView) item_view.findViewById(R.id.category_chooser_item_name);
			if(itemcheck != null)
			{
				itemcheck.setTextColor(Utils.getColor(R.color.search_highlight_color));
				if(mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_SELECT)
				{
					itemcheck.setSelected(true);
				}
			}
			
			// Positions past the category rows, such as the none footer, leave the UUID empty,
			// which is the "none" choice.
			String uuid = "";
			if (mListViewItems != null && position > -1
					&& position < mListViewItems.size()) {
				uuid = mListViewItems.get(position).getCategoryUUID();
				// In select flow, choosing a real category takes the highlight off the none row,
				// and the adapter is refreshed so the new choice is drawn.
				if(mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_SELECT)
				{
					clearNoneCheck();
				}
			}
			mCategoryChooserArrayAdapter.updateSelectedUUID(uuid);
			if(mCategoryChooserType == MemoListFragment.CATEGORY_CHOOSER_SELECT)
			{
				mCategoryChooserArrayAdapter.notifyDataSetChanged();
			}
			setCategoryResult(uuid);
			// The 300 ms delay lets the highlight show before the activity finishes; nothing
			// happens if the fragment is detached by then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						getActivity().finish();
					}
				}
			}, DELAY_FOR_FINISH);
			super.onListItemClick(l, v, position, id);
		}
	}

}
