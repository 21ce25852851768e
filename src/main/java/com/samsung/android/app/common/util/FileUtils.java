/*
 * Writes the DrawManager's bitmap to a content Uri as PNG, and reloads an image from a Uri as the
 * drawing background, both on AsyncTask worker threads. save() and saveTempImage() take the bitmap
 * from the manager on the calling thread and pass it to SavingImageTask. Only save() asks the task
 * to set the Activity result to the Uri and finish the Activity after a successful write.
 * loadTempImage() starts ReloadImageTask, which decodes, subsamples and scales the image to the
 * manager's size. Back on the main thread, it hands the image to putBitmapAsBackground with
 * centring offsets. addBoundary separately pads any bitmap with a grey border.
 */
package com.samsung.android.app.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.DrawManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private DrawManager mManager;
    /**
     * This is the fill colour that shows in the 2-pixel border added by addBoundary.
     */
    private static int backgroundColor = Color.parseColor("#d4d4d4");

    public FileUtils(DrawManager aManager) {
        this.mManager = aManager;
    }



    /**
     * The context must be an Activity, because a successful save casts it to finish the screen.
     * This path runs on the thread-pool executor, so it can overlap other tasks.
     */
    public void save(Context aContext, String filePath) {
        // A null or empty path returns without reading the bitmap or starting a task.
        if (filePath == null || TextUtils.isEmpty(filePath)) return;

        SavingImageTask task = new SavingImageTask(aContext, mManager.copyBitmap(), Uri.parse(filePath),true);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static Bitmap addBoundary(Bitmap bmp){
        // Example: a 100x50 source gives a 104x54 result with the image drawn into (2,2)-(102,52),
        // leaving 2 pixels of background on every side. The source is recycled afterwards, so
        // callers must use only the returned bitmap.
        RectF targetRect = new RectF(2, 2, bmp.getWidth()+2, bmp.getHeight()+2);
        Bitmap dest = Bitmap.createBitmap(bmp.getWidth()+4, bmp.getHeight()+4,bmp.getConfig());
        if (dest != null){
            Canvas canvas = new Canvas(dest);
            canvas.drawColor(backgroundColor);
            canvas.drawBitmap(bmp, null,targetRect,null);
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return dest;
    }

    public void saveTempImage(Context aContext, String filePath) {
        if (filePath == null || TextUtils.isEmpty(filePath)) return;

        // needToFinish is false, so the Activity stays open. execute() puts this task on the
        // default serial executor rather than the thread pool.
        SavingImageTask task = new SavingImageTask(aContext, mManager.copyBitmap(), Uri.parse(filePath),false);
        task.execute();
    }

    public void loadTempImage(Context aContext, String filePath) {
        // The manager's width and height are read here on the calling thread, when the task is
        // constructed.
        ReloadImageTask task = new ReloadImageTask(aContext, Uri.parse(filePath),mManager);
        task.execute();
    }


    /**
     * Writes one bitmap to a Uri as PNG, where the quality argument has no effect on the lossless
     * output. The bitmap reference is dropped after both success and failure.
     */
    public static class SavingImageTask extends AsyncTask<Object, Integer, Boolean>{
        private Bitmap mBitmap;
        protected Uri mOutputImageUri;
        protected boolean needToFinish;
        private final Context mContext;

        public SavingImageTask(Context aContext, Bitmap aBitmap, Uri imageUri, boolean needToFinish){
            this.mContext = aContext;
            this.mBitmap = aBitmap;
            this.mOutputImageUri = imageUri;
            this.needToFinish = needToFinish;
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            try {
                // Any exception from opening, compressing or closing the stream is caught, and the
                // task reports false.
                OutputStream stream = mContext.getContentResolver().openOutputStream(mOutputImageUri);
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            } catch (Exception e){
                mBitmap = null;
                return false;
            }
            mBitmap = null;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On failure nothing happens. On success, the Activity is left alone unless
            // needToFinish is set.
            if (aBoolean) {
                if (needToFinish) {
                    Intent resultData = new Intent();
                    // The result intent carries the Uri that was just written, for the caller of
                    // this Activity.
                    resultData.setData(mOutputImageUri);
                    ((Activity) mContext).setResult(Activity.RESULT_OK, resultData);
                    ((Activity) mContext).finish();
                    super.onPostExecute(true);
                }
            }
        }

    }




    /**
     * Decodes an image from a Uri, subsampled by the view width. It then scales the image to the
     * viewport size captured at construction and passes it to the DrawManager as its background.
     */
    public static class ReloadImageTask extends AsyncTask<Object, Integer, Bitmap>{
        private Uri mTargetUri;
        private Context mContext;
        float viewWidth, viewHeight;
        private int mSubColor = Color.parseColor("#FAFAFA");

        private DrawManager mManager;

        public ReloadImageTask(Context aContext, Uri anUri, DrawManager aManager) {
            this.mContext = aContext;
            this.mTargetUri = anUri;
            this.mManager = aManager;
            viewWidth = mManager.getWidth();
            viewHeight = mManager.getHeight();
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {
            BitmapFactory.Options inOpts, opts;
            try{
                // This supplies the source width used to pick the sample size. An IOException ends
                // the task with null, so no background is set.
                inOpts = ImageUtil.getImageSize(mContext,mTargetUri);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            int frameWidth = (int) viewWidth;

            // Only the source width and the view width decide the sample size; height is not
            // considered.
            opts.inSampleSize = ImageUtil.calculateInSampleSize(inOpts.outWidth, frameWidth);
            Bitmap src=null;
            try (InputStream in = mContext.getContentResolver().openInputStream(mTargetUri)) {
                src = BitmapFactory.decodeStream(in, null, opts);
            } catch (IOException e) {
                Logger.e(TAG,"ReloadImageTask",e);
            }
            // A failed open or decode yields null, and onPostExecute then returns without touching
            // the manager.
            if (src == null) return null;

            float width0 = (float) src
                    .getWidth(), height0 = (float) src.getHeight();

            // A decoded bitmap that already matches the view exactly is used as-is, without
            // scaling.
            if (viewWidth == width0 && viewHeight == height0) return src;

            float widthScale, heightScale;
            // Example: a 1280x720 view and a 600x800 photo. The dimensions swap to 800x600,
            // heightScale is 720/600=1.2 and widthScale is 1280/800=1.6, giving 1280x720. The two
            // scales differ, so the picture is stretched to fill the view. Only the numbers are
            // swapped; the pixels are not rotated.
            if (viewWidth > viewHeight) {
                // assume that the viewport has landscape bound
                if (height0 > width0) {
                    // photo is taken in portrait mode, swap the width and height
                    float tmp = width0;
                    width0 = height0;
                    height0 = tmp;
                }

                // scale to suit view height
                heightScale = viewHeight / height0;
                // scale to suit view width
                widthScale = viewWidth / width0;
            }
            else {
                // assume that the viewport has portrait bound
                if (width0 > height0) {
                    // photo is taken in landscape mode, swap the width and height
                    float tmp = width0;
                    width0 = height0;
                    height0 = tmp;
                }

                // scale to suit view height
                heightScale = viewHeight / height0;
                // scale to suit view width
                widthScale = viewWidth / width0;
            }

            // scale the bitmap to the view size
            return Bitmap.createScaledBitmap(src, (int) (width0 * widthScale),
                    (int) (height0 * heightScale), true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) return;

            // The offsets centre a bitmap whose size differs from the view. Math.abs keeps them
            // non-negative whichever is larger. For example, a 1279-pixel-wide bitmap in a 1280
            // view gives 0.5, which the int cast makes 0.
            float xOffset = Math.abs((bitmap.getWidth() - viewWidth) / 2);
            float yOffset = Math.abs((bitmap.getHeight() - viewHeight) / 2);
            mManager.putBitmapAsBackground(bitmap, (int)xOffset, (int)yOffset );
        }
    }

}
