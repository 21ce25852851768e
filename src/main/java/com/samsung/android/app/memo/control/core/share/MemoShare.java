/*
 * Builds a system share chooser for one memo: its plain text, HTML, subject, image URIs, voice URI
 * and an exported memo file. Callers set fields through the setters or run MemoShareTask, which
 * loads them by memo id on a background thread, writes the memo XML file and then calls share() on
 * the UI thread. share() builds the main intent, plus targeted intents for chosen packages, and
 * hands them to startChooser. startChooser wraps them in Intent.createChooser with a drop list
 * from filterResolveList. context must be set through the constructor, setContext or
 * share(Context) before any of these run.
 */
package com.samsung.android.app.memo.control.core.share;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.share.beam.XMLUtills;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.ImageViewActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.model.sync.SyncParseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemoShare {

    private static final String TAG = "MemoShare";

    /**
     * Package and activity names below are compared with ResolveInfo.activityInfo fields to give
     * some targets special intents or to drop them from the chooser.
     */
    public static final String BLUETHOOTH_APP_NAME = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
    private static final String DOCS_APP_NAME = "com.google.android.apps.docs.app.SendTextToClipboardActivity";
    private static final String KNOX_PKG = "com.sec.knox.switcher";
    private static final String MEMO_PKG_NAME_IN_KNOX = "sec_container_1.com.samsung.android.app.memo";
    public static final String BLUETHOOTH_KNOX_PKG_NAME = "com.sec.knox.bluetooth";
    public static final String BLUETHOOTH_PKG_NAME = "com.android.bluetooth";
    public static final String EMAIL_PKG_NAME = "com.samsung.android.email.provider";
    /**
     * Holds the same string as EMAIL_PKG_NAME, so the checks on either constant match the same
     * package.
     */
    public static final String SAMSUNG_MAIL_PKG_NAME = "com.samsung.android.email.provider";
    public static final String GOOGLE_DRIVE_PKG_NAME = "com.google.android.apps.docs";

    public static final String ANDROID_BEAM_PKG_NAME = "com.android.nfc";
    public static final String MEMO_PKG_NAME = "com.samsung.android.app.memo";
    public static final String WIFI_DIRECT = "com.samsung.android.app.FileShareClient";
    public static final String QCONNECT_PKG_NAME = "com.samsung.android.qconnect";
    public static final String WECHAT_PKG_NAME = "com.tencent.mm";
    private static final String QQ_PKG_NAME = "com.tencent.mtt";
    private static final String CLOUD189_PKG_NAME = "com.cn21.ecloud";
    public static final String SCLOUD_PKG_NAME = "com.samsung.multidevicecloud";
    private static final String WEIBO_PKG_NAME = "com.sina.weibo";
    private static final String FLIPBRD_CHN_PKG_NAME = "flipboard.cn";
    private static final String BAIDUCLOUD_PKG_NAME = "com.baidu.netdisk_ss";
    private static final String MAIL139_PKG_NAME = "cn.cj.pe";
    private static final String MOMENTS_PKG_NAME = "im.yixin";
    /**
     * Matched with startsWith, so every package under this prefix counts.
     */
    public static final String TENCET_PKG_PREFIX = "com.tencent.";
    /**
     * These three keys are put on the chooser's base intent in startChooser with 0 or 1 as the
     * value.
     */
    public static final String MORE_ACTIONS_PRINT = "more_actions_print";
    public static final String MORE_ACTIONS_SCREEN_MIRRORING = "more_actions_screen_mirroring";
    public static final String MORE_ACTIONS_CHANGE_PLAYER = "more_actions_change_player";
    public static final String FACEBOOK_PKG_NAME = "com.facebook.katana";
    public static final String YOUTUBE_PKG_NAME = "com.google.android.youtube";
    public static final String GOOGLE_HANGOUTS_PKG_NAME = "com.google.android.talk";
    public static final String QZONE_PKG_NAME = "com.qzone";
    public static final String KEY_PRINT_INVISIBLE = "MemoShare_print_invisible";

    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    public static final String MIME_TYPE_IMAGE_ALL = "image/*";
    public static final String MIME_TYPE_AUDIO_ALL = "audio/*";
    public static final String MIME_TYPE_AUDIO_MP4 = "audio/mp4";
    /**
     * MIME type of the exported memo file sent to the device-to-device targets in share().
     */
    public static final String MIME_TYPE_MEMO_FILE = "application/vnd.samsung.android.memo";

    // package names that receive the external file uri attachments on multi share
    public static final List<String> FILE_URI_MULTI_SHARE_PKG_LIST = new ArrayList<>(Arrays.asList(new String[]{
            MemoShare.QZONE_PKG_NAME, MemoShare.SCLOUD_PKG_NAME}));

    /**
     * Assigned in startChooser and read by filterResolveList, so filterResolveList needs
     * startChooser (or another assignment) to run first.
     */
    private PackageManager mPm = null;

    /**
     * Extra key and value put on the chooser intent and on each targeted intent built in share().
     */
    private final String IMAGE_PICKER_THEME = "theme";
    private final int LIGHT_THEME = 2;

    /**
     * attachmentList is rebuilt by share(Context), shareOnSConnect and MemoShareTask;
     * externalAttachmentList comes from XMLUtills.getUriList and is only sent to file-URI targets.
     */
    private ArrayList<Uri> attachmentList, imageAttachmentList, externalAttachmentList;
    private Uri voiceAttachment;
    private String text, htmlText, title, subject;

    /**
     * Inner intent taken from the chooser's EXTRA_INTENT; filterResolveList reads its action.
     */
    private Intent target;
    
    /**
     * When true, share() skips the device-transfer memo-file intents. filterResolveList resets it
     * to false, so it lasts for one chooser launch.
     */
    private boolean fromSelectMode = false;
    private Context context, mContextForUtils;

    /**
     * Set in MemoShareTask.doInBackground; share() then builds file-URI intents for the matching
     * packages.
     */
    private boolean isFileUriShareNeeded = false;

    private boolean isFromImageViewer = false;
    /**
     * When true, device-transfer targets get the first attachment as a single image instead of the
     * memo file.
     */
    public boolean isSingleImageShare = false;

    private boolean isPrintInvisible = false;

    /**
     * Stays null until shareMemoFile, shareOnSConnect or the task writes the memo file; the task
     * does not write it again once it is set.
     */
    private Uri memoFileUri;

    /**
     * Leaves context null, so setContext or share(Context) must be called before share().
     */
    public MemoShare() {
        memoFileUri = null;
    }

    public MemoShare(Activity context) {
        memoFileUri = null;
        this.context = context;
        this.mContextForUtils = context;
    }

    public void setVoiceAttachment(Uri voiceAttachment) {
        this.voiceAttachment = voiceAttachment;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIsFromImageViewer(boolean isFromImageViewer) {
        this.isFromImageViewer = isFromImageViewer;
    }

    /**
     * replaceCBChars runs only on non-empty input; null and "" are stored unchanged.
     */
    public void setHtmlText(String htmlText) {
        this.htmlText = !TextUtils.isEmpty(htmlText)
                ? SyncParseUtils.replaceCBChars(htmlText) : htmlText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFromSelectMode(boolean select) {
        fromSelectMode = select;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Changes only context, not mContextForUtils.
     */
    public void setContext(Activity context) {
        this.context = context;
    }

    /**
     * Stores the list reference; share(Context) and the task copy its elements into
     * attachmentList.
     */
    public void setImageAttachmentList(ArrayList<Uri> attachmentList) {
        this.imageAttachmentList = attachmentList;
    }

    public void setPrintInvisible(boolean invisible) {
        isPrintInvisible = invisible;
    }

    /**
     * Share the data using system Intent.
     */
    public void share() {
        // Picks between two shapes: with attachments, a SEND_MULTIPLE image intent plus alternate
        // text-only and per-app intents; without them, a plain-text SEND intent. In both shapes,
        // device-transfer targets get a memo-file intent in the initial list.
        Logger.d("share test", "share() running");
        Intent mTextIntent = new Intent(Intent.ACTION_SEND);
        mTextIntent.setType(MIME_TYPE_TEXT_PLAIN);

        // Uses the caller's title, else the default share string; startChooser later reads this
        // extra as the chooser title.
        mTextIntent.putExtra(Intent.EXTRA_TITLE,
                (title != null) ? title : context.getResources().getText(R.string.string_share));

        // A lone newline next to attachments is dropped, so no EXTRA_TEXT is sent and the
        // text-only target pass below is skipped.
        if (attachmentList != null && text != null
                && (attachmentList.size() != 0) && text.equals("\n")) {
            text = null;
        }
        
        Intent mSendIntent; // Multiple Send Intent
        final Intent chooserIntent;
        final List<Intent> excludeIntents = new ArrayList<>();
        final List<Intent> initialIntentList = new ArrayList<>();
        final Intent[] extraIntents;
        if (text != null) {
            mTextIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        if (!TextUtils.isEmpty(subject)) {
            mTextIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // Attachment branch: attachmentList is non-null and non-empty.
        if (attachmentList != null && (attachmentList == null || !attachmentList.isEmpty())) {
            mSendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            // File type instead of text/plain
            mSendIntent.setType(MIME_TYPE_IMAGE_ALL);

            if (text != null) {
                mSendIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (htmlText != null) {
                mSendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
            }
            if (!TextUtils.isEmpty(subject)) {
                mSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            mSendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentList);
            mSendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Sends audio/mp4 when there is exactly one attachment and a voice URI is set. In the
            // task's list that combination means the single entry is the voice file.
            if (attachmentList.size() == 1 && isAudioInAttachment()) {
                mSendIntent.setType(MIME_TYPE_AUDIO_MP4);
            }

            // Setting Intent for Contextual Popup
            chooserIntent = (Intent) mSendIntent.clone();
            chooserIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);

            PackageManager pm;
            List<ResolveInfo> multiShareResInfo;
            Intent mNonTextImageIntent, memoFileShareIntent;
            String packageName;
            ResolveInfo ri;
            int listSize;

            pm = context.getPackageManager();
            // Every activity that accepts the multi-image intent is visited to grant URI access
            // and to decide which targeted intents to add.
            multiShareResInfo = pm.queryIntentActivities(mSendIntent, PackageManager.GET_META_DATA);
            listSize = multiShareResInfo.size();
            for (int i = 0; i < listSize; i++) {
                packageName = multiShareResInfo.get(i).activityInfo.packageName;

                ri = multiShareResInfo.get(i);
                // Each resolving package gets read access to every attachment URI, not only the
                // one the user picks.
                for (Uri uri : attachmentList) {
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                if (packageName.equals(SAMSUNG_MAIL_PKG_NAME)) {
                    // Removes the HTML extra from mSendIntent itself, the intent later stored as
                    // EXTRA_INTENT. The clone from the line above still holds it.
                    mSendIntent.removeExtra(Intent.EXTRA_HTML_TEXT);
                }

                // In this mode, if Beam resolves and the share is not from select mode, a toast is
                // shown and share() returns without opening any chooser.
                if (!fromSelectMode && packageName.equals(ANDROID_BEAM_PKG_NAME)
                        && SharedPref.isAFWMode(context)) {
                    Utils.showToast(context, R.string.unable_to_transfer_content);
                    return;
                }

                // Outside select mode, Bluetooth, Wi-Fi Direct, quick-connect and Beam targets get
                // the memo file, or a single image, through EXTRA_INITIAL_INTENTS;
                // filterResolveList drops their plain entries.
                if (!fromSelectMode && (packageName.equals(BLUETHOOTH_PKG_NAME)
                        || packageName.equals(WIFI_DIRECT)
                        || packageName.equals(QCONNECT_PKG_NAME)
                        || packageName.equals(ANDROID_BEAM_PKG_NAME)
                        || packageName.equals(BLUETHOOTH_KNOX_PKG_NAME))) {
                    if (isSingleImageShare) {
                        Intent imageIntent = new Intent(Intent.ACTION_SEND);
                        imageIntent.setType(MIME_TYPE_IMAGE_ALL);
                        imageIntent.putExtra(Intent.EXTRA_STREAM, attachmentList.get(0));
                        memoFileShareIntent = imageIntent;
                    } else {
                        // Only the quick-connect package gets SEND_MULTIPLE here; the stream extra
                        // is still one memoFileUri, which may be null if no file was written.
                        memoFileShareIntent = new Intent((packageName.equals(QCONNECT_PKG_NAME))
                                ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                        memoFileShareIntent.setType(MIME_TYPE_MEMO_FILE);
                        memoFileShareIntent.putExtra(Intent.EXTRA_STREAM, memoFileUri);
                    }
                    memoFileShareIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);
                    memoFileShareIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    initialIntentList.add(memoFileShareIntent);
                }

                // The email package gets its own SEND_MULTIPLE copy with text, subject and
                // attachments as an alternate intent. EXTRA_TEXT is put even when text is null.
                if (packageName.equals(EMAIL_PKG_NAME)) {
                    mNonTextImageIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    mNonTextImageIntent.setType(MIME_TYPE_IMAGE_ALL);
                    mNonTextImageIntent.putExtra(Intent.EXTRA_TEXT, text);
                    if (!TextUtils.isEmpty(subject)) {
                        mNonTextImageIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    mNonTextImageIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);
                    mNonTextImageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentList);
                    mNonTextImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (attachmentList.size() == 1 && isAudioInAttachment()) {
                        mNonTextImageIntent.setType(MIME_TYPE_AUDIO_MP4);
                    }

                    mNonTextImageIntent.setComponent(new ComponentName(packageName,
                            ri.activityInfo.name));
                    excludeIntents.add(mNonTextImageIntent);
                }

                // This package gets a text-only SEND intent instead of the images.
                if (packageName.equals(FACEBOOK_PKG_NAME)) {
                    mNonTextImageIntent = new Intent(Intent.ACTION_SEND);
                    mNonTextImageIntent.setType(MIME_TYPE_TEXT_PLAIN);
                    mNonTextImageIntent.putExtra(Intent.EXTRA_TEXT, text);

                    mNonTextImageIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    excludeIntents.add(mNonTextImageIntent);
                }

                if (isFileUriShareNeeded) {
                    // File-URI packages receive externalAttachmentList; LabeledIntent keeps the
                    // app's own label and icon source package in the chooser.
                    if (packageName.startsWith(TENCET_PKG_PREFIX) || FILE_URI_MULTI_SHARE_PKG_LIST.contains(packageName)) {
                        mNonTextImageIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        mNonTextImageIntent.setType(MIME_TYPE_IMAGE_ALL);
                        if (text != null) {
                            mNonTextImageIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        if (htmlText != null) {
                            mNonTextImageIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
                        }

                        mNonTextImageIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);
                        if (!TextUtils.isEmpty(subject)) {
                            mNonTextImageIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }
                        mNonTextImageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, externalAttachmentList);
                        mNonTextImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        mNonTextImageIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        excludeIntents.add(new LabeledIntent(mNonTextImageIntent, packageName, String.valueOf(ri.loadLabel(pm)), 0));
                    }
                }
            }

            // add text-only targets that are not already offered for the multi share
            if (text != null && !text.trim().isEmpty()) {
                int resListSize;
                // Text-only targets are queried without GET_META_DATA, since only package and
                // activity names are used.
                List<ResolveInfo> resInfo = pm.queryIntentActivities(mTextIntent, 0);
                resListSize = resInfo.size();
                for (int i = 0; i < resListSize; i++) {
                    ResolveInfo info = resInfo.get(i);
                    boolean bIsAlreadyAdded = false;

                    packageName = info.activityInfo.packageName;
                    // The three extra package checks sit inside this loop, so they only apply when
                    // the multi-share list is non-empty. If listSize is 0, those packages are
                    // still added as text targets.
                    for (int j = 0; j < listSize; j++) {
                        String multiSharePackageName = multiShareResInfo.get(j).activityInfo.packageName;
                        if (multiSharePackageName.equals(packageName)
                                || CLOUD189_PKG_NAME.equals(packageName)
                                || WEIBO_PKG_NAME.equals(packageName)
                                || FLIPBRD_CHN_PKG_NAME.equals(packageName)) {
                            bIsAlreadyAdded = true;
                            break;
                        }
                    }

                    // The memo app itself and one more hard-coded package are never offered as
                    // text targets.
                    if (!bIsAlreadyAdded
                            && !MEMO_PKG_NAME.equals(packageName)
                            && !"com.sec.chaton".equals(packageName)) {
                        Intent targetIntent = new Intent();
                        targetIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                        targetIntent.setAction(Intent.ACTION_SEND);
                        targetIntent.setType(MIME_TYPE_TEXT_PLAIN);
                        targetIntent.putExtra(Intent.EXTRA_TEXT, text);
                        excludeIntents.add(new LabeledIntent(targetIntent, packageName,
                                String.valueOf(info.loadLabel(pm)), 0));
                    }
                }
            }

            chooserIntent.putExtra(Intent.EXTRA_INTENT, mSendIntent);
            // Becomes EXTRA_ALTERNATE_INTENTS in startChooser.
            extraIntents = excludeIntents.toArray(new Intent[excludeIntents.size()]);
        } else {
            // Text-only branch: the chooser wraps mTextIntent, and only device-transfer and drive
            // targets get extra intents.
            chooserIntent = (Intent) mTextIntent.clone();
            chooserIntent.putExtra(Intent.EXTRA_INTENT, mTextIntent);
            chooserIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);

            PackageManager pm;

            Intent mNonTextImageIntent, memoFileShareIntent;
            String packageName;
            ResolveInfo ri;
            List<ResolveInfo> resInfo;
            int listSize;
            pm = context.getPackageManager();
            resInfo = pm.queryIntentActivities(mTextIntent, PackageManager.GET_META_DATA);
            listSize = resInfo.size();

            for (int i = 0; i < listSize; i++) {
                ri = resInfo.get(i);
                packageName = ri.activityInfo.packageName;

                if (!fromSelectMode && packageName.equals(ANDROID_BEAM_PKG_NAME)
                        && SharedPref.isAFWMode(context)) {
                    Utils.showToast(context, R.string.unable_to_transfer_content);
                    return;
                }

                if (!fromSelectMode && (packageName.equals(BLUETHOOTH_PKG_NAME)
                        || packageName.equals(WIFI_DIRECT)
                        || packageName.equals(ANDROID_BEAM_PKG_NAME)
                        || packageName.equals(QCONNECT_PKG_NAME)
                        || packageName.equals(BLUETHOOTH_KNOX_PKG_NAME))) {
                    // Unlike the attachment branch, this always sends the memo file, ignoring
                    // isSingleImageShare.
                    memoFileShareIntent = new Intent(Intent.ACTION_SEND);
                    memoFileShareIntent.setType(MIME_TYPE_MEMO_FILE);
                    memoFileShareIntent.putExtra(Intent.EXTRA_STREAM, memoFileUri);
                    memoFileShareIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);
                    memoFileShareIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    initialIntentList.add(memoFileShareIntent);
                } else if (packageName.equals(GOOGLE_DRIVE_PKG_NAME)) {
                    mNonTextImageIntent = new Intent(mTextIntent);
                    if (mNonTextImageIntent.hasExtra(Intent.EXTRA_SUBJECT)) {
                        mNonTextImageIntent.removeExtra(Intent.EXTRA_SUBJECT);
                    }
                    if (!TextUtils.isEmpty(subject)) {
                        mNonTextImageIntent.putExtra(Intent.EXTRA_SUBJECT, subject + ".txt");
                    }

                    mNonTextImageIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    excludeIntents.add(mNonTextImageIntent);
                }
            }

            extraIntents = excludeIntents.toArray(new Intent[excludeIntents.size()]);
        }

        // Empty when no device-transfer target resolved or when in select mode.
        final Intent[] extraInitialIntents = initialIntentList.toArray(new Intent[initialIntentList.size()]);

        startChooser(chooserIntent, extraInitialIntents, extraIntents);
    }

    /**
     * Share the data using the given context.
     * 
     * @param context
     */
    public void share(Context context) {
        // Starts a fresh list holding only the image attachments. The voice URI is not added here,
        // though isAudioInAttachment still reads voiceAttachment.
        attachmentList = new ArrayList<>();
        Logger.d("share test", "share(context) running");
        this.context = context;
        mContextForUtils = context;
        if (imageAttachmentList != null) {
            attachmentList.addAll(imageAttachmentList);
        }
        share();
    }

    /**
     * Returns "" when MemoDataHandler throws. The id is narrowed to int for the lookup.
     */
    private String getHtmlContent(Activity mActivity, long id) {
        String htmlText = "";
        try {
            htmlText = MemoDataHandler.getContent(mActivity, (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d(TAG, "getHtmlContent", e);
        }
        return htmlText;
    }

    /**
     * Returns null when the lookup throws.
     */
    private Uri getVoiceUri(Activity mActivity, long id) {
        Uri Uri = null;
        try {
            Uri = MemoDataHandler.getVoiceUri(mActivity, (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d(TAG, "getVoiceUri", e);
        }
        return Uri;
    }

    /**
     * Returns null when content loading throws; callers store it through setImageAttachmentList,
     * and later reads check for null.
     */
    private ArrayList<Uri> getImageUriList(Activity mActivity, long id) {
        String htmlContent;

        ArrayList<Uri> imageUris = null;

        try {
            htmlContent = MemoDataHandler.getContent(mActivity, (int) id);
            imageUris = ImageUtil.getImageUriList(htmlContent);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d(TAG, "getImageUris", e);
        }

        return imageUris;
    }

    /**
     * Returns "" when the lookup throws; the task then turns "" into a null subject.
     */
    private String getTitle(Activity mActivity, long id) {
        String title = "";

        try {
            title = MemoDataHandler.getMemoTitle(mActivity, (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d(TAG, "getText", e);
        }
        return title;
    }

    /**
     * A failed load leaves htmlText as "", which is still passed to HtmlUtil for conversion.
     */
    private String getText(Activity mActivity, long id) {

        String htmlText = "";

        try {
            htmlText = MemoDataHandler.getContent(mActivity, (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d(TAG, "getText", e);
        }

        return HtmlUtil.getPlainTextFromHTML(htmlText, mActivity, null, -1);
    }

    /**
     * Only tells whether a voice URI has been set, not whether it is in attachmentList.
     */
    private boolean isAudioInAttachment() {
        return voiceAttachment != null;
    }

    public Uri shareMemoFile() {
        ((SessionUpdateInterfaceForMemoShare) context).updateSessionOnMemoShare();
        XMLUtills utills = new XMLUtills(context);
        // -1 is the same value the task uses for "no memo id"; a null path yields a null URI.
        String path = utills.createXMLFile(-1);
        return (path != null) ? Uri.fromFile(new File(path)) : null;
    }

    public void shareOnSConnect() {
        attachmentList = new ArrayList<>();
        memoFileUri = shareMemoFile();
        // The list holds just the memo file URI, which is null when no file was written.
        attachmentList.add(memoFileUri);
        final Intent sconnectIntent = new Intent();
        sconnectIntent.setAction("com.samsung.android.sconnect.START");
        // Needed because context may not be an Activity.
        sconnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (attachmentList != null) {
            sconnectIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentList);
            try {
                context.startActivity(sconnectIntent);
            } catch (ActivityNotFoundException e) {
                Logger.e(TAG, "MemoShare", e);
                // Shown when no activity handles the start action.
                Utils.showToast(context, R.string.failed_to_enable_quickconnect);
            }
        }
    }

    /**
     * Inner class: it reads and writes the enclosing MemoShare's fields from doInBackground, and
     * calls share() in onPostExecute on the UI thread.
     */
    public class MemoShareTask extends AsyncTask<Void, Integer, Void> {

        Activity mActivity;
        ProgressDialog mProgress;
        long id;
        XMLUtills xmlUtils;
        boolean showGoToPermissionDialog;

        public MemoShareTask(Activity activity, long param) {
            mActivity = activity;
            id = param;
            // Built with the outer context, not the activity argument, so the outer context must
            // be set before the task is constructed.
            xmlUtils = new XMLUtills(context);
        }

        @Override
        protected void onPreExecute() {

            // Blocks the screen with a non-cancelable dialog until onPostExecute dismisses it.
            mProgress = ProgressDialog
                    .show(mActivity, "", mActivity.getResources().getString(
                            R.string.please_wait));
            mProgress.setCancelable(false);
            mProgress.isIndeterminate();
            mProgress.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // An id of -1 skips loading and shares whatever the setters already stored.
            if (id != -1) {
                String titleForTextPlain = getTitle(mActivity, id);
                // Text and HTML are loaded only if the caller has not set them, while images,
                // voice and title below are always overwritten.
                if (text == null) {
                    setText(getText(mActivity, id));
                }
                if (htmlText == null) {
                    setHtmlText(getHtmlContent(mActivity, id));
                }

                setImageAttachmentList(getImageUriList(mActivity, id));

                Uri voicePath = getVoiceUri(mActivity, id);
                if (voicePath != null && !voicePath.equals(Uri.EMPTY)) {
                    // The stored voice value is appended as a path segment to
                    // MemoContract.BASE_URI_FILE; a null or Uri.EMPTY value leaves voiceAttachment
                    // unchanged.
                    Uri voiceUri = Uri.withAppendedPath(
                            MemoContract.BASE_URI_FILE,
                            voicePath.toString());
                    setVoiceAttachment(voiceUri);
                }
                // Chooser title; the memo's own title goes into the subject instead.
                setTitle(mActivity.getText(R.string.share_via).toString());

                // An empty title becomes a null subject, so share() adds no EXTRA_SUBJECT; a null
                // title leaves any earlier subject in place.
                if (titleForTextPlain != null) {
                    if (titleForTextPlain.equals("")) {
                        titleForTextPlain = null;
                    }
                    setSubject(titleForTextPlain);
                }
            }
            // Images first, then voice; share() reads this list later.
            attachmentList = new ArrayList<>();

            if (imageAttachmentList != null) {
                attachmentList.addAll(imageAttachmentList);
            }
            if (voiceAttachment != null) {
                attachmentList.add(voiceAttachment);
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            // The memo file is written once per MemoShare; a later run reuses memoFileUri.
            if (memoFileUri == null) {
                // Only MemoContentActivity triggers the session update, through the outer context
                // cast.
                if (mActivity instanceof MemoContentActivity) {
                    ((SessionUpdateInterfaceForMemoShare) context).updateSessionOnMemoShare();
                }
                // False when the only attachment is the voice file. For example, one voice URI and
                // no images gives size 1 with audio set, so the result is false whatever Utils
                // reports.
                isFileUriShareNeeded = (attachmentList.size() != 1 || !isAudioInAttachment()) && Utils.isFileUriShareNeeded(mActivity);

                // Without read-storage permission (except from ImageViewActivity), the task
                // returns before writing the file. memoFileUri stays null, so onPostExecute shares
                // only when id is -1.
                if ((mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && !(mActivity instanceof ImageViewActivity)) {
                    SharedPreferences permissionStatus = mActivity.getSharedPreferences("Permission_state", Context.MODE_PRIVATE);
                    showGoToPermissionDialog = false;
                    // When no rationale should be shown and the preference records an earlier
                    // request, a settings dialog is shown after the task; otherwise the permission
                    // is requested again.
                    if (!mActivity.shouldShowRequestPermissionRationale(Utils.mREAD_EXTERNAL_STORAGE_PERMISSION[0])
                            && permissionStatus.getBoolean(Utils.getPermissionGroupName(mActivity, Utils.mREAD_EXTERNAL_STORAGE_PERMISSION[0]), false)) {
                        showGoToPermissionDialog = true; // Show GoToPermissionDialog.
                    } else {
                        mActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Utils.REQUEST_STORAGE_SHARE);
                    }
                    return null;
                }

                // Tells XMLUtills whether to also write external file copies, whose URIs
                // getUriList returns.
                xmlUtils.setNeedExternalFileCreation(isFileUriShareNeeded);
                String path = xmlUtils.createXMLFile(id);
                if (path != null) {
                    memoFileUri = Uri.fromFile(new File(path));
                }
            }
            // Reached only when the permission check passed or memoFileUri was already set.
            externalAttachmentList = xmlUtils.getUriList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An IllegalArgumentException from dismiss is ignored, and the reference is cleared
            // either way.
            try {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            } catch (IllegalArgumentException e) {
            } finally {
                mProgress = null;
            }

            if (showGoToPermissionDialog) {
                Utils.showGoToPermissionDialog(mActivity, Utils.REQUEST_STORAGE_SHARE, Utils.mREAD_EXTERNAL_STORAGE_PERMISSION);
            }

            // Shares once a memo file exists, or when no memo id was given.
            if (memoFileUri != null || id == -1) {
                share();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Does nothing unless the intent carries an EXTRA_INTENT; share() always puts one there.
     */
    public void startChooser(Intent intent, Intent[] initialIntent, Intent[] extraIntents) {
        Logger.d(TAG, "startChooser");
        mPm = context.getPackageManager();
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target != null) {
            this.target = target;
            ArrayList<ComponentName> dropList;

            intent.putExtra(MORE_ACTIONS_CHANGE_PLAYER, 0);
            intent.putExtra(MORE_ACTIONS_SCREEN_MIRRORING, 0);
            // Print is offered (1) only when the caller has not hidden it and none of the Utils
            // mode checks is true; otherwise 0.
            intent.putExtra(MORE_ACTIONS_PRINT, ((!isPrintInvisible && !Utils
                            .isKnoxMode() && !Utils.IS_RUNNING_UNDER_KNOX && !Utils.isUPSM()) ? 1
                            : 0));
            if (isFromImageViewer) {
                intent.putExtra("simple_sharing_force_disable", 1);
            }
            // Falls back to the default share string when no EXTRA_TITLE is present.
            Intent chooserIntent = Intent.createChooser(intent,
                    (intent.hasExtra(Intent.EXTRA_TITLE)) ? intent.getStringExtra(Intent.EXTRA_TITLE)
                            : context.getResources().getText(R.string.string_share));

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntent);

            chooserIntent.putExtra(Intent.EXTRA_ALTERNATE_INTENTS, extraIntents);
            // Computed against the inner intent, so it covers every app that would resolve it.
            dropList = filterResolveList(this.target, true);
            // Custom extra key read by the chooser; it carries the components to hide.
            chooserIntent.putParcelableArrayListExtra("extra_chooser_droplist", dropList);

            context.startActivity(chooserIntent);
        }
    }

    /**
     * Sorts each resolving activity into three drop rules: the memo app and container packages
     * always; device-transfer, YouTube and one docs activity when fromUniversalListDialog is true;
     * and packages that share() covers with alternate intents, depending on the target action.
     */
    public ArrayList<ComponentName> filterResolveList(final Intent target, boolean fromUniversalListDialog) {
        Logger.d(TAG, "filterResolveList");
        if (this.mContextForUtils == null) {
            // Fills mContextForUtils from context when unset.
            this.mContextForUtils = getContext();
        }
        ArrayList<ComponentName> dropList = new ArrayList<>();
        // The query uses the target parameter, while the action tests below read the field
        // this.target set in startChooser.
        List<ResolveInfo> list = mPm.queryIntentActivities(target, PackageManager.GET_META_DATA);
        String packageNameStr, activityNameStr;
        for (ResolveInfo ri : list) {
            packageNameStr = ri.activityInfo.packageName;
            activityNameStr = ri.activityInfo.name;
            // The memo app and its container copies are always hidden, so a memo is never shared
            // back into itself.
            if (MemoShare.MEMO_PKG_NAME.equals(packageNameStr)
                    || MemoShare.MEMO_PKG_NAME_IN_KNOX.equals(packageNameStr)
                    || KNOX_PKG.equals(packageNameStr)) {
                dropList.add(new ComponentName(packageNameStr, activityNameStr));
            } else if (fromUniversalListDialog
                    && (DOCS_APP_NAME.equals(activityNameStr) || BLUETHOOTH_PKG_NAME
                            .equals(packageNameStr) || BLUETHOOTH_KNOX_PKG_NAME
                            .equals(packageNameStr)
                            || BLUETHOOTH_APP_NAME.equals(activityNameStr)
                            || WIFI_DIRECT.equals(packageNameStr)
                            || ANDROID_BEAM_PKG_NAME.equals(packageNameStr)
                            || YOUTUBE_PKG_NAME.equals(packageNameStr)
                            || QCONNECT_PKG_NAME.equals(packageNameStr))) {
                dropList.add(new ComponentName(packageNameStr, activityNameStr));
            } else if ((this.target.getAction().equals(Intent.ACTION_SEND_MULTIPLE) 
                    && (packageNameStr.startsWith(TENCET_PKG_PREFIX)
                            || FILE_URI_MULTI_SHARE_PKG_LIST.contains(packageNameStr) 
                            || MOMENTS_PKG_NAME.equals(packageNameStr)
                            || MAIL139_PKG_NAME.equals(packageNameStr)
                            || CLOUD189_PKG_NAME.equals(packageNameStr)
                            || FLIPBRD_CHN_PKG_NAME.equals(packageNameStr)
                            || BAIDUCLOUD_PKG_NAME.equals(packageNameStr)
                            || QQ_PKG_NAME.equals(packageNameStr)
                            || WEIBO_PKG_NAME.equals(packageNameStr) 
                            || SAMSUNG_MAIL_PKG_NAME.equals(packageNameStr) 
                            || FACEBOOK_PKG_NAME.equals(packageNameStr) 
                            || QCONNECT_PKG_NAME.equals(packageNameStr)))
                    || (this.target.getAction().equals(Intent.ACTION_SEND)) && GOOGLE_DRIVE_PKG_NAME.equals(packageNameStr)) {
                dropList.add(new ComponentName(packageNameStr, activityNameStr));
            }
        }
        // Clears select mode so the next share() builds device-transfer intents again unless the
        // flag is set anew.
        fromSelectMode = false;
        return dropList;
    }

    /**
     * Implemented by the context passed in; shareMemoFile and the task call it before writing the
     * memo file.
     */
    public interface SessionUpdateInterfaceForMemoShare {
        void updateSessionOnMemoShare();
    }
}
