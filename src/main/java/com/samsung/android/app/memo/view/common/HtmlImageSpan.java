/*
 * Draws an image inline in editor text in place of the characters it covers, making the line as
 * tall as the image plus fixed margins. Both getSize and draw call getDrawable, which first checks
 * a static LRU bitmap cache shared by every instance. On a miss it decodes a content or file Uri
 * scaled to a width limit computed once in the static block, then caches the bitmap. Any other
 * scheme, or a failed decode, yields a shared placeholder drawable. The span writes itself back
 * out as an img tag and records its start, end and left edge on each draw for click handling.
 */
package com.samsung.android.app.memo.view.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ReplacementSpan;
import android.util.LruCache;

import com.samsung.android.app.common.util.FileUtils;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;

import java.io.IOException;

public class HtmlImageSpan extends ReplacementSpan implements ClickableSpanType {
    public static final int IMAGE_BOUND_PADDING_OFFSET = 1;
    public static final float SCALE_NONE = 1.0f;
    public static final float SCALE_CHECKED = 0.3f;
    public static final float ALPHA_NONE = 1.0f;
    public static final float ALPHA_CHECKED = 0.3f;
    public static final int MAX_IMAGE_ALPHA_VALUE = 255;
    private static final String TAG = "HtmlImageSpan";
    /**
     * Maximum heap in bytes; the cache limit is in bytes too, because sizeOf below reports each
     * bitmap's byte count.
     */
    private static final int mMaxMemory = (int) Runtime.getRuntime().maxMemory();
    // Use 1/4th of the available memory for this memory cache.
    private static final int mCacheSize = mMaxMemory / 4;
    private static final Drawable mImageNotFoundDrawable;
    public static final int MAX_WIDTH_WITH_BIGGER_HEIGHT;
    public static final int MAX_WIDTH;
    /**
     * Starts at MAX_WIDTH but is overwritten by every successful getDrawable with the scaled width
     * of the last image loaded, by any instance; getMaxWidth returns this value.
     */
    static int width = 0;
    public static final float SCALE_CHECKBOX;
    public static final float ALPHA_CHECKBOX;
    private static final int IMAGE_MARGIN;
    private static final int EXTRA_TOP_MARGIN;
    private static final int EXTRA_BOTTOM_MARGIN;
    private static LruCache<Uri, Bitmap> mMemoryCache;

    static {
        Drawable d = Utils.getAppContext().getResources().getDrawable(R.drawable.image_not_found);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mImageNotFoundDrawable = d;
        // Clamps the configured image width so the image plus left and right margins fits the
        // screen, e.g. screen 1080, width 1000 and margins 100 gives 1100 > 1080, so width becomes
        // 980.
        int max = Utils.getAbsoluteScreenWidth();

        int max_width = (int) Math.floor(Utils.getDimension(R.dimen.editor_max_image_width));
        int margin = (int) Math.ceil(Utils.getDimension(R.dimen.edit_margin_left)) + (int) Math.ceil(Utils.getDimension(R.dimen.edit_padding_left))
                + (int) Math.ceil(Utils.getDimension(R.dimen.edit_margin_right));
        if (max_width + margin > max) {
            Logger.e(TAG, "max width is too large: " + max_width);
            max_width = max - margin;
        }

        // Images taller than wide are limited to this narrower width by getDrawableFromLocalUri.
        MAX_WIDTH_WITH_BIGGER_HEIGHT = max_width - (int) Math.floor(Utils.getDimension(R.dimen.editor_max_image_width_diff_with_big_height));
        MAX_WIDTH = max_width;

        width = MAX_WIDTH;

        // The resource holds a percentage, e.g. 30 becomes 0.3.
        SCALE_CHECKBOX = Utils.getInteger(R.integer.image_scale_task) / 100f;
        ALPHA_CHECKBOX = SCALE_CHECKBOX;
        IMAGE_MARGIN = Utils.getInteger(R.integer.image_margin);
        EXTRA_TOP_MARGIN = (int) Utils.getDimension(R.dimen.extra_top_margin);
        EXTRA_BOTTOM_MARGIN = (int) Utils.getDimension(R.dimen.extra_bottom_margin);
        mMemoryCache = new LruCache<Uri, Bitmap>(mCacheSize) {
            @Override
            protected int sizeOf(Uri key, Bitmap item) {
                return item.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Only bitmaps pushed out by size limits, evictAll or trimToSize are recycled;
                // remove() and replacing a value with put leave the old bitmap intact.
                if (evicted){
                    oldValue.recycle();
                }
            }
        };
    }

    private Uri mContentUri;
    private int mOrientation;
    private String mAltText;
    private boolean mIsLoaded;
    private int mLeftBound;
    private Context mContext;
    private ClickableSpanType.OnClickListener mListener = null;
    private float mImageScale = SCALE_NONE;
    private float mImageAlpha = ALPHA_NONE;
    private int mSpanStart;
    private int mSpanEnd;

    public HtmlImageSpan(Context context, Uri contentUri, int orientation, String altText) {
        Logger.d(TAG, "HtmlImageSpan()");
        mContext = context;
        mContentUri = contentUri;
        mOrientation = orientation;
        mAltText = Uri.decode(altText);
        Logger.d(TAG, "MAX_WIDTH=" + MAX_WIDTH);
        // Only right-angle rotations are accepted; any other value makes construction fail.
        if (mOrientation != 0 && mOrientation != 90 && mOrientation != 180 && mOrientation != 270) {
            throw new IllegalArgumentException("unable to proceed given orientaion: " + orientation);
        }
    }

    public HtmlImageSpan(Context context, Uri contentUri, int orientation, String altText, float scale) {
        Logger.d(TAG, "HtmlImageSpan ()");
        mContext = context;
        mContentUri = contentUri;
        mOrientation = orientation;
        mAltText = Uri.decode(altText);
        mImageScale = scale;
        Logger.d(TAG, "mImageScale=" + mImageScale + "  MAX_WIDTH=" + MAX_WIDTH);
        if (mOrientation != 0 && mOrientation != 90 && mOrientation != 180 && mOrientation != 270) {
            throw new IllegalArgumentException("unable to proceed given orientaion: " + orientation);
        }
    }

    public int getLeftBound() {
        return mLeftBound;
    }

    public static void flushCache() {
        if(mMemoryCache != null )
            mMemoryCache.evictAll();
    }

    public static void trimMemory() {
        if(mMemoryCache != null )
            mMemoryCache.trimToSize(mCacheSize/2);
    }

    /**
     * Changing ascent or descent will change the drawned point of the drawable
     */
    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        // Without a context no drawable can be built, so the span takes no width.
        if (mContext == null) {
            return 0;
        }

        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            // Ascent is negative above the baseline, so the line grows to image height plus both
            // margins, e.g. bounds bottom 399, top margin 10, bottom margin 5 gives ascent -409
            // and descent 5.
            fm.ascent = -rect.bottom - EXTRA_TOP_MARGIN;
            fm.descent = 0 + EXTRA_BOTTOM_MARGIN;
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // Horizontal margin is applied on both sides of the image.
        return rect.right + IMAGE_MARGIN * 2;
    }

    public int getSpanStart() {
        return mSpanStart;
    }

    public int getSpanEnd() {
        return mSpanEnd;
    }

    /**
     * @param canvas coordinates of canvas is affected by lines.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        // Saving and restoring keeps the translate below from shifting whatever is drawn after
        // this span.
        canvas.save();

        mSpanStart = start;
        mSpanEnd = end;

        // should add EXTRA_TOP_MARGIN, EXTRA_BOTTOM_MARGIN to fit image height
        int transY = y - drawable.getBounds().bottom - EXTRA_TOP_MARGIN + EXTRA_BOTTOM_MARGIN;

        int transX = (int) (x + IMAGE_MARGIN);
        mLeftBound = transX;

        canvas.translate(transX, transY);

        drawable.draw(canvas);
        canvas.restore();
    }

    public boolean isLoaded() {
        // mIsLoaded is only ever set inside getDrawable, so this forces a lookup before reading
        // it.
        getDrawable();
        return mIsLoaded;
    }

    /**
     * New values take effect on the next getDrawable, which rebuilds bounds and alpha from them on
     * every call.
     */
    public void setAnimationValues(float scale, float alpha) {
        mImageScale = scale;
        mImageAlpha = alpha;
    }

    public void setImageAlpha(float alpha) {
        Logger.d(TAG, "mImageAlpha" + alpha);
        mImageAlpha = alpha;
    }

    private Drawable getDrawable() {
        Drawable drawable = null;
        // Cleared on every call; the cache-hit branch returns without setting it again.
        mIsLoaded = false;
        if (mContentUri != null) {

            Bitmap bm = null;
            if (mMemoryCache != null) {
                bm = mMemoryCache.get(mContentUri);
            }
            // A bitmap recycled elsewhere is not reused and falls through to a fresh decode.
            if (bm != null && !bm.isRecycled()) {
                drawable = new BitmapDrawable(mContext.getResources(), bm);
                ((BitmapDrawable) drawable).setFilterBitmap(true);
                // Scaled size minus one, e.g. intrinsic 800 at scale 0.3 gives 239; alpha 0.3
                // gives 76 of 255.
                width = (int) (drawable.getIntrinsicWidth() * mImageScale) - 1;
                drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * mImageScale) - 1,
                        (int) (drawable.getIntrinsicHeight() * mImageScale) - 1);
                drawable.setAlpha((int) (mImageAlpha * MAX_IMAGE_ALPHA_VALUE));
                return drawable;
            }

            String scheme = mContentUri.getScheme();
            // Only content and file Uris are decoded locally; for http and https
            // getDrawableFromRemoteUri returns null, so they end with the placeholder.
            if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    bm = getDrawableFromRemoteUri();
                }
            } else {
                bm = getDrawableFromLocalUri();
                // supply native bitmap width and height if and only if bm is not null
                if(bm != null) {
                    drawable = new BitmapDrawable(mContext.getResources(), bm);
                    ((BitmapDrawable) drawable).setFilterBitmap(true);
                    drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * mImageScale) - 1,
                            (int) (drawable.getIntrinsicHeight() * mImageScale) - 1);

                    width = (int) (drawable.getIntrinsicWidth() * mImageScale) - 1;
                    drawable.setAlpha((int) (mImageAlpha * MAX_IMAGE_ALPHA_VALUE));
                }
            }

            mIsLoaded = (drawable != null);
            // Storing the decoded bitmap under its Uri lets later getSize and draw calls take the
            // cache branch instead of decoding again.
            if (mIsLoaded && bm != null) {
                mMemoryCache.put(mContentUri, bm);
            }
        }
        // The placeholder already has intrinsic bounds from the static block, so callers can
        // always read getBounds.
        return mIsLoaded ? drawable : mImageNotFoundDrawable;
    }

    private Bitmap getDrawableFromLocalUri() {
        Logger.d(TAG, "getDrawableFromLocalUri() uri: " + mContentUri);
        Bitmap bm = null;
        boolean isDrawingImage = ImageUtil.isDrawingMemo(mContentUri);
        try {
            int imageWidth = ImageUtil.getActualImageWidth(mContext, mContentUri, mOrientation);
            int imageHeight = ImageUtil.getActualImageHeight(mContext, mContentUri, mOrientation);
            // Drawing memos use their own width resource; otherwise square or landscape images get
            // MAX_WIDTH and portrait ones the narrower limit, passed along with orientation to the
            // decoder.
            int maxWidth = (imageWidth >= imageHeight)? HtmlImageSpan.MAX_WIDTH: HtmlImageSpan.MAX_WIDTH_WITH_BIGGER_HEIGHT;
            int scaledMaxWidth = (isDrawingImage)
                    ? (int) Utils.getDimension(R.dimen.editor_max_image_width_drawing_image) : maxWidth;
            bm = ImageUtil.decodeImageScaledIf(mContext, mContentUri, imageWidth, mOrientation, scaledMaxWidth);
            if (isDrawingImage) {
                // Drawing memo bitmaps get a boundary added before caching, matching what
                // addBitMapToCache does.
                bm = FileUtils.addBoundary(bm);
            }
        } catch (IOException ioe) {
            // Failure is logged and null returned, so getDrawable falls back to the placeholder.
            Logger.e(TAG, "Failed to loaded content " + mContentUri, ioe);
        }
        return bm;
    }

    private Bitmap getDrawableFromRemoteUri() {
        Bitmap bm = null;
        return bm;
    }

    @Override
    public String toString() {
        return toHtml();
    }

    /**
     * Alt text was decoded in the constructor, so it is encoded again to stay valid inside the
     * attribute.
     */
    public String toHtml() {
        String imgTag = "<img src=\"" + mContentUri + "\" "
                + "orientation=\"" + mOrientation + "\" "
                + "altText=\"" + Uri.encode(mAltText) + "\"/>";
        return imgTag;
    }

    public String toHtmlForCopy() {
        // Uses the constant width limit rather than the size this image was drawn at.
        int width = MAX_WIDTH;
        String imgTag = "<img src=\"" + mContentUri + "\" "
                + "orientation=\"" + mOrientation + "\" "
                + "altText=\"" + Uri.encode(mAltText) + "\" " +
                "  width=\"" + width + "\" />";
        return imgTag;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOnClickListener(ClickableSpanType.OnClickListener l) {
        mListener = l;
    }

    @Override
    public void onClick(ClickableSpanType span) {
        if (mListener != null) {
            mListener.onClick(span);
        }
    }

    /**
     * Returns the last scaled image width set by getDrawable, not necessarily MAX_WIDTH.
     */
    public static int getMaxWidth() {
        Logger.d(TAG, "getMaxWidth()" + width);
        return width;
    }

    public static void addBitMapToCache(Uri returnUri, Bitmap bm) {
        if (bm != null) {
            // Applies the same boundary getDrawableFromLocalUri adds, so cached and decoded
            // drawing memos look alike.
            if (ImageUtil.isDrawingMemo(returnUri)) {
                bm = FileUtils.addBoundary(bm);
            }
            if(mMemoryCache != null )
                mMemoryCache.put(returnUri, bm);
        }
    }

    public static void removeBitmapFromCache(Uri imageattached) {
        // Removal does not recycle the bitmap, since entryRemoved only recycles on eviction.
        if(mMemoryCache != null )
            mMemoryCache.remove(imageattached);
    }

    public static Bitmap getBitMapFromCache(Uri uri) {
        Bitmap bitmap = null;
        if(mMemoryCache != null )
            bitmap = mMemoryCache.get(uri);

        return bitmap;
    }

}
