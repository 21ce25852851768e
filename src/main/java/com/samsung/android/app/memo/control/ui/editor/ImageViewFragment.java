/*
 * Shows one image from a content URI in a zoomable view, with a menu to delete or share it. The
 * arguments are read in onActivityCreated, which then posts a message to loadImageHandler; the
 * handler decodes the image, scaled to the screen size, and puts it in the view created by
 * onCreateView. Delete hands the URI and the two saved positions back to the host activity as
 * RESULT_OK and finishes it. Share passes the URI to MemoShare, and any other item cancels and
 * finishes. The decoded bitmap is recycled when the view is destroyed.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.view.editor.ZoomableImageView;

import java.io.IOException;
import java.util.ArrayList;

public class ImageViewFragment extends Fragment {

    private static final String TAG = "ImageViewFragment";

    /**
     * Every key is prefixed with TAG; KEY_CLICK_POS and KEY_FOCUSABLE_CHILD_POSITION are also used
     * as extras on the result intent.
     */
    public static final String KEY_CONTENT_URI = TAG + "_uri";
    public static final String KEY_ORIENTATION = TAG + "_orientation";
    public static final String KEY_SESSION_ID = TAG + "_session_id";

    public static final String KEY_EDITOR_VIEW_MODE = TAG + "_viewmode";

    public static final String KEY_FOCUSABLE_CHILD_POSITION = TAG + "_focusablechildpos";
    public static final String KEY_CLICK_POS = TAG + "_position";

    private ZoomableImageView mImageView;

    private Uri mContentUri;

    private int mOrientation;

    private long mSessionId;

    private Bitmap mBitmap;

    private boolean mIsEditorViewMode = false;
    private int currentEditTextIndex = 0;
    /**
     * Stays -1 when the launching intent has no click position, and is returned as-is on delete.
     */
    private int mLastClickPos = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity parent = getActivity();
        if (parent != null && parent.getIntent() != null
                && parent.getIntent().hasExtra(KEY_CLICK_POS)) {
            // The click position comes from the host activity's intent, not from the fragment
            // arguments.
            mLastClickPos = parent.getIntent().getIntExtra(KEY_CLICK_POS, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_viewer, container, false);
        v.setVisibility(View.VISIBLE);
        initView(v);
        return v;
    }

    private void initView(View v) {
        mImageView = (ZoomableImageView) v.findViewById(R.id.image_view);

        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        Bundle args = getArguments();

        // Arguments must be set before the fragment is attached, or getArguments() returns null
        // and this throws. With no URI, nothing is decoded; orientation and session id default to
        // 0.
        mContentUri = args.getParcelable(KEY_CONTENT_URI);
        mOrientation = args.getInt(KEY_ORIENTATION, 0);
        mSessionId = args.getLong(KEY_SESSION_ID, 0L);

        mIsEditorViewMode = args.getBoolean(KEY_EDITOR_VIEW_MODE, false);
        currentEditTextIndex = args.getInt(KEY_FOCUSABLE_CHILD_POSITION, 0);
        initialize();
    }

    private void initialize() {
        // Decoding is posted rather than called directly, so it runs on a later pass of the
        // handler's looper, after onActivityCreated returns. It still runs on that thread, not in
        // the background.
        loadImageHandler.sendEmptyMessage(0);
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    Handler loadImageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // The two screen dimensions are used as the width and height bounds for the
                // decoded bitmap.
                int[] dimen = Utils.getScreenDimenAbs();
                if (mContentUri != null)
                    mBitmap = ImageUtil.decodeImageScaledIfForImageView(getActivity(), mContentUri,
                            mOrientation, dimen[0], dimen[1]);

                // With a null URI, mBitmap is still null here and the view is cleared.
                mImageView.setImageBitmap(mBitmap);
            } catch (IOException e) {
                // On failure the view keeps whatever it showed before.
                Logger.e(TAG, "Failed to loaded content " + mContentUri, e);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field is nulled after recycling, so later checks such as the menu's see no bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items that were added earlier from appearing twice.
        menu.clear();
        inflater.inflate(R.menu.image_view, menu);

        // Delete is hidden in editor view mode, or when the view has neither a drawable nor a
        // decoded bitmap. If mImageView is still null, only the view-mode flag decides.
        if ((mImageView != null && mImageView.getDrawable() == null && mBitmap == null) || mIsEditorViewMode) {
            menu.findItem(R.id.mitem_delete).setVisible(false);
        } else {
            menu.findItem(R.id.mitem_delete).setVisible(true);
        }

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.image_viewer_back);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity parent = getActivity();
        // With no host activity the item is consumed and nothing is done.
        if (parent == null) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.mitem_delete: {
                // The activity's own intent is reused as the result, so the extras it already
                // carries go back along with the URI and the positions.
                Intent i = parent.getIntent();
                i.setData(mContentUri);
                i.putExtra(KEY_CLICK_POS, mLastClickPos);
                i.putExtra(KEY_FOCUSABLE_CHILD_POSITION, currentEditTextIndex);
                parent.setResult(Activity.RESULT_OK, i);
                parent.finish();
                break;
            }
            case R.id.mitem_share: {
                // When memory is low only a toast is shown and nothing is shared.
                if (Utils.checkLowMemory()) {
                    Utils.showToast(getActivity(),
                            R.string.ss_unable_to_create_memo_not_enough_memory);
                } else {
                    ArrayList<Uri> uriList = new ArrayList<>();
                    uriList.add(mContentUri);
                    MemoShare memoShare = new MemoShare(getActivity());
                    memoShare.isSingleImageShare = true;
                    memoShare.setImageAttachmentList(uriList);
                    memoShare.setPrintInvisible(true);
                    memoShare.setTitle(getActivity().getText(R.string.share_via).toString());
                    memoShare.setIsFromImageViewer(true);
                    // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel
                    // instead of on AsyncTask's serial default executor.
                    memoShare.new MemoShareTask(getActivity(), -1L).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    Utils.PRINT_CLICK_FROM = 2;
                }
                break;
            }
            default: {
                // This also covers the home/up button enabled in initView, so going back returns
                // RESULT_CANCELED.
                parent.setResult(Activity.RESULT_CANCELED);
                parent.finish();
                break;
            }
        }
        return true;
    }
}
