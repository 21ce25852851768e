package com.samsung.android.app.memo.control.core.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads memo thumbnails from their files into the list's ImageViews off the UI thread, keeping
 * the decoded bitmaps in the process-wide ImageCache. A thumbnail that ImageUtil rewrites after a
 * drawing was edited is announced by broadcast, and its stale bitmap is dropped from the cache.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    public static final String ACTION_UPDATE_THUMB_IMAGE = "com.samsung.android.app.memo.UPDATE_THUMB_IMAGE";

    private static final float CORNER_RADIUS_DP = 4.0f;

    private Context mContext;
    private ImageCache mImageCache;
    private boolean mCornerRadiusState = true;
    private final float mCornerRadius;

    /**
     * The path each ImageView was last asked to show. A finished load is set only if its view
     * still waits for that path, so a recycled row never shows the previous memo's image.
     */
    private final Map<ImageView, String> mRequestedPaths = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());

    private BroadcastReceiver mThumbUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra(MediaStore.MediaColumns.DATA);
            Logger.d(TAG, "thumbnail updated: " + path);
            if (path != null && mImageCache != null) {
                mImageCache.removeBitmapFromCache(getCacheKey(path, false));
                mImageCache.removeBitmapFromCache(getCacheKey(path, true));
            }
        }
    };
    private boolean mReceiverRegistered = false;

    public ImageLoader(Activity activity) {
        mContext = activity.getApplicationContext();
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP,
                activity.getResources().getDisplayMetrics());
        mContext.registerReceiver(mThumbUpdateReceiver, new IntentFilter(ACTION_UPDATE_THUMB_IMAGE));
        mReceiverRegistered = true;
    }

    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.findOrCreateCache(cacheParams);
    }

    /**
     * Rounded corners are cut into the thumbnails only while the state is true; the cache keeps
     * round and square bitmaps apart.
     */
    public void setCornerRadiusState(boolean state) {
        mCornerRadiusState = state;
    }

    /**
     * Shows the image file at path in imageView: at once from the cache, else after decoding it
     * in the background. An empty path clears the view.
     */
    public void loadImage(String path, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            mRequestedPaths.remove(imageView);
            imageView.setImageBitmap(null);
            return;
        }
        boolean round = mCornerRadiusState;
        String key = getCacheKey(path, round);
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            mRequestedPaths.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (path.equals(mRequestedPaths.get(imageView))) {
            return; // already loading
        }
        mRequestedPaths.put(imageView, path);
        imageView.setImageBitmap(null);
        new BitmapWorkerTask(path, round, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    /**
     * Stops using the cache: loads still running are not cached nor shown any more.
     */
    public void closeCache() {
        mImageCache = null;
        mRequestedPaths.clear();
    }

    public void unRegisteredReciever() {
        if (mReceiverRegistered) {
            try {
                mContext.unregisterReceiver(mThumbUpdateReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "unRegisteredReciever()", e);
            }
            mReceiverRegistered = false;
        }
    }

    /**
     * A file is cached under its path, its rounded form under the path with a suffix.
     */
    private static String getCacheKey(String path, boolean round) {
        return round ? path + "#round" : path;
    }

    private Bitmap decodeThumbnail(String path, boolean round) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "decodeThumbnail() out of memory: " + path);
            return null;
        }
        if (bitmap == null || !round) {
            return bitmap;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), mCornerRadius,
                mCornerRadius, paint);
        bitmap.recycle();
        return output;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mPath;
        private final boolean mRound;
        private final ImageView mImageView;

        BitmapWorkerTask(String path, boolean round, ImageView imageView) {
            mPath = path;
            mRound = round;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodeThumbnail(mPath, mRound);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!mPath.equals(mRequestedPaths.get(mImageView))) {
                return;
            }
            mRequestedPaths.remove(mImageView);
            if (bitmap == null || mImageCache == null) {
                return;
            }
            mImageCache.addBitmapToCache(getCacheKey(mPath, mRound), bitmap);
            mImageView.setImageBitmap(bitmap);
        }
    }
}
