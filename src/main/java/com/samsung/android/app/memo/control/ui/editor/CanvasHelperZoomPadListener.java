package com.samsung.android.app.memo.control.ui.editor;

/**
 * Told by the drawing canvas when a pinch zoom starts and when it stops, so that the panning bar
 * can be hidden while zooming and shown again afterwards.
 */
interface CanvasHelperZoomPadListener {
    void onZoomStart();

    void onZoomStop();
}
