package com.samsung.android.app.memo.control.ui.list;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.interpolator.SineInOut33;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.ContentFragmentData;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.sync.ImageCache;
import com.samsung.android.app.memo.control.core.sync.ImageLoader;
import com.samsung.android.app.memo.control.ui.category.CategoryListFragment;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwAdapterView;
import com.sec.android.touchwiz.widget.TwListView;

// MemoListFragment class will show memo fragments when main screen is loaded.
public class MemoListFragment extends Fragment implements
		View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>,MemoKeyEventCallback {

	private static Interpolator SINE_IN_OUT_33;
    private final int TOUCH_TIME_OPEN_CONTENT;
	
	public static long mSelectedID = -1;
	protected MySearchView mSearchView;
	private MenuItem mMenuSearch;
	protected Activity mActivity;
	private TextView mSpinnerText;
		
	private FragmentActionInterface mFragmentAction;
	private ListCursorAdapter mAdapter;
	private TwListView mAbsListView;
	private CustomSpinnerAdapter mCategoryListAdapter;
	private boolean mIsLandscape;
	private ListPopupWindow mSpinnerPopupMenu;
	public ActionMode mActionMode;
	private TwAbsListView.MultiChoiceModeListener mActionModeCallback;
	public ImageLoader mImageLoader;
	private boolean mIsFromSearch;
    private ActionModeStyle mMenuType;
    private int mSelectedPosition;
    private boolean mIsActionMode;
    private View mSpinnerActionBarView;
    boolean mIsCategoryChanged;
    public Toolbar mToolbar;
    boolean mIsNoMemoInflated;
    private boolean mIsCheckboxShowing = false;
    private SMultiWindowActivity multiWindowActivity;
    
    private boolean fromWidget;
    private int mSelectLimit;
	
    private long mLastMemoOpenClickTime = 0;
    private long mLastClickTimeOnContent = 0;
    private long mLastClickSearchTime = 0;
    private long currentSelectedmemoID;
    private String uuid;
    private String title;
    private OnEventListener mComposerCloseListener;
    private Handler mHandler;

    public enum ActionModeStyle {
        NORMAL,
        PICK_ONE,
        PICK_MULTIPLE
    }
	
	static{
		SINE_IN_OUT_33 = new SineInOut33();
	}
	public void displaySpinnerActionBar() {

        // The two animations are chained. The fade-in hides the list, reloads the cursor while it
        // is invisible, then starts this one to bring the list back.
        final Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.listview_fade_out);
        animFadeOut.setInterpolator(SINE_IN_OUT_33);
        animFadeOut.setAnimationListener (new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Alpha is restored only when this animation ends, so the list stays at full
                    // alpha afterwards instead of keeping the value from the first animation.
                    mAbsListView.setAlpha(1);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {}

                @Override
                public void onAnimationStart(Animation arg0) {
                    mAbsListView.setAlpha(0); // set to invisible before animation actually starts
                }
            });
        
        final Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.listview_fade_in);
        animFadeIn.setInterpolator(SINE_IN_OUT_33);
        animFadeIn.setAnimationListener (new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The list is kept at alpha 0 across the cursor reload so the old rows are never
                // seen flashing back before the second animation starts.
                mAbsListView.setAlpha(0);
                reloadedCursor(uuid, title);
                mAbsListView.startAnimation(animFadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });



		mSpinnerPopupMenu = new ListPopupWindow(getActivity());
		
		mFragmentAction.setActionBarStyle(FragmentActionInterface.ActionBarStyle.LIST_VIEW);
		mSpinnerActionBarView = LayoutInflater.from(getActivity())
				.inflate(R.layout.custom_spinner, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
		if (Utils.getEnableSplitMode()) {
            mToolbar.addView(mSpinnerActionBarView, lp);
        } else {
            mFragmentAction.setActionBarCustomView(mSpinnerActionBarView, lp);      
        }
		mSpinnerText = (TextView) mSpinnerActionBarView
				.findViewById(R.id.main_spinner);
		if(Utils.isShowBtnBg()){
			if(Utils.isRTLlanguage()){
				mSpinnerActionBarView.setBackground(getResources().getDrawable(R.drawable.spinner_show_button_background_rtl));	
			}else{
				mSpinnerActionBarView.setBackground(getResources().getDrawable(R.drawable.spinner_show_button_background));	
			}	
		}		
		
		if (Features.isTablet8InchDelta()) {
			mSpinnerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.theme_action_bar_text_style_size_8delta));
			Utils.setLargeTextSize(getActivity(), mSpinnerText, getResources().getDimension(R.dimen.theme_action_bar_text_style_size_8delta));
		} else {
			Utils.setLargeTextSize(getActivity(), mSpinnerText, getResources().getDimension(R.dimen.theme_action_bar_text_style_size));
		}
		mSpinnerActionBarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int popupDisplayDelay = 0;
			       // The popup is not opened at all on a tablet in split mode 1 while the
			       // accessory keyboard state matches HARDKEYBOARDHIDDEN_YES.
			       if (getActivity() != null && Features.isTablet()
							&& ((Main)getActivity()).getSplitMode() == 1
							&& Utils.isAccessoryKeyboardState(InputMethodManager.peekInstance()) == Configuration.HARDKEYBOARDHIDDEN_YES) {
						return;
					}
				if (isMultiwindow() && !Features.isTablet()) {
					// In multi-window on a phone the popup opens 150 ms late; everywhere else it
					// is posted with no delay.
					popupDisplayDelay = 150;	
				}
				new Handler().postDelayed(new Runnable() {				
					@Override
					public void run() {
						// Category data and counts are reloaded on every open, so the width is
						// measured again each time against the current rows.
						reloadedCategoryCursor();
						mCategoryListAdapter.updateCategoryCounts();	
						if (mSpinnerPopupMenu != null) {
							mSpinnerPopupMenu.setWidth(measureContentWidth(mCategoryListAdapter));		
							mSpinnerPopupMenu.show();	
							if (mSpinnerPopupMenu.getListView() != null) {
								mSpinnerPopupMenu.getListView().setDividerHeight(0);
							}					
						}		
					}
				}, popupDisplayDelay);
								
			}
		});
		mSpinnerPopupMenu.setHeight((int) getActivity().getResources().getDimension(R.dimen.category_spinner_list_popup_height));
		mSpinnerPopupMenu.setAnchorView(mSpinnerText);
		mSpinnerPopupMenu.setAdapter(mCategoryListAdapter);
		mSpinnerPopupMenu.setHorizontalOffset((int) getActivity().getResources().getDimension(R.dimen.main_actionbar_spinner_horizontal_offset));
		mSpinnerPopupMenu.setVerticalOffset((int) getActivity().getResources().getDimension(R.dimen.main_actionbar_spinner_vertical_offset));
		if (Utils.isShowBtnBg()) {
			mSpinnerPopupMenu.setVerticalOffset((int)getActivity().getResources().getDimension(R.dimen.main_actionbar_spinner_vertical_offset) + (int)getActivity().getResources().getDimension(R.dimen.memo_spinner_show_button_inset_top));
		} else {
			mSpinnerPopupMenu.setVerticalOffset((int)getActivity().getResources().getDimension(R.dimen.main_actionbar_spinner_vertical_offset));
		}
		mSpinnerPopupMenu.setModal(true);
		mSpinnerPopupMenu.setAnimationStyle(R.style.AnimationForSpinnerPopupWindow);
		mSpinnerPopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Cursor cursor;
                switch (position) {
                    case 0: // All memos
                    	// The static CategoryListFragment position is shared with the category
                    	// list. The local scroll position is reset to 0 only when the category
                    	// really changes, so picking the current one again keeps it.
                    	if (CategoryListFragment.mSelectedPosition != -3) {
                    		mSelectedPosition = 0;
                    	}
                        CategoryListFragment.mSelectedPosition = -3;
                        
						mSpinnerText.setText(getString(R.string.category_memos));
						uuid = "";
						title = getString(R.string.category_memos);
                        break;
                    case 1: // Favorites
                    	if (CategoryListFragment.mSelectedPosition != -4) {
                    		mSelectedPosition = 0;
                    	}
                        CategoryListFragment.mSelectedPosition = -4;
						String data = getString(R.string.category_favorite);
						
						mSpinnerText.setText(data);						
						title = data;
						// Favorites uses the same string for both the uuid and the title that
						// reloadedCursor receives.
						uuid = getString(R.string.category_favorite);
                        break;
                    default:
                        CategoryListFragment.mSelectedPosition = -1;
                        if (mCategoryListAdapter != null
                                && mCategoryListAdapter.getItem(position) != null) {
							// Rows after the first two come from the category cursor: column 1 is
							// read as the uuid and column 2 as the title.
							cursor = (MergeCursor) mCategoryListAdapter.getItem(position);
                            if (cursor != null) {
								uuid = cursor.getString(1);
								title = cursor.getString(2);
								// The position is reset only when the new title differs from the
								// one shown, ignoring case.
								if (!((String)mSpinnerText.getText()).equalsIgnoreCase(title)) {
	                        		mSelectedPosition = 0;
	                        	}
								mSpinnerText.setText(title);
                            }
                        }
                        break;
                }
                if (mComposerCloseListener != null && Utils.getEnableSplitMode()) {
					mComposerCloseListener.onEvent();
					if (!isMultiwindow()) {
						Utils.isLoadingDeletedMemoEnabled = true;
					}
				}
                
                // The fade and the dismiss are posted so they run after this click callback
                // returns, not inside it.
                new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						mAbsListView.startAnimation(animFadeIn);
						mSpinnerPopupMenu.dismiss();						
					}
				});
			}
		});
		if (mSpinnerPopupMenu.getListView() != null) {
			mSpinnerPopupMenu.getListView().setDividerHeight(0);
		}
	}
	
	private int measureContentWidth(SimpleCursorAdapter listAdapter) {
		View itemView = null;
		int maxWidth = 0;
		int itemType = 0;
		int minWidth = (int) getActivity().getResources().getDimension(R.dimen.category_spinner_list_popup_width);
		int MAX_WIDTH = getResources().getInteger(R.integer.category_spinner_list_popup_max_width);
		// UNSPECIFIED specs let each row report its natural width, unconstrained by the popup.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = listAdapter.getCount();
		int width;
		int item_tab_width;

		TypedValue wrattio_float = new TypedValue();
		getResources().getValue(R.dimen.category_spinner_list_popup_max_width_ratio, wrattio_float, true);
		float width_ratio = wrattio_float.getFloat();
		for (int i = 0; i < count; i++) {
			int positionType = listAdapter.getItemViewType(i);
			// A row view is reused only while the view type stays the same. Passing a view of
			// another type to getView could give a wrongly shaped row.
			if (positionType != itemType) {
				itemType = positionType;
				itemView = null;
			}
			itemView = listAdapter.getView(i,itemView,mSpinnerPopupMenu.getListView());
			
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			width = itemView.getMeasuredWidth();
			// On tablets the measured width is scaled by the resource ratio. For example, a 300 px
			// row with a ratio of 1.2 counts as 360 px.
			item_tab_width = (int)(width * width_ratio);

			if (Features.isTablet()) {
				if (item_tab_width > maxWidth) maxWidth = item_tab_width;
			} else {
				if (width > maxWidth) maxWidth = width;
			}
			// Once any row passes the cap, the cap is returned at once. The minimum width and the
			// multi-window clamp below are then skipped.
			if (maxWidth > MAX_WIDTH) {
				return MAX_WIDTH; 
			}
		}
		// Narrow content is widened to the minimum popup width. That path also skips the
		// multi-window clamp.
		if (minWidth > maxWidth) {
			MAX_WIDTH = minWidth;
		} else {
			// In an unscaled multi-window the width is also limited to the window. For example,
			// content of 600 px in a 480 px window gives 480.
			if (multiWindowActivity != null && multiWindowActivity.isMultiWindow() && !multiWindowActivity.isScaleWindow()) {
				Rect rect = multiWindowActivity.getRectInfo();
				int windownWidth = rect.width();
				if (windownWidth < maxWidth) {
					maxWidth = windownWidth;
				}
			}
			MAX_WIDTH = maxWidth;
		}
		return MAX_WIDTH;		
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		mIsCheckboxShowing = false;
		mIsNoMemoInflated = false;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
		// The image memory cache is given a quarter of the size base that ImageCache uses for its
		// percent setting.
		cacheParams.setMemCacheSizePercent(0.25f);
 		mImageLoader = new ImageLoader(getActivity());
 		mImageLoader.addImageCache(cacheParams);
		mAdapter = new ListCursorAdapter(getActivity(), null , 0, mImageLoader);
				
		mAbsListView.setAdapter(mAdapter);
		setListFocus();
		
		if (getActivity() != null && getActivity().getIntent() != null) {
            fromWidget = getActivity().getIntent().getBooleanExtra("from_widget", false);
			// A launch from the widget on a tablet turns the list into single-pick mode.
			if (fromWidget  && Features.isTablet()) {
				mMenuType = ActionModeStyle.PICK_ONE;
			}
		}
		
		mCategoryListAdapter = getCursorAdapter();
		displaySpinnerActionBar();
			
        if (mMenuType == ActionModeStyle.PICK_ONE) {

			// A call from that one package turns single pick into multi pick with a limit from the
			// intent (default 100) and forces the all-memos category. handlePickOne still runs
			// afterwards.
			if (getActivity().getCallingPackage() != null && getActivity().getCallingPackage().equals("com.samsung.android.qconnect")) {
				mMenuType = ActionModeStyle.PICK_MULTIPLE;
				mSelectLimit = getActivity().getIntent().getIntExtra("limit", 100);
				CategoryListFragment.mSelectedPosition = -3;
				reloadedCursor("", getString(R.string.category_memos));
			}
			handlePickOne();
        } else {
            // The multi-choice listener is only set up here, so in pick mode the long-click
            // handler sees no callback until something else sets one.
            mAbsListView.setChoiceMode(2);
            mActionModeCallback = new ActionModeCallback();
            mAbsListView.setMultiChoiceModeListener(mActionModeCallback);

            mAbsListView.setOnItemClickListener(new TwAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwAdapterView<?> arg0, final View arg1, final int position, final long id) {
                	final boolean mIsEnableSplitMode = Utils.getEnableSplitMode();
                	final boolean mIsFeatureTablet = Features.isTablet();
                	
		            // In split mode a tap within 200 ms of a content tap is swallowed once, and
		            // the timestamp is cleared so the next tap goes through. Any tap within 200 ms
		            // of a search tap is ignored.
		            if (mIsEnableSplitMode && (System.currentTimeMillis() - mLastClickTimeOnContent < 200)) {
						mLastClickTimeOnContent = 0;
						return;
					} else if (System.currentTimeMillis() - mLastClickSearchTime < 200) {
                        return;
                    }
                    
                    if (mIsFeatureTablet && mIsEnableSplitMode
                    		&& (getActivity() != null && ((Main) getActivity()).getSplitMode() == 1)){
                    	
                    	if (Utils
								.isAccessoryKeyboardState(InputMethodManager
										.peekInstance()) ==  Configuration.HARDKEYBOARDHIDDEN_YES) {
										return;
                    	}
                    }
                    
                // While action mode is active a tap toggles the row's check state instead of
                // opening the memo.
                if (mIsActionMode && mActionMode != null) {
                    mActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, false);
                } else {
                    long currentTouchTime = System.currentTimeMillis();
                    // A memo opens only if more than TOUCH_TIME_OPEN_CONTENT ms have passed since
                    // the last tap. The timestamp is updated after every tap, opened or not, so
                    // fast repeated taps keep delaying the open.
                    if (currentTouchTime - mLastMemoOpenClickTime > TOUCH_TIME_OPEN_CONTENT){     
                        ContentFragmentData data = new ContentFragmentData(null, false);
                        if (mSearchView != null && mMenuSearch != null
                                && mMenuSearch.isActionViewExpanded()) {
                            // The query is copied into the content data before the search view
                            // loses focus.
                            data.setSearchString(mSearchView.getQuery().toString());

                            mSearchView.clearFocus();
                            mSearchView.setFocusable(false);
                        }
                        
                        mSelectedID = id;
                        currentSelectedmemoID = id;
                        mSelectedPosition = position;
                       

                        if (Features.IsUSAModel() && mIsEnableSplitMode && mSearchView != null && !mSearchView.isIconified()
                        		 && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
                            hideIme();
                            if (mMenuSearch != null
                                    && mMenuSearch.isActionViewExpanded()){
                                mIsFromSearch = true;
                            }
                        }
                        
						if (getActivity() != null
								&& Features.isTablet()
								&& !mIsLandscape) {
						    mAbsListView.setFocusable(false);
						}
                        
                        if (Features.IsUSAModel() && mIsEnableSplitMode && mIsFromSearch) {
                            // On USA models a tap made from search in split mode waits 200 ms,
                            // after the IME is hidden, before opening; other split-mode taps wait
                            // 150 ms.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mFragmentAction.openContent(id, data);
                                    mIsFromSearch = false;
                                }
                            }, 200);
                        } else {
                        	if (mIsEnableSplitMode ) {
								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										mFragmentAction.openContent(id, data);
									}
								}, 150);
                        	} else {
                        		mFragmentAction.openContent(id, data);
                        	}
                        }
                    }
                    mLastMemoOpenClickTime = System.currentTimeMillis();
                }
                }
            });
        }

        
		mAbsListView.setOnItemLongClickListener(new TwAdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(TwAdapterView<?> parent, final View view, final int position, final long id) {
				
                // A long press is refused in action mode, while search is expanded, or when no
                // multi-choice callback exists. Returning false lets the event go on as a normal
                // press.
                if ((mIsActionMode || (mSearchView != null && !mSearchView.isIconified())) ||
                        mActionModeCallback == null) {
                    return false;
                }
				mAdapter.removeSelection();
				mAbsListView.startActionMode(mActionModeCallback);

				startActionMode(true);
				checkLonckClickitem(position, id);
				return true;
			}
		});

		// After a category change only loader 1000 is restarted with no arguments; otherwise both
		// loaders are created, and loader 1000 receives the fragment arguments.
		if (mIsCategoryChanged) {
			getLoaderManager().restartLoader(1000, null, this);
			mIsCategoryChanged = false;
		} else {
			getLoaderManager().initLoader(1000, getArguments(), this);
			getLoaderManager().initLoader(2000, null,  this);
		}
		// Pan the window instead of resizing it when the keyboard shows
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		//To show white margin for Tablet landscape mode
		if (Features.isTablet() && Utils.isLandscapeMode(mActivity) && !multiWindowActivity.isMultiWindow()) {
			showSideMargin(true);
		}
		registerFontChangeReceiver(true);
	} 
	public void checkLonckClickitem(final int position, final long id) {

		// The first check is posted 40 ms late so the action mode started just before is set up
		// when the row is checked.
		new Handler().postDelayed(new Runnable() {				
			@Override
			public void run() {
				mActionModeCallback.onItemCheckedStateChanged(mActionMode, position,id, false);
			}
		}, 40);
	}
	private boolean isMultiwindow() {
			// True only on a multi-window device with an attached SMultiWindowActivity that is
			// currently in multi-window.
			return (Utils.IS_MULTIWINDOW_DEVICE
				&& multiWindowActivity != null && multiWindowActivity
					.isMultiWindow() ? true : false);
	}
}
