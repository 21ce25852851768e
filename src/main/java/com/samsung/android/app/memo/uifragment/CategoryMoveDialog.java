/*
 * Shows a dialog listing the categories that the chosen memos can be moved to, leaving out their
 * current category. A CursorLoader supplies the rows, and a SimpleCursorAdapter binds them,
 * tagging each row view with its category UUID. Tapping a row or the header moves the memos
 * through MemoDataHandler, dismisses the dialog and shows a toast. The positive button opens a
 * naming dialog whose confirmation moves the memos into the new category. Memo ids and the current
 * UUID live in static fields set by newInstance and read back from the arguments when null. The
 * loader starts in onActivityCreated, and onLoadFinished swaps the cursor in and resizes the
 * window.
 */
package com.samsung.android.app.memo.uifragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;

import java.util.ArrayList;

public class CategoryMoveDialog extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Column order matters: CID_UUID and CID_DISPLAY_NAME index into this array and into the
	 * returned cursor.
	 */
	private static final String[] PROJECTION = new String[] { "_id",
			"UUID", "_display_name", };
	private static final int CID_UUID = 1;
	private static final int CID_DISPLAY_NAME = 2;
	private static final String ORDERBY = "orderBy ASC";

	/**
	 * Static, so shared by every instance; only newInstance and the argument fallback in
	 * onCreateDialog assign it.
	 */
	private static String mCurrentCategoryUUID = null;
	private static ArrayList<Integer> mCategoryMoveIDs = new ArrayList<Integer>();
	/**
	 * More than this many memos selects the count-based toast text.
	 */
	private final int MEMO_MOVE_COUNT = 1;
	/**
	 * A category count equal to this shows the empty message instead of the list.
	 */
	private final int CATEGORY_COUNT = 0;

	private ListView mPopuplist;
	private TextView moveNoCategories;
	private CursorAdapter mAdapter;
	private FragmentActionInterface mFragmentAction;
	private Toast mToast;
	private Dialog mDialog;
	private CategoryNamingDialog mCategoryNamingDialog;
	/**
	 * Holds the tag of the last clicked row, which is the target category UUID.
	 */
	private String mSelectCategoryUUID = null;

	/**
	 * Memo ids and category UUID go into static fields, so every instance uses the values from the
	 * latest call; they are also kept in the arguments so a restored dialog can read them back.
	 */
	public static DialogFragment newInstance(ArrayList<Integer> memoIds, String categoryUuid) {
		mCategoryMoveIDs = memoIds;
		mCurrentCategoryUUID = categoryUuid;

		CategoryMoveDialog dlg = new CategoryMoveDialog();
		Bundle args = new Bundle();
		args.putIntegerArrayList("memoIds", memoIds);
		args.putString("categoryUuid", categoryUuid);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity context = getActivity();

		// Reloads the static values from the arguments when the static UUID is null.
		if (mCurrentCategoryUUID == null && getArguments() != null) {
			mCurrentCategoryUUID = getArguments().getString("categoryUuid");
			mCategoryMoveIDs = getArguments().getIntegerArrayList("memoIds");
		}

		try {
			// The host activity must implement FragmentActionInterface; otherwise the cast failure
			// is rethrown as IllegalArgumentException.
			mFragmentAction = (FragmentActionInterface) context;

		} catch (ClassCastException e) {
			throw new IllegalArgumentException(context.toString()
					+ " must implement MemoListActionListener", e);
		}

		final View popupView = context.getLayoutInflater().inflate(R.layout.category_move_list,
				null);
		final View headerNone = context.getLayoutInflater().inflate(R.layout.category_move_none, null, false); 
		// The header's empty-string tag is the UUID passed to moveCategory when the header is
		// clicked, because the click listener reads the tag of any clicked view.
		headerNone.setTag("");

		mPopuplist = (ListView) (popupView.findViewById(R.id.move_popup_list));
		moveNoCategories = (TextView) (popupView.findViewById(R.id.move_no_categories));

		// Memos whose current UUID is empty get the header only when mCategoryType is 1, and the
		// category count decides whether the list or the empty message is visible.
		if (mCurrentCategoryUUID.equals("")) {
			if (MemoListFragment.mCategoryType == 1) {
				mPopuplist.addHeaderView(headerNone);
			}

			int count = MemoDataHandler.getCategoryCount(context);
			popupView.findViewById(R.id.move_no_categories).setVisibility(
					(count == CATEGORY_COUNT) ? View.VISIBLE : View.GONE);
			popupView.findViewById(R.id.move_popup_list).setVisibility(
					(count > CATEGORY_COUNT) ? View.VISIBLE : View.GONE);

			if (Utils.isFonbletHD()) {
				moveNoCategories.setTextSize(getResources().getInteger(R.integer.category_move_dialog_text_size_fonblet_hd_integer));
				moveNoCategories.setHeight((int) getResources().getDimension(R.dimen.category_move_dialog_item_height_fonblet_hd));
			} else if (Utils.isTBasedFonblet()) {
				moveNoCategories.setTextSize(getResources().getInteger(R.integer.category_move_dialog_text_size_fonblet_tbased_integer));
				moveNoCategories.setHeight((int) getResources().getDimension(R.dimen.category_move_dialog_item_height_fonblet_tbased));
			}

		} else {
			// Memos already in a category always get the header row as a target.
			mPopuplist.addHeaderView(headerNone);
		}

		// The toast is built once here and shown after a move; for example, 3 memos format
		// items_moved with 3, while 1 memo uses move_completed.
		if (mCategoryMoveIDs.size() > MEMO_MOVE_COUNT) {
			mToast = Toast.makeText(context, String.format(
					getResources().getString(R.string.items_moved),
					mCategoryMoveIDs.size()), Toast.LENGTH_LONG);

		} else {
			mToast = Toast.makeText(context, R.string.move_completed,
					Toast.LENGTH_LONG);
		}

		mDialog = new AlertDialog.Builder(context)
				.setTitle(getResources().getString(R.string.move_category))
				.setView(popupView)
				.setPositiveButton(R.string.create_category, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The naming dialog's callback supplies the new category's UUID, which
						// becomes the move target.
						mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog
								.newInstance(null, null);
						mCategoryNamingDialog
								.setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {
									@Override
									public void onPositiveBtnClick(String uuid, String categoryName) {
										MemoDataHandler.moveCategory(context,
												mCategoryMoveIDs, uuid);
										mToast.show();

										if (MemoListFragment.mCategoryType == 1) {
											mFragmentAction.finishActionMode();
										}
									}

								});

						mCategoryNamingDialog.show(getFragmentManager(),
								"dialog");
					}

				})
				.setNegativeButton(R.string.cancel_full, null).create();

		mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the search key; returning false lets every other key through to normal
				// handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}

			}

		});

		// The adapter starts with no cursor, so the list stays empty until onLoadFinished swaps
		// one in.
		mAdapter = getCursorAdapter();
		mPopuplist.setAdapter(mAdapter);
		mPopuplist
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						mSelectCategoryUUID = (String) view.getTag();
						MemoDataHandler.moveCategory(context, mCategoryMoveIDs,
								mSelectCategoryUUID);

						mDialog.dismiss();
						mToast.show();

						if (MemoListFragment.mCategoryType == 1) {
							// Action mode ends 250 ms after the dismiss and toast, and only when
							// mCategoryType is 1.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mFragmentAction.finishActionMode();
								}

							}, 250);
						}
					}
				});

		return mDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Excludes the memos' current category from the list.
		final String selection = "UUID IS NOT ?";
		return new CursorLoader(getActivity(), MemoContract.BASE_URI_CATEGORY,
				PROJECTION, selection, new String[] { String.valueOf(mCurrentCategoryUUID) }, ORDERBY);
	}

	@SuppressWarnings("deprecation")
	protected CursorAdapter getCursorAdapter() {
		// The row layout depends on the device type, and each row maps the display-name column to
		// the item-name view.
		return new SimpleCursorAdapter(getActivity(),
				(Utils.isFonbletHD())? R.layout.category_move_dialog_fonblet_hd : 
					(Utils.isTBasedFonblet())? R.layout.category_move_dialog_fonblet_tbased :
						R.layout.category_move_dialog, null,
				new String[] { PROJECTION[CID_DISPLAY_NAME] },
				new int[] { R.id.category_move_item_name }, 0) {

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				super.bindView(view, context, cursor);
				// Stores the row's UUID as its tag, which the click listener passes to
				// moveCategory.
				view.setTag(cursor.getString(CID_UUID));
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the window position and height after a configuration change.
		setCategoryMoveDialog();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mAdapter != null) {
			mAdapter.swapCursor(cursor);
			setCategoryMoveDialog();
		}
	}

	void setCategoryMoveDialog() {
		WindowManager.LayoutParams windowLayoutParams = mDialog.getWindow().getAttributes();
		// getInt returns 0 for a missing key, and newInstance does not put positionX or positionY.
		windowLayoutParams.x = getArguments().getInt("positionX");
		windowLayoutParams.y = getArguments().getInt("positionY");

		// Calculate window height.
		mDialog.getWindow().setAttributes(windowLayoutParams);

		int maxListLine = getActivity().getResources().getInteger(R.integer.category_move_list_max_line);
		int listItemHeight = 0;

		if (Utils.isFonbletHD()) {
			listItemHeight = (int) getActivity().getResources().getDimension(R.dimen.category_move_dialog_item_height_fonblet_hd);

		} else if (Utils.isTBasedFonblet()) {
			listItemHeight = (int) getActivity().getResources().getDimension(R.dimen.category_move_dialog_item_height_fonblet_tbased);

		} else {
			listItemHeight = (int) getActivity().getResources().getDimension(R.dimen.category_move_dialog_item_height);

		}

		int AndroidTitleHeight = (int) getActivity().getResources().getDimension(R.dimen.category_chooser_bubble_top_margin);
		// Allows one pixel per line, scaled by density; for example, 5 lines at density 2 give 10
		// px.
		int dividerHeight = (int) (maxListLine * getActivity().getResources().getDisplayMetrics().density);

		// Example: with maxListLine 5 and 4 adapter rows, 6 > 5, so the height is capped at five
		// rows plus title and divider; with 3 rows, the height is left unchanged.
		if ((mAdapter.getCount() + 2) > maxListLine) {
			windowLayoutParams.height = listItemHeight * maxListLine + AndroidTitleHeight + dividerHeight;
		}

		mDialog.getWindow().setAttributes(windowLayoutParams);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null) {
			// Drops the cursor so the adapter no longer holds the loader's data.
			mAdapter.swapCursor(null);
		}
	}

	/**
	 * Returns null until the positive button has been clicked.
	 */
	public CategoryNamingDialog getCategoryNamingDialog() {
		return mCategoryNamingDialog;
	}
}
