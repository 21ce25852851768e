/*
 * Shows one image in a zoomable view and reports back to the launching activity whether the user
 * chose to delete it. The content Uri and rotation come from the fragment arguments, and
 * onActivityCreated reads them before posting an empty message to loadImageHandler. That handler
 * decodes the image scaled against the screen width and gives the bitmap to the view. The bitmap
 * stays in a field so that onDestroyView can recycle it. The delete item sends the Uri and the
 * click position from the launching intent back as an OK result, any other item sets a canceled
 * result, and either one finishes the activity.
 */
package com.samsung.android.app.memo.uifragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.uiwidget.ZoomableImageView;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.io.IOException;

public class ImageViewFragment extends Fragment {

    private static final String TAG = ImageViewFragment.class.getSimpleName();

    public static final String KEY_CONTENT_URI = TAG + "_uri";
    public static final String KEY_ORIENTATION = TAG + "_orientation";

    public static final String KEY_CLICK_POS = TAG + "_position";
    /**
     * Stays -1 unless the launching intent carries KEY_CLICK_POS; it is returned unchanged with a
     * delete result.
     */
    private int mLastClickPos = -1;

    private ZoomableImageView mImageView;

    private Uri mContentUri;
    private int mOrientation;
    private Bitmap mBitmap;

    /**
     * The message content is ignored. When mContentUri is null, the view gets whatever mBitmap
     * already holds, which is null on the first run. On an IOException the failure is only logged
     * and the view keeps its current image.
     */
    Handler loadImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (mContentUri != null) {
                    mBitmap = ImageUtil.decodeImageScaledIf(getActivity(), mContentUri, -1, mOrientation,
                            Utils.getScreenWidthAbs());
                }
                mImageView.setImageBitmap(mBitmap);
            } catch (IOException e) {
                Logger.e(TAG, "Failed to loaded content " + mContentUri, e);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without this flag onCreateOptionsMenu is never called, and the delete item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity parent = getActivity();
        if (parent != null && parent.getIntent() != null && parent.getIntent().hasExtra(KEY_CLICK_POS)) {
            // Read only when the extra exists, so the -1 default applies when it is absent; the
            // cast unboxes, so the extra must hold an Integer.
            mLastClickPos = (Integer) parent.getIntent().getExtra(KEY_CLICK_POS, -1);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.image_viewer, container, false);
        view.setVisibility(View.VISIBLE);

        initView(view);
        return view;
    }

    private void initView(View view) {
        // This must be set before the load message runs; onCreateView comes before
        // onActivityCreated, which posts that message.
        mImageView = (ZoomableImageView) view.findViewById(R.id.image_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // The fragment must have an arguments bundle, because args is dereferenced without a null
        // check.
        mContentUri = (Uri) args.getParcelable(KEY_CONTENT_URI);
        mOrientation = args.getInt(KEY_ORIENTATION, 0); // do not rotate

        initialize();
    }

    private void initialize() {
        // The message number 0 carries no meaning, since handleMessage never reads msg.
        loadImageHandler.sendEmptyMessage(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The isRecycled guard stops a second recycle. Nulling the field means a later load never
        // hands a recycled bitmap to the view.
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
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears items added elsewhere so that only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.image_view, menu);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Up navigation stays enabled, but the home icon view is hidden and shrunk to zero width
        // and padding so that it takes no space; the view may be absent, hence the null check.
        View homeView = getActivity().findViewById(android.R.id.home);
        if (homeView != null) {
            homeView.setVisibility(View.GONE);
            homeView.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams layoutParams = homeView.getLayoutParams();
            layoutParams.width = 0;
            homeView.setLayoutParams(layoutParams);
        }

        // Delete is offered only once the image view exists, which means onCreateView has already
        // run.
        if (mImageView != null) {
            menu.findItem(R.id.mitem_delete).setVisible(true);
        } else {
            menu.findItem(R.id.mitem_delete).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Activity parent = getActivity();
        switch (item.getItemId()) {
        case R.id.mitem_delete:
            // Reuses the launching intent as the result, so the caller gets back its own extras
            // plus the image Uri as data and the click position.
            Intent intent = parent.getIntent();
            intent.setData(mContentUri);
            intent.putExtra(KEY_CLICK_POS, mLastClickPos);
            parent.setResult(Activity.RESULT_OK, intent);
            break;

        default:
            parent.setResult(Activity.RESULT_CANCELED);
            break;
        }
        // Every menu item, including up navigation, closes the viewer after the result is set.
        parent.finish();
        return true;
    }

}
