/*
 * Shows a dropdown popup under the category button that lists the memo categories not flagged as
 * deleted, loaded through a CursorLoader, with an "add category" row and a "none" row as list
 * headers. The constructor builds the popup and starts loader 0. onLoadFinished then puts the
 * cursor into the adapter, sizes the popup and selects the row that matches the session's category
 * UUID. Tapping a row stores its UUID in the session the activity provides, while tapping the
 * first header opens a naming dialog instead. On dismissal the button is re-enabled, the loader is
 * destroyed and the handler is asked to show the keyboard again.
 */
package com.samsung.android.app.memo.uifragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.uiwidget.RichEditor;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;

public class CategoryChooserDialog implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Also serves as the prefix of KEY_SELECTEDUUID.
     */
    private static final String TAG = CategoryChooserDialog.class.getSimpleName(); 

    public static final String KEY_SELECTEDUUID = TAG + "_selectedUUID";

    /**
     * Column indexes into PROJECTION, so they must follow its order: 1 is UUID and 2 is the
     * display name.
     */
    private static final int CID_UUID = 1;
    private static final int CID_DISPLAY_NAME = 2;
    private static final String[] PROJECTION = new String[]{
            "_id",
            "UUID",
            "_display_name"
    };

    /**
     * Deleted categories are filtered out, and the rest are sorted by their orderBy column.
     */
    private static final String SELECTION = "isDeleted IS 0";
    private static final String ORDERBY = "orderBy ASC";

    private Dialog mDialog;

    private Activity mActivity;
    private ImageButton mCategoryBtn;
    private FragmentActionInterface mFragmentAction;
    public CategoryNamingDialog mCategoryNamingDialog;
    
    public CursorAdapter mAdapter;
    /**
     * A resolved position below this is selected at once, while higher ones are selected after
     * DELAY_TIME_SCROLL milliseconds.
     */
    private final int SCROLL_MAX_POSITION = 5;
    private final int DELAY_TIME_SCROLL = 50;
    
    /**
     * Radio button of the "none" header row; it is checked when the session has no category and
     * unchecked by bindView when a category row matches.
     */
    RadioButton headerRadioButton = null;
    /**
     * Position in the list counting the two header rows; -1 means not yet resolved, which triggers
     * the lookup in onLoadFinished.
     */
    private int mSelectedPosition = -1;
    private MemoContentFragment mMemocontentFragment;
    
    /**
     * Message 0 hides the soft keyboard from the editor's window. Message 1 shows it on the title
     * if the title has focus, and otherwise on the editor, whose clipboard is registered again.
     * Every message first unregisters the editor clipboard when the current content fragment's
     * toString contains MemoContentFragment.
     */
    Handler keypadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				RichEditor mEditor = null; 
				EditText mTitle = null;
				Fragment currentFragment = mActivity.getFragmentManager().findFragmentById(
						android.R.id.content);
				if (currentFragment != null
						&& currentFragment.toString().contains("MemoContentFragment")) {
					mMemocontentFragment = (MemoContentFragment) currentFragment;
					if ( mMemocontentFragment != null) {
						mEditor = mMemocontentFragment.getEditor();
						mTitle = mMemocontentFragment.getEditorTitle();
						if ( mEditor != null) {
							mEditor.unregisterClipboard();
						}
					}
				}
			    InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			    
				switch (msg.what) {
				 case 0:
					 if ( imm != null && mEditor != null) {
						 imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
					 }
					break;
				 case 1:
					 if ( mEditor != null) {
						 if ( mTitle.hasFocus()) {
							 imm.showSoftInput(mTitle, InputMethodManager.SHOW_IMPLICIT);
							
						 } else  {
							 imm.showSoftInput(mEditor, InputMethodManager.SHOW_IMPLICIT);
							 mEditor.registerClipboard();
						 }
					 } 
					break;	
				}
			}
		}
	};
	

    /**
     * The activity must implement FragmentActionInterface, or the cast throws ClassCastException.
     * The popup and adapter are built before initLoader so that a delivered cursor finds them in
     * place.
     */
    public CategoryChooserDialog(Activity activity) {
        mFragmentAction = (FragmentActionInterface)activity; 
        mActivity = activity; 
        mCategoryBtn = (ImageButton)mActivity.findViewById(R.id.btn_category);
        onCreateDialog();
        mActivity.getLoaderManager().initLoader(0, null, this);
        Logger.d(TAG, TAG);
    }

    private ListView mPopuplist;
    public Dialog onCreateDialog() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View popupView = inflater.inflate(R.layout.category_chooser_list, null);
        mPopuplist = (ListView)popupView.findViewById(R.id.popup_list);
        
        pw = new PopupWindow(mActivity);
        // A background drawable lets PopupWindow handle outside touches, so tapping outside
        // dismisses the popup.
        pw.setBackgroundDrawable(new BitmapDrawable()); 
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setContentView(popupView);
        pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        pw.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        
        // The popup is shown only when the activity has the category button, but the loader is
        // started either way.
        if (mCategoryBtn != null) {
        	pw.showAsDropDown(mCategoryBtn, 0, 0);
        } 
        
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {  
            @Override  
            public void onDismiss() {  
            	// Dismissal re-enables the button, stops loader 0 so it no longer delivers
            	// cursors, and asks the handler to restore the keyboard.
            	if ( mActivity != null) {
            		mCategoryBtn.setEnabled(true);
            		mActivity.getLoaderManager().destroyLoader(0);
            		keypadHandler.sendEmptyMessage(1);	
            	}
            }  
        }); 

        View headerNone = null;
        View addCategory = null;
        if (Utils.isTBasedFonblet()) {
        	headerNone = inflater.inflate(R.layout.category_chooser_none_fonblet_tbased, null, false);
        	addCategory = inflater.inflate(R.layout.category_chooser_addcategory_fonblet_tbased, null, false);
        } else {
        	headerNone = inflater.inflate(R.layout.category_chooser_none, null, false);
        	addCategory = inflater.inflate(R.layout.category_chooser_addcategory, null, false);
        }
        
        // The empty tag is the UUID for "no category". A click on this row stores "", the same
        // value the session checks use.
        headerNone.setTag("");
        headerRadioButton = (RadioButton)headerNone.findViewById(R.id.radiobutton);
        if(mFragmentAction.getSession().getCategoryUUID().equals(""))
        	headerRadioButton.setChecked(true); 

        // Header order fixes the list positions: "add category" is 0, "none" is 1 and cursor rows
        // start at 2. That is why onLoadFinished adds 2 to cursor positions and counts.
        mPopuplist.addHeaderView(addCategory);
        mPopuplist.addHeaderView(headerNone);
        mAdapter = getCursorAdapter();
        mPopuplist.setAdapter(mAdapter);
        mPopuplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //When click Add category
                if (position == 0) {
                	// Opens a new naming dialog only when none is showing, which keeps repeated
                	// taps from stacking dialogs.
                	if (mCategoryNamingDialog == null || !mCategoryNamingDialog.isShowing()) {
                        mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog.newInstance(null, null);
                        mCategoryNamingDialog.setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {
                            @Override
                            public void onPositiveBtnClick(String uuid, String categoryName) {
                            	mFragmentAction.getSession().setCategoryUUID(uuid);
                                Utils.mIsMemoCategoryChanged = true;
                            }
                        });
                        mCategoryNamingDialog.show(mActivity.getFragmentManager(), "dialog");
                    }
                } else {                // When click category
                    // The tag holds the UUID that bindView set, or "" for the "none" header.
                    String categoryUUID = (String)v.getTag();
                    mFragmentAction.getSession().setCategoryUUID(categoryUUID);
                    pw.dismiss();
                    keypadHandler.sendEmptyMessage(1);
                }
            }
        });


        return mDialog;
    }
    
    public PopupWindow getDialog() {
        return pw;
    }
    
    private PopupWindow pw;
    public void dismiss() {
    	  if (pw != null) {
    		  pw.dismiss();
    	  }
    }

    /**
     * Starts with no cursor and maps the display name column into the item's text view. Each bound
     * row is tagged with its UUID, and its radio button is checked when that UUID equals the
     * session's category.
     */
    protected CursorAdapter getCursorAdapter() {
        return new SimpleCursorAdapter(mActivity, Utils.isTBasedFonblet() ? R.layout.category_chooser_item_fonblet_tbased : R.layout.category_chooser_item, null,
                new String[]{PROJECTION[CID_DISPLAY_NAME]},
                new int[]{R.id.category_chooser_item_name}, 0) {
            @Override
            public void bindView(View v, Context ctx, Cursor c) {
                super.bindView(v, ctx, c);
                v.setTag(c.getString(CID_UUID));
                
                RadioButton radioBtn = (RadioButton)v.findViewById(R.id.radiobutton);
                if(mFragmentAction.getSession().getCategoryUUID().equals(c.getString(CID_UUID))) {
                    // The header row is not rebound by the adapter, so it is cleared here whenever
                    // a category row matches.
                    headerRadioButton.setChecked(false);
                    radioBtn.setChecked(true);
                }else {
                    radioBtn.setChecked(false);
                }
            }
        };
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(mActivity,
                MemoContract.BASE_URI_CATEGORY,
                PROJECTION,
                SELECTION,
                null,
                ORDERBY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Skips loads that arrive without an adapter or without a cursor.
        if (mAdapter == null || data == null) {
            return;
        }
        // A changed row count, such as after a category is added, forces the selected position to
        // be computed again below.
        if(data.getCount() != mAdapter.getCount())
            mSelectedPosition = -1;
        mAdapter.swapCursor(data);
        int maxListLine = mActivity.getResources().getInteger(R.integer.category_chooser_list_max_line);
        int itemHeight = (int) (Utils.isTBasedFonblet() ? mActivity.getResources().getDimension(R.dimen.category_chooser_item_height_fonblet_tbased) : mActivity.getResources().getDimension(R.dimen.category_chooser_item_height)) ;
        int bubbleTopMargin = (int) mActivity.getResources().getDimension(R.dimen.category_chooser_bubble_top_margin);


        int popupHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        float scale = mActivity.getResources().getDisplayMetrics().density; 


        // The two headers count as rows. For example, with maxListLine 5 and 4 categories, 6 > 5,
        // so the height is itemHeight*5 + bubbleTopMargin + 5*density pixels; otherwise the popup
        // wraps its content.
        if( (mAdapter.getCount() + 2) > maxListLine)
            popupHeight = (itemHeight * maxListLine +  bubbleTopMargin + (int)(maxListLine*scale));

        // Re-anchors the popup to the button with the computed height.
        pw.update(mCategoryBtn, WindowManager.LayoutParams.WRAP_CONTENT, popupHeight);

        if (mSelectedPosition == -1) {
            if (mFragmentAction.getSession().getCategoryUUID().equals("")) {
                mSelectedPosition = 0;
            } else {
                if(data.getCount() > 0) {
                    data.moveToFirst();
                    do {
                        // A match at cursor position 3 gives list position 5, because of the two
                        // header rows.
                        if (mFragmentAction.getSession().getCategoryUUID().equals(data.getString(CID_UUID))) {
                            mSelectedPosition = data.getPosition()+2;
                            break;
                        }
                    } while(data.moveToNext());
                }
                // The stored UUID is not among the listed categories, so the session falls back to
                // "none" and its header row is checked.
                if(mSelectedPosition == -1) {
                	mFragmentAction.getSession().setCategoryUUID("");
                    headerRadioButton.setChecked(true);
                    mSelectedPosition = 0;
                }
            }
            // With SCROLL_MAX_POSITION 5, positions 0 to 4 are selected directly, while position 5
            // or more is selected 50 ms later from a posted Runnable.
            if(mSelectedPosition < SCROLL_MAX_POSITION) {
                mPopuplist.setSelection(mSelectedPosition);
            } else {
                mPopuplist.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mPopuplist.setSelection(mSelectedPosition);
                    }
                }, DELAY_TIME_SCROLL);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }



}
