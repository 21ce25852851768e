/*
 * Static helpers that turn memo content and attached image URIs into bitmaps, image metadata and a
 * stored memo thumbnail. Memo HTML is scanned with index arithmetic for img tags that carry a src
 * and an orientation value, giving parallel lists of URIs and rotation degrees. createThumbnail
 * passes those through decodeCustom and getRect to compose up to four images on one square canvas,
 * writes it as JPEG to the memo's private file and records the path through MemoDataHandler. The
 * decode helpers read bounds first, pick a power-of-two sample size with calculateInSampleSize,
 * then rotate and rescale with a Matrix. lookupImageInfo gets orientation from the MediaStore
 * ORIENTATION column or, failing that, from EXIF, translating media-document URIs to MediaStore
 * URIs first.
 */
package com.samsung.android.app.memo.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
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

import com.samsung.android.app.memo.MemoAutoSaveService;
import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;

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

/**
 * ImageUtil provides util methods for managing image process
 */
public final class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * The three keys are prefixed with the class name and name the entries of the Bundle that
     * lookupImageInfo returns, so callers must read that Bundle with these constants.
     */
    public static final String KEY_ORIENTATION = TAG + "_orientation";
    public static final String KEY_DISPLAYNAME = TAG + "_displayname";
    public static final String KEY_MIMETYPE    = TAG + "_mimetype";

    public static final String MIME_TYPE_JPEG = "image/jpeg"; //$NON-NLS-1$

    /**
     * JPEG quality passed to Bitmap.compress when createThumbnail writes the thumbnail file;
     * Bitmap.compress takes quality on a 0 to 100 scale.
     */
    public static final int DEFAULT_JPEG_COMPRESS_LEVEL = 80;

    public static final int MAX_IMAGE_SAVE_SIZE = 4096;

    /**
     * Process-wide mutable flag: lookupImageInfo sets it to true when the content resolver query
     * throws IllegalArgumentException, and nothing in this class sets it back to false.
     */
    public static boolean FAILED_TO_INSERT_IMAGE = false;

    /**
     * Private so the class, which holds only static members, cannot be instantiated.
     */
    private ImageUtil() {
        Logger.d(TAG, TAG);
    }

    /**
     * to get image content uri based imageFile.
     * input  : File imageFile
     * output : Uri imageUri
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        // Looks up the MediaStore images row whose DATA column equals the file's absolute path and
        // returns its content URI; if no row matches but the file exists it inserts a new row
        // holding only that path and returns the inserted URI, otherwise null.
        Cursor cursor = null;
        try {
            final String filePath = imageFile.getAbsolutePath();
            cursor = context.getContentResolver().query(
                    Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Images.Media._ID
                    },
                    Images.Media.DATA + "=? ",
                    new String[] {
                            filePath
                    }, null);

            if (cursor != null && cursor.moveToFirst()) {
                // The row id is read as an int and appended to EXTERNAL_CONTENT_URI, giving a URI
                // of the form EXTERNAL_CONTENT_URI/id.
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                return ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                // Reached when the query returned no row or a null cursor; a missing file yields
                // null rather than an insert.
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(Images.Media.DATA, filePath);

                    return context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI,
                            values);
                } else {
                    return null;
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "getImageContentUri()", sqle);
            return null;
        } finally {
            // The finally block closes the cursor on every return path, including the early
            // returns inside the try and the SQLException path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * getRect to calculate the rect to get the center of the bitmap.
     * @param height
     * @param width
     * @param thumbSize
     * @param RectSize set true to crop a half-height strip (two-image layout and top image of three)
     */
    public static Rect getRect(int height, int width, int thumbSize, boolean RectSize) {
        // Builds a thumbSize square source rectangle centered along the longer axis and anchored
        // at 0 on the shorter one. Example: width 300, height 200, thumbSize 100 takes the
        // landscape branch and gives left (300-100)/2 = 100, top 0, right 200, bottom 100.
        // Portrait 200 by 300 gives left 0, top 100, right 100, bottom 200.
        Rect srcRect = new Rect();
        if (width > height) {
            srcRect.set(
                    (width - thumbSize) / 2,
                    0,
                    (width + thumbSize) / 2,
                    thumbSize);
        } else {
            srcRect.set(
                    0,
                    (height - thumbSize) / 2,
                    thumbSize,
                    (height + thumbSize) / 2);
        }
        // Narrows the square to a strip from one third to five sixths of thumbSize below its top,
        // a height of half of thumbSize. With thumbSize 100 and top 0 the rectangle becomes top
        // 33, bottom 83; with top 100 it becomes 133 to 183.
        if (RectSize) {
            srcRect.set(srcRect.left,
                    srcRect.top + (thumbSize / 3),
                    srcRect.right,
                    srcRect.top + thumbSize * 5 / 6);
        }
        return srcRect;
    }

    /**
     * customHtmlParser is custom html parsing function
     * @param content
     * @param uriList
     * @param orientationList
     */
    public static int customHtmlParser(String content, ArrayList<Uri> uriList, ArrayList<Integer> orientationList) {
        // Scans memo HTML for img tags of the form img src="uri" orientation="deg" followed by a
        // space, appending each decoded URI to uriList and each orientation to orientationList in
        // the same order, and returns how many pairs were appended. The loop stops after four
        // pairs, so both lists grow by at most four entries.
        final String imgPatternFirst = "<img src=";
        int listCount = 0;
        final String imgPatternSecond = " orientation=";

        // Null or empty content appends nothing and returns 0.
        if (content != null && ! content.isEmpty()) {
            int fristIndex = 0;

            for(fristIndex = content.indexOf(imgPatternFirst, fristIndex);
                fristIndex > 0 && listCount < 4;
                fristIndex = content.indexOf("<img src", fristIndex)) {
                // secondIndex points at the space that begins " orientation=", which bounds the
                // src value.
                int secondIndex = content.indexOf(imgPatternSecond, fristIndex + 1);
                // The src value starts one character after "<img src=" and ends one character
                // before secondIndex, so the plus one and minus one drop the quote characters
                // around it. For src="a%20b" the substring is a%20b and Uri.decode turns it into
                // "a b" before parsing.
                String input = Uri.decode(content.subSequence(fristIndex + 1 + imgPatternFirst.length(), secondIndex - 1).toString());
                uriList.add(Uri.parse(input));
                // fristIndex moves to the first space after the orientation value, which both
                // bounds that value and is where the next tag search resumes; a tag without a
                // space after its orientation makes indexOf return -1 and the substring call
                // throw.
                fristIndex = content.indexOf(" ", secondIndex+1);
                // The orientation text is taken between the quotes after " orientation=", so
                // orientation="90" yields 90; non-numeric text makes Integer.valueOf throw
                // NumberFormatException to the caller.
                orientationList.add(Integer.valueOf(
                    content.subSequence(
                        secondIndex+1+imgPatternSecond.length(),
                        fristIndex-1).toString()));

                listCount++;
            }
        }
        return listCount;
    }

    /**
     * get attached image list
     * @param content
     */
    public static ArrayList<Uri> getImageUriList(String content) {
        // Same src extraction as customHtmlParser, but with no cap on the number of tags and
        // without reading orientation; content must be non-null, and each next search resumes from
        // the " orientation=" position of the previous tag.
        final String imgPatternFirst = "<img src=";
        final String imgPatternSecond = " orientation=";

        ArrayList<Uri> imageUriList = new ArrayList<Uri>();

        int fristIndex = 0;
        int secondIndex;
        for(fristIndex = content.indexOf(imgPatternFirst, fristIndex); fristIndex > 0;
            fristIndex = content.indexOf("<img src", secondIndex)) {
            secondIndex = content.indexOf(imgPatternSecond, fristIndex + 1);
            String input = Uri.decode(content.subSequence(fristIndex + 1 + imgPatternFirst.length(), secondIndex - 1).toString());
            imageUriList.add(Uri.parse(input));
        }
        return imageUriList;
    }

    /**
     * get attached image list
     * @param content
     */
    public static ArrayList<String> getImageUUIDList(String content) {
        // Uses the same src extraction as getImageUriList and keeps the second path segment of
        // each parsed URI, so a URI whose path is /a/b contributes "b".
        final String imgPatternFirst = "<img src=";
        final String imgPatternSecond = " orientation=";

        ArrayList<String> imageUriList = new ArrayList<String>();

        int fristIndex = 0;
        int secondIndex;
        for(fristIndex = content.indexOf(imgPatternFirst, fristIndex); fristIndex > 0;
            fristIndex = content.indexOf("<img src", secondIndex)) {
            secondIndex = content.indexOf(imgPatternSecond, fristIndex + 1);
            String input = Uri.decode(content.subSequence(fristIndex + 1 + imgPatternFirst.length(), secondIndex - 1).toString());

            Uri uri = Uri.parse(input);
            // URIs with fewer than two path segments are skipped instead of causing an index
            // error.
            if (uri != null && uri.getPathSegments() != null && uri.getPathSegments().size() >= 2) {
                imageUriList.add(uri.getPathSegments().get(1));
            }
        }
        return imageUriList;
    }

    public static void createThumbnailOnDiscreteThread(Context context, String uuid) {
        // Hands the memo id to MemoAutoSaveService under the "uuid" extra through startService
        // instead of doing the work on the caller's thread.
        Intent intent = new Intent(context, MemoAutoSaveService.class);
        intent.putExtra("uuid", uuid);
        context.startService(intent);
    }


    /**
     * To create thumbnail for specified memo.
     * @param context
     * @param uuid unique memo id
     * @throws MemoDataHandler.MemoDataHandlerException
     */
    public static void createThumbnail(Context context, String uuid) throws MemoDataHandler.MemoDataHandlerException {
        // A pending delete flag in Utils is consumed here: the first call after it is set clears
        // it and returns without touching the thumbnail or memo data.
        if (Utils.isFromDeleteMemo()) {
            Utils.SetIsFromDeleteMemo(false);
            return;
        }

        // Thumbnail file location comes from the memo id, so each memo has one thumbnail file that
        // is overwritten on regeneration.
        File thumbFile = FileHelper.getPrivateFile(uuid);
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        ArrayList<Integer> orientationList = new ArrayList<Integer>();
        Bitmap bmThumb = null;
        String Content =
                MemoDataHandler.getContent(context, uuid);
        // The parser caps the lists at four entries, so listSize below is between 0 and 4.
        customHtmlParser(Content, uriList, orientationList);
        final int listSize = uriList.size();
        // With no images the memo's stored data is cleared through MemoDataHandler and no file is
        // written.
        if (listSize == 0) {
            Logger.d(TAG, "createThumbnail() delete thumbnail");
            MemoDataHandler.clearDataFor(context, uuid);
            return;
        }


        int thumbSize = (int)Utils.getDimension(R.dimen.thumbnail_size);
        Bitmap thumb = null;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas;
        // The canvas bitmap is a thumbSize square in RGB_565, which has no alpha, so it is first
        // filled with the background color resource; any area no image covers keeps that color.
        bmThumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.RGB_565);
        canvas = new Canvas(bmThumb);

        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        srcRect.set(0, 0, thumbSize, thumbSize);
        canvas.drawColor(context.getResources().getColor(R.color.memo_thumb_bg_color));
        try {
            // The layout depends on the image count: one image fills the square, two are stacked
            // as half-height strips, three put one strip on top and two quarters below, and four
            // form a two by two grid. The default label shares the single-image layout.
            switch (listSize) {
            case 1:
            default:
                // decodeCustom scales the image so both sides reach at least thumbSize, which lets
                // getRect take a full thumbSize square from its center.
                thumb = decodeCustom(
                        context,
                        uriList.get(0),
                        orientationList.get(0),
                        thumbSize);
                srcRect = getRect(thumb.getHeight(), thumb.getWidth(), thumbSize, false);

                dstRect.set(0, 0, thumbSize, thumbSize);
                if (thumb != null && !thumb.isRecycled()) {
                    canvas.drawBitmap(thumb,
                            srcRect,
                            dstRect,
                            paint);
                }
                thumb = bitmapRecycle(thumb);
                break;
            case 2:
                // An odd size is raised by one so the two halves have equal integer heights; for
                // example 101 becomes 102 and the strips cover rows 0 to 51 and 51 to 102.
                if (thumbSize % 2 == 1) {
                    thumbSize += 1;
                }
                for (int i=0; i < listSize; i++) {
                    thumb = decodeCustom(
                            context,
                            uriList.get(i),
                            orientationList.get(i),
                            thumbSize);
                    // Each image is cropped to a half-height strip by getRect with RectSize true,
                    // matching the half-height destination slot.
                    srcRect = getRect(thumb.getHeight(), thumb.getWidth(), thumbSize, true);
                    // Destination for image i runs from i times half of thumbSize down by half of
                    // thumbSize: i = 0 fills the top half, i = 1 the bottom half.
                    dstRect.set(0,
                            (i * thumbSize)/2,
                            thumbSize,
                            ((thumbSize / 2) + ((i * thumbSize)/2)));
                    if (thumb != null && !thumb.isRecycled()) {
                            canvas.drawBitmap(thumb,
                                    srcRect,
                                    dstRect,
                                    paint);
                    }
                    thumb = bitmapRecycle(thumb);
                }
                break;
            case 3:
                // Image 0 is decoded at full size and drawn as a strip into the top half; images 1
                // and 2 are decoded at half size and drawn unscaled into the bottom-left and
                // bottom-right quarters.
                for (int i=0; i < listSize; i++) {
                    if (i > 0){
                        thumb = decodeCustom(
                                context,
                                uriList.get(i),
                                orientationList.get(i),
                                thumbSize/2);
                        srcRect = getRect(thumb.getHeight(), thumb.getWidth(), thumbSize, false);

                        if (thumb != null && !thumb.isRecycled()) {
                                // The offsets are x = half of thumbSize times ((i+1) % 2) and y =
                                // half times ((i+1) / 2): i = 1 gives (0, half), i = 2 gives
                                // (half, half). Pixels past the canvas edge are clipped by the
                                // canvas.
                                canvas.drawBitmap(thumb,
                                        (thumbSize/2) * ((i+1) % 2),
                                        ((thumbSize/2) * ((i+1) / 2)),
                                        paint);
                        }
                    } else {
                        thumb = decodeCustom(
                                context,
                                uriList.get(i),
                                orientationList.get(i),
                                thumbSize);
                        srcRect = getRect(thumb.getHeight(), thumb.getWidth(), thumbSize, true);

                        dstRect.set(0,
                                0,
                                thumbSize,
                                thumbSize / 2);
                        if (thumb != null && !thumb.isRecycled()) {
                                canvas.drawBitmap(thumb,
                                        srcRect,
                                        dstRect,
                                        paint);
                        }
                    }
                    thumb = bitmapRecycle(thumb);
                }
                break;
            case 4:
                // Grid position follows x = half times (i % 2) and y = half times (i / 2): i = 0
                // at (0,0), 1 at (half,0), 2 at (0,half), 3 at (half,half); each half-size image
                // is drawn at its top-left corner.
                for (int i=0; i < 4; i++) {
                    thumb = decodeCustom(
                            context,
                            uriList.get(i),
                            orientationList.get(i),
                            thumbSize/2);
                    srcRect = getRect(thumb.getHeight(), thumb.getWidth(), thumbSize/2, false);

                    if (thumb != null && !thumb.isRecycled()) {
                            canvas.drawBitmap(thumb,
                                (thumbSize/2) * (i % 2),
                                ((thumbSize/2) * (i / 2)),
                                paint);
                    }
                    thumb = bitmapRecycle(thumb);
                }

            }
        } catch (IOException e) {
            // A decoding IOException stops the remaining images but is only logged; the canvas
            // keeps whatever was drawn before it and is still saved below.
            Logger.d(TAG, "createThumbnail()", e);
        }

        // Parent directories are created first so createNewFile does not fail on a missing
        // directory.
        thumbFile.getParentFile().mkdirs();

        try {
            // If the file cannot be created the memo's stored data is cleared and nothing is
            // broadcast.
            thumbFile.createNewFile();
        } catch (IOException e) {
            Logger.d(TAG, "not able to create thumbnail");
            MemoDataHandler.clearDataFor(context, uuid);
            return;
        }

        FileOutputStream outStream= null;

        try {
            outStream = new FileOutputStream(thumbFile);
            // The thumbnail is written as JPEG at DEFAULT_JPEG_COMPRESS_LEVEL; a
            // FileNotFoundException from the stream constructor is an IOException, so the catch
            // deletes the file and returns before any broadcast or data update.
            bmThumb.compress(CompressFormat.JPEG, DEFAULT_JPEG_COMPRESS_LEVEL, outStream);
        } catch (IOException e) {
            Logger.e(TAG, "IO exception", e);
            thumbFile.delete();
            return;
        } finally {
            // The stream is closed whether or not compression succeeded; a failing close is only
            // logged.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, "createThumbnail()", e);
                }
            }
        }

        Logger.d(TAG, "createThumbnail() set thumbnail: " + thumbFile);

        // Listeners of this action receive the thumbnail's absolute path under the MediaStore DATA
        // key.
        Intent intent = new Intent("com.samsung.android.app.memo.UPDATE_THUMB_IMAGE");
        Bundle extras = new Bundle();
        extras.putString(Images.Media.DATA, thumbFile.getAbsolutePath());
        intent.putExtras(extras);
        context.sendBroadcast(intent);

        // The thumbnail path is stored for the memo only after the file was written and the
        // broadcast sent.
        MemoDataHandler.setDataFor(context, uuid, thumbFile.getAbsolutePath());
    }

    /**
     * to recycle bitmap.
     */
    private static Bitmap bitmapRecycle(Bitmap file) {
        // Recycles a live bitmap and returns null so the caller can drop its reference by
        // assigning the result; a null or already recycled bitmap is returned as given.
        if (file != null) {
            if (!file.isRecycled()) {
                file.recycle();
                file = null;
            }
        }

        return file;
    }

    /**
     * check if it has video Uri.
     */
    public static boolean containVideoUri(ArrayList<Uri> UriList) {
        // Returns true as soon as one URI looks like a video: a content URI whose full string
        // contains "video", or a file URI whose MIME type guessed from its name starts with
        // "video". Null URIs and URIs without a scheme are skipped.
        boolean mContainVideo = false;
        try {
            for (Uri uri : UriList) {
                if (uri == null || uri.getScheme() == null) {
                    continue;
                }
                if ("content".equals(uri.getScheme()) && (uri.toString().contains("video"))) {

                    mContainVideo = true;
                    break;
                } else if ("file".equals(uri.getScheme())) {
                    String mime_type = URLConnection.guessContentTypeFromName(uri.toString());
                    if (mime_type != null && mime_type.startsWith("video")) {

                        mContainVideo = true;
                        break;
                    }
                }
            }
        } catch (ConcurrentModificationException cme) {
            // If the list is changed during iteration the exception is logged and the result so
            // far is returned, which is false because a match breaks out of the loop immediately.
            Logger.e(TAG, "containVideoUri", cme);
        }

        return mContainVideo;
    }

    /**
     * check if it is video Uri.
     */
    public static boolean isVideoUri(Uri uri) {
        boolean containVideo = false;
        try {
            // Applies the same two tests as containVideoUri to a single URI; any other scheme
            // yields false.
            if ("content".equals(uri.getScheme()) && (uri.toString().contains("video"))) {

                containVideo = true;
            } else if ("file".equals(uri.getScheme())) {
                String mime_type = URLConnection.guessContentTypeFromName(uri.toString());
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
     * Checks whether the file starts with a JPEG header.
     */
    public static boolean isExifSupported(File file) {
        // Reads the first four bytes as a big-endian int and reports true when the leading bytes
        // fit the JPEG start-of-image marker FF D8.
        boolean isSupported = false;

        try {
            DataInputStream ins = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            int symbol;
            try {
                // The stream is closed in finally right after the single read; a file shorter than
                // four bytes raises EOFException, which is caught below and leaves the result
                // false.
                symbol = ins.readInt();
            } finally {
                ins.close();
            }
            // Masking with 0xFFD80000 keeps the first byte and only the bits of the second byte
            // that are set in D8, so the test passes when the first byte is FF and the second byte
            // has all of D8's bits set, as FF D8 does.
            switch (symbol & 0xFFD80000) {
            // jpeg
            case 0xFFD80000:
                isSupported = true;
                break;
            default:
                isSupported = false;
                break;
            }
        } catch (IOException e) {
            // A missing or unreadable file is printed and reported as not supported.
            e.printStackTrace();
        }
        return isSupported;
    }

    /**
     * updateExifInterface Update OrientationTag to changed orientation.
     * @param memoUUID
     * @param orientation
     */
    public static void updateExifInterface(String memoUUID, int orientation) {
        // Rewrites the EXIF orientation tag of the memo's private file, given in degrees, only
        // when that file starts with a JPEG header.
        File file = FileHelper.getPrivateFile(memoUUID);

        if(ImageUtil.isExifSupported(file)) {
            String path = file.getAbsolutePath();
            try {
                ExifInterface exifIF = new ExifInterface(path);
                // This raw value is always overwritten by the switch below before the attributes
                // are saved.
                exifIF.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));

                // Degrees map to EXIF codes: 90, 180 and 270 to their rotate constants, and 0 or
                // any other value to ORIENTATION_UNDEFINED.
                switch(orientation) {
                case 90:
                    exifIF.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                    break;
                case 180:
                    exifIF.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                    break;
                case 270:
                    exifIF.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                    break;
                case 0:
                default:
                    exifIF.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
                }
                // saveAttributes writes the changed tags back into the file; failures are logged
                // and the file is left as it was.
                exifIF.saveAttributes();
            } catch(IOException e) {
                Logger.e(TAG, "IOException :" + e);
            }
        }
    }

    /**
     * to get image orientation, display name from MediaStore.Images.ImageColumns.
     */
    public static final Bundle lookupImageInfo(Uri imageUri) {
        // Returns a Bundle holding orientation in degrees, a display name and a MIME type for the
        // image URI, read from the content resolver for content URIs or taken from the path for
        // file URIs.
        String displayName = null;
        String image_mime_type = null;
        // -1 marks orientation as not yet known, which triggers the EXIF fallback below.
        int orientation = -1;
        String _data = null;
        Context context = Utils.getAppContext();

        // content:// style URIs
        if ("content".equals(imageUri.getScheme()) && context != null) {
            // something like
            // content://media/external/images/media/3

            if (isMediaDocument(imageUri)) {
                // Media-document URIs are rewritten to MediaStore URIs before querying so the
                // image columns can be read.
                imageUri = translateDocumentUri(imageUri);
            }

            Cursor cursor = null;
            try {
                try {
                    // Query failures are caught separately so the method still returns a Bundle;
                    // an IllegalArgumentException also raises FAILED_TO_INSERT_IMAGE, while a
                    // NullPointerException is dropped silently.
                    cursor = context.getContentResolver().query(imageUri, null, null, null, null);
                } catch (IllegalArgumentException e) {
                    FAILED_TO_INSERT_IMAGE = true;
                    Logger.e(TAG, " isImageFile : ", e);
                } catch (NullPointerException e) {
                } catch (SecurityException e) {
                    Logger.e(TAG, " lookupImageInfo : ", e);
                }

                if (cursor != null) {
                    // Only the first row is read; each column is looked up by name and skipped
                    // when the provider lacks it.
                    if (cursor.moveToNext()) {
                        int columnIdx = cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (columnIdx != -1) {
                            _data = cursor
                                    .getString(columnIdx);
                        }
                        columnIdx = cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                        if (columnIdx != -1) {
                            try {
                                // A null or non-numeric ORIENTATION value makes parseInt throw
                                // NumberFormatException, which is logged and leaves orientation at
                                // -1 for the EXIF fallback.
                                orientation = Integer.parseInt(cursor.getString(columnIdx));
                            } catch (NumberFormatException nfe) {
                                Logger.e(TAG, "orientation error", nfe);
                            }
                        }
                        columnIdx = cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                        if (columnIdx != -1) {
                            displayName = cursor.getString(columnIdx);
                        }
                        columnIdx = cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
                        if (columnIdx != -1) {
                            image_mime_type = cursor.getString(columnIdx);
                        }
                    }
                }
            } catch (SQLException sqle) {
                Logger.e(TAG, "lookupImageInfo() uri: " + imageUri, sqle);
            } catch (SecurityException e) {
                Logger.e(TAG, "lookupImageInfo() uri: " + imageUri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equals(imageUri.getScheme())) {
            // File URIs skip the query; the path feeds the EXIF fallback and display name and MIME
            // type stay unset here.
            _data = imageUri.getPath();
        }

        // Without a column value, orientation comes from the file's EXIF data through
        // setOrientation; with no path, or on any exception, it becomes 0.
        if (orientation == -1) {
            if (null == _data) {
                orientation = 0;
            } else {
                try{
                    orientation = setOrientation(_data);
                } catch (Exception e) {
                    Logger.e(TAG, "orientation-ExifInterface", e);
                    orientation = 0;
                }
            }
        }

        if (displayName == null) {
            displayName = imageUri.getLastPathSegment();
        }

        Bundle b = new Bundle();

        // The MIME type is stored even when null, as it always is for file URIs.
        b.putInt(KEY_ORIENTATION, orientation);
        b.putString(KEY_DISPLAYNAME, displayName);
        b.putString(KEY_MIMETYPE, image_mime_type);

        return b;
    }

    /**
     * To set image orientation using ExifInterface.
     */
    private static int setOrientation(String _data) throws IOException {
        // Converts the EXIF orientation code of the file at the given path into degrees. A file
        // without the tag makes parseInt receive null and throw NumberFormatException, which
        // lookupImageInfo catches and turns into 0.
        ExifInterface exif = new ExifInterface(_data);
        int orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));

        // Only the three rotate codes give a non-zero result; normal, undefined and any other
        // code, mirrored ones included, give 0.
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            orientation = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            orientation = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            orientation = 270;
            break;
        case ExifInterface.ORIENTATION_NORMAL:
        case ExifInterface.ORIENTATION_UNDEFINED:
        default:
            orientation = 0;
            break;
        }
        return orientation;
    }

    public static final BitmapFactory.Options getImageSize(Context context, Uri uri) throws IOException {
        // Decodes with inJustDecodeBounds so only outWidth, outHeight and outMimeType are filled
        // and no pixel memory is allocated; with a null uri or context the options are returned
        // without decoding.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream is = null;
        try {
            if (uri != null && context != null) {
                is = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(is, null, options);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return options;
    }
    /**
     * Get bitmap size. (after rotate)
     */
    public static final int getActualImageWidth(Context context, Uri uri, int orientation) throws IOException {
        // Swaps the edges for 90 and 270 degrees, so a 4000 by 3000 image with orientation 90
        // reports width 3000.
        final BitmapFactory.Options options = getImageSize(context, uri);
        int actualWidth;
        if (orientation == 90 || orientation == 270) {
            actualWidth = options.outHeight;
        } else {
            actualWidth = options.outWidth;
        }
        return actualWidth;
    }

    /**
     * Decode bitmap if size is under specification, otherwise scale it.
     */
    public static final Bitmap decodeImageScaledIf(Context context, Uri uri, int width, int orientation, int maxDimention) throws IOException {
        // Decodes an image subsampled toward maxDimention, then rotates it by orientation and
        // scales it so its reference edge equals maxDimention. Passing width -1 makes it read the
        // rotated width from the image bounds first.
        if (width == -1) {
            // obtain actual width if need
            width = ImageUtil.getActualImageWidth(context, uri, orientation);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.RGB_565;
        // For width 2500 and maxDimention 1000, calculateInSampleSize returns 2, so the decoded
        // bitmap is about 1250 wide before the Matrix step.
        options.inSampleSize = ImageUtil.calculateInSampleSize(width, maxDimention);

        Bitmap postProcessed = null;

        InputStream is = null;
        try {
            if (uri != null && context != null) {
                is = context.getContentResolver().openInputStream(uri);
            }

            if (is != null) {
                Logger.d(TAG, "Uri=" + uri + ", size in bytes: " +
                        is.available());
            }

            // A null stream or undecodable data makes decodeStream return null, which is turned
            // into an IOException.
            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            if (bm == null) {
                throw new IOException("fail to decode: " + uri);
            }

            // The reference edge is the side that is horizontal after rotation: height for 90 or
            // 270, width otherwise. Panoramas use their longer side instead; the extra check below
            // also makes a tall rotated bitmap use its height.
            int longerEdge = bm.getWidth();
            if ((orientation == 90) || (orientation == 270)) {
                if (isPanorama(bm.getHeight(), bm.getWidth())) {
                    longerEdge = bm.getWidth();
                } else {
                    longerEdge = bm.getHeight();
                }

                if ((bm.getHeight() > bm.getWidth())) {
                    longerEdge = bm.getHeight();
                }
            } else if (isPanorama(bm.getHeight(), bm.getWidth())) {
                if ((bm.getHeight() > bm.getWidth())) {
                    longerEdge = bm.getHeight();
                }
            }

            // need to post process the decoded image
            if (orientation != 0 || longerEdge > maxDimention) {
                // Reached when a rotation is needed or the reference edge exceeds maxDimention;
                // without rotation and at exactly maxDimention the bitmap is returned as decoded.
                Matrix m = new Matrix();
                float ratio = 0;
                if (longerEdge > maxDimention) {
                    ratio =  (float)maxDimention / longerEdge;
                    // Uniform scaling is used unless an axis would drop to one pixel or less; that
                    // axis is then kept at factor 1. A 5000 by 2 bitmap with ratio 0.2 would give
                    // height 0.4, so only the width is scaled.
                    if (bm.getWidth() * ratio > 1 && bm.getHeight() * ratio > 1) {
                        m.postScale(ratio, ratio);
                    } else if (bm.getHeight() * ratio > 1) {
                        m.postScale(1, ratio);
                    } else {
                        m.postScale(ratio, 1);
                    }
                }
                // Rotation is applied after scaling in the same Matrix, so one createBitmap call
                // produces the final bitmap.
                m.postRotate(orientation);
                postProcessed = bm;
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),  m, true);
                Logger.d(TAG, "decodeImageScaledIf() passed through post processing");
                // The decoded source is recycled once the transformed copy exists, so only the
                // returned bitmap stays alive.
                postProcessed.recycle();
            } else {
                // An unrotated image smaller than maxDimention is enlarged: a reference edge of
                // 500 with maxDimention 1000 gives ratio 2.
                if (longerEdge < maxDimention) {
                    Matrix m = new Matrix();
                    float ratio = 0;
                    ratio =  (float)maxDimention / longerEdge;

                    m.postScale(ratio, ratio);
                    if (orientation != 0) {
                        m.postRotate(orientation);
                    }

                    postProcessed = bm;
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),  m, true);
                    Logger.d(TAG, "decodeImageScaledIf() passed through post processing");
                    postProcessed.recycle();
                }
            }

            Logger.d(TAG, "decodeImageScaledIf() width=" + longerEdge);

            return bm;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Works like decodeImageScaledIf with these differences: no rotation is ever applied to the
     * pixels, panoramas are never downscaled in the first branch, and for 90 or 270 degrees the
     * reference edge is the height, or the width for panoramas.
     */
    public static final Bitmap decodeImageScaledForDB(Context context, Uri uri, int width, int orientation, int maxDimention) throws IOException {
        if (width == -1) {
            // obtain actual width if need
            width = ImageUtil.getActualImageWidth(context, uri, orientation);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.RGB_565;
        options.inSampleSize = ImageUtil.calculateInSampleSize(width, maxDimention);

        Bitmap postProcessed = null;

        InputStream is = null;
        try {
            if (uri != null && context != null) {
                is = context.getContentResolver().openInputStream(uri);
            }

            if (is != null) {
                Logger.d(TAG, "Uri=" + uri + ", size in bytes: " +
                        is.available());
            }

            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            if (bm == null) {
                throw new IOException("fail to decode: " + uri);
            }

            int longerEdge = bm.getWidth();
            if ((orientation == 90) || (orientation == 270)) {
                if (isPanorama(bm.getHeight(), bm.getWidth())) {
                    longerEdge = bm.getWidth();
                } else {
                    longerEdge = bm.getHeight();
                }

            } else if (isPanorama(bm.getHeight(), bm.getWidth())) {
                if ((bm.getHeight() > bm.getWidth())) {
                    longerEdge = bm.getHeight();
                }
            }

            // need to post process the decoded image
            if (orientation != 0 || longerEdge > maxDimention) {
                // When only a rotation was requested the Matrix stays identity, so the step below
                // copies the bitmap unchanged.
                Matrix m = new Matrix();
                float ratio = 0;
                if (longerEdge > maxDimention) {
                    ratio =  (float)maxDimention / longerEdge;
                    if (bm.getWidth() * ratio > 1 && bm.getHeight() * ratio > 1) {
                        m.postScale(ratio, ratio);
                    } else if (bm.getHeight() * ratio > 1) {
                        m.postScale(1, ratio);
                    } else {
                        m.postScale(ratio, 1);
                    }
                }

                // Panorama bitmaps skip the transform and are returned at their decoded size.
                if(! isPanorama(bm.getHeight(), bm.getWidth())) {
                    postProcessed = bm;
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),  m, true);
                    Logger.d(TAG, "decodeImageScaledIf() passed through post processing");
                    // createBitmap may return the source object itself when the Matrix changes
                    // nothing; recycling it then would destroy the bitmap being returned, hence
                    // the identity check.
                    if (bm != postProcessed) {
                        postProcessed.recycle();
                    }
                }
            } else {
                // Unrotated images smaller than maxDimention are enlarged uniformly so the
                // reference edge reaches maxDimention.
                if (longerEdge < maxDimention) {
                    Matrix m = new Matrix();
                    float ratio = (float)maxDimention / longerEdge;

                    m.postScale(ratio, ratio);

                    postProcessed = bm;
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),  m, true);
                    Logger.d(TAG, "decodeImageScaledIf() passed through post processing");
                    postProcessed.recycle();
                }
            }

            Logger.d(TAG, "decodeImageScaledIf() width=" + longerEdge);

            return bm;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Check if input image size if panorama
     * @param height
     * @param width
     */
    private static boolean isPanorama(int height, int width) {
        // True when the longer side is more than twice the shorter: 3000 by 1000 has ratio 3 and
        // counts, 2000 by 1000 has ratio exactly 2 and does not.
        boolean isPanoramaImg = false;

        float ratio = 0;
        if(height > width) {
            ratio = (float)height/(float)width;
        } else {
            ratio = (float)width/(float)height;
        }

        if (ratio > 2) {
            isPanoramaImg = true;
        }

        return isPanoramaImg;
    }

   /**
    * Decode bitmap and then scale it for thumbnail
    */
    public static final Bitmap decodeCustom(Context context, Uri uri, int orientation, int maxDimention) throws IOException {
        // Produces a bitmap for thumbnail cropping: the image is read for its bounds, subsampled,
        // then scaled so each axis reaches at least maxDimention, and rotated by orientation.
        final BitmapFactory.Options optionsFirst = getImageSize(context, uri);

        int longerEdge = 0;
        if (optionsFirst.outWidth < optionsFirst.outHeight) {
            longerEdge = optionsFirst.outHeight;
        }
        else {
            longerEdge = optionsFirst.outWidth;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.RGB_565;
        // Sampling is based on the source's longer side. A 4800 by 3600 source with maxDimention
        // 300 gets sample size 16 and decodes to about 300 by 225.
        options.inSampleSize = ImageUtil.calculateInSampleSize(longerEdge, maxDimention);

        Bitmap postProcessed = null;

        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            if (bm == null) {
                throw new IOException("fail to decode: " + uri);
            }

            longerEdge = bm.getWidth();
            if ((orientation == 90) || (orientation == 270)) {
                if (isPanorama(bm.getHeight(), bm.getWidth())) {
                    longerEdge = bm.getWidth();
                } else {
                    longerEdge = bm.getHeight();
                }
            } else if (isPanorama(bm.getHeight(), bm.getWidth())) {
                if ((bm.getHeight() > bm.getWidth())) {
                    longerEdge = bm.getHeight();
                }
            }

            // For non-panoramas the shorter side drives the scale, so the image fills the square:
            // the 300 by 225 bitmap gets ratio 300/225 = 1.33 and becomes 400 by 300.
            if (!isPanorama(bm.getHeight(), bm.getWidth())) {
                if (bm.getHeight() < bm.getWidth()) {
                    longerEdge = bm.getHeight();
                } else {
                    longerEdge = bm.getWidth();
                }
            }

            Matrix m = new Matrix();
            // A panorama such as 900 by 300 keeps its longer side as reference, giving ratio
            // 300/900 = 0.33; the height check below then raises ratioY to 1 so the result is 300
            // by 300.
            float ratioX, ratioY = (float)maxDimention / (float)longerEdge;

            // The uniform factor is capped at 50; the per-axis checks that follow can still raise
            // either factor until that axis reaches maxDimention.
            if (ratioY > 50) {
                ratioX = ratioY = 50;
            } else {
                ratioX = ratioY;
            }
            // scale factor before the per-axis adjustment
            final float baseRatio = ratioX;

            // Each axis whose scaled length would fall short of maxDimention gets its own factor,
            // so the result can be stretched non-uniformly.
            if ((float)bm.getWidth() * ratioX < (float)maxDimention) {
                ratioX = (float)maxDimention / (float)bm.getWidth();
            }

            if ((float)bm.getHeight() * ratioY < (float)maxDimention) {
                ratioY = (float)maxDimention / (float)bm.getHeight();
            }

            // An axis whose scaled length would be one pixel or less keeps factor 1 instead, so
            // createBitmap never gets a collapsed axis.
            if (bm.getWidth() * ratioX > 1 && bm.getHeight() * ratioY > 1) {
                m.postScale(ratioX, ratioY);
            } else if (bm.getHeight() * ratioY > 1) {
                m.postScale(1, ratioY);
            } else {
                m.postScale(ratioX, 1);
            }

            m.postRotate(orientation);
            // The copy is skipped only when the uniform factor is exactly 1 and there is no
            // rotation; the decoded bitmap is then returned as is even if a per-axis factor
            // differed.
            if ((baseRatio != 1) || (orientation != 0)) {
                postProcessed = bm;
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),  m, true);
                Logger.d(TAG, "decodeImageScaledIf() passed through post processing");
                postProcessed.recycle();
            }

         Logger.d(TAG, "decodeImageScaledIf() width=" + longerEdge);
            return bm;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Calculates the sample size for decoding.
     */
    public static final int calculateInSampleSize(int srcSize, int dstSize) {
        // Doubles i while dstSize times i still fits into srcSize, then halves it, giving the
        // largest power of two with dstSize times i at most srcSize. Example: 4000 and 1000 stop
        // at i = 8 and return 4. A srcSize below dstSize returns 0, which BitmapFactory treats
        // like 1; dstSize must be positive or the division throws ArithmeticException.
        int i = 1;
        for (; srcSize / (dstSize * i) != 0; i *= 2);

        return i/2;
    }

    /**
     * Checks if the given Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        // Only URIs from the media documents provider authority qualify for translateDocumentUri.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Fix imageUri to get image uri which can be read correctly
     */
    public static final Uri translateDocumentUri(Uri imageUri) {
        // A document id such as "image:42" is split on the colon; the type picks the MediaStore
        // image, video or audio collection and the id is appended, giving EXTERNAL_CONTENT_URI/42
        // for images. Ids without a colon return the URI unchanged.
        final String docId = DocumentsContract.getDocumentId(imageUri);
        if (docId != null && docId.contains(":")) {
            final String[] split = docId.split(":");
            final String type = split[0];
            final String id = split[1];

            Uri contentUri = imageUri;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }

            // An unrecognized type appends the id to the original document URI, since contentUri
            // keeps its starting value.
            imageUri = Uri.withAppendedPath(contentUri, id);
        }

        return imageUri;
    }

    /**
    * Checks whether the uri points to an image file.
    */
    public static boolean isImageFile(Uri uri) {
        String re = ".*\\.(png|jpg|bmp|gif|jpeg|wbmp|PNG|JPG|GIF|BMP|JPEG|WBMP)";
        boolean returnVlaue = false;

        if (uri.toString().startsWith("content://gmail")) {
            returnVlaue = true;
        } else {
            Cursor returnCursor = Utils.getAppContext().getContentResolver().query(uri, null, null, null, null);
            int nameIndex;
            int mimeTypeIndex;

            // A null or empty cursor leaves the result false; the cursor is closed afterwards in
            // either case.
            if (returnCursor != null && returnCursor.getCount() > 0) {
                returnCursor.moveToFirst();
                nameIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                mimeTypeIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                try {
                    String fileName = returnCursor.getString(nameIndex);

                    String mimeType = returnCursor.getString(mimeTypeIndex);
                    // The name pattern is checked first with matches, which requires the whole
                    // name to match; the MIME type is the fallback, and an IllegalStateException
                    // while reading the row is logged and leaves the result false.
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
            }
        }
        return returnVlaue;
    }
}
