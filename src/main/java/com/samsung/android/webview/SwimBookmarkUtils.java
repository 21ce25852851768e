/*
 * Builds browser-bookmark and home-screen-shortcut intents and draws the shortcut's launcher
 * bitmap. The bookmark pair and the home-screen pair each first probe the PackageManager for a
 * handler, then build the matching intent. createLauncherIcon draws a bordered tile and either
 * scales the favicon into it or falls back to a coloured square showing one letter, taken from the
 * URL's domain or from the last shortcut title. The drawing helpers read sizes that
 * createLauncherIcon stores in static fields, and the letter fallback reads sTitle, which the
 * home-screen intent builder sets. Both values therefore come from the most recent call.
 */
package com.samsung.android.webview;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextPaint;
import android.util.Log;

import java.util.List;

final class SwimBookmarkUtils {

    private static final String CHROME_BROWSER = "com.google.android.apps.chrome";
    private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String TAG = "SwimBookmarkUtils";
    /**
     * Last shortcut title passed to createAddToHomeIntent, read later by getDefaultIconText when
     * the URL yields no letter.
     */
    private static String sTitle;
    private static float sDensity;
    private static int sShortcutSize;
    private static final String ICON_BG_COLOR = "#fafafa";
    private static final String ICON_BORDER_COLOR = "#40000000";
    private static final String DEFAULT_DOMINANT_COLOR = "#B0B0B0";
    private static final int DEFAULT_RGB_VALUE = 145;
    /**
     * Pixel sizes set on every createLauncherIcon call: sShortcutSize is the whole tile,
     * sGeneratedIconSize is the inner icon square.
     */
    private static int sGeneratedIconSize;
    /**
     * Optional colour source, set only once through setDominantColorObj.
     */
    private static IDominantColor sDominantColor;
    /**
     * Sentinel for no colour; as an ARGB int, -1 equals opaque white, so a provider answer of
     * white is also replaced by the default grey.
     */
    private static final int INVALID_DOMINANT_COLOR = -1;
    private static final int TOUCHICON_SIZE = 57;
    private static final int INSET_DIMENSION_FOR_TOUCHICON = 1;
    public static final String REUSE_URL_MATCHING_TAB_ELSE_NEW_TAB =
            "REUSE_URL_MATCHING_TAB_ELSE_NEW_TAB";
    /**
     * Colour components copied from the arguments of the most recent createLauncherIcon call.
     */
    public static int mRed;
    public static int mGreen;
    public static int mBlue;


    /**
     * Returns true if at least one activity accepts the same kind of bookmark intent that
     * createAddToBookmarkIntent would build, using placeholder title and url extras.
     */
    public static boolean isAddToBookmarkIntentSupported(Context context) {

        Intent intent = new Intent();
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(
                browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The default handler for a bare http VIEW decides the form: a CHROME_BROWSER match uses
        // its add-bookmark action, and anything else (including no handler) gets an INSERT on a
        // bookmarks content URI.
        if (resolveInfo != null
                && resolveInfo.activityInfo.name
                        .contains(CHROME_BROWSER)) {

            intent.setAction("com.android.chrome.ADDBOOKMARK");

        } else {

            String title = "dummy";
            String url = "http://google.com";
            intent.setAction(Intent.ACTION_INSERT);
            intent.setDataAndType(Uri
                    .parse("content://com.sec.android.app.sbrowser.browser/bookmarks"),
                    "vnd.android.cursor.dir/bookmark");
            intent.putExtra("title", title);
            intent.putExtra("url", url);

        }

        // An empty query result means no activity can handle the chosen form, so the feature is
        // reported as unsupported.
        List<ResolveInfo> activitiesCanHandle = context
                .getPackageManager().queryIntentActivities(
                        intent, PackageManager.GET_INTENT_FILTERS);
        return !activitiesCanHandle.isEmpty();

    }

	/**
	 * Uses the same branch test as isAddToBookmarkIntentSupported, so the two must be changed
	 * together or the check will approve an intent that nobody handles.
	 */
	public static Intent createAddToBookmarkIntent(Context context,
            String url, String title) {

        Intent intent = new Intent();
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(
                browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null
                && resolveInfo.activityInfo.name
                        .contains(CHROME_BROWSER)) {

            intent.setAction("com.android.chrome.ADDBOOKMARK");
            intent.putExtra("title", title);
            intent.putExtra("url", url);
        } else {

            intent.setAction(Intent.ACTION_INSERT);
            intent.setDataAndType(Uri
                    .parse("content://com.sec.android.app.sbrowser.browser/bookmarks"),
                    "vnd.android.cursor.dir/bookmark");
            intent.putExtra("title", title);
            intent.putExtra("url", url);
        }
        return intent;
    }

    /**
     * Supported when any broadcast receiver is registered for INSTALL_SHORTCUT, the action the
     * home-screen intents are sent with.
     */
    public static boolean isAddToHomeIntentSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(INSTALL_SHORTCUT);
        List<ResolveInfo> activitiesCanHandle = pm.queryBroadcastReceivers(i, 32);

        return !activitiesCanHandle.isEmpty();
    }

    /**
     * Delegates with only url, name and bitmap; the Context and colour arguments take no part in
     * the intent.
     */
    static Intent createAddToHomeIntent(Context context, String url, String name, Bitmap favIconBitmap , int rValue, int gValue, int bValue) {
        return createAddToHomeIntent(url, name, favIconBitmap);
    }

    /**
     * Wraps shortcutIntent in an INSTALL_SHORTCUT broadcast with name and bitmap extras.
     */
    static Intent createAddToHomeIntent(Intent shortcutIntent, String title, Bitmap favIcon, String urlBookmark) {
        String newBookmarkTitle = "";
        // Side effect: this title becomes the letter fallback for later generated icons.
        sTitle = title;

        Intent i = new Intent(INSTALL_SHORTCUT);
        i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        i.putExtra(Intent.EXTRA_SHORTCUT_NAME, sTitle);

        // A blank urlBookmark is only reported in the log when the shortcut intent carries no data
        // URI; the returned intent is the same either way.
        if (urlBookmark == null || urlBookmark.trim().length() == 0) {
            Uri shortcutUri = shortcutIntent.getData();
            if (shortcutUri != null) {
                newBookmarkTitle = shortcutUri.toString();
            } else {
                Log.e(TAG, "urlBookmark is null");
            }
        }

        i.putExtra(Intent.EXTRA_SHORTCUT_ICON,favIcon);
        return i;
    }

    /**
     * Builds a VIEW intent for url and passes url on as the bookmark string.
     */
    static Intent createAddToHomeIntent(String url, String title, Bitmap favIconBitmap) {

        Intent shortcutIntent = createShortcutIntent(url);
        return createAddToHomeIntent(shortcutIntent, title, favIconBitmap, url);
    }

    static Intent createShortcutIntent(String url) {
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Boolean extra that goes to whichever app opens the shortcut; its key is the public
        // REUSE_URL_MATCHING_TAB_ELSE_NEW_TAB constant.
        shortcutIntent.putExtra(REUSE_URL_MATCHING_TAB_ELSE_NEW_TAB, true);
        return shortcutIntent;
    }

    /**
     * Fills in the static sizes that the helpers need before drawing, so the helpers must not be
     * called before this method has run.
     */
    static Bitmap createLauncherIcon(Context context,Bitmap favicon, String urlBookmark, int rValue, int gValue, int bValue) {

        mRed = rValue;
        mGreen = gValue;
        mBlue = bValue;
        Bitmap scBitmap = null;
        final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        sDensity = context.getResources().getDisplayMetrics().density;
        Log.i(TAG,"createLauncherIcon : sDensity :: "+sDensity);
        sShortcutSize = (int)context.getResources().getDimension(R.dimen.shortcut_icon_size_dp);
        Log.i(TAG,"createLauncherIcon : sShortcutSize :: "+sShortcutSize);
        int shortRoundEdge = (int)context.getResources().getDimension(R.dimen.shortcut_icon_round_dp);
        Log.i(TAG,"createLauncherIcon : shortRoundEdge :: "+shortRoundEdge);
        sGeneratedIconSize = (int)context.getResources().getDimension(R.dimen.shortcut_gen_icon_size_dp);
        Log.i(TAG,"createLauncherIcon : sGeneratedIconSize :: "+sGeneratedIconSize);

        try {
            // If allocation itself throws OutOfMemoryError, scBitmap stays null and null is
            // returned; an error raised later returns the partly drawn bitmap.
            scBitmap = Bitmap.createBitmap(sShortcutSize, sShortcutSize, Bitmap.Config.ARGB_8888);
            Canvas scCanvas = new Canvas(scBitmap);

            // The outer rect is filled with the border colour, then the inner rect inset by one
            // pixel is filled with the background colour, which leaves a one-pixel rim.
            RectF mBgStkRect = new RectF(0, 0, sShortcutSize, sShortcutSize);
            RectF mBgRect = new RectF(1, 1, sShortcutSize - 1, sShortcutSize - 1);
            Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setColor(Color.parseColor(ICON_BORDER_COLOR));
            scCanvas.drawRoundRect(mBgStkRect, shortRoundEdge, shortRoundEdge, iconPaint);
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setColor(Color.parseColor(ICON_BG_COLOR));
            scCanvas.drawRoundRect(mBgRect, shortRoundEdge, shortRoundEdge, iconPaint);

            // With no favicon the letter tile is drawn; with a blank urlBookmark as well, only the
            // bordered background remains.
            if (favicon == null) {
                Log.i(TAG,"createLauncherIcon :: favicon == null :::::::::::: ");
                drawWidgetBackgroundToCanvas(context, scCanvas, 0, urlBookmark, 0);

            } else {
                // At densityDpi 640 the favicon must be at least TOUCHICON_SIZE (57) pixels in
                // both dimensions to be used directly.
                if (context.getResources().getDisplayMetrics().densityDpi == 640) {
                    if ((favicon.getWidth() >= TOUCHICON_SIZE && favicon.getHeight() >= TOUCHICON_SIZE)) {
                        Log.i(TAG,"createLauncherIcon :: 1st case ");
                        drawTouchIconToCanvas(context, favicon, scCanvas);

                    }else{

                        Log.i(TAG,"createLauncherIcon :: 2nd case ");
                        drawWidgetBackgroundToCanvas(context, scCanvas, 0, urlBookmark, 0);

                    }
                } else{

                    int smallestSide = am.getLauncherLargeIconSize();

                    // Otherwise the limit is half the launcher's large icon size, using integer
                    // division: for a size of 192 the limit is 96, so a 64x64 favicon gets the
                    // letter tile instead.
                    if ((favicon.getWidth() >= smallestSide/2 && favicon.getHeight() >= smallestSide/2)) {
                        Log.i(TAG,"createLauncherIcon :: 3rd case, icon.getWidth() : " + favicon.getWidth());
                        drawTouchIconToCanvas(context, favicon, scCanvas);
                    }else {
                        Log.i(TAG,"createLauncherIcon :: touch icon size is small:::::::::::: : " + favicon.getWidth());
                        drawWidgetBackgroundToCanvas(context, scCanvas, 0, urlBookmark, 0);
                    }
                }
                // Detaches the canvas from the bitmap once drawing is done; this is done only on
                // the favicon path.
                scCanvas.setBitmap(null);
            }
        } catch (OutOfMemoryError e) {
            // The error is logged and not rethrown, so callers must handle a null or incomplete
            // bitmap.
            Log.w(TAG, "OutOfMemoryError while trying to draw bitmap on canvas.");
        }
        return scBitmap;
    }

    /**
     * Draws a sGeneratedIconSize square in the dominant colour (or the default grey) with one
     * centred white letter.
     */
    private static Bitmap getDefaultIconText(Context context,String urlBookmark) {
        Canvas canvas;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        int defaultColor = INVALID_DOMINANT_COLOR;

        if (sDominantColor != null ) {
            defaultColor = sDominantColor.getDominantColor(urlBookmark);
        }
        if ( defaultColor == INVALID_DOMINANT_COLOR) {
            defaultColor = Color.parseColor(DEFAULT_DOMINANT_COLOR);
        }

        Log.i(TAG,"getDefaultIconText :: color :: "+defaultColor);

        // The domain initial is already uppercased; the sTitle fallback uses its first character
        // unchanged, and when both are empty no text is drawn.
        String text = getUrlDomainName(urlBookmark);
        String firstCharUpper = "";
        if (text != null && text.length() > 0) {
            firstCharUpper = firstCharUpper + text.toUpperCase().charAt(0);
        } else if (sTitle != null && sTitle.length() > 0) {
            firstCharUpper = firstCharUpper + sTitle.charAt(0);
        }

        // The dimension is truncated to int before rounding, so the rounding has no effect.
        int iconFontSize = Math.round((int) context.getResources().getDimension(R.dimen.shortcut_gen_icon_font_size_dp));
        RectF mDomainRect = new RectF(0, 0, sGeneratedIconSize, sGeneratedIconSize);
        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Log.i(TAG,"getDefaultIconText :: iconFontSize :: "+iconFontSize);
        TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // text will be written on top of canvas. so it using white color.
        mTextPaint.setColor(Color.WHITE);
        final Typeface font = Typeface.create("sec-roboto-light", Typeface.NORMAL);
        mTextPaint.setTypeface(font);
        mTextPaint.setTextSize(iconFontSize);

        // calculating Text Height
        Paint.FontMetrics textFontMetrics = mTextPaint.getFontMetrics();
        // Text box height runs from font top to bottom; because top is negative, -top is the
        // baseline offset from the top of the box.
        float mTextHeight = (float)Math.ceil(textFontMetrics.bottom - textFontMetrics.top);
        float mTextYOffset = -textFontMetrics.top;

        Bitmap icon = Bitmap.createBitmap(sGeneratedIconSize, sGeneratedIconSize, config);
        canvas = new Canvas(icon);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(defaultColor);
        canvas.drawRoundRect(mDomainRect, 0, 0, iconPaint);


        float textWidth = mTextPaint.measureText(firstCharUpper);

        float mTextXOffset = (sGeneratedIconSize - textWidth) / 2;
        // Centres the text box vertically, for example size 144, top -50, bottom 14 gives height
        // 64 and a baseline at 50 + (144 - 64) / 2 = 90.
        float startY = mTextYOffset + ((Math.max(sGeneratedIconSize, mTextHeight) - mTextHeight) / 2);
        canvas.drawText(firstCharUpper, mTextXOffset, Math.round(startY), mTextPaint);

        Log.i(TAG,"getDefaultIconText :: canvas2 :: "+canvas.getWidth());
        return icon;
    }

    /**
     * Returns only the uppercase first letter of the host, or an empty string for null or empty
     * input.
     */
    private static String getUrlDomainName(String urlBookmark) {

        String domain = "";
        if (urlBookmark == null || urlBookmark.isEmpty()) {
            Log.i(TAG, "getUrlDomainName :: error");
            return domain;
        }

        int doubleslash = urlBookmark.indexOf("://");
        if (doubleslash != -1) {
            urlBookmark = urlBookmark.substring(doubleslash + 3);
        }
        int end = urlBookmark.indexOf('/');
        end = end >= 0 ? end : urlBookmark.length();
        domain = urlBookmark.substring(0, end);
        domain = domain.replaceFirst("^www.*?\\.", "").replace("www.", "").replace("m.", "")
                .replace("mobile.", "");
        if (domain.length() > 0) {
            domain = "" + domain.toUpperCase().charAt(0);
        }
        return domain;
    }

    /**
     * Scales the whole touch icon into a centred sGeneratedIconSize square, with filtering to
     * smooth the resize.
     */
    private static void drawTouchIconToCanvas(Context context,Bitmap touchIcon, Canvas canvas) {
        Log.i(TAG,"drawTouchIconToCanvas :: touchIcon.getWidth() - "+touchIcon.getWidth());
        Log.i(TAG,"drawTouchIconToCanvas :: touchIcon.getHeight()- "+touchIcon.getHeight());
        // For example a 192 tile with a 144 icon gives a margin of 24 and bounds from 24 to 168.
        int margin = (sShortcutSize - sGeneratedIconSize)  / 2;
        Rect iconBounds = new Rect(margin, margin ,sGeneratedIconSize + margin, sGeneratedIconSize + margin);
        Rect src = new Rect(0, 0, touchIcon.getWidth(), touchIcon.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(touchIcon, src, iconBounds, paint);
    }

    /**
     * Only the first call that finds no provider set keeps its argument; a later call is ignored,
     * unless the earlier call passed null.
     */
    public static void setDominantColorObj(IDominantColor obj) {

        if (sDominantColor == null) {
            sDominantColor = obj;
        }
    }

    /**
     * Supplies a colour for a URL's letter tile, or INVALID_DOMINANT_COLOR to fall back to the
     * default grey.
     */
    public static interface IDominantColor {
        public abstract int getDominantColor(String urlBookmark);
    }

    private static void drawWidgetBackgroundToCanvas(Context context,Canvas canvas, int iconDensity,
                                              String urlBookmark, int color) {
        // A blank URL leaves the canvas untouched, so the tile shows only its background and
        // border.
        if ( urlBookmark == null || urlBookmark.trim().length() == 0 ) {
            Log.i(TAG,"drawWidgetBackgroundToCanvas :: error ");
            return ;
        }
        Bitmap favicon = getDefaultIconText(context,urlBookmark);
        // Centres the generated square within the shortcut tile, the same way
        // drawTouchIconToCanvas does.
        int margin = (sShortcutSize - favicon.getWidth())/2;
        Rect src = new Rect(0, 0, favicon.getWidth(), favicon.getHeight());
        Rect iconBounds = new Rect(margin, margin , favicon.getWidth() + margin,favicon.getHeight() + margin);

        Log.i(TAG,"drawWidgetBackgroundToCanvas :: touchIcon.getWidth() - "+favicon.getWidth());
        Log.i(TAG,"drawWidgetBackgroundToCanvas :: margin - "+margin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(favicon, src,iconBounds, paint);
        Log.i(TAG,"drawWidgetBackgroundToCanvas :: canvas :: "+canvas.getHeight());
    }

}
