/*
 * Checks the sketch flow between the memo editor and DrawActivity under Robolectric. The editor is
 * opened, tapped and inspected through AttachTest helpers. Its draw request is captured as an
 * activity started for a result and replayed into a DrawActivity built from a copy of that intent.
 * The sketch screen's answer is then handed back with receiveResult. stroke feeds a diagonal touch
 * stroke into the drawing view, decode reads a stored image through the content resolver, and
 * assertStroke tells a drawn sketch from a blank one by comparing two sample pixels. The tests
 * assert request code 20005 for a new sketch and 20006 for a tapped existing one.
 */
package com.samsung.android.app.memo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.ui.editor.DrawActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sketches drawn on DrawActivity and placed in the memo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {

    @Before
    public void setUp() {
        // Granted on the application shadow before each test, so every activity built afterwards
        // finds storage read permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The editor's draw button opens the sketch screen; a stroke and "done" put the sketch in the memo. */
    @Test
    public void drawnSketchIsAttached() {
        MemoContentActivity editor = AttachTest.openEditor();
        AttachTest.tap(editor.getActionBar().getCustomView().findViewById(R.id.btn_draw));
        // Runs 200 ms of main-looper time so any delayed launch has happened before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("android.intent.memo.draw", request.intent.getAction());
        assertEquals(20005, request.requestCode);
        // Resolving through the package manager checks that the custom action reaches DrawActivity
        // through the manifest.
        assertEquals(DrawActivity.class.getName(),
                editor.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);

        // Built from a copy, so the request intent itself stays unchanged for the receiveResult
        // call below.
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, new Intent(request.intent)).setup().get();
        stroke(draw);
        draw.findViewById(R.id.draw_done_button).performClick();
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        Uri sketch = shadowOf(draw).getResultIntent().getData();
        File file = new File(sketch.getPath());
        // The sketch is first written as a file in the MemoDrawing folder of the editor's cache
        // directory.
        assertEquals(new File(editor.getCacheDir(), "MemoDrawing"), file.getParentFile());
        assertStroke(BitmapFactory.decodeFile(file.getPath()));

        // Hands the sketch screen's result intent to the editor under the request it answers.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        AttachTest.waitFor("sketch in editor", () -> AttachTest.images(editor).length == 1);
        Uri stored = AttachTest.images(editor)[0].getContentUri();
        // Once inserted, the image is held under a drawing content Uri rather than the cache file.
        assertTrue(ImageUtil.isDrawingMemo(stored));
        assertStroke(decode(stored));
        // The cache file is removed after the sketch is stored.
        assertFalse("temporary sketch left behind", file.exists());
    }

    /** Tapping a sketch of the memo reopens it on the sketch screen; the new stroke is saved into it. */
    @Test
    public void tappedSketchIsEdited() throws IOException {
        MemoContentActivity editor = AttachTest.openEditor();
        // A blank sketch placed ahead of time in the same cache folder the sketch screen writes
        // to.
        File blank = new File(new File(editor.getCacheDir(), "MemoDrawing"), "JPEG_20240101_120000_.png");
        blank.getParentFile().mkdirs();
        Bitmap empty = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
        // One opaque colour over the whole bitmap, so the pixels at (5,5) and (90,90) match.
        empty.eraseColor(0xFFFAFAFA);
        try (FileOutputStream out = new FileOutputStream(blank)) {
            empty.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the blank file to the fragment as if the sketch screen had answered request 20005.
        editor.getMemoContentFragment().onActivityResult(20005, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));
        AttachTest.waitFor("sketch in editor", () -> AttachTest.images(editor).length == 1);
        HtmlImageSpan sketch = AttachTest.images(editor)[0];
        // The two sample points are equal here, so this sketch has no stroke before it is edited.
        assertEquals(decode(sketch.getContentUri()).getPixel(5, 5), decode(sketch.getContentUri()).getPixel(90, 90));

        // Tapping a stored sketch reopens it: the request code becomes 20006, and the extra
        // carries the sketch's content Uri as a string.
        AttachTest.tapImage(sketch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("android.intent.memo.draw", request.intent.getAction());
        assertEquals(20006, request.requestCode);
        assertEquals(sketch.getContentUri().toString(), request.intent.getStringExtra("DrawActivity_drawingURI"));

        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, new Intent(request.intent)).setup().get();
        stroke(draw);
        draw.findViewById(R.id.draw_done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        // The edited sketch comes back under the same content Uri, and the image stored there now
        // shows the stroke.
        assertEquals(sketch.getContentUri(), shadowOf(draw).getResultIntent().getData());
        assertStroke(decode(sketch.getContentUri()));

        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        AttachTest.idle();
        assertEquals(1, AttachTest.images(editor).length);
        assertEquals(sketch.getContentUri(), AttachTest.images(editor)[0].getContentUri());
        // The editor's cached bitmap for that Uri also shows the stroke, while the memo still has
        // one span with the same Uri.
        assertStroke(HtmlImageSpan.getBitMapFromCache(sketch.getContentUri()));
    }

    /**
     * The sketch screen returns nothing when there is nothing drawn: no stroke, a stroke undone,
     * or cancel; redo brings an undone stroke back; and the editor adds nothing for such an answer.
     */
    @Test
    public void sketchWithoutStrokeReturnsNothing() {
        Intent request = new Intent("android.intent.memo.draw");
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, new Intent(request)).setup().get();
        // Done with nothing drawn returns RESULT_CANCELED.
        draw.findViewById(R.id.draw_done_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());

        draw = Robolectric.buildActivity(DrawActivity.class, new Intent(request)).setup().get();
        View undo = draw.findViewById(R.id.draw_undo_button);
        View redo = draw.findViewById(R.id.draw_redo_button);
        stroke(draw);
        // A stroke enables undo; undoing it enables redo, and done on the now empty canvas
        // cancels.
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertTrue(redo.isEnabled());
        draw.findViewById(R.id.draw_done_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());

        draw = Robolectric.buildActivity(DrawActivity.class, new Intent(request)).setup().get();
        stroke(draw);
        draw.findViewById(R.id.draw_undo_button).performClick();
        // Redo brings the stroke back, so done returns RESULT_OK.
        draw.findViewById(R.id.draw_redo_button).performClick();
        draw.findViewById(R.id.draw_done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());

        draw = Robolectric.buildActivity(DrawActivity.class, new Intent(request)).setup().get();
        stroke(draw);
        // Cancel discards a real stroke and still finishes the screen.
        draw.findViewById(R.id.draw_cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
        assertTrue(draw.isFinishing());

        MemoContentActivity editor = AttachTest.openEditor();
        // A cancelled answer with null data to the new-sketch request adds no image.
        editor.getMemoContentFragment().onActivityResult(20005, Activity.RESULT_CANCELED, null);
        AttachTest.idle();
        assertEquals(0, AttachTest.images(editor).length);
    }

    static Bitmap decode(Uri uri) {
        // try-with-resources closes the stream; an IOException becomes an AssertionError, so the
        // test fails at this point.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The diagonal stroke from (50,50) to (100,100) shows against the untouched corner. */
    static void assertStroke(Bitmap sketch) {
        assertNotEquals(sketch.getPixel(5, 5), sketch.getPixel(90, 90));
    }

    /** A stroke as a finger draws it; the zoom listener drops the first move. */
    static void stroke(Activity draw) {
        View view = draw.findViewById(R.id.draw_drawing_view);
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        // Each value is used for both x and y, so the stroke runs along the diagonal: down at
        // (50,50), moves at 60, 80 and 100, and up at 100.
        float[] points = { 50, 60, 80, 100, 100 };
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // All events share the down time and are spaced 10 ms apart; for example, i = 2 is a
            // move at (80,80) at down + 20.
            MotionEvent event = MotionEvent.obtain(down, down + 10 * i, actions[i], points[i], points[i], 0);
            view.dispatchTouchEvent(event);
            // Each event is recycled back to the pool once it has been dispatched.
            event.recycle();
        }
    }
}
