/*
 * Renders one memo as a series of fixed-size JPEG page images in a target directory. The
 * constructor allocates a single 495 by 792 bitmap and canvas that every page reuses.
 * convert2image walks the memo content one character at a time, drawing text lines and embedded
 * images onto that canvas. Each time a page fills, it calls setPage to add the optional header and
 * footer and write the bitmap out, and initCanvas clears the canvas to white before the next page
 * is drawn. releaseAll recycles the bitmap, so it belongs after the last conversion with this
 * instance.
 */
package com.samsung.android.app.memo.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.Session;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Memo2ImageWritter {
    private final static String TAG = Memo2ImageWritter.class.getSimpleName();

    /**
     * JPEG quality of the saved page images.
     */
    public static final int BITMAP_QUALITY = 100;

    /**
     * Space reserved at both top and bottom of each page: 20 when the header and footer are on, 0
     * otherwise. Every vertical limit below subtracts it.
     */
    private final int mHeaderFooterHeight;

    private final int HIDE_HEADER_FOOTER_SPACE = 0;
    private final int SHOW_HEADER_FOOTER_SPACE = 20;
    private final int PRINT_MARGIN_WIDTH = 50;
    private final int PRINT_MARGIN_HEIGHT = 25;
    private final int PRINT_WIDTH = 495;
    private final int IMAGE_WIDTH = 330;
    private final int PRINT_HEIGHT = 792;
    private final float TEXT_LINE = 0.2f;
    private final String SEARCH_IMAGE = "<img src=\"([^\"]+)";
    /**
     * The entity at index i is replaced by the character at the same index of SYMBOLS, so the two
     * arrays must stay the same length and order.
     */
    private final String[] SPECIAL_STRING = { "&nbsp;", "&amp;", "&apos;", "&quot;",
            "&lt;", "&gt;" };

    private final String[] SYMBOLS = { " ", "&", "'", "\"", "<", ">" };
    private final String ORIENTATION_TAG = "orientation=";

    private final Context mContext;

    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private File mDirFile = null;
    /**
     * Number printed in the footer. It is reset to 1 per conversion and advanced only when the
     * footer is drawn, unlike the pageNum used for file names.
     */
    private int mPageCount;
    /**
     * Set when an image is too tall for the space left on a page, and cleared once its last slice
     * is drawn. While it is set, the loop draws slices instead of text.
     */
    private boolean mIsPrintingImage = false;

    /**
     * The header/footer choice is fixed for the life of the instance. RGB_565 has no alpha
     * channel, so each page is opaque.
     */
    Memo2ImageWritter(Context context, File dir, boolean isHeaderFooterOn) {
        this.mContext = context;
        this.mDirFile = dir;

        mBitmap = Bitmap.createBitmap(PRINT_WIDTH, PRINT_HEIGHT, Bitmap.Config.RGB_565);
        mCanvas = new Canvas(mBitmap);
        mHeaderFooterHeight = isHeaderFooterOn == true ? SHOW_HEADER_FOOTER_SPACE : HIDE_HEADER_FOOTER_SPACE;
    }

    /**
     * Uses the given session if present, otherwise opens one by UUID, or by id when the UUID is
     * null. Writes one file per page as <inId>_<page>.jpg in the directory; for example, a
     * three-page memo with id 42 produces 42_1.jpg to 42_3.jpg.
     */
    public void convert2image(long inId, String inUuid, Session memoSession) throws Session.SessionException {

        Session session = memoSession;

        if (memoSession == null) {
            if (inUuid != null) {
                session = new Session(inUuid);
            } else {
                session = new Session(inId);
            }
        }

        String title = session.getTitle();
        String content = session.getContent();
        String lastModified = Utils.toCurrentDTFull(session.getLastModifiedAt());
        char[] tempPost;

        // Empty content becomes a single space so the loop still flushes once and at least one
        // page is written.
        if (TextUtils.isEmpty(content)) {
            tempPost = new char[] { ' ' };
        } else {
            // The combined "</p><p>" pair must be replaced before the single tags, or the
            // paragraph break would be lost.
            tempPost = content.replace("</p><p>",
                    "\n").replace("<p>", "")
                    .replace("</p>", "").toCharArray();
        }

        String file = "";
        int linePoint = 0;
        Rect bounds = new Rect();

        Bitmap img = null;
        int imageHeight = 0;

        // top of the part of a split image that is still to be drawn
        int localpoint = 0;
        int imageWidth = 0;
        // left edge of the next text line or image
        int drawPointX = 5;
        int countLineHeight = 0;

        Paint mainBG = new Paint();
        Paint textBG = new Paint();

        mainBG.setColor(Color.WHITE);
        textBG.setColor(Color.BLACK);

        float padding_top = TEXT_LINE;

        float lineHeight = textBG.descent() - textBG.ascent();
        int pageNum = 1;

        // Line pitch is the text height plus 20 percent, truncated; for example, a line height of
        // 14 gives (int) 16.8 = 16.
        int lineSpace = (int) (lineHeight + (padding_top * lineHeight));

        int firstLineHeight = lineSpace;

        // drawText uses y as the baseline, so the first baseline sits one line below the header
        // space.
        countLineHeight += firstLineHeight + mHeaderFooterHeight;

        mPageCount = 1;

        // Each pass fills and writes one page, and the loop ends only after the page holding the
        // last character is written.
        while(true) {
            initCanvas(mainBG);

            // The page is full once the next baseline passes the bottom header/footer space, which
            // is 772 with the footer on.
            for (; (linePoint < tempPost.length) && (countLineHeight <= PRINT_HEIGHT - mHeaderFooterHeight); linePoint++) {
                file = file + tempPost[linePoint];

                if (mIsPrintingImage && img != null) {
                    // Each slice is the page height minus both header/footer bands, 752 with them
                    // on. A 1600-high image is drawn as rows 0-752 and 752-1504 on two full pages,
                    // and its remaining 96 rows go on a third page where text then continues
                    // below.
                    if (imageHeight - localpoint > PRINT_HEIGHT - 2 * mHeaderFooterHeight) {
                        mCanvas.drawBitmap(img, new Rect(0, localpoint, imageWidth,
                                localpoint + PRINT_HEIGHT - 2 * mHeaderFooterHeight),
                                new Rect(drawPointX, mHeaderFooterHeight, imageWidth + drawPointX,
                                        PRINT_HEIGHT - mHeaderFooterHeight), mainBG);
                        localpoint += PRINT_HEIGHT - 2 * mHeaderFooterHeight;
                        countLineHeight = firstLineHeight + mHeaderFooterHeight;
                        // Breaking skips the loop increment, so the next page resumes at the same
                        // character and draws the next slice.
                        break;
                    } else {
                        int bottom = imageHeight - localpoint;

                        mCanvas.drawBitmap(img, new Rect(0, localpoint, imageWidth, imageHeight),
                                new Rect(drawPointX, mHeaderFooterHeight, imageWidth + drawPointX,
                                        mHeaderFooterHeight + bottom), mainBG);
                        countLineHeight += bottom;

                        mIsPrintingImage = false;

                        img.recycle();
                        // The character that ended the image tag was already handled.
                        file = "";
                        continue;
                    }
                }

                textBG.getTextBounds(file, 0, file.length(), bounds);

                // A line is flushed at a newline, at the last character, or when it reaches the
                // right margin. The width check also needs linePoint + 1 to be even, and it is
                // suppressed while the buffer holds an image tag so that the whole tag is
                // collected before it is parsed.
                if (((bounds.right >= mCanvas.getWidth() - PRINT_MARGIN_WIDTH)
                        && ((linePoint + 1) % 2 == 0) && !Pattern
                            .compile(SEARCH_IMAGE).matcher(file).find())
                        || (tempPost[linePoint] == '\n') // if paragraph is done.
                        || (linePoint == tempPost.length - 1)) // if post data is done.
                {
                    Matcher m = Pattern.compile(SEARCH_IMAGE).matcher(file);
                    if (!m.find()) {
                        int i = 0;
                        for (i = 0; i < SPECIAL_STRING.length; i++) {
                            file = file.replace(SPECIAL_STRING[i], SYMBOLS[i]);
                        }
                        drawPointX = 5;
                        mCanvas.drawText(file, drawPointX,
                                countLineHeight, textBG);
                        countLineHeight += lineSpace;
                        file = "";
                    } else {
                        try {
                            // The extra 1 skips the opening quote after "orientation=", so for
                            // orientation="90" the substring between the quotes is "90".
                            int orientationStart = file.indexOf(ORIENTATION_TAG)
                                                                + ORIENTATION_TAG.length() + 1;
                            int orientationEnd = file.indexOf('\"', orientationStart + 1);
                            int orientation = Integer.parseInt(file.substring(orientationStart,
                                    orientationEnd));

                            img = ImageUtil.decodeImageScaledIf(mContext, Uri.parse(m.group(1)),
                                    -1, orientation, IMAGE_WIDTH);

                            imageHeight = img.getHeight();
                            imageWidth = img.getWidth();

                            file = "";

                            if (Utils.isTablet()) {
                                // On tablets the image is centred, so a 330-wide image gets x =
                                // 247 - 165 = 82. drawPointX keeps this value until the next text
                                // line resets it to 5.
                                drawPointX = mCanvas.getWidth() / 2 - imageWidth / 2;
                            }

                            // An image that fits is drawn with its top at the current baseline.
                            // Otherwise the page is closed and the image is drawn as slices from
                            // the top of the next page.
                            if (imageHeight + countLineHeight < PRINT_HEIGHT - mHeaderFooterHeight) {
                                mCanvas.drawBitmap(img, drawPointX, countLineHeight, mainBG);
                                countLineHeight += imageHeight + lineSpace;

                                if (img != null) {
                                    img.recycle();
                                }
                            } else {
                                localpoint = 0;
                                countLineHeight = firstLineHeight + mHeaderFooterHeight;
                                mIsPrintingImage = true;
                                break;

                            }
                        } catch (IOException e) {
                            Logger.e(TAG, "convert2image", e);
                            file = "";
                        }
                    }
                }
            }

            // Every new page starts again at the first baseline below the header space.
            countLineHeight = firstLineHeight + mHeaderFooterHeight;

            setPage(inId, title, lastModified, pageNum++, lineSpace, textBG);

            if (linePoint >= tempPost.length) {
                break;
            }
        }
    }

    /**
     * Draws the title and date in the top band at y = lineHeight and the page label near the
     * bottom, then writes the shared bitmap as JPEG. It must therefore run after the page's
     * content is drawn and before initCanvas clears it. File errors are only logged, and
     * conversion continues with the next page.
     */
    private void setPage(long inId, String title, String date, int pageNum,
            float lineHeight,
            Paint bg) {

        try {

            if (mHeaderFooterHeight != HIDE_HEADER_FOOTER_SPACE) {
                mCanvas.drawText(title, 0, lineHeight, bg);
                mCanvas.drawText(date, PRINT_WIDTH - 135,
                        lineHeight, bg);

                String pageCount = String.format(mContext.getResources().getString(R.string.page)
                        + " : %d", mPageCount);
                mCanvas.drawText(pageCount, PRINT_WIDTH / 2 - 50, PRINT_HEIGHT - 5, bg);
                mPageCount++;
            }
            FileOutputStream fosImage = null;
            fosImage = new FileOutputStream(new File(mDirFile + "/" + inId + "_" + pageNum
                    + ".jpg"));
            mBitmap.compress(Bitmap.CompressFormat.JPEG, BITMAP_QUALITY, fosImage);

            fosImage.close();
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "createPage", e);
        } catch (IOException e) {
            Logger.e(TAG, "createPage", e);
        }

    }

    /**
     * Painting the full page white erases the previous page from the reused bitmap.
     */
    private void initCanvas(Paint bg) {
        mCanvas.drawRect(0, 0, PRINT_WIDTH, PRINT_HEIGHT, bg);
    }

    /**
     * After this the canvas draws into a recycled bitmap, so no further conversion may use this
     * instance.
     */
    public void releaseAll() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

}
