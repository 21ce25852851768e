/*
 * An activity variant of Main that, on tablets only, reshapes its own window into a dimmed panel
 * anchored to the bottom of the screen. Creation and every configuration change reapply the sizing
 * after the superclass has run, so dimension values reloaded for a new orientation take effect.
 */
package com.samsung.android.app.memo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.common.feature.Features;

public final class ExternalPicker extends Main {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        if (Features.isTablet()) {
            initPicker(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        
        if (Features.isTablet()) {
            initPicker(this);
        }
    }

    /**
     * Sets height, width and bottom offset in pixels from dimension resources. Bottom gravity
     * makes y count upward from the screen's lower edge. The code keeps the layout in screen, dims
     * what lies behind by 0.3 on the 0 to 1 dim scale and raises the decor view to elevation 24,
     * then applies the attributes. The cast needs an Activity, and both callers pass this.
     */
    public void initPicker(Context mContext) {
        Activity callingActivity = (Activity) mContext;

        if (callingActivity != null) {
            Window window = callingActivity.getWindow();

            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.height = callingActivity.getResources().getDimensionPixelSize(R.dimen.animation_slide_height);

                layoutParams.width = callingActivity.getResources().getDimensionPixelSize(R.dimen.animation_slide_width);

                layoutParams.y = callingActivity.getResources().getDimensionPixelSize(R.dimen.external_picker_bottom_position);

                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                layoutParams.dimAmount=0.3f;
                window.getDecorView().setElevation(24f);
                window.setAttributes(layoutParams);
            }
        }
    }
}
