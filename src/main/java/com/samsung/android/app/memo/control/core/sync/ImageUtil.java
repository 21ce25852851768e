package com.samsung.android.app.memo.control.core.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler.MemoDataHandlerException;
import com.samsung.android.app.memo.control.core.editor.MemoAutoSaveService;
import com.samsung.android.app.memo.control.ui.editor.DrawActivity;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public final class ImageUtil {
    public static final String PNG_FILE_EXTENSION = ".png";
    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_WBMP = "image/vnd.wap.wbmp";

    public static final int DEFAULT_JPEG_COMPRESS_LEVEL = 80;

    public static final int MAX_IMAGE_SAVE_SIZE = 4096;

    /**
     * Display names starting with this prefix mark drawing images: isDrawingMemo tests for it, and
     * removeDrawPrefix strips every occurrence of it.
     */
    public static final String MEMO_DRAWING_PREFIX = "MemoDraw_";

    private static final String TAG = "ImageUtil";

    // extra keys for lookupImageInfo()
    public static final String KEY_ORIENTATION = "ImageUtil_orientation";
    /**
     * Holds the provider display name, or the URI's last path segment when the provider gives
     * none.
     */
    public static final String KEY_DISPLAYNAME = "ImageUtil_displayname";
    /**
     * Holds the provider MIME type; it stays null for file URIs or when the provider row has no
     * such column.
     */
    public static final String KEY_MIMETYPE = "ImageUtil_mimetype";

    private static final String MEMO_DRAWING = "drawing_image";

    /**
     * These three lengths are used only by decodeImageScaledIf as the reference length for tall
     * panoramas: a height-to-width ratio over 10 uses the height capped at 1800, over 25 uses
     * 2700, and over 30 uses 4000.
     */
    public static final int MAX_PANORAMA_HEIGHT = 1800;

    public static final int MAX_PANORAMA_HEIGHT_25 = 2700;

    public static final int MAX_PANORAMA_HEIGHT_30 = 4000;
    
    public static final int DRAWING_BORDER_WIDTH = 2;

    /**
     * <p>
     * getImageSize.
     * </p>
     *
     * @param uri a {@link android.net.Uri} object.
     * @return a {@link android.graphics.BitmapFactory.Options} object.
     */
    public static final BitmapFactory.Options getImageSize(Context appContext, Uri uri)
            throws IOException {
        // Decode images size only using options.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; callers
        // such as getActualImageWidth and decodeCustom read only those two fields.
        opts.inJustDecodeBounds = true;

        InputStream is = null;
        try {
            // A null uri or context, a null stream or a SecurityException all return opts with no
            // measured size, so callers must cope with unset dimensions; a FileNotFoundException
            // from openInputStream is not caught and reaches the caller as the declared
            // IOException.
            if (uri != null && appContext != null) {
                try {
                    is = appContext.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        BitmapFactory.decodeStream(is, null, opts);
                    }
                } catch (SecurityException se) {
                    Logger.e(TAG, " getImageSize : ", se);
                }
            }
        } finally {
            // The stream is closed on every path; a failure to close is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.e(TAG, "IOException Error", e);
                }
            }
        }

        return opts;
    }

    /**
     * fetch original photo image width
     */
    public static final int getActualImageWidth(Context appContext, Uri uri, int orientation)
            throws IOException {
        // Returns the width as displayed after rotation: for 90 or 270 degrees the stored height
        // is used. Example: a 4000x3000 image with orientation 90 yields 3000.
        BitmapFactory.Options opts = getImageSize(appContext, uri);
        int max = opts.outWidth;
        if (orientation == 90 || orientation == 270) {
            max = opts.outHeight;
        }
        return max;
    }

    /**
     * fetch original photo image height
     *
     * @param appContext the context
     * @param uri        the uri
     * @param orientation    the orientation
     * @return int
     * @throws IOException the IO exception
     */
    public static final int getActualImageHeight(Context appContext, Uri uri, int orientation)
            throws IOException {
        // Mirror of getActualImageWidth: with orientation 90 or 270 the stored width becomes the
        // displayed height, so a 4000x3000 image at 90 degrees gives 4000.
        BitmapFactory.Options opts = getImageSize(appContext, uri);
        int min = opts.outHeight;
        if (orientation == 90 || orientation == 270) {
            min = opts.outWidth;
        }
        return min;
    }

    /**
     * <p>
     * decodeImageScaledIf.
     * </p>
     *
     * @param uri         a {@link android.net.Uri} object.
     * @param width       a int.
     * @param orientation a int.
     * @return a {@link android.graphics.Bitmap} object.
     * @throws IOException
     */
    public static final Bitmap decodeImageScaledIf(Context appContext, Uri uri, int width,
            int orientation, int minSize) throws IOException {

        // A width of -1 asks for the displayed width measured from the image bounds, which costs
        // an extra open and bounds decode of the uri.
        if (width == -1) {
            width = getActualImageWidth(appContext, uri, orientation);
        }
        // Decode an image scaled.
        Options opts = new Options();
        opts.inPreferredConfig = Config.RGB_565;
        // The sample is the largest power of two p with minSize*p not above width, so the decode
        // stays at or above minSize before the matrix shrinks it; e.g. width 4000 and minSize 500
        // give 8 and a 500-pixel-wide decode.
        int scale = calculateInSampleSize(width, minSize);
        opts.inSampleSize = scale;

        InputStream is = null;
        Bitmap bm = null;
        try {
            if (uri != null && appContext != null) {
                try {
                    is = appContext.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        Logger.d(TAG, "Uri=" + uri + ", size in bytes: " + is.available());
                        bm = BitmapFactory.decodeStream(is, null, opts);
                    }
                } catch (SecurityException se) {
                    Logger.e(TAG, " decodeImageScaledIf : ", se);
                } catch (IllegalArgumentException se) {
                    Logger.e(TAG, " decodeImageScaledIf : ", se);
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // cannot help
                }
            }
        }

        // Any failure to open or decode, including the swallowed SecurityException and
        // IllegalArgumentException, surfaces here as a single IOException naming the uri.
        if (bm == null) {
            throw new IOException("fail to decode: " + uri);
        }
        // Motherwidth is the reference length that the matrix maps onto minSize; it starts as the
        // decoded width.
        int Motherwidth = bm.getWidth();

        // Panorama image rendering.
        if (orientation == 90 || orientation == 270) {
            // A 90 or 270 rotation turns the decoded height into the displayed width, so the
            // height becomes the reference.
            Motherwidth = bm.getHeight();
        } else {
            // Only tall panoramas change the reference, chosen by the integer height-to-width
            // ratio: over 30 uses 4000, over 25 uses 2700, over 10 uses the height capped at 1800,
            // and 10 or less keeps the width. Example: a 100x4000 decode has ratio 40, so the
            // reference is 4000 and minSize 1000 gives scale 0.25, i.e. 25x1000.
            if (isPanorama(bm.getHeight(), bm.getWidth())){
                if (bm.getHeight() > bm.getWidth() && (bm.getHeight() / bm.getWidth()) > 30) {
                    Motherwidth = MAX_PANORAMA_HEIGHT_30;
                } else if (bm.getHeight() > bm.getWidth() && (bm.getHeight() / bm.getWidth()) > 25) {
                    Motherwidth = MAX_PANORAMA_HEIGHT_25;
                } else if (bm.getHeight() > bm.getWidth() && (bm.getHeight() / bm.getWidth()) > 10) {
                    if (bm.getHeight() > MAX_PANORAMA_HEIGHT) {
                        Motherwidth = MAX_PANORAMA_HEIGHT;
                    } else {
                        Motherwidth = bm.getHeight();
                    }
                }
            }
        }
        // Post-process a scaled image.
        if (orientation != 0 || Motherwidth > minSize) {
            // Entered for any rotation or when the reference exceeds minSize; shrinking maps the
            // reference onto minSize, and the rotation is appended after the scale so it acts on
            // the scaled image.
            Matrix matrix = new Matrix();
            if (Motherwidth > minSize) {
                float scaleSize = (float) minSize / (float) (Motherwidth);
                // If scaling would leave a side at one pixel or less, that axis keeps scale 1 so
                // the copy never collapses; e.g. a 3x900 strip scaled by 0.2 keeps width 3 and
                // becomes 3x180.
                if (bm.getWidth() * scaleSize > 1 && bm.getHeight() * scaleSize > 1) {
                    matrix.postScale(scaleSize, scaleSize);
                } else if (bm.getHeight() * scaleSize > 1) {
                    matrix.postScale(1, scaleSize);
                } else {
                    matrix.postScale(scaleSize, 1);
                }
            }
            matrix.postRotate(orientation);
            bm = createRecycleBitmap(bm,matrix);
        } else if (Motherwidth < minSize) {
            // Reached only with orientation 0 and a reference below minSize: the image is enlarged
            // uniformly until the reference reaches minSize, e.g. 250 wide with minSize 1000
            // scales by 4. A reference equal to minSize with no rotation returns the decoded
            // bitmap untouched.
            Matrix matrix = new Matrix();
            float scaleSize = (float) minSize / (float) (Motherwidth);

            matrix.postScale(scaleSize, scaleSize);
            if (orientation != 0) {
                matrix.postRotate(orientation);
            }
            bm = createRecycleBitmap(bm,matrix);
        }
        Logger.d(TAG, "decodeImageScaledIf() width=" + Motherwidth);
        return bm;
    }

    /**
     * <p>
     * decodeImageScaledIfForImageView.
     * </p>
     *
     * @param uri        a {@link android.net.Uri} object.
     * @param orientation a int.
     * @return a {@link android.graphics.Bitmap} object.
     * @throws IOException
     */
    public static final Bitmap decodeImageScaledIfForImageView(Context appContext, Uri uri,
            int orientation, int targetWidth, int targetHeight) throws IOException {
        // Decode an image scaled.
        Options opts = new Options();
        opts.inPreferredConfig = Config.RGB_565;
        opts.inJustDecodeBounds = false;
        // The sample comes from the bounds pass and the target box as displayed, so each decoded
        // side ends at most about twice its target; no matrix scaling follows, only rotation.
        opts.inSampleSize = calculateInSampleSize(getImageSize(appContext, uri), targetWidth,
                targetHeight, orientation);

        InputStream is = null;
        Bitmap bm = null;
        try {
            if (uri != null && appContext != null) {
                try {
                    is = appContext.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        Logger.d(TAG, "Uri=" + uri + ", size in bytes: " + is.available());
                        bm = BitmapFactory.decodeStream(is, null, opts);
                    }
                } catch (SecurityException se) {
                    Logger.e(TAG, " decodeImageScaledIf : ", se);
                } catch (IllegalArgumentException se) {
                    Logger.e(TAG, " decodeImageScaledIf : ", se);
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // cannot help
                }
            }
        }

        // As in decodeImageScaledIf, every open or decode failure is reported as one IOException.
        if (bm == null) {
            throw new IOException("fail to decode: " + uri);
        }
        // Only positive orientations rotate; the bitmap keeps its sampled size, so its final size
        // is set by inSampleSize alone.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bm = createRecycleBitmap(bm, matrix);
        }
        return bm;
    }

    /**
     * <p>
     * decodeImageScaledForDB. decode memo image file for thumb image,memo data
     * and etc...
     * </p>
     *
     * @param uri         a {@link android.net.Uri} object.
     * @param width       a int.
     * @param orientation a int.
     * @return a {@link android.graphics.Bitmap} object.
     * @throws IOException
     */
    public static final Bitmap decodeImageScaledForDB(Context appContext, Uri uri, int width,
            int orientation, int minSize) throws IOException {
        // A width of -1 is replaced by the displayed width from a bounds pass, and sampling then
        // follows the same power-of-two rule as decodeImageScaledIf.
        if (width == -1) {
            width = getActualImageWidth(appContext, uri, orientation);
        }
        // Decode an image scaled.
        Options opts = new Options();
        opts.inPreferredConfig = Config.RGB_565;
        int scale = calculateInSampleSize(width, minSize);
        opts.inSampleSize = scale;

        InputStream is = null;
        Bitmap bm = null;
        try {
            if (uri != null && appContext != null) {
                try {
                    is = appContext.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        Logger.d(TAG, "Uri=" + uri + ", size in bytes: " + is.available());
                        bm = BitmapFactory.decodeStream(is, null, opts);
                    }
                } catch (SecurityException se) {
                    Logger.e(TAG, " decodeImageScaledForDB : ", se);
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.e(TAG, "IOException Error", e);
                }
            }
        }

        if (bm == null) {
            throw new IOException("fail to decode: " + uri);
        }
        // No panorama caps apply here: for 90 or 270 the reference is the decoded height unless
        // the image is a panorama, in which case the width is kept; for other orientations a tall
        // panorama uses its full height.
        int Motherwidth = bm.getWidth();

        // Panorama image rendering.
        if (orientation == 90 || orientation == 270) {
            if (!isPanorama(bm.getHeight(), bm.getWidth())) {
                Motherwidth = bm.getHeight();
            }
        } else {
            if (isPanorama(bm.getHeight(), bm.getWidth())
                    && bm.getHeight() > bm.getWidth()) {
                Motherwidth = bm.getHeight();
            }
        }

        // Post-process a scaled image.

        if (orientation != 0 || Motherwidth > minSize) {
            // This matrix only scales; orientation is never applied here, so the returned bitmap
            // keeps its stored orientation. The same one-pixel guard as decodeImageScaledIf
            // protects thin images.
            Matrix matrix = new Matrix();
            if (Motherwidth > minSize) {
                float scaleSize = (float) minSize / (float) (Motherwidth);
                if (bm.getWidth() * scaleSize > 1 && bm.getHeight() * scaleSize > 1) {
                    matrix.postScale(scaleSize, scaleSize);
                } else if (bm.getHeight() * scaleSize > 1) {
                    matrix.postScale(1, scaleSize);
                } else {
                    matrix.postScale(scaleSize, 1);
                }
            }

            // Panorama bitmaps skip the matrix and are returned at their sampled size only, so the
            // computed scale has no effect on them.
            if (!isPanorama(bm.getHeight(), bm.getWidth())) {
                bm = createRecycleBitmap(bm,matrix);
            }
        } else if (Motherwidth < minSize) {
            // Enlargement happens only with orientation 0 and a reference below minSize; e.g. a
            // 400-wide image with minSize 800 is doubled.
            Matrix matrix = new Matrix();
            float scaleSize = (float) minSize / (float) (Motherwidth);
            matrix.postScale(scaleSize, scaleSize);
            bm = createRecycleBitmap(bm, matrix);
        }

        Logger.d(TAG, "decodeImageScaledIf() width=" + Motherwidth);
        return bm;
    }

    /**
     * Copies bm through the matrix and recycles bm unless bm itself is returned. Callers must drop their reference to the input
     * and use only the returned bitmap. Returns null for a null input or when the copy throws
     * NullPointerException.
     */
    public static Bitmap createRecycleBitmap(Bitmap bm, Matrix matrix) {
        Bitmap rotatedBitmap = null;
        if (bm != null) {
            try {
                // With filter set to true the copy is bilinearly filtered; createBitmap may hand
                // back the source itself when the matrix changes nothing, which is why bm is
                // recycled only when a different instance came back.
                rotatedBitmap = Bitmap.createBitmap(bm, 0, 0,
                        bm.getWidth(), bm.getHeight(),
                        matrix, true);
                Logger.d(TAG, "decodeImageScaledIf() passed through post processing");
                if (rotatedBitmap != bm) {
                    bm.recycle();
                }
            } catch (NullPointerException e) {
                Logger.e(TAG, "NullPointerException", e);
            }
        }
        return rotatedBitmap;
    }

    /**
     * Returns true when the longer side is more than twice the shorter; the test is symmetric, so
     * 3000x1000 and 1000x3000 both pass while an exact 2:1 image does not.
     */
    public static boolean isPanorama(int bmHeight, int bmWidth) {
        float width;
        if (bmHeight > bmWidth) {
            width = (float) bmHeight / (float) bmWidth;
        } else {
            width = (float) bmWidth / (float) bmHeight;
        }
        return width > 2;

    }

    /**
     * <p>
     * decodeCustom.
     * </p>
     *
     * @param uri         a {@link android.net.Uri} object.
     * @param orientation a int.
     * @return a {@link android.graphics.Bitmap} object.
     */
    public static final Bitmap decodeCustom(Context appContext, Uri uri, int orientation,
            int maxSize) throws IOException {
        // Decode an image scaled.

        Options opts = getImageSize(appContext, uri);
        // The longer bounds side drives sampling, so the decode keeps it at or above maxSize; e.g.
        // 4000x3000 with maxSize 300 gives inSampleSize 8 and a 500x375 decode.
        int mMaxSize = opts.outWidth;
        if (opts.outWidth < opts.outHeight) {
            mMaxSize = opts.outHeight;
        }
        // A fresh Options replaces the bounds-only one, whose inJustDecodeBounds flag would
        // otherwise make decodeStream return no bitmap.
        opts = new Options();
        opts.inPreferredConfig = Config.RGB_565;
        opts.inSampleSize = calculateInSampleSize(mMaxSize, maxSize);

        InputStream is = null;
        Bitmap bm = null;
        try {
            try {
                is = appContext.getContentResolver().openInputStream(uri);
                bm = BitmapFactory.decodeStream(is, null, opts);
            } catch (SecurityException se) {
                Logger.e(TAG, " decodeCustom : ", se);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // cannot help
                }
            }
        }

        if (bm == null) {
            throw new IOException("fail to decode: " + uri);
        }
        // shorter side of the decoded bitmap
        int width = bm.getWidth();
        if (bm.getHeight() < bm.getWidth()) {
            width = bm.getHeight();
        }

        Matrix matrix = new Matrix();
        // ratio maps the shorter side onto maxSize, so both sides end at least maxSize and a
        // centred maxSize square can be cropped; e.g. a 500x375 decode with maxSize 300 scales by
        // 0.8 to 400x300.
        float ratio = (float) maxSize / (float) (width);

        // The cap of 50 limits enlargement of very thin images, and the per-axis corrections below
        // then stretch any side still short of maxSize, giving non-uniform scaling. Example: a
        // 2x100 decode with maxSize 300 has ratio 150, capped to 50, so the width scale becomes
        // 150 and the height scale 50, producing 300x5000.
        if (ratio > 50) {
            ratio = 50;
        }
        float scaleSizeWidth = ratio;
        float scaleSizeHeight = ratio;
        if (bm.getWidth() * scaleSizeWidth < maxSize) {
            scaleSizeWidth = (float) maxSize / (float) bm.getWidth();
        }

        if (bm.getHeight() * scaleSizeHeight < maxSize) {
            scaleSizeHeight = (float) maxSize / (float) bm.getHeight();
        }

        // As in the other decoders, an axis that would shrink to one pixel or less keeps scale 1.
        if (bm.getWidth() * scaleSizeWidth > 1 && bm.getHeight() * scaleSizeHeight > 1) {
            matrix.postScale(scaleSizeWidth, scaleSizeHeight);
        } else if (bm.getHeight() * scaleSizeHeight > 1) {
            matrix.postScale(1, scaleSizeHeight);
        } else {
            matrix.postScale(scaleSizeWidth, 1);
        }
        matrix.postRotate(orientation);

        // The copy is skipped only when every scale is 1 and no rotation is asked, leaving the
        // decoded bitmap as it is.
        if (ratio != 1 || scaleSizeHeight != 1 || scaleSizeWidth != 1 || orientation != 0) {
            bm = createRecycleBitmap(bm,matrix);
        }
        Logger.d(TAG, "decodeImageScaledIf() width=" + width);
        return bm;
    }

    /**
     * Returns the largest power of two p with minSize*p not above maxSize, found by doubling until
     * maxSize/(minSize*p) reaches 0 and then halving once. Example: 4000 and 500 step through 2,
     * 4, 8 and 16 and return 8. If maxSize is below minSize the loop never runs and 0 is returned,
     * which BitmapFactory treats like 1; a minSize of 0 throws ArithmeticException.
     */
    public static final int calculateInSampleSize(int maxSize, int minSize) {
        int width = maxSize / minSize;
        int scale = 1;
        while (width != 0) {
            scale *= 2;
            width = maxSize / (minSize * scale);
        }
        scale /= 2;
        return scale;
    }

    /**
     * Based on reqWidth and reqHeight, calculate the scaling ratio to load the
     * image where it need not be large.
     *
     * @param reqWidth
     * @param reqHeight
     * @return inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight, int orientation) {
        // Raw height and width of image
        float height = options.outHeight;
        float width = options.outWidth;
        // For 90 or 270 the raw sides are swapped so they are compared with the target box as it
        // will be displayed.
        if (orientation == 90 || orientation == 270) {
            width = options.outHeight;
            height = options.outWidth;
        }
        // inSampleSize stays 1 when neither side exceeds its target.
        double inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int heightRatio = (int) (height / 2);
            // Doubling continues while either half-side divided by the sample still exceeds its
            // target. Example: raw 4000x3000 with target 1000x1000 gives halves 2000 and 1500; at
            // 1 the height half 1500 exceeds 1000, at 2 they are 1000 and 750, so 2 is returned
            // and the decode is 2000x1500.
            final int widthRatio = (int) (width / 2);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            while ((heightRatio / inSampleSize) > reqHeight
                    || (widthRatio / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return (int) inSampleSize;
    }

    /**
     * Collects orientation in degrees, display name and MIME type for a uri into a Bundle under
     * the KEY_ constants; the file path is gathered only to read EXIF orientation and is never put
     * in the Bundle.
     */
    public static final Bundle lookupImageInfo(Uri uri) {
        String path = null;
        // -1 marks orientation as not yet known, so the EXIF fallback below runs only when no
        // provider column supplied a value.
        int orientation = -1;
        String displayName = null;
        String mime_type = null;

        Context appContext = Utils.getAppContext();
        // Only content URIs are queried; a file URI contributes just its path, and any other
        // scheme supplies nothing except its last path segment as name.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && appContext != null) {
            Cursor cursor = null;
            try {
                cursor = appContext.getContentResolver().query(uri, null, null, null, null);
            } catch (NullPointerException e) {
                // ignore
            } catch (SecurityException se) {
                Logger.e(TAG, " lookupImageInfo : ", se);
            } catch (SQLException sqle) {
                Logger.e(TAG,"lookupImageInfo() uri: " + uri, sqle);
            }
            // A failed query leaves cursor null, so every column read is skipped and the defaults
            // remain.
            try {
                // Only the first row is read, and each column is optional: it is skipped when
                // getColumnIndex returns -1.
                if (cursor != null && cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (columnIndex != -1) {
                        String dataStr = cursor.getString(columnIndex);
                        if (dataStr != null) {
                            path = dataStr;
                        }
                    }
                    columnIndex = cursor
                            .getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                    if (columnIndex != -1) {
                        try {
                            // A null or non-numeric value makes parseInt throw
                            // NumberFormatException, which leaves -1 so the EXIF path is tried.
                            orientation = Integer.parseInt(cursor.getString(columnIndex));
                        } catch (NumberFormatException nfe) {
                            Logger.e(TAG, "orientation error", nfe);
                        }
                    }

                    columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (columnIndex != -1) {
                        displayName = cursor.getString(columnIndex);
                    }

                    columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                    if (columnIndex != -1) {
                        mime_type = cursor.getString(columnIndex);
                    }
                }
            } catch (SQLException sqle) {
                Logger.e(TAG,"lookupImageInfo() uri: " + uri, sqle);
            } catch (SecurityException se) {
              Logger.e(TAG,"lookupImageInfo() uri: " + uri, se);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        }

        // For media document URIs the document id has the form type:id, e.g. image:42 gives the
        // selection _id=42, and the path found in MediaStore for that id replaces any path found
        // above. Only the image type gets a base content URI.
        boolean isDocumentUri = DocumentsContract.isDocumentUri(appContext, uri);
        if (isDocumentUri && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            String type = split[0];
            Uri contentUri = null;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            String selection = "_id=?";
            String[] selectionArgs = new String[] {
                split[1]
            };
            path = getDataColumn(appContext, contentUri, selection, selectionArgs);
        }

        // Drawings skip EXIF reading and default to orientation 0.
        final boolean isDrawing = displayName != null
                && Utils.isDrawingFile(null, displayName);

        // When neither provider nor EXIF gives a value, or reading fails for any reason including
        // a missing tag, orientation becomes 0, so the Bundle never carries -1.
        if (orientation == -1) {
            if (path == null || isDrawing) {
                orientation = 0;
            } else {
                try {
                    orientation = setOrientation(path);
                } catch (Exception ioe) {
                    Logger.e(TAG, "orientation-ExifInterface", ioe);
                    orientation = 0;
                }
            }
        }
        // A missing display name falls back to the last path segment, which may itself be null.
        if (displayName == null) {
            displayName = uri.getLastPathSegment();
        }

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ORIENTATION, orientation);
        bundle.putString(KEY_DISPLAYNAME, displayName);
        bundle.putString(KEY_MIMETYPE, mime_type);

        return bundle;
    }

    /**
     * Returns the DATA column of the first matching row, or null when nothing matches or any
     * exception is thrown; the cursor is closed on every path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {
            column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e){
            Logger.e(TAG, "getDataColumn() Exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Converts the EXIF orientation tag of the file at path into 0, 90, 180 or 270 degrees;
     * mirrored and unknown codes map to 0. A missing tag makes Integer.parseInt throw
     * NumberFormatException, which lookupImageInfo catches as a general Exception.
     */
    private static int setOrientation(String path) throws IOException {
        int orientation;
        ExifInterface mExif = new ExifInterface(path);
        String Orientation = mExif
                .getAttribute(ExifInterface.TAG_ORIENTATION);
        int Orientationvalue = Integer.parseInt(Orientation);
        switch (Orientationvalue) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                orientation = 0;
                break;

            case ExifInterface.ORIENTATION_NORMAL:
                orientation = 0;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }

    private ImageUtil() {
        Logger.d(TAG, "ImageUtil");
        // Utility class, instances are not allowed
    }

    /**
     * Finds the MediaStore image row whose DATA equals the file's absolute path and returns its
     * content URI; if no row exists but the file does, a new row holding only DATA is inserted and
     * its URI returned. A missing file, an SQLException or a SecurityException yields null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = null;
        Uri cursorUri = null;
        try {
            cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        Images.Media._ID
                    }, Media.DATA + "=? ",
                    new String[] {
                        filePath
                    }, null);

            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
                return ContentUris.withAppendedId(baseUri, id);
            } else if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(Images.Media.DATA, filePath);

                cursorUri = context.getContentResolver().insert(
                        Images.Media.EXTERNAL_CONTENT_URI, values);
                return cursorUri;
            } else {
                return null;
            }
        } catch (SQLException e) {
            Logger.e(TAG, "getImageContentUri()", e);
        } catch (SecurityException se) {
            Logger.e(TAG, " getImageContentUri : ", se);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }

    /**
     * @param bmHeight
     * @param bmWidth
     * @param VALUE
     * @return
     */
    public static Rect getRect(int bmHeight, int bmWidth, int VALUE, boolean VALUE2,
            boolean IsDrawing) {

        // Builds the source rectangle of a centred VALUE-sized square along the bitmap's longer
        // axis; the bitmap is expected to have both sides at least VALUE, as decodeCustom ensures.
        // Example: 450x300 with VALUE 300 gives left 75, top 0, right 375, bottom 300.
        Rect srcRect = new Rect();
        if (bmWidth > bmHeight) {
            srcRect.set((bmWidth - VALUE) / 2, 0, (bmWidth + VALUE) / 2,
                    VALUE);
        } else {
            srcRect.set(0, (bmHeight - VALUE) / 2,
                    VALUE, (bmHeight + VALUE) / 2);

        }
        // VALUE2 narrows the crop to a horizontal band from one third to five sixths of VALUE
        // below the square's top, e.g. top 0 and VALUE 300 give rows 100 to 250.
        if (VALUE2) {
            srcRect.set(srcRect.left,
                    srcRect.top + ((VALUE) / 3),
                    srcRect.right,
                    srcRect.top + ((VALUE) * 5 / 6));
        }

        return srcRect;
    }

    /**
     * Extracts at most one image from memo HTML whose img tags carry a quoted src value followed
     * by a space and a quoted orientation value, appends the decoded URI to list and the
     * orientation to orientationList, and returns how many were added, 0 or 1.
     */
    public static int customHtmlParser(String s, ArrayList<Uri> list,
            ArrayList<Integer> orientationList) {
        String preSubText = "<img src=";
        int start = 0;
        int end = 0;
        int size = 0;
        if (s == null || s.isEmpty()) {
            return 0;
        }
        // The loop runs only for a match after index 0, so content that begins with the tag yields
        // 0.
        start = s.indexOf(preSubText, start);
        String mPreSubText = " orientation=";
        // maxSize of 1 stops after the first image, which is the only one createThumbnail uses.
        int maxSize = 1;

        while (start > 0 && size < maxSize) {
            // Quotes are removed by offsets: the URI runs from one character past src= up to one
            // character before the orientation attribute, and the orientation from one past
            // orientation= to one before the next space. A tag without the orientation attribute
            // makes end -1 and subSequence throw StringIndexOutOfBoundsException; a non-numeric
            // orientation throws NumberFormatException.
            end = s.indexOf(mPreSubText, start + 1);
            String attach = Uri.decode(s.subSequence(start + preSubText.length() + 1, end - 1)
                    .toString());
            list.add(Uri.parse(attach));
            start = s.indexOf(" ", end + 1);
            String orientation = s.subSequence(end + mPreSubText.length() + 1, start - 1)
                    .toString();
            orientationList.add(Integer.valueOf(orientation));
            start = s.indexOf("<img src", start);
            size++;
        }
        return size;
    }

    /**
     * Uses the same src extraction as customHtmlParser but collects every img tag and no
     * orientations; a null string gives an empty list.
     */
    public static ArrayList<Uri> getImageUriList(String s) {
        ArrayList<Uri> list = new ArrayList<Uri>();
        String preSubText = "<img src=";
        int start = 0;
        int end = 0;
        start = 0;
        if (s == null) {
            return list;
        }
        start = s.indexOf(preSubText, start);
        while (start > 0) {
            String mPreSubText = " orientation=";
            end = s.indexOf(mPreSubText, start + 1);
            String attach = Uri.decode(s.subSequence(start + preSubText.length() + 1, end - 1)
                    .toString());
            list.add(Uri.parse(attach));
            // The next search starts after the orientation attribute, so each tag is read once.
            start = s.indexOf("<img src", end);
        }

        return list;
    }

    public static ArrayList<String> getImageUUIDList(String s) {
        ArrayList<String> list = new ArrayList<String>();
        String preSubText = "<img src=";
        int start = 0;
        int end = 0;
        start = 0;
        Uri uri = null;
        start = s.indexOf(preSubText, start);
        while (start > 0) {
            String mPreSubText = " orientation=";
            end = s.indexOf(mPreSubText, start + 1);
            String attach = Uri.decode(s.subSequence(start + preSubText.length() + 1, end - 1)
                    .toString());
            uri = Uri.parse(attach);
            if (uri != null && uri.getPathSegments() != null && uri.getPathSegments().size() >= 2) {
                list.add(uri.getPathSegments().get(1));
            }
            start = s.indexOf("<img src", end);
        }

        return list;
    }

    /**
     * Starts MemoAutoSaveService with the memo uuid in the uuid extra and returns at once.
     */
    public static void createThumbnailOnDiscreteThread(Context context, String uuid) {
        Intent i = new Intent(context, MemoAutoSaveService.class);
        i.putExtra("uuid", uuid);
        context.startService(i);
    }

    /**
     * Renders a square PNG thumbnail from the first image in the memo content and writes it to the
     * memo's private file, returning its relative path; the early exits below return an empty
     * string instead.
     */
    public static String createThumbnail(Context context, String uuid, String content)
            throws MemoDataHandlerException {
        // A pending delete flag is consumed here: it is reset and no thumbnail is made, so only
        // the first call after the flag is set is skipped.
        if (Utils.isFromDeleteMemo() == true) {
            Utils.SetIsFromDeleteMemo(false);
            return "";
        }

        File f = FileHelper.getPrivateFile(uuid);

        /** Create Bitmap & save to FileSystem */
        ArrayList<Uri> list = new ArrayList<Uri>();
        ArrayList<Integer> orientationList = new ArrayList<Integer>();
        // A null content is loaded by uuid through MemoDataHandler before parsing.
        if(content==null){
            content = MemoDataHandler.getContent(context, uuid);
        }
        customHtmlParser(content, list,orientationList);
        int listSize = list.size();
        FileOutputStream outStream = null;

        // With no image in the content, MemoDataHandler.clearDataFor is called for the uuid and an
        // empty string is returned.
        if (listSize <= 0) {
            Logger.d(TAG, "createThumbnail() delete thumbnail");
            MemoDataHandler.clearDataFor(context, uuid);
            return "";
        }
        // Get Thumbnail size
        int VALUE = (int) Utils.getDimension(R.dimen.memo_list_image_layout_width)
                + (int) Utils.getDimension(R.dimen.memo_list_image_layout_width_extra);

        // The thumbnail side VALUE is the sum of the two list layout dimensions; decodeCustom
        // scales the image so its shorter side reaches VALUE, and getRect then crops the centred
        // square.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bmThumb = Bitmap.createBitmap(VALUE, VALUE, Config.RGB_565);
        Canvas canvas = new Canvas(bmThumb);
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        srcRect.set(0, 0, VALUE, VALUE);
        try {
            // isDrawingMemo runs another provider lookup on the same URI; its result is handed to
            // getRect.
            boolean isDrawing = ImageUtil.isDrawingMemo(list.get(0));
            Bitmap bm = decodeCustom(context, list.get(0), orientationList.get(0), VALUE);

            if (bm != null && !bm.isRecycled()) {
                srcRect = getRect(bm.getHeight(), bm.getWidth(), VALUE, false, isDrawing);
                dstRect.set(0, 0, VALUE, VALUE);
                // The background colour fills the canvas first, and the cropped bitmap is drawn
                // over it.
                canvas.drawColor(context.getResources().getColor(R.color.memo_thumb_bg_color));
                canvas.drawBitmap(bm, srcRect, dstRect, paint);
                bm = bitmapRecycle(bm);
            }
        } catch (IOException e) {
            // A decode failure is only logged; the canvas is still saved below and its path
            // returned.
            Logger.d(TAG, "createThumbnail()", e);
        }
        boolean flagUpdatelist = false;
        // mkdirs creates the private directory so createNewFile can succeed.
        if (f != null && f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try {
            // When the file already exists and DrawActivity.isEdited is set, an UPDATE_THUMB_IMAGE
            // broadcast carries the file path, the flag is reset, and a memo change notification
            // is scheduled for after the write.
            if (f.exists()) {
                if (DrawActivity.isEdited) {
                    Intent intent = new Intent("com.samsung.android.app.memo.UPDATE_THUMB_IMAGE");
                    intent.putExtra(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
                    context.sendBroadcast(intent);
                    flagUpdatelist = true;
                    DrawActivity.isEdited = false;
                }
            }
            // createNewFile does nothing when the file exists; if it throws,
            // MemoDataHandler.clearDataFor is called and an empty string is returned.
            f.createNewFile();
        } catch (IOException e1) {
            Logger.d(TAG, "not able to create thumbnail");
            MemoDataHandler.clearDataFor(context, uuid);
            return "";
        }

        try {
            outStream = new FileOutputStream(f);
            // PNG compression ignores the quality argument; bmThumb is recycled in the finally
            // block on every path.
            bmThumb.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (IOException e) {
            // On a write failure the partly written file is deleted and an empty string is
            // returned.
            Logger.e(TAG, "IO exception", e);
            // delete file
            f.delete();
            return "";
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, "createThumbnail()", e);
                }
            }
            if (bmThumb != null && !bmThumb.isRecycled()) {
                bmThumb.recycle();
            }
        }
        // The change notification on BASE_URI_MEMO fires only after the new file has been written
        // and closed.
        if (flagUpdatelist) {
            context.getContentResolver().notifyChange(MemoContract.BASE_URI_MEMO, null, false);
        }
        Logger.d(TAG, "createThumbnail() set thumbnail: " + f);
        // The absolute path is turned into a relative one by Utils.getRelativePath before
        // returning.
        return Utils.getRelativePath(f.getAbsolutePath());
    }

    /**
     * <p>
     * bitmapRecycle.
     * </p>
     *
     * @param bm a {@link android.graphics.Bitmap} object.
     * @return a {@link android.graphics.Bitmap} object.
     */
    private static Bitmap bitmapRecycle(Bitmap bm) {
        // Returns null after recycling a live bitmap; a null or already recycled bitmap is
        // returned unchanged, so callers assign the result back to drop their reference.
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
        return bm;
    }

    /**
     * True if any non-null entry is a content URI whose text contains video anywhere, or a file
     * URI whose name-guessed MIME type starts with video; otherwise false.
     */
    public static boolean containVideoUri(ArrayList<Uri> list) {
        boolean mContainVideo = false;
        // If the list is modified during iteration, the exception is logged and the scan ends with
        // false.
        try {
            for (Uri uri : list) {
                if (uri != null) {
                    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                            && uri.toString().contains("video")) {
                        return true;
                    } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        String mime_type = URLConnection.guessContentTypeFromName(uri.toString());
                        if (mime_type != null && mime_type.startsWith("video")) {
                            return true;
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException cme) {
            Logger.e(TAG, "containVideoUri", cme);
        }
        return mContainVideo;
    }

    /**
     * Single-URI form of containVideoUri with the same two tests; uri must not be null.
     */
    public static boolean isVideoUri(Uri uri) {
        boolean containVideo = false;
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    && uri.toString().contains("video")) {
                containVideo = true;
            } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                String mime_type = URLConnection
                        .guessContentTypeFromName(uri.toString());
                if (mime_type != null && mime_type.startsWith("video")) {
                    containVideo = true;
                }
            }
        } catch (ConcurrentModificationException cme) {
            Logger.e(TAG, "isVideoUri", cme);
        }

        return containVideo;
    }

    /**
     * Removes every occurrence of MEMO_DRAWING_PREFIX, not only a leading one; e.g.
     * MemoDraw_note.png becomes note.png. Null or empty input is returned as it is.
     */
    public static String removeDrawPrefix(String imagesDisplayName) {
        String displayName = imagesDisplayName;
        if (!TextUtils.isEmpty(displayName)) {
            displayName = displayName.replace(MEMO_DRAWING_PREFIX, "");
        }
        return displayName;
    }

    /**
     * Decides by the display name from lookupImageInfo, so a content URI costs a provider query,
     * and a file URI is judged by its last path segment.
     */
    public static boolean isDrawingMemo(Uri uri) {
        boolean isDrawingImage = false;
        if (uri != null) {
            Bundle bd = ImageUtil.lookupImageInfo(uri);
            String disPlayName = bd.getString(ImageUtil.KEY_DISPLAYNAME);
            if (disPlayName != null && disPlayName.startsWith(MEMO_DRAWING_PREFIX)) {
                isDrawingImage = true;
            }
        }
        return isDrawingImage;
    }

    /**
     * Check if the file support Exif feature or not
     *
     * @param file
     *            the file to check
     * @return true if support Exif
     */
    public static boolean isExifSupported(File file) {
        // Reads the first four bytes as one big-endian int and tests that every bit set in
        // FILE_START is also set in its upper two bytes; it is a bitmask test, not an equality
        // test.
        int FILE_START = 0xFFD8;
        boolean fileStart = false;
        try {
            DataInputStream ins = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file)));

            int fileCheck;
            try {
                // A file shorter than four bytes raises EOFException and a missing file
                // FileNotFoundException; both are IOExceptions that leave the result false.
                fileCheck = ins.readInt();
            } finally {
                ins.close();
            }
            if ((fileCheck & (FILE_START << 16)) == (FILE_START << 16)) {
                fileStart = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileStart;
    }

    /**
     * @param uuid uuid
     * @param orientation orientation value
     * @param isDrawingImage drawing images are left unchanged
     */
    public static void updateExifInterface(String uuid, int orientation, boolean isDrawingImage) {
        // Writes the orientation tag only for files that pass isExifSupported and are not
        // drawings; 90, 180 and 270 map to the matching EXIF rotate codes, and any other value,
        // including 0, maps to ORIENTATION_UNDEFINED.
        File file = FileHelper.getPrivateFile(uuid);
        if (isExifSupported(file)) {
            String filePath = file.getAbsolutePath();
            if (!isDrawingImage) {
                try {

                    ExifInterface exifIF = new ExifInterface(filePath);
                    // This raw degree value is always replaced by the switch below before saving.
                    exifIF.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                    switch (orientation) {
                        case 90:
                            exifIF.setAttribute(ExifInterface.TAG_ORIENTATION,
                                    String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                            break;
                        case 180:
                            exifIF.setAttribute(ExifInterface.TAG_ORIENTATION,
                                    String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                            break;
                        case 270:
                            exifIF.setAttribute(ExifInterface.TAG_ORIENTATION,
                                    String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                            break;
                        default:
                            exifIF.setAttribute(ExifInterface.TAG_ORIENTATION,
                                    String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
                            break;
                    }
                    // saveAttributes rewrites the file in place; an IOException is only logged.
                    exifIF.saveAttributes();
                } catch (IOException e) {
                    Logger.e(TAG, "IOException :" + e);
                }
            }
        }
    }

    public static boolean isImageFile(Uri uri) {
        boolean returnVlaue = false;
        // URIs with this literal prefix are accepted without any query; all others are judged by
        // their provider row.
        if (uri.toString().startsWith("content://gmail")) {
            returnVlaue = true;
        } else {
            // The pattern must match the whole name and lists each extension only in all-lower or
            // all-upper case, so a.JPG matches while a.Jpg does not and falls through to the MIME
            // test.
            final String re = ".*\\.(png|jpg|bmp|gif|jpeg|wbmp|PNG|JPG|GIF|BMP|JPEG|WBMP)";

            Cursor returnCursor = null;
            String mimeType = null;
            String fileName = null;
            try {
                // A NullPointerException during the query counts as an image and returns true.
                returnCursor = Utils
                        .getAppContext()
                        .getContentResolver()
                        .query(uri, null, null, null, null);
            } catch (NullPointerException e) {
                return true;
            }

            // A null or empty cursor leaves the result false; otherwise either a matching name or
            // a MIME type starting with image/ makes it true.
            if (returnCursor != null && returnCursor.getCount() > 0) {
                returnCursor.moveToFirst();
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int mimeTypeIndex = returnCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                try {
                    fileName = returnCursor.getString(nameIndex);
                    mimeType = returnCursor.getString(mimeTypeIndex);

                    if (fileName != null && fileName.matches(re)) {
                        returnVlaue = true;
                    } else if (mimeType != null && mimeType.startsWith("image/")) {
                        returnVlaue = true;
                    }
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "isImageFile", e);
                }
            }

            if (returnCursor != null) {
                returnCursor.close();
                returnCursor = null;
            }
        }
        return returnVlaue;
    }

    /**
     * <p>
     * rotate.
     * </p>
     *
     * @param b       a {@link android.graphics.Bitmap} object.
     * @param degrees a int.
     * @return a {@link android.graphics.Bitmap} object.
     */
    public static Bitmap rotate(Bitmap b, int degrees) {
        // Rotates about the bitmap centre, so a 90-degree turn of w by h yields h by w. The input
        // is never recycled, so the caller owns both bitmaps when a new one comes back, and on
        // OutOfMemoryError the input is returned unrotated.
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != b2) {
                    b = b2;
                }
            } catch (OutOfMemoryError e) { // We have no memory to rotate. Return the original
                                           // bitmap.
                e.printStackTrace();
            }
        }
        return b;
    }

}
