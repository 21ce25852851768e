package com.samsung.android.app.memo.control.ui.editor;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MemoContentFragment extends Fragment implements View.OnClickListener,
                                                                      ClickableSpanType.OnClickListener,
                                                                      RichEditor.EditViewModeListener,
                                                                      View.OnKeyListener, MemoKeyEventCallback,
                                                                      RichEditor.MemoContentLimitListner,
                                                                      AttachSheetFragment.OnAttachInterfaceListener {

	/**
	 * Static, so the value is shared by every instance. -1 means no span click has been recorded.
	 */
	private static int mLastSpanClickPosition = -1;

	public boolean mIsAttachViewVisible;

	public ProgressDialog mProgress;

	private Button mInsertButton;

	private FragmentActionInterface mFragmentAction;

	private RichEditor mCurrentEditText;

	private FrameLayout mMainLayout;

	private VoiceViewLayout mVoiceView;

	private boolean mIsVoiceLayoutVisible;

	private LinearLayout mTodoListLayout;

	private boolean isNeedThumbnailCreation;

	private boolean isNeedWidgetUpdate;

	public boolean mIsAttachViewClosing;

	private boolean mIsMemoCategoryChanged;

	private String mChangedCategoryId;

	private ScrollView mScrollView;

	private Uri mTempImageUri;

	private Uri mDrawingTempUri;

	private boolean mIskeyPadShown;

	private boolean isDrawingImage;

	private boolean mIsEditMode;

	private AttachSheetFragment mAttachSheetFragment;

	private boolean mIsNeedEditorScroll;

	private ViewGroup mDecorView;

	private ViewGroup mAttachView;

	Handler keypadHandler;

	private boolean mIsMobileKeyboard;

	private int mAttachSheetCurrentTab;

	private AddImagesTask mAddImagesTask;

	/**
	 * Reconnects a sheet that is already tagged ATTACH_VIEW. It inflates a new container into the
	 * decor view and marks the sheet visible. Does nothing when there is no such fragment. Needs
	 * an attached activity.
	 */
	public void initAttachedFragment() {
		mDecorView = (ViewGroup) getActivity().getWindow().getDecorView();
		try {
			mAttachSheetFragment = (AttachSheetFragment) getActivity().getFragmentManager()
					.findFragmentByTag("ATTACH_VIEW");
		} catch (IllegalStateException ise) {
			Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ise);
		} catch (IllegalArgumentException ignored) {
			Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ignored);
		}
		if (mAttachSheetFragment != null) {
			mAttachView = (FrameLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.attach_view_fragment_layout, null);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
			mDecorView.addView(mAttachView, lp);
			mAttachSheetFragment.setOnAttachInteractionListener(this);
			adjustEditorForAttachFrag(true);
			mIsAttachViewVisible = true;
			mIsAttachViewClosing = false;
			setPreventKeypadShow(true);
		}
	}

	/**
	 * Shows the attach view fragment
	 *
	 * @param animation whether the sheet is opened with an animation
	 */
	private void showAttachedFragment(boolean animation) {
		Activity activity = getActivity();
		if (mIsEditMode && !(activity == null)) {
			try {
				mAttachSheetFragment = (AttachSheetFragment) activity.getFragmentManager()
						.findFragmentByTag("ATTACH_VIEW");
			} catch (IllegalStateException ise) {
				Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ise);
			} catch (IllegalArgumentException ignored) {
				Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ignored);
			}
			// A new sheet is created only when none is tagged ATTACH_VIEW. Otherwise the existing
			// one is reused and only rewired below.
			if (mAttachSheetFragment == null) {
				mAttachView = (FrameLayout) getActivity().getLayoutInflater()
						.inflate(R.layout.attach_view_fragment_layout, null);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
				mDecorView.addView(mAttachView, lp);
				if (mIsMobileKeyboard) {
					adjustAttachSheet();
				}
				mAttachSheetFragment = AttachSheetFragment.newInstance(mAttachSheetCurrentTab);
				// No fragment transaction once the activity is finishing
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (mDecorView != null && mDecorView.findViewById(R.id.attach_view_fragment_container)
					    != null && mAttachView != null && mAttachSheetFragment != null) {
						if (animation) {
							// commitAllowingStateLoss avoids the IllegalStateException a plain
							// commit throws after the activity state is saved.
							getActivity().getFragmentManager().beginTransaction()
									.replace(R.id.attach_view_fragment_container, mAttachSheetFragment,
											"ATTACH_VIEW").setCustomAnimations(
									R.animator.attach_fragment_open_enter, 0).commitAllowingStateLoss();
						} else {
							getActivity().getFragmentManager().beginTransaction()
									.replace(R.id.attach_view_fragment_container, mAttachSheetFragment,
											"ATTACH_VIEW").commitAllowingStateLoss();
						}
					}
				} catch (IllegalStateException ise) {
					Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ise);
				} catch (IllegalArgumentException ignored) {
					Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ignored);
				}
			}
			if (mIsNeedEditorScroll) {
				mIsNeedEditorScroll = false;
				scrollToCurrentCursorPos();
			}

			mAttachSheetFragment.setOnAttachInteractionListener(this);
			mIsAttachViewVisible = true;
			mIsAttachViewClosing = false;
			setPreventKeypadShow(true);
			// On a landscape phone the editor gets no bottom margin and accessibility is turned
			// off. Otherwise the editor keeps room for the sheet.
			if (Utils.isLandscapeMode(getActivity()) && !Features.isTablet()) { // Basic screen mode
				adjustEditorForAttachFrag(false);
				disableAccessibility();
			} else {
				adjustEditorForAttachFrag(true);
				if (mVoiceView != null) {
					mVoiceView.disableAccessibilityVoiceViewLayout();
				}
			}

		}
	}

	@Override
	public void onChangedLayoutMode(final boolean isFullMode) {
		// Reclaim the space
		if (mIsAttachViewVisible && !mIsAttachViewClosing) {
			if (isFullMode) {
				adjustEditorForAttachFrag(false);
				disableAccessibility();
			} else {
				adjustEditorForAttachFrag(true);
				enableAccessibility();
			}
		}
	}

	/**
	 * Scroll to the current cursor position
	 */
	private void scrollToCurrentCursorPos() {
		final int pos = mCurrentEditText.getSelectionStart();
		Layout layout = mCurrentEditText.getLayout();
		int height = 0;

		// The layout may not be ready yet
		if (layout != null) {
			int line = layout.getLineForOffset(pos);
			int baseline = layout.getLineBaseline(line);
			int ascent = layout.getLineAscent(line);
			final int x = (int) layout.getPrimaryHorizontal(pos);
			final int y = baseline + ascent;
			int size = mTodoListLayout.getChildCount();
			TodoListItem currFocusEditor = getCurrentRow();
			for (int i = 0; i < size; i++) {
				TodoListItem todoListItem = (TodoListItem) mTodoListLayout.getChildAt(i);
				height += todoListItem.getEditText().getMeasuredHeight();
				if (currFocusEditor == todoListItem) {
					// Swaps the focused row's full height for the cursor's offset inside it. With
					// rows 100 and 80 high and y = 30 in the third, focused row, height = 100 + 80
					// + 30 = 210. If no row matches, height is the sum of all rows.
					height = height - todoListItem.getEditText().getMeasuredHeight() + y;
					break;
				}
			}
			final int finalHeight = height;
			// Scrolls after 200 ms. With a mobile keyboard, the keypad height is added to the
			// target.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!(mScrollView == null)) {
						mScrollView.smoothScrollTo(x,
								finalHeight + (mIsMobileKeyboard && getActivity() != null ? Utils.getSIPHeight(
										getActivity()) : 0));
					}
				}
			}, 200);
		}
	}

	/**
	 * Removes the attach view from hierarchy
	 *
	 * @param showKeyboard whether the keypad is shown again afterwards
	 */
	private void removeAttachView(boolean showKeyboard) {
		mIsAttachViewVisible = false;
		if (mAttachSheetFragment != null) {
			// The tab is saved before the sheet reference is dropped, so the next
			// showAttachedFragment reopens the same tab through newInstance.
			mAttachSheetCurrentTab = mAttachSheetFragment.getCurrentCategory();
			mAttachSheetFragment.mPagersAdapter = null;
		}
		setPreventKeypadShow(false);
		if (showKeyboard && keypadHandler != null) {
			// Message 1 is sent to keypadHandler after 100 ms, but only when the keypad should
			// come back.
			keypadHandler.sendEmptyMessageDelayed(1, 100);
		}

		try {
			if (getFragmentManager() != null) {
				Fragment frag = getFragmentManager().findFragmentByTag("ATTACH_VIEW");
				if (frag != null) {
					getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
				}
			}
		} catch (IllegalStateException | IllegalArgumentException e) {
			// DO NOTHING
		}
		// The sheet reference and its container are dropped even when removing the fragment
		// failed.
		mAttachSheetFragment = null;
		if (mDecorView != null) {
			mDecorView.removeView(mAttachView);
		}
		mAttachView = null;
		onChangedLayoutMode(false);
		enableAccessibility();
		mIsAttachViewClosing = false;
	}

	/**
	 * Hides the attach sheet fragment
	 *
	 * @param animation whether the sheet is closed with an animation
	 */
	public void hideAttachedFragment(boolean animation, final boolean showKeyboard) {
		if (!(mAttachView == null) && !(getActivity() == null)) {
			// Resize animation is turned on for the close and turned off again after 300 ms.
			Utils.setResizeAnimationWindow(getActivity().getWindow(), true);
			if (!(mInsertButton == null)) {
				mInsertButton.setSelected(false);
			}
			adjustEditorForAttachFrag(false);
			// While this is true, onChangedLayoutMode ignores layout changes. It stays true until
			// removeAttachView finishes, which happens at the end of the animation.
			mIsAttachViewClosing = true;
			if (animation) {
				Animation anim = AnimationUtils.loadAnimation(mAttachView.getContext(), R.anim.exit_attach);
				if (mAttachView != null) {
					mAttachView.startAnimation(anim);
				}
				if (anim != null) {
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							removeAttachView(showKeyboard);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
				}
			} else {
				mAttachView.setVisibility(View.GONE);
				removeAttachView(showKeyboard);
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!(getActivity() == null)) {
						Utils.setResizeAnimationWindow(getActivity().getWindow(), false);
					}
				}
			}, 300);
		}
	}

	/**
	 * Adjust the height of the attach sheet fragment
	 */
	private void adjustAttachSheet() {
		if (!(getActivity() == null) && !(mAttachView == null)) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mAttachView.getLayoutParams();
			int top = lp.topMargin;
			int left = lp.leftMargin;
			int right = lp.rightMargin;
			// The sheet sits above the soft keypad, and also above the voice layout when that
			// layout is visible.
			int dimenMarginBottom = Utils.getSIPHeight(getActivity());
			if (mIsVoiceLayoutVisible && mMainLayout != null && mMainLayout.getVisibility() == View.VISIBLE) {
				dimenMarginBottom += mMainLayout.getMeasuredHeight();
			}
			lp.setMargins(left, top, right, dimenMarginBottom);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!(mAttachView == null)) {
						mAttachView.setLayoutParams(lp);
					}
				}
			}, 150);
		}
	}

	/**
	 * Adjust the editor height as the attach sheet fragment pop-ups
	 *
	 * @param isAttachOpen whether the attach sheet is open
	 */
	private void adjustEditorForAttachFrag(boolean isAttachOpen) {
		if (getActivity() == null || mScrollView == null) {
			return;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mScrollView.getLayoutParams();
		int top = lp.topMargin;
		int left = lp.leftMargin;
		int right = lp.rightMargin;
		int dimenMarginBottom = 0;
		if (isAttachOpen) {
			// Bottom margin is the popup height, minus the voice layout height when the main
			// layout is visible.
			dimenMarginBottom = getActivity().getResources()
					.getDimensionPixelSize(R.dimen.image_popup_height);
			if (mMainLayout != null && mMainLayout.getVisibility() == View.VISIBLE) {
				dimenMarginBottom -= (int) getResources().getDimension(R.dimen.voice_layout_height);
			}
			lp.setMargins(left, top, right, dimenMarginBottom);
			// When the keypad is shown, the new margin is applied 150 ms later. Otherwise it is
			// applied at once.
			final long delay = mIskeyPadShown ? 150 : 0;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mScrollView != null) {
						mScrollView.setLayoutParams(lp);
					}
				}
			}, delay);
		} else {
			lp.setMargins(left, top, right, dimenMarginBottom);
			if (mScrollView != null) {
				mScrollView.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Get the current category of the attach sheet
	 */
	public int getCurrentCategoryAttachSheet() {
		// Throws when no sheet exists. Call this only while the attach sheet is present.
		return mAttachSheetFragment.getCurrentCategory();
	}

	/**
	 * Inserts the image at the given uri into the editor
	 *
	 * @param uri the image uri
	 */
	public void addImageEditor(Uri uri) {
		// Video uris are refused with a toast. A null uri still reaches the else branch.
		if (uri != null && ImageUtil.isVideoUri(uri)) {
			Toast.makeText(getActivity(), R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB,
					Toast.LENGTH_SHORT).show();
		} else if (getActivity() != null) {
			String filename =
					Utils.getContentName(getActivity().getContentResolver(), uri);
			// A missing content name becomes an empty file name.
			if (filename == null) filename = "";
			mAddImagesTask = new AddImagesTask(getActivity(), uri, "image", filename);
			mAddImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onAttachGalleryImageSelected(Uri uri) {
		if (mIsAttachViewVisible) {
			if (uri != null) {
				// One image needs 3 of the 4096 characters, so at 4094 or more characters the
				// image is refused and the sheet is closed.
				if (4096 - getContentLength(true) >= 3) {
					addImageEditor(uri);
				} else {
					Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
					hideAttachView();
				}
			}
			Utils.insertLog("M011", "Picker", 0);
		}
	}

	@Override
	public void onAttachGalleryMultiImageSelected(Iterator<Uri> uris) {
		ArrayList<Uri> mMultiUris = new ArrayList<Uri>();
		Uri uri;
		while (uris.hasNext()) {
			uri = uris.next();
			mMultiUris.add(uri);
		}
		// Each image takes 3 characters of the 4096 character limit
		int count = (4096 - getContentLength(true)) / 3;
		Intent intent = new Intent();

		if (mMultiUris.size() > count) {
			// subList only returns a view of mMultiUris. It is copied into a new ArrayList because
			// putParcelableArrayListExtra needs an ArrayList.
			mMultiUris = new ArrayList<Uri>(mMultiUris.subList(0, count));
			intent.putExtra("MemoContentFragment_showMaxCharToast", true);
		}
		intent.putParcelableArrayListExtra("MemoContentFragment_actionSendImageUri", mMultiUris);

		mAddImagesTask = new AddImagesTask(getActivity(), intent);
		// Runs on the default serial executor, unlike the single image inserts, which use the
		// thread pool.
		mAddImagesTask.execute();

		Utils.insertLog("M011", "Picker", 0);
		hideAttachedFragment(true, true);
	}

	@Override
	public void onAttachCameraImageSelected(Uri uri) {
		Utils.insertLog("M011", "Take picture", 0);
		if (uri != null) {
			if (4096 - getContentLength(true) >= 3) {
				addImageEditor(uri);
			} else {
				Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				hideAttachView();
			}
		}
	}

	@Override
	public void onAttachCameraShutterButtonClicked() {
		// The dialog is created only when none exists, so repeated shutter clicks do not stack
		// dialogs.
		if (mProgress == null && getActivity() != null) {
			mProgress = new ProgressDialog(getActivity());
			mProgress.setProgressStyle(1000);
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.show();
		}
	}

	@Override
	public void onImageAppSelected() {
		openImagePicker();
		Utils.insertLog("M011", "Picker", 0);
	}

	@Override
	public void onOtherAppSelected(Intent intent) {
		if (getActivity() != null) {
			final PackageManager packageManager = getActivity().getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
			// The intent is started only when some activity resolves it. Its result comes back
			// under request code 20001.
			if (list.size() > 0) {
				startActivityForResult(intent, 20001);
			} else {
				Log.v("MemoContentFragment", "Actvity not found");
			}
		}
	}

	@Override
	public void onOthersItemLongClicked(String packageName) {
		// Opens the system app details screen for the long-pressed package in a new task that
		// stays out of recents.
		Intent in = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
				Uri.fromParts("package", packageName, null));
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		try {
			startActivity(in);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCameraAppSelected() {
		openImageTaker();
		Utils.insertLog("M011", "Take picture", 0);
	}

	@Override
	public void onHideAttachSheet() {
		if (mIsAttachViewVisible) {
			hideAttachedFragment(true, mIskeyPadShown);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 20004: // Category selection
				if (resultCode == Activity.RESULT_OK && data != null) {
					// A category is recorded as changed only when a non-null UUID comes back. A
					// null UUID is still passed to the session.
					if (data.hasExtra("MemoContentFragment_categoryUUID")) {
						String categoryUUID = data.getStringExtra("MemoContentFragment_categoryUUID");
						mFragmentAction.getSession().setCategoryUUID(categoryUUID);
						if (categoryUUID != null) {
							mIsMemoCategoryChanged = true;
							mChangedCategoryId = categoryUUID;
						}
					}
				}
				break;
			// Unlike the other cases, this one has no break. A drawing result stores its uri in
			// mTempImageUri and then runs the shared insertion path of 20001/20003 below.
			// isDrawingImage also keeps the keypad blocked in that path.
			case 20005: // Drawing, falls through to the image insertion
				if (resultCode == Activity.RESULT_OK && data != null) {
					mTempImageUri = data.getData();
					mDrawingTempUri = mTempImageUri;
					isDrawingImage = true;
				}
			case 20001: // Photo picker
			case 20003: // Camera
				if (!isDrawingImage) {
					setPreventKeypadShow(false);
				}

				if (resultCode == Activity.RESULT_OK) {
					if (mTempImageUri != null) {
						if (getActivity() == null) return;
						mAddImagesTask = new AddImagesTask(getActivity(), mTempImageUri, "image/jpeg",
								mTempImageUri.getLastPathSegment());
						mAddImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						galleryAddPic(mTempImageUri);
						// Cleared after use so a later result does not insert the same image
						// again.
						mTempImageUri = null;
					} else if (data != null) {
						Uri uri = data.getData();
						if (uri != null && uri.toString().length() != 0 && ImageUtil.isVideoUri(uri)) {
							Toast.makeText(getActivity(),
									R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB,
									Toast.LENGTH_SHORT).show();
						} else if (uri != null) {
							// break leaves the switch, so the sheet hiding and refocus steps below
							// are skipped.
							if (4096 - getContentLength(true) < 3) {
								Utils.showToast(getActivity(),
										R.string.ss_maximum_number_of_characters_exceeded);
								hideAttachView();
								break;
							}
							// EXTRA_SUBJECT, when present, is used as the file name. Otherwise the
							// name is read from the content resolver.
							if (data.getStringExtra(Intent.EXTRA_SUBJECT) == null) {
								if (getActivity() == null) return;
								String filename = Utils
										.getContentName(getActivity().getContentResolver(),
												uri);
								if (filename == null) filename = "";
								mAddImagesTask = new AddImagesTask(getActivity(), uri,
										data.getType(), filename);
							} else {
								mAddImagesTask = new AddImagesTask(getActivity(), uri,
										data.getType(), data.getStringExtra(Intent.EXTRA_SUBJECT));
							}
							mAddImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} else {
						Utils.showToast(getActivity(), R.string.failed_to_insert_image);
					}
				} else if (mTempImageUri != null) {
					// On a cancelled or failed result, the temp image file is deleted and a media
					// scan event is sent.
					File tempFile = new File(mTempImageUri.getPath());
					if (tempFile != null) {
						if (tempFile.exists()) {
							tempFile.delete();
							Utils.sendMediaScanEvent(getActivity());
						}
					}
					mTempImageUri = null;
				}

				if (mIsAttachViewVisible && mAttachSheetFragment != null) {
					hideAttachedFragment(false, true);
				}

				// Focus is given back to the editor after 100 ms, but only when the device has no
				// hardware keys.
				if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
					mCurrentEditText.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mCurrentEditText != null) {
								mCurrentEditText.setFocusable(true);
								mCurrentEditText.requestFocus();
							}

						}
					}, 100);
				}
				break;
			case 20002: // Delete image from Image Viewer.
				if (resultCode == Activity.RESULT_OK && data != null) {
					if (data.hasExtra("ImageViewFragment_focusablechildpos")) {
						int index = data.getIntExtra("ImageViewFragment_focusablechildpos", 0);
						// The result tells which editor row held the deleted image, and that row
						// becomes the current editor.
						mCurrentEditText = getCurrentEditorView(index);
					}
					if (mCurrentEditText != null) {
						mCurrentEditText.deleteImage(data.getData());
						if (data.hasExtra("ImageViewFragment_position")) {
							int pos = data.getIntExtra("ImageViewFragment_position", -1);
							if (pos > -1 && mCurrentEditText != null) {
								// The position is clamped to the text length. For example, 50 in a
								// 42 character text becomes 42.
								pos = Math.min(pos, mCurrentEditText.getText().length());
								mCurrentEditText.setSelection(pos);
							}
						}
					}
				}
				break;
			case 20006: // Edited drawing image
				if (resultCode == Activity.RESULT_OK && data != null) {
					isNeedThumbnailCreation = true;
					isNeedWidgetUpdate = true;
					Uri uri = data.getData();
					updateDrawingImage(uri);
				}
				break;
			default:
				// Any request code without a case here throws. A new startActivityForResult code
				// from this fragment needs its own case.
				throw new IllegalStateException(
						"Unknown result: " + requestCode + "," + resultCode + "," + data);
		}
	}


	private void updateDrawingImage(Uri data) {
		// The new bitmap is cached before setHtml re-renders the text, so the image span shows the
		// edited drawing.
		Bitmap bitmap = upDateDrawableFromLocalUri(data);
		HtmlImageSpan.addBitMapToCache(data, bitmap);
		if (mCurrentEditText != null) {
			mCurrentEditText.setHtml(0L, mCurrentEditText.getHtml());
		}
		if (mLastSpanClickPosition > -1 && mCurrentEditText != null) {
			// The stored click position may be beyond the re-rendered text, so it is clamped
			// before the selection is restored.
			mLastSpanClickPosition = Math.min(mLastSpanClickPosition, mCurrentEditText.getText().length());
			mCurrentEditText.setSelection(mLastSpanClickPosition);
		}
	}

}
