/*
 * Builds and launches share choosers for one memo: a text or memo-file send when there are no
 * attachments, or a SEND or SEND_MULTIPLE of image and audio Uris with ClipData when there are.
 * Callers fill fields through the setters, then call share(Context), or run MemoShareTask, which
 * first writes the memo XML file off the UI thread and then calls share(). share() queries the
 * PackageManager and gives transfer-style packages a memo-file intent and other apps a text
 * intent, then hands everything to startChooser, which adds a drop list from filterResolveList.
 * The second startChooser builds its own label-sorted list through addUnfilteredToRList and
 * createTargetShareIntents. The instance fields attachmentList, target, mPm, fromSelectMode and
 * targetedShareIntents carry state between these calls, so filterResolveList needs mPm and target
 * set first.
 */
package com.samsung.android.app.memo.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.android.app.memo.MemoContentActivity;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.share.beam.XMLUtills;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.utils.SharedPref;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MemoShare {
    private static final String TAG = MemoShare.class.getSimpleName();

    public static final String ANDROID_FOR_WORK_PKG_NAME = "android";
    public static final String ANDROID_BEAM_PKG_NAME = "com.android.nfc";
    public static final String BLUETHOOTH_PKG_NAME = "com.android.bluetooth";
    public static final String BLUETHOOTH_APP_NAME = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
    public static final String BLUETHOOTH_KNOX_PKG_NAME = "com.sec.knox.bluetooth";
    public static final String SCLOUD_PKG_NAME = "com.samsung.multidevicecloud";
    public static final String SCONNECT_PKG_NAME = "com.samsung.android.sconnect";
    public static final String GOOGLE_DRIVE_PKG_NAME = "com.google.android.apps.docs";
    public static final String YOUTUBE_PKG_NAME = "com.google.android.youtube";
    public static final String MEMO_PKG_NAME = "com.samsung.android.app.memo";
    private static final String MEMO_PKG_NAME_IN_KNOX = "sec_container_1." + MEMO_PKG_NAME;
    private static final String KNOX_PKG = "com.sec.knox.switcher";
    public static final String CLIP_DATA_LABEL = "Clipdata from Memo";
    public static final String FACEBOOK_PKG_NAME = "com.facebook.katana";
    public static final String QZONE_PKG_NAME = "com.qzone";
    private static final String WECHAT_PKG_NAME = "com.tencent.mm";
    private static final String WEIBO_PKG_NAME = "com.sina.weibo";
    private static final String FLIPBRD_CHN_PKG_NAME = "flipboard.cn";
    private static final String QQ_PKG_NAME = "com.tencent.mtt";
    private static final String CLOUD189_PKG_NAME = "com.cn21.ecloud";
    private static final String BAIDUCLOUD_PKG_NAME = "com.baidu.netdisk_ss";
    private static final String MAIL139_PKG_NAME = "cn.cj.pe";
    private static final String DOCS_APP_NAME = "com.google.android.apps.docs.app.SendTextToClipboardActivity";
    private static final String MOMENTS_PKG_NAME = "im.yixin";
    public static final String SAMSUNG_MAIL_PKG_NAME = "com.samsung.android.email.provider";


    public static final String TENCET_PKG_PREFIX = "com.tencent.";
    public static final String MORE_ACTIONS_CHANGE_PLAYER = "more_actions_change_player";
    public static final String MORE_ACTIONS_SCREEN_MIRRORING = "more_actions_screen_mirroring";
    public static final String MORE_ACTIONS_PRINT = "more_actions_print";
    public static final String WIFI_DIRECT = "com.samsung.android.app.FileShareClient";
    public static final String MIME_TYPE_IMAGE_ALL = "image/*";
    public static final String MIME_TYPE_AUDIO_ALL = "audio/*";
    public static final String MIME_TYPE_AUDIO_MP4 = "audio/mp4";
    public static final String MIME_TYPE_TEXT_HTML = "text/html";
    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    public static final String MIME_TYPE_ALL = "*/*";
    public static final String MIME_TYPE_MEMO_FILE = "application/vnd.samsung.android.memo";

    /**
     * Packages that filterResolveList drops from the chooser whenever the target action is
     * SEND_MULTIPLE, together with its other per-package checks there.
     */
    public static final List<String> FILE_URI_MULTI_SHARE_PKG_LIST = new ArrayList<String>(Arrays.asList( QZONE_PKG_NAME, SCLOUD_PKG_NAME ));

    private String text;
    private String htmlText;
    private String title;
    private String subject;

    /**
     * Working list of Uris to share. share(Context), MemoShareTask and shareOnSConnect each
     * rebuild it; share() branches on it, and filterResolveList reads it for the FACEBOOK_PKG_NAME
     * rule.
     */
    private ArrayList<Uri> attachmentList;
    private ArrayList<Uri> imageAttachmentList;
    /**
     * The EXTRA_INTENT stored in the chooser intent, read back in startChooser; filterResolveList
     * compares its action, so it must be set before any filtering.
     */
    private Intent target;
    private Uri voiceAttachment;
    private PackageManager mPm = null;
    /**
     * Resolved activities for the second startChooser, created fresh on each of its calls and
     * filled by addUnfilteredToRList.
     */
    private List<ResolveInfo> rList = null;
    /**
     * Entries for the second chooser: extra intents come first, then one LabeledIntent per package
     * in label order; the first entry later becomes the chooser's main intent.
     */
    private List<Intent> targetedShareIntents = new ArrayList<Intent>();
    /**
     * One map per resolved activity, with the keys packageName, className and simpleName (the
     * loaded label), used for sorting.
     */
    private List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
    private Context context;
    /**
     * Extra key put on the chooser and memo-file intents, always with LIGHT_THEME (2) as its
     * value.
     */
    private final String IMAGE_PICKER_THEME = "theme";
    private final int LIGHT_THEME = 2;
    /**
     * When true, share() neither builds memo-file intents for transfer packages nor runs the
     * two-activity beam check; filterResolveList sets it back to false at the end of every call,
     * so it lasts for a single share.
     */
    private boolean fromSelectMode = false;
    private boolean isPrintInvisible = false;

    private Context mContextForUtils;
    private boolean isFromImageViewer = false;

    public MemoShare() {
    }

    public Uri getVoiceAttachment() {
        return voiceAttachment;
    }

    public void setVoiceAttachment(Uri voiceAttachment) {
        this.voiceAttachment = voiceAttachment;
    }

    /**
     * EXTRA_STREAM of every memo-file intent; MemoShareTask writes the file only while this is
     * null, so a preset Uri is reused.
     */
    private Uri memoFileUri = null;

    public void setMemoFileUri(Uri memoFileUri) {
        this.memoFileUri = memoFileUri;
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

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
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

    public void setFromSelectMode(boolean fromSelectMode) {
        this.fromSelectMode = fromSelectMode;
    }

    public ArrayList<Uri> getImageAttachmentList() {
        return imageAttachmentList;
    }

    public void setImageAttachmentList(ArrayList<Uri> attachmentList) {
        this.imageAttachmentList = attachmentList;
    }

    public void setPrintInvisible(boolean invisible) {
        isPrintInvisible = invisible;
    }

    /**
     * The context is used for package queries, toasts and starting activities; the no-argument
     * constructor leaves it null, so such instances need share(Context) or the second startChooser
     * to supply one.
     */
    public MemoShare(Context context) {
        this.context = context;
        mContextForUtils = context;
    }

    public void share() {

        Intent textShareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // With neither text nor subject the base intent is typed MIME_TYPE_MEMO_FILE, so in the
        // no-attachment branch only handlers of that type resolve; otherwise it is text/plain.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(subject)) {
            textShareIntent.setType(MIME_TYPE_MEMO_FILE);
        } else {
            textShareIntent.setType(MIME_TYPE_TEXT_PLAIN);
        }
        // EXTRA_TEXT is put even when text is null, while the subject is only added when
        // non-empty.
        textShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        if (subject != null && !subject.isEmpty()) {
            textShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        List<Intent> extraIntentList = new ArrayList<>();
        List<Intent> initialIntentList = new ArrayList<>();
        Intent[] mExtraIntentList;
        Intent chooserIntent;
        // The attachment branch runs only for a non-null, non-empty attachmentList; an empty or
        // null list falls through to the text-only branch below.
        if (attachmentList != null && (attachmentList == null || !attachmentList.isEmpty())) {
            Intent shareIntent = null;
            if (attachmentList.size() == 1) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                if (isAudioInAttachment()) {
                    shareIntent.setType(MIME_TYPE_AUDIO_MP4);
                } else {
                    shareIntent.setType(MIME_TYPE_IMAGE_ALL);
                }
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachmentList.get(0));
            } else {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                if (isAudioInAttachment()) {
                    shareIntent.setType(MIME_TYPE_ALL);
                } else {
                    shareIntent.setType(MIME_TYPE_IMAGE_ALL);
                }
                shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, attachmentList);
            }
            if (text != null && !text.isEmpty()) {
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
            shareIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, htmlText);
            if (subject != null && !subject.isEmpty()) {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }
            // The clip holds the text, the HTML and one item per attachment Uri; together with
            // FLAG_GRANT_READ_URI_PERMISSION this gives the chosen activity read access to every
            // Uri in it.
            ClipData clipData = ClipData.newHtmlText(CLIP_DATA_LABEL, text, htmlText);
            for (Uri uri : attachmentList) {
                clipData.addItem(new ClipData.Item(uri));
            }
            shareIntent.setClipData(clipData);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chooser intent starts as a copy of shareIntent; the original is stored in its
            // EXTRA_INTENT below, and startChooser reads it back as target.
            chooserIntent = (Intent) shareIntent.clone();

            chooserIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);

            PackageManager pm = context.getPackageManager();
            // The activities found here drive both the per-package routing below and the duplicate
            // check for text-only alternatives further down.
            List<ResolveInfo> multiShareResInfo = pm.queryIntentActivities(shareIntent, 0);
            int multiShareResInfoSize = multiShareResInfo.size();

            for (int i = 0; i < multiShareResInfoSize; i++) {
                ResolveInfo ri = multiShareResInfo.get(i);
                String multiSharePackageName = ri.activityInfo.packageName;
                //check if AFW then disable beam, wifi-direct and bluetooth
                for (Uri uri : attachmentList) {
                    // Read access is granted to every resolved package for every attachment Uri,
                    // directly through the context rather than through the intent flag.
                    context.grantUriPermission(multiSharePackageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // In AFW mode, when exactly two activities resolve and one of them is beam, a
                // toast is shown and the method returns without starting any chooser; for example
                // a list of beam and one other app aborts the share.
                if (!fromSelectMode && multiSharePackageName.equals(ANDROID_BEAM_PKG_NAME) && SharedPref.isAFWMode(context)
                        && multiShareResInfoSize == 2) {
                    Utils.showToast(context, R.string.unable_to_transfer_content);
                    return;
                }

                // Transfer packages (bluetooth, its KNOX variant, WIFI_DIRECT, SCONNECT, and beam
                // outside AFW mode) get an explicit memo-file intent placed among the initial
                // intents; SCONNECT alone gets SEND_MULTIPLE.
                if (!fromSelectMode &&
                        (multiSharePackageName.equals(BLUETHOOTH_PKG_NAME)
                                || multiSharePackageName.equals(WIFI_DIRECT)
                                || multiSharePackageName.equals(SCONNECT_PKG_NAME)
                                || multiSharePackageName.equals(ANDROID_BEAM_PKG_NAME) && !SharedPref.isAFWMode(context)
                                || multiSharePackageName.equals(BLUETHOOTH_KNOX_PKG_NAME)
                        )
                        ) {
                    Intent memoFileShareIntent = new Intent(multiSharePackageName.equals(SCONNECT_PKG_NAME) ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                    memoFileShareIntent.setType(MIME_TYPE_MEMO_FILE);
                    memoFileShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, memoFileUri);
                    memoFileShareIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);
                    memoFileShareIntent.setComponent(new ComponentName(multiSharePackageName, ri.activityInfo.name));
                    initialIntentList.add(memoFileShareIntent);
                }
                // FACEBOOK_PKG_NAME gets a text-only SEND as an alternate intent;
                // filterResolveList drops its attachment entry while attachments exist, so only
                // this text version remains.
                if (multiSharePackageName.equals(FACEBOOK_PKG_NAME)) {
                    Intent memoFileShareIntent = new Intent(Intent.ACTION_SEND);
                    memoFileShareIntent.setType(MIME_TYPE_TEXT_PLAIN);
                    memoFileShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    memoFileShareIntent.setComponent(new ComponentName(multiSharePackageName, ri.activityInfo.name));
                    extraIntentList.add(memoFileShareIntent);
                }

            }

            // With a voice attachment and blank text there is no text worth offering, so no
            // text-only alternatives are added.
            if (isAudioInAttachment() && (text == null || text.trim().isEmpty())) {
                //Don't have any option to add in chooser
            } else {
                /*Offer text-only sharing to apps that cannot already take the attachments.*/

                List<ResolveInfo> textShareResInfo = pm.queryIntentActivities(textShareIntent, 0);
                int textShareResInfoSize = textShareResInfo.size();

                for (int i = 0; i < textShareResInfoSize; i++) {
                    ResolveInfo ri = textShareResInfo.get(i);
                    boolean alreadyPresent = false;
                    String packageName = ri.activityInfo.packageName;
                    //Check if the same package is already present in list then not add this package

                    for (int j = 0; j < multiShareResInfoSize; j++) {
                        ResolveInfo mri = multiShareResInfo.get(j);
                        String multiSharePackageName = mri.activityInfo.packageName;
                        if (multiSharePackageName.equals(packageName)
                                || CLOUD189_PKG_NAME.equals(packageName)
                                || WEIBO_PKG_NAME.equals(packageName)
                                || FLIPBRD_CHN_PKG_NAME.equals(packageName)
                                ) {
                            alreadyPresent = true;
                            break;
                        }
                    }

                    // The memo app itself and the listed package are never offered; every other
                    // text handler becomes a LabeledIntent named by its package and loaded label.
                    if (alreadyPresent || MEMO_PKG_NAME.equals(packageName) || "com.sec.chaton".equals(packageName)) {
                        continue;
                    } else {
                        Intent packageIntent = new Intent();
                        packageIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        packageIntent.setAction(android.content.Intent.ACTION_SEND);
                        packageIntent.setType(MIME_TYPE_TEXT_PLAIN);
                        packageIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        extraIntentList.add(new LabeledIntent(packageIntent, packageName, String.valueOf(ri.loadLabel(pm)), 0));
                    }
                }
            }

            chooserIntent.putExtra(android.content.Intent.EXTRA_INTENT, shareIntent);

            mExtraIntentList = new Intent[extraIntentList.size()];
            mExtraIntentList = extraIntentList.toArray(mExtraIntentList);

        } else {

            // The no-attachment branch makes the chooser intent a copy of textShareIntent that
            // carries the original in EXTRA_INTENT, so the target is the text or memo-file intent
            // itself.
            chooserIntent = (Intent) textShareIntent.clone();
            chooserIntent.putExtra(Intent.EXTRA_INTENT, textShareIntent);
            chooserIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> textShareResInfo = pm.queryIntentActivities(textShareIntent, 0);
            int textShareResInfoSize = textShareResInfo.size();

            for (int i = 0; i < textShareResInfoSize; i++) {
                ResolveInfo ri = textShareResInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                //check if AFW then disable beam, wifi-direct and bluetooth
                if (!fromSelectMode && packageName.equals(ANDROID_BEAM_PKG_NAME) && SharedPref.isAFWMode(context)
                        && textShareResInfoSize == 2) {
                    Utils.showToast(context, R.string.unable_to_transfer_content);
                    return;
                }
                // Here every transfer package, SCONNECT included, gets a plain SEND memo-file
                // intent, unlike the attachment branch.
                if (!fromSelectMode &&
                        (packageName.equals(BLUETHOOTH_PKG_NAME)
                                || packageName.equals(WIFI_DIRECT)
                                || packageName.equals(ANDROID_BEAM_PKG_NAME) && !SharedPref.isAFWMode(context)
                                || packageName.equals(SCONNECT_PKG_NAME)
                                || packageName.equals(BLUETHOOTH_KNOX_PKG_NAME)
                        )
                        ) {

                    Intent memoFileShareIntent = new Intent(Intent.ACTION_SEND);
                    memoFileShareIntent.setType(MIME_TYPE_MEMO_FILE);
                    memoFileShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, memoFileUri);
                    memoFileShareIntent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);
                    memoFileShareIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    initialIntentList.add(memoFileShareIntent);
                } else if (packageName.equals(GOOGLE_DRIVE_PKG_NAME)) {
                    //handle for Google drive
                    Intent textShareGDriveIntent = new Intent(textShareIntent);
                    if (textShareGDriveIntent.hasExtra(Intent.EXTRA_SUBJECT)) {
                        textShareGDriveIntent.removeExtra(Intent.EXTRA_SUBJECT);
                    }
                    if (subject != null && !subject.isEmpty()) {
                        textShareGDriveIntent.putExtra(Intent.EXTRA_SUBJECT, subject + ".txt");
                    }
                    textShareGDriveIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    extraIntentList.add(textShareGDriveIntent);
                }
            }

            mExtraIntentList = new Intent[extraIntentList.size()];
            mExtraIntentList = extraIntentList.toArray(mExtraIntentList);
        }
        // Initial intents (the memo-file sends) and the alternates built above are handed to
        // startChooser together with the chooser intent.
        Intent[] initialIntents = initialIntentList.toArray(new Intent[initialIntentList.size()]);
        startChooser(chooserIntent, initialIntents, mExtraIntentList);
    }

    /**
     * Rebuilds attachmentList from the image list only and replaces both contexts before sharing;
     * the voice Uri is left out.
     */
    public void share(Context mContext) {
        attachmentList = new ArrayList<>();
        this.context = mContext;
        mContextForUtils = mContext;
        if (imageAttachmentList != null) {
            attachmentList.addAll(imageAttachmentList);
        }
        share();
    }

    /**
     * Judged by whether the voice Uri is in attachmentList; share(Context) never puts it there, so
     * it picks image types even when voiceAttachment is set.
     */
    private boolean isAudioInAttachment() {
        return voiceAttachment != null && attachmentList != null && attachmentList.contains(voiceAttachment);
    }

    /**
     * The context must implement SessionUpdateInterfaceForMemoShare. The file is created for id
     * -1L; null is returned when createXMLFile gives no path.
     */
    public Uri shareMemoFile() {
        ((SessionUpdateInterfaceForMemoShare) context).updateSessionOnMemoShare();
        String path = new XMLUtills(context).createXMLFile(-1L);
        return (path != null) ? Uri.fromFile(new File(path)) : null;
    }

    /**
     * Writes the memo file, puts its Uri in a one-item stream list and starts the connect action;
     * when no activity handles it the error is logged and a toast is shown.
     */
    public void shareOnSConnect() {
        attachmentList = new ArrayList<>();
        memoFileUri = shareMemoFile();
        attachmentList.add(memoFileUri);
        Intent intent = new Intent();
        intent.setAction("com.samsung.android.sconnect.START");
        // FLAG_ACTIVITY_NEW_TASK lets the launch succeed from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (attachmentList != null) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentList);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e(TAG, "MemoShare", e);
                if (context != null) {
                    Utils.showToast(context, R.string.failed_to_enable_quickconnect);
                }
            }
        }
    }

    /**
     * Inner task that shares the outer fields: it shows a non-cancelable progress dialog, rebuilds
     * attachmentList with the voice Uri, writes the memo file when needed, then calls share() on
     * the UI thread.
     */
    public class MemoShareTask extends AsyncTask<Void, Integer, Void> {
        Activity mActivity;
        ProgressDialog mProgress;
        long id = -1;
        XMLUtills xmlUtils;

        public MemoShareTask(Activity activity, long id) {
            mActivity = activity;
            this.id = id;
            // The XML helper is built from the outer context, not from the activity passed in.
            xmlUtils = new XMLUtills(context);
        }

        @Override
        protected void onPreExecute() {
            mProgress = ProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.please_wait));
            mProgress.setCancelable(false);
            mProgress.isIndeterminate();
            mProgress.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Unlike share(Context), this list also takes the voice Uri, so isAudioInAttachment
            // can be true for shares started here.
            attachmentList = new ArrayList<>();
            if (imageAttachmentList != null) {
                attachmentList.addAll(imageAttachmentList);
            }
            if (voiceAttachment != null) {
                attachmentList.add(voiceAttachment);
            }
            if (memoFileUri == null) {
                // The session update runs only for MemoContentActivity, but the cast is applied to
                // the outer context, which must implement SessionUpdateInterfaceForMemoShare.
                if (mActivity instanceof MemoContentActivity) {
                    ((SessionUpdateInterfaceForMemoShare) context).updateSessionOnMemoShare();
                }
                // The file is written only when READ_EXTERNAL_STORAGE is granted; otherwise the
                // permission is requested with request code 2, memoFileUri stays null and
                // onPostExecute skips the share.
                if (mActivity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String path = xmlUtils.createXMLFile(id);
                    if (path != null) {
                        memoFileUri = Uri.fromFile(new File(path));
                    }
                } else {
                    mActivity.requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissal is guarded: an IllegalArgumentException is logged, and the dialog
            // reference is cleared in every case.
            try {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            } catch (java.lang.IllegalArgumentException ie) {
                Logger.e(TAG, "onPostExecute", ie);
            } finally {
                mProgress = null;
            }
            // The chooser opens only once a memo file Uri exists, from this run or set before it.
            if (memoFileUri != null) {
                share();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Implemented by the context that shareMemoFile and MemoShareTask use; it is called before the
     * memo XML is written.
     */
    public interface SessionUpdateInterfaceForMemoShare {
        public void updateSessionOnMemoShare();
    }

    /**
     * Reads EXTRA_INTENT back into target first, since filterResolveList below reads target's
     * action.
     */
    public void startChooser(Intent intent, Intent[] initialIntentList, Intent[] extraIntentList) {
        Logger.d(TAG, "startChooser");
        mPm = context.getPackageManager();
        Parcelable targetParcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        target = (Intent) targetParcelable;

        // The more-actions extras are all put with value 0.
        intent.putExtra(MORE_ACTIONS_CHANGE_PLAYER, 0);
        intent.putExtra(MORE_ACTIONS_SCREEN_MIRRORING, 0);
        if (isPrintInvisible || Utils.isKnoxMode() || Utils.IS_RUNNING_UNDER_KNOX || Utils.isUPSM() > 0) {
        } else {
        }
        intent.putExtra(MORE_ACTIONS_PRINT, 0);
        if (isFromImageViewer) {
            // The simple-sharing flag is added, with value 1, only for shares marked as coming
            // from the image viewer.
            intent.putExtra("simple_sharing_force_disable", 1);
        }


        // The title is the intent's EXTRA_TITLE when present, otherwise the share_via string.
        Intent chooser = Intent.createChooser(intent, intent.hasExtra(Intent.EXTRA_TITLE) ? intent.getStringExtra(Intent.EXTRA_TITLE) : context.getResources().getText(R.string.share_via));
        // Memo-file intents go in as initial intents and the text and Drive intents as alternate
        // intents.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntentList);
        chooser.putExtra(Intent.EXTRA_ALTERNATE_INTENTS, extraIntentList);

        // The components filterResolveList picks for the target, with filtering on, go under
        // extra_chooser_droplist; this call also resets fromSelectMode.
        ArrayList<ComponentName> compArray = filterResolveList(target, true);
        chooser.putParcelableArrayListExtra("extra_chooser_droplist", compArray);

        context.startActivity(chooser);
    }

    /**
     * This method created a chooser to have the order of apps and also sort it on
     * the run time.
     *
     * @param context    context is passed for storing the same.
     * @param intent     current main intent
     * @param extraIntentList extra intents placed ahead of the sorted apps
     */
    public void startChooser(Context context, Intent intent, Intent[] extraIntentList) {

        // Replaces the stored context, so later calls on this instance use this one.
        this.context = context;
        Logger.d(TAG, "startChooser");
        mPm = context.getPackageManager();
        Parcelable targetParcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        target = (Intent) targetParcelable;

        CharSequence title;
        if (intent.hasExtra(Intent.EXTRA_TITLE)) {
            title = intent.getStringExtra(Intent.EXTRA_TITLE);
        } else {
            title = context.getResources().getText(R.string.share_via);
        }
        rList = new ArrayList<>();
        // Fills rList with the target's activities minus those filterResolveList returns with
        // filtering on.
        addUnfilteredToRList(target, true);

        /*
         * If nothing was resolved, fall back to the second extra intent as the
         * target and keep the remaining extra intents.
         */

        if (rList.isEmpty() && extraIntentList != null && extraIntentList.length > 1) {

            addUnfilteredToRList(extraIntentList[1], false);
            Intent[] temp = new Intent[extraIntentList.length - 2];
            System.arraycopy(extraIntentList, 2, temp, 0, temp.length);
            target = extraIntentList[1];
            extraIntentList = temp;
        }

        createTargetShareIntents(context, rList, target, extraIntentList);
        if (targetedShareIntents != null && targetedShareIntents.size() != 0) {
            // The first prepared entry becomes the chooser's main intent and the rest its initial
            // intents; when extras exist, the first extra is that main intent.
            Intent customChooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
            customChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));

            context.startActivity(customChooserIntent);
        } else {
            // With nothing to offer, only a toast is shown and no chooser starts.
            if (context != null) {
                Utils.showToast(context, R.string.no_apps_available_to_share_content);
            }
        }

    }

    /**
     * Adds each activity for the intent unless its component is in the drop list; with doFilter
     * false only the memo, container and switcher entries and the action-based rules still drop.
     * Those rules read the field target, not this intent, so in the fallback they follow the
     * previous target's action.
     */
    private void addUnfilteredToRList(Intent intent, boolean doFilter) {
        ArrayList<ComponentName> dropped = filterResolveList(intent, doFilter);
        for (ResolveInfo ri : mPm.queryIntentActivities(intent, 0)) {
            if (!dropped.contains(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name))) {
                rList.add(ri);
            }
        }
    }

    /**
     * Queries the policy Uri with the policy name as selection and returns false only when the
     * first row's column reads exactly "true"'s opposite, that is any other string; a null cursor
     * or any exception, such as an empty cursor or a missing column, gives true. For example a
     * value of "false" returns false and "true" returns true.
     */
    private boolean getEnterprisePolicyEnabled(Context context, String edmUri, String edmPolicyName, String[] selectionArgs) {
        Uri uri = Uri.parse(edmUri);
        Cursor cr = context.getContentResolver().query(uri, null, edmPolicyName, selectionArgs, null);
        if (cr != null) {
            try {
                boolean policy = false;
                cr.moveToFirst();
                String val = cr.getString(cr.getColumnIndex(edmPolicyName));
                policy =  val.equals("true");
                if (policy) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return true;
            } finally {
                cr.close();
            }
        } else {
            return true;
        }
    }

    /**
     * Returns the components to hide rather than to keep. The memo app, its container copy and
     * KNOX_PKG are always listed; doFilter adds transfer packages, YOUTUBE, the DOCS clipboard
     * activity and, while attachments exist, FACEBOOK. Whatever doFilter is, a SEND_MULTIPLE
     * target also lists the multi-share packages and a SEND target lists the Drive package.
     */
    public ArrayList<ComponentName> filterResolveList(Intent intent, boolean doFilter) {
        Logger.d(TAG, "filterResolveList");

        // Fall back to the share context when no utils context was set
        if (mContextForUtils == null) {
            // Falls back to the share context when no utils context is set.
            mContextForUtils = context;
        }

        ArrayList<ComponentName> compArray = new ArrayList<ComponentName>();
        // Queried with GET_META_DATA, unlike the flag-0 queries elsewhere; only package and
        // activity names are read from the results.
        List<ResolveInfo> appList = mPm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
        for (ResolveInfo ri : appList) {
            if (MEMO_PKG_NAME.equals(ri.activityInfo.packageName)
                    || MEMO_PKG_NAME_IN_KNOX.equals((ri.activityInfo.packageName))
                    || KNOX_PKG.equals((ri.activityInfo.packageName))
                    ) {
                compArray.add(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            } else {

                if (doFilter
                        && (DOCS_APP_NAME.equals(ri.activityInfo.name)
                            || BLUETHOOTH_PKG_NAME.equals(ri.activityInfo.packageName)
                            || BLUETHOOTH_APP_NAME.equals(ri.activityInfo.name)
                            || BLUETHOOTH_KNOX_PKG_NAME.equals(ri.activityInfo.packageName)
                            || WIFI_DIRECT.equals(ri.activityInfo.packageName)
                            || ANDROID_BEAM_PKG_NAME.equals(ri.activityInfo.packageName)
                            || YOUTUBE_PKG_NAME.equals(ri.activityInfo.packageName)
                            || (attachmentList != null && !attachmentList.isEmpty() && FACEBOOK_PKG_NAME.equals(ri.activityInfo.packageName))
                            || SCONNECT_PKG_NAME.equals(ri.activityInfo.packageName)
                            )) {
                    compArray.add(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));

                } else if (target.getAction().equals(Intent.ACTION_SEND_MULTIPLE) &&
                        (ri.activityInfo.packageName.startsWith(TENCET_PKG_PREFIX)
                                || FILE_URI_MULTI_SHARE_PKG_LIST.contains(ri.activityInfo.packageName)
                                || MOMENTS_PKG_NAME.equals(ri.activityInfo.packageName)
                                || MAIL139_PKG_NAME.equals(ri.activityInfo.packageName)
                                || CLOUD189_PKG_NAME.equals(ri.activityInfo.packageName)
                                || FLIPBRD_CHN_PKG_NAME.equals(ri.activityInfo.packageName)
                                || BAIDUCLOUD_PKG_NAME.equals(ri.activityInfo.packageName)
                                || QQ_PKG_NAME.equals(ri.activityInfo.packageName)
                                || WEIBO_PKG_NAME.equals(ri.activityInfo.packageName)
                                || SAMSUNG_MAIL_PKG_NAME.equals(ri.activityInfo.packageName)
                                || SCONNECT_PKG_NAME.equals(ri.activityInfo.packageName)
                        )) {
                    compArray.add(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));

                } else if (target.getAction().equals(Intent.ACTION_SEND) && GOOGLE_DRIVE_PKG_NAME.equals(ri.activityInfo.packageName)) {
                    compArray.add(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                }

            }
        }

        // Resetting here means fromSelectMode affects only the share that reaches this call first.
        fromSelectMode = false;
        return compArray;
    }

    /*
     * Iterates through all the apps and creates an intent for each one so that a
     * user can select any application. The apps are sorted by their label.
     */
    void createTargetShareIntents(Context context, List<ResolveInfo> mRList, Intent target, Intent[] extraInitiallist) {
        Logger.d(TAG, "createTargetShareIntents");
        // Nothing is built when mRList is empty, and the extras are not added either.
        if (!mRList.isEmpty()) {
            if (targetedShareIntents != null) {
                targetedShareIntents.clear();
            }
            if (intentMetaInfo != null) {
                intentMetaInfo.clear();
            }
            for (ResolveInfo resolveInfo : mRList) {
                HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                CharSequence cs = resolveInfo.loadLabel(context.getPackageManager());
                String appName = String.valueOf(cs);
                info.put("simpleName", appName);
                intentMetaInfo.add(info);
            }
            if (!intentMetaInfo.isEmpty()) {
                // create the custom intent list
                Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> map, HashMap<String, String> map2) {
                        return map.get("simpleName").compareToIgnoreCase(map2.get("simpleName"));
                    }
                });
                // Extras go ahead of the sorted apps, so a package already present among the
                // extras is skipped by the check below.
                Collections.addAll(targetedShareIntents, extraInitiallist);
                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                    // Each entry is a clone of the target made explicit with the activity's
                    // component, then wrapped with the app's label.
                    Intent targetedShareIntent = (Intent) target.clone();
                    String packageName = metaInfo.get("packageName");
                    targetedShareIntent.setComponent(new ComponentName(packageName, metaInfo.get("className")));
                    // Keeps one entry per package: the first activity in label order wins. Every
                    // entry already in the list, extras included, must have a component set,
                    // because isPackageAlreadyAdded reads each one's package.
                    if (!isPackageAlreadyAdded(packageName)) {
                        LabeledIntent li = new LabeledIntent(targetedShareIntent, packageName, metaInfo.get("simpleName"), 0);
                        targetedShareIntents.add(li);
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the prepared entries comparing component package names; it returns false for
     * an empty list.
     */
    private boolean isPackageAlreadyAdded(String pckg) {
        boolean mAlreadyAdded = false;
        int size = 0;
        if (targetedShareIntents != null && targetedShareIntents.size() > 0) {
            size = targetedShareIntents.size();
        }
        for (int i = 0; i < size; i++) {
            ComponentName mCom = targetedShareIntents.get(i).getComponent();
            if (mCom.getPackageName().equals(pckg)) {
                mAlreadyAdded = true;
                break;
            }
        }
        return mAlreadyAdded;
    }
}
