package com.samsung.android.app.memo;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.GridView;

import com.samsung.android.app.memo.control.ui.editor.ImageViewActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;
import com.samsung.android.app.memo.model.editor.AppInfo;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.ZoomableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Images attached to the open memo through the attach sheet, and the image viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachTest {

    static final Uri FILE_URI = Uri.parse("content://com.samsung.android.memo/file");
    /** A picture that another app (a picker, a camera, a file manager) hands back. */
    static final Uri PICTURE = Uri.parse("content://org.example.pictures/images/1");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(Pictures.class, "media");
        Robolectric.setupContentProvider(Pictures.class, "org.example.pictures");
    }

    /** A picture tapped in the attach sheet's gallery picker becomes an image of the memo. */
    @Test
    public void galleryPickerTapAttachesImage() {
        Activity editor = openEditor();
        tap(editor.getActionBar().getCustomView().findViewById(R.id.btn_insert));
        idle();
        assertNotNull(editor.getFragmentManager().findFragmentByTag("ATTACH_VIEW"));

        GridView grid = (GridView) editor.getWindow().getDecorView().findViewById(R.id.picker_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        assertPictureAttached(editor);
    }

    /** The sheet's camera-app choice asks for a capture, and the photo taken is attached. */
    @Test
    public void cameraAppPhotoIsAttached() {
        Activity editor = openEditor();
        tap(editor.getActionBar().getCustomView().findViewById(R.id.btn_insert));
        idle();
        AttachSheetFragment.sOnAttachInterfaceListener.onCameraAppSelected();

        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        assertEquals(20003, request.requestCode);
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(PICTURE));
        assertPictureAttached(editor);
    }

    /**
     * The "Others" tab lists the apps that pick images, less the system's own document picker;
     * a tap asks that app, and its pick is attached; a long press opens the app's details.
     */
    @Test
    public void otherAppPickIsAttached() throws Exception {
        ComponentName files = new ComponentName("org.example.files", "org.example.files.Pick");
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("image/*");
        for (ComponentName app : new ComponentName[] { files, documents }) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        }

        Activity editor = openEditor();
        tap(editor.getActionBar().getCustomView().findViewById(R.id.btn_insert));
        idle();
        GridView grid = (GridView) editor.getWindow().getDecorView().findViewById(R.id.app_chooser);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            listed.add(((AppInfo) grid.getAdapter().getItem(i)).getPkgName());
        }
        assertFalse(listed.toString(), listed.contains(documents.getPackageName()));
        int position = listed.indexOf(files.getPackageName());
        assertTrue(listed.toString(), position >= 0);

        View cell = grid.getAdapter().getView(position, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position);
        Intent details = shadowOf(editor).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.fromParts("package", files.getPackageName(), null), details.getData());

        grid.performItemClick(cell, position, position);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(files, request.intent.getComponent());
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(20001, request.requestCode);
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(PICTURE));
        assertPictureAttached(editor);
    }

    /**
     * A tapped image opens full-screen in the viewer; share there offers the image to other
     * apps, and delete removes it from the memo.
     */
    @Test
    public void imageViewerSharesAndDeletes() {
        MemoContentActivity editor = openEditor();
        editor.getMemoContentFragment().addImageEditor(PICTURE);
        waitFor("image in editor", () -> images(editor).length == 1);
        HtmlImageSpan image = images(editor)[0];
        tapImage(image);

        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ImageViewActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(20002, request.requestCode);
        assertEquals(image.getContentUri(), request.intent.getData());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, new Intent(request.intent))
                .setup().get();
        idle();
        ZoomableImageView shown = MemoListTest.findFirst(viewer.getWindow().getDecorView(), ZoomableImageView.class);
        assertNotNull(shown.getDrawable());

        // With the storage full, nothing is shared; with room, the image goes to the share chooser.
        shadowOf(viewer).clickMenuItem(R.id.mitem_share);
        assertEquals(viewer.getString(R.string.ss_unable_to_create_memo_not_enough_memory),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(viewer).clickMenuItem(R.id.mitem_share);
        Intent[] chooser = new Intent[1];
        waitFor("share chooser", () -> {
            Intent started = shadowOf(viewer).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                chooser[0] = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            return chooser[0] != null;
        });
        assertEquals(Collections.singletonList(image.getContentUri()),
                chooser[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        shadowOf(viewer).clickMenuItem(R.id.mitem_delete);
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        assertEquals(0, images(editor).length);
    }

    /** An image takes 3 of the memo's 4096 characters; a pick that doesn't fit is refused. */
    @Test
    public void pickedImageMustFitCharacterLimit() {
        MemoContentActivity editor = openEditor();
        MemoContentFragment content = editor.getMemoContentFragment();
        RichEditor text = MemoListTest.findFirst(editor.getWindow().getDecorView(), RichEditor.class);
        text.setText(new String(new char[4094]).replace('\0', 'a'));
        content.onActivityResult(20001, Activity.RESULT_OK, new Intent().setData(PICTURE));
        idle();
        assertEquals(0, images(editor).length);
        assertEquals(editor.getString(R.string.ss_maximum_number_of_characters_exceeded), ShadowToast.getTextOfLatestToast());

        text.setText(new String(new char[4093]).replace('\0', 'a'));
        content.onActivityResult(20001, Activity.RESULT_OK, new Intent().setData(PICTURE));
        assertPictureAttached(editor);
    }

    /** A memo holds at most 10 images; the tenth turns the image and draw buttons off. */
    @Test
    public void tenImagesAtMost() {
        MemoContentActivity editor = openEditor();
        MemoContentFragment content = editor.getMemoContentFragment();
        View toolbar = editor.getActionBar().getCustomView();
        for (int i = 1; i <= 10; i++) {
            assertTrue(toolbar.findViewById(R.id.btn_insert).isEnabled());
            content.onActivityResult(20001, Activity.RESULT_OK, new Intent().setData(PICTURE));
            int count = i;
            waitFor(count + " images", () -> images(editor).length == count);
        }
        assertEquals(editor.getString(R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED), ShadowToast.getTextOfLatestToast());
        assertFalse(toolbar.findViewById(R.id.btn_insert).isEnabled());
        assertFalse(toolbar.findViewById(R.id.btn_draw).isEnabled());
    }

    /** A cancelled pick attaches nothing; an empty answer or a video is refused with a message. */
    @Test
    public void pickResultsWithoutImageAttachNothing() {
        MemoContentActivity editor = openEditor();
        MemoContentFragment content = editor.getMemoContentFragment();
        content.onActivityResult(20001, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        content.onActivityResult(20001, Activity.RESULT_OK, null);
        idle();
        assertEquals(editor.getString(R.string.failed_to_insert_image), ShadowToast.getTextOfLatestToast());

        content.onActivityResult(20003, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/1")));
        idle();
        assertEquals(editor.getString(R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB), ShadowToast.getTextOfLatestToast());
        assertEquals(0, images(editor).length);
        try (Cursor files = editor.getContentResolver().query(FILE_URI, null, null, null, null)) {
            assertEquals(0, files.getCount());
        }
    }

    static MemoContentActivity openEditor() {
        MemoContentActivity editor = Robolectric.buildActivity(MemoContentActivity.class, new Intent()).setup().get();
        idle();
        return editor;
    }

    /**
     * Taps a button as a user does: looks at the window for 600 ms (drawn every 100 ms, so its
     * animations run), then touches the button's middle, which must show the button and not a view
     * laid over it; the touch goes to the window's root view. The editor drops a tap that comes within
     * 500-600 ms of its last one (wall clock, kept in static fields, so an earlier test's tap counts too).
     */
    static void tap(View button) {
        pause();
        View window = button.getRootView();
        for (int frame = 0; frame < 6; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            window.draw(new android.graphics.Canvas(
                    Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        idle();
        assertTrue("not on screen: " + button, button.isShown() && button.isAttachedToWindow());
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        View top = topmost(window, (int) x, (int) y);
        View hit = top;
        while (hit != button && hit.getParent() instanceof View) {
            hit = (View) hit.getParent();
        }
        assertTrue("covered by " + top, hit == button);
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The view drawn last at that point of the window (its deepest shown view there). */
    private static View topmost(View view, int x, int y) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int[] at = new int[2];
                child.getLocationInWindow(at);
                if (child.getVisibility() == View.VISIBLE && x >= at[0] && y >= at[1]
                        && x < at[0] + child.getWidth() && y < at[1] + child.getHeight()) {
                    return topmost(child, x, y);
                }
            }
        }
        return view;
    }

    /** Taps an image in the memo text, as the editor's link movement method passes a tap on. */
    static void tapImage(HtmlImageSpan image) {
        pause();
        image.onClick(image);
    }

    /** Real time passes: the editor reads the wall clock, which Robolectric's SystemClock.sleep doesn't move. */
    private static void pause() {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work has done what the check waits for (10 s at most). */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static HtmlImageSpan[] images(Activity editor) {
        RichEditor text = MemoListTest.findFirst(editor.getWindow().getDecorView(), RichEditor.class);
        return ((Spanned) text.getText()).getSpans(0, text.length(), HtmlImageSpan.class);
    }

    /** The editor shows one image, stored in the memo's own file, decoding to the 40x30 picture. */
    static void assertPictureAttached(Activity editor) {
        waitFor("image in editor", () -> images(editor).length == 1);
        Uri stored = images(editor)[0].getContentUri();
        assertTrue(stored.toString(), stored.toString().startsWith(FILE_URI + "/"));
        try (InputStream in = editor.getContentResolver().openInputStream(stored)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertEquals(40, bitmap.getWidth());
            assertEquals(30, bitmap.getHeight());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Another app's pictures: one 40x30 PNG, served as the media store or a picker app serves it. */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_display_name", "mime_type" });
            cursor.addRow(new Object[] { 1L, "photo.png", "image/png" });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A file of its own for each reader: the picker's thumbnails are read at the same time.
            try {
                File file = File.createTempFile("photo", ".png", getContext().getCacheDir());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(0xFF3366CC);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
