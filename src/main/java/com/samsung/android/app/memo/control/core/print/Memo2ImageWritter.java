/*
 * Renders a memo's text and images onto one reused 495 by 792 RGB_565 bitmap, one page at a time,
 * and saves each page as "<id>_<page>.jpg" in the given folder. convert2image walks the content
 * one character at a time, building a line until it is wide enough, meets a newline or reaches the
 * end. A line holding an img tag is decoded and drawn as an image, split over pages when too tall;
 * any other line has entities replaced and is drawn as text. initCanvas whitens the bitmap before
 * each page, and setPage adds the optional header and footer and writes the JPEG. releaseAll frees
 * the bitmap once all pages are done.
 */
package com.samsung.android.app.memo.control.core.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Memo2ImageWritter {
    private static final String TAG = "Memo2ImageWritter";

    private final Context mContext;

    /**
     * Vertical space kept at the top of each page for the header; zero when header and footer are
     * off.
     */
    private final int HIDE_HEADER_FOOTER_SPACE = 0;
    private final int SHOW_HEADER_FOOTER_SPACE = 20;

    private final int PRINT_MARGIN_WIDTH = 50;
    private final int PRINT_MARGIN_HEIGHT = 25;

    private final int PRINT_WIDTH = 495;
    private final int IMAGE_WIDTH = 330;
    private final int PRINT_HEIGHT = 792;
    /**
     * Line spacing adds 20% of the text height as a gap below each line.
     */
    private final float TEXT_LINE = 0.2f;
    private final int mHeaderFooterHeight;
    private final String SEARCH_IMAGE = "<img src=\"([^\"]+)";
    /**
     * Parallel to SYMBOLS: each entity at index i is replaced by the symbol at the same index, in
     * this order.
     */
    private final String[] SPECIAL_STRING = { "&nbsp;", "&amp;", "&apos;", "&quot;", "&lt;", "&gt;" };
    private final String[] SYMBOLS = { " ", "&", "'", "\"", "<", ">" };
    private final String ORIENTATION_TAG = "orientation=";
    private int mPageCount;
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;

    private File mDirFile = null;
    private boolean mIsPrintingImage = false;

    /**
     * Allocates the page bitmap that every page reuses; releaseAll must be called to free it.
     */
    Memo2ImageWritter(Context context, File parentDir, boolean isPrintHeaderFooter) {
        mContext = context;
        mDirFile = parentDir;
        mBitmap = Bitmap.createBitmap(PRINT_WIDTH, PRINT_HEIGHT, Bitmap.Config.RGB_565);
        mCanvas = new Canvas(mBitmap);
        mHeaderFooterHeight = isPrintHeaderFooter ? SHOW_HEADER_FOOTER_SPACE : HIDE_HEADER_FOOTER_SPACE;
    }

    public void convert2image(long id, String uuid, Session session) throws Session.SessionException {
        if (session == null) {
            // A uuid, when given, takes precedence over the numeric id for loading the memo.
            session = (uuid != null) ? new Session(uuid) : new Session(id);
        }

        String title = session.getTitle();
        String content = session.getContent();
        String lastModified = Utils.toCurrentDTFull(session.getLastModifiedAt());
        char[] contentAry;
        if (TextUtils.isEmpty(content)) {
            // Empty content becomes a single space, so one blank page is still produced.
            contentAry = new char[] { ' ' };
        } else {
            // Paragraph tags become newlines, so "<p>a</p><p>b</p>" turns into "a\nb" and each
            // paragraph ends a line.
            content = content.replace("</p><p>", "\n").replace("<p>", "").replace("</p>", "");
            contentAry = content.toCharArray();
        }

        Bitmap mImageBmp = null;
        Paint mPaint = new Paint();
        Paint mPaintBorder = new Paint();

        mPaintBorder.setColor(Color.WHITE);
        mPaint.setColor(Color.BLACK);

        // Truncated to an int. Example: with ascent -10 and descent 3 the text is 13 high, plus
        // 2.6 gives 15.6, stored as 15.
        final int fullLineHeight = (int) (-mPaint.ascent() + mPaint.descent() + ((-mPaint.ascent() + mPaint.descent()) * TEXT_LINE));
        int imageHeight = 0;
        int pageNum = 1;
        int cutPointY = 0;
        int imgPointX = 5;
        // imgPointY is the y of the next line or image; each page starts one line below the header
        // space.
        int imgPointY = fullLineHeight + mHeaderFooterHeight;
        int imageWidth = 0;
        int wordCount = 0;
        String strLine = "";
        float lineSpace = fullLineHeight;
        mPageCount = 1;
        Rect bounds = new Rect();
        // Each pass of this loop fills and saves one page.
        do {
            /* Reset Canvas */
            initCanvas(mPaintBorder);

            while (wordCount < contentAry.length) {

                strLine = strLine + contentAry[wordCount];

                // continue an image that did not fit on the previous page
                if (mIsPrintingImage == true && mImageBmp != null) {

                    // If the remaining part of the image is taller than the page area, a
                    // full-height slice is drawn without scaling and the page ends. With a header
                    // of 20 each slice is 772 rows. A 1000-row image draws rows 0 to 772 on one
                    // page and rows 772 to 1000 at y 20 to 248 on the next. The break skips the
                    // wordCount increment, so the same character is read again there.
                    if (imageHeight - cutPointY > PRINT_HEIGHT - mHeaderFooterHeight) {

                        mCanvas.drawBitmap(mImageBmp, new Rect(0, cutPointY, imageWidth, cutPointY + PRINT_HEIGHT
                                - mHeaderFooterHeight), new Rect(imgPointX, mHeaderFooterHeight, imgPointX + imageWidth, PRINT_HEIGHT),
                                mPaintBorder);

                        cutPointY = cutPointY + PRINT_HEIGHT - mHeaderFooterHeight;
                        imgPointY = fullLineHeight + mHeaderFooterHeight;

                        break;
                    }

                    mCanvas.drawBitmap(mImageBmp, new Rect(0, cutPointY, imageWidth, imageHeight), new Rect(imgPointX,
                            mHeaderFooterHeight, imgPointX + imageWidth, mHeaderFooterHeight + imageHeight - cutPointY), mPaintBorder);
                    // Text resumes below the last slice, one line under where that slice ends.
                    imgPointY = imgPointY + imageHeight - cutPointY;
                    mIsPrintingImage = false;
                    mImageBmp.recycle();
                    // The character read again after the break ended the image tag, so it is not drawn.
                    strLine = "";

                }

                mPaint.getTextBounds(strLine, 0, strLine.length(), bounds);
                // The operators group as (wide && odd index && no tag) || newline || last
                // character. Width ends a line only when the text reaches 445 px (width minus
                // margin) at an odd index, and never while the line holds an img tag, so a tag is
                // collected whole before it is handled.
                if (bounds.right >= mCanvas.getWidth() - PRINT_MARGIN_WIDTH
                        && (wordCount + 1) % 2 == 0 && !Pattern.compile(SEARCH_IMAGE).matcher(strLine).find()
                        || contentAry[wordCount] == '\n'
                        || wordCount == contentAry.length - 1) {

                    Matcher matcher = Pattern.compile(SEARCH_IMAGE).matcher(strLine);

                    if (matcher.find()) {

                        try {
                            int orientation = 0;
                            // get Orientation of image
                            int before = strLine.indexOf(ORIENTATION_TAG) + ORIENTATION_TAG.length() + 1;
                            int after = strLine.indexOf('\"', before + 1);
                            orientation = Integer.parseInt(strLine.substring(before, after));

                            mImageBmp = ImageUtil.decodeImageScaledIf(mContext, Uri.parse(matcher.group(1)), -1,
                                    orientation, IMAGE_WIDTH);
                            if (mImageBmp != null) {
                                imageHeight = mImageBmp.getHeight();
                                imageWidth = mImageBmp.getWidth();
                                strLine = "";
                                if (Features.isTablet()) {
                                    // On tablets the image is centered horizontally; elsewhere it
                                    // keeps the current x.
                                    imgPointX = (mCanvas.getWidth() / 2) - (imageWidth / 2);
                                }
                                // An image that would run past the page area is deferred.
                                // mIsPrintingImage carries it to the next page, where the
                                // continuation branch above draws it from row 0.
                                if (imageHeight + imgPointY >= PRINT_HEIGHT - mHeaderFooterHeight) {
                                    cutPointY = 0;
                                    imgPointY = fullLineHeight + mHeaderFooterHeight;
                                    mIsPrintingImage = true;
                                    break;
                                } else {
                                    mCanvas.drawBitmap(mImageBmp, imgPointX, imgPointY, mPaintBorder);
                                    // One line of space is left below an image that fits.
                                    imgPointY = imgPointY + imageHeight + (int) lineSpace;
                                    if (mImageBmp != null) {
                                        mImageBmp.recycle();
                                    }
                                }

                            }

                        } catch (IOException e) {
                            Logger.e(TAG, "convert2image", e);
                        }
                        strLine = "";
                    } else {
                        for (int index = 0; index < SPECIAL_STRING.length; index++) {
                            strLine = strLine.replace(SPECIAL_STRING[index], SYMBOLS[index]);
                        }
                        // Text always starts at the left edge offset of 5, undoing any centering
                        // from a tablet image.
                        imgPointX = 5;
                        mCanvas.drawText(strLine, imgPointX, imgPointY, mPaint);
                        imgPointY = imgPointY + fullLineHeight;
                        strLine = "";
                    }

                }

                wordCount++;

                // A page ends once the next y passes the area above the footer space, or when the
                // content is used up.
                if (imgPointY > PRINT_HEIGHT - mHeaderFooterHeight || wordCount >= contentAry.length) {
                    imgPointY = fullLineHeight + mHeaderFooterHeight;
                    break;
                }

            }

            // pageNum is used in the file name; it advances once per saved page.
            setPage(id, title, lastModified, pageNum++, lineSpace, mPaint);

            if (wordCount >= contentAry.length) {
                break;
            }

        } while (true);

    }

    /**
     * Header and footer are drawn only when their space is kept. The title goes at x 0 and the
     * date at x 360 (495 - 135), both on the first-line baseline, and the "page : n" footer at
     * (197, 787). Each page is written as a quality-100 JPEG named "<id>_<pageNum>.jpg", replacing
     * any file of that name. Write errors are logged and the page is skipped.
     */
    private void setPage(long id, String title, String datetime, int pageNum, float lineSpace, Paint mPaint) {
        FileOutputStream fosImage = null;
        try {
            if (mHeaderFooterHeight != HIDE_HEADER_FOOTER_SPACE) {
                mCanvas.drawText(title, 0, lineSpace, mPaint);
                mCanvas.drawText(datetime, PRINT_WIDTH - 135, lineSpace, mPaint);

                final String footer = String.format(mContext.getResources().getString(R.string.page) + " : %d", mPageCount);

                mCanvas.drawText(footer, 197, 787, mPaint);
                mPageCount++;
            }

            String imagePage = "/" + id + "_" + pageNum + ".jpg";
            fosImage = new FileOutputStream(new File(mDirFile + imagePage));
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosImage);
            fosImage.close();
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "createPage", e);
        } catch (IOException e) {
            Logger.e(TAG, "createPage", e);
        }
    }

    /**
     * mPaintBorder is white, so this erases the previous page from the reused bitmap.
     */
    private void initCanvas(Paint mPaintBorder) {
        mCanvas.drawRect(0, 0, PRINT_WIDTH, PRINT_HEIGHT, mPaintBorder);
    }

    public static final int BITMAP_QUALITY = 100;

    /**
     * After this the bitmap can no longer be drawn on, so no further convert2image calls may
     * follow.
     */
    public void releaseAll() {

        if (mBitmap != null) {
            mBitmap.recycle();
        }

    }

}
