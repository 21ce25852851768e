/*
 * Draws an image from a content or file URI as an inline replacement span in editor text, and
 * writes it back as an img tag. getSize and draw both call getDrawable, which looks the bitmap up
 * in a static LRU cache that all spans share. On a miss it decodes the bitmap from the URI and
 * caches it; if that fails it falls back to a shared not-found drawable. The static block fixes
 * the maximum image width, the margins and the cache once per process. flushCache and trimMemory
 * shrink that cache, and clicks go to an optional listener.
 */
package com.samsung.android.app.memo.uiwidget;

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

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.io.IOException;

public class HtmlImageSpan extends ReplacementSpan implements ClickableSpanType {
    private static final String TAG = HtmlImageSpan.class.getSimpleName();
    private Context mContext;
    private Uri mContentUri;
    private int mOrientation;
    private boolean mIsLoaded;

    private int mLeftBound;
    private String mAltText;
    private boolean hasCheck;

    public int getLeftBound() {
        return mLeftBound;
    }

    /**
     * The heap limit in bytes. The cache gets a quarter of it, and sizeOf counts each entry as its
     * bitmap byte count.
     */
    private static final int mMaxMemory = (int) (Runtime.getRuntime().maxMemory());
    private static final int mCacheSize = mMaxMemory / 4;
    /**
     * Scale applied to the image bounds when the span was built with hasCheck set. For example, a
     * 400 px wide bitmap gets a right bound of (int)(400*0.93)-1 = 371.
     */
    private static final float mCheckSacle = 0.93f;
    public static final int MAX_WIDTH;

    private static final int IMAGE_MARGIN;
    private static final int EXTRA_TOP_MARGIN;
    private static final int EXTRA_BOTTOM_MARGIN;
    public static final int IMAGE_BOUND_PADDING_OFFSET = 1;
    /**
     * One cache keyed by content URI and shared by every span, so spans with the same URI decode
     * it once.
     */
    public static LruCache<Uri, Bitmap> mMemoryCache;
    private static final Drawable mImageNotFoundDrawable;
    static {
        // The placeholder's bounds are set once to its intrinsic size, so getSize and draw can
        // read its bounds like those of a loaded image.
        Drawable d = Utils.getAppContext().getResources().getDrawable(R.drawable.image_not_found);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mImageNotFoundDrawable = d;

        int screenWidth = Utils.getAbsoluteScreenWidth();
        int maxWidth = (int) Math
                .floor(Utils.getDimension(R.dimen.editor_max_image_width));
        int marginLR = (int) Math.ceil(Utils
                .getDimension(R.dimen.edit_margin_left))
                + (int) Math.ceil(Utils
                .getDimension(R.dimen.edit_margin_right));
        // Clamps the configured width so the image plus the left and right editor margins fit the
        // screen. With a 1080 px screen, margins of 40+40 and a 1100 px setting, MAX_WIDTH becomes
        // 1000.
        if (maxWidth + marginLR > screenWidth) {
            Logger.e(TAG, "max width is too large: " + maxWidth);
            maxWidth = screenWidth - marginLR;
        }
        MAX_WIDTH = maxWidth;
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
                // Only bitmaps dropped to stay under the size limit are recycled, including those
                // dropped by trimToSize and evictAll. A bitmap replaced by put or dropped by
                // remove is not recycled.
                if (evicted)
                    oldValue.recycle();
            }
        };
    }

    public static void flushCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Shrinks the cache to half its limit, an eighth of the heap. The least recently used bitmaps
     * are evicted, and entryRemoved recycles them.
     */
    public static void trimMemory() {
        if (mMemoryCache != null) {
            mMemoryCache.trimToSize(mCacheSize / 2);
        }
    }

    public HtmlImageSpan(Context context, Uri contentUri, int orientation,
                         String altText) {
        mContext = context;
        mContentUri = contentUri;
        mOrientation = orientation;
        // Alt text arrives URI-encoded and is kept decoded. toHtml encodes it again, so the
        // attribute round-trips.
        mAltText = Uri.decode(altText);
        // Only the four right-angle rotations are accepted. Any other value, such as 45, throws
        // IllegalArgumentException before the span can be used.
        switch (mOrientation) {
            case 0:
            case 90:
            case 180:
            case 270:
                break;
            default:
                throw new IllegalArgumentException(
                        "unable to proceed given orientaion: " + orientation);
        }

    }

    public HtmlImageSpan(Context context, Uri contentUri, int orientation,
                         String altText, Boolean hasCheck) {
        this(context, contentUri, orientation, altText);
        // hasCheck only changes how getDrawable scales the bounds.
        this.hasCheck = hasCheck;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        // Makes the line exactly as tall as the image plus margins. For bounds bottom 299, ascent
        // becomes -299 minus the top margin and descent becomes the bottom margin, and top and
        // bottom copy these values.
        if (fm != null) {
            fm.ascent = -rect.bottom - EXTRA_TOP_MARGIN;
            fm.descent = 0 + EXTRA_BOTTOM_MARGIN;
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // Width is the right bound plus one margin on each side. Bounds stop one pixel short of
        // the intrinsic size, so a 400 px bitmap reports 399 + 2 * IMAGE_MARGIN.
        return rect.right + IMAGE_MARGIN * 2;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Places the drawable's bottom on baseline y, shifted by the same margins getSize
        // reserved. save and restore keep this translation from affecting later drawing on the
        // canvas.
        int transY = y - b.getBounds().bottom - EXTRA_TOP_MARGIN
                + EXTRA_BOTTOM_MARGIN;
        int transX = (int) (IMAGE_MARGIN + x);
        // Records the x where the image was last drawn, which getLeftBound returns.
        mLeftBound = transX;
        canvas.translate(transX, transY);
        b.draw(canvas);
        canvas.restore();
    }

    public boolean isLoaded() {
        // Runs a full lookup on every call and returns the flag that pass left behind.
        getDrawable();
        return mIsLoaded;
    }

    private Drawable getDrawable() {
        Bitmap bm = null;
        // Reset on each pass, so any path that does not set it reports not loaded.
        mIsLoaded = false;
        BitmapDrawable d = null;
        if (mContentUri != null) {
            if (mMemoryCache != null) {
                bm = mMemoryCache.get(mContentUri);
            }
            // Cache hit: the cached bitmap is wrapped in a new drawable and no decoding happens.
            if (bm != null) {
                d = new BitmapDrawable(mContext.getResources(), bm);
                d.setFilterBitmap(true);
                if (hasCheck) {
                    d.setBounds(0, 0, (int) (d.getIntrinsicWidth()
                                    * mCheckSacle) - 1,
                            (int) (d.getIntrinsicHeight() * mCheckSacle) - 1);
                } else {
                    d.setBounds(0, 0, d.getIntrinsicWidth() - 1,
                            d.getIntrinsicHeight() - 1);
                }
                return d;
            }
            String scheme = mContentUri.getScheme();
            // Content and file URIs are decoded here. If decoding fails, bm is null but d is still
            // built, and the check below keeps mIsLoaded false so the placeholder is returned.
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                    || ContentResolver.SCHEME_FILE.equals(scheme)) {
                bm = getDrawableFromLocalUri();
                d = new BitmapDrawable(mContext.getResources(), bm);
                d.setFilterBitmap(true);
              if (hasCheck) {
                  d.setBounds(0, 0, (int) (d.getIntrinsicWidth()
                          * mCheckSacle) - 1,
                          (int) (d.getIntrinsicHeight() * mCheckSacle) - 1);
              } else {
                  d.setBounds(0, 0, d.getIntrinsicWidth() - 1, d.getIntrinsicHeight() - 1);
              }
          } else if ("http".equals(scheme) || "https".equals(scheme)) {
              bm = getDrawableFromRemoteUri();
          }
          // Counts as loaded only when both the drawable and the bitmap exist, and only then is
          // the bitmap cached for later lookups of this URI.
          mIsLoaded = d == null || bm == null ? false : true;
          if (mIsLoaded && bm != null) {
              mMemoryCache.put(mContentUri, bm);
            }
        }

        // A null URI, a failed decode or any other scheme all return the shared placeholder.
        return mIsLoaded ? d : mImageNotFoundDrawable;
    }

    private Bitmap getDrawableFromLocalUri() {
        Logger.d(TAG, "getDrawableFromLocalUri() uri: " + mContentUri);
        Bitmap bm = null;
        try {
            // Measures the image width for this orientation, then passes it with MAX_WIDTH to
            // ImageUtil for decoding. An IOException is logged and null is returned.
            int imageWidth = ImageUtil.getActualImageWidth(mContext,
                    mContentUri, mOrientation);
            bm = ImageUtil.decodeImageScaledIf(mContext, mContentUri,
                    imageWidth, mOrientation, MAX_WIDTH);
        } catch (IOException ioe) {
            Logger.e(TAG, "Failed to loaded content " + mContentUri, ioe);
        }
        return bm;
    }

    private Bitmap getDrawableFromRemoteUri() {
        return null;
    }

    @Override
    public String toString() {
        return toHtml();
    }

    public String toHtml() {
        // Writes the src, orientation and encoded altText attributes; toString returns this same
        // tag.
        String imgTag = "<img src=\"" + mContentUri + "\" orientation=\"" + mOrientation
                + "\" altText=\"" + Uri.encode(mAltText)
                + "\"/>";

        return imgTag;
    }
    public String toHtmlForCopy() {
        // The same tag plus a width attribute that is always MAX_WIDTH, whatever the bitmap's
        // actual size.
        int width = MAX_WIDTH;

        String imgTag = "<img src=\"" + mContentUri + "\" orientation=\"" + mOrientation
                + "\" altText=\"" + Uri.encode(mAltText)
                + "\"   width=\"" + width + "\" />";

        return imgTag;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public int getOrientation() {
        return mOrientation;
    }

    private OnClickListener mListener = null;

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(ClickableSpanType span) {
        // Forwards the click only when a listener is set; otherwise it is ignored.
        if (mListener != null) {
            mListener.onClick(span);
        }
    }
}
