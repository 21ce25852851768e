/*
 * Full-screen activity that shows an image through ImageViewFragment, passing it the intent extras
 * together with the intent's data URI under the fragment's content URI key.
 */
package com.samsung.android.app.memo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.memo.uifragment.ImageViewFragment;
import com.samsung.android.app.memo.util.Logger;

public class ImageViewActivity extends Activity {

    private static final String TAG = ImageViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()" + savedInstanceState);
        // The overlay action bar feature is requested before super.onCreate, because window
        // features must be set before any content is added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        final Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            lp.samsungFlags |= 2;

            window.setAttributes(lp);
        }

        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            args.putParcelable(ImageViewFragment.KEY_CONTENT_URI, getIntent().getData());
            ImageViewFragment contentFragment = new ImageViewFragment();
            contentFragment.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, contentFragment)
                    .commit();

        }
    }

}
