/*
 * Wires a DrawingHolderView canvas, its zoom-and-pan touch listener and a DrawingView stroke layer
 * together in onCreate, then drives them from the undo, redo, done and cancel buttons. Pen
 * settings come back through the callbacks this activity implements and hands to PensettingPopup.
 * They are written into both the stroke view's and the draw manager's PaintState, while
 * PensettingData remembers pen colour, pen size and eraser size apart. The draw manager reports
 * undo and redo availability through setEnableUndo and setEnableRedo.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.animation.AnimationEndEffect;
import com.samsung.android.app.memo.model.editor.PaintState;
import com.samsung.android.app.memo.model.editor.PensettingData;
import com.samsung.android.app.memo.view.editor.DrawingHolderView;
import com.samsung.android.app.memo.view.editor.DrawingView;
import com.samsung.android.app.memo.view.editor.PanningBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sketch screen for "android.intent.memo.draw". A new sketch is saved as a PNG under the cache
 * folder MemoDrawing and returned as a file Uri; a sketch opened with "DrawActivity_drawingURI" is
 * written back to that content Uri, which is returned.
 */
public class DrawActivity extends Activity implements OnPenSettingChangeListner, UndoRedoUpdateListner {
    private static final String TAG = "DrawActivity";
    /**
     * Holds a Uri string; when present, the sketch opens in edit mode and saving overwrites that
     * Uri.
     */
    public static final String EXTRA_DRAWING_URI = "DrawActivity_drawingURI";

    /** Set when an edited sketch is saved; ImageUtil reads and resets it when it makes thumbnails. */
    public static boolean isEdited = false;

    private DrawingHolderView mDrawingHolderView;
    private DrawingView mDrawingView;
    private DrawManager mDrawManager;
    private PensettingPopup mPensettingPopup;
    /**
     * Shared with the popup; it keeps the last pen colour apart from the eraser, so picking a pen
     * size or colour again restores the pen.
     */
    private final PensettingData mPensettingData = new PensettingData();
    private View mUndoButton, mRedoButton;
    /**
     * Null for a new sketch. Otherwise it decides both how a change is judged and where saving
     * writes.
     */
    private Uri mEditUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_activity);

        mDrawingHolderView = (DrawingHolderView) findViewById(R.id.draw_holder_view);
        mDrawingView = (DrawingView) findViewById(R.id.draw_drawing_view);
        mDrawManager = mDrawingHolderView.getCanvasManager();

        // The stroke view lies over the surface and gets the touches; the holder's zoom listener
        // sorts them into strokes (handed to the DrawingView) and pinch zoom or pan.
        DrawingHolderView.ZoomPanTouchListener zoomManager = mDrawingHolderView.getZoomManager();
        zoomManager.setDrawingView(mDrawingView);
        // The stroke view shares the zoom listener's input and view matrices, so it follows the
        // same zoom and pan as the holder.
        mDrawingView.setInputMatrix(zoomManager.getInputMatrix());
        mDrawingView.setViewMatrix(zoomManager.getViewMatrix());
        mDrawingView.setOnDrawingEndListener(mDrawManager);
        mDrawingView.setOnTouchListener(zoomManager);
        mDrawingHolderView.setAnimationEndEffect((AnimationEndEffect) findViewById(R.id.draw_end_effect));

        mDrawManager.setUndoRedoListner(this);
        mDrawManager.setPanningView((PanningBarView) findViewById(R.id.draw_panning_bar));

        mUndoButton = findViewById(R.id.draw_undo_button);
        mRedoButton = findViewById(R.id.draw_redo_button);
        mUndoButton.setOnClickListener(mButtonListener);
        mRedoButton.setOnClickListener(mButtonListener);
        findViewById(R.id.draw_done_button).setOnClickListener(mButtonListener);
        findViewById(R.id.draw_cancel_button).setOnClickListener(mButtonListener);
        // Both start disabled until the draw manager, registered as listener above, enables them.
        setEnableUndo(false);
        setEnableRedo(false);

        String drawingUri = getIntent().getStringExtra(EXTRA_DRAWING_URI);
        if (drawingUri != null) {
            mEditUri = Uri.parse(drawingUri);
            // A failed or undecodable read leaves a blank canvas that is not in edit mode.
            loadDrawing();
        }

        boolean isPortrait = isPortrait();
        mPensettingPopup = new PensettingPopup(this, this, mPensettingData);
        showSettingView(isPortrait);
        mPensettingPopup.initPenSettingView(isPortrait);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the activity stays alive across a configuration change: the other
        // orientation's setting view is shown and the popup is set up again for it.
        super.onConfigurationChanged(newConfig);
        boolean isPortrait = isPortrait();
        showSettingView(isPortrait);
        mPensettingPopup.initPenSettingView(isPortrait);
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed and the holder closed before super.onDestroy.
        mDrawManager.removeListeners();
        mDrawingHolderView.clearEdgeEffect();
        mDrawingHolderView.close();
        super.onDestroy();
    }

    private boolean isPortrait() {
        // Any orientation other than landscape, undefined included, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private void showSettingView(boolean isPortrait) {
        findViewById(R.id.drawing_setting_view_portrait).setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        findViewById(R.id.drawing_setting_view_landscape).setVisibility(isPortrait ? View.GONE : View.VISIBLE);
    }

    private void loadDrawing() {
        try {
            InputStream in = getContentResolver().openInputStream(mEditUri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null) {
                // Edit mode is set with the loaded background, so isDrawingDirty rather than
                // isEmpty later decides whether the sketch changed.
                mDrawManager.setEditMode(true);
                mDrawManager.putBitmapAsBackground(bitmap, 0, 0);
            }
        } catch (IOException e) {
            Logger.e(TAG, "loadDrawing() " + mEditUri, e);
        }
    }

    /**
     * Ends an open stroke, then returns the sketch: nothing when it is unchanged, else the written
     * image's Uri as the result data.
     */
    private void saveDrawing() {
        // The open stroke is committed first so the change check and the copied bitmap both
        // include it.
        mDrawingView.finishCurrentDrawing();
        // An edited sketch is never empty because of its background, so only dirtiness counts; a
        // new sketch counts once anything is drawn.
        boolean isChanged = mEditUri != null ? mDrawManager.isDrawingDirty() : !mDrawManager.isEmpty();
        if (!isChanged) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap bitmap = mDrawManager.copyBitmap();
        Uri uri = mEditUri;
        OutputStream out = null;
        try {
            if (uri == null) {
                File file = Utils.createUserDrawingImageFile(this);
                // The written file is a sibling of the one createUserDrawingImageFile returned,
                // with .png appended to its path.
                file = new File(file.getPath() + ".png");
                uri = Uri.fromFile(file);
                out = new FileOutputStream(file);
            } else {
                // The image is rewritten in place, so the caller gets back the same Uri it passed
                // in.
                out = getContentResolver().openOutputStream(uri, "w");
            }
            // The quality value is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Logger.e(TAG, "saveDrawing() " + uri, e);
            // A failed write is reported as cancelled, so the caller gets no Uri.
            setResult(RESULT_CANCELED);
            finish();
            return;
        } finally {
            // Recycled whether the write succeeded or failed.
            bitmap.recycle();
        }
        if (mEditUri != null) {
            // Only edits raise these flags; saving a new sketch leaves them as they are.
            isEdited = true;
            Utils.isDrawingAfterEdit = true;
        }
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.draw_undo_button) {
                mDrawManager.undo();
            } else if (id == R.id.draw_redo_button) {
                mDrawManager.redo();
            } else if (id == R.id.draw_done_button) {
                saveDrawing();
            } else if (id == R.id.draw_cancel_button) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    private void setPaint(int color, float size) {
        // Colour and weight go to both PaintStates so that the stroke view and the draw manager
        // stay in step.
        for (PaintState paintState : new PaintState[] { mDrawingView.getPaintState(), mDrawManager.getPaintState() }) {
            paintState.setMainColor(color);
            paintState.setStrokeWeight(size);
        }
    }

    private boolean isEraser() {
        // The eraser is recognised by colour alone, by comparing against the clear colour of a
        // fresh PaintState.
        return mDrawingView.getPaintState().getMainColor() == Color.parseColor(new PaintState().getClearColor());
    }

    /** The eraser comes as PaintState's clear colour; it is not kept as the pen colour. */
    @Override
    public void onColorChange(String color) {
        // Colours are compared as parsed ints, so differently cased hex strings still match.
        if (Color.parseColor(color) == Color.parseColor(new PaintState().getClearColor())) {
            setPaint(Color.parseColor(color), mPensettingData.getEraserSize());
        } else {
            mPensettingData.setCurrentColor(color);
            setPaint(Color.parseColor(color), mPensettingData.getCurrentPensize());
        }
    }

    @Override
    public void onPenSizeChange(float size) {
        // The size is always stored, but it is applied only while the pen is active; otherwise the
        // next pen colour choice picks it up.
        mPensettingData.setCurrentPensize(size);
        if (!isEraser()) {
            setPaint(Color.parseColor(mPensettingData.getCurrentColor()), mPensettingData.getCurrentPensize());
        }
    }

    @Override
    public void setEraserSize(float size) {
        // The size is always stored, but it is applied only while the eraser is active.
        mPensettingData.setEraserSize(size);
        if (isEraser()) {
            setPaint(Color.parseColor(new PaintState().getClearColor()), mPensettingData.getEraserSize());
        }
    }

    @Override
    public void clearAll() {
        // Delegates to the draw manager, which owns the strokes.
        mDrawManager.clear();
    }

    @Override
    public void setEnableUndo(boolean enable) {
        mUndoButton.setEnabled(enable);
    }

    @Override
    public void setEnableRedo(boolean enable) {
        mRedoButton.setEnabled(enable);
    }
}
